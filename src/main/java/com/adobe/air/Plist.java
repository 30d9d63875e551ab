package com.adobe.air;

import java.io.IOException;
import java.util.Set;

/**
 * An XML property list.
 */
public class Plist
{
    public abstract static class PlistNode
    {
        public boolean isCollection()
        {
            throw new UnsupportedOperationException();
        }

        public void setSupport(String value)
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class DictionaryNode extends PlistNode
    {
        public PlistNode getNode(String key)
        {
            throw new UnsupportedOperationException();
        }

        public Set<String> keySet()
        {
            throw new UnsupportedOperationException();
        }

        public void putString(String key, String value)
        {
            throw new UnsupportedOperationException();
        }

        public void putBoolean(String key, boolean value)
        {
            throw new UnsupportedOperationException();
        }

        public ArrayNode putArray(String key)
        {
            throw new UnsupportedOperationException();
        }

        public void addDictionaryFragment(String fragment) throws IOException
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class ArrayNode extends PlistNode
    {
        public int nodeCount()
        {
            throw new UnsupportedOperationException();
        }

        public PlistNode getNode(int index)
        {
            throw new UnsupportedOperationException();
        }

        public void addString(String value)
        {
            throw new UnsupportedOperationException();
        }

        public void addNode(PlistNode node)
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class StringNode extends PlistNode
    {
        public StringNode(String value)
        {
        }
    }

    public static class BooleanNode extends PlistNode
    {
        public BooleanNode(boolean value)
        {
        }
    }

    public static Plist newFromString(String text) throws IOException
    {
        throw new IOException("property lists are not read yet");
    }

    public DictionaryNode getRootDictionary()
    {
        throw new UnsupportedOperationException();
    }

    public String getXMLString()
    {
        throw new UnsupportedOperationException();
    }
}
