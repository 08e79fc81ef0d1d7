/*
 * Item is one line of an Order, with two string fields. sku is read from an attribute, and name is
 * the element's own text, as in <Item sku="A&quot;1">Widget</Item>. The tag, placement and type
 * arrays line up by index. The object setter and getter pick a field by tag name, and every other
 * accessor ignores its tag.
 */
package com.pelvaro.xml.example;

import com.pelvaro.xml.rt.XmlMarshall;
import com.pelvaro.xml.rt.XmlMessage;

//
// Item
//
/** One line of an Order: an attribute and the element's own value. */
public class Item implements XmlMessage
{
    public String sku;
    /**
     * Holds the element's text content, not a child element.
     */
    public String name;

    public String[] getXmlTag()
    {
        return new String[] { "sku", "name" };
    }

    public int[] getXmlType()
    {
        return new int[] { XmlMarshall.UM_ATTRIBUTE, XmlMarshall.UM_CURRENT_ELEMENT_VALUE };
    }

    public int[] getFieldType()
    {
        return new int[] { XmlMarshall.UM_STRING, XmlMarshall.UM_STRING };
    }

    public boolean setField(String tag, int val)
    {
        return false;
    }

    public boolean setField(String tag, boolean val)
    {
        return false;
    }

    public boolean setField(String tag, Object val)
    {
        // Any tag other than "sku", an unknown one included, is stored as name.
        if (tag.equals("sku"))
            sku = (String)val;
        else
            name = (String)val;
        return true;
    }

    public int getIntField(String tag)
    {
        return 0;
    }

    public int[] getIntArrayField(String tag)
    {
        return null;
    }

    public boolean getBooleanField(String tag)
    {
        return false;
    }

    public Object getObjectField(String tag)
    {
        // As in the setter, every tag but "sku" maps to name, so an unknown tag reads name rather
        // than null.
        return tag.equals("sku") ? sku : name;
    }
}
