/*
 * Tests the runtime's JavaScript engine and its pages through Felix: boot and init scripts at
 * start, the /jse/workbench page that saves, lists, loads, deletes and runs scripts, and the
 * /jse/files page that uploads, accepts and sets the init URL. One shared runtime starts with an
 * init URL to conf/js/first.js and no boot.js; tests needing a fresh start or a special init
 * source make their own Felix. Script output goes to the console or to /jse/output.
 */
package com.elrono.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JsEngineTest {

    private static Felix felix;

    /** The runtime without conf/js/boot.js, with an init URL. */
    @BeforeClass
    public static void start() throws Exception {
        // Files go in between the constructor and start, since the engine reads them when it
        // starts.
        felix = new Felix();
        felix.write("conf/js/jse.initurl", "file:conf/js/first.js");
        felix.write("conf/js/first.js", "print('init ' + (6 * 7));");
        felix.start(Felix.freePort());
    }

    @AfterClass
    public static void stop() {
        felix.close();
    }

    @Test
    public void missingBootIsReportedAndInitScriptRuns() throws Exception {
        String console = felix.console();
        assertTrue(console, console.contains("Boot script error: conf/js/boot.js (No such file or directory)")
                && console.contains("init 42"));
        // The init script fetched from the URL is cached unchanged in initcache.js.
        assertEquals("print('init ' + (6 * 7));\n", felix.read("conf/js/initcache.js"));
    }

    @Test
    public void bootAndAcceptedWorkFileRunAtStart() throws Exception {
        try (Felix own = new Felix()) {
            own.write("conf/js/boot.js", "print('boot ran');");
            own.start(Felix.freePort());
            own.postMultipart("/jse/files", "print('work ran');\n", "cmd", "Upload to Reader");
            // Accept copies work.js to init.js and points jse.initurl at it, so the restart below
            // runs it as the init script.
            own.post("/jse/files", "cmd", "Accept");
            own.close();
            String console = own.start(Felix.freePort()).console();
            assertTrue(console, console.contains("boot ran") && console.contains("work ran"));
        }
    }

    @Test
    public void workbenchSavesListsLoadsAndDeletesScripts() throws Exception {
        felix.post("/jse/workbench", "cmd", "Save", "newfilename", "mine", "scriptContent", "print('mine');");
        assertEquals("print('mine');", felix.read("conf/js/mine.js"));
        String page = felix.get("/jse/workbench");
        assertTrue(page, page.contains("value=\"conf/js/mine.js\">mine.js</OPTION>"));

        felix.post("/jse/workbench", "cmd", "Save", "newfilename", "other", "scriptContent", "print('other');");
        page = felix.post("/jse/workbench", "cmd", "Load", "filename", "conf/js/mine.js");
        // The textarea is expected to end with a newline the saved file lacks.
        assertTrue(page, page.contains(">print('mine');\n</textarea>"));

        // The name climbs two levels out of conf/js; no outside.js may appear in the runtime
        // folder.
        felix.post("/jse/workbench", "cmd", "Save", "newfilename", "../../outside", "scriptContent", "print(1);");
        assertFalse(new File(felix.dir, "outside.js").exists());

        felix.post("/jse/workbench", "cmd", "Delete", "filename", "conf/js/mine.js");
        assertFalse(new File(felix.dir, "conf/js/mine.js").exists());
        assertFalse(felix.get("/jse/workbench").contains("mine.js"));
    }

    @Test
    public void workbenchShowsFileNamesAndScriptsAsText() throws Exception {
        // The placeholder must come out literally and the script's &amp; escaped again, so the
        // content is expected to go in after template substitution.
        String script = "print('<b>{PAGE_SCRIPTCONTENT_PLACEHOLDER}</b> &amp;');";
        String page = felix.post("/jse/workbench", "cmd", "Save", "newfilename", "<i>x", "scriptContent", script);
        assertTrue(page, page.contains("value=\"conf/js/&lt;i&gt;x.js\">&lt;i&gt;x.js</OPTION>") && !page.contains("<i>"));
        assertTrue(page, page.contains(">print('&lt;b&gt;{PAGE_SCRIPTCONTENT_PLACEHOLDER}&lt;/b&gt; &amp;amp;');</textarea>"));
        felix.post("/jse/workbench", "cmd", "Delete", "filename", "conf/js/<i>x.js");

        try {
            felix.post("/jse/workbench", "cmd", "Delete");
            fail();
        } catch (IOException e) {
            assertTrue(e.toString(), e.getMessage().contains("500"));
        }
    }

    @Test
    public void partlyDownloadedInitScriptLeavesTheCacheAsItWas() throws Exception {
        try (ServerSocket server = new ServerSocket(0); Felix own = new Felix()) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[1000]);
                    // Chunk size 12 is hex for 18, the length of print('partial');\n, but no
                    // closing zero-size chunk follows before the socket closes, so the body is cut
                    // short.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                            + "12\r\nprint('partial');\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    // the engine went away
                }
            }).start();
            own.write("conf/js/jse.initurl", "http://127.0.0.1:" + server.getLocalPort() + "/init.js");
            own.write("conf/js/initcache.js", "print('cached');\n");
            String console = own.start(Felix.freePort()).console();
            // The engine must report the failed fetch, run the cached script instead, and never
            // run the partial text.
            assertTrue(console, console.contains("Init script error") && console.contains("cached")
                    && !console.contains("partial"));
            assertEquals("print('cached');\n", own.read("conf/js/initcache.js"));
        }
    }

    @Test
    public void sqljdbcConnectsThroughADriverFromAJarOfItsOwn() throws Exception {
        // The hsqldb jar on the test classpath, handed to addDriver so the driver loads from a jar
        // of its own.
        String jar = org.hsqldb.jdbc.JDBCDriver.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        felix.post("/jse/workbench", "cmd", "Run", "scriptContent", "var jdbc = new SQLJDBC();\n"
                + "print('added ' + jdbc.addDriver('" + jar + "', 'org.hsqldb.jdbc.JDBCDriver'));\n"
                + "print(jdbc.connect('jdbc:hsqldb:mem:scripts', 'SA', ''));\n"
                + "print('added ' + jdbc.addDriver('" + jar + "', 'no.such.Driver'));");
        String output = felix.output("/jse/output");
        assertTrue(output, output.contains("added true\norg.hsqldb.jdbc.JDBCConnection@") && output.contains("added false\n"));
    }

    @Test
    public void workbenchRunsScriptsIntoTheOutputPage() throws Exception {
        // print joins its arguments with a space, and the last expression's value, 'done', is
        // reported as the result.
        felix.post("/jse/workbench", "cmd", "Run", "scriptContent", "print('tags', 2); 'done'");
        String output = felix.output("/jse/output");
        assertTrue(output, output.contains("[Execute posted script]") && output.contains("tags 2\n")
                && output.contains("[Posted script returned result: done]"));

        felix.post("/jse/workbench", "cmd", "Run", "scriptContent", "print('before'); undefinedFunction();");
        output = felix.output("/jse/output");
        assertTrue(output, output.contains("before") && output.contains("undefinedFunction")
                && output.contains("[Posted script terminated]"));
    }

    @Test
    public void filesUploadDownloadAcceptAndSetTheInitUrl() throws Exception {
        felix.postMultipart("/jse/files", "print('uploaded');\n", "cmd", "Upload to Reader");
        assertEquals("print('uploaded');\n", felix.read("conf/js/work.js"));
        assertEquals("print('uploaded');\n", felix.post("/jse/files", "cmd", "Download work.js from Reader"));

        felix.post("/jse/files", "cmd", "Accept");
        assertEquals("print('uploaded');\n", felix.read("conf/js/init.js"));
        assertEquals("file:conf/js/init.js", felix.read("conf/js/jse.initurl"));

        // The new init URL is this runtime's own workbench page, so the cache must then hold that
        // page's HTML, showing the URL is fetched at once.
        String other = "http://127.0.0.1:" + felix.port + "/jse/workbench";
        String page = felix.post("/jse/files", "cmd", "Set URL", "initurl", other);
        assertTrue(page, page.contains("value=\"" + other + "\""));
        assertEquals(other, felix.read("conf/js/jse.initurl"));
        assertTrue(felix.read("conf/js/initcache.js").contains("Script Workbench"));

        felix.post("/jse/files", "cmd", "Reset URL");
        assertEquals("file:conf/js/init.js", felix.read("conf/js/jse.initurl"));
        assertEquals("print('uploaded');\n", felix.read("conf/js/initcache.js"));

        // postMultipart sends é as the single byte 0xE9, and work.js must hold exactly that byte.
        felix.postMultipart("/jse/files", "print('\u00e9');\n", "cmd", "Upload to Reader");
        assertArrayEquals("print('\u00e9');\n".getBytes(StandardCharsets.ISO_8859_1),
                Files.readAllBytes(new File(felix.dir, "conf/js/work.js").toPath()));
    }
}
