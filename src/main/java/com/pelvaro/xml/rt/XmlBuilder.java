package com.pelvaro.xml.rt;

public class XmlBuilder
{

    private static final String ENCODING_UTF8 = "UTF-8";
    private Integer sendVersionMajor;
    private Integer sendVersionMinor;

    private static final String NEWLINE = "\n";

    // The marshaller for the messages
    private XmlMarshall marshaller;
    private StringBuffer out;
    
    public XmlBuilder(Integer sendVersionMajor, Integer sendVersionMinor)
    {
        this.sendVersionMajor = sendVersionMajor;
        this.sendVersionMinor = sendVersionMinor;
    }
    
    //
    // MarshallMessageUTF8
    //
    /** Method 'MarshallMessageUTF8'.
     * Marshall a message object into an XML document with UTF-8 encoding.
     */
    public String MarshallMessageUTF8(XmlMessage msg, XmlMarshall marshaller)
    {
        // Save away the marshaller for the marshalling process
        this.marshaller = marshaller;

        // A new buffer per call, so output from an earlier call is never carried over.
        out = new StringBuffer(1024);

        MarshallMessageInternal(msg, null);

        return out.toString();
    }

    /** Method 'MarshallMessageInternal'.
     * Marshall an XmlMessage object into XML.
     */
    private void MarshallMessageInternal(XmlMessage msg, Object parentMsg)
    {
        String strType = msg.getClass().getName();
        // The element name is the simple class name, so class com.a.Foo writes <Foo>. With no
        // package, lastIndexOf gives -1 and the whole name is kept.
        String name = strType.substring(strType.lastIndexOf('.') + 1, strType.length());
        
        // Set when the element holds a text value instead of child elements
        boolean expandTag = false;
        if (parentMsg == null)
        {
            // Output the DTD and open the document element
            DOMLevel = 4;
            outputDTD();
            outputDocStart();
        }

        // The element name is the simple class name of the message
        outputIndent(DOMLevel);
        out.append('<');
        out.append(name);

        // Get the tags and types for output
        String[] tags = msg.getXmlTag();
        int[] types = msg.getXmlType();
        int[] fields = msg.getFieldType();
        int iCount = tags.length;
        // Attributes must all be appended before '>' closes the start tag, so this pass runs first
        // and ignores every other field type.
        for (int i=0; i<iCount; i++)
        {
            // Output the attributes...
            if (types[i] == XmlMarshall.UM_ATTRIBUTE)
            {
                outputAttribute(msg, tags[i], types[i], fields[i]);
            }
        }

        out.append('>');

        // A UM_CURRENT_ELEMENT_VALUE field writes its value straight after '>' with no tag or
        // newline. Any other non-attribute fields of that message are then never written.
        for (int i=0; i<iCount; i++)
        {
            // Fields holding the current element's value are written directly as its text
            if (types[i] == XmlMarshall.UM_CURRENT_ELEMENT_VALUE)
            {
                expandTag = true;
                outputField(msg, tags[i], types[i], fields[i]);
            }
        }

        // Child elements sit four spaces deeper than their parent. A top message at 4 has its
        // fields at 8, and a nested struct's fields at 12.
        if (!expandTag)
        {
            out.append(NEWLINE);
            DOMLevel += 4;
            for (int i=0; i<iCount; i++)
            {
                // Go output the fields...
                outputField(msg, tags[i], types[i], fields[i]);
            }
            // Restored before the closing tag so it lines up with the opening one.
            DOMLevel -= 4;
            // Output the closing information...
            outputMessageEnd(name, DOMLevel);
        }
        else
        {
            // Output the closing information...
            outputMessageEnd(name, 0);
        }

        // If this is the document element close the doc.
        if (parentMsg == null)
        {
            outputDocEnd();
        }
    }

