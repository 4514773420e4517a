/*
 * Offline tests of the parsing helpers of DRtalk, fed hand-built JSON text. Each test pins the
 * default time zone to Europe/Copenhagen and restores the previous zone afterwards. This keeps the
 * converted local time stamps the same on every machine.
 */
package webreader;

import static org.junit.Assert.*;

import java.util.LinkedList;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DRtalkTest {
    private final DRtalk dr = new DRtalk();
    private TimeZone zone;

    @Before
    public void fixZone() {
        zone = TimeZone.getDefault();
        // The old zone is saved in the field so restoreZone can put it back.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void convertTimestampGivesLocalTime() {
        // Epoch milliseconds inside /Date(...)/ become a 14-digit local stamp in the pinned zone.
        assertEquals("20140513185320", dr.convertTimestamp("/Date(1400000000000)/"));
    }

    @Test
    public void createListSplitsObjectIntoTree() {
        JSON root = new JSON("root");
        root.list = new LinkedList<JSON>();
        // Splitting keeps quotes and braces: the text before the colon is one child, and the text
        // after it is that child's leaf, whose list stays null.
        assertNull(dr.createList("{\"a\":\"b\"}", root));
        assertEquals(2, root.list.size());
        JSON key = root.list.get(0);
        assertEquals("{\"a\"", key.name);
        assertEquals(1, key.list.size());
        assertEquals("\"b\"}", key.list.get(0).name);
        assertNull(key.list.get(0).list);
    }

    /**
     * The timeout turns a loop that never ends on array input into a failure.
     */
    @Test(timeout = 5000)
    public void createListReturnsOnArray() {
        JSON root = new JSON("root");
        root.list = new LinkedList<JSON>();
        assertNull(dr.createList("{\"result\":[\"2026-12-11\",\"2026-12-12\"]}", root));
        LinkedList<JSON> dates = root.list.get(0).list;
        // Array items are split at the comma but keep their bracket and quote characters.
        assertEquals("[\"2026-12-11\"", dates.get(0).name);
        assertEquals("\"2026-12-12\"]}", dates.get(1).name);
    }

    /**
     * Builds one program object with start and stop in /Date(ms)/ form; the fields text must end
     * with a comma.
     */
    private static String program(String fields, long start, long stop) {
        return "{" + fields + "\"StartDateTime\":\"/Date(" + start + ")/\",\"EndDateTime\":\"/Date(" + stop + ")/\"}";
    }

    @Test
    public void parseScheduleKeepsTitledProgramsWithStart() {
        // Four programs in two time sections: one titled, one untitled, one without a start, and
        // one more titled; only the first and the last should be kept.
        String schedule = "{\"TimeSection\":[{\"Programs\":["
                + program("\"Title\":\"Gården (3:10)\",\"Punchline\":\"Tom & \\\"Jerry\\\" <live>\",\"OriginalTitle\":\"Farm\",\"ImdbUrl\":\"imdb\",\"IsRerun\":true,", 1400000000000L, 1400001800000L) + ","
                + program("\"Punchline\":\"no title\",", 1400001800000L, 1400003600000L) + ","
                + "{\"Title\":\"No start\"}]},{\"Programs\":["
                + program("\"Title\":\"Koncert (live)\",\"prd_episode_number\":2,\"prd_episode_total_number\":6,", 1400003600000L, 1400007200000L)
                + "]}]}";
        LinkedList<tvInfo> list = new LinkedList<tvInfo>();
        assertTrue(dr.parseSchedule(list, schedule, "2014-05-13", "dr1"));
        assertEquals(2, list.size());

        tvInfo first = list.get(0);
        assertEquals("Gården", first.Program);
        // "(3:10)" is stripped from the title and read as episode 3 of 10.
        assertEquals(3, first.EpisodeNo);
        assertEquals(10, first.EpisodeMax);
        // Punchline text is HTML-escaped for ampersand, quotes and angle brackets.
        assertEquals("Tom &amp; &quot;Jerry&quot; &lt;live&gt;", first.ProgramInfo);
        assertEquals("Originaltitel: Farm", first.ProgramInfoExt);
        assertEquals("imdb", first.PromoUrl);
        assertEquals("20140513185320", first.StartTime);
        // Stop is 1,800,000 ms after start, so StopTime is exactly thirty minutes later: 185320
        // becomes 192320.
        assertEquals("20140513192320", first.StopTime);
        assertTrue(first.repeat);
        assertEquals("dr1", first.Channel);

        tvInfo second = list.get(1);
        // A parenthesis without a number pair stays in the title; the episode numbers come from
        // the prd_ fields instead.
        assertEquals("Koncert (live)", second.Program);
        assertEquals(2, second.EpisodeNo);
        assertEquals(6, second.EpisodeMax);
        assertFalse(second.repeat);
    }

    @Test
    public void parseScheduleFailsOnBadInput() {
        LinkedList<tvInfo> list = new LinkedList<tvInfo>();
        String schedule = "{\"TimeSection\":[{\"Programs\":["
                + program("\"Title\":\"Ok\",", 1400000000000L, 1400001800000L) + ","
                + program("\"Title\":\"Backwards\",", 1400001800000L, 1400000000000L) + "]}]}";
        assertFalse(dr.parseSchedule(list, schedule, "2014-05-13", "dr1"));
        // Parsing returns false at the reversed program but keeps the program added before it, so
        // callers can get a partial list.
        assertEquals(1, list.size());
        assertFalse(dr.parseSchedule(list, "not json", "2014-05-13", "dr1"));
        // A null schedule is expected to count as success.
        assertTrue(dr.parseSchedule(list, null, "2014-05-13", "dr1"));
    }
}
