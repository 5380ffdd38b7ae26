/*
 * Sends PAP push messages over HTTP and receives the result notifications sent back. pushMessage
 * filters and shuffles the destination URLs, takes a new push ID, and sends an HTTP call to the
 * first URL through a PapTransportInvocation that also gets the remaining URLs; in RELIABLE mode
 * the message is first recorded in an expiry map keyed by push ID. The listener servlet removes
 * that entry when a notification arrives and calls ack or nack based on the reported status code,
 * while a timer task nacks entries whose time to live has passed. start schedules that task and
 * starts the HTTP client; stop cancels the timer and stops the client.
 */
package net.rim.papaya;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.rim.firefly.http.HttpCall;
import net.rim.firefly.http.HttpClient;
import net.rim.firefly.http.HttpClientConfiguration;
import net.rim.firefly.http.HttpRequest;
import net.rim.firefly.http.HttpResponse;
import net.rim.firefly.http.HttpServlet;
import net.rim.firefly.http.authentication.HttpCredentialsProvider;
import net.rim.firefly.http.authentication.SimpleHttpCredentialsProvider;
import net.rim.papaya.serializer.ContentOutputStream;
import net.rim.papaya.serializer.PapDeserializer;
import net.rim.papaya.serializer.PapSerializer;
import net.rim.papaya.serializer.format.BadMsgTemplateFormat;
import net.rim.papaya.serializer.format.MulticastPushMsgTemplateFormat;
import net.rim.papaya.serializer.format.NotifyRespTemplateFormat;
import net.rim.papaya.serializer.format.SinglecastPushMsgTemplateFormat;
import net.rim.papaya.serializer.format.WAPAddressTemplateFormat;

public class PapTransport {
	
  /**
   * RELIABLE uses the template carrying the listener URL and tracks the push in the expiry map;
   * UNRELIABLE, or a null mode, uses the template without it and is never entered in the map.
   */
  public enum Mode {RELIABLE, UNRELIABLE}

  /**
   * Delay and period of the expiry task in milliseconds, so a push can be nacked up to about 10
   * seconds after its deadline.
   */
  private static final int EXPIRE_POLL_INTERVAL = 10000;

  /**
   * Only destination URLs whose path ends with this are kept: a path of /ppg/pap passes, while
   * /pap/ or /push are dropped.
   */
  private static final String PAP_URI = "/pap";
  private final String _singlecastNotifiabledMessageTemplateFormat;
  private final String _singlecastNonNotifiabledMessageTemplateFormat;
  private final String _multicastMessageTemplateFormat;
  private final String _notifyRespTemplateFormat;
  private final String _badMessageTemplateFormat;
  private final String _wapAddressTemplateFormat;
  /**
   * Pending reliable pushes keyed by push ID, shared by pushMessage, each PapTransportInvocation,
   * the listener and the expiry task; single calls are synchronized, but iteration has to hold the
   * map's lock, as removeAllExpired does.
   */
  private final Map<String, ExpirablePapPush> _expiryMap = Collections.synchronizedMap(new LinkedHashMap<String, ExpirablePapPush>());
	private final Timer _expiryTimer;
  private final HttpClient _httpClient;
  private final PapIdProvider _idProvider;
  private final PapTransportConfiguration _configuration;

	private final PapListener _papListener = new PapListener();

  public PapTransport(PapIdProvider idProvider) {
    this(idProvider, new PapTransportConfiguration());
  }

  public PapTransport(PapIdProvider idProvider, PapTransportConfiguration configuration) {
    _idProvider = idProvider;
    _configuration = configuration;
    _singlecastNotifiabledMessageTemplateFormat = new SinglecastPushMsgTemplateFormat(_configuration.getPapListenerURL()).getFormatString(); // Carries the listener URL so that result notifications can be delivered
    _singlecastNonNotifiabledMessageTemplateFormat = new SinglecastPushMsgTemplateFormat().getFormatString();
    _multicastMessageTemplateFormat = new MulticastPushMsgTemplateFormat(_configuration.getPapListenerURL()).getFormatString();
    _notifyRespTemplateFormat = new NotifyRespTemplateFormat().getFormatString();
    _badMessageTemplateFormat = new BadMsgTemplateFormat().getFormatString();
    _wapAddressTemplateFormat = new WAPAddressTemplateFormat().getFormatString();

    // The one-argument Timer constructor makes a non-daemon thread, which keeps the JVM running
    // until stop cancels it.
    _expiryTimer = new Timer("Expirable PAP Message Timer");
    HttpClientConfiguration hcc = new HttpClientConfiguration(_configuration);
    _httpClient = new HttpClient(hcc);
  }

