/*
 * Runs Power's entry points in child JVMs whose java.library.path points at the stubs' native
 * build, sets ITC50_* environment variables to control what that library returns, and compares the
 * merged printed output. Each case gets a fresh JVM because the library path is read at JVM
 * startup and a running JVM cannot change its own environment.
 */
package com.elrono.device;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.elrono.device.example.PowerState;

public class PowerTest {

    /**
     * Resolved against the working directory, so the tests expect to run from a module beside
     * stubs.
     */
    private static final String NATIVE = new File("../stubs/target/native").getAbsolutePath();

    /** Runs mainClass in a JVM of its own, with the given environment; returns what it prints. */
    private static String run(String libraryPath, String property, Class<?> mainClass, String env, String... args)
            throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + libraryPath));
        if (property != null) {
            command.add(property);
        }
        command.add(mainClass.getName());
        command.addAll(Arrays.asList(args));
        // Merging stderr means exception traces also land in the compared text.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        Map<String, String> environment = builder.environment();
        // The env string is split on spaces, then each piece on "=": "A=1 B=2" sets A to 1 and B
        // to 2; an empty string yields one empty piece, which is skipped.
        for (String variable : env.split(" ")) {
            if (!variable.isEmpty()) {
                environment.put(variable.split("=")[0], variable.split("=")[1]);
            }
        }
        Process process = builder.start();
        // All output is read before waitFor, so a child that fills its pipe cannot stall while the
        // parent waits.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    @Test
    public void examplePrintsTheLibrarysState() throws Exception {
        assertEquals("AC status: 1\nBattery status: 8\nBattery life: 77%\nBackup battery status: 2\n",
                run(NATIVE, null, PowerState.class, "ITC50_AC_STATUS=1 ITC50_BATTERY_STATUS=8 ITC50_BATTERY_LIFE=77 "
                        + "ITC50_BACKUP_BATTERY_STATUS=2"));
    }

    @Test
    public void negativeResultRaisesPowerException() throws Exception {
        // HRESULTs with the top bit set count as negative and surface as PowerException with the
        // code printed in hex.
        assertEquals("PowerException c1910024 Functionality not supported in the native library.\n",
                run(NATIVE, null, PowerCall.class, "ITC50_HRESULT=0xC1910024", "ac"));
        assertEquals("PowerException c1910001 Native method failed.\n",
                run(NATIVE, null, PowerCall.class, "ITC50_HRESULT=0xC1910001", "battery"));
        assertEquals("PowerException 80004005 Exception in ITC50 native code, hResult 80004005\n",
                run(NATIVE, null, PowerCall.class, "ITC50_HRESULT=0x80004005", "life"));
        // A positive HRESULT such as 1 is no failure, so the stubbed value 3 is returned.
        assertEquals("backup 3\n", run(NATIVE, null, PowerCall.class, "ITC50_HRESULT=1 ITC50_BACKUP_BATTERY_STATUS=3", "backup"));
    }

    @Test
    public void resetsReachTheLibrary() throws Exception {
        assertEquals("ITC50: suspend\nITC50: warm boot\nITC50: cold boot\n",
                run(NATIVE, null, PowerCall.class, "", "suspend", "warmboot", "coldboot"));
    }

    @Test
    public void emulationLoadsNoLibrary() throws Exception {
        // With emulate on, the calls return 255, 255, -1 and 255 although the library path does
        // not exist and ITC50_AC_STATUS is set to 1.
        assertEquals("ac 255\nbattery 255\nlife -1\nbackup 255\n",
                run("/nonexistent", "-Demulate=on", PowerCall.class, "ITC50_AC_STATUS=1", "ac", "battery", "life", "backup"));
    }
}
