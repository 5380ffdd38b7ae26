/*
 * Tests that drive PapTransport against an in-process HttpServer on the loopback address, which
 * plays the gateway. Each request the gateway gets is recorded in a queue and answered by whatever
 * GatewayReply is current. Pushes use RecordingMessage, whose ack and nack outcomes land in a
 * blocking queue that the tests poll with timeouts, so asynchronous results are awaited rather
 * than assumed. Notifications skip HTTP and go straight into the transport's listener through
 * deliverToListener. Tests may change _configuration before calling startTransport, because the
 * transport is built from it there, and stopGateway tears everything down after each test.
 */
package net.rim.papaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.rim.firefly.IOTimeoutException;
import net.rim.firefly.http.HttpRequest;
import net.rim.firefly.http.HttpResponse;
import net.rim.papaya.serializer.PapDeserializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives PapTransport as a caller does, with the gateway played by an HTTP server on 127.0.0.1.
 */
public class PapTransportTest {

  /**
   * Port 1 is only written into reliable pushes as the notify-to address. No test connects to it,
   * because notifications reach the listener through deliverToListener.
   */
  private static final String LISTENER_URL = "http://127.0.0.1:1/listener";
  /**
   * Carries the PAP 2.0 public identifier plus the wap-pap-ver internal subset. The validation
   * test builds its rejected reply by swapping 2.0 for 1.0 in this text.
   */
  private static final String DOCTYPE = "<?xml version=\"1.0\"?>\r\n<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 2.0//EN\""
      + " \"http://www.wapforum.org/DTD/pap_2.0.dtd\" [<?wap-pap-ver supported-versions=\"2.0\"?>]>\r\n";

  /** A request the gateway received. */
  private static class GatewayRequest {
    String _path;
    Headers _headers;
    String _body;
  }

  /**
   * Decides how the gateway answers a request. Any exception it throws makes the handler send a
   * bodiless 500.
   */
  private interface GatewayReply {
    void answer(HttpExchange exchange) throws Exception;
  }

  /**
   * Filled on the gateway's handler thread and drained on the test thread by receivedByGateway.
   */
  private final BlockingQueue<GatewayRequest> _gatewayRequests = new LinkedBlockingQueue<GatewayRequest>();
  /**
   * Replies that hang wait on this latch for at most 10 s. stopGateway counts it down first, so a
   * hung handler returns before the servers stop.
   */
  private final CountDownLatch _release = new CountDownLatch(1);
  /**
   * Issues id-1, id-2 and so on in call order. The tests expect one id per push, so a test's first
   * push is id-1 and _nextId.get() names the latest push.
   */
  private final AtomicInteger _nextId = new AtomicInteger();
  private final PapIdProvider _idProvider = () -> {
    String id = "id-" + _nextId.incrementAndGet();
    return () -> id;
  };
  /**
   * Volatile because the gateway's handler thread reads it while tests swap it. The default code
   * 1001 is what acks an unreliable push.
   */
  private volatile GatewayReply _reply = pushResponse(1001);
  private HttpServer _gateway;
  private PapTransportConfiguration _configuration;
  private PapTransport _transport;

  @Before
  public void startGateway() throws IOException {
    // Port 0 lets the system pick a free port; gateway(path) reads the port actually bound.
    _gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    _gateway.createContext("/", exchange -> {
      try {
        GatewayRequest request = new GatewayRequest();
        request._path = exchange.getRequestURI().getPath();
        request._headers = exchange.getRequestHeaders();
        request._body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        _gatewayRequests.add(request);
        // The request is queued before the reply runs, so a test can see a push arrive even while
        // its reply is still blocked.
        _reply.answer(exchange);
      } catch (Exception e) {
        exchange.sendResponseHeaders(500, -1);
      } finally {
        exchange.close();
      }
    });
    _gateway.start();
    // A fresh configuration per test keeps one test's timeouts or validation flag out of the next.
    _configuration = new PapTransportConfiguration();
    _configuration.setPapListenerURL(LISTENER_URL);
  }

  @After
  public void stopGateway() throws PapException {
    // Releasing blocked replies first lets the transport's in-flight exchanges finish, so stop is
    // not held up by a reply that would otherwise wait the full 10 s.
    _release.countDown();
    if (_transport != null) {
      _transport.stop();
    }
    _gateway.stop(0);
  }

  /**
   * Keeps the transport in a field so stopGateway can stop it even when an assertion fails.
   */
  private PapTransport startTransport() throws PapException {
    _transport = new PapTransport(_idProvider, _configuration);
    _transport.start();
    return _transport;
  }

