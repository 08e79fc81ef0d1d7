package com.pelvaro.xml.rt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

//
// XmlMarshall
//
public abstract class XmlMarshall implements ErrorHandler
{

    // Constants
    //  unknown type
    public static final int UM_UNKNOWN = 0;
    //  integer
    public static final int UM_INT = 1;
    //  string
    public static final int UM_STRING = 2;
    //  boolean
    public static final int UM_BOOL = 3;
    //  structure
    public static final int UM_STRUCT = 4;
    //  array of structure
    public static final int UM_ARRAY_STRUCT = 5;
    //  array of string
    public static final int UM_ARRAY_STRING = 6;
    //  array of integer
    public static final int UM_ARRAY_INT = 7;
    /**
     * Values 10 to 14 say where a field sits in the XML (getXmlType). Values 0 to 7 give its Java
     * type (getFieldType).
     */
    public static final int UM_ELEMENT_NAME = 10;        // The name of the first child element
    public static final int UM_TEXT_VALUE = 11;
    public static final int UM_CURRENT_ELEMENT_NAME = 12;
    public static final int UM_ATTRIBUTE = 13;           // Indicates that the field is an attribute in the XML
    public static final int UM_CURRENT_ELEMENT_VALUE = 14;

    private static final boolean debug = false;

    // Version numbers
    public  Integer sendVersionMajor;
    public  Integer sendVersionMinor;
    public  Integer receivedVersionMajor;
    public  Integer receivedVersionMinor;

    /** Constructor.
     *
     */
    public XmlMarshall()
    {
    }
    /** Constructor.
     *
     */
    public XmlMarshall(Integer sendVersionMajor, Integer sendVersionMinor)
    {
        this.sendVersionMajor = sendVersionMajor;
        this.sendVersionMinor = sendVersionMinor;
    }

    // Methods to override
    //

    //
    // getDTDName
    //
    public abstract String getDTDName();

    //
    // getDocumentName
    //
    public abstract String getDocumentName();

    //
    // getXmlTags
    //
    /** Method 'getXmlTags'.
     * This is used in finding the xml message to map to this object
     */
	public abstract String[] getXmlTags();

    //
    // Methods to use

    //
    // MarshallMessageUTF8
    //
    /** Method 'MarshallMessageUTF8'.
     * Marshall a message object into an XML file with UTF-8 encoding.
     */
	public String MarshallMessageUTF8(XmlMessage msg)
    {
        // A new builder per call, so no output state is shared between calls.
        XmlBuilder builder = new XmlBuilder(sendVersionMajor,sendVersionMinor);

        return builder.MarshallMessageUTF8(msg, this);
    }

    // Binary input is expected to have the protocol wrapper present
	public XmlMessage MessageDataReceived(byte[] data)
    {
        InputStream in = new ByteArrayInputStream(data);
        // With the wrapper, the root element must be getDocumentName() and the messages are its
        // children. Without it, the root element itself is matched.
        return MessageDataReceived(in, true);
    }

    // Binary input with NO protocol wrapper; only the objects (data)
	public XmlMessage MessageDataReceivedNoProtocolWrapper(byte[] data)
    {
        InputStream in = new ByteArrayInputStream(data);
        return MessageDataReceived(in, false);
    }

	public XmlMessage MessageDataReceived(InputStream in)
    {
        return MessageDataReceived(in, true);
    }

    private XmlMessage MessageDataReceived(InputStream in, boolean withProtocolWrapper)
    {
        // Cleared on every call, so a failed parse, or one with no matching element, returns null
        // and the getters speak of this call only.
        message = null;
        LastErrorMessage = null;
        LastParserException = null;
        returnmessage = true;
        InputSource input = new InputSource(in);

        // Parse the data...
        try
        {
            DocumentBuilder parser;
            // The factory is static and shared by all instances, so the lock covers only builder
            // creation; each call then uses its own builder.
            synchronized(docBuilderFactory)
            {
                // this method not threadsafe on some parsers
                parser = docBuilderFactory.newDocumentBuilder();
            }
            parser.setErrorHandler(this);
		    // Every external entity, including the DTD named in the DOCTYPE, resolves to empty
		    // input, so nothing is fetched and no declarations from it apply.
		    parser.setEntityResolver(new EmptyResolver());
            // warning and error only record LastErrorMessage and parsing goes on. fatalError
            // rethrows, ending in the SAXException catch.
            document = parser.parse(input);

            // Dispatch the messages
            MessageDispatch(withProtocolWrapper);
        }
        catch (ParserConfigurationException e)
        {
            // Exceptions are recorded, not thrown.
            LastParserException = e;
        }
        catch (SAXException e)
        {
            // Set the exception
            LastParserException = e;
        }
        catch (IOException e)
        {
            LastParserException = e;
        }
        catch (NumberFormatException e)
        {
            // A non-numeric int field or version fails the whole receive, as a parse error does.
            message = null;
            LastParserException = e;
        }
        return message;
    }