    //
    // outputField
    //
    /** Method 'outputField'.
     * Output a field as XML.
     */
    private boolean outputField(XmlMessage msg, String tag, int type, int fieldtype)
    {
        // Skip it...
        if (type == XmlMarshall.UM_ATTRIBUTE)
            return true;

        // Returns true when the field was written or skipped. Returns false for field types with
        // no case here, such as UM_UNKNOWN, or on any exception. Output appended before the
        // exception stays in the buffer, and callers here ignore the result.
        boolean rc = false;
        try
        {
            String tagname = tag;
            // A null tag name makes the output helpers write the bare value with no element
            // wrapper and no indent.
            if (type == XmlMarshall.UM_CURRENT_ELEMENT_VALUE)
                tagname = null;
            switch (fieldtype)
            {
                case XmlMarshall.UM_INT:
                    int iVal = msg.getIntField(tag);
                    outputInt(tagname, iVal);
                    break;
                case XmlMarshall.UM_STRING:
                    String strVal = (String)msg.getObjectField(tag);
                    if (strVal != null)
                    {
                        outputString(tagname, strVal);
                    }
                    break;
                case XmlMarshall.UM_BOOL:
                    boolean boolVal = msg.getBooleanField(tag);
                    outputBoolean(tagname, boolVal);
                    break;
                case XmlMarshall.UM_STRUCT:
                    // Output the nested structure.
                    XmlMessage structObj = (XmlMessage)msg.getObjectField(tag);
                    if (structObj != null)
                    {
                        MarshallMessageInternal(structObj, msg);
                    }
                    break;
                case XmlMarshall.UM_ARRAY_STRUCT:
                    // Output each nested structure.
                    Object obj = msg.getObjectField(tag);
                    if (obj != null)
                    {
                        // The cast throws if the field is not an XmlMessage[]. The catch below
                        // then returns false, with earlier elements already written.
                        XmlMessage[] structArr = (XmlMessage[])obj;
                        for (int iStruct=0; iStruct<structArr.length; iStruct++)
                        {
                            XmlMessage struct = structArr[iStruct];
                            if (struct != null)
                                MarshallMessageInternal(struct, msg);
                        }
                    }
                    break;
                case XmlMarshall.UM_ARRAY_STRING:
                    // Output each non-null string.
                    obj = msg.getObjectField(tag);
                    if (obj != null)
                    {
                        String[] strArr = (String[])obj;
                        // Each string becomes its own element with the same tag. {"a", null, "b"}
                        // writes <tag>a</tag> and <tag>b</tag>.
                        for (int iStruct=0; iStruct<strArr.length; iStruct++)
                        {
                            String str = strArr[iStruct];
                            if (str != null)
                                outputString(tagname, str);
                        }
                    }
                    break;
                case XmlMarshall.UM_ARRAY_INT:
                    // Each int becomes its own element with the same tag.
                    int[] intArr = msg.getIntArrayField(tag);
                    if (intArr != null)
                    {
                        for (int iInt=0; iInt<intArr.length; iInt++)
                            outputInt(tagname, intArr[iInt]);
                    }
                    break;
                default:
                    return false;
            }
            rc = true;
       }
        catch (Exception e)
        {
            rc = false;
        }
        return rc;
   }

    /** Method 'outputAttribute'.
     * Output a field as an XML attribute.
     */
    private boolean outputAttribute(XmlMessage msg, String tag, int type, int fieldtype)
    {
        boolean rc = false;

        if (type != XmlMarshall.UM_ATTRIBUTE)
            return rc;

        try
        {
            switch (fieldtype)
            {
                // Int and boolean values need no escaping. Strings are escaped because a bare
                // quote would end the attribute value.
                case XmlMarshall.UM_INT:
                    int iVal = msg.getIntField(tag);
                    out.append(' ');
                    out.append(tag);
                    out.append("=\"");
                    out.append(iVal);
                    out.append('"');
                    break;
                case XmlMarshall.UM_STRING:
                    String strVal = (String)msg.getObjectField(tag);
                    // A null string attribute is left out entirely rather than written as an empty
                    // value.
                    if (strVal != null)
                    {
                        out.append(' ');
                        out.append(tag);
                        out.append("=\"");
                        outputEscapedString(strVal);
                        out.append('"');
                    }
                    break;
                case XmlMarshall.UM_BOOL:
                    boolean boolVal = msg.getBooleanField(tag);
                    out.append(' ');
                    out.append(tag);
                    out.append("=\"");
                    out.append(boolVal?"true":"false");
                    out.append('"');
                    break;
                default:
                    return false;
            }
            rc = true;
       }
        catch (Exception e)
        {
            rc = false;
        }
        return rc;
   }

