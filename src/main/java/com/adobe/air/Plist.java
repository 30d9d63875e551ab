/*
 * Keeps an Apple XML property list as an in-memory tree and writes it back out. Parsing turns text
 * into a DOM element and then into PlistNodes through read(), which recurses into dict and array
 * children. getXMLString walks the same tree through each node's write, adding one tab of indent
 * per level. Callers edit the tree through the root dictionary, and setSupport marks a value as
 * supported without knowing whether the collection is an array or a dictionary.
 */
package com.adobe.air;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An XML property list: a tree of dictionaries, arrays, strings, booleans and other values,
 * read with the JDK's DOM parser (without loading Apple's DTD) and written back as XML.
 */
public class Plist
{
    public abstract static class PlistNode
    {
        /**
         * Only DictionaryNode and ArrayNode override this to return true.
         */
        public boolean isCollection()
        {
            return false;
        }

        /** Adds the value to an array (once), or sets value to true in a dictionary. */
        public void setSupport(String value)
        {
        }

        /**
         * Each node appends its own XML at the given indent, ending with a newline.
         */
        abstract void write(StringBuilder out, String indent);
    }

    public static class DictionaryNode extends PlistNode
    {
        public PlistNode getNode(String key)
        {
            return m_map.get(key);
        }

        public Set<String> keySet()
        {
            return m_map.keySet();
        }

        /**
         * A key that is already present gets its value replaced but keeps its original position in
         * the written output.
         */
        public void put(String key, PlistNode node)
        {
            m_map.put(key, node);
        }

        public void putString(String key, String value)
        {
            put(key, new StringNode(value));
        }

        public void putBoolean(String key, boolean value)
        {
            put(key, new BooleanNode(value));
        }

        /**
         * Replaces any existing value under the key with a new empty array and returns that array
         * for filling.
         */
        public ArrayNode putArray(String key)
        {
            ArrayNode array = new ArrayNode();
            put(key, array);
            return array;
        }

        /** Puts the {@code <key>..</key><value/>} pairs of the fragment; later keys win. */
        public void addDictionaryFragment(String fragment) throws IOException
        {
            // Wrapping the fragment in <dict> makes it parse as a single dictionary, so
            // "<key>a</key><true/>" puts true under "a", replacing any earlier "a". A malformed
            // fragment throws IOException before this map is touched.
            DictionaryNode dict = (DictionaryNode) read(parse("<dict>" + fragment + "</dict>"));
            m_map.putAll(dict.m_map);
        }

        @Override
        public boolean isCollection()
        {
            return true;
        }

        @Override
        public void setSupport(String value)
        {
            // In a dictionary, support means the value used as a key and mapped to true.
            putBoolean(value, true);
        }

        @Override
        void write(StringBuilder out, String indent)
        {
            out.append(indent).append("<dict>\n");
            for (Map.Entry<String, PlistNode> e : m_map.entrySet()) {
                out.append(indent).append("\t<key>").append(escape(e.getKey())).append("</key>\n");
                e.getValue().write(out, indent + "\t");
            }
            out.append(indent).append("</dict>\n");
        }

        /**
         * A LinkedHashMap writes the keys in the order they were first put.
         */
        private final Map<String, PlistNode> m_map = new LinkedHashMap<String, PlistNode>();
    }

    public static class ArrayNode extends PlistNode
    {
        public int nodeCount()
        {
            return m_nodes.size();
        }

        public PlistNode getNode(int index)
        {
            return m_nodes.get(index);
        }

        public void addString(String value)
        {
            addNode(new StringNode(value));
        }

        public void addNode(PlistNode node)
        {
            m_nodes.add(node);
        }

        @Override
        public boolean isCollection()
        {
            return true;
        }

        @Override
        public void setSupport(String value)
        {
            // StringNode equality compares type and text, so calling setSupport("arm64") twice
            // leaves a single entry.
            if (!m_nodes.contains(new StringNode(value)))
                addString(value);
        }

        @Override
        void write(StringBuilder out, String indent)
        {
            out.append(indent).append("<array>\n");
            for (PlistNode node : m_nodes)
                node.write(out, indent + "\t");
            out.append(indent).append("</array>\n");
        }

        private final List<PlistNode> m_nodes = new ArrayList<PlistNode>();
    }

    /** A value other than a collection or boolean: string, integer, real, date or data. */
    public static class ValueNode extends PlistNode
    {
        public ValueNode(String type, String text)
        {
            m_type = type;
            m_text = text;
        }

        public String getText()
        {
            return m_text;
        }

