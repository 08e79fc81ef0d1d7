package com.pelvaro.xml.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.pelvaro.xml.rt.XmlMarshall;
import com.pelvaro.xml.rt.XmlMessage;

//
// ShopMarshall
//
/** The example's marshaller: Shop documents that carry Order messages. Message classes are
 * loaded by tag from this package.
 */
public class ShopMarshall extends XmlMarshall
{
    public String getDTDName()
    {
        return "shop.dtd";
    }

    public String getDocumentName()
    {
        return "Shop";
    }

    public String[] getXmlTags()
    {
        return new String[] { "Order" };
    }

    //
    // main
    //
    /** Method 'main'.
     * Receive the file given ([--bare] FILE), print the received version, then marshal the
     * message back and print the XML.
     */
    public static void main(String[] args) throws IOException
    {
        boolean bare = args.length > 1 && args[0].equals("--bare");
        byte[] data = Files.readAllBytes(Paths.get(args[args.length - 1]));
        ShopMarshall shop = new ShopMarshall();
        XmlMessage msg = bare ? shop.MessageDataReceivedNoProtocolWrapper(data) : shop.MessageDataReceived(data);
        if (msg == null)
        {
            String error = shop.GetLastErrorMessage();
            Exception exception = shop.GetLastParserException();
            System.err.println(error != null ? error : exception != null ? exception.toString() : "No Order message was received");
            System.exit(1);
        }
        // Send back with the version received.
        shop.sendVersionMajor = shop.receivedVersionMajor;
        shop.sendVersionMinor = shop.receivedVersionMinor;
        String version = shop.receivedVersionMajor == null ? "none" : shop.receivedVersionMajor
                + (shop.receivedVersionMinor == null ? "" : "." + shop.receivedVersionMinor);
        System.out.println("Received version: " + version);
        System.out.print(shop.MarshallMessageUTF8(msg));
    }
}