	//
    // MessageDispatch
    //
    /** Method 'MessageDispatch'.
     * Walk the DOM tree and build the received messages
     */
	private boolean MessageDispatch(boolean withProtocolWrapper)
    {
        // Start at the root of the tree...
		Node nodeChild = document.getFirstChild();
        
		while (nodeChild != null)
        {
			if (nodeChild.getNodeType()==Node.ELEMENT_NODE)
			{
				String name = nodeChild.getNodeName();

				// Check for a null name!?!
				if (name==null)
					return false;

				Node root = nodeChild;
                if (withProtocolWrapper)
                {
				    // The document element name is compared ignoring case. A mismatch or an empty
				    // root stops dispatch with no message.
				    if (name.equalsIgnoreCase(getDocumentName())==false)
					    return false;

                    // The peer's version, as outputDocStart writes it: "2.5", "2", or none at all.
                    receivedVersionMajor = null;
                    receivedVersionMinor = null;
                    Node version = nodeChild.getAttributes().getNamedItem("version");
                    if (version != null)
                    {
                        String[] parts = version.getNodeValue().split("\\.");
                        receivedVersionMajor = Integer.valueOf(parts[0]);
                        if (parts.length > 1)
                            receivedVersionMinor = Integer.valueOf(parts[1]);
                    }

                    // Now walk the children...
                    root = nodeChild.getFirstChild();

                    // Check for a missing first child!?!
                    if (root==null)
                        return false;
                }

                while (root != null)
                {
                    name = root.getNodeName();
                    if (name != null)
                    {
                        XmlMessage msg = null;

                        String[] tags = getXmlTags();
                        // Matching ignores case, but the class is loaded by the tag as listed in
                        // getXmlTags, not as spelled in the XML.
                        for (int i=0; i<tags.length; i++)
                        {
                            if (name.equalsIgnoreCase(tags[i]))
                            {
                                msg = getObjectFromDOM(document, root, tags[i]);
                            }
                        }

                        if (msg != null)
                        {
                            // Only the last matching element is kept; earlier ones are replaced.
                            if (returnmessage)
                                // If there is a previous message, get rid of it.
                                message = msg;
                        }
                    }
                    root = root.getNextSibling();
                }
            }
            nodeChild = nodeChild.getNextSibling();
        }
		return true;
    }
    
    /** Method 'UnmarshallMessage'.
     * Fill the message from the attributes, text and children of the element.
     */
    private boolean UnmarshallMessage(Node root, Node element, XmlMessage msg)
    {
        // Get the XML tags from the message object...
        String[] tags = msg.getXmlTag();
        int[] types = msg.getXmlType();
        int[] fields = msg.getFieldType();

        /* GETTING THE ATTRIBUTES */
        NamedNodeMap children = element.getAttributes();
        if (children != null)
        {
            int count = children.getLength();

            if (count != 0)
            {
	            for (int i=0; i<count; i++) 
                {
		            Node child = children.item(i);
                    for (int b=0; b<tags.length; b++)
				    {
                        if (types[b] != XmlMarshall.UM_ATTRIBUTE)
                            continue;
                        if (tags[b].equalsIgnoreCase(child.getNodeName())) // found the attribute
                        {
                            setField(root, child, msg, tags[b], types[b], fields[b]);
                        }
                    }
                }
            }
        }

        /* GETTING THE CONTENTS OF THE ELEMENT */
        for (int b=0; b<tags.length; b++)
        {
            if (types[b] == XmlMarshall.UM_CURRENT_ELEMENT_VALUE)// get the current value
                setField(root, element, msg, tags[b], types[b], fields[b]);
        }

		Node nodeChild = element.getFirstChild();

        /* GETTING THE FIELDS BASED ON NODE NAMES of CHILDREN */
		while (nodeChild != null)
        {
            for (int b=0; b<tags.length; b++)
            {
                // No type check here. Any tag whose name matches a child element is set from that
                // child, after the attributes and the element's own value.
                if (tags[b].equalsIgnoreCase(nodeChild.getNodeName()))
                {
                    setField(root, nodeChild, msg, tags[b], types[b], fields[b]);
                }
            }
            nodeChild = nodeChild.getNextSibling();
        }

        return true;
	}

    //
    // getObjectFromDOM
    //
    /** Method 'getObjectFromDOM'.
     * Convert an element to a object.
     */
    private XmlMessage getObjectFromDOM(Node node, Node valueNode, String tagname)
    {
        XmlMessage obj = null;
        try
        { 
            // Message classes are looked up in the package of the concrete marshaller subclass.
            // Subclass a.b.M with tag "Foo" loads a.b.Foo, which needs an accessible no-argument
            // constructor. Any failure yields null.
            String objectName = getClass().getName();
            objectName = objectName.substring(0, objectName.lastIndexOf('.')+1); // Get the prefix
            obj =(XmlMessage)Class.forName(objectName + tagname).newInstance();
        }
        catch (Exception ignore)
        {
        }
        if (obj == null)
        {
            return null;
        }

        UnmarshallMessage(node, valueNode, obj);
        return obj;
    }

