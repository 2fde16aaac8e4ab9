/*
 * Test helper: calls the Power method for each argument in order and prints one line per getter,
 * letting PowerTest drive the native library from a separate process.
 */
package com.elrono.device;

/** Test helper run in its own JVM: calls the Power methods named by its arguments and prints the results. */
public class PowerCall {
    public static void main(String[] args) {
        new Power();
        for (String call : args) {
            try {
                // Any argument other than the six named ones falls to default and calls coldboot.
                switch (call) {
                case "ac": System.out.println("ac " + Power.getACStatus()); break;
                case "battery": System.out.println("battery " + Power.getBatteryStatus()); break;
                case "life": System.out.println("life " + Power.getBatteryLifePercent()); break;
                case "backup": System.out.println("backup " + Power.getBackupBatteryStatus()); break;
                case "suspend": Power.suspend(); break;
                case "warmboot": Power.warmboot(); break;
                default: Power.coldboot(); break;
                }
            } catch (PowerException e) {
                // The code prints in hex without "0x", so 0xC1910024 prints as c1910024; catching
                // per call lets later arguments still run.
                System.out.println("PowerException " + Integer.toHexString(e.getErrorCode()) + " " + e.getMessage());
            }
        }
    }
}
