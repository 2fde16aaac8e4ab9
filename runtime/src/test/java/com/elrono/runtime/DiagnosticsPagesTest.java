/*
 * Drives the runtime's diagnostics pages over HTTP against one ReaderStandIn shared by most tests,
 * whose activity is written to log. A BasicBRIReader opened to the same port sends SIM commands
 * that change the reader's GPIO inputs and tag set. Tests check either the returned HTML or lines
 * that appear in log. Reader, runtime and sim are static and shared, so a test that changes the
 * tag set puts it back in a finally block.
 */
package com.elrono.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elrono.datacollection.rfid.BasicBRIReader;

import standin.ReaderStandIn;

public class DiagnosticsPagesTest {

    private static final String TAG1 = "H300833B2DDD9014000000001";
    private static final String TAG2 = "H300833B2DDD9014000000002";

    /**
     * Never cleared, so checks either compare counts taken before and after or read only the text
     * after a saved size.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static ReaderStandIn reader;
    private static Felix felix;
    private static BasicBRIReader sim;

    @BeforeClass
    public static void start() throws Exception {
        // The reader is made first because its port is passed to both the runtime and sim.
        reader = new ReaderStandIn(0, 0, new PrintStream(log, true), TAG1, TAG2);
        felix = new Felix().start(reader.port());
        sim = new BasicBRIReader();
        sim.open("tcp://127.0.0.1:" + reader.port());
    }

    @AfterClass
    public static void stop() throws Exception {
        sim.close();
        felix.close();
        reader.close();
    }

    @Test
    public void tagsPageIncludesIdentifyOrGpio() throws Exception {
        assertTrue(felix.get("/diagnostics").contains("url=/diagnostics/tags"));
        String tags = felix.get("/diagnostics/tags");
        assertTrue(tags, tags.contains("RFID Reader - Tag Identification Information") && tags.contains("Display Tags"));
        // The leading greedy .* makes this keep the src of the last img whose src contains "logo",
        // replacing the whole page with it.
        String logo = tags.replaceAll("(?s).*<img src=\"([^\"]*logo[^\"]*)\".*", "$1");
        // Pages are read as ISO-8859-1, one char per byte, so the first two chars are the image's
        // first bytes, and "BM" is the bitmap signature.
        assertTrue(logo, felix.get(logo).startsWith("BM"));
        String gpio = felix.get("/diagnostics/tags?page=gpio");
        assertTrue(gpio, gpio.contains("GPIO Channel"));
    }

    @Test
    public void identifyListsTheTagsRead() throws Exception {
        // maxtags=1 caps the listing at one tag, so only the first of the reader's two tags may
        // appear.
        String page = felix.get("/diagnostics/identify?running=1&maxtags=1");
        assertTrue(page, page.contains("Identified 1 tag(s)") && page.contains("<td>0x300833B2DDD9014000000001</td>"));
        assertFalse(page, page.contains("0x300833B2DDD9014000000002"));
        assertTrue(felix.get("/diagnostics/identify?refresh=abc").contains("Please input an integer value for refresh rate"));
    }

    @Test
    public void identifyReportsAReadThatFailsAfterOneThatWorked() throws Exception {
        ReaderStandIn own = new ReaderStandIn(0, 0, new PrintStream(new ByteArrayOutputStream(), true), TAG1);
        try (Felix ownFelix = new Felix().start(own.port())) {
            assertTrue(ownFelix.get("/diagnostics/identify?running=1").contains("Identified 1 tag(s)"));
            // Closing the only reader the runtime points at makes the next identify read fail;
            // page polls up to 30 s for the error text.
            own.close();
            ownFelix.page("/diagnostics/identify?running=1", "Error in reading");
        } finally {
            own.close();
        }
    }

    @Test
    public void gpioShowsInputsAndWritesCheckedOutputs() throws Exception {
        // SIM GPIO 5 is the mask 0101, so inputs 1 and 3 must show checked and 2 and 4 unchecked:
        // input n is bit n-1.
        sim.execute("SIM GPIO 5");
        String page = felix.get("/diagnostics/gpio");
        assertTrue(page, page.contains("name=\"gpio_read_4\" type=\"checkbox\" disabled >")
                && page.contains("name=\"gpio_read_3\" type=\"checkbox\" disabled checked>")
                && page.contains("name=\"gpio_read_2\" type=\"checkbox\" disabled >")
                && page.contains("name=\"gpio_read_1\" type=\"checkbox\" disabled checked>"));
        // Outputs 1 and 3 are expected to log 10 (8 + 2), with output 1 as the high bit 8 and
        // output 3 as 2.
        felix.post("/diagnostics/gpio", "gpio_write_1", "on", "gpio_write_3", "on", "Submit", "Read and Write GPIO");
        Felix.waitFor(log, "GPIO outputs set to 10");
    }

    @Test
    public void bricommandRunsCommandsAndFiles() throws Exception {
        // The empty string is the file part; with cmd Run only scriptContent reaches the reader.
        felix.postMultipart("/diagnostics/bricommand", "", "scriptContent", "ATTRIB ANTS", "cmd", "Run");
        assertTrue(felix.output("/diagnostics/output").contains("ANTS=1\r\nOK>"));
        felix.postMultipart("/diagnostics/bricommand", "", "scriptContent", "close", "cmd", "Run");
        assertTrue(felix.output("/diagnostics/output").contains("ERR UNSUPPORTED"));

        // With cmd Load the file runs line by line: READ lists both tags, CLOSE is refused, ATTRIB
        // TAGTYPE still runs, and the completion marker follows.
        felix.postMultipart("/diagnostics/bricommand", "READ\nCLOSE\nATTRIB TAGTYPE\n", "scriptContent", "", "cmd", "Load");
        String output = felix.output("/diagnostics/output");
        assertTrue(output, output.contains(TAG1 + "\r\n" + TAG2 + "\r\nOK>") && output.contains("ERR UNSUPPORTED")
                && output.contains("TAGTYPE=EPCC1G2") && output.contains("[Script execution complete]"));
    }

    @Test
    public void demoSetsTargetOutputsWhenTriggeredReadMeetsCondition() throws Exception {
        sim.execute("SIM GPIO 1");
        // The condition asks for two unique tags with the specific-tag check off, which the shared
        // reader's two tags meet; after outputs 1, 2 and 4 give 13 (8 + 4 + 1) and before output 2
        // gives 4.
        String[] form = { "gpio_trigger_1", "1", "gpio_trigger_2", "0", "gpio_trigger_3", "0", "gpio_trigger_4", "0",
                "gpio_before_1", "0", "gpio_before_2", "1", "gpio_before_3", "0", "gpio_before_4", "0",
                "gpio_after_1", "1", "gpio_after_2", "1", "gpio_after_3", "0", "gpio_after_4", "1",
                "data_n_unique_tags", "2", "dataConditionNumUniqueTags", "1",
                "data_required_tagid", "", "dataConditionSpecificTag", "0", "Submit", "Start Demo" };
        // Posting the same form toggles the demo: while stopped it starts and the page offers Stop
        // Demo; posted again it stops.
        assertTrue(felix.post("/diagnostics/demoapp", form).contains("value=\"Stop Demo\""));
        Felix.waitFor(log, "GPIO outputs set to 13");
        sim.execute("SIM GPIO 0");
        Felix.waitFor(log, "GPIO outputs set to 4");
        assertTrue(felix.post("/diagnostics/demoapp", form).contains("value=\"Start Demo\""));

        // Starts the demo with the trigger low, raises it, then stops the demo; split length is
        // the number of event reads plus one, and only the equality of two counts matters.
        felix.post("/diagnostics/demoapp", form);
        sim.execute("SIM GPIO 1");
        int reads = log.toString().split("READ REPORT=EVENT").length;
        assertTrue(felix.post("/diagnostics/demoapp", form).contains("value=\"Start Demo\""));
        sim.execute("SIM GPIO 0");
        Thread.sleep(1000);
        // A second after the demo stopped, changing the trigger must have started no further event
        // read.
        assertEquals(reads, log.toString().split("READ REPORT=EVENT").length);
    }

    @Test
    public void demoTakesAnIgnoredEmptyCountAndCountsEachRunAfresh() throws Exception {
        // An empty data_n_unique_tags with its condition off must still let the demo start and
        // stop.
        String[] ignoredCount = { "gpio_trigger_1", "1", "data_n_unique_tags", "", "dataConditionNumUniqueTags", "0",
                "data_required_tagid", TAG1, "dataConditionSpecificTag", "1", "Submit", "Start Demo" };
        assertTrue(felix.post("/diagnostics/demoapp", ignoredCount).contains("value=\"Stop Demo\""));
        assertTrue(felix.post("/diagnostics/demoapp", ignoredCount).contains("value=\"Start Demo\""));

        // Three tags are needed; each run sees two, and only one of them is seen by both runs.
        String[] threeTags = { "gpio_trigger_1", "1", "gpio_after_1", "1", "gpio_after_2", "1", "gpio_after_3", "1",
                "data_n_unique_tags", "3", "dataConditionNumUniqueTags", "1",
                "data_required_tagid", "", "dataConditionSpecificTag", "0", "Submit", "Start Demo" };
        try {
            for (int run = 0; run < 2; run++) {
                sim.execute("SIM GPIO 1");
                // log.size() marks where this run's output begins, so the checks below read only
                // later text.
                int seen = log.size();
                felix.post("/diagnostics/demoapp", threeTags);
                sim.execute("SIM GPIO 0");
                // Waits until this run has started an event read, then allows a second more before
                // checking the log.
                Felix.waitFor(() -> log.toString().substring(seen), "READ REPORT=EVENT");
                Thread.sleep(1000);
                // Neither run alone sees three unique tags; if counts carried from run 0 into run
                // 1, the new tag would make a third and the output line would appear.
                assertFalse(log.toString().substring(seen).contains("GPIO outputs set to 8"));
                felix.post("/diagnostics/demoapp", threeTags);
                if (run == 0) {
                    // Swaps TAG2 for a third tag, so run 1 sees TAG1 again plus a tag run 0 never
                    // saw.
                    sim.execute("SIM TAG REMOVE " + TAG2);
                    sim.execute("SIM TAG ADD H300833B2DDD9014000000003");
                }
            }
        } finally {
            // Restores the shared reader's two tags for the other tests, even when an assertion
            // fails.
            sim.execute("SIM TAG REMOVE H300833B2DDD9014000000003");
            sim.execute("SIM TAG ADD " + TAG2);
        }
    }
}
