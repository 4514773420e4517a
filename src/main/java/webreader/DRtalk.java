/*
 * Fetches TV guide JSON over HTTP from a fixed host and turns it into program entries, channel
 * lists and broadcast dates. Every request goes query, then queryURL, then GetURLString, which
 * builds the guide path from a method name plus parameters. It returns the response body as one
 * string, or the exception message if the read fails. Schedules are parsed with org.json by
 * parseSchedule, which may make a further request per program for its description. Broadcast dates
 * and the current date are cut out of the raw text by searching for quotes, and the class keeps no
 * fields between calls.
 */
package webreader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DRtalk {
    /**
     * Reads the whole body as UTF-8 and joins its lines with ':' in place of line breaks, so a
     * body with lines x and y comes back as "x:y", and an empty body yields null. Any IOException,
     * such as a timeout or an unreachable host, returns the exception's message instead of a body,
     * so callers get an error text of the same type as a response.
     */
    static String GetURLString(String urlstr) {
        // Asks the JVM to use the operating system's proxy settings for this and later
        // connections.
        System.setProperty("java.net.useSystemProxies", "true");
        try {
            String line = "";
            // Callers pass host and path only; the scheme is always prepended here.
            urlstr = "http://" + urlstr;
            URL url = new URL(urlstr);

            int t, gange = 1;
            URLConnection yc = url.openConnection();
            yc.setConnectTimeout( 100 ); //set timeout to 100 milliseconds
            yc.setReadTimeout( 4000 ); //set timeout to 4 seconds
            // The loop runs at most twice (gange 1, then 2) and repeats only when the inner catch
            // fires; a successful read returns at once, and the read timeout doubles from 4000 to
            // 8000 ms before the second try.
            do {
                try {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(yc.getInputStream(), "UTF-8"));
                    // The first line is read alone so the joining ':' goes only between lines,
                    // never before the first.
                    line = in.readLine();
                    String next;
                    while ((next = in.readLine()) != null) {
                        line = line + ":" + next;
                    }
                    in.close();
                    return line;
                } catch (MalformedURLException ex) {
                    line = ex.getMessage();
                    System.out.println("URL exception: " + line);
                    t = yc.getReadTimeout() * 2;
                    yc.setReadTimeout(t);
                    System.out.println(t);
                }
                gange++;
            } while (gange<3);
            // Reached only after both tries ended in the inner catch, returning that exception's
            // message.
            return line;
        } catch (IOException ex) {
            // Covers URL construction, opening the connection and read errors, all ending the call
            // without a retry.
            return ex.getMessage();
        }

    }
      
    /**
     * The parse result is not checked, so a failed parse leaves tvInfoList with whatever entries
     * were added before the failure.
     */
    public void fillScheduleList(LinkedList<tvInfo> tvInfoList, String broadcastDate, String channel_source_url) {
        String scheduleString = getSchedule(channel_source_url, broadcastDate);
        parseSchedule(tvInfoList, scheduleString, broadcastDate, channel_source_url);
    }
    
    /**
     * Expects the form /Date(ms)/: substring(6, length-2) drops the six leading and two trailing
     * characters, so "/Date(1000)/" gives 1000, one second after the epoch. The result is
     * formatted in the JVM's default time zone; a null or shorter string throws.
     */
    public String convertTimestamp(String UTCtime) {
        UTCtime = UTCtime.substring(6, UTCtime.length() - 2);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.valueOf(UTCtime));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(cal.getTime());
    }

    /**
     * Escapes HTML special characters. In a run of spaces every second one becomes &nbsp;, so
     * three spaces give " &nbsp; ". A newline becomes a plain space without counting toward a run,
     * and a tab becomes three &nbsp; with spaces between.
     */
    private static String txtToHtml(String s) {
        StringBuilder builder = new StringBuilder();
        boolean previousWasASpace = false;
        for (char c : s.toCharArray()) {
            if (c == ' ') {
                // A second space in a row becomes &nbsp; and resets the flag, so the next space is
                // again written plain; continue skips the switch so the space is not written
                // twice.
                if (previousWasASpace) {
                    builder.append("&nbsp;");
                    previousWasASpace = false;
                    continue;
                }
                previousWasASpace = true;
            } else {
                // Any other character, newline and tab included, ends the run of spaces.
                previousWasASpace = false;
            }
            switch (c) {
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '&':
                    builder.append("&amp;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                case '\n':
                    builder.append(" ");
                    break;
                case '\t':
                    builder.append("&nbsp; &nbsp; &nbsp;");
                    break;
                default:
                    builder.append(c);
            }
        }
        return builder.toString();
    }
    
    /**
     * Returns true on success or when there is no input, and false as soon as the document or any
     * one program fails to parse; entries appended before a failure stay in tvInfoList. A program
     * is added only with a nonempty Title and a StartDateTime.
     */
    public boolean parseSchedule(LinkedList<tvInfo> tvInfoList, String scheduleString, String date, String channelID) {
        
        // A null body counts as an empty schedule, not a failure.
        if (scheduleString == null) {
            return true;
        }
        
        try {
            JSONObject obj = new JSONObject(scheduleString);

            // Each time section carries its own Programs array, and entries are appended in
            // section order, then program order.
            JSONArray timeSections = obj.getJSONArray("TimeSection");
            for (int xts = 0; xts < timeSections.length(); xts++) {
                JSONObject timeSection = timeSections.getJSONObject(xts);

                JSONArray scheduleData = timeSection.getJSONArray("Programs");
                

                JSONObject schedule = null;
                String titel;
                for (int i = 0; i < scheduleData.length(); i++) {
                    try {
                        schedule = scheduleData.getJSONObject(i);

                        // The empty default lets a program without a title be skipped instead of
                        // throwing.
                        titel = schedule.optString("Title", ""); // lad være med at acceptere get der ikke findes
                        if (!titel.isEmpty()) {
                            tvInfo tvInfoData = new tvInfo();
                            tvInfoData.Program = titel;

                            tvInfoData.ProgramInfo = schedule.optString("Punchline", null);

                            // Always set, so an absent OriginalTitle leaves just the label.
                            tvInfoData.ProgramInfoExt = "Originaltitel: " + schedule.optString("OriginalTitle", "");

                            tvInfoData.PromoUrl = schedule.optString("ImdbUrl", null);

                            // The description costs one more HTTP request per program, made with
                            // the same date and channel as the schedule.
                            if (schedule.optBoolean("HasDescription", false)) {
                                String DRid = schedule.optString("Id", null);
                                if (DRid != null) {
                                    String description = getDescription(DRid, date, channelID);
                                    if (description != null) {
                                        // Example: description "X" and original title "Y" give "X.
                                        // Originaltitel: Y".
                                        tvInfoData.ProgramInfoExt = description + ". " + tvInfoData.ProgramInfoExt;
                                    }
                                }
                            }


                            String DRtime = schedule.optString("StartDateTime", null);
                            // Programs without a start time are dropped without an error.
                            if (DRtime != null) {
                                tvInfoData.StartTime = convertTimestamp(DRtime);

                                String DRstop = schedule.optString("EndDateTime", null);
                                // A missing EndDateTime leaves DRstop null, so convertTimestamp
                                // throws and the catch below fails the whole parse.
                                tvInfoData.StopTime = convertTimestamp(DRstop);


                                tvInfoData.repeat = schedule.optBoolean("IsRerun", false);

                                
                                // scan for episode
                                int episodeIndexStart = tvInfoData.Program.indexOf('(');
                                // Example: "Show (3:10)" gives EpisodeNo 3, EpisodeMax 10 and
                                // title "Show". A '(' at index 0 is not taken as an episode
                                // marker, and the first ')' after the '(' closes it.
                                int episodeIndexEnd = tvInfoData.Program.indexOf(')', episodeIndexStart);
                                String episode = null, episodeNo = null, episodeMax = null;
                                if (episodeIndexStart > 0 && episodeIndexEnd > episodeIndexStart) {
                                    episode = tvInfoData.Program.substring(episodeIndexStart + 1, episodeIndexEnd);
                                    int episodeIndexColon= episode.indexOf(':');
                                    if (episodeIndexColon != -1) {
                                        episodeNo = episode.substring(0, episodeIndexColon);
                                        episodeMax = episode.substring(episodeIndexColon + 1);
                                    } else {
                                        episodeNo = episode;
                                    }
                                    // If either number fails to parse, episode becomes null and
                                    // the title keeps its brackets; EpisodeNo may already hold the
                                    // first number when only the maximum fails.
                                    try {
                                        tvInfoData.EpisodeNo = Integer.parseInt(episodeNo);
                                        if (episodeMax != null) {
                                            tvInfoData.EpisodeMax = Integer.parseInt(episodeMax);
                                        }
                                        episode = episodeNo;
                                        tvInfoData.Program = tvInfoData.Program.substring(0, episodeIndexStart).trim();
                                    } catch (NumberFormatException ex) {
                                        episode = null;
                                    }


                                }

                                // The numeric fields are used only when the title gave no episode,
                                // and they overwrite any EpisodeNo set from the title.
                                if (episode == null && schedule.has("prd_episode_number")) {
                                    tvInfoData.EpisodeNo = schedule.getInt("prd_episode_number");
                                    if (schedule.has("prd_episode_total_number")) {
                                        tvInfoData.EpisodeMax = schedule.getInt("prd_episode_total_number");
                                    }
                                }


                                // Escaping runs after the bracket scan, so the scan works on the
                                // raw title.
                                if (tvInfoData.Program != null) {
                                    tvInfoData.Program = txtToHtml(tvInfoData.Program);
                                }
                                if (tvInfoData.ProgramInfo != null) {
                                    tvInfoData.ProgramInfo = txtToHtml(tvInfoData.ProgramInfo);
                                }
                                if (tvInfoData.ProgramInfoExt != null) {
                                    tvInfoData.ProgramInfoExt = txtToHtml(tvInfoData.ProgramInfoExt);
                                }

                                // Compares the epoch milliseconds, as local times repeat an hour
                                // when the clocks go back. A program ending before it starts fails
                                // the whole schedule.
                                if (Long.parseLong(DRstop.substring(6, DRstop.length() - 2)) < Long.parseLong(DRtime.substring(6, DRtime.length() - 2))) {
                                    System.out.println("Error parsing schedule stop before start\nStart: " + tvInfoData.StartTime + "\nStop:  " + tvInfoData.StopTime + "\nProgram: " + tvInfoData.Program + " chan: " + tvInfoData.Name);
                                    return false;
                                }

                                // The channel stored is the identifier the schedule was fetched
                                // with.
                                tvInfoData.Channel = channelID;
                                tvInfoList.add(tvInfoData);
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception in one program, such as a missing stop time, skips all
                        // remaining programs and sections and returns false.
                        System.out.println("Error parsing schedule string 1:" + schedule.toString());
                        System.out.println(ex.getMessage());
                        return false;
                    }
                }
            }

        } catch (Exception ex) {
            // Reached when the body is not JSON or lacks the TimeSection or Programs arrays.
            System.out.println("Error parsing schedule string 2:" + scheduleString);
            System.out.println(ex.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Drops dates from the front until the current broadcast date is first, keeping it and the
     * later dates. The current date must be in the list: otherwise every date is removed and
     * getFirst throws NoSuchElementException, and a null list from a failed request throws as
     * well.
     */
    public LinkedList<String> getUsefulBroadcastDates() {
        LinkedList<String> ll = getParsedAvailableBroadcastDates();
        String currentBroadcastDate = getParsedCurrentBroadcastDate();
        while (!ll.getFirst().equals(currentBroadcastDate)) {
            ll.removeFirst();
        }
        return ll;
    }
    
    /**
     * Periods are removed before splitting on the word "og" or commas. For cast members, "Role:
     * Name" is split at the first colon and quotes in the role are escaped.
     */
    private void DoCredits(String creditsTag, String names, credits creditsData) {
        names = names.trim().replace(".", "");
        // Splits on the whole word og or on a comma, so "Anna og Bo, Carl" gives "Anna ", " Bo"
        // and " Carl", each trimmed below.
        String[] nameList = names.split("\\bog\\b|,");
        if (creditsTag.equalsIgnoreCase("Medvirkende:")) {
            for (String name : nameList) {
                
                // A name without a colon becomes an actor with no role.
                if (name.contains(":")) {
                    int colonIndex = name.indexOf(":");
                    actor actorData = new actor();
                    actorData.role = name.substring(0, colonIndex).trim().replace("\"", "&quot;");
                    actorData.actorName = name.substring(colonIndex + 1).trim();
                    creditsData.Actor.add(actorData);
                } else {
                    creditsData.Actor.add(new actor(name.trim()));
                }
            }
        } else if (creditsTag.equalsIgnoreCase("Instruktion:") | creditsTag.equalsIgnoreCase("Instrukt\ufffdr:")) {
            for (String name : nameList) {
                creditsData.Director.add(name.trim());
            }
        }
    }

    /**
     * Works on the raw text, not JSON: returns null when the body contains "error" anywhere, or
     * has no "result" key followed later by '['.
     */
    public LinkedList<String> getParsedAvailableBroadcastDates() {
        String availableBroadcastDates = getAvailableBroadcastDates();

        LinkedList<String> ll = new LinkedList<String>();

        if (availableBroadcastDates.indexOf("\"error\"") != -1) {
            // fejl
            return null;
        }

        int resultIndex = availableBroadcastDates.indexOf("\"result\"");
        int dataIndex = availableBroadcastDates.indexOf("[", resultIndex);
        if (resultIndex == -1 || dataIndex == -1) {
            // fejl
            return null;
        }

        // Each pass takes the next pair of double quotes after the previous closing quote. The
        // scan does not stop at ']', so {"result":["a","b"]} yields a and b, and any quoted text
        // after the array is added as well.
        int startIndex = 0, endIndex = dataIndex;
        String availableBroadcastDate;
        do {
            startIndex = availableBroadcastDates.indexOf("\"", endIndex + 1);
            endIndex = availableBroadcastDates.indexOf("\"", startIndex + 1);
            if (startIndex == -1 || endIndex == -1) {
                break;
            }
            availableBroadcastDate = availableBroadcastDates.substring(startIndex + 1, endIndex);
            ll.add(availableBroadcastDate);
        } while (true);

        
        return ll;
    }
    
    /**
     * The params text is appended straight after the method, so type tv produces the path
     * channels?"type":tv without URL encoding.
     */
    public String getChannels(String type) {
        return query("channels?", "\"type\":" + type);
    }
    
    /**
     * Channels lacking Name, SourceUrl or Id are skipped. A JSONException is logged and the list
     * built so far is returned, which is empty when the body is not valid JSON.
     */
    public LinkedList<channelData> getParsedChannels(String type) {
        String channels = getChannels(type);

        LinkedList<channelData> ll = new LinkedList<channelData>();
        
        try {
            JSONArray webJSONData = new JSONObject(channels).getJSONArray("Channels");
            
            for (int i = 0; i < webJSONData.length(); i++) {
                JSONObject channel = webJSONData.getJSONObject(i);

                String name = channel.optString("Name", null);
                String source_url = channel.optString("SourceUrl", null);
                String id = channel.optString("Id", null);

                if (name == null || source_url == null || id == null) {
                    continue;
                }
                channelData cd = new channelData();
                cd.name = name;
                cd.source = source_url;
                cd.id = id;

                ll.add(cd);
            }
        } catch (JSONException ex) {
            Logger.getLogger(DRtalk.class.getName()).log(Level.SEVERE, null, ex);
        }

        return ll;
    }

    public void printChannels() {
        String channels = getChannels("tv");

        if (channels.indexOf("\"error\"") != -1) {
            // fejl
            return;
        }

        int resultIndex = channels.indexOf("\"result\"");
        if (resultIndex == -1) {
            // fejl
            return;
        }

        String name, source_url;
        int startSrcIndex = 0, endSrcIndex = resultIndex, startNameIndex = 0, endNameIndex = resultIndex;
        do {
            // The offsets step past "name": (7 characters) and "source_url": (13 characters) plus
            // the opening quote of each value, landing on its first character.
            startNameIndex = channels.indexOf("\"name\":", endSrcIndex);
            endNameIndex = channels.indexOf("\"", startNameIndex + 8);
            startSrcIndex = channels.indexOf("\"source_url\":", endSrcIndex);
            endSrcIndex = channels.indexOf("\"", startSrcIndex + 14);
            // The loop ends only when no further source_url value is found.
            if (startSrcIndex == -1 || endSrcIndex == -1) {
                break;
            }
            source_url = channels.substring(startSrcIndex + 14, endSrcIndex);
            name = channels.substring(startNameIndex + 8, endNameIndex);
        } while (true);

    }

    /**
     * Fills the DAGE and KANALID placeholders by plain text replacement, so date and channel go
     * into the query as given.
     */
    public String getSchedule(String channel_source_url, String broadcastDate) {
        String url = "schedule?startTimesectionId=1&days=DAGE&channelid=KANALID&oneTimesectionOnly=false&mediaType=tv";
        url = url.replace("DAGE", broadcastDate);
        url = url.replace("KANALID", channel_source_url);
        return query(url, "");
    }
    
    /**
     * Returns the program's Description, or null when the response is empty or lacks that key. If
     * the body is not valid JSON, the error is logged and the raw response text is returned
     * unchanged.
     */
    public String getDescription(String DRid, String broadcastDate, String channel_source_url) {
        String url = "ProgramDetails/?id=DRid&days=DAGE&channelid=KANALID&mediatype=tv";

        // Each placeholder appears once in the template, so each replace touches only its own
        // slot.
        url = url.replace("DRid", DRid);
        url = url.replace("DAGE", broadcastDate);
        url = url.replace("KANALID", channel_source_url);

        String str = query(url, "");

        if (str != null) {
            try {
                JSONObject obj = new JSONObject(str);

                str = obj.optString("Description", null); // lad være med at acceptere get der ikke findes

            } catch (JSONException ex) {
                Logger.getLogger(DRtalk.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return str;
    }
    
    public String getAvailableBroadcastDates() {
        return query("availableBroadcastDates", "");
    }
    
    public String getCurrentBroadcastDate() {
        return query("currentBroadcastDate", "");
    }

    /**
     * Returns the first quoted string after the "result" key, or null on an error body, a missing
     * key or unpaired quotes. The +8 skips the eight characters of "result" with its quotes, so
     * {"result":"x"} yields x.
     */
    public String getParsedCurrentBroadcastDate() {
        String currentBroadcastDate = getCurrentBroadcastDate();
        
        if (currentBroadcastDate.indexOf("\"error\"") != -1) {
            // fejl
            return null;
        }

        int resultIndex = currentBroadcastDate.indexOf("\"result\"");
        if (resultIndex == -1) {
            // fejl
            return null;
        }

        int startIndex = currentBroadcastDate.indexOf("\"", resultIndex + 8);
        int endIndex = currentBroadcastDate.indexOf("\"", startIndex + 1);

        if (startIndex == -1 || endIndex == -1) {
            return null;
        }
        String parsedCurrentBroadcastDate = currentBroadcastDate.substring(startIndex + 1, endIndex);
        return parsedCurrentBroadcastDate;
    }
    
     /**
      * Only delegates to queryURL.
      */
     public String query(String method, String params) {
        return queryURL(method, params);
    }

   /**
    * Joins the fixed host, the guide path, method and params into the address for GetURLString,
    * which adds the scheme.
    */
   public String queryURL(String method, String params) {
        String host = "www.dr.dk";

        String file = "/tv/oversigt/json/guide/" + method + params;

        return GetURLString(host + file);

    }

    /**
     * Splits JSON-like text into a tree of JSON nodes under parent, returning the text after the
     * '}' that closes the current level, or null once no '}' remains. A key before ':' becomes a
     * node with its own list, filled by a recursive call, and a value before ',' becomes a leaf.
     * Example: "a:b,c}rest" adds node a holding leaves b and "c}rest", then a leaf rest beside a,
     * and returns null.
     */
    public String createList(String data, JSON parent) {
        // The loop ends only through a return; each pass consumes one separator or the rest of the
        // text.
        while (true) {
            int curlyIndexEnd = data.indexOf('}');
            // Only the first quoted span counts, so a ':' or ',' inside a later string is still
            // taken as a separator.
            int quoteIndexStart = data.indexOf('\"');
            int quoteIndexEnd = data.indexOf('\"', quoteIndexStart + 1);
            int colonIndex = -1;

            // Finds the first ':' outside that span and before the first '}'; with no '}' left,
            // curlyIndexEnd is -1, every colon counts as past it and none is found.
            do {
                colonIndex = data.indexOf(':', colonIndex + 1);
                if (colonIndex == -1) {
                    break;
                }
                if (colonIndex > curlyIndexEnd) {
                    colonIndex = -1;
                    break;
                }
            } while (colonIndex >= quoteIndexStart && colonIndex <= quoteIndexEnd);

            int commaIndex = -1;

            do {
                commaIndex = data.indexOf(',', commaIndex + 1);
                if (commaIndex == -1) {
                    break;
                }
                if (commaIndex > curlyIndexEnd) {
                    commaIndex = -1;
                    break;
                }
            } while (commaIndex >= quoteIndexStart && commaIndex <= quoteIndexEnd);



            // With no separator before '}', the whole remaining text, brace included, becomes one
            // leaf and this level ends.
            if (colonIndex == -1 && commaIndex == -1) {
                String name = data;
                data = data.substring(commaIndex + 1);
                System.out.println("  Last Data:" + name);
                JSON child = new JSON(name);
                parent.list.add(child);
                if (curlyIndexEnd == -1) {
                    return null;
                }
                return data.substring(curlyIndexEnd + 1);
            } else if ((colonIndex < commaIndex && colonIndex != -1) || (colonIndex != -1 && commaIndex == -1)) {
                String name = data.substring(0, colonIndex);
                System.out.println("ID:" + name);
                JSON child = new JSON(name);
                child.list = new LinkedList<JSON>();
                parent.list.add(child);

                // The recursive call consumes the value and returns what follows its '}', and this
                // level carries on from there.
                data = createList(data.substring(colonIndex + 1), child);
                if (data == null) {
                    return null;
                }
            } else if (colonIndex > commaIndex || colonIndex == -1) {
                if (commaIndex == -1) {
                    System.out.println("ERRORLINE:" + data);
                }
                String name = data.substring(0, commaIndex);
                System.out.println("  Data:" + name);
                JSON child = new JSON(name);
                parent.list.add(child);
                data = data.substring(commaIndex + 1);
            }
        }
    }
}
