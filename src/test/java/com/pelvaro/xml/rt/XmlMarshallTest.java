/*
 * These tests check ShopMarshall against the Order example classes in both directions. Marshalling
 * a built Order at version 2.5 must give ORDER_XML exactly. Receiving that text, with or without
 * the Shop wrapper, must rebuild the same field values and the sent version. They also cover error
 * state: after a failed receive, GetLastErrorMessage or GetLastParserException explains why. A
 * wrong document element gives null with no error, and each receive replaces the result and errors
 * of the one before.
 */
package com.pelvaro.xml.rt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.SAXParseException;

import com.pelvaro.xml.example.Address;
import com.pelvaro.xml.example.Item;
import com.pelvaro.xml.example.Order;
import com.pelvaro.xml.example.ShopMarshall;

public class XmlMarshallTest
{
    /**
     * Shows escaping of < > & " ' in text and in attributes, four-space indentation, and each
     * array element written as its own repeated element.
     */
    private static final String ORDER_XML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE Shop SYSTEM \"shop.dtd\">\n"
        + "<Shop version=\"2.5\">\n"
        + "    <Order id=\"7\" paid=\"true\">\n"
        + "        <customer>&lt;Ann&gt; &amp; &quot;Bob&apos;s&quot;</customer>\n"
        + "        <Address>\n"
        + "            <city>Leeds</city>\n"
        + "        </Address>\n"
        + "        <Item sku=\"A&quot;1\">Widget</Item>\n"
        + "        <Item>Gadget</Item>\n"
        + "        <note>gift</note>\n"
        + "        <note>door</note>\n"
        + "        <qty>3</qty>\n"
        + "        <qty>4</qty>\n"
        + "    </Order>\n"
        + "</Shop>\n";

    private static Order order()
    {
        Order order = new Order();
        order.id = 7;
        order.paid = true;
        // Every special character appears here, so both marshalling and receiving must escape and
        // unescape all five entities.
        order.customer = "<Ann> & \"Bob's\"";
        order.address = new Address();
        order.address.city = "Leeds";
        order.items = new Item[] { new Item(), new Item() };
        order.items[0].sku = "A\"1";
        order.items[0].name = "Widget";
        order.items[1].name = "Gadget";
        // The null middle note is left out of the output, so receiving this XML yields only two
        // notes.
        order.notes = new String[] { "gift", null, "door" };
        order.qty = new int[] { 3, 4 };
        return order;
    }

