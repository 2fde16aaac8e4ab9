package com.elrono.javascript.classes.jsengine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 
 * This class creates and handles a TCP socket.
 * 
 */
public class TCP extends ScriptableObject {
    private static final long serialVersionUID = 1L;
	/**
	 * sock is the connected socket and ssock the listening one. connect() and listen() refuse to
	 * start while either is set. accept() fills sock while ssock stays open.
	 */
	private Socket sock;
    private ServerSocket ssock;
    private String host;
    private int port;
    private OutputStream os;
    private InputStream is;
    private BufferedReader br;

    /**
     * A contructor it creates a connected socket.
     * <p>
     * 
     * <pre>
     * @javascript 
     * var socket;
     * try {
     *   socket = new TCP(host, port);
     * } catch (e) {
     * }
     * </pre>
     * 
     * @param host
     *            The host name or IP address in dotted form
     * @param port
     *            The port number to connect to
     */
    public static Scriptable jsConstructor(Context cx, Object[] args,
            Function ctorObj, boolean inNewExpr) throws IOException {
        // Rhino calls this for "new TCP(...)". With both host and port given it connects right
        // away; otherwise it returns an unconnected object with port -1, ready for connect() or
        // listen().
        TCP obj = new TCP();
        if (args.length >= 2 && args[0] != Context.getUndefinedValue()
                && args[1] != Context.getUndefinedValue()) {
            obj.host = Context.toString(args[0]);
            // The number is truncated toward zero by the int cast, e.g. 80.9 gives 80.
            obj.port = (int) Context.toNumber(args[1]);
            // The Socket constructor throws if the host can't be resolved or the connection fails,
            // so no object is returned to the script in that case.
            obj.sock = new Socket(obj.host, obj.port);
            obj.os = obj.sock.getOutputStream();
            obj.is = obj.sock.getInputStream();
            // The reader decodes with the platform default charset, so readChar, readLine and
            // readBytes all work on decoded characters, not raw bytes.
            obj.br = new BufferedReader(new InputStreamReader(obj.is));
        }
        else {
            obj.sock = null;
            obj.host = null;
            obj.port = -1;
            obj.os = null;
            obj.is = null;
            obj.br = null;
        }

        return obj;
    }

    /**
	 * This method is a part of Rhino classes and a must to override. It returns
	 * the class name.
	 * 
	 * @return a String with the name of the class ("TCP")
	 */
    public String getClassName() {
        return "TCP";
    }

    /**
     * @return The connected or listening host
     */
    public String jsGet_host() {
        return host;
    }

    /**
     * @return The connected or listening port
     */
    public int jsGet_port() {
        return port;
    }

    /**
     * This method closes the streams and the socket if created.
     */
    public void jsFunction_close() throws IOException {
        // Closing the Socket also closes its streams; the explicit closes below cover the same
        // streams again. Only sock is closed here; a listening ssock stays open.
        if (sock != null) {
            sock.close();
        }
        if (os != null) {
            os.close();
        }
        if (br != null) {
            br.close();
        }
        if (is != null) {
            is.close();
        }

        // Clearing the fields makes every later read or write report "socket not connected" until
        // connect() or accept() runs again.
        this.sock = null;
        this.host = null;
        this.os = null;
        this.is = null;
        this.br = null;
        this.port = -1;
    }

    /**
     * @ignore @return Returns an object.
     */
    public Object jsFunction_getInputReader() {
        if (br == null) {
            return null;
        }
        // The reader is handed to the script as a wrapped Java object. Reads through it share one
        // buffer with readChar and readLine.
        Scriptable scope = ScriptableObject.getTopLevelScope(this);
        return Context.javaToJS(br, scope);
    }

    /**
     * @ignore @return Returns an object.
     */
    public Object jsFunction_getOutputStream() {
        if (os == null) {
            return null;
        }
        Scriptable scope = ScriptableObject.getTopLevelScope(this);
        return Context.javaToJS(os, scope);
    }

    /**
     * This method is used to read one character.
     * 
     * @return Returns the character.
     * @exception IOException
     */
    public String jsFunction_readChar() throws IOException {
        if (br == null) {
            throw Context.reportRuntimeError("socket not connected");
        }
        int one_char = br.read();
        // -1 marks end of stream; the script gets null.
        if (one_char == -1) {
            return null;
        }
        char[] tmp = new char[1];
        tmp[0] = (char) one_char;
        return new String(tmp);
    }

