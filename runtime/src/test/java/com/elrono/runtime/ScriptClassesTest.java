/*
 * Tests the script classes BRI, HTTP, TCP, XML, SQL and SQLJDBC as scripts run from the workbench
 * use them. Once for the whole class, it starts a ReaderStandIn holding one tag and a
 * SqlServerStandIn. It also starts a Felix against the reader's BRI port, and a BasicBRIReader on
 * that same port that the tests use to send SIM commands. Each test posts a script with cmd=Run to
 * /jse/workbench and checks the lines it printed on /jse/output. The tests share these static
 * servers, and the BRI test needs a variable defined in one Run to still exist in a later Run.
 */
package com.elrono.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elrono.datacollection.rfid.BasicBRIReader;

import standin.ReaderStandIn;
import standin.SqlServerStandIn;

public class ScriptClassesTest {

    /**
     * The only tag the reader starts with, so READ returns it and the SQLJDBC test stores it.
     */
    private static final String TAG1 = "H300833B2DDD9014000000001";

    private static ReaderStandIn reader;
    private static SqlServerStandIn sqlServer;
    private static Felix felix;
    private static BasicBRIReader sim;

    @BeforeClass
    public static void start() throws Exception {
        // Both servers print each command they get to this stream, and the ByteArrayOutputStream
        // is never read, so that text stays out of the test run.
        PrintStream log = new PrintStream(new ByteArrayOutputStream(), true);
        // Port 0 lets the system pick free ports for the BRI and EPC listeners, so every use reads
        // the real port back through reader.port().
        reader = new ReaderStandIn(0, 0, log, TAG1);
        sqlServer = new SqlServerStandIn(0, log);
        // The reader must already be listening here, since Felix is started with its port.
        felix = new Felix().start(reader.port());
        sim = new BasicBRIReader();
        // A second client on the reader's BRI port; the reader runs SIM commands from any session
        // and checks the triggers of every session against the new inputs.
        sim.open("tcp://127.0.0.1:" + reader.port());
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closed in the reverse order of start, so the clients disconnect before the servers they
        // use go away.
        sim.close();
        felix.close();
        sqlServer.close();
        reader.close();
    }

    /** Runs the script the way the workbench's Run does; returns the output page once it ends. */
    private static String run(String script) throws Exception {
        felix.post("/jse/workbench", "cmd", "Run", "scriptContent", script);
        String output = felix.output("/jse/output");
        // The whole output is the failure message, so a failed script shows what it printed.
        assertTrue(output, output.contains("[Posted script end]"));
        return output;
    }

    @Test
    public void briExecutesCommandsAndCallsTriggerHandlers() throws Exception {
        // Inputs start at 0 so that SIM GPIO 1 below is an edge: for TRIGGER GPIO 1 1 the reader
        // uses mask 1 and state 1&1=1, and fires only when (before&1)!=1 and (inputs&1)==1, which
        // holds for 0 then 1.
        sim.execute("SIM GPIO 0");
        String output = run("var bri = new BRI('bridev1');\n"
                + "var reply = bri.execute('READ');\n"
                + "print(reply.length, reply[0], reply[1]);\n"
                + "print(new BRI().execute('close me')[0]);\n"
                + "bri.execute('TRIGGER \"jsdoor\" GPIO 1 1');\n"
                + "bri.onTrigger('jsdoor', function(name) { print('trigger ' + name); });");
        // READ with no fields gives one line with just the tag id, then the prompt, so the reply
        // has two elements.
        assertTrue(output, output.contains("2 " + TAG1 + " OK>\nERR UNSUPPORTED\n"));
        sim.execute("SIM GPIO 1");
        // The handler runs after the script has ended, when the event comes in, so this waits for
        // its print to show up.
        felix.page("/jse/output", "trigger jsdoor");
        // The extra half second lets a second delivery of the same event arrive, and the assertion
        // then requires the text exactly once.
        Thread.sleep(500);
        String fired = felix.get("/jse/output");
        assertEquals(fired, fired.indexOf("trigger jsdoor"), fired.lastIndexOf("trigger jsdoor"));

        // Uses bri from the earlier Run, so this step works only while script variables persist
        // between Runs.
        run("bri.offTrigger('jsdoor');");
        // Console length at this point, so waitFor below only searches text written afterwards.
        int seen = felix.console().length();
        // Drops the inputs to 0 and raises them again, giving the reader a fresh 0 to 1 edge for
        // jsdoor.
        sim.execute("SIM GPIO 0");
        sim.execute("SIM GPIO 1");
        // This console message shows that the event still arrived and found no handler for it.
        Felix.waitFor(() -> felix.console().substring(seen), "Didn't find callback function for trigger=jsdoor");
        // Gives a late handler call time to print before checking that none did.
        Thread.sleep(500);
        assertFalse(felix.get("/jse/output").contains("trigger jsdoor"));
    }

