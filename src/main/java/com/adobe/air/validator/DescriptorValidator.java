package com.adobe.air.validator;

import com.adobe.air.Descriptor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of all descriptor validators: holds the document and its descriptor, reads elements by
 * path of local names from the root, and reports errors through the descriptor.
 */
public class DescriptorValidator
{
    protected Descriptor m_descriptor;
    protected Document m_document;

    /** Called once, right after the descriptor has parsed its document. */
    public final void read(Descriptor descriptor, Document document) throws DescriptorValidationException
    {
        // read is final, so subclasses extend validation only through checkDocument, which runs
        // after both fields are set.
        m_descriptor = descriptor;
        m_document = document;
        checkDocument();
    }

    /** Dispatches the errors of the document itself (e.g. a required element missing). */
    protected void checkDocument() throws DescriptorValidationException
    {
    }

    public boolean migrationGracePeriodInEffect()
    {
        return true;
    }

    public boolean usePackageSignatureForTimestamps()
    {
        return true;
    }

    protected String namespace()
    {
        // Null when the root element has no namespace, or when the DOM was built without namespace
        // awareness.
        return m_document.getDocumentElement().getNamespaceURI();
    }

    protected void error(int code, String... params) throws DescriptorValidationException
    {
        m_descriptor.dispatchError(code, -1, -1, params);
    }

    /** Errors with 103 when the element at path is missing or empty. */
    protected void require(String... path) throws DescriptorValidationException
    {
        String value = text(path);
        // An element holding only whitespace counts as empty, because text() trims. For example,
        // require("iPhone", "InfoAdditions") reports "iPhone/InfoAdditions".
        if (value == null || value.length() == 0)
            error(103, String.join("/", path));
    }

    /** The first child element named name, or null. */
    protected static Element child(Element parent, String name)
    {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    protected static List<Element> children(Element parent, String name)
    {
        List<Element> list = new ArrayList<Element>();
        if (parent == null)
            return list;
        // Only direct children are scanned, matched by local name so any prefix is ignored.
        // Elements from a DOM built without namespaces have a null local name and never match.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName()))
                list.add((Element) n);
        }
        return list;
    }

    protected Element element(String... path)
    {
        // An empty path returns the root itself, and the root's own name is not checked. The first
        // missing step makes the result null.
        Element e = m_document.getDocumentElement();
        for (int i = 0; i < path.length && e != null; i++)
            e = child(e, path[i]);
        return e;
    }

    /** The trimmed text of the element at path, or null when absent. */
    protected String text(String... path)
    {
        return text(element(path));
    }

    protected static String text(Element e)
    {
        // getTextContent joins the text of all descendants, so text inside nested elements is
        // included.
        return e == null ? null : e.getTextContent().trim();
    }

    /** True or false for the element at path, null when absent. */
    protected Boolean bool(String... path)
    {
        String value = text(path);
        // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" give false.
        return value == null ? null : Boolean.valueOf(value);
    }

    /** The trimmed texts of the elements named name inside the element at parentPath. */
    protected ArrayList<String> texts(String name, String... parentPath)
    {
        ArrayList<String> list = new ArrayList<String>();
        // A missing parent gives an empty list, never null, and an empty element adds "".
        for (Element e : children(element(parentPath), name))
            list.add(text(e));
        return list;
    }
}
