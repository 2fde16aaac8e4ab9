/*
 * Tests BRIReader against a ReaderStandIn on a local TCP port that is loaded with two tags and
 * their data. The tests cover reads with a schema and a filter, checks that refuse bad input
 * before anything is sent, read and write statuses, continuous reads by event and by poll, reader
 * attributes, button and device events, and TagExample's output. Each test gets a fresh reader and
 * BRIReader from open(), and close() disposes of both. Listener events arrive on another thread,
 * so the tests collect them in BlockingQueues and wait up to five seconds for each.
 */
package com.elrono.datacollection.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elrono.datacollection.rfid.example.TagExample;

import standin.ReaderStandIn;

public class BRIReaderTest {

    private static final String TAG1 = "H300833B2DDD9014000000001";
    private static final String TAG2 = "H300833B2DDD9014000000002";

    /**
     * Records what the reader under test sends to the peer; refusesBadSchemaOrFilterBeforeSending
     * searches it for commands.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private ReaderStandIn reader;
    private BRIReader bri;
    private String uri;

    @Before
    public void open() throws Exception {
        // Each tag string is a tag key and then, after the colon, the data its fields are read
        // from. The assertions below show HEX(0,2) as H0102 for TAG1 and H0A0B for TAG2.
        reader = new ReaderStandIn(0, 0, new PrintStream(log, true), TAG1 + ":0102414243440000", TAG2 + ":0A0B");
        uri = "tcp://127.0.0.1:" + reader.port();
        bri = new BRIReader(uri);
    }

    @After
    public void close() throws Exception {
        bri.dispose();
        reader.close();
    }

    private static String field(Tag tag, int index) {
        return tag.tagFields.getField(index).getDataString();
    }

    @Test
    public void readsTagsWithSchemaAndFilter() throws Exception {
        // With the schema "ANT HEX(0,2)", field 0 is the antenna ("1") and field 1 is the two
        // bytes at offset 0.
        assertTrue(bri.read(null, "ANT HEX(0,2)"));
        assertEquals(2, bri.getTagCount());
        assertEquals(TAG1, new String(bri.tags[0].getTagKey()));
        assertEquals("1", field(bri.tags[0], 0));
        assertEquals("H0102", field(bri.tags[0], 1));
        assertEquals("H0A0B", field(bri.tags[1], 1));

        // The filter keeps only TAG2; the schema now has a single field, so field 0 is HEX(0,2).
        assertTrue(bri.read("HEX(0,2)=H0A0B", "HEX(0,2)"));
        assertEquals(1, bri.getTagCount());
        assertEquals(TAG2, new String(bri.tags[0].getTagKey()));
    }

    @Test
    public void refusesBadSchemaOrFilterBeforeSending() throws Exception {
        // cases[i] is the error code expected for reads[i]. An unclosed "(" in the filter fails
        // the parentheses check, WHERE in the schema is a refused keyword, and REPORT= in the
        // filter is refused too.
        int[][] cases = { { BRIParserException.BRI_MISMATCHED_PARENTHESES }, { BRIParserException.BRI_KEYWORD_NOT_ALLOWED },
                { BRIParserException.BRI_KEYWORD_NOT_ALLOWED } };
        String[][] reads = { { "(TAGID=" + TAG1, "ANT" }, { null, "ANT WHERE TAGID=" + TAG1 }, { "ANT=1 REPORT=EVENT", "ANT" } };
        for (int i = 0; i < reads.length; i++) {
            try {
                bri.read(reads[i][0], reads[i][1]);
                fail(reads[i][0] + " / " + reads[i][1]);
            } catch (BRIParserException e) {
                assertEquals(cases[i][0], e.getErrorCode());
            }
        }
        // No READ reached the peer, so both checks run before the command is sent.
        assertFalse(log.toString(), log.toString().contains("READ"));
    }

    @Test
    public void reportsFieldsThatCannotBeRead() throws Exception {
        // HEX(6,4) runs past TAG1's eight data bytes (6 + 4 = 10), so read returns false.
        assertFalse(bri.read(null, "HEX(6,4)"));
        assertEquals(TagField.STATUS_READ_ERROR, bri.tags[0].tagFields.getField(0).getStatus());
        // A field read error also makes isTagError true.
        assertTrue(bri.isTagError());
    }

    @Test
    public void updatesWrittenFieldsAndReportsRefusedOnes() throws Exception {
        bri.read(null, "HEX(0,2) STRING(2,4)");
        // setDataHex marks the field dirty. update writes only dirty fields and clears the flag of
        // each one written OK, so the tag is clean afterwards.
        bri.tags[0].tagFields.getField(0).setDataHex(0xABCD, 2);
        assertTrue(bri.update());
        assertFalse(bri.tags[0].isDirty());
        bri.read(null, "HEX(0,2) STRING(2,4)");
        // Reading again shows the written value; STRING(2,4) starts after the two written bytes,
        // so it is unchanged.
        assertEquals("HABCD", field(bri.tags[0], 0));
        assertEquals("ABCD", field(bri.tags[0], 1));

        TagField text = bri.tags[0].tagFields.getField(1);
        // The peer refuses this write. The field keeps a write error status and stays dirty, so a
        // later update sends it again.
        text.setData("XY");
        assertFalse(bri.update());
        assertEquals(TagField.STATUS_WRITE_ERROR, text.getStatus());
        assertTrue(text.isDirty());
    }

    @Test
    public void readsContinuouslyByEventAndByPoll() throws Exception {
        final BlockingQueue<Tag> tags = new LinkedBlockingQueue<Tag>();
        bri.addTagEventListener(new TagEventListener() {
            public void tagRead(TagEvent e) {
                tags.add(e.getTag());
            }
        });
        // pollTags is only allowed while a continuous read is running.
        try {
            bri.pollTags();
            fail();
        } catch (BRIReaderException e) {
            assertEquals(BRIReaderException.CONTINUOUS_READ_NOT_STARTED, e.getErrorCode());
        }
        // In EVENT mode, each tag reaches the listener as a TagEvent, in the order the peer
        // reports them.
        assertTrue(bri.startReadingTags(null, "HEX(0,2)", BRIReader.TagReportOptions.EVENT));
        assertEquals(TAG1, new String(tags.poll(5, TimeUnit.SECONDS).getTagKey()));
        assertEquals("H0A0B", field(tags.poll(5, TimeUnit.SECONDS), 0));
        // A tag added while the read runs arrives as one more event with its own data.
        bri.execute("SIM TAG ADD H3000000000000000000000FF 0C0D");
        Tag added = tags.poll(5, TimeUnit.SECONDS);
        assertEquals("H3000000000000000000000FF", new String(added.getTagKey()));
        assertEquals("H0C0D", field(added, 0));
        bri.stopReadingTags();

        // In POLL mode, pollTags fills bri.tags. The count of 3 includes the tag added during the
        // event run, which the peer still holds.
        assertTrue(bri.startReadingTags(null, "HEX(0,2)", BRIReader.TagReportOptions.POLL));
        assertTrue(bri.pollTags());
        assertEquals(3, bri.getTagCount());
        assertEquals("H0C0D", field(bri.tags[2], 0));
        bri.stopReadingTags();
    }

    @Test
    public void setsAndGetsReaderAttributes() throws Exception {
        ReaderAttributes attributes = bri.attributes;
        assertTrue(attributes.setANTS(new int[] { 1, 2 }));
        assertArrayEquals(new int[] { 1, 2 }, attributes.getANTS());
        assertTrue(attributes.setANTTRIES(4) && attributes.setIDTRIES(5) && attributes.setINITTRIES(6)
                && attributes.setLOCKTRIES(7) && attributes.setRDTRIES(8) && attributes.setSELTRIES(9)
                && attributes.setUNSELTRIES(10) && attributes.setWRTRIES(11) && attributes.setINITIALQ(12));
        assertArrayEquals(new int[] { 4, 5, 6, 7, 8, 9, 10, 11, 12 }, new int[] { attributes.getANTTRIES(),
                attributes.getIDTRIES(), attributes.getINITTRIES(), attributes.getLOCKTRIES(), attributes.getRDTRIES(),
                attributes.getSELTRIES(), attributes.getUNSELTRIES(), attributes.getWRTRIES(), attributes.getINITIALQ() });
        // A negative value is refused and the earlier value of 8 is kept.
        assertFalse(attributes.setRDTRIES(-1));
        assertEquals(8, attributes.getRDTRIES());

        assertTrue(attributes.setTagTypes(ReaderAttributes.TagTypeMask.ISO6C | ReaderAttributes.TagTypeMask.EPC_CLASS1_G2));
        // The TAGTYPE text lists the types as the reader reports them: EPCC1G2 before ISO6C,
        // whatever order the mask bits were set in.
        assertEquals("EPCC1G2,ISO6C", attributes.getTAGTYPE());
        assertTrue(attributes.setTAGTYPE(ReaderAttributes.TAG_TYPE_G2));
        assertEquals(ReaderAttributes.TagTypeMask.ISO6B_G2, attributes.getTagTypes());
        // Attributes over a BasicBRIReader that was never opened report no tag types.
        assertEquals(0, new ReaderAttributes(new BasicBRIReader()).getTagTypes());
        // The default separator is one space, which the parser splits tag lines on.
        assertEquals(" ", attributes.getFieldSeparator());
        assertTrue(attributes.setFieldStrength(new int[] { 20, 25 }));
        assertArrayEquals(new int[] { 20, 25 }, attributes.getFieldStrength());
    }

    @Test
    public void reportsButtonsAndDeviceState() throws Exception {
        assertTrue(bri.setRFIDButtonEnabled(BRIReader.RFIDButtonIDs.CENTER, false));
        // Disabling CENTER leaves LEFT enabled; each button reads its own ON state.
        assertFalse(bri.isRFIDButtonEnabled(BRIReader.RFIDButtonIDs.CENTER));
        assertTrue(bri.isRFIDButtonEnabled(BRIReader.RFIDButtonIDs.LEFT));

        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        bri.addRFIDButtonListener(new RFIDButtonListener() {
            public void buttonPressed(RFIDButtonEvent e) {
                events.add("pressed " + e.getButtonID());
            }
            public void buttonReleased(RFIDButtonEvent e) {
                events.add("released " + e.getButtonID());
            }
        });
        bri.addDCEDeviceConnectStateListener(new DCEDeviceConnectStateListener() {
            public void connectStateChanged(DCEDeviceConnectStateEvent e) {
                events.add("device " + e.getConnectState() + " " + e.getReaderID());
            }
        });
        // SIM commands make the peer send DCE events. The button word's position in CENTER, LEFT,
        // RIGHT is added to CENTER, so LEFT gives CENTER + 1, and PRESSED gives RELEASED + 1.
        bri.execute("SIM BUTTON LEFT PRESSED");
        assertEquals("pressed " + BRIReader.RFIDButtonIDs.LEFT, events.poll(5, TimeUnit.SECONDS));
        bri.execute("SIM BUTTON RIGHT RELEASED");
        assertEquals("released " + BRIReader.RFIDButtonIDs.RIGHT, events.poll(5, TimeUnit.SECONDS));
        // CONNECTED is third in OFFLINE, CONNECTING, CONNECTED, so the state is OFFLINE + 2, and
        // the reader ID is the number that follows it.
        bri.execute("SIM DEVICE CONNECTED 7");
        assertEquals("device " + DCEDeviceConnectStateEvent.ConnectStates.CONNECTED + " 7", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void exampleReadsAndWritesBack() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // TagExample prints to System.out, so output is captured here, and the finally block
        // restores the console even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            TagExample.main(new String[] { uri });
        } finally {
            System.setOut(console);
        }
        // The write-back is (0x0102 + 1) & 0xFFFF = 0x0103, printed as H0103, and the update
        // reports OK.
        assertEquals("2 tag(s)\n" + TAG1 + " ANT=1 HEX(0,2)=H0102\n" + TAG2 + " ANT=1 HEX(0,2)=H0A0B\n"
                + "Wrote HEX(0,2)=H0103 to " + TAG1 + ": OK\n", out.toString());
    }
}
