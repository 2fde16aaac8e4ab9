/*
 * Tests BasicBRIReader's transport and event delivery. The tests cover commands over TCP and a
 * serial line, URI and connection errors, reopening after failed opens, listener failures, event
 * queue overflow, read-buffer wraparound, each event kind, the EPC handshake, and traffic logging.
 * Most tests talk to a ReaderStandIn started in startReader. Others use scriptedReader, a
 * one-connection peer that answers with fixed text. open() records the reader in bri so that
 * stopReader closes it after every test.
 */
package com.elrono.datacollection.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ReaderStandIn;

public class BasicBRIReaderTest {

    private static final String TAG1 = "H300833B2DDD9014000000001";
    private static final String TAG2 = "H300833B2DDD9014000000002";

    private ReaderStandIn reader;
    private BasicBRIReader bri;

    @Before
    public void startReader() throws Exception {
        // TAG1 has the data 0102 and TAG2 has none, so READ HEX(0,2) reports H0000 for TAG2.
        reader = new ReaderStandIn(0, 0, new PrintStream(new ByteArrayOutputStream(), true), TAG1 + ":0102", TAG2);
    }

    @After
    public void stopReader() throws Exception {
        if (bri != null) {
            bri.close();
        }
        reader.close();
    }

    private BasicBRIReader open(BasicBRIReader r, String uri) throws BasicReaderException {
        // Assigned before opening, so stopReader closes the reader even when open throws.
        bri = r;
        bri.open(uri);
        return bri;
    }

