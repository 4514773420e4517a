/*
 * Integration tests that start a Python stub server and make it the JVM's HTTP proxy, so the
 * network calls of DRtalk get canned answers. Every test in the class shares that one stub process
 * and the JVM-wide proxy properties. A test that changes the port must restore it. One last test
 * runs its own socket server to check how a body that arrives in pieces is read.
 */
package webreader;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DRtalkGuideTest {
    /**
     * The stub and the proxy properties both use this fixed port; the refused-connection test
     * swaps it out and then puts it back.
     */
    private static final int PORT = 18089;
    private static Process stub;
    private final DRtalk dr = new DRtalk();

    @BeforeClass
    public static void startStub() throws Exception {
        // The script path is relative, so the tests must run from the project root; inheritIO
        // sends the stub's output to the test log.
        stub = new ProcessBuilder("python3", "stubs/drguide.py", String.valueOf(PORT)).inheritIO().start();
        // Polls until the stub accepts a connection, making up to 101 attempts 100 ms apart (about
        // ten seconds); after that the last IOException fails the whole class.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("localhost", PORT)) {
                break;
            } catch (IOException ex) {
                if (tries == 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
        // Through the proxy, the stub answers every plain HTTP request whatever its host name;
        // these properties are set only once the stub is listening.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(PORT));
    }

    @AfterClass
    public static void stopStub() {
        // Clearing the properties lets later test classes in the same JVM reach hosts directly.
        stub.destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void getParsedChannelsListsTvChannelsWithSource() {
        LinkedList<channelData> channels = dr.getParsedChannels("tv");
        assertEquals(2, channels.size());
        assertEquals("DR1", channels.get(0).name);
        assertEquals("dr.dk/channel/dr1", channels.get(0).source);
        assertEquals("DR1", channels.get(0).id);
        assertEquals("DR2", channels.get(1).name);
    }

    @Test
    public void getUsefulBroadcastDatesStartsToday() {
        LinkedList<String> dates = dr.getUsefulBroadcastDates();
        assertEquals(7, dates.size());
        assertEquals(LocalDate.now().toString(), dates.getFirst());
        assertEquals(LocalDate.now().plusDays(6).toString(), dates.getLast());
    }

    @Test
    public void fillScheduleListReadsDayWithDescriptions() {
        LinkedList<tvInfo> list = new LinkedList<tvInfo>();
        // The stub's day holds five programs: descriptions are merged into ProgramInfoExt, and the
        // last program ends after midnight.
        dr.fillScheduleList(list, "2026-12-12", "dr.dk/channel/dr1");
        assertEquals(5, list.size());
        assertEquals("Morgen-TV", list.get(0).Program);
        assertEquals("20261212060000", list.get(0).StartTime);
        assertEquals("20261212090000", list.get(0).StopTime);

        tvInfo farm = list.get(1);
        assertEquals("Gården", farm.Program);
        assertEquals(3, farm.EpisodeNo);
        assertEquals(10, farm.EpisodeMax);
        assertTrue(farm.repeat);
        assertEquals("Høsten skal i hus, før regnen kommer. Originaltitel: The Farm", farm.ProgramInfoExt);

        // The ampersand comes back as an HTML entity, so program titles are escaped.
        assertEquals("Tom &amp; Jerry", list.get(2).Program);
        assertEquals(12, list.get(3).EpisodeNo);
        assertEquals(52, list.get(3).EpisodeMax);
        assertEquals("20261212233000", list.get(4).StartTime);
        assertEquals("20261213004500", list.get(4).StopTime);
    }

    @Test
    public void getDescriptionOfProgram() {
        assertEquals("Nyheder fra ind- og udland", dr.getDescription("DR1-3", "2026-12-12", "dr.dk/channel/dr1"));
        // An unknown program id is expected to give null rather than throw.
        assertNull(dr.getDescription("DR1-0", "2026-12-12", "dr.dk/channel/dr1"));
    }

    @Test
    public void queryReturnsErrorMessageWhenNothingListens() throws IOException {
        int port;
        // Binding port 0 and closing at once yields a port nobody listens on, so the proxy
        // connection is refused; query is expected to return the exception message instead of
        // throwing.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            assertEquals("Connection refused", dr.query("currentBroadcastDate", ""));
        } finally {
            // Restoring the stub port matters because the other tests read the same JVM-wide
            // property.
            System.setProperty("http.proxyPort", String.valueOf(PORT));
        }
    }

    @Test
    public void getURLStringReadsBodyThatArrivesInParts() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads past the request headers up to the blank line before sending the
                    // reply.
                    while (!request.readLine().isEmpty()) {
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\n\r\nfirst\n".getBytes());
                    out.flush();
                    // The pause splits the body across two reads; the expected text shows that
                    // lines are joined by colons and reading goes on until the socket closes.
                    Thread.sleep(300);
                    out.write("second\n".getBytes());
                } catch (Exception ex) {
                }
            }).start();
            assertEquals("first:second", DRtalk.GetURLString("localhost:" + server.getLocalPort() + "/"));
        }
    }
}
