/*
 * STAND-IN for the RFID reader, which is hardware that can't be had here. It is not the reader: it
 * only answers, from its own state, the reader protocol as BasicBRIReader and BRIParser speak
 * it, so that the project's code can be run and tested. Tags (with their memories), attributes,
 * GPIO inputs, triggers and continuous reads live here; the GPIO outputs it is set to are printed.
 * The SIM commands change what it "sees".
 *
 * Start: java -cp stubs/target/stubs.jar standin.ReaderStandIn [--port 2189] [--epc-port 4684]
 *        [TAGID[:MEMORYHEX] ...]
 * It prints each command it receives, and each output state it is set to.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReaderStandIn {

    private static final String PROMPT = "OK>";
    private static final String EOL = "\r\n";
    private static final String EPC_HANDSHAKE = "RPS110T1T1NA0000END1";
    private static final String EPC_HANDSHAKE_REPLY = "RPR1OK10T1T1OK00END1";
    private static final List<String> NUMBER_ATTRIBUTES = Arrays.asList("ANTTRIES", "IDTRIES",
            "INITTRIES", "LOCKTRIES", "RDTRIES", "SELTRIES", "UNSELTRIES", "WRTRIES", "INITIALQ");
    private static final List<String> TAG_TYPES = Arrays.asList("G1", "G2", "ISO6BG1", "ISO6BG2",
            "V119", "ISO6C", "EPCC1G2", "ICODE119", "UCODE119", "MIXED");

    private static class Tag {
        final String id;
        final byte[] memory;
        int count;

        Tag(String id, byte[] memory) {
            this.id = id;
            this.memory = memory;
        }
    }

    /** One client connection, with the triggers and the continuous read it started. */
    private class Session extends Thread {
        final Socket socket;
        final boolean epc;
        OutputStream out;
        final Map<String, int[]> triggers = new LinkedHashMap<>();
        String readMode; // null, "EVENT" or "POLL"
        List<String> readSchema = new ArrayList<>();
        String readFilter;

        Session(Socket socket, boolean epc) {
            this.socket = socket;
            this.epc = epc;
        }

        public void run() {
            try (Socket s = socket) {
                InputStream in = new BufferedInputStream(s.getInputStream());
                out = s.getOutputStream();
                if (epc) {
                    byte[] hello = in.readNBytes(EPC_HANDSHAKE.length());
                    if (!EPC_HANDSHAKE.equals(new String(hello, StandardCharsets.ISO_8859_1))) {
                        return;
                    }
                    write(EPC_HANDSHAKE_REPLY);
                }
                sessions.add(this);
                String line;
                while ((line = readLine(in)) != null) {
                    log.println(line);
                    synchronized (ReaderStandIn.this) {
                        handle(this, line);
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                sessions.remove(this);
            }
        }

        void write(String text) {
            try {
                out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) {
                // the client went away; its thread ends the session
            }
        }
    }

    private final Map<String, Tag> tags = new LinkedHashMap<>();
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<String, String> buttons = new LinkedHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final PrintStream log;
    private final ServerSocket briServer;
    private final ServerSocket epcServer;
    private int inputs;

    /** Listens on port (BRI) and epcPort (EPC text); 0 picks a free port. */
    public ReaderStandIn(int port, int epcPort, PrintStream log, String... tagSpecs) throws IOException {
        this.log = log;
        String[][] startValues = { { "ANTS", "1" }, { "ANTTRIES", "3" }, { "IDTRIES", "1" },
                { "INITTRIES", "1" }, { "LOCKTRIES", "3" }, { "RDTRIES", "3" }, { "SELTRIES", "1" },
                { "UNSELTRIES", "1" }, { "WRTRIES", "3" }, { "INITIALQ", "4" },
                { "TAGTYPE", "EPCC1G2" }, { "FIELDSEP", "\" \"" }, { "FIELDSTRENGTH", "30,30" },
                { "IDREPORT", "ON" }, { "NOTAGRPT", "ON" } };
        for (String[] value : startValues) {
            attributes.put(value[0], value[1]);
        }
        for (String button : new String[] { "CENTER", "LEFT", "RIGHT" }) {
            buttons.put(button, "ON");
        }
        for (String spec : tagSpecs) {
            String[] parts = spec.split(":");
            addTag(parts[0], parts.length > 1 ? parts[1] : null);
        }
        briServer = new ServerSocket(port);
        epcServer = new ServerSocket(epcPort);
        accept(briServer, false);
        accept(epcServer, true);
    }

    public int port() {
        return briServer.getLocalPort();
    }

    public int epcPort() {
        return epcServer.getLocalPort();
    }

    public void close() throws IOException {
        briServer.close();
        epcServer.close();
        for (Session session : sessions) {
            session.socket.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 2189;
        int epcPort = 4684;
        List<String> tagSpecs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--epc-port")) {
                epcPort = Integer.parseInt(args[++i]);
            } else {
                tagSpecs.add(args[i]);
            }
        }
        ReaderStandIn reader = new ReaderStandIn(port, epcPort, System.out, tagSpecs.toArray(new String[0]));
        System.out.println("Reader stand-in on port " + reader.port() + ", EPC port " + reader.epcPort()
                + ", tags " + tagSpecs);
    }

    private void accept(ServerSocket server, boolean epc) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    new Session(server.accept(), epc).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.start();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return null;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- commands

    private void handle(Session session, String line) {
        String command = line.trim();
        String upper = command.toUpperCase();
        List<String> reply = new ArrayList<>();
        boolean ok;
        if (command.isEmpty() || upper.equals("TRIGGERWAIT")) {
            ok = true;
        } else if (upper.equals("VER")) {
            // VER always answers with this fixed text, whereas a reader reports its own version.
            ok = reply.add("BRI reader stand-in 1.0");
        } else if (upper.startsWith("ATTRIB")) {
            ok = attrib(command.substring(6).trim(), reply);
        } else if (upper.startsWith("READGPIO")) {
            ok = reply.add(Integer.toString(inputs));
        } else if (upper.startsWith("WRITEGPIO")) {
            ok = writeGpio(command.substring(9).trim());
        } else if (upper.startsWith("READ")) {
            ok = read(session, command.substring(4).trim(), reply);
        } else if (upper.startsWith("WRITE ")) {
            ok = write(command.substring(6).trim(), reply);
        } else if (upper.startsWith("TRIGGER ")) {
            ok = trigger(session, command.substring(8).trim());
        } else if (upper.startsWith("DCE BUTTON ")) {
            ok = button(upper.substring(11).trim(), reply);
        } else if (upper.startsWith("SIM ")) {
            ok = simulate(command.substring(4).trim().split("\\s+"));
        } else {
            ok = false;
        }
        StringBuilder text = new StringBuilder();
        if (!ok) {
            reply.clear();
            reply.add("ERR");
        }
        for (String replyLine : reply) {
            text.append(replyLine).append(EOL);
        }
        session.write(text.append(PROMPT).toString());
        if (ok && upper.startsWith("READ") && upper.endsWith("REPORT=EVENT")) {
            for (Tag tag : tags.values()) {
                reportEvent(session, tag);
            }
        }
    }

    private boolean attrib(String args, List<String> reply) {
        if (args.isEmpty()) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                reply.add(attribute.getKey() + "=" + attribute.getValue());
            }
            return true;
        }
        int eq = args.indexOf('=');
        String name = (eq < 0 ? args : args.substring(0, eq)).trim().toUpperCase();
        if (eq < 0) {
            String value = attributes.get(name);
            return value != null && reply.add(name + "=" + value);
        }
        String value = args.substring(eq + 1).trim();
        // CHKSUM, TTY and ECHO are accepted and ignored here, so they never change the replies as
        // they would on a reader.
        if (name.equals("CHKSUM") || name.equals("TTY") || name.equals("ECHO")) {
            return true;
        }
        if (!attributes.containsKey(name) || !validAttribute(name, value)) {
            return false;
        }
        attributes.put(name, name.equals("FIELDSEP") ? value : value.toUpperCase());
        return true;
    }

    private static boolean validAttribute(String name, String value) {
        if (NUMBER_ATTRIBUTES.contains(name)) {
            return value.matches("\\d+");
        } else if (name.equals("ANTS") || name.equals("FIELDSTRENGTH")) {
            return value.matches("\\d+(,\\d+)*");
        } else if (name.equals("TAGTYPE")) {
            return TAG_TYPES.containsAll(Arrays.asList(value.toUpperCase().split(",")));
        } else if (name.equals("FIELDSEP")) {
            return value.length() >= 3 && value.startsWith("\"") && value.endsWith("\"");
        }
        return value.equalsIgnoreCase("ON") || value.equalsIgnoreCase("OFF");
    }

    private boolean writeGpio(String args) {
        String value = args.startsWith("=") ? args.substring(1).trim() : "";
        if (!value.matches("\\d+") || Integer.parseInt(value) > 15) {
            return false;
        }
        // Only logs the value; no output line changes.
        log.println("GPIO outputs set to " + value);
        return true;
    }

    private boolean button(String args, List<String> reply) {
        int eq = args.indexOf('=');
        String name = eq < 0 ? args : args.substring(0, eq).trim();
        if (!buttons.containsKey(name)) {
            return false;
        }
        if (eq < 0) {
            return reply.add(name + "=" + buttons.get(name));
        }
        String state = args.substring(eq + 1).trim();
        if (!state.equals("ON") && !state.equals("OFF")) {
            return false;
        }
        buttons.put(name, state);
        return true;
    }

    private boolean trigger(Session session, String args) {
        if (!args.startsWith("\"") || args.indexOf('"', 1) < 0) {
            return false;
        }
        String name = args.substring(1, args.indexOf('"', 1));
        String[] rest = args.substring(name.length() + 2).trim().split("\\s+");
        if (rest.length == 1 && rest[0].isEmpty()) {
            session.triggers.remove(name);
            return true;
        }
        if (rest.length < 3 || !rest[0].equalsIgnoreCase("GPIO") || !rest[1].matches("\\d+")
                || !rest[2].matches("\\d+")) {
            return false;
        }
        session.triggers.put(name, new int[] { Integer.parseInt(rest[1]), Integer.parseInt(rest[2]) });
        return true;
    }

    private boolean simulate(String[] args) {
        String what = args[0].toUpperCase();
        if (what.equals("TAG") && args.length >= 3 && args[1].equalsIgnoreCase("ADD")) {
            Tag tag = addTag(args[2], args.length > 3 ? args[3] : null);
            for (Session session : sessions) {
                if ("EVENT".equals(session.readMode)) {
                    reportEvent(session, tag);
                }
            }
        } else if (what.equals("TAG") && args.length == 3 && args[1].equalsIgnoreCase("REMOVE")) {
            return tags.remove(args[2].toUpperCase()) != null;
        } else if (what.equals("GPIO") && args.length == 2 && args[1].matches("\\d+")) {
            int before = inputs;
            inputs = Integer.parseInt(args[1]);
            for (Session session : sessions) {
                for (Map.Entry<String, int[]> trigger : session.triggers.entrySet()) {
                    int mask = trigger.getValue()[0];
                    int state = trigger.getValue()[1] & mask;
                    if ((before & mask) != state && (inputs & mask) == state) {
                        session.write("EVT:TRIGGER " + trigger.getKey() + " GPIO " + inputs + EOL);
                    }
                }
            }
        } else if (what.equals("BUTTON") && args.length == 3) {
            broadcast("EVT:DCE BUTTON " + args[1].toUpperCase() + " " + args[2].toUpperCase());
        } else if (what.equals("DEVICE") && args.length == 3) {
            broadcast("EVT:DCE DEVICE " + args[1].toUpperCase() + " " + args[2]);
        } else if (what.equals("RADIO") && args.length == 2) {
            broadcast("EVT:RADIO DUTY_CYCLE TIMELEFT " + args[1]);
        } else {
            return false;
        }
        return true;
    }

    private void broadcast(String event) {
        for (Session session : sessions) {
            session.write(event + EOL);
        }
    }

    private Tag addTag(String id, String memoryHex) {
        byte[] memory = new byte[16];
        if (memoryHex != null) {
            memory = new byte[memoryHex.length() / 2];
            for (int i = 0; i < memory.length; i++) {
                memory[i] = (byte) Integer.parseInt(memoryHex.substring(2 * i, 2 * i + 2), 16);
            }
        }
        Tag tag = new Tag(id.toUpperCase(), memory);
        tags.put(tag.id, tag);
        return tag;
    }

    // ---------------------------------------------------------------- READ and WRITE

    private boolean read(Session session, String args, List<String> reply) {
        String upper = args.toUpperCase();
        if (upper.equals("STOP")) {
            session.readMode = null;
            return true;
        }
        if (upper.equals("POLL")) {
            return tagLines(session.readSchema, session.readFilter, reply);
        }
        String mode = null;
        int report = upper.lastIndexOf("REPORT=");
        if (report >= 0) {
            mode = upper.substring(report + 7).trim();
            if (!mode.equals("EVENT") && !mode.equals("NO")) {
                return false;
            }
            args = args.substring(0, report).trim();
        }
        String[] schemaAndFilter = splitOutside(" " + args, " WHERE ");
        List<String> schema = splitFields(schemaAndFilter[0]);
        String filter = schemaAndFilter.length > 1 ? schemaAndFilter[1] : null;
        for (String field : schema) {
            if (!isField(field)) {
                return false;
            }
        }
        if (filter != null && (!balanced(filter) || filter.toUpperCase().contains("REPORT="))) {
            return false;
        }
        if (mode == null) {
            return tagLines(schema, filter, reply);
        }
        session.readMode = mode.equals("EVENT") ? "EVENT" : "POLL";
        session.readSchema = schema;
        session.readFilter = filter;
        return true;
    }

    private boolean tagLines(List<String> schema, String filter, List<String> reply) {
        for (Tag tag : tags.values()) {
            if (matches(tag, filter)) {
                reply.add(tagLine(tag, schema));
            }
        }
        if (reply.isEmpty() && "ON".equals(attributes.get("NOTAGRPT"))) {
            reply.add("NOTAG");
        }
        return true;
    }

    private void reportEvent(Session session, Tag tag) {
        if (matches(tag, session.readFilter)) {
            session.write("EVT:TAG " + tagLine(tag, session.readSchema) + EOL);
        }
    }

    private String tagLine(Tag tag, List<String> schema) {
        tag.count++;
        StringBuilder line = new StringBuilder(tag.id);
        for (String field : schema) {
            line.append(separator()).append(fieldValue(tag, field));
        }
        return line.toString();
    }

    private String separator() {
        String quoted = attributes.get("FIELDSEP");
        return quoted.substring(1, quoted.length() - 1);
    }

    private boolean write(String args, List<String> reply) {
        String[] assignmentsAndFilter = splitOutside(args, " WHERE ");
        String filter = assignmentsAndFilter.length > 1 ? assignmentsAndFilter[1] : null;
        List<String[]> assignments = new ArrayList<>();
        for (String assignment : splitOutside(assignmentsAndFilter[0], ",")) {
            String[] fieldAndValue = splitOutside(assignment, "=");
            if (fieldAndValue.length != 2 || !isField(fieldAndValue[0].trim().toUpperCase())) {
                return false;
            }
            assignments.add(new String[] { fieldAndValue[0].trim().toUpperCase(), unquote(fieldAndValue[1].trim()) });
        }
        for (Tag tag : tags.values()) {
            if (matches(tag, filter)) {
                StringBuilder line = new StringBuilder(tag.id);
                for (String[] assignment : assignments) {
                    line.append(separator()).append(writeField(tag, assignment[0], assignment[1]));
                }
                reply.add(line.toString());
            }
        }
        if (reply.isEmpty()) {
            reply.add("NOTAG");
        }
        return true;
    }

    private static String writeField(Tag tag, String field, String value) {
        int[] range = range(field);
        if (range == null) {
            return "PRVERR"; // TAGID, ANT and COUNT can't be written
        }
        byte[] data;
        try {
            if (field.startsWith("HEX")) {
                if (!value.matches("H([0-9A-Fa-f]{2})+")) {
                    return "WRERR";
                }
                data = new byte[(value.length() - 1) / 2];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) Integer.parseInt(value.substring(1 + 2 * i, 3 + 2 * i), 16);
                }
            } else if (field.startsWith("STRING")) {
                data = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                long number = Long.parseLong(value);
                if (range[1] > 4 || number < 0 || number >= 1L << (8 * range[1])) {
                    return "WRERR";
                }
                data = new byte[range[1]];
                for (int i = data.length - 1; i >= 0; i--, number >>= 8) {
                    data[i] = (byte) number;
                }
            }
        } catch (NumberFormatException e) {
            return "WRERR";
        }
        if (data.length != range[1] || range[0] + range[1] > tag.memory.length) {
            return "WRERR";
        }
        System.arraycopy(data, 0, tag.memory, range[0], data.length);
        return "WROK";
    }

    private String fieldValue(Tag tag, String field) {
        if (field.equals("TAGID")) {
            return tag.id;
        } else if (field.equals("ANT")) {
            // ANT always gives the first configured antenna, not the antenna that read the tag as
            // a reader reports it.
            return attributes.get("ANTS").split(",")[0];
        } else if (field.equals("COUNT")) {
            return Integer.toString(tag.count);
        }
        int[] range = range(field);
        int address = range[0];
        int length = range[1];
        if (length <= 0 || address + length > tag.memory.length || (field.startsWith("INT") && length > 4)) {
            return "RDERR";
        }
        if (field.startsWith("STRING")) {
            return new String(tag.memory, address, length, StandardCharsets.ISO_8859_1);
        }
        long number = 0;
        StringBuilder hex = new StringBuilder("H");
        for (int i = address; i < address + length; i++) {
            number = (number << 8) | (tag.memory[i] & 0xFF);
            hex.append(String.format("%02X", tag.memory[i] & 0xFF));
        }
        return field.startsWith("HEX") ? hex.toString() : Long.toString(number);
    }

    /** A filter is FIELD=VALUE terms joined by AND; a tag matches when every term does. */
    private boolean matches(Tag tag, String filter) {
        if (filter == null) {
            return true;
        }
        for (String term : filter.trim().split("(?i)\\s+AND\\s+")) {
            while (term.startsWith("(")) {
                term = term.substring(1);
            }
            while (term.endsWith(")") && !balanced(term)) {
                term = term.substring(0, term.length() - 1);
            }
            String[] fieldAndValue = term.split("=", 2);
            String field = fieldAndValue[0].trim().toUpperCase();
            if (field.equals("EPCID")) {
                field = "TAGID";
            }
            if (fieldAndValue.length != 2 || !isField(field)
                    || !fieldValue(tag, field).equalsIgnoreCase(unquote(fieldAndValue[1].trim()))) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- field syntax

    private static boolean isField(String field) {
        return field.equals("TAGID") || field.equals("ANT") || field.equals("COUNT")
                || field.matches("(HEX|STRING|INT)\\(\\d+,\\d+\\)");
    }

    /** Address and length of HEX(a,n), STRING(a,n) and INT(a,n); null for the other fields. */
    private static int[] range(String field) {
        int open = field.indexOf('(');
        if (open < 0) {
            return null;
        }
        String[] numbers = field.substring(open + 1, field.length() - 1).split(",");
        return new int[] { Integer.parseInt(numbers[0].trim()), Integer.parseInt(numbers[1].trim()) };
    }

    private static List<String> splitFields(String schema) {
        List<String> fields = new ArrayList<>();
        for (String field : splitOutside(schema, " ")) {
            if (!field.isEmpty()) {
                fields.add(field.toUpperCase());
            }
        }
        return fields;
    }

    /** Splits text at each separator that is neither inside parentheses nor inside quotes. */
    private static String[] splitOutside(String text, String separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && text.regionMatches(true, i, separator, 0, separator.length())) {
                parts.add(text.substring(start, i).trim());
                start = i + separator.length();
                i = start - 1;
            }
        }
        parts.add(text.substring(start).trim());
        return parts.toArray(new String[0]);
    }

    private static boolean balanced(String text) {
        int depth = 0;
        for (char c : text.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                return false;
            }
        }
        return depth == 0;
    }

    private static String unquote(String value) {
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
    }
}
