/*
 * STAND-IN for the SQL Server that the script class SQL reaches through jTDS; no such server can be
 * had here. It is not a database: it speaks just enough TDS (7.1) for jTDS to log in, answering
 * the pre-login (no encryption) and the login with a login acknowledgement and the server's
 * collation, then answering every SQL batch or procedure call with an empty result (one INT
 * column, no rows).
 *
 * Start: java -cp stubs/target/stubs.jar standin.SqlServerStandIn [--port 1433]
 * It prints each SQL batch it receives.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SqlServerStandIn {

    private static final int PRELOGIN = 0x12;
    private static final int LOGIN7 = 0x10;
    private static final int SQL_BATCH = 0x01;
    private static final int REPLY = 0x04;
    private static final int END_OF_MESSAGE = 0x01;

    private final ServerSocket server;
    private final PrintStream log;

    /** Listens on port; 0 picks a free port. */
    public SqlServerStandIn(int port, PrintStream log) throws IOException {
        this.log = log;
        server = new ServerSocket(port);
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length == 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 1433;
        SqlServerStandIn sqlServer = new SqlServerStandIn(port, System.out);
        System.out.println("SQL Server stand-in on port " + sqlServer.port());
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int type = -1;
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                int status = 0;
                while ((status & END_OF_MESSAGE) == 0) {
                    byte[] header = new byte[8];
                    in.readFully(header);
                    type = header[0];
                    status = header[1];
                    byte[] body = new byte[((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8];
                    in.readFully(body);
                    message.write(body);
                }
                if (type == PRELOGIN) {
                    // VERSION (6 bytes at 11) and ENCRYPTION (1 byte at 17: 2, not supported)
                    send(out, new byte[] { 0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF, 8, 0, 7, (byte) 0xF7, 0, 0, 2 });
                } else if (type == LOGIN7) {
                    send(out, concat(loginAck(), collation(), done(0, 0)));
                } else {
                    if (type == SQL_BATCH) {
                        log.println(new String(message.toByteArray(), StandardCharsets.UTF_16LE));
                    }
                    send(out, concat(emptyResult(), done(0x10, 0xC1)));
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void send(OutputStream out, byte[] body) throws IOException {
        int length = body.length + 8;
        out.write(new byte[] { REPLY, END_OF_MESSAGE, (byte) (length >> 8), (byte) length, 0, 0, 1, 0 });
        out.write(body);
        out.flush();
    }

    /** LOGINACK: SQL interface, TDS 7.1, the server's name and version 8.0. */
    private static byte[] loginAck() {
        byte[] name = "SQL Server".getBytes(StandardCharsets.UTF_16LE);
        int length = 1 + 4 + 1 + name.length + 4;
        return concat(new byte[] { (byte) 0xAD, (byte) length, (byte) (length >> 8), 1, 0x71, 0, 0, 1,
                (byte) (name.length / 2) }, name, new byte[] { 8, 0, 0, 0 });
    }

    /** ENVCHANGE of the SQL collation: Latin1_General, case-insensitive (sort 52, code page 1252). */
    private static byte[] collation() {
        return new byte[] { (byte) 0xE3, 8, 0, 7, 5, 0x09, 0x04, (byte) 0xD0, 0, 0x34, 0 };
    }

    /** COLMETADATA for one unnamed INT column: the result has no rows. */
    private static byte[] emptyResult() {
        return new byte[] { (byte) 0x81, 1, 0, 0, 0, 0, 0, 0x38, 0 };
    }

    private static byte[] done(int status, int command) {
        return new byte[] { (byte) 0xFD, (byte) status, 0, (byte) command, 0, 0, 0, 0, 0 };
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }
}