    /**
     * This method is used to read one line of characters.
     */
    public String jsFunction_readLine() throws IOException {
        if (br == null) {
            throw Context.reportRuntimeError("socket not connected");
        }
        // Returns null at end of stream; the line terminator is not included.
        return br.readLine();
    }

    /**
     * Returns true if the socket is ready to read. If there is no data in the
     * receiving buffer for this TCP socket, false is returned.
     * 
     * @exception Throws
     *                an exception.
     * @return true or false
     */
    public boolean jsFunction_ready() throws IOException {
        if (br == null) {
            throw Context.reportRuntimeError("socket not connected");
        }
        // False only means no data is buffered or available yet. It does not mean the peer has
        // closed.
        return br.ready();
    }

    /**
     * Reads the given number of bytes.
     * 
     * @param n
     *            The given number of bytes. @return An array of read bytes.
     */
    public static Object jsFunction_readBytes(Context cx, Scriptable thisObj,
            Object[] args, Function funObj) throws IOException {
        TCP obj = checkInstance(thisObj);
        if (obj.br == null) {
            throw Context.reportRuntimeError("socket not connected");
        }
        if (args.length < 1) {
            throw Context.reportRuntimeError("Argument not supplied");
        }
        // The returned array holds as many entries as read() gave, at most howmuchToRead, and is
        // empty at end of stream. A negative count makes the array allocation throw.
        int howmuchToRead = (int) Context.toNumber(args[0]);
        char[] buf = new char[howmuchToRead];
        int n = Math.max(obj.br.read(buf), 0);

        Object[] array = new Object[n];
        for (int i = 0; i < n; i++) {
            // The byte cast keeps the low 8 bits as a signed value, e.g. char 0xE9 becomes -23.
            array[i] = new Integer((byte) buf[i]);
        }

        return cx.newObject(ScriptableObject.getTopLevelScope(obj), "Array",
         array);
    }

    /**
     * This method writes the given parameters to stream.
     * 
     * @param args
     *            Objects to write.
     */
    public static void jsFunction_write(Context cx, Scriptable thisObj,
            Object[] args, Function funObj) throws IOException {
        write0(thisObj, args, false);
    }

    /**
     * This method writes the given parameters followed by CR LF to stream.
     * 
     * @param args
     *            Objects to write.
     */
    public static void jsFunction_writeLine(Context cx, Scriptable thisObj,
            Object[] args, Function funObj) throws IOException {
        write0(thisObj, args, true);
    }

    /**
     * This method writes the given bytes to stream.
     * 
     * @param data
     *            The byte data.
     */
    public static void jsFunction_writeBytes(Context cx, Scriptable thisObj,
            Object[] args, Function funObj) throws IOException {
        TCP obj = checkInstance(thisObj);
        if (obj.os == null) {
            throw Context.reportRuntimeError("socket not connected");
        }
        if (args.length < 1) {
            return;
        }

        // Each argument becomes one byte, keeping its low 8 bits, e.g. 255 gives -1 and 256 gives
        // 0.
        byte[] bData = new byte[args.length];
        for (int i = 0; i < args.length; i++) {
            bData[i] = (byte) Context.toNumber(args[i]);
        }
        obj.os.write(bData);
    }

