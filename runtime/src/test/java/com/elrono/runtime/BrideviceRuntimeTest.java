/*
 * Checks that the /bridevice status page shows the bridev1 device's open flag in three setups: a
 * reader URI where nothing listens, no reader URI at all, and a listening ReaderStandIn.
 */
package com.elrono.runtime;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import standin.ReaderStandIn;

public class BrideviceRuntimeTest {

    private static final String OPEN = "<tr><td>bridev1</td><td><table><tr><td>open</td><td>[%s]</td></tr>";

    @Test
    public void listsTheDeviceThatFailedToOpen() throws Exception {
        // freePort only finds a port nobody holds, so the URI points where no reader listens and
        // opening must fail.
        try (Felix felix = new Felix().start(Felix.freePort())) {
            String page = felix.get("/bridevice");
            assertTrue(page, page.contains(String.format(OPEN, "false")));
        }
    }

    @Test
    public void listsTheDeviceWithoutAUri() throws Exception {
        // With no arguments this calls the varargs start, so neither URI nor BRI_PORT is set.
        try (Felix felix = new Felix().start()) {
            String page = felix.get("/bridevice");
            assertTrue(page, page.contains(String.format(OPEN, "false")));
        }
    }

    @Test
    public void listsTheOpenDevice() throws Exception {
        ReaderStandIn reader = new ReaderStandIn(0, 0, new PrintStream(new ByteArrayOutputStream(), true));
        try (Felix felix = new Felix().start(reader.port())) {
            String page = felix.get("/bridevice");
            assertTrue(page, page.contains(String.format(OPEN, "true")));
        } finally {
            reader.close();
        }
    }
}
