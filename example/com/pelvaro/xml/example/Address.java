/*
 * Address is the message class nested inside an Order, with one field: tag "city", a string
 * carried as a text value. Entry i of the tag, placement and type arrays describes the same field,
 * so the three must stay the same length and order. The object setter stores the value and the
 * object getter returns it.
 */
package com.pelvaro.xml.example;

import com.pelvaro.xml.rt.XmlMarshall;
import com.pelvaro.xml.rt.XmlMessage;

//
// Address
//
/** The nested structure of an Order. */
public class Address implements XmlMessage
{
    public String city;

    public String[] getXmlTag()
    {
        return new String[] { "city" };
    }

    public int[] getXmlType()
    {
        return new int[] { XmlMarshall.UM_TEXT_VALUE };
    }

    public int[] getFieldType()
    {
        return new int[] { XmlMarshall.UM_STRING };
    }

    /**
     * There are no int or boolean fields, so this setter and the boolean one report false for
     * every tag.
     */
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
        // Any tag that reaches this setter is taken as city, and a non-String value throws
        // ClassCastException.
        city = (String)val;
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
        // Returns city whatever tag is asked for.
        return city;
    }
}
