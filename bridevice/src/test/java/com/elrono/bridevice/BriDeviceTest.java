package com.elrono.bridevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import standin.ReaderStandIn;

public class BriDeviceTest {

    @Test
    public void readsAndWritesTheReadersGpio() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ReaderStandIn reader = new ReaderStandIn(0, 0, new PrintStream(log, true));
        BriDevice device = new BriDevice(27005);
        try {
            device.open("tcp://127.0.0.1:" + reader.port());
            device.execute("SIM GPIO 5");
            // The expected arrays make pin i hold bit i of the value: 5 reads back as 1,0,1,0, and
            // writing 1,0,1,1 must be logged as 1+4+8 = 13.
            int[] pins = new int[4];
            device.readGPIO(pins);
            assertArrayEquals(new int[] { 1, 0, 1, 0 }, pins);

            device.writeGPIO(new int[] { 1, 0, 1, 1 });
            assertTrue(log.toString(), log.toString().contains("GPIO outputs set to 13"));
        } finally {
            device.close();
            reader.close();
        }
    }
}
