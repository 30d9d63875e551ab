/*
 * Reads a descriptor's bytes from a file or a stream and parses them into a namespace-aware DOM.
 * The subclass maps the root namespace to a class name, and that class is created through its
 * no-argument constructor and handed this descriptor and the document. Every error report goes
 * through dispatchError or fatal, so messages share one location format. The pass flag, fixed at
 * construction, decides whether dispatched errors throw or collect for failIfError.
 */
package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.air.validator.DescriptorValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML descriptor whose validator class is picked by the namespace of its root element.
 * A descriptor that cannot be read or parsed always fails at once; other errors fail at once in
 * a final pass and are kept for failIfError() otherwise.
 */
public abstract class Descriptor
{
    protected byte[] _descriptorBytes;
    protected String _descriptorFileName;
    protected Document _document;
    protected DescriptorValidator _validator;
    protected Map<String, String> _localizedNames;

    /**
     * When this is true, each dispatched error throws immediately and nothing is collected.
     */
    private final boolean m_isFinalPass;
    private final List<Message> m_errors = new ArrayList<Message>();

    public Descriptor(File descriptorFile, boolean isFinalPass) throws DescriptorValidationException
    {
        m_isFinalPass = isFinalPass;
        _descriptorFileName = descriptorFile.getPath();
        try {
            _descriptorBytes = Files.readAllBytes(descriptorFile.toPath());
        } catch (IOException e) {
            // A read failure uses code 100 and throws whatever the pass flag says, since there is
            // nothing to parse.
            throw fatal(100, -1, -1, descriptorFile.getPath());
        }
        load();
    }

    public Descriptor(InputStream in, boolean isFinalPass) throws DescriptorValidationException
    {
        this(in, isFinalPass, null);
    }

    public Descriptor(InputStream in, boolean isFinalPass, String name) throws DescriptorValidationException
    {
        m_isFinalPass = isFinalPass;
        // This can be null, as with the two-argument constructor, and messages then carry no file
        // name.
        _descriptorFileName = name;
        try {
            _descriptorBytes = in.readAllBytes();
        } catch (IOException e) {
            throw fatal(100, -1, -1, String.valueOf(e.getMessage()));
        }
        load();
    }

    /** The validator class name for a root namespace, or null when the namespace is unknown. */
    protected abstract String getValidatorClassNameFromNamespaceUri(String namespaceUri);

    protected DescriptorValidator getValidator()
    {
        return _validator;
    }

    public byte[] getBytes()
    {
        return _descriptorBytes;
    }

    /**
     * The error has no location and no parameters, so any {0} in its text stays as written.
     */
    public void dispatchError(int code) throws DescriptorValidationException
    {
        dispatchError(code, -1, -1, null);
    }

    /** Reports an error: thrown at once in a final pass, kept otherwise. */
    public void dispatchError(int code, int line, int column, String[] params) throws DescriptorValidationException
    {
        Message message = new Message(code, Message.ERROR, params);
        message.setLocation(_descriptorFileName, line, column);
        if (m_isFinalPass)
            throw new DescriptorValidationException(message);
        // Errors are kept in report order, and failIfError throws only the first.
        m_errors.add(message);
    }

    public boolean hasErrors()
    {
        return !m_errors.isEmpty();
    }

    /** Throws the first kept error, if any. */
    public void failIfError() throws DescriptorValidationException
    {
        if (hasErrors())
            throw new DescriptorValidationException(m_errors.get(0));
    }

    private void load() throws DescriptorValidationException
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getNamespaceURI below would return null and every
            // descriptor would count as unknown.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones,
            // which then reach the catch blocks below.
            builder.setErrorHandler(new DefaultHandler());
            _document = builder.parse(new ByteArrayInputStream(_descriptorBytes));
        } catch (SAXParseException e) {
            // Parse errors keep the parser's line and column, while other failures get -1 for
            // both.
            throw fatal(101, e.getLineNumber(), e.getColumnNumber(), e.getMessage());
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw fatal(101, -1, -1, e.getMessage());
        }
        String namespace = _document.getDocumentElement().getNamespaceURI();
        // load runs from the Descriptor constructor, so subclass versions of this method execute
        // before any subclass field initializer or constructor body.
        String className = getValidatorClassNameFromNamespaceUri(namespace);
        // The URI is passed as text, or as "null" when the root has no namespace; in a pass that
        // collects errors, loading stops here and _validator stays null.
        if (className == null) {
            dispatchError(102, -1, -1, new String[] { String.valueOf(namespace) });
            return;
        }
        try {
            _validator = (DescriptorValidator) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A validator that cannot be created escapes as an unchecked exception, not as a
            // descriptor error.
            throw new IllegalStateException("no validator class " + className, e);
        }
        _validator.read(this, _document);
    }

    /**
     * Builds a located error without throwing it; each caller throws the result, which ends
     * loading.
     */
    private DescriptorValidationException fatal(int code, int line, int column, String param)
    {
        Message message = new Message(code, Message.ERROR, new String[] { param });
        message.setLocation(_descriptorFileName, line, column);
        return new DescriptorValidationException(message);
    }
}
