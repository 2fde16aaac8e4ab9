package com.elrono.javascript.classes.jsengine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLParserFactory;
import net.n3.nanoxml.XMLWriter;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * This is a class to handle all kind of handling of XML files for this platform
 * 
 */
public class XML extends ScriptableObject {
    private static final long serialVersionUID = 1L;
	/**
	 * These fields are only filled by jsConstructor, which Rhino runs on "new XML()". Objects
	 * built with the Java constructors alone have none of them set.
	 */
	private IXMLParser parser = null;
    private XMLWriter printer = null;
    private XMLWriter stringer = null;
    private StringWriter stringWriter = null;
    private IXMLElement root = null;
    
    
    /**
     * Create one XML object.
     */
    public XML() {
    	super();
    }
    
    /**
     * Create one XML object.
     */
    public XML(Scriptable scope, Scriptable prototype) {
    	super(scope, prototype);
    }
    
    /**
	 * This method is a part of Rhino classes and a must to override. It returns
	 * the class name.
	 * 
	 * @return a String with the name of the class ("XML")
	 */
    public String getClassName() {
        return "XML";
    }
    
    public void jsConstructor() throws IllegalAccessException, ClassNotFoundException, InstantiationException {
        parser = XMLParserFactory.createDefaultXMLParser();
        // print() always writes to standard output.
        printer = new XMLWriter(System.out);
        stringWriter = new StringWriter();
        stringer = new XMLWriter(stringWriter);
    }

    /**
     * Reads from the specified file.
     * @param filename File name to read from.
     * @throws FileNotFoundException
     * @throws IOException
     * @throws XMLException
     */
    public void jsFunction_readFromFile(String filename) throws FileNotFoundException, IOException,
            XMLException {
        // "8859_1" is Java's name for ISO-8859-1, which maps each byte to one char.
        InputStreamReader isr = new InputStreamReader(new FileInputStream(filename), "8859_1");
        BufferedReader br = new BufferedReader(isr);
        String curline = "";
        StringBuffer sbuf = new StringBuffer();
        for (curline = br.readLine(); curline != null; curline = br.readLine()) {
            // Blank and whitespace-only lines are dropped. The rest keep their line breaks, so a
            // tag that continues on the next line keeps its names apart.
            if (!curline.trim().equals("")) {
                sbuf.append(curline).append('\n');
            }
        }
        br.close();
        isr.close();
        String fileContent = sbuf.toString();

        jsFunction_readFromString(fileContent);
    }

    /**
     * Reads from a XML string.
     * @param xmlString The XML string to read from
     * @throws XMLException
     */
    public void jsFunction_readFromString(String xmlString) throws XMLException {
        IXMLReader reader = null;
        reader = StdXMLReader.stringReader(xmlString);
        parser.setReader(reader);
        // root is only replaced if parse() succeeds.
        root = (IXMLElement) parser.parse();
    }

    /**
     * Prints the XML structure to stdout.
     * @throws Exception
     */
    public void jsFunction_print() throws Exception {
        printer.write(root, true);
    }