    // Current indentation level
    private int DOMLevel;
    /**
     * One space per level; callers step levels by 4.
     */
    private void outputIndent(int level)
    {
        for (int iLevel=0; iLevel<level; iLevel++)
        {
            out.append(' ');
        }
    }
    private void outputDTD()
    {
        // The result is a Java String, so the declared UTF-8 only holds if the caller encodes it
        // as UTF-8 bytes.
        out.append("<?xml version=\"1.0\" encoding=\"");
        out.append(ENCODING_UTF8);
        out.append("\"?>");
        out.append(NEWLINE);
        out.append("<!DOCTYPE ");
        out.append(marshaller.getDocumentName());
        out.append(" SYSTEM ");
        out.append('"');
        out.append(marshaller.getDTDName());
        out.append("\">");
        out.append(NEWLINE);
    }
    private void outputDocStart()
    {
        out.append('<');
        out.append(marshaller.getDocumentName());
        out.append(" version=\"");
        // A null major writes version="1" whatever the minor. Major 2 with minor 5 gives "2.5",
        // and major 2 with a null minor gives "2".
        if (sendVersionMajor == null)
        {
            out.append('1');
        }
        else
        {
            out.append(sendVersionMajor.toString());
            if (sendVersionMinor != null)
            {
                out.append('.');
                out.append(sendVersionMinor.toString());
            }
        }
        out.append("\">");
        out.append(NEWLINE);
    }
    private void outputDocEnd()
    {
        out.append("</");
        out.append(marshaller.getDocumentName());
        out.append('>');
        out.append(NEWLINE);
    }
    //
    // outputMessageEnd
    //
    private void outputMessageEnd(String tag, int level)
    {
        outputIndent(level);
        out.append("</");
        out.append(tag);
        out.append('>');
        out.append(NEWLINE);
    }

    //
    // outputEscapedString
    //
    private void outputEscapedString(String strVal)
    {
        int iLen = strVal.length();

        for (int iPos=0; iPos<iLen; iPos++)
        {
            char ch = strVal.charAt(iPos);
            // Only the five predefined entities are replaced, and every other character is copied
            // as is. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
            switch (ch)
            {
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '\"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:  
                    out.append(ch);
                    break;
            }
        }

    }

    //
    // outputString
    //
    /** Method 'outputString'.
     * Output the string with escaped text.
     */
    private void outputString(String tag, String strVal)
    {
        // With a tag, the value is written as an indented element on its own line. Without one,
        // only the escaped text is written, which is used for an element's own value.
        if (tag != null)
        {
            outputIndent(DOMLevel);
            out.append('<');
            out.append(tag);
            out.append('>');
            outputEscapedString(strVal);
            out.append("</");
            out.append(tag);
            out.append('>');
            out.append(NEWLINE);
        }
        else
        {
            outputEscapedString(strVal);
        }
    }

    /** Method 'outputBoolean'.
     * Output the boolean.
     */
    private void outputBoolean(String tag, boolean bVal)
    {
        if (tag != null)
        {
            outputIndent(DOMLevel);
            out.append('<');
            out.append(tag);
            out.append('>');
            out.append(bVal?"true":"false");
            out.append("</");
            out.append(tag);
            out.append('>');
            out.append(NEWLINE);
        }
        else
        {
            out.append(bVal?"true":"false");
        }
    }

    /** Method 'outputInt'.
     * Output the integer
     */
    private void outputInt(String tag, int iVal)
    {
        if (tag != null)
        {
            outputIndent(DOMLevel);
            out.append('<');
            out.append(tag);
            out.append('>');
            out.append(iVal);
            out.append("</");
            out.append(tag);
            out.append('>');
            out.append(NEWLINE);
        }
        else
        {
            out.append(iVal);
        }
    }

}
