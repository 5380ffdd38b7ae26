/*
 * Tests that parse PAP documents from byte streams with PapDeserializer, validation off and on.
 * They read back the message type, push-id, status code and description. Without validation, a
 * document lacking a DOCTYPE or a PIN-form address is accepted. With validation, each of those is
 * rejected, and the kind of rejection is checked by exact exception class.
 */
package net.rim.papaya.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import net.rim.papaya.PapException;
import net.rim.papaya.PapMessageFormatException;

import org.junit.Test;

public class PapDeserializerTest {

  /**
   * Unlike the transport test's DOCTYPE, this one has no internal subset.
   */
  private static final String DOCTYPE = "<?xml version=\"1.0\"?>\r\n<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 2.0//EN\""
      + " \"http://www.wapforum.org/DTD/pap_2.0.dtd\">\r\n";
  /**
   * Has no DOCTYPE, which only validation objects to.
   */
  private static final String PUSH_RESPONSE = "<pap><push-response push-id=\"p1\">"
      + "<response-result code=\"2002\" desc=\"Address error\"/></push-response></pap>";
  /**
   * The address is a bare PIN rather than the WAPPUSH form. Validation rejects it with a plain
   * PapException instead of a format exception.
   */
  private static final String NOTIFICATION_WITHOUT_PIN = DOCTYPE + "<pap><resultnotification-message push-id=\"p2\""
      + " message-state=\"delivered\" code=\"1000\"><address address-value=\"2100000a\"/></resultnotification-message></pap>";

  private static PapDeserializer parse(boolean validate, String document) throws PapException {
    PapDeserializer deserializer = new PapDeserializer(validate);
    deserializer.deserialize(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
    return deserializer;
  }

  /**
   * assertSame compares exact classes, so a PapMessageFormatException does not satisfy an expected
   * PapException.
   */
  private static void assertRejected(Class<?> expected, boolean validate, String document) {
    try {
      parse(validate, document);
      fail("rejected: " + document);
    } catch (PapException e) {
      assertSame(expected, e.getClass());
    }
  }

  @Test
  public void onlyValidationAsksForTheDtdAndForAResultWithPin() throws Exception {
    PapDeserializer deserializer = parse(false, PUSH_RESPONSE);
    // A push-response parses as message type 2, and a result notification as type 3.
    assertEquals(2, deserializer.getPapMessageType());
    assertEquals("p1", deserializer.getPushID());
    assertEquals(2002, deserializer.getStatusCode());
    assertEquals("Address error", deserializer.getStatusDescription());
    assertEquals(3, parse(false, NOTIFICATION_WITHOUT_PIN).getPapMessageType());

    assertRejected(PapMessageFormatException.class, true, PUSH_RESPONSE);
    assertRejected(PapMessageFormatException.class, true, DOCTYPE + "<pap><unknown/></pap>");
    assertRejected(PapException.class, true, NOTIFICATION_WITHOUT_PIN);
    assertRejected(PapMessageFormatException.class, true, DOCTYPE + "<pap>"); // not well-formed
  }

  @Test
  public void validationAcceptsEveryPap2Version() throws Exception {
    // Validation accepts PAP 2.1 as well as 2.0.
    assertEquals(2002, parse(true, DOCTYPE.replace("2.0//EN", "2.1//EN") + PUSH_RESPONSE).getStatusCode());
  }

  @Test
  public void eachParseForgetsThePreviousOne() throws Exception {
    // The same deserializer parses a second document. Its results must replace the first one's
    // entirely: type 5 for a badmessage-response, and no push-id because the second document has
    // none.
    PapDeserializer deserializer = parse(false, PUSH_RESPONSE);
    deserializer.deserialize(new ByteArrayInputStream("<pap><badmessage-response code=\"2000\"/></pap>".getBytes()));
    assertEquals(5, deserializer.getPapMessageType());
    assertNull(deserializer.getPushID());
    assertEquals(2000, deserializer.getStatusCode());
  }
}