    /**
     * Set an attribute at a certain path in the XML document with a value.
     * @param path The path in form: /root/obj1/obj2/obj3/obj4.
     * @param attribute Attribute name.
     * @param newValue The value to be set, overwriting the old.
     */
    public void jsFunction_setAttribute(String path, String attribute, String newValue) {
        // StringTokenizer skips empty tokens, so "/root/a", "root/a" and "root//a" all name the
        // same element. An empty path throws NoSuchElementException here.
        StringTokenizer st = new StringTokenizer(path, "/");
        String token = st.nextToken();
        IXMLElement child = null;
        // The first token must equal the root's name. Each later token picks only the first child
        // with that name. On any mismatch a message goes to stdout and the document is left
        // unchanged.
        if (root.getName().equals(token)) {
            child = root;
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                child = child.getFirstChildNamed(token);
                if (child == null) {
                    System.out.println("Path not found");
                    child = null;
                    break;
                }
            }

            if (child != null) {
                child.setAttribute(attribute, newValue);
            }

        }
        else {
            System.out.println("Root not found");
        }
        return;
    }

    /**
     * Set an value at a certain path in the XML document.
     * @param path The path in form: /root/obj1/obj2/obj3/obj4.
     * @param value The value to be set, overwriting the old.
     */
    public void jsFunction_setElementContent(String path, String value) {
        StringTokenizer st = new StringTokenizer(path, "/");
        String token = st.nextToken();
        IXMLElement child = null;
        if (root.getName().equals(token)) {
            child = root;
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                child = child.getFirstChildNamed(token);
                if (child == null) {
                    System.out.println("Path not found");
                    child = null;
                    break;
                }
            }

            if (child != null) {
                child.setContent(value);
            }

        }
        else {
            System.out.println("Root not found");
        }
        return;
    }

    /**
     * Add a new element at a certain path in the XML document.
     * @param path The path in form: /root/obj1/obj2/obj3/obj4.
     * @param name Name of the new element.
     * @param content String that represents the data to be added in the new element.
     */
    public void jsFunction_addElement(String path, String name, String content) {
        StringTokenizer st = new StringTokenizer(path, "/");
        String token = st.nextToken();
        IXMLElement child = null;
        if (root.getName().equals(token)) {
            child = root;
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                System.out.println("Looking for " + token + " under " + child.getFullName());
                child = child.getFirstChildNamed(token);
                if (child == null) {
                    System.out.println("Path not found");
                    child = null;
                    break;
                }
            }
            if (child != null) {
                // createElement only builds the node; addChild then appends it as the last child
                // of the target.
                IXMLElement node = child.createElement(name);
                // Besides Java null, content that is literally "undefined" or "null" is treated as
                // absent, so the new element is left empty.
                if (content != null && !content.equals("undefined")  && !content.equals("null")) {
                    node.setContent(content);
                }
                System.out.println("Adding " + node.getFullName() + " to " + child.getFullName());
                child.addChild(node);
            }
        }
        else {
            System.out.println("Root not found");
        }
        return;
    }

    /**
     * Remove an element at a certain path in the XML document.
     * @param path The path in form: /root/obj1/obj2/obj3/obj4.
     * @param name Name of the element to be deleted.
     */
    public void jsFunction_removeChildElement(String path, String name) {
        StringTokenizer st = new StringTokenizer(path, "/");
        String token = st.nextToken();
        IXMLElement child = null;
        if (root.getName().equals(token)) {
            child = root;
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                child = child.getFirstChildNamed(token);
                if (child == null) {
                    System.out.println("Path not found");
                    child = null;
                    break;
                }
            }

            if (child != null) {
                // Only the first child with this name is removed.
                IXMLElement node = child.getFirstChildNamed(name);
                if (node != null) {
                    child.removeChild(node);
                }
            }
        }
        else {
            System.out.println("Root not found");
        }
        return;
    }

    /**
     * Remove an attribute at a certain path in the XML document.
     * @param path The path in form: /root/obj1/obj2/obj3/obj4.
     * @param name Name of the attribute.
     */
    public void jsFunction_removeAttribute(String path, String name) {
        StringTokenizer st = new StringTokenizer(path, "/");
        String token = st.nextToken();
        IXMLElement child = null;
        if (root.getName().equals(token)) {
            child = root;
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                child = child.getFirstChildNamed(token);
                if (child == null) {
                    System.out.println("Path not found");
                    child = null;
                    break;
                }
            }
            if (child != null) {
                child.removeAttribute(name);
            }
        }
        else {
            System.out.println("Root not found");
        }
        return;
    }

    /**
     * Get the value of an attribute at a certain path in the XML document.
     * @param path The path in form: /root/obj1/obj2/obj3/obj4.
     * @param attribute Attribute name.
     * @return Object object (String)
     */
    public Object jsFunction_getAttributeValue(String path, String attribute) {
        StringTokenizer st = new StringTokenizer(path, "/");
        String token = st.nextToken();
        IXMLElement child = null;
        String value = null;
        if (root.getName().equals(token)) {
            child = root;
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                child = child.getFirstChildNamed(token);
                if (child == null) {
                    System.out.println("Path not found");
                    child = null;
                    break;
                }
            }

            if (child != null) {
                // A missing attribute yields null.
                value = child.getAttribute(attribute, null);
            }
        }
        else {
            System.out.println("Root not found");
        }
        return value;
    }

    /**
     * Get the value of an element at a certain path in the XML document.
     * @param path The path in form: /root/obj1/obj2/obj3/obj4.
     * @return Object object (String)
     */
    public Object jsFunction_getElementContent(String path) {
        StringTokenizer st = new StringTokenizer(path, "/");
        String token = st.nextToken();
        IXMLElement child = null;
        String value = null;
        if (root.getName().equals(token)) {
            child = root;
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                child = child.getFirstChildNamed(token);
                if (child == null) {
                    System.out.println("Path not found");
                    child = null;
                    break;
                }
            }

            if (child != null) {
                value = child.getContent();
            }
        }
        else {
            System.out.println("Root not found");
        }
        return value;
    }

    /**
     * Create a new root, overwriting any old root present.
     * @param name Name of new root.
     */
    public void jsFunction_createNewRoot(String name) {
        root = new XMLElement(name);
    }

    /**
     * 
     * @param formatted Output should be formatted
     * @return the XML structure as a string
     * @throws IOException
     */
    public Object jsFunction_toString(boolean formatted) throws IOException {
        // stringer writes into stringWriter. The buffer is emptied after reading so each call
        // returns only this call's output, with leading and trailing whitespace trimmed.
        stringer.write(root, formatted);
        String res = stringWriter.toString().trim();
        StringBuffer buffer = stringWriter.getBuffer();
        buffer.delete(0, buffer.length());
        return res;

    }

    /**
     * Closes the stream and frees resources.
     * @throws IOException
     */
    public void jsFunction_close() throws IOException {
        // Every field is nulled, and the other methods use these fields without checks. The object
        // needs jsConstructor again before reuse.
        stringWriter.close();
        parser = null;
        printer = null;
        stringer = null;
        stringWriter = null;
        root = null;
    }

    /**
     * Find a element from the root.
     * @param elementname Name of the element to search for.
     * @return Path in the XML structure.
     */
    public Object jsFunction_findElement(String elementname) {
        boolean enumerated = false;
        Vector list = new Vector();
        IXMLElement elem = null;
        StringBuffer path = null;
        // The list is in depth-first document order, so the first element with the name wins.
        enumerateElements(this.root, list);

        for (int i = 0; i < list.size() && enumerated == false; i++) {
            elem = (IXMLElement) list.elementAt(i);
            if (elem.getName().equals(elementname)) {
                enumerated = true;
            }
        }
        // elem still holds the last visited element when nothing matched, so the flag decides
        // whether a path is built.
        if (enumerated == true && elem != null) {
            IXMLElement parent = elem.getParent();
            // The path joins element names from the root down with "/" and has no leading slash,
            // e.g. "root/a/b". The path methods above accept it as given.
            path = new StringBuffer(elem.getName());
            while (parent != null) {
                path.insert(0, parent.getName() + "/");
                parent = parent.getParent();
            }
        }
        if (path != null) {
            return path.toString();
        }
        else {
            return null;
        }
    }

    /**
     * Recursion depth equals the depth of the tree.
     */
    private void enumerateElements(IXMLElement parent, Vector list) {
        if (parent != null) {
            list.addElement(parent);
            int count = parent.getChildrenCount();
            for (int i = 0; i < count; i++) {
                enumerateElements(parent.getChildAtIndex(i), list);
            }
        }
    }

    /**
     * Writes the XML structure to a file.
     * @param filename Name of the file to write to.
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public void jsFunction_writeToFile(String filename) throws UnsupportedEncodingException,
            IOException {
        PrintWriter pw = null;
        pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filename), "8859_1"));
        try {
            // This goes through jsFunction_toString, which also empties the shared string buffer.
            pw.print((String) this.jsFunction_toString(true));
            pw.flush();
        } finally {
            pw.close();
        }
    }

    /**
     * Get the parent path from an child path.
     * @param childPath String representing the child path.
     * @return String representing the parent path.
     */
    public Object jsFunction_getParentPathFromChildPath(String childPath) {
        int idx = -1;
        String res = null;
        if (childPath != null) {
            // Cuts at the last "/", e.g. "root/a/b" gives "root/a" and "/root" gives "". A path
            // without "/" is returned unchanged, and null gives null.
            idx = childPath.lastIndexOf('/');
            if (idx < 0) {
                res = childPath;
            }
            else {
                res = childPath.substring(0, idx);
            }
        }
        return res;
    }
}