        @Override
        public boolean equals(Object o)
        {
            // The classes must match exactly, so a StringNode never equals a plain ValueNode, even
            // with the same type and text.
            return o != null && o.getClass() == getClass() && ((ValueNode) o).m_type.equals(m_type) && ((ValueNode) o).m_text.equals(m_text);
        }

        @Override
        public int hashCode()
        {
            // Equal nodes have equal text, so hashing on the text alone stays consistent with
            // equals.
            return m_text.hashCode();
        }

        @Override
        void write(StringBuilder out, String indent)
        {
            // The type becomes the tag name, so an integer 5 is written as <integer>5</integer>.
            out.append(indent).append('<').append(m_type).append('>').append(escape(m_text)).append("</").append(m_type).append(">\n");
        }

        private final String m_type;
        private final String m_text;
    }

    public static class StringNode extends ValueNode
    {
        public StringNode(String value)
        {
            super("string", value);
        }
    }

    public static class BooleanNode extends PlistNode
    {
        public BooleanNode(boolean value)
        {
            m_value = value;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof BooleanNode && ((BooleanNode) o).m_value == m_value;
        }

        @Override
        public int hashCode()
        {
            return m_value ? 1 : 0;
        }

        @Override
        void write(StringBuilder out, String indent)
        {
            // Booleans carry no text and are written as the empty elements <true/> or <false/>.
            out.append(indent).append(m_value ? "<true/>\n" : "<false/>\n");
        }

        private final boolean m_value;
    }

    /** An empty property list (a root dictionary without entries). */
    protected Plist()
    {
    }

    public static Plist newFromString(String text) throws IOException
    {
        Plist plist = new Plist();
        plist.readString(text);
        return plist;
    }

    /** Replaces the root with the first element inside the {@code <plist>} element of the text. */
    protected void readString(String text) throws IOException
    {
        Element plist = parse(text);
        // Whitespace and other non-element children are skipped, and the outer element's name is
        // not checked.
        for (Node n = plist.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                m_root = read((Element) n);
                return;
            }
        }
        throw new IOException("empty property list");
    }

    /** The root node when it is a dictionary, else null. */
    public DictionaryNode getRootDictionary()
    {
        // Callers get null rather than an exception when the root is an array or a single value.
        return m_root instanceof DictionaryNode ? (DictionaryNode) m_root : null;
    }

    public String getXMLString()
    {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">\n");
        // A dictionary holding "a" mapped to the string "b" is written as "<dict>",
        // "\t<key>a</key>", "\t<string>b</string>" and "</dict>", each on its own line.
        m_root.write(out, "");
        return out.append("</plist>\n").toString();
    }

    private static Element parse(String text) throws IOException
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Stops the parser from fetching the external DTD named in the DOCTYPE; the default
            // factory does not validate anyway.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (Exception e) {
            // Any failure, including an unsupported parser feature, becomes an IOException
            // carrying the parser's message.
            throw new IOException("invalid property list: " + e.getMessage());
        }
    }

    private static PlistNode read(Element e) throws IOException
    {
        String type = e.getTagName();
        if (type.equals("dict")) {
            DictionaryNode dict = new DictionaryNode();
            String key = null;
            // Element children alternate between key and value, and comments and whitespace are
            // skipped. A repeated key replaces the earlier value.
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element))
                    continue;
                if (key == null) {
                    if (!((Element) n).getTagName().equals("key"))
                        throw new IOException("expected <key> in <dict>, found <" + ((Element) n).getTagName() + ">");
                    key = n.getTextContent();
                } else {
                    dict.put(key, read((Element) n));
                    key = null;
                }
            }
            // A final key with no value element fails the whole parse.
            if (key != null)
                throw new IOException("no value for key " + key);
            return dict;
        }
        if (type.equals("array")) {
            ArrayNode array = new ArrayNode();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element)
                    array.addNode(read((Element) n));
            }
            return array;
        }
        if (type.equals("true") || type.equals("false"))
            return new BooleanNode(type.equals("true"));
        if (type.equals("string"))
            return new StringNode(e.getTextContent());
        // These four types keep their text as read, so dates and numbers are not checked.
        if (type.equals("integer") || type.equals("real") || type.equals("date") || type.equals("data"))
            return new ValueNode(type, e.getTextContent());
        // Any other tag, such as <foo>, fails the parse.
        throw new IOException("unknown property list element <" + type + ">");
    }

    private static String escape(String s)
    {
        // & is replaced first so that the ampersands added for < and > are not escaped again;
        // "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * readString replaces this, and a Plist that is never read writes an empty dictionary.
     */
    private PlistNode m_root = new DictionaryNode();
}
