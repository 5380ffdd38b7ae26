/*
 * The library's caller: pushes one text message to a push proxy gateway and prints the outcome.
 * It serves the transport's result notification listener on a loopback port, starts the
 * transport, pushes once, waits up to 30 s for the ack or nack, then stops. After `mvn -B package`:
 *
 *   java -cp target/classes example/PushExample.java http://127.0.0.1:7777/pap 2100000a "Hello" RELIABLE
 */

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.rim.firefly.http.HttpRequest;
import net.rim.firefly.http.HttpResponse;
import net.rim.firefly.http.HttpServlet;
import net.rim.papaya.PapException;
import net.rim.papaya.PapIdProvider;
import net.rim.papaya.PapMessageID;
import net.rim.papaya.PapPushMessage;
import net.rim.papaya.PapTransport;
import net.rim.papaya.PapTransportConfiguration;

public class PushExample implements PapIdProvider, PapPushMessage {

  private static final int DEVICE_PORT = 100;
  private static final long TIME_TO_LIVE = 60000;
  private static final long OUTCOME_WAIT_SECONDS = 30;

  private final String _pin;
  private final byte[] _text;
  private final CountDownLatch _outcome = new CountDownLatch(1);
  private volatile String _pushId;
  private volatile boolean _acked;

  private PushExample(String pin, String text) {
    _pin = pin;
    _text = text.getBytes(StandardCharsets.UTF_8);
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 4) {
      System.err.println("usage: java -cp target/classes example/PushExample.java <gateway-url> <PIN> <text> <RELIABLE|UNRELIABLE>");
      System.exit(2);
    }
    PushExample example = new PushExample(args[1], args[2]);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    PapTransportConfiguration configuration = new PapTransportConfiguration();
    configuration.setPapListenerURL("http://127.0.0.1:" + server.getAddress().getPort() + "/notify");
    PapTransport transport = new PapTransport(example, configuration);
    HttpServlet listener = transport.getListener();
    server.createContext("/notify", exchange -> serve(listener, exchange));
    server.start();
    transport.start();
    try {
      transport.pushMessage(example, Collections.singletonList(new URL(args[0])), PapTransport.Mode.valueOf(args[3]));
      if (!example._outcome.await(OUTCOME_WAIT_SECONDS, TimeUnit.SECONDS)) {
        System.out.println("no outcome within " + OUTCOME_WAIT_SECONDS + " s");
      }
    } catch (PapException e) {
      System.out.println(e + " (" + e.getCause() + ")");
    } finally {
      transport.stop();
      // Lets the listener's answer to a notification go out before the server closes.
      server.stop(1);
    }
    System.exit(example._acked ? 0 : 1);
  }

  /**
   * The host's part of serving the listener: the request body in; the status, headers and body of
   * the completed response out.
   */
  private static void serve(HttpServlet listener, HttpExchange exchange) throws IOException {
    HttpRequest request = new HttpRequest();
    request.setBody(exchange.getRequestBody().readAllBytes());
    listener.receive(request, new HttpResponse(response -> {
      try {
        response.getHeaders().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        byte[] body = response.getBody();
        exchange.sendResponseHeaders(response.getStatusCode(), body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
      } catch (IOException e) {
        listener.onError(e);
      } finally {
        exchange.close();
      }
    }));
  }

  public PapMessageID next() {
    String id = UUID.randomUUID().toString();
    _pushId = id;
    return () -> id;
  }

  public String getDestinationAddress() {
    return _pin;
  }

  public String getPushInitiatorUsername() {
    return "example-initiator";
  }

  public String getPushInitiatorPassword() {
    return "example-password";
  }

  public int getDevicePort() {
    return DEVICE_PORT;
  }

  public String getPayloadContentType() {
    return "text/plain";
  }

  public Map<String, String> getHeaders() {
    return null;
  }

  public byte[] getPayload() {
    return _text;
  }

  public long getPapTimeToLive() {
    return TIME_TO_LIVE;
  }

  public void ack() {
    System.out.println("ack " + _pushId);
    _acked = true;
    _outcome.countDown();
  }

  public void nack(Throwable t) {
    System.out.println("nack " + t.getClass().getName() + ": " + t.getMessage());
    _outcome.countDown();
  }
}