    /**
     * A reader on a port of its own that answers each command line (empty lines aside) with the
     * next reply, written in its parts with a pause between them.
     */
    private static ServerSocket scriptedReader(final String[]... replies) throws IOException {
        // Port 0 lets the system pick a free port; callers connect through getLocalPort.
        final ServerSocket peer = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = peer.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                int next = 0;
                int length = 0;
                // length counts the bytes since the last newline, so only a newline after a
                // non-empty line counts as a command and blank lines get no reply. The loop ends
                // when every reply is sent or the connection closes.
                for (int b = in.read(); b >= 0 && next < replies.length; b = in.read()) {
                    boolean command = b == '\n' && length > 0;
                    for (int part = 0; command && part < replies[next].length; part++) {
                        // Each part after the first comes 300 ms later, so the reader under test
                        // receives one reply across separate reads.
                        Thread.sleep(part == 0 ? 0 : 300);
                        out.write(replies[next][part].getBytes("ISO-8859-1"));
                        out.flush();
                    }
                    next += command ? 1 : 0;
                    length = b == '\n' ? 0 : length + 1;
                }
                // Holds the connection open after the last reply until the reader sends more or
                // closes.
                in.read();
            } catch (Exception e) {
                // the reader under test went away
            }
        }).start();
        return peer;
    }

    private static String repeat(char c, int n) {
        // Builds n copies of c: repeat('a', 3) gives "aaa".
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void executesCommandsOverTcp() throws Exception {
        open(new BasicBRIReader(), "tcp://127.0.0.1:" + reader.port());

        String read = bri.execute("READ");
        // execute returns the whole reply through the OK> prompt, each tag key on its own
        // CRLF-ended line.
        assertEquals(TAG1 + "\r\n" + TAG2 + "\r\nOK>", read);
        assertEquals("OK>", bri.execute("ATTRIB ANTS=2"));
        assertEquals("ANTS=2\r\nOK>", bri.execute("ATTRIB ANTS"));

        byte[] response = new byte[100];
        // The byte-array form fills the caller's buffer and returns the number of reply bytes in
        // it.
        int length = bri.execute("READ HEX(0,2)".getBytes(), response);
        assertEquals(TAG1 + " H0102\r\n" + TAG2 + " H0000\r\nOK>", new String(response, 0, length));
    }

    @Test
    public void rejectsMalformedUriAndRefusedConnection() throws Exception {
        try {
            // A URI without a scheme is refused as malformed before any connection is tried.
            new BasicBRIReader().open("127.0.0.1:" + reader.port());
            fail();
        } catch (BasicReaderException e) {
            assertEquals(BasicReaderException.BEX_MALFORMED_URI, e.getErrorCode());
        }
        int closedPort;
        // Binding and then closing a socket yields a port nobody listens on, so connecting is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        try {
            new BasicBRIReader().open("tcp://127.0.0.1:" + closedPort);
            fail();
        } catch (BasicReaderException e) {
            assertEquals(BasicReaderException.BEX_CONNECT_EXCEPTION, e.getErrorCode());
        }
    }

    @Test
    public void opensAgainAfterAFailedOpen() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        BasicBRIReader again = new BasicBRIReader();
        try {
            again.open("tcp://127.0.0.1:" + closedPort);
            fail();
        } catch (BasicReaderException e) {
            assertEquals(BasicReaderException.BEX_CONNECT_EXCEPTION, e.getErrorCode());
        }
        // The peer answers the first command that open sends with a BUSY reply, and open fails;
        // the test checks that error by its numeric code.
        try (ServerSocket busy = scriptedReader(new String[] { "BUSY\r\nOK>" })) {
            again.open("tcp://127.0.0.1:" + busy.getLocalPort());
            fail();
        } catch (BasicReaderException e) {
            assertEquals(-56, e.getErrorCode());
        }
        // The same instance, after two failed opens, still opens and runs commands.
        open(again, "tcp://127.0.0.1:" + reader.port());
        // ANTS is 1 again because each test gets a fresh reader from startReader.
        assertEquals("ANTS=1\r\nOK>", bri.execute("ATTRIB ANTS"));
    }

    @Test
    public void keepsEventsWhenAListenerFailsOrTheQueueOverflows() throws Exception {
        final BlockingQueue<String> radio = new LinkedBlockingQueue<String>();
        final CountDownLatch release = new CountDownLatch(1);
        open(new BasicBRIReader(), "tcp://127.0.0.1:" + reader.port());
        // The listener blocks on its first event until release, and it throws after every event it
        // handles.
        bri.addEventListener(new BasicReaderEventAdapter() {
            public void radioEvent(BasicReaderEvent e) {
                radio.add("radio " + e.getRadioDutyCycleTimeleft());
                try {
                    release.await();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException("listener fails");
            }
        });
        // All 60 events are sent while the listener is still blocked, so they pile up in the event
        // queue.
        for (int i = 1; i <= 60; i++) {
            bri.execute("SIM RADIO " + i);
        }
        release.countDown();
        // Events 1 to 49 arrive in order despite the throwing listener; the queue did not keep the
        // later ones.
        for (int i = 1; i < 50; i++) {
            assertEquals("radio " + i, radio.poll(5, TimeUnit.SECONDS));
        }
        // The pause gives any late event time to arrive, so the empty poll proves that none is
        // left.
        Thread.sleep(300);
        assertEquals(null, radio.poll());
    }

    @Test
    public void keepsResponsesWhenEventsWrapTheReadBuffer() throws Exception {
        // The reader is asked VER and TRIGGERWAIT as it opens. The buffer holds 5000 bytes; ONE and
        // THREE each leave "xy" unread just before its end.
        try (ServerSocket peer = scriptedReader(new String[] { "FAKE 1.0\r\nOK>" }, new String[] { "OK>" },
                new String[] { repeat('a', 4961) + "\r\nOK>xy" },
                new String[] { "EVT:RADIO DUTY_CYCLE TIMELEFT 5\r\nzz\r\nOK>" },
                new String[] { repeat('a', 4983) + "\r\nOK>xy" },
                new String[] { "abcdefghijEVT:RADIO DUTY_CYCLE TIMELEFT 6", "\r\nzz\r\nOK>" })) {
            // The buffer size is given explicitly so the replies scripted below reach its end.
            open(new BasicBRIReader(5000), "tcp://127.0.0.1:" + peer.getLocalPort());
            // an event that ends after the wrap, behind the unread bytes
            bri.execute("ONE");
            // The event line and its CRLF are removed from the reply, and the leftover "xy" comes
            // first: "xy" + "zz\r\nOK>".
            assertEquals("xyzz\r\nOK>", bri.execute("TWO"));
            // an event that starts after the wrap and ends in a later part
            bri.execute("THREE");
            // The event begins after "abcdefghij" and ends in the second part, sent 300 ms later.
            // Only the event is cut out, and the text before it stays between "xy" and "zz".
            assertEquals("xyabcdefghijzz\r\nOK>", bri.execute("FOUR"));
        }
    }

    @Test
    public void deliversReaderAndTagEvents() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        open(new BasicBRIReader(), "tcp://127.0.0.1:" + reader.port());
        // One listener takes trigger, radio and DCE events; tag events go to a separate
        // BasicTagEventListener.
        bri.addEventListener(new BasicReaderListener() {
            public void triggerEvent(BasicReaderEvent e) {
                events.add("trigger " + e.getTriggerNameString() + " " + e.getGpioState());
            }
            public void radioEvent(BasicReaderEvent e) {
                events.add("radio " + e.getRadioDutyCycleTimeleft());
            }
            public void dceEvent(BasicReaderEvent e) {
                events.add("dce " + e.getDCEEventType() + " " + e.getDCEDataString());
            }
        });
        bri.addTagEventListener(new BasicTagEventListener() {
            public void tagEvent(BasicReaderEvent e) {
                events.add("tag " + e.getTagDataString());
            }
        });

        bri.execute("TRIGGER \"door\" GPIO 3 1");
        // The GPIO change fires the trigger defined just before it, reported with its quoted name
        // and the GPIO state.
        bri.execute("SIM GPIO 1");
        assertEquals("trigger door 1", events.poll(5, TimeUnit.SECONDS));
        bri.execute("SIM RADIO 42");
        assertEquals("radio 42", events.poll(5, TimeUnit.SECONDS));
        bri.execute("SIM BUTTON CENTER PRESSED");
        // The DCE event's data is the text after its type: "CENTER PRESSED".
        assertEquals("dce 3 CENTER PRESSED", events.poll(5, TimeUnit.SECONDS));
        // REPORT=EVENT sends each tag as a tag event, in order; READ STOP ends the continuous read
        // before the reader is closed.
        bri.execute("READ REPORT=EVENT");
        assertEquals("tag " + TAG1, events.poll(5, TimeUnit.SECONDS));
        assertEquals("tag " + TAG2, events.poll(5, TimeUnit.SECONDS));
        bri.execute("READ STOP");
    }

    @Test
    public void executesCommandsOverSerialLine() throws Exception {
        File dir = Files.createTempDirectory("serial").toFile();
        File device = new File(dir, "tty");
        // socat makes a pseudo-terminal at the device path and bridges it to the reader's TCP
        // port. raw and echo=0 pass bytes unchanged and don't echo commands back. socat must be on
        // the PATH.
        Process socat = new ProcessBuilder("socat", "PTY,link=" + device + ",raw,echo=0",
                "TCP:127.0.0.1:" + reader.port()).inheritIO().start();
        try {
            // Waits up to 50 × 100 ms = 5 s for socat to create the link.
            for (int i = 0; i < 50 && !device.exists(); i++) {
                Thread.sleep(100);
            }
            open(new BasicBRIReader(), "serial://" + device);
            assertEquals(TAG1 + "\r\n" + TAG2 + "\r\nOK>", bri.execute("READ"));
            // Closed here and cleared, so stopReader doesn't close it again after socat is gone.
            bri.close();
            bri = null;
        } finally {
            socat.destroy();
        }
    }

    @Test
    public void epcReaderHandshakesBeforeCommands() throws Exception {
        // BasicEPCReader exchanges a handshake on its own port while opening, and only then sends
        // commands.
        open(new BasicEPCReader(), "tcp://127.0.0.1:" + reader.epcPort());
        assertEquals("ANTS=1\r\nOK>", bri.execute("ATTRIB ANTS"));
    }

    @Test
    public void epcReaderRefusesWrongHandshake() throws Exception {
        try (final ServerSocket peer = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = peer.accept()) {
                    // The peer takes the 20 bytes the reader sends when it opens and answers with
                    // 20 bytes that the reader refuses.
                    s.getInputStream().readNBytes(20);
                    s.getOutputStream().write("RPR1ER10T1T1ER00END1".getBytes());
                    s.getInputStream().read();
                } catch (Exception e) {
                }
            }).start();
            bri = new BasicEPCReader();
            bri.open("tcp://127.0.0.1:" + peer.getLocalPort());
            fail();
        } catch (BasicReaderException e) {
            assertEquals(BasicReaderException.BEX_READER_HANDSHAKE_FAILED, e.getErrorCode());
        }
        // The same instance, after the refused handshake, opens against the right port.
        bri.open("tcp://127.0.0.1:" + reader.epcPort());
        assertEquals("ANTS=1\r\nOK>", bri.execute("ATTRIB ANTS"));
    }

    @Test
    public void logsTrafficToFileOrConsole() throws Exception {
        File log = File.createTempFile("bri", ".log");
        // Logging is set up from these properties when a logger is created; clearing
        // BasicBRIReader.logger makes the next open build a new one.
        System.setProperty("BRLog", "on");
        System.setProperty("BRLogFileName", log.getPath());
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            BasicBRIReader.logger = null;
            open(new BasicBRIReader(), "tcp://127.0.0.1:" + reader.port());
            bri.execute("READ");
            bri.close();
            // The shared logger stays usable after the reader that created it is closed.
            BasicBRIReader.logger.logTrace("after close", 4);
            String written = new String(Files.readAllBytes(log.toPath()));
            // Sent lines are logged after "> " and received lines after "< ".
            assertTrue(written, written.contains("> READ") && written.contains("< " + TAG1));

            // With BRLogFormat set to console, the next logger writes to System.out, which is
            // captured here.
            System.setProperty("BRLogFormat", "console");
            System.setOut(new PrintStream(captured, true));
            BasicBRIReader.logger = null;
            open(new BasicBRIReader(), "tcp://127.0.0.1:" + reader.port());
            bri.execute("VER");
        } finally {
            System.setOut(console);
            System.clearProperty("BRLog");
            System.clearProperty("BRLogFileName");
            System.clearProperty("BRLogFormat");
            // Clears the properties and puts back a default Logger, so later tests don't inherit
            // file or console logging.
            BasicBRIReader.logger = new Logger();
        }
        assertTrue(captured.toString(), captured.toString().contains("> VER"));
    }
}