  public void start() throws PapException {
   // The first check runs 10 seconds after start, then every 10 seconds; a cancelled Timer cannot
   // be scheduled again, so calling start after stop throws IllegalStateException instead of
   // restarting.
   _expiryTimer.schedule(new ExpiryTask(), EXPIRE_POLL_INTERVAL, EXPIRE_POLL_INTERVAL);
    try {
      _httpClient.start();
    } catch (IOException e) {
      throw new PapException(e);
    }
  }

  public void stop() throws PapException {
    if (_expiryTimer != null) {
      //Stop the timer but allow the existing task to finish
      _expiryTimer.cancel();
    }
    if (_httpClient != null) {
      // The configured shutdown timeout (40000 by default) is handed to the HTTP client.
      _httpClient.stop(_configuration.getTransportShutdownTimeout());
    }
  }

  /**
   * Returns the one listener instance shared by all pushes; RELIABLE pushes are acked or nacked
   * early only if notifications reach this servlet, otherwise they are nacked when they expire.
   */
  public HttpServlet getListener() {
    return _papListener;
  }

  public void pushMessage(PapPushMessage msg, List<URL> destinations, Mode mode)
      throws PapException {
    // Works on a new list, so the caller's list is left unchanged, and no push ID is taken if
    // validation throws.
    List<URL> validatedDestinations = validateDestinations(destinations);

    boolean reliable = Mode.RELIABLE.equals(mode);

    String format = _singlecastNonNotifiabledMessageTemplateFormat;
    if (reliable) {
      format = _singlecastNotifiabledMessageTemplateFormat;
    }
    // A new serializer and deserializer are built for each push, so concurrent pushes share no
    // parsing state.
    PapSerializer serializer = new PapSerializer(format, _multicastMessageTemplateFormat,
        _badMessageTemplateFormat, _notifyRespTemplateFormat, _wapAddressTemplateFormat);
    PapDeserializer deserializer = new PapDeserializer(_configuration.isPapValidation());

    PapMessageID msgId = _idProvider.next();
    if (reliable) {
      // The entry is added before the call is sent, so a fast notification can still find it; the
      // deadline starts now, not when delivery begins.
      _expiryMap.put(msgId.getID(), new ExpirablePapPush(msg));
    }

    // The list is already shuffled, so index 0 is a random qualifying destination; the remaining
    // URLs, possibly none, go to the invocation.
    URL ppgAddress = validatedDestinations.remove(0);
    PapTransportInvocation papInvocation = new PapTransportInvocation(msg, msgId, validatedDestinations, reliable, serializer, deserializer,
            _expiryMap, _httpClient);
    HttpCall call = _httpClient.createHttpCall(ppgAddress, papInvocation);
    // Credentials come from each message, so different pushes may authenticate as different
    // initiators.
    HttpCredentialsProvider cp = new SimpleHttpCredentialsProvider(msg.getPushInitiatorUsername(), msg.getPushInitiatorPassword());
    call.setCredentialsProvider(cp);
    call.send();
  }

  /**
   * A null list, or one with no URL ending in /pap, gives a PapException wrapping
   * IllegalArgumentException, and a null element throws NullPointerException. For example, [a/pap,
   * b/push, c/pap] yields a/pap and c/pap in random order.
   */
  private List<URL> validateDestinations(List<URL> ppgDestinations) throws PapException {
    List<URL> result = new ArrayList<URL>();
    if (ppgDestinations == null) {
      throw new PapException(new IllegalArgumentException());
    }

    for (URL url : ppgDestinations) {
      if (url.getPath().endsWith(PAP_URI)) {
        result.add(url);
      }
    }
    if (result.isEmpty()) {
      throw new PapException(new IllegalArgumentException());
    }
    Collections.shuffle(result);
    return result;

  }

  /**
   * Scans the whole map while holding its lock, as iterating a synchronized map requires, and
   * removes entries through the iterator; the messages are returned so nack runs after the lock is
   * released.
   */
  private List<PapPushMessage> removeAllExpired() {
    List<PapPushMessage> expiredList = new ArrayList<PapPushMessage>();
    synchronized (_expiryMap) {
      Iterator<Map.Entry<String, ExpirablePapPush>> eIter = _expiryMap.entrySet().iterator();
      while (eIter.hasNext()) {
        ExpirablePapPush next = eIter.next().getValue();
        if (next.isExpired()) {
          eIter.remove();
          expiredList.add(next.getPapPushMessage());
        }
      }
    }
    return expiredList;
  }

  /**
   * Runs on the timer thread, so nack is called there and not on any pushing thread.
   */
  private class ExpiryTask extends TimerTask {
    @Override
		public void run() {
      List<PapPushMessage> list = removeAllExpired();
      for (PapPushMessage msg : list) {
        msg.nack(new ExpiredPushException("Pap Push expired"));
      }
    }
  }

