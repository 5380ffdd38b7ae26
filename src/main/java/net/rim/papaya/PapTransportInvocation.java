/*
 * Sends one PAP push message to a push gateway by HTTP POST and turns the outcome into an ack, a
 * nack or a retry. The HTTP client calls getHttpRequest, which serializes the message into the
 * request through the inner HttpContentOutputStream, and receiveHttpResponse, which parses the
 * reply with the shared deserializer and maps PAP status codes to exceptions. Failures reported to
 * onError either nack the message once the destination list is empty, or pop the next URL and send
 * a new call with this same object as handler. For reliable messages the shared expiry map, keyed
 * by message ID, decides whether a retry or a final nack may still happen.
 */
package net.rim.papaya;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.rim.firefly.ConnectionTimeoutException;
import net.rim.firefly.IOTimeoutException;
import net.rim.firefly.http.HttpCall;
import net.rim.firefly.http.HttpClient;
import net.rim.firefly.http.HttpClientHandler;
import net.rim.firefly.http.HttpMethod;
import net.rim.firefly.http.HttpRequest;
import net.rim.firefly.http.HttpResponse;
import net.rim.firefly.http.authentication.HttpCredentialsProvider;
import net.rim.firefly.http.authentication.SimpleHttpCredentialsProvider;
import net.rim.papaya.serializer.ContentOutputStream;
import net.rim.papaya.serializer.PapDeserializer;
import net.rim.papaya.serializer.PapSerializer;

/**
 * The transport invocation class for PPG to client PAP invocation
 * 
 */
public class PapTransportInvocation implements HttpClientHandler
{
    public final static byte TRANSPORT_ACK_METHOD = 0;
    /**
     * The deserializer keeps the result of its last parse, so deserializePushResponse reads
     * status, PIN and push ID through its getters right after calling deserialize on the same
     * body.
     */
    private final PapSerializer _papSerializer;
    private final PapDeserializer _papDeserializer;
    private final PapPushMessage _msg;
    private final PapMessageID _msgid;
    /**
     * Gateways still left to try; onError removes them from the front, and an empty list marks the
     * failing attempt as the last one.
     */
    private final List<URL> _destinations;
    /**
     * For a reliable message, an entry under its ID means no final outcome has been delivered yet;
     * onError consults it before retrying or nacking.
     */
    private final Map<String, ExpirablePapPush> _expiryMap; // map of Strings
                                                          // (message's ID)
                                                          // to ExpirablePapPush
                                                          // objects
    private final HttpClient _httpClient;
    /**
     * When false, a PAP 1001 reply acks at once and the expiry map is never read; when true, no
     * ack is sent from this class.
     */
    private final boolean _reliable;

    /**
     * The list and map are kept as the very objects passed in, so removals made in onError are
     * seen by the caller and by every invocation sharing the map.
     */
    public PapTransportInvocation(PapPushMessage ppm, PapMessageID msgid,
            List<URL> destinations, boolean reliable,
            PapSerializer papSerializer, PapDeserializer papDeserializer,
            Map<String, ExpirablePapPush> expiryMap, HttpClient httpClient)
    {
        _papSerializer = papSerializer;
        _papDeserializer = papDeserializer;
        _msg = ppm;
        _msgid = msgid;
        _destinations = destinations;
        _expiryMap = expiryMap;
        _httpClient = httpClient;
        _reliable = reliable;
    }

    /**
     * @see net.rim.firefly.http.HttpClientHandler#getHttpRequest(HttpRequest)
     */
    public void getHttpRequest(HttpRequest httpRequest) throws Exception
    {
        // POST carries the serialized PAP document as the request body, which serializePushMessage
        // fills in.
        httpRequest.setMethod(HttpMethod.POST);
        serializePushMessage(httpRequest);
    }

