#!/usr/bin/env python3
"""Stand-in for DR's TV guide JSON service (www.dr.dk/tv/oversigt/json/guide/...), so DRtalk can run here.
It answers DRtalk's requests from a data file and the clock: channels, broadcast dates, schedules and
program details. Point a JVM at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
Usage: python3 stubs/drguide.py [PORT] [DATA]   (8089 and stubs/guide.json when not given)"""
import bisect, datetime, json, os, re, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

PREFIX = '/tv/oversigt/json/guide/'
SECTIONS = ('00:00', '12:00', '18:00')  # sections 1 to 3, morning, afternoon and evening, start at these times

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'guide.json')
with open(path, encoding='utf-8') as f:
    channels = json.load(f)['Channels']


def program_id(channel, i):
    return '%s-%d' % (channel['Id'], i)


programs = {program_id(c, i): p for c in channels for i, p in enumerate(c.get('Programs', []))}


def stamp(date, hhmm):
    time = datetime.datetime.combine(date, datetime.time.fromisoformat(hhmm))
    return '/Date(%d)/' % (int(time.timestamp()) * 1000)


def program(channel, i, p, date):
    end = date + datetime.timedelta(days=1) if p['end'] < p['start'] else date
    out = {'Id': program_id(channel, i), 'HasDescription': 'Description' in p,
           'StartDateTime': stamp(date, p['start']), 'EndDateTime': stamp(end, p['end'])}
    for key in ('Title', 'Punchline', 'OriginalTitle', 'ImdbUrl', 'IsRerun', 'prd_episode_number', 'prd_episode_total_number'):
        if key in p:
            out[key] = p[key]
    return out


def schedule(q):
    date = datetime.date.fromisoformat(q['days'][0])
    first = int(q['startTimesectionId'][0])
    last = first if q['oneTimesectionOnly'][0] == 'true' else len(SECTIONS)
    sections = [[] for _ in range(len(SECTIONS) + 1)]
    for channel in channels:
        if channel.get('SourceUrl') == q['channelid'][0]:
            for i, p in enumerate(channel['Programs']):
                sections[bisect.bisect_right(SECTIONS, p['start'])].append(program(channel, i, p, date))
    return {'TimeSection': [{'Programs': sections[k]} for k in range(first, last + 1)]}


class Guide(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        method = url.path[len(PREFIX):] if url.path.startswith(PREFIX) else None
        q = parse_qs(url.query)
        today = datetime.date.today()
        try:
            if method == 'channels':
                kind = re.fullmatch(r'"type":(\w+)', unquote(url.query)).group(1)
                body = {'Channels': [{k: c[k] for k in ('Name', 'SourceUrl', 'Id') if k in c}
                                     for c in channels if c['type'] == kind]}
            elif method == 'currentBroadcastDate':
                body = {'result': today.isoformat()}
            elif method == 'availableBroadcastDates':
                body = {'result': [(today + datetime.timedelta(days=d)).isoformat() for d in range(-1, 7)]}
            elif method == 'schedule':
                body = schedule(q)
            elif method == 'ProgramDetails/':
                p = programs.get(q.get('id', [''])[0], {})
                body = {'Description': p['Description']} if 'Description' in p else {}
            else:
                return self.send_error(404)
        except (AttributeError, KeyError, ValueError):
            return self.send_error(400)
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


HTTPServer(('localhost', port), Guide).serve_forever()
