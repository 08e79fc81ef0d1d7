/*
 * Order is the top-level message, with seven fields. id and paid are attributes, customer is a
 * text child, Address is a nested structure, and items, notes and qty are arrays. The tag,
 * placement and type arrays line up by index. Setters receive array fields one element per call
 * and append by copying into a one-longer array. Getters return whole arrays, and the int and
 * boolean getters ignore their tag because each has only one possible field.
 */
package com.pelvaro.xml.example;

import java.util.Arrays;

import com.pelvaro.xml.rt.XmlMarshall;
import com.pelvaro.xml.rt.XmlMessage;

//
// Order
//
/** The example's message: attributes, text fields, a nested structure and arrays. */
public class Order implements XmlMessage
{
    public int id;
    public boolean paid;
    public String customer;
    public Address address;
    /**
     * These arrays start empty instead of null, so the first append can copy from them and an
     * order with no items reports length 0.
     */
    public Item[] items = new Item[0];
    public String[] notes = new String[0];
    public int[] qty = new int[0];

    public String[] getXmlTag()
    {
        // "Address" and "Item" match the nested element names exactly, while the other tags name
        // children or attributes.
        return new String[] { "id", "paid", "customer", "Address", "Item", "note", "qty" };
    }

    public int[] getXmlType()
    {
        return new int[] { XmlMarshall.UM_ATTRIBUTE, XmlMarshall.UM_ATTRIBUTE, XmlMarshall.UM_TEXT_VALUE,
            XmlMarshall.UM_CURRENT_ELEMENT_NAME, XmlMarshall.UM_CURRENT_ELEMENT_NAME,
            XmlMarshall.UM_TEXT_VALUE, XmlMarshall.UM_TEXT_VALUE };
    }

    public int[] getFieldType()
    {
        return new int[] { XmlMarshall.UM_INT, XmlMarshall.UM_BOOL, XmlMarshall.UM_STRING,
            XmlMarshall.UM_STRUCT, XmlMarshall.UM_ARRAY_STRUCT, XmlMarshall.UM_ARRAY_STRING,
            XmlMarshall.UM_ARRAY_INT };
    }

    // Array fields are received one element at a time, so each call appends.
    public boolean setField(String tag, int val)
    {
        if (tag.equals("id"))
            id = val;
        else if (tag.equals("qty"))
        {
            // For example, with qty {3} and val 4, the array is copied to length 2 and 4 goes in
            // the last slot, giving {3, 4}. Order of arrival is kept.
            qty = Arrays.copyOf(qty, qty.length + 1);
            qty[qty.length - 1] = val;
        }
        else
            return false;
        return true;
    }

    public boolean setField(String tag, boolean val)
    {
        if (!tag.equals("paid"))
            return false;
        // Returns false for any other tag, so a wrong boolean tag is reported rather than ignored.
        paid = val;
        return true;
    }

    public boolean setField(String tag, Object val)
    {
        if (tag.equals("customer"))
            customer = (String)val;
        else if (tag.equals("Address"))
            address = (Address)val;
        else if (tag.equals("Item"))
        {
            // Same append pattern as qty: the received Item goes at the end, so items keep
            // document order.
            items = Arrays.copyOf(items, items.length + 1);
            items[items.length - 1] = (Item)val;
        }
        else if (tag.equals("note"))
        {
            notes = Arrays.copyOf(notes, notes.length + 1);
            // A null val is appended like any other.
            notes[notes.length - 1] = (String)val;
        }
        else
            return false;
        return true;
    }

    public int getIntField(String tag)
    {
        // id is the only scalar int, so it is returned for any tag. qty goes through
        // getIntArrayField.
        return id;
    }

    public int[] getIntArrayField(String tag)
    {
        return qty;
    }

    public boolean getBooleanField(String tag)
    {
        return paid;
    }

    public Object getObjectField(String tag)
    {
        if (tag.equals("customer"))
            return customer;
        if (tag.equals("Address"))
            return address;
        // Returns the whole Item array, not a single element.
        if (tag.equals("Item"))
            return items;
        if (tag.equals("note"))
            return notes;
        // An unknown tag gives null.
        return null;
    }
}