    /**
     * @see net.rim.firefly.http.HttpClientHandler#receiveHttpResponse(HttpResponse)
     */
    public void receiveHttpResponse(HttpResponse httpResponse) throws Exception
    {
        final int httpStatus = httpResponse.getStatusCode();
        final String httpStatusDescription = httpResponse
                .getStatusDescription();
        // Integer division accepts the whole 2xx range, e.g. 200 / 100 and 204 / 100 both give 2;
        // any other status raises PapException with the destination address and the HTTP reason
        // text.
        if (httpStatus / 100 == 2)
        {
            // A 2xx reply can still fail, because deserializePushResponse throws for every PAP
            // status other than 1001.
            deserializePushResponse(httpResponse.getBody());
        }
        else if (httpStatus == 503)
        {
            throw new PapException("PAP peer (" + _msg.getDestinationAddress()
                    + ") returned an invalid response: "
                    + httpStatusDescription);
        }
        else
        {
            throw new PapException("PAP peer (" + _msg.getDestinationAddress()
                    + ") returned an invalid response: "
                    + httpStatusDescription);
        }
    }

    /**
     * @see net.rim.firefly.http.HttpClientHandler#onError(Throwable)
     */
    public void onError(Throwable t)
    {
        // network failures and timeouts become NetworkingException,
        // anything else is wrapped as PapException
        if (!(t instanceof PapException))
        {
            // A PapException is left as is, so its status code and text reach nack unchanged.
            if (t instanceof IOException
                    || t instanceof ConnectionTimeoutException
                    || t instanceof IOTimeoutException)
            {
                t = new NetworkingException(t);
            }
            else
            {
                t = new PapException(t);
            }
        }
        // No gateway remains, so this failure is the final result for the message.
        if (_destinations.isEmpty())
        {
            boolean shouldSendNack = true;

            if (_reliable)
            {
                // remove both tests and claims the entry: if it was already removed, null comes
                // back and this path sends no nack.
                if (_expiryMap.remove(_msgid.getID()) == null)
                {
                    // this message is no longer tracked, it has already
                    // been handled
                    shouldSendNack = false;
                }
            }
            if (shouldSendNack)
            {
                // we have received a final result
                _msg.nack(t);
            }
        }
        else
        {
            boolean shouldResume = true;
            if (_reliable)
            {
                // The lookup and the refreshed entry happen under the map's lock, so they act as
                // one step relative to other code that locks the same map.
                synchronized (_expiryMap)
                {
                    // Have we already expired from the queue? If so, don't
                    // retry
                    if (_expiryMap.get(_msgid.getID()) != null)
                    {
                        // Still in the queue, update the last dispatch time
                        _expiryMap.put(_msgid.getID(), new ExpirablePapPush(
                                _msg));
                    }
                    else
                    {
                        // Expired already
                        shouldResume = false;
                    }
                }
            }
            // Each retry pops the head of the list and reuses this object as handler, so the next
            // failure returns here with one URL fewer; with two URLs left, two more failures try
            // both and a third one nacks.
            if (shouldResume)
            {
                // there are more PPGs to try out
                URL ppgAddress = _destinations.remove(0);
                HttpCall call = _httpClient.createHttpCall(ppgAddress, this);
                // Each new call gets its own provider, built from the push initiator's username
                // and password on the message.
                HttpCredentialsProvider cp = new SimpleHttpCredentialsProvider(
                        _msg.getPushInitiatorUsername(), _msg
                                .getPushInitiatorPassword());
                call.setCredentialsProvider(cp);
                call.send();
            }
        }
    }

    private void serializePushMessage(HttpRequest msg) throws PapException
    {
        // Expiry is 30 000 ms after the current time, e.g. a current time of 1 000 000 ms gives 1
        // 030 000.
        long expiryTime = overflowSafeAdd(getCurrentTime(), 1000 * 30);
        int deliveryMode = TRANSPORT_ACK_METHOD;

        try
        {
            // Headers go straight onto the request, while body bytes collect in a buffer until
            // flush.
            HttpContentOutputStream cos = new HttpContentOutputStream(msg);
            _papSerializer.serializePushMsg(_msg.getDestinationAddress(), _msg
                    .getDevicePort(), _msg.getPayloadContentType(), _msgid
                    .getID(), deliveryMode, expiryTime, _msg.getPayload(), _msg
                    .getHeaders(), cos);
            // Without flush the buffered body never reaches the request, which would then go out
            // without the PAP document.
            cos.flush();
        }
        catch (IOException e)
        {
            throw new PapException(e);
        }
    }