    /**
     * This method writes the supplied byte array.
     */
    public static void jsFunction_writeByteArray(Context cx, Scriptable thisObj,
            Object[] args, Function funObj) throws IOException {
        TCP obj = checkInstance(thisObj);
        if (obj.os == null) {
            throw Context.reportRuntimeError("socket not connected");
        }

        if (args.length < 1) {
            return;
        }

        // A first argument that is not a script object is ignored without error. Arguments after
        // the first are never read.
        if (args[0] instanceof Scriptable) {
            Object[] data = cx.getElements((Scriptable) args[0]);
            if (data.length == 0) {
                return;
            }
            byte[] bData = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                bData[i] = (byte) Context.toNumber(data[i]);
            }
            obj.os.write(bData);
        }

    }

    /*
     * ================================================================= Private
     * functions =================================================================
     */

    private static TCP checkInstance(Scriptable thisObj) {
        if (thisObj == null || !(thisObj instanceof TCP)) {
            throw Context.reportRuntimeError("called on incompatible object");
        }
        return (TCP) thisObj;
    }

    private static void write0(Scriptable thisObj, Object[] args,
            boolean addNewline) throws IOException {
        TCP obj = checkInstance(thisObj);
        if (obj.os == null) {
            throw Context.reportRuntimeError("socket not connected");
        }
        for (int i = 0; i < args.length; i++) {
            String toWrite = Context.toString(args[i]);
            // Strings are encoded with the platform default charset.
            obj.os.write(toWrite.getBytes());
        }
        if (addNewline) {
            // The CR LF pair is written once after all arguments, not between them.
            byte[] newline = new byte[2];
            newline[0] = (byte) '\r';
            newline[1] = (byte) '\n';
            obj.os.write(newline);
        }
    }

    /**
     * This connects the socket.
     * 
     * @param host
     *            The host name or IP address in dotted form.
     * @param port
     *            The port number to connect to.
     */
    public static void jsFunction_connect(Context cx, Scriptable thisObj,
            Object[] args, Function funObj) throws IOException {
        TCP obj = checkInstance(thisObj);
        if (obj.sock != null) {
            throw Context.reportRuntimeError("socket already connected");
        }
        if (obj.ssock != null) {
            throw Context.reportRuntimeError("socket is listening");
        }
        if (args.length < 2) {
            throw Context.reportRuntimeError("too few arguments");
        }
        obj.host = Context.toString(args[0]);
        obj.port = (int) Context.toNumber(args[1]);
        obj.sock = new Socket(obj.host, obj.port);
        obj.os = obj.sock.getOutputStream();
        obj.is = obj.sock.getInputStream();
        obj.br = new BufferedReader(new InputStreamReader(obj.is));
    }

    /**
     * This starts to listen with the given port number.
     * 
     * @param port
     *            The port to listen with.
     * @param nLocal
     *            The number of clients to allow in the listen queue.
     */
    public static void jsFunction_listen(Context cx, Scriptable thisObj,
            Object[] args, Function funObj) throws IOException {
        TCP obj = checkInstance(thisObj);
        if (obj.sock != null) {
            throw Context.reportRuntimeError("socket is connected");
        }
        if (obj.ssock != null) {
            throw Context.reportRuntimeError("socket already listening");
        }
        if (args.length < 1 || args.length > 2) {
            throw Context.reportRuntimeError("invalid argument(s)");
        }
        int port = (int) Context.toNumber(args[0]);
        if (args.length == 2) {
            // The second argument is the backlog passed to ServerSocket.
            int nLocal = (int) Context.toNumber(args[1]);
            obj.ssock = new ServerSocket(port, nLocal);
        }
        else {
            obj.ssock = new ServerSocket(port);
        }
        obj.port = port;
    }

    /**
     * This stops listening for clients.
     */
    public void jsFunction_unlisten() throws IOException {
        if (ssock != null) {
            ssock.close();
            ssock = null;
            // A connection already accepted into sock stays open; only the port field is cleared.
            port = -1;
        }
        else {
            throw Context.reportRuntimeError("socket is not listening");
        }
    }

    /**
     * Makes the passive socket to a connected socket.
     */
    public void jsFunction_accept() throws IOException {
        if (ssock == null) {
            throw Context.reportRuntimeError("socket is not listening");
        }
        if (sock != null) {
            throw Context.reportRuntimeError("socket is already connected");
        }
        // Blocks until a client connects. ssock remains open, so after close() the script can
        // accept another client.
        sock = ssock.accept();
        os = sock.getOutputStream();
        is = sock.getInputStream();
        br = new BufferedReader(new InputStreamReader(is));
        host = sock.getInetAddress().toString();
        port = sock.getPort();
    }

    /**
     * The finalize method of the class.
     */
    @Override
    public void finalize() {
        // Any IOException during cleanup is dropped.
        try {
            this.jsFunction_close();
            if (ssock != null)
                ssock.close();
        }
        catch (IOException x) {
        }
    }
}
