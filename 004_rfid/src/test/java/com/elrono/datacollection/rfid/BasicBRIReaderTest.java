package com.elrono.datacollection.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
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
        bri = r;
        bri.open(uri);
        return bri;
    }

    @Test
    public void executesCommandsOverTcp() throws Exception {
        open(new BasicBRIReader(), "tcp://127.0.0.1:" + reader.port());

        String read = bri.execute("READ");
        assertEquals(TAG1 + "\r\n" + TAG2 + "\r\nOK>", read);
        assertEquals("OK>", bri.execute("ATTRIB ANTS=2"));
        assertEquals("ANTS=2\r\nOK>", bri.execute("ATTRIB ANTS"));

        byte[] response = new byte[100];
        int length = bri.execute("READ HEX(0,2)".getBytes(), response);
        assertEquals(TAG1 + " H0102\r\n" + TAG2 + " H0000\r\nOK>", new String(response, 0, length));
    }

    @Test
    public void rejectsMalformedUriAndRefusedConnection() throws Exception {
        try {
            new BasicBRIReader().open("127.0.0.1:" + reader.port());
            fail();
        } catch (BasicReaderException e) {
            assertEquals(BasicReaderException.BEX_MALFORMED_URI, e.getErrorCode());
        }
        int closedPort;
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
    public void deliversReaderAndTagEvents() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        open(new BasicBRIReader(), "tcp://127.0.0.1:" + reader.port());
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
        bri.execute("SIM GPIO 1");
        assertEquals("trigger door 1", events.poll(5, TimeUnit.SECONDS));
        bri.execute("SIM RADIO 42");
        assertEquals("radio 42", events.poll(5, TimeUnit.SECONDS));
        bri.execute("SIM BUTTON CENTER PRESSED");
        assertEquals("dce 3 CENTER PRESSED", events.poll(5, TimeUnit.SECONDS));
        bri.execute("READ REPORT=EVENT");
        assertEquals("tag " + TAG1, events.poll(5, TimeUnit.SECONDS));
        assertEquals("tag " + TAG2, events.poll(5, TimeUnit.SECONDS));
        bri.execute("READ STOP");
    }

    @Test
    public void executesCommandsOverSerialLine() throws Exception {
        File dir = Files.createTempDirectory("serial").toFile();
        File device = new File(dir, "tty");
        Process socat = new ProcessBuilder("socat", "PTY,link=" + device + ",raw,echo=0",
                "TCP:127.0.0.1:" + reader.port()).inheritIO().start();
        try {
            for (int i = 0; i < 50 && !device.exists(); i++) {
                Thread.sleep(100);
            }
            open(new BasicBRIReader(), "serial://" + device);
            assertEquals(TAG1 + "\r\n" + TAG2 + "\r\nOK>", bri.execute("READ"));
            bri.close();
            bri = null;
        } finally {
            socat.destroy();
        }
    }

    @Test
    public void epcReaderHandshakesBeforeCommands() throws Exception {
        open(new BasicEPCReader(), "tcp://127.0.0.1:" + reader.epcPort());
        assertEquals("ANTS=1\r\nOK>", bri.execute("ATTRIB ANTS"));
    }

    @Test
    public void epcReaderRefusesWrongHandshake() throws Exception {
        try (final ServerSocket peer = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = peer.accept()) {
                    s.getInputStream().readNBytes(20);
                    s.getOutputStream().write("RPR1ER10T1T1ER00END1".getBytes());
                    s.getInputStream().read();
                } catch (Exception e) {
                }
            }).start();
            new BasicEPCReader().open("tcp://127.0.0.1:" + peer.getLocalPort());
            fail();
        } catch (BasicReaderException e) {
            assertEquals(BasicReaderException.BEX_READER_HANDSHAKE_FAILED, e.getErrorCode());
        }
    }

    @Test
    public void logsTrafficToFileOrConsole() throws Exception {
        File log = File.createTempFile("bri", ".log");
        System.setProperty("BRLog", "on");
        System.setProperty("BRLogFileName", log.getPath());
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            BasicBRIReader.logger = null;
            open(new BasicBRIReader(), "tcp://127.0.0.1:" + reader.port());
            bri.execute("READ");
            bri.close();
            String written = new String(Files.readAllBytes(log.toPath()));
            assertTrue(written, written.contains("> READ") && written.contains("< " + TAG1));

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
            BasicBRIReader.logger = new Logger();
        }
        assertTrue(captured.toString(), captured.toString().contains("> VER"));
    }
}