    @Test
    public void httpGetsAndPostsParameters() throws Exception {
        String base = "http://127.0.0.1:" + felix.port;
        String output = run("var http = new HTTP();\n"
                + "print(http.GET('" + base + "/bridevice').indexOf('bridev1') >= 0);\n"
                + "http.addParameter('refresh', 'not a number');\n"
                + "print(http.POST('" + base + "/diagnostics/identify').indexOf('Please input an integer value') >= 0);\n"
                + "http.clearParameters();\n"
                + "print(http.POST('" + base + "/diagnostics/identify').indexOf('Please input an integer value') >= 0);");
        // The first POST sends refresh=not a number and gets the integer error page; after
        // clearParameters the same POST goes without it, so the third print is false.
        assertTrue(output, output.contains("true\ntrue\nfalse\n"));
    }

    @Test
    public void tcpTalksToAServerAndServesAClient() throws Exception {
        // The reader ends each reply with CRLF lines and then OK> with no line end, so after VER
        // the three readChar calls pick up exactly the prompt.
        String output = run("var tcp = new TCP('127.0.0.1', " + reader.port() + ");\n"
                + "tcp.writeLine('VER');\n"
                + "print(tcp.readLine(), tcp.readChar() + tcp.readChar() + tcp.readChar());\n"
                + "tcp.writeBytes(65, 84, 84, 82, 73, 66, 32, 65, 78, 84, 83, 10);\n"
                + "print(tcp.readLine(), tcp.readBytes(10));\n"
                + "tcp.writeByteArray([82, 69, 65, 68, 71, 80, 73, 79, 10]);\n"
                + "print('gpio ' + tcp.readLine());\n"
                + "tcp.close();\n"
                + "try { tcp.readLine(); } catch (e) { print(e.message); }");
        // After close, readLine throws, and the script prints the message of the error.
        assertTrue(output, output.contains("BRI reader stand-in 1.0 OK>\nANTS=1 79,75,62\ngpio ")
                && output.contains("socket not connected"));

        int port = Felix.freePort();
        // Posted directly rather than through run, because this script blocks in accept until the
        // client below connects, so its end marker cannot appear before that.
        felix.post("/jse/workbench", "cmd", "Run", "scriptContent", "var server = new TCP();\n"
                + "server.listen(" + port + ");\n"
                + "print('listening on ' + server.port);\n"
                + "server.accept();\n"
                + "print('client says ' + server.readLine());\n"
                + "server.writeLine('bye');\n"
                + "server.close();\n"
                + "server.unlisten();");
        // The client must not connect before the script has bound the port, so this waits for its
        // listening line.
        felix.page("/jse/output", "listening on " + port);
        try (Socket client = new Socket("127.0.0.1", port)) {
            // Ends the line with CRLF, and the script's readLine still gives just hello.
            client.getOutputStream().write("hello\r\n".getBytes());
            assertEquals("bye", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
        }
        assertTrue(felix.output("/jse/output").contains("client says hello"));
    }

    @Test
    public void xmlReadsChangesAndWritesDocuments() throws Exception {
        String output = run("var xml = new XML();\n"
                + "xml.readFromString('<config><reader name=\"r1\"><ant>1</ant></reader></config>');\n"
                + "print(xml.getAttributeValue('/config/reader', 'name'), xml.getElementContent('/config/reader/ant'));\n"
                + "print(xml.findElement('ant'), xml.getParentPathFromChildPath('/config/reader/ant'));\n"
                + "xml.setAttribute('/config/reader', 'name', 'r2');\n"
                + "xml.setElementContent('/config/reader/ant', '2');\n"
                + "xml.addElement('/config', 'gpio', '5');\n"
                + "xml.addElement('/config', 'drop', 'x');\n"
                + "xml.removeChildElement('/config', 'drop');\n"
                + "xml.writeToFile('conf/js/test.xml');\n"
                + "var copy = new XML();\n"
                + "copy.readFromFile('conf/js/test.xml');\n"
                + "print(copy.toString(false));\n"
                + "copy.removeAttribute('/config/reader', 'name');\n"
                + "print(copy.toString(false));\n"
                + "copy.createNewRoot('empty');\n"
                + "copy.print();\n"
                + "print(copy.toString(false));");
        // findElement gives the path without its leading slash, the drop element added and then
        // removed leaves no trace, and createNewRoot replaces the document with an empty root.
        assertTrue(output, output.contains("r1 1\nconfig/reader/ant /config/reader\n"
                + "<config><reader name=\"r2\"><ant>2</ant></reader><gpio>5</gpio></config>\n"
                + "<config><reader><ant>2</ant></reader><gpio>5</gpio></config>\n<empty/>\n"));
        // Checks that copy.print() also wrote the empty root to the console.
        Felix.waitFor(felix::console, "<empty/>");
    }

    @Test
    public void sqlConnectsThroughJtdsOrReturnsTheError() throws Exception {
        // The first connect reaches SqlServerStandIn and prints the jTDS connection; the second
        // aims at a free port with nothing listening, and connect prints the error text instead of
        // throwing.
        String output = run("var sql = new SQL();\n"
                + "print(sql.connect('127.0.0.1', " + sqlServer.port() + ", 'tags', 'user', 'secret'));\n"
                + "print(sql.connect('127.0.0.1', " + Felix.freePort() + ", 'tags', 'user', 'secret'));");
        assertTrue(output, output.contains("net.sourceforge.jtds.jdbc.JtdsConnection@")
                && output.contains("Connection refused"));
    }

    @Test
    public void sqljdbcConnectsThroughAnAddedDriver() throws Exception {
        // The H2 driver comes from a jar under Felix's bundle folder through addDriver; the
        // database lives only in memory.
        String output = run("var jdbc = new SQLJDBC();\n"
                + "jdbc.addDriver('" + felix.dir + "/bundle/h2.jar', 'org.h2.Driver');\n"
                + "var connection = jdbc.connect('jdbc:h2:mem:scripts', 'sa', '');\n"
                + "var statement = connection.createStatement();\n"
                + "statement.execute('CREATE TABLE tags (id VARCHAR(30))');\n"
                + "statement.execute(\"INSERT INTO tags VALUES ('" + TAG1 + "')\");\n"
                + "var rows = statement.executeQuery('SELECT id FROM tags');\n"
                + "rows.next();\n"
                + "print('row ' + rows.getString(1));\n"
                + "print(jdbc.connect('jdbc:nothing:here', 'sa', ''));");
        // A URL that no registered driver accepts makes connect print DriverManager's No suitable
        // driver found message.
        assertTrue(output, output.contains("row " + TAG1 + "\nNo suitable driver found for jdbc:nothing:here"));
    }
}