	//
	// setField
	//
	/** Method 'setField'.
	 * Convert a field type into an object type.
	 */
	private boolean setField(Node root, Node valueNode, XmlMessage msg, String tag, int type, int fieldtype)
    {
        String value = null;
        switch (type)
        {
            case UM_ATTRIBUTE:
                // Get the value as a string...
                if (valueNode == null)
                    return false;
                value = valueNode.getNodeValue();
                break;
            case UM_ELEMENT_NAME:
                // Get the value as a string...
                Node node = getChildNode(valueNode, Node.ELEMENT_NODE);
                if (node == null)
                    return false;
                value = node.getNodeName();
                break;
            case UM_TEXT_VALUE:
                // Get the value as a string...
                node = getChildNode(valueNode, Node.TEXT_NODE);
                // Missing text gives "" for UM_TEXT_VALUE. UM_CURRENT_ELEMENT_VALUE instead
                // returns false and leaves the field unset.
                if (node == null)
                    value = "";
                else
                    value = node.getNodeValue();
                break;
            case UM_CURRENT_ELEMENT_NAME:
                // Get the value as a string...
                if (valueNode == null)
                    return false;
                value = valueNode.getNodeName();
                break;
            case UM_CURRENT_ELEMENT_VALUE:
                // Get the value as a string...
                node = getChildNode(valueNode, Node.TEXT_NODE);
                if (node == null)
                    return false;
                value = node.getNodeValue();
                break;
            default:
                return false;
        }
        switch (fieldtype)
        {
            case UM_STRING:
            case UM_ARRAY_STRING:
                msg.setField(tag, value);
                return true;
            case UM_INT:
            case UM_ARRAY_INT:
                // Need to convert the type to an int
                int iValue = 0;
                // Non-numeric text, including the "" that UM_TEXT_VALUE gives for an empty
                // element, makes parseInt throw NumberFormatException, which MessageDataReceived
                // records.
                if (value != null)
                    iValue = Integer.parseInt(value);
                msg.setField(tag, iValue);
                return true;
            case UM_BOOL:
                // Need to convert the type to an boolean
                boolean bValue = false;
                // Only "true", in any case, gives true; "1" or "yes" give false.
                if (value != null && value.equalsIgnoreCase("true"))
                    bValue = true;
                msg.setField(tag, bValue);
                return true;
            case UM_STRUCT:
            case UM_ARRAY_STRUCT:
                // Create an object to contain this sub structure.
                XmlMessage obj = getObjectFromDOM(root, valueNode, value);
                msg.setField(tag, obj);
                return true;
            default:
                return false;
        }
    }

    private class EmptyResolver implements EntityResolver
    {
        public InputSource resolveEntity(java.lang.String publicId, java.lang.String systemId)
        {
            return new InputSource(new ByteArrayInputStream(new byte[0]));
        }
    }
    private static DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    static
    {
        docBuilderFactory.setExpandEntityReferences(false);
        docBuilderFactory.setNamespaceAware(true);
        // Validation is off, so the DOCTYPE that XmlBuilder writes is not checked on input.
        docBuilderFactory.setValidating(false);
    }
    private Document document;
    private XmlMessage message;
    private boolean returnmessage;
    private String LastErrorMessage;
    private Exception LastParserException;

    public String GetLastErrorMessage()
    {
        return LastErrorMessage;
    }

    public Exception GetLastParserException()
    {
        return LastParserException;
    }

    private Node getChildNode(Node node, int iNodeType)
    {
        // Returns the first direct child of the given type or null. Text after an intervening
        // comment or inside nested elements is not seen.
        Node child = node.getFirstChild();
        while (child != null)
        {
            if (child.getNodeType() == iNodeType)
                break;
            child = child.getNextSibling();
        }
        return child;
    }

    public void warning(SAXParseException ex)
    {
        LastErrorMessage = "[Warning] "+
                getLocationString(ex)+": "+
                ex.getMessage();
    }
    public void error(SAXParseException ex)
    {
        LastErrorMessage = "[Error] "+
                getLocationString(ex)+": "+
                ex.getMessage();
    }
    public void fatalError(SAXParseException ex)
                    throws SAXException
    {
        LastErrorMessage = "[Fatal Error] "+
                getLocationString(ex)+": "+
                ex.getMessage();
        // Rethrowing stops the parse.
        throw ex;
    }
    private String getLocationString(SAXParseException ex) 
    {
        StringBuffer str = new StringBuffer();

        String systemId = ex.getSystemId();
        if (systemId != null) 
        {
            int index = systemId.lastIndexOf('/');
            if (index != -1) 
                systemId = systemId.substring(index + 1);
            str.append(systemId);
        }
        str.append(':');
        str.append(ex.getLineNumber());
        str.append(':');
        str.append(ex.getColumnNumber());

        return str.toString();
    } 

}
