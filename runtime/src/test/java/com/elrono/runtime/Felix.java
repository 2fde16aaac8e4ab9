/*
 * Runs one copy of the assembled runtime per instance as a child JVM in a temp folder and talks
 * HTTP to it. The constructor copies the tree named by felix.dir, start launches java -jar
 * bin/felix.jar there and blocks until the console shows the init script ended, and get, post and
 * postMultipart all go through request to the HTTP port. A background thread gathers the child's
 * merged output into console, and waitFor polls any text source for up to 30 s. close stops the
 * process but keeps the folder, so an instance can be started again.
 */
package com.elrono.runtime;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Test helper: a copy of the assembled runtime (target/felix) in a folder of its own, started the
 * way the README starts it, and an HTTP client for its pages.
 */
class Felix implements Closeable {

    static final String END_SENTINEL = "<!-- End of stream sentinel -->";

    final File dir;
    /**
     * Picked once per instance, so a restarted runtime serves on the same HTTP port.
     */
    final int port = freePort();
    /**
     * StringBuffer because the reader thread appends while test threads read.
     */
    private final StringBuffer console = new StringBuffer();
    private Process process;

    Felix() throws IOException {
        dir = Files.createTempDirectory("felix").toFile();
        Path from = new File(System.getProperty("felix.dir")).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits a directory before its contents, so each directory is copied,
            // empty, before its files; the root maps to dir itself, which REPLACE_EXISTING may
            // overwrite since it is empty.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, dir.toPath().resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        new File(dir, "conf/js").mkdirs();
    }

    /** Starts the runtime with bridevice's reader, and the demo's, at readerPort. */
    Felix start(int readerPort) throws Exception {
        return start("-DURI=tcp://127.0.0.1:" + readerPort, "-DBRI_PORT=" + readerPort);
    }

    /** Starts the runtime with the given system properties (-Dname=value). */
    Felix start(String... properties) throws Exception {
        // Cleared so a restart waits for its own init line, not the previous run's.
        console.setLength(0);
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dorg.osgi.service.http.port=" + port, "-jar", "bin/felix.jar"));
        // Inserted after the java path and before -jar, so they become JVM system properties, not
        // felix.jar arguments.
        command.addAll(1, Arrays.asList(properties));
        // Merging stderr into stdout lets one thread drain both streams.
        process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        final InputStream out = process.getInputStream();
        new Thread(() -> {
            byte[] buffer = new byte[4096];
            int n;
            try {
                while ((n = out.read(buffer)) > 0) {
                    console.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // the runtime ended
            }
        }).start();
        // Returns only after the init script has run; if that line never shows, waitFor fails the
        // test after about 30 s.
        waitFor(this::console, "JavaScriptEngine: Exit init script.");
        return this;
    }

    String console() {
        return console.toString();
    }

    void write(String file, String content) throws IOException {
        Files.write(new File(dir, file).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    String read(String file) throws IOException {
        return new String(Files.readAllBytes(new File(dir, file).toPath()), StandardCharsets.UTF_8);
    }

    public void close() {
        if (process != null) {
            // Waiting after destroy ensures the old process is gone before any restart; process
            // stays set, so a second close just returns.
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    String get(String path) throws IOException {
        return request(path, null, null);
    }

    /** POSTs the name/value pairs form-encoded. */
    String post(String path, String... nameValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            // Only values are URL-encoded, names go in raw; an odd argument count throws
            // ArrayIndexOutOfBoundsException.
            form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        return request(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * POSTs the name/value pairs as multipart/form-data, with fileContent as the part "file"; each
     * char is sent as one byte.
     */
    String postMultipart(String path, String fileContent, String... nameValues) throws IOException {
        String boundary = "----felixtest";
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(nameValues[i]).append("\"\r\n\r\n").append(nameValues[i + 1]).append("\r\n");
        }
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.txt\"\r\n")
                .append("Content-Type: text/plain\r\n\r\n").append(fileContent).append("\r\n--").append(boundary).append("--\r\n");
        return request(path, "multipart/form-data; boundary=" + boundary, body.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private String request(String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setReadTimeout(30000);
        if (body != null) {
            // With doOutput set, taking the output stream makes HttpURLConnection send a POST;
            // with no body the request stays a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // For a 4xx or 5xx status getInputStream throws an IOException whose message holds the
        // code, which tests check for 500.
        try (InputStream in = connection.getInputStream()) {
            // ISO-8859-1 maps each byte to one char, so binary responses such as images survive
            // byte for byte.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** The page at path once it holds the end sentinel (the output pages refresh until then). */
    String output(String path) throws Exception {
        return page(path, END_SENTINEL);
    }

    /** The page at path once it holds text. */
    String page(String path, String text) throws Exception {
        return waitFor(() -> {
            try {
                return get(path);
            } catch (IOException e) {
                // A failed request becomes text, so polling continues while the runtime is not yet
                // answering.
                return e.toString();
            }
        }, text);
    }

    /** Waits up to 30 s for text to show in what source gives; returns what it gave. */
    static String waitFor(Supplier<String> source, String text) throws InterruptedException {
        String seen = "";
        for (int i = 0; i < 300; i++) {
            seen = source.get();
            if (seen.contains(text)) {
                return seen;
            }
            Thread.sleep(100);
        }
        fail("no \"" + text + "\" in:\n" + seen);
        // fail throws AssertionError, so this return is only there for the compiler.
        return seen;
    }

    static String waitFor(ByteArrayOutputStream log, String text) throws InterruptedException {
        return waitFor(log::toString, text);
    }

    static int freePort() throws IOException {
        // Port 0 makes the OS pick a free port; the socket closes on return so the caller can bind
        // that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