  private URL gateway(String path) throws IOException {
    return new URL("http://127.0.0.1:" + _gateway.getAddress().getPort() + path);
  }

  /**
   * The exact body length is sent up front, and try-with-resources closes the response stream once
   * it is written.
   */
  private static GatewayReply reply(int status, String body) {
    return exchange -> {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(bytes);
      }
    };
  }

  /**
   * Builds a PAP push-response with the given result code and the description "d" plus that code,
   * wrapped in a 200 reply.
   */
  private static GatewayReply pushResponse(int code) {
    return reply(200, DOCTYPE + "<pap><push-response push-id=\"p\"><response-result code=\"" + code
        + "\" desc=\"d" + code + "\"/></push-response></pap>");
  }

  /**
   * A delivered result notification for device 2100000a on port 1942 (the %3A is the encoded
   * colon). Its push-id and code decide which push it settles and how.
   */
  private static String notification(String pushId, int code) {
    return DOCTYPE + "<pap><resultnotification-message push-id=\"" + pushId + "\" message-state=\"delivered\" code=\""
        + code + "\" desc=\"n" + code + "\"><address address-value=\"WAPPUSH=2100000a%3A1942/TYPE=USER@rim.net\"/>"
        + "</resultnotification-message></pap>";
  }

  /** Calls the listener as the caller's server does, and returns the completed response. */
  private HttpResponse deliverToListener(String body) {
    // Response completion is captured through the callback. The assertNotNull below requires the
    // listener to complete its response before receive returns.
    HttpRequest request = new HttpRequest();
    request.setBody(body.getBytes(StandardCharsets.UTF_8));
    AtomicReference<HttpResponse> completed = new AtomicReference<HttpResponse>();
    _transport.getListener().receive(request, new HttpResponse(completed::set));
    assertNotNull("the listener completes its response", completed.get());
    return completed.get();
  }

  private GatewayRequest receivedByGateway() throws InterruptedException {
    // A 10 s cap turns a push that never leaves into a test failure instead of a hang.
    GatewayRequest request = _gatewayRequests.poll(10, TimeUnit.SECONDS);
    assertNotNull("the gateway got a push", request);
    return request;
  }

  /** The JDK's own daemons, such as the HTTP keep-alive timer, are left out. */
  private static Set<Thread> liveThreads() {
    // Non-daemon threads only, so the before/after difference shows the threads the transport
    // started.
    Set<Thread> threads = new HashSet<Thread>();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!thread.isDaemon()) {
        threads.add(thread);
      }
    }
    return threads;
  }

  @Test
  public void startRunsClientAndTimerAndStopEndsThem() throws Exception {
    // The first push's outcome is awaited before the second snapshot, so the transport's worker
    // threads already exist when it is taken.
    Set<Thread> before = liveThreads();
    RecordingMessage msg = new RecordingMessage(60000);
    startTransport().pushMessage(msg, Arrays.asList(gateway("/pap")), PapTransport.Mode.UNRELIABLE);
    assertEquals("ack", msg.outcome());
    Set<Thread> started = liveThreads();
    started.removeAll(before);
    assertTrue("timer and HTTP worker run", started.size() >= 2);

    _transport.stop();
    // Each started thread gets up to 5 s to end after stop.
    for (Thread thread : started) {
      thread.join(5000);
      assertFalse(thread.getName() + " ended", thread.isAlive());
    }
  }

  @Test
  public void unreliablePushPostsPapDocumentAndAcksOn1001() throws Exception {
    RecordingMessage msg = new RecordingMessage(60000);
    // Of the two URLs, the gateway must receive the push at /ppg/pap first, so /other is not tried
    // before it.
    startTransport().pushMessage(msg, Arrays.asList(gateway("/other"), gateway("/ppg/pap")), PapTransport.Mode.UNRELIABLE);

    assertEquals("ack", msg.outcome());
    GatewayRequest request = receivedByGateway();
    assertEquals("/ppg/pap", request._path);
    // Basic credentials come from RecordingMessage's username and password, user and secret.
    assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)),
        request._headers.getFirst("Authorization"));
    assertTrue(request._headers.getFirst("Content-Type").startsWith("multipart/related; boundary=asdfghjklqweryuio"));
    assertEquals("100", request._headers.getFirst("X-Rim-Push-Dest-Port"));
    // id-1 is the first id the provider issues in this test.
    assertTrue(request._body.contains("<push-message push-id=\"id-1\" deliver-before-timestamp=\""));
    assertTrue(request._body.contains("address-value=\"WAPPUSH=2100000a%3A1942/TYPE=USER@rim.net\""));
    // The payload part comes last, just before the closing boundary.
    assertTrue(request._body.contains("Content-Type: text/plain\r\n\r\nhello\r\n--asdfghjklqweryuio--"));
    // An unreliable push asks for no result notification.
    assertFalse(request._body.contains("ppg-notify-requested-to"));
  }

  @Test
  public void failingPushTriesEveryDestinationBeforeTheFinalNack() throws Exception {
    // Every destination answers 2002, so none of them succeeds.
    _reply = pushResponse(2002);
    RecordingMessage msg = new RecordingMessage(60000);
    startTransport().pushMessage(msg, Arrays.asList(gateway("/a/pap"), gateway("/b/pap"), gateway("/c/pap")),
        PapTransport.Mode.UNRELIABLE);

    assertTrue(msg.outcome() instanceof DestinationException);
    Set<String> tried = new HashSet<String>();
    // A set is used because the order in which the three destinations are tried is not asserted.
    for (int i = 0; i < 3; i++) {
      tried.add(receivedByGateway()._path);
    }
    assertEquals(new HashSet<String>(Arrays.asList("/a/pap", "/b/pap", "/c/pap")), tried);
    // Waits 200 ms to show the message gets only the one nack.
    assertNull("one final nack", msg.nextOutcome(200));
  }

  @Test
  public void pushFailuresMapToExceptions() throws Exception {
    // Each row pairs a gateway reply with the exact exception class its nack must carry: a result
    // code, a badmessage-response, or a non-200 status.
    Object[][] cases = {
        {pushResponse(2007), DuplicateIdException.class},
        {pushResponse(4000), NetworkingException.class},
        {pushResponse(3000), PapException.class},
        {reply(200, DOCTYPE + "<pap><badmessage-response code=\"2000\"/></pap>"), PapMessageFormatException.class},
        {reply(503, "busy"), PapException.class},
    };
    // One transport serves every case. Each case's outcome is awaited before _reply changes, so
    // each reply answers its own push.
    startTransport();
    for (Object[] c : cases) {
      _reply = (GatewayReply) c[0];
      RecordingMessage msg = new RecordingMessage(60000);
      _transport.pushMessage(msg, Arrays.asList(gateway("/pap")), PapTransport.Mode.UNRELIABLE);
      assertSame(c[1], msg.outcome().getClass());
    }
  }

  @Test
  public void refusedConnectionAndTimeoutNackWithNetworkingException() throws Exception {
    // Binding a socket and closing it yields a port with nothing listening, so the connection is
    // refused.
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    // A 300 ms I/O timeout is far below the 10 s the hanging reply waits, so the second push times
    // out.
    _configuration.setIoTimeout(300);
    startTransport();

    RecordingMessage refused = new RecordingMessage(60000);
    _transport.pushMessage(refused, Arrays.asList(new URL("http://127.0.0.1:" + closedPort + "/pap")), PapTransport.Mode.UNRELIABLE);
    assertSame(NetworkingException.class, refused.outcome().getClass());

    _reply = exchange -> _release.await(10, TimeUnit.SECONDS);
    RecordingMessage timedOut = new RecordingMessage(60000);
    _transport.pushMessage(timedOut, Arrays.asList(gateway("/pap")), PapTransport.Mode.UNRELIABLE);
    Object outcome = timedOut.outcome();
    assertSame(NetworkingException.class, outcome.getClass());
    // The timeout shows up as the cause of the NetworkingException.
    assertSame(IOTimeoutException.class, ((Throwable) outcome).getCause().getClass());
  }

  @Test
  public void pushWithoutPapDestinationThrows() throws Exception {
    startTransport();
    List<List<URL>> invalid = new ArrayList<List<URL>>();
    // Both a null destination list and a list in which no URL qualifies must be rejected.
    invalid.add(null);
    invalid.add(Arrays.asList(gateway("/pap/other"), gateway("/papx")));
    for (List<URL> destinations : invalid) {
      try {
        _transport.pushMessage(new RecordingMessage(60000), destinations, PapTransport.Mode.UNRELIABLE);
        fail("PapException expected for " + destinations);
      } catch (PapException expected) {
        // Rejection is a PapException wrapping IllegalArgumentException.
        assertTrue(expected.getCause() instanceof IllegalArgumentException);
      }
    }
    // The queue is checked right away. Since the transport throws instead of sending, nothing
    // should ever arrive.
    assertTrue("nothing sent", _gatewayRequests.isEmpty());
  }

  @Test
  public void reliablePushRequestsNotificationAndWaitsForIt() throws Exception {
    RecordingMessage msg = new RecordingMessage(60000);
    startTransport().pushMessage(msg, Arrays.asList(gateway("/pap")), PapTransport.Mode.RELIABLE);
    // A reliable push names the listener URL as its notification address.
    assertTrue(receivedByGateway()._body.contains(" ppg-notify-requested-to=\"" + LISTENER_URL + "\""));
    // After stop, the 1001 reply has been handled, so its outcome, if there were one, would
    // already be queued.
    _transport.stop(); // waits until the 1001 reply has been handled
    assertNull("1001 does not ack a reliable push", msg.nextOutcome(0));

    // The listener still settles the push after the transport has stopped: code 1000 for id-1 acks
    // it.
    deliverToListener(notification("id-1", 1000));
    assertEquals("ack", msg.outcome());
  }

  @Test
  public void listenerAnswersNotificationAndAcks() throws Exception {
    RecordingMessage msg = new RecordingMessage(60000);
    startTransport().pushMessage(msg, Arrays.asList(gateway("/pap")), PapTransport.Mode.RELIABLE);

    // The listener answers with a 200 XML resultnotification-response. It echoes the
    // notification's push-id, code and address.
    HttpResponse response = deliverToListener(notification("id-1", 1000));
    assertEquals("ack", msg.outcome());
    assertEquals(200, response.getStatusCode());
    assertEquals("application/xml; charset=UTF-8", response.getHeaders().get("Content-Type"));
    String body = new String(response.getBody(), StandardCharsets.UTF_8);
    assertTrue(body, body.contains("<resultnotification-response push-id=\"id-1\" code=\"1000\""));
    assertTrue(body, body.contains("address-value=\"WAPPUSH=2100000a%3A1942"));
  }

  @Test
  public void notificationCodesNackTheTrackedPushOnce() throws Exception {
    // Result codes in a notification and the exception class each nack must carry.
    Object[][] cases = {
        {2002, DestinationException.class},
        {4000, NetworkingException.class},
        {4001, NetworkingException.class},
        {3000, PapException.class},
    };
    startTransport();
    for (Object[] c : cases) {
      RecordingMessage msg = new RecordingMessage(60000);
      _transport.pushMessage(msg, Arrays.asList(gateway("/pap")), PapTransport.Mode.RELIABLE);
      // The id issued for the push just made, since the provider counts from one.
      String pushId = "id-" + _nextId.get();
      deliverToListener(notification(pushId, (Integer) c[0]));
      assertSame(c[1], msg.outcome().getClass());

      // A second notification for an already settled push is still answered with 200, but it must
      // not reach the message again.
      assertEquals("a repeated notification still gets its answer", 200,
          deliverToListener(notification(pushId, 1000)).getStatusCode());
      assertNull("but no second outcome", msg.nextOutcome(0));
    }
  }

  @Test
  public void listenerAnswersOtherMessagesWithBadMessageResponse() throws Exception {
    startTransport();
    // A push-response is not a message the listener accepts, and the second body is truncated XML.
    // Each must get a badmessage-response.
    String[] bad = {
        DOCTYPE + "<pap><push-response push-id=\"p\"><response-result code=\"1001\"/></push-response></pap>",
        "<pap><resultnotification-message",
    };
    for (String body : bad) {
      HttpResponse response = deliverToListener(body);
      assertEquals(200, response.getStatusCode());
      // The answer is parsed with validation on, so it must also be valid PAP 2.0.
      PapDeserializer validating = new PapDeserializer(true);
      validating.deserialize(new ByteArrayInputStream(response.getBody()));
      assertEquals(PapConstants.PAP_BADMESSAGE_RESPONSE, validating.getPapMessageType());
      assertEquals(PapConstants.SC_BAD_REQUEST, validating.getStatusCode());
    }
  }

  @Test
  public void reliablePushWithoutNotificationExpires() throws Exception {
    // The long-lived push is tracked first, and the 1 ms push second.
    RecordingMessage longLived = new RecordingMessage(60000);
    startTransport().pushMessage(longLived, Arrays.asList(gateway("/pap")), PapTransport.Mode.RELIABLE);
    RecordingMessage msg = new RecordingMessage(1);
    _transport.pushMessage(msg, Arrays.asList(gateway("/pap")), PapTransport.Mode.RELIABLE);

    // The short push must still expire within 15 s although an earlier, longer-lived push is
    // tracked ahead of it. The longer one stays pending.
    assertSame("expires behind a longer-lived push", ExpiredPushException.class, msg.nextOutcome(15000).getClass());
    assertNull(longLived.nextOutcome(0));
    // id-2 is the expired push; a notification arriving after expiry produces no further outcome.
    deliverToListener(notification("id-2", 1000));
    assertNull("a late notification changes nothing", msg.nextOutcome(0));
  }

  @Test
  public void validationRejectsRepliesThatAreNotPap2() throws Exception {
    // With validation on, a reply declaring PAP 1.0 and a reply without any DOCTYPE both nack with
    // PapMessageFormatException. A proper 2.0 reply still acks.
    _configuration.setPapValidation(true);
    startTransport();
    String[] invalid = {
        DOCTYPE.replace("2.0//EN", "1.0//EN") + "<pap><push-response push-id=\"p\"><response-result code=\"1001\"/></push-response></pap>",
        "<pap><push-response push-id=\"p\"><response-result code=\"1001\"/></push-response></pap>",
    };
    for (String body : invalid) {
      _reply = reply(200, body);
      RecordingMessage msg = new RecordingMessage(60000);
      _transport.pushMessage(msg, Arrays.asList(gateway("/pap")), PapTransport.Mode.UNRELIABLE);
      assertSame(body, PapMessageFormatException.class, msg.outcome().getClass());
    }
    _reply = pushResponse(1001);
    RecordingMessage valid = new RecordingMessage(60000);
    _transport.pushMessage(valid, Arrays.asList(gateway("/pap")), PapTransport.Mode.UNRELIABLE);
    assertEquals("ack", valid.outcome());
  }

  @Test
  public void stopWaitsNoLongerThanTheShutdownTimeout() throws Exception {
    // A 300 ms shutdown limit against a reply that hangs up to 10 s.
    _configuration.setTransportShutdownTimeout(300);
    _reply = exchange -> _release.await(10, TimeUnit.SECONDS);
    startTransport().pushMessage(new RecordingMessage(60000), Arrays.asList(gateway("/pap")), PapTransport.Mode.UNRELIABLE);
    // Waiting for the request to arrive makes sure the push is in flight when stop is called.
    receivedByGateway();

    long start = System.currentTimeMillis();
    _transport.stop();
    long took = System.currentTimeMillis() - start;
    // 250 ms leaves timer slack below the 300 ms limit. Anything near the 10 s hang would exceed
    // 5000.
    assertTrue("stop took " + took + " ms", took >= 250 && took < 5000);
  }

  /** The test's own push message; it records each outcome: "ack" or the nack's exception. */
  private static class RecordingMessage implements PapPushMessage {
    /**
     * Unbounded, so ack and nack never block the transport's thread.
     */
    private final BlockingQueue<Object> _outcomes = new LinkedBlockingQueue<Object>();
    private final long _timeToLive;

    RecordingMessage(long timeToLive) {
      _timeToLive = timeToLive;
    }

    /**
     * Waits up to 10 s and fails the test if no outcome arrives.
     */
    Object outcome() throws InterruptedException {
      Object outcome = nextOutcome(10000);
      assertNotNull("an outcome", outcome);
      return outcome;
    }

    /**
     * Returns null on timeout, which tests use to prove that no further outcome came.
     */
    Object nextOutcome(long waitMillis) throws InterruptedException {
      return _outcomes.poll(waitMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * These fixed values are the ones the assertions look for: PIN 2100000a, credentials user and
     * secret, device port 100 and payload hello.
     */
    public String getDestinationAddress() {
      return "2100000a";
    }

    public String getPushInitiatorUsername() {
      return "user";
    }

    public String getPushInitiatorPassword() {
      return "secret";
    }

    public int getDevicePort() {
      return 100;
    }

    public String getPayloadContentType() {
      return "text/plain";
    }

    public Map<String, String> getHeaders() {
      return null;
    }

    public byte[] getPayload() {
      return "hello".getBytes(StandardCharsets.UTF_8);
    }

    public long getPapTimeToLive() {
      return _timeToLive;
    }

    public void ack() {
      _outcomes.add("ack");
    }

    public void nack(Throwable t) {
      _outcomes.add(t);
    }
  }
}