    private static byte[] bytes(String xml)
    {
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void marshalWritesEveryPlacementAndType()
    {
        ShopMarshall shop = new ShopMarshall();
        shop.sendVersionMajor = 2;
        shop.sendVersionMinor = 5;
        // A null sku attribute and a null note are left out.
        assertEquals(ORDER_XML, shop.MarshallMessageUTF8(order()));

        // With no major version the document element says version 1.
        ShopMarshall unversioned = new ShopMarshall();
        // Only the minor version is set, and the test expects version="1" regardless.
        unversioned.sendVersionMinor = 5;
        assertTrue(unversioned.MarshallMessageUTF8(order()).contains("<Shop version=\"1\">\n"));
    }

    @Test
    public void receiveWithWrapperGivesMessageAndVersion()
    {
        ShopMarshall shop = new ShopMarshall();
        Order order = (Order)shop.MessageDataReceived(bytes(ORDER_XML));
        assertEquals(7, order.id);
        assertTrue(order.paid);
        assertEquals("<Ann> & \"Bob's\"", order.customer);
        assertEquals("Leeds", order.address.city);
        assertEquals(2, order.items.length);
        assertEquals("A\"1", order.items[0].sku);
        assertEquals("Widget", order.items[0].name);
        // The second Item had no sku attribute, so its sku stays null.
        assertNull(order.items[1].sku);
        assertEquals("Gadget", order.items[1].name);
        assertArrayEquals(new String[] { "gift", "door" }, order.notes);
        assertArrayEquals(new int[] { 3, 4 }, order.qty);
        assertEquals(Integer.valueOf(2), shop.receivedVersionMajor);
        assertEquals(Integer.valueOf(5), shop.receivedVersionMinor);

        // The stream entry point; a major version alone.
        order = (Order)shop.MessageDataReceived(new ByteArrayInputStream(bytes("<Shop version=\"3\"><Order id=\"8\"/></Shop>")));
        assertEquals(8, order.id);
        // "3" with no dot sets the major version and leaves the minor null.
        assertEquals(Integer.valueOf(3), shop.receivedVersionMajor);
        assertNull(shop.receivedVersionMinor);

        // Names match in any case; no version attribute gives no version.
        order = (Order)shop.MessageDataReceived(bytes("<shop><ORDER ID=\"9\"/></shop>"));
        // The match ignores case: <shop>, ORDER and ID still resolve, and a missing version
        // attribute clears both version fields.
        assertEquals(9, order.id);
        assertNull(shop.receivedVersionMajor);
        assertNull(shop.receivedVersionMinor);
    }

    @Test
    public void receiveBareMessage()
    {
        ShopMarshall shop = new ShopMarshall();
        // With no wrapper, the document element itself is the Order, and its single qty child
        // becomes a one-element array.
        Order order = (Order)shop.MessageDataReceivedNoProtocolWrapper(bytes("<Order id=\"3\"><customer>Cy</customer><qty>9</qty></Order>"));
        assertEquals(3, order.id);
        assertEquals("Cy", order.customer);
        assertArrayEquals(new int[] { 9 }, order.qty);

        // Without the wrapper the document element itself must be a message.
        assertNull(shop.MessageDataReceivedNoProtocolWrapper(bytes(ORDER_XML)));
    }

    @Test
    public void failedReceiveSaysWhyAndForgetsEarlierMessage()
    {
        ShopMarshall shop = new ShopMarshall();
        // A successful receive comes first so the later null results cannot come from a result
        // left over from this one.
        assertEquals(9, ((Order)shop.MessageDataReceived(bytes("<Shop><Order id=\"9\"/></Shop>"))).id);

        // A truncated document makes the parser fail with a SAX fatal error, whose message starts
        // with a position prefix.
        assertNull(shop.MessageDataReceived(bytes("<Shop><Order id='1'")));
        assertTrue(shop.GetLastErrorMessage(), shop.GetLastErrorMessage().startsWith("[Fatal Error] :1:"));
        assertTrue(shop.GetLastParserException() instanceof SAXParseException);

        // A non-numeric int field, even after a good message, or version fails the receive.
        assertNull(shop.MessageDataReceived(bytes("<Shop><Order id=\"2\"/><Order><qty></qty></Order></Shop>")));
        // The empty qty text fails integer parsing. The whole receive returns null even though the
        // first Order was valid.
        assertTrue(shop.GetLastParserException() instanceof NumberFormatException);
        assertNull(shop.MessageDataReceived(bytes("<Shop version=\"two\"><Order/></Shop>")));
        // A non-numeric version attribute fails the same way, as a NumberFormatException.
        assertTrue(shop.GetLastParserException() instanceof NumberFormatException);

        // A wrong document element is no error, but no message either.
        assertNull(shop.MessageDataReceived(bytes("<Other><Order id=\"4\"/></Other>")));
        // A mismatched document element clears the earlier error and exception instead of keeping
        // them.
        assertNull(shop.GetLastErrorMessage());
        assertNull(shop.GetLastParserException());

        assertEquals(5, ((Order)shop.MessageDataReceived(bytes("<Shop><Order id=\"5\"/></Shop>"))).id);
        // A good receive after failures also leaves both error accessors null.
        assertNull(shop.GetLastErrorMessage());
        assertNull(shop.GetLastParserException());
    }
}
