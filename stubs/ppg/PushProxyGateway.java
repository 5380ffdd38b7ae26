/*
 * Stand-in for a push proxy gateway (PPG), the server that the library pushes to. It delivers to no
 * device: it only lets pushes and result notifications run on this machine. It uses the JDK alone,
 * listens on 127.0.0.1 only, and is started with its port:
 *
 *   java stubs/ppg/PushProxyGateway.java 7777
 *
 * Each POST to a path ending in /pap needs HTTP Basic authorization. It prints the push, answers
 * with a PAP 2.0 push-response (2007 for a push ID received before, 2002 for a PIN that is missing
 * or not hexadecimal, else 1001), and, when the push asked for it, posts a resultnotification-message
 * to the ppg-notify-requested-to URL.
 */

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

public class PushProxyGateway {

  private static final String DOCTYPE = "<?xml version=\"1.0\"?>\r\n"
      + "<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 2.0//EN\" \"http://www.wapforum.org/DTD/pap_2.0.dtd\""
      + " [<?wap-pap-ver supported-versions=\"2.0\"?>]>\r\n"
      + "<pap product-name=\"Push proxy gateway stand-in\">\r\n";

  private final Set<String> _receivedPushIds = ConcurrentHashMap.newKeySet();

  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.err.println("usage: java stubs/ppg/PushProxyGateway.java <port>");
      System.exit(2);
    }
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
    HttpServer server = HttpServer.create(address, 0);
    PushProxyGateway gateway = new PushProxyGateway();
    server.createContext("/", exchange -> {
      try {
        gateway.handle(exchange);
      } finally {
        exchange.close();
      }
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("push proxy gateway stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/pap");
  }

  private void handle(HttpExchange exchange) throws IOException {
    if (!exchange.getRequestURI().getPath().endsWith("/pap")) {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    if (!"POST".equals(exchange.getRequestMethod())) {
      exchange.sendResponseHeaders(405, -1);
      return;
    }
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !authorization.startsWith("Basic ")) {
      exchange.sendResponseHeaders(401, -1);
      return;
    }

    // The body is multipart: first the PAP XML document, then the payload with its own headers.
    String boundary = parameter(exchange.getRequestHeaders().getFirst("Content-Type"), "boundary");
    String[][] parts = parts(exchange.getRequestBody().readAllBytes(), boundary);
    Element pushMessage;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      pushMessage = (Element) factory.newDocumentBuilder()
          .parse(new ByteArrayInputStream(parts[0][1].getBytes(StandardCharsets.ISO_8859_1)))
          .getElementsByTagName("push-message").item(0);
    } catch (Exception e) {
      exchange.sendResponseHeaders(400, -1);
      return;
    }
    String pushId = pushMessage.getAttribute("push-id");
    String notifyUrl = pushMessage.getAttribute("ppg-notify-requested-to");
    String addressValue = ((Element) pushMessage.getElementsByTagName("address").item(0)).getAttribute("address-value");
    String pin = between(addressValue, "WAPPUSH=", "%3A");
    String payload = new String(parts[1][1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    System.out.println("push " + pushId + " to PIN " + pin
        + ", port " + exchange.getRequestHeaders().getFirst("X-Rim-Push-Dest-Port")
        + ", " + header(parts[1][0], "Content-Type") + ": " + payload);

    int code = 1001;
    String desc = "Accepted for processing";
    if (!_receivedPushIds.add(pushId)) {
      code = 2007;
      desc = "Duplicate push ID";
    } else if (pin == null || !pin.matches("[0-9A-Fa-f]+")) {
      code = 2002;
      desc = "Address error";
    }
    byte[] reply = (DOCTYPE
        + " <push-response push-id=\"" + escape(pushId) + "\">\r\n"
        + "  <response-result code=\"" + code + "\" desc=\"" + desc + "\"/>\r\n"
        + " </push-response>\r\n"
        + "</pap>\r\n").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
    exchange.sendResponseHeaders(200, reply.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(reply);
    }

    if (code == 1001 && !notifyUrl.isEmpty()) {
      notifyResult(notifyUrl, pushId, addressValue);
    }
  }

  /**
   * Posts the result notification of a delivered push to the push initiator's listener.
   */
  private void notifyResult(String notifyUrl, String pushId, String addressValue) {
    try {
      URL url = new URL(notifyUrl);
      if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
        System.out.println("notification " + pushId + " not sent: " + notifyUrl + " is not on this machine");
        return;
      }
      byte[] body = (DOCTYPE
          + " <resultnotification-message push-id=\"" + escape(pushId)
          + "\" message-state=\"delivered\" code=\"1000\" desc=\"Delivered\">\r\n"
          + "  <address address-value=\"" + escape(addressValue) + "\"/>\r\n"
          + " </resultnotification-message>\r\n"
          + "</pap>\r\n").getBytes(StandardCharsets.UTF_8);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
      connection.setDoOutput(true);
      try (OutputStream os = connection.getOutputStream()) {
        os.write(body);
      }
      System.out.println("notification " + pushId + " answered with HTTP " + connection.getResponseCode());
      connection.disconnect();
    } catch (IOException e) {
      System.out.println("notification " + pushId + " failed: " + e);
    }
  }

  /**
   * Splits a multipart body into its parts, each as {headers, content}, in ISO-8859-1 so that every
   * byte is kept.
   */
  private static String[][] parts(byte[] body, String boundary) {
    String[] pieces = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("\r\n--" + boundary));
    String[][] parts = new String[pieces.length - 1][];
    for (int i = 0; i < parts.length; i++) {
      // The first piece still holds the opening delimiter; every piece starts its own line.
      String part = i == 0 ? pieces[0].substring(pieces[0].indexOf("\r\n") + 2) : pieces[i].substring(2);
      int headersEnd = part.indexOf("\r\n\r\n");
      parts[i] = new String[] {part.substring(0, headersEnd), part.substring(headersEnd + 4)};
    }
    return parts;
  }

  private static String parameter(String headerValue, String name) {
    for (String parameter : headerValue.split(";")) {
      parameter = parameter.trim();
      if (parameter.startsWith(name + "=")) {
        return parameter.substring(name.length() + 1).replace("\"", "");
      }
    }
    return null;
  }

  private static String header(String headers, String name) {
    for (String line : headers.split("\r\n")) {
      if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
        return line.substring(name.length() + 1).trim();
      }
    }
    return null;
  }

  private static String between(String text, String start, String end) {
    int from = text.indexOf(start);
    int to = text.indexOf(end, from);
    return from == -1 || to == -1 ? null : text.substring(from + start.length(), to);
  }

  private static String escape(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