    /**
     * Both arguments must be positive; the asserts check this only when assertions are enabled.
     */
    private long overflowSafeAdd(long value, int addend)
    {
        // make sure the addend is a small number
        assert value > 0;
        assert addend > 0;
        // Comparing against Long.MAX_VALUE - addend keeps the test itself from overflowing, since
        // subtracting a positive int from Long.MAX_VALUE cannot wrap.
        if (value < Long.MAX_VALUE - addend)
        {
            return value + addend;
        }
        else
        {
            return Integer.MAX_VALUE;
        }
    }

    private void deserializePushResponse(byte[] httpBody) throws PapException
    {
        final InputStream is = new ByteArrayInputStream(httpBody);
        _papDeserializer.deserialize(is);

        int papMsgType = _papDeserializer.getPapMessageType();
        if (papMsgType != PapConstants.PAP_PUSH_RESPONSE)
        {
            // Any other type, such as 5 for a badmessage-response or -1 when no known element
            // appeared, is rejected with the type as text.
            throw new PapMessageFormatException("Unexpected PAP push response type: " + papMsgType, String
                    .valueOf(papMsgType));
        }

        int papStatus = _papDeserializer.getStatusCode();
        // Only 1001 returns normally; every other code throws an exception whose text includes the
        // device PIN, which is null when no usable address element was parsed.
        switch (papStatus)
        {
        case PapConstants.SC_ADDRESS_ERROR:
            throw new DestinationException(_papDeserializer.getStatusCode(),
                    _papDeserializer.getStatusDescription()
                            + ": PAP destination not found: "
                            + _papDeserializer.getDevicePIN());

        case PapConstants.SC_DUPLICATE_PUSH_ID:
            throw new DuplicateIdException(_papDeserializer.getStatusCode(),
                    _papDeserializer.getStatusDescription()
                            + ": PAP duplicate request ID: "
                            + _papDeserializer.getPushID()
                            + ": PAP destination: "
                            + _papDeserializer.getDevicePIN());

        case PapConstants.SC_SERVICE_FAILURE:
            throw new NetworkingException(_papDeserializer.getStatusCode(),
                    _papDeserializer.getStatusDescription()
                            + ": PAP destination: "
                            + _papDeserializer.getDevicePIN());

        case PapConstants.SC_ACCEPTED_FOR_PROCESSING:
            // ack the message by delivery mode
            if (!_reliable)
            {
                // Reliable messages skip this ack, and this method leaves the expiry map untouched
                // for them.
                _msg.ack();
            }
            break;
        // Also reached with -1 when the reply carried no code attribute.
        default:
            throw new PapException(_papDeserializer.getStatusCode(),
                    _papDeserializer.getStatusDescription()
                            + ": PAP destination: "
                            + _papDeserializer.getDevicePIN());
        }
    }

    /**
     * Returns the same millisecond count as the new Date; passing it through a Calendar does not
     * change the epoch value.
     */
    private long getCurrentTime()
    {
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);
        return calendar.getTimeInMillis();
    }

    private static class HttpContentOutputStream implements ContentOutputStream
    {
        private static final int INITIAL_MSG_BUFF_SIZE = 128;
        private HttpRequest _httpRequest;
        /**
         * Holds the whole body in memory, growing as needed from 128 bytes.
         */
        private ByteArrayOutputStream _bodyBuffer;

        public HttpContentOutputStream(HttpRequest httpRequest)
        {
            _httpRequest = httpRequest;
            _bodyBuffer = new ByteArrayOutputStream(INITIAL_MSG_BUFF_SIZE);
        }

        public void setHeader(String name, String value)
        {
            _httpRequest.setHeader(name, value);
        }

        public void flush()
        {
            // Copies the buffer as it stands; bytes written later reach the request only if flush
            // is called again.
            _httpRequest.setBody(_bodyBuffer.toByteArray());
        }

        public OutputStream getOutputStream()
        {
            return _bodyBuffer;
        }
    }
}