  /**
   * Handles each notification request: it parses the request, settles the tracked push and replies
   * with a notify response. A format error gets a PAP bad-message reply, and any other failure
   * gets a bare HTTP 500.
   */
  private class PapListener implements HttpServlet {
    public void receive(HttpRequest httpRequest, HttpResponse httpResponse) {
        // Only the notify-response and bad-message outputs of this serializer are used here.
        PapSerializer serializer =
              new PapSerializer(_singlecastNotifiabledMessageTemplateFormat,
                  _multicastMessageTemplateFormat, _badMessageTemplateFormat,
                  _notifyRespTemplateFormat, _wapAddressTemplateFormat);
        try {
            PapDeserializer deserializer = new PapDeserializer(_configuration.isPapValidation());
            readRequest(httpRequest.getBody(), deserializer);
            // The push is settled before the reply is written, so its ack or nack still happens if
            // writing the response fails afterwards.
            processDeliveryStatus(deserializer);
            String pushID = deserializer.getPushID();
            String devicePin = deserializer.getDevicePIN();
            HttpServletContentOutputStream cos = new HttpServletContentOutputStream(httpResponse);
            serializer.serializeNotifyResponse(devicePin, pushID, cos);
            cos.close();
        } catch(PapMessageFormatException e) {
            int code = PapConstants.SC_BAD_REQUEST;
            String desc = e.getMessage();
            String badFragment = e.getBadFragment();
            HttpServletContentOutputStream cos = new HttpServletContentOutputStream(httpResponse);
            try {
               serializer.serializeBadMessageResponse(code, desc, badFragment, cos);
               cos.close();
            } catch(PapException pe) {
               // Bad message response could not be written, answer with 500
               httpResponse.setStatusCode(500);
               httpResponse.setStatusDescription("Internal Server Error");
               httpResponse.setBody(String.valueOf(e.getMessage()).getBytes());
               httpResponse.complete();
            }
        } catch(Throwable t) {
            // Any other failure is answered with 500
            httpResponse.setStatusCode(500);
            httpResponse.setStatusDescription("Internal Server Error");
            // The body is the exception message, or the text "null" when there is none.
            httpResponse.setBody(String.valueOf(t.getMessage()).getBytes());
            httpResponse.complete();
        }
    }

    public void onError(Throwable t) {
      // Errors are ignored
    }

    /**
     * Removing the entry means each push is settled only once across this method and the expiry
     * task; an unknown or already expired ID finds nothing and is ignored, yet the notification is
     * still answered normally. For example, status 4001 gives a NetworkingException nack.
     */
    private void processDeliveryStatus(PapDeserializer deserializer) {
        ExpirablePapPush expirablePapPush = _expiryMap.remove(deserializer.getPushID());
        if (expirablePapPush != null) {
            PapPushMessage msg = expirablePapPush.getPapPushMessage();
            switch(deserializer.getStatusCode()) {
                case PapConstants.SC_OK:
                    msg.ack();
                    break;
                case PapConstants.SC_ADDRESS_ERROR:
                    msg.nack(new DestinationException(deserializer.getStatusCode(), deserializer.getStatusDescription()));
                    break;
                case PapConstants.SC_SERVICE_FAILURE:
                case PapConstants.SC_SERVICE_UNAVAILABLE:
                    msg.nack(new NetworkingException(deserializer.getStatusCode(), deserializer.getStatusDescription()));
                    break;
                default:
                    msg.nack(new PapException(deserializer.getStatusCode(), deserializer.getStatusDescription()));
            }
        }
    }

    private void readRequest(byte[] requestBody, PapDeserializer deserializer) throws PapException {
        InputStream is = new ByteArrayInputStream(requestBody);
        deserializer.deserialize(is);

        //Do validations for the deserialized request
        int papMsgType = deserializer.getPapMessageType();
        if(papMsgType != PapConstants.PAP_NOTIFICATION_MESSAGE) {
            // The fragment is the type number as text, such as "2" for a push-response.
            throw new PapMessageFormatException("Unexpected PAP push response type: " + papMsgType, String.valueOf(papMsgType));
        }
    }

    /**
     * Buffers the serializer's output in memory while sending headers straight to the response;
     * close then sends status 200 with the buffered bytes, so it has to be called once, after all
     * writing is done.
     */
    private class HttpServletContentOutputStream implements ContentOutputStream {
        private final ByteArrayOutputStream _contentBuff;
        private final HttpResponse _response;

        public HttpServletContentOutputStream(HttpResponse response) {
          _response = response;
          _contentBuff = new ByteArrayOutputStream();
        }

        public void setHeader(String name, String value) {
          _response.setHeader(name, value);
        }

        public OutputStream getOutputStream() {
          return _contentBuff;
        }

        public void close() {
          _response.setStatusCode(200);
          _response.setStatusDescription("Ok");
          _response.setBody(_contentBuff.toByteArray());
          _response.complete();
        }
      }

    }
}
