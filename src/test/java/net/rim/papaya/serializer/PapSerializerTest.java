/*
 * Tests that run PapSerializer, built from the five template format strings, and capture what it
 * writes. A CapturingStream records the headers it sets and the bytes of the body. The tests check
 * XML escaping, header sanitising, the defaults for missing payload and content type, and how the
 * bad-message fragment is cut.
 */
package net.rim.papaya.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.rim.papaya.serializer.format.BadMsgTemplateFormat;
import net.rim.papaya.serializer.format.MulticastPushMsgTemplateFormat;
import net.rim.papaya.serializer.format.NotifyRespTemplateFormat;
import net.rim.papaya.serializer.format.SinglecastPushMsgTemplateFormat;
import net.rim.papaya.serializer.format.WAPAddressTemplateFormat;

import org.junit.Test;

public class PapSerializerTest {

  /**
   * Keeps the last value set for each header name and decodes the body as UTF-8.
   */
  private static class CapturingStream implements ContentOutputStream {
    final Map<String, String> _headers = new HashMap<String, String>();
    final ByteArrayOutputStream _body = new ByteArrayOutputStream();

    public void setHeader(String name, String value) {
      _headers.put(name, value);
    }

    public OutputStream getOutputStream() {
      return _body;
    }

    String body() {
      return new String(_body.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /**
   * JUnit 4 makes a new instance for each test method, so each test gets its own serializer.
   */
  private final PapSerializer _serializer = new PapSerializer(new SinglecastPushMsgTemplateFormat().getFormatString(),
      new MulticastPushMsgTemplateFormat(null).getFormatString(), new BadMsgTemplateFormat().getFormatString(),
      new NotifyRespTemplateFormat().getFormatString(), new WAPAddressTemplateFormat().getFormatString());

  @Test
  public void pushMessageEscapesXmlAndKeepsEachHeaderOnOneLine() throws Exception {
    Map<String, String> headers = new LinkedHashMap<String, String>();
    // The header name differs from Content-Type only in case; it is dropped in favour of the
    // content type argument, so text/html never appears.
    headers.put("content-TYPE", "text/html");
    // CR and LF are stripped from header names and values, so the injected line joins the value,
    // and a null value becomes empty.
    headers.put("X-A", "1\r\nX-Injected: 2");
    headers.put("X-\nB", null);
    CapturingStream cos = new CapturingStream();
    // Passes a PIN with XML specials, port 7, a content type carrying CRLF, and a push-id with
    // both quote kinds. With zeros in the two numeric slots after the id, the deliver-before
    // timestamp comes out as the epoch and the delivery method as unconfirmed.
    _serializer.serializePushMsg("<pin&>", 7, "text/plain\r\nX-C: 3", "id\"'", 0, 0L, "body".getBytes(), headers, cos);

    assertEquals("7", cos._headers.get("X-Rim-Push-Dest-Port"));
    String body = cos.body();
    assertTrue(body, body.contains("push-id=\"id&quot;&apos;\" deliver-before-timestamp=\"1970-01-01T00:00:00Z\""));
    assertTrue(body, body.contains("WAPPUSH=&lt;pin&amp;&gt;%3A1942"));
    assertTrue(body, body.contains("delivery-method=\"unconfirmed\""));
    // Caller headers come first in map order, and Content-Type comes last, right before the blank
    // line and the payload.
    assertTrue(body, body.contains("--asdfghjklqweryuio\r\nX-A: 1X-Injected: 2\r\nX-B: \r\nContent-Type: text/plainX-C: 3\r\n\r\nbody\r\n"));
    assertFalse(body, body.contains("text/html"));
  }

  @Test
  public void pushMessageWithoutPayloadLeavesThePartEmpty() throws Exception {
    CapturingStream cos = new CapturingStream();
    // A null content type becomes application/octet-stream. A null payload leaves the part empty,
    // and null headers add nothing.
    _serializer.serializePushMsg("1", 1942, null, "id", 0, 0L, null, null, cos);

    assertTrue(cos.body(), cos.body().endsWith("--asdfghjklqweryuio\r\nContent-Type: application/octet-stream\r\n\r\n\r\n--asdfghjklqweryuio--\r\n"));
  }

  @Test
  public void badMessageFragmentIsCutAt100CharactersBeforeEscaping() throws Exception {
    StringBuilder fragment = new StringBuilder();
    // Builds 99 x characters followed by 51 ampersands.
    for (int i = 0; i < 150; i++) {
      fragment.append(i < 99 ? 'x' : '&');
    }
    CapturingStream cos = new CapturingStream();
    _serializer.serializeBadMessageResponse(2000, "bad <msg>", fragment.toString(), cos);

    assertEquals("application/xml; charset=UTF-8", cos._headers.get("Content-Type"));
    // Cutting at 100 characters keeps 99 x and one ampersand, which is then escaped to &amp;.
    // Escaping before cutting would lose the ampersand.
    String expectedFragment = fragment.substring(0, 99) + "&amp;";
    assertTrue(cos.body(), cos.body().contains(
        "<badmessage-response code=\"2000\" desc=\"bad &lt;msg&gt;\" bad-message-fragment=\"" + expectedFragment + "\"/>"));
  }
}
