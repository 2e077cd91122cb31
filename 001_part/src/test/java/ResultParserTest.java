import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** ResultParser.parse gives each kind of decoded text its type, with the suite's own Setup.Decode* keys. */
public class ResultParserTest {

    @BeforeClass
    public static void start() throws Exception {
        // No overrides, so the Setup.Decode* values are the JAD's own.
        Phone.start();
    }

    @Test
    public void eachKindOfTextGetsItsTypeAndParts() throws Exception {
        // Each text must give exactly one result. The field named in the third column is read by
        // reflection, also from a superclass.
        String[][] cases = { // text, type, a field of it, its value
            { "MECARD:N:Doe,John;TEL:5551234;EMAIL:john@example.com;;", "ContactBarCode", "phone", "5551234" },
            { "BEGIN:VCARD\r\nN:Doe;John\r\nEMAIL:john@example.com\r\nEND:VCARD", "ContactBarCode", "email", "john@example.com" },
            { "du:sshop:pbook:", "DirectURLBarCode", "host", "shop" },
            { "smsto:5551234:hello", "SmsBarCode", "body", "hello" },
            { "url:http://www.example.com/a", "BarCodeUrl", "url", "http://www.example.com/a" },
            { "mailto:john@example.com", "EmailBarCode", "email", "john@example.com" },
            { "tel:+15551234", "NumberBarCode", "number", "+15551234" },
            { "www.example.com", "BarCodeUrl", "url", "www.example.com" },
            { "john@example.com", "EmailBarCode", "email", "john@example.com" },
            { "12345", "ShortCodeBarCode", "code", "12345" },
            { "hello world ", "TextBarCode", "content", "hello world" } };
        for (String[] c : cases) {
            ResultParser[] results = ResultParser.parse(c[0]);
            assertEquals(c[0], 1, results.length);
            assertEquals(c[0], c[1], results[0].getClass().getName());
            assertEquals(c[0], c[3], Phone.get(results[0], c[2]));
        }
    }

    @Test
    public void aTypeSwitchedOffFallsToTheNextParser() throws Exception {
        // The keys are read live, so each parse sees the switch without a restart. They are put
        // back before the asserts, so a failed assertion leaves them as found.
        Phone.keys.setProperty("Setup.DecodeURL", "no");
        ResultParser text = ResultParser.parse("www.example.com")[0];
        Phone.keys.setProperty("Setup.DecodeText", "no");
        ResultParser binary = ResultParser.parse("www.example.com")[0];
        Phone.keys.setProperty("Setup.DecodeURL", "yes");
        Phone.keys.setProperty("Setup.DecodeText", "yes");
        assertEquals("TextBarCode", text.getClass().getName());
        // With both URL and text off, the parse falls through to binary, which keeps the text
        // unchanged as data.
        assertEquals("BinBarCode", binary.getClass().getName());
        assertEquals("www.example.com", ((BinBarCode) binary).data);
    }
}
