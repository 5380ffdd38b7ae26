/*
 * Builds PAP messages from prebuilt templates and writes them to a ContentOutputStream: multipart
 * push messages, and plain XML notify and bad-message responses. Each public serialize method does
 * the same steps. It sets the connection headers, resets one of the shared Template objects,
 * attaches the connection's output stream, inserts values in the order the template's placeholders
 * appear, and then flushes. Templates and the date formatter are instance state reused by every
 * call, so one serializer builds one message of each kind at a time. Strings going into XML are
 * escaped, and strings going into MIME header lines lose their line breaks.
 */
package net.rim.papaya.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import net.rim.papaya.PapException;
import net.rim.papaya.serializer.format.PapTemplateFormat;

/**
 * PapSerializer is used to serialized PAP push messages and PAP responses.
 */
public class PapSerializer
{
    /** Delimiter used between sequence numbers. */
    public static final String                  SEQ_NUMBER_DELIM         = ".";

    /**
     * The default character set used when sending PAP responses.
     */
    private static final String                 DEFAULT_CHARSET          = "UTF-8";

    /** Content type header content including PAP content type and character set
     * parameter.
     */
    private static final String                 PAP_CONTENT_TYPE_AND_CHARSET = "application/xml; charset="
                                                                          + DEFAULT_CHARSET;

    /** Multipart content type starting prefix. */
    private static final String                 MULTIPART_CONTENT_TYPE_PREFIX = "multipart/related; boundary=";
    /** Multipart content type ending suffix. Contains type parameter.
     * Boundary value must be inserted between prefix and suffix. */
    private static final String                 MULTIPART_CONTENT_TYPE_SUFFIX = "; type=\"application/xml\"";

    /** The delimiter used to separate header names and values in the headers. */
    private static final String                 HEADER_PART_SEP          = ": ";

    /** Header carrying the destination port of the device. */
    private static final String                 PUSH_DEST_PORT_HEADER    = "X-Rim-Push-Dest-Port";

    /**
     * Set on every outgoing connection. It is also dropped from caller-supplied push headers,
     * because the payload part's template writes its own Content-Type line right after the custom
     * headers.
     */
    private static final String                 CONTENT_TYPE_HEADER      = "Content-Type";

    /** Represents an empty string. */
    private static final String                 EMPTY_STRING             = "";

    ///////////////////////////////// acknowledgement method values /////////
    /** Represents an application acknowledgement method. */
    private static final byte                   APPLICATION_ACK_METHOD   = 1;

    /**
     * Each template is built once in the constructor and reused for every message of its kind. Its
     * getter resets it first, which clears the previous message's buffer, parameter index and
     * stream.
     */
    private Template                            _notifyResTemplate;
    private Template                            _badMsgTemplate;
    private Template                            _singlecastPushMsgTemplate;
    private Template                            _multicastPushMsgTemplate;
    private Template                            _wapAddressTemplate;
    /**
     * Shared by every expiry conversion; its pattern and time zone are fixed in the constructor.
     */
    private SimpleDateFormat                    _papDateFormatter;

    /**
     * Creates an instance of a push message serializer from the given PAP
     * template format strings.
     * 
     * @param papPushTemplate
     *            the PAP template to send PAP push messages.
     * @param papMulticastPushTemplate
     *            the PAP template to send PAP multicast push messages.
     * @param badRequestTemplate
     *            the PAP template to send bad message response messages.
     * @param notifyResponseTemplate
     *            the PAP template used to send notify response messages.
     * @param waptAddressTemplate
     *            the PAP template to send PAP WAP address information.
     */
    public PapSerializer(String papPushTemplate,
                         String papMulticastPushTemplate,
                         String badRequestTemplate,
                         String notifyResponseTemplate,
                         String waptAddressTemplate)
    {
        // Each format string is split on the placeholder here. Its placeholders must appear in the
        // same order as the insertParameter calls of the method that fills that template, or
        // values land in the wrong slots.
        _singlecastPushMsgTemplate = Template.createTemplate(papPushTemplate,
                                                             PapTemplateFormat.TEMPLATE_PARAMETER);
        _multicastPushMsgTemplate = Template.createTemplate(papMulticastPushTemplate,
                                                             PapTemplateFormat.TEMPLATE_PARAMETER);
        _badMsgTemplate = Template.createTemplate(badRequestTemplate,
                                                  PapTemplateFormat.TEMPLATE_PARAMETER);
        _notifyResTemplate = Template.createTemplate(notifyResponseTemplate,
                                                     PapTemplateFormat.TEMPLATE_PARAMETER);
        _wapAddressTemplate = Template.createTemplate(waptAddressTemplate,
                                                      PapTemplateFormat.TEMPLATE_PARAMETER);

        // generate paramterized timestamps for UTC ('Z') time zone
        _papDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Formats in GMT so the literal 'Z' suffix is true; for example, 0 ms formats as
        // 1970-01-01T00:00:00Z.
        _papDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Writes out the information that will create the PAP push message. Push
     * type headers may be specified.
     * 
     * @param devicePIN
     *            the PIN of the device to send to.
     * @param devicePort
     *            the port the device is listening on, sent in the
     *            X-Rim-Push-Dest-Port header.
     * @param payloadContentType
     *            the content type of the payload.
     * @param pushID
     *            the push ID to send to the device.
     * @param ackMethod
     *            the acknowledgement method being used to send the push
     *            message.
     * @param expiryTimeInMillis
     *            the expiry time that the push message should expire in the
     *            BESEE.
     * @param payload
     *            the payload data to send to the device.
     * @param headers
     *            any additional headers that specify special push type
     *            information. May be <code>null</code>.
     * @param cos
     *            the connection used to send the push message on.
     * @throws IOException
     *             if there is an error writing the message.
     */
    public void serializePushMsg(String devicePIN,
                                 int devicePort,
                                 String payloadContentType,
                                 String pushID,
                                 int ackMethod,
                                 long expiryTimeInMillis,
                                 byte[] payload,
                                 Map<String, String> headers,
                                 ContentOutputStream cos) throws IOException
    {
        // The getter resets the template, so any partially filled state from an earlier failed
        // call is discarded before the expiry and delivery strings are computed.
        Template msgTemplate = getSinglecastPushMessageTemplate();
        String expireString = convertToPAPTimeString(expiryTimeInMillis);
        String delivery = convertToPAPDeliveryMethod(ackMethod);

        // The header names the default multipart boundary, so the singlecast template passed to
        // the constructor must delimit its parts with that same boundary.
        cos.setHeader(CONTENT_TYPE_HEADER, getPushMessageContentType());
        // The port goes out as decimal text; for example, 1942 becomes "1942".
        cos.setHeader(PUSH_DEST_PORT_HEADER, Integer.toString(devicePort));

        // write off the output stream to the connection
        OutputStream os = cos.getOutputStream();
        // Must come after the reset in getSinglecastPushMessageTemplate, because reset clears the
        // stream; the payload insert and flush both write to it.
        msgTemplate.setOutputStream(os);

        // complete the message
        msgTemplate.insertParameter(escapeXml(pushID));
        // Together with the push ID above, these fill param1 to param4 in order: push ID, expiry,
        // PIN, delivery method. The PIN and ID are escaped because they land inside quoted XML
        // attributes. The expiry and delivery strings are generated by this class from fixed text
        // and digits.
        msgTemplate.insertParameter(expireString);
        msgTemplate.insertParameter(escapeXml(devicePIN));
        msgTemplate.insertParameter(delivery);

        // write out any custom header information
        msgTemplate.insertParameter(serializeHeaders(headers));

        // The content type fills param6, a MIME header line, so line breaks are stripped. A null
        // falls back to the shared default payload content type.
        if (payloadContentType != null)
        {
            msgTemplate.insertParameter(stripLineBreaks(payloadContentType));
        }
        else
        {
            msgTemplate.insertParameter(PapTemplateFormat.DEFAULT_PAYLOAD_CONTENT_TYPE);
        }
        // With a payload, the byte[] insert first writes all text buffered so far and then the raw
        // bytes. Without one, param7 is never inserted and flush writes the remaining sections, so
        // the payload part is empty between its blank line and the closing boundary.
        if (payload != null)    // we might have just a header and no payload to send
        {
            // write the payload message component
            msgTemplate.insertParameter(payload);
        }

        // Appends and writes the text after the last filled parameter, including the closing
        // boundary line.
        msgTemplate.flush();
    }

    /**
     * Serializes a push notification response message.
     * 
     * @param pushID
     *            the push ID to send for the response.
     * @param devicePIN
     *            the PIN of the device to address notification for, simply
     *            return back to the BESEE server.
     * @param cos
     *            the connection used to send the push message on.
     * @throws PapException
     *             if there is an error writing the message.
     */
    public void serializeNotifyResponse(String devicePIN,
                                        String pushID,
                                        ContentOutputStream cos) throws PapException
    {
        // A plain XML content type with UTF-8 charset, since a notify response is a single XML
        // document and not multipart.
        cos.setHeader(CONTENT_TYPE_HEADER, getNotifyResponseContentType());
        final Template msgTemplate = getNotifyResponseTemplate();

        try
        {
            // write off the output stream to the connection
            OutputStream os = cos.getOutputStream();

            msgTemplate.setOutputStream(os);
            // Fills param1 (push ID) and param2 (PIN) of the notify format. A null argument stays
            // null through escapeXml, and Template writes nothing for a null string, so that
            // attribute comes out empty.
            msgTemplate.insertParameter(escapeXml(pushID));
            msgTemplate.insertParameter(escapeXml(devicePIN));

            // No byte[] parameter was inserted, so the whole document is still buffered and goes
            // out in this single write.
            msgTemplate.flush();
        }
        catch (IOException e)
        {
            // I/O failures from obtaining the stream, writing or flushing are rethrown as
            // PapException, unlike serializePushMsg, which lets IOException through.
            throw new PapException(e);
        }
    }

    /**
     * Serializes an error message to send to the server as a reply to the
     * pushed message received.
     * 
     * @param code
     *            the numeric error code value.
     * @param desc
     *            the description text given with the error code.
     * @param badMessageFragment
     *            the start of the message (up to 100 characters) being
     *            responded to irrespective of the cause of the error.
     * @param cos
     *            the connection used to send the push message on.
     * @throws PapException
     *             if there is an error writing the message.
     */
    public void serializeBadMessageResponse(int code,
                                            String desc,
                                            String badMessageFragment,
                                            ContentOutputStream cos) throws PapException
    {
        // Counts raw characters before escaping, so the written text can be longer. For example, a
        // 250-character fragment keeps its first 100, and 100 '&' characters escape to 500. A null
        // fragment is left as is and writes nothing.
        final int MAX_CHARACTER_MARK = 100;
        if ((badMessageFragment != null) && (badMessageFragment.length() > MAX_CHARACTER_MARK))
        {
            // truncate the message so it doesn't go too big
            badMessageFragment = badMessageFragment.substring(0, MAX_CHARACTER_MARK);
        }

        // Same XML content type as the notify response.
        cos.setHeader(CONTENT_TYPE_HEADER, getBadMessageResponseContentType());
        final Template msgTemplate = getBadMessageTemplate();

        try
        {
            // write off the output stream to the connection
            OutputStream os = cos.getOutputStream();

            msgTemplate.setOutputStream(os);
            // The int overload writes the code as decimal text; for example, -5 becomes "-5".
            msgTemplate.insertParameter(code);
            msgTemplate.insertParameter(escapeXml(desc));
            msgTemplate.insertParameter(escapeXml(badMessageFragment));

            msgTemplate.flush();
        }
        catch (IOException e)
        {
            throw new PapException(e);
        }
    }

    /**
     * Serializes the mapping of push properties to headers, one header per
     * line. Headers without a name and the Content-Type header are skipped.
     * 
     * @param pushHeaders
     *            the mapping of header names to headers.
     * @return the serialized headers, or the empty string if there are none.
     */
    private String serializeHeaders(Map<String, String> pushHeaders)
    {
        // A null or empty map yields the empty string, so param5 adds nothing and the payload part
        // starts directly with its Content-Type line.
        if (pushHeaders != null && pushHeaders.size() > 0)
        {
            // the buffer used to append together all the serialized headers
            StringBuffer buff = new StringBuffer();

            for (Map.Entry<String, String> header : pushHeaders.entrySet())
            {
                String name = header.getKey();
                // Skips entries with a null or empty name and any Content-Type name in any letter
                // case. For example, {"content-type": "x", "X-A": "1"} keeps only X-A.
                if (name != null && name.length() > 0 && !CONTENT_TYPE_HEADER.equalsIgnoreCase(name))
                {
                    // A null value still emits the header, with nothing after the separator: "X-B:
                    // ".
                    String value = (header.getValue() == null) ? EMPTY_STRING
                                                               : header.getValue();    // sanity check
                    // CR and LF are removed from both name and value so each entry stays one
                    // header line. For example, {"X-A": "1"} becomes "X-A: 1\r\n", and entries
                    // appear in the map's iteration order.
                    buff.append(stripLineBreaks(name)).append(HEADER_PART_SEP).append(stripLineBreaks(value));
                    buff.append("\r\n");
                }
            }
            return buff.toString();
        }
        return PapSerializer.EMPTY_STRING;
    }

    /**
     * Get the content type to use in the response use in a notify response
     * message.
     * 
     * @return the content type string to use.
     */
    private String getNotifyResponseContentType()
    {
        return PAP_CONTENT_TYPE_AND_CHARSET;
    }

    /**
     * Get the content type to use in the response use in a bad message response
     * message.
     * 
     * @return the content type string to use.
     */
    private String getBadMessageResponseContentType()
    {
        return PAP_CONTENT_TYPE_AND_CHARSET;
    }

    /**
     * Get the content type used in a push message, which should contain the
     * multipart boundary information.
     * 
     * @return the push message content type string to use.
     */
    public String getPushMessageContentType()
    {
        // Yields "multipart/related; boundary=" plus the default boundary, then ";
        // type=\"application/xml\"; charset=UTF-8".
        return MULTIPART_CONTENT_TYPE_PREFIX + PapTemplateFormat.DEFAULT_MULTIPART_BOUNDARY
            + MULTIPART_CONTENT_TYPE_SUFFIX + "; charset=" + DEFAULT_CHARSET;
    }

    /**
     * Gets the template used to send a notify response message.
     * 
     * @return the template formatted to hold all the PAP notify response
     *         elements.
     */
    private Template getNotifyResponseTemplate()
    {
        // Like the other template getters, it resets before returning, so the caller must call
        // setOutputStream afterwards; reset leaves the stream null.
        _notifyResTemplate.reset();
        return _notifyResTemplate;
    }

    /**
     * Gets the template used to send a bad message response message.
     * 
     * @return the template formatted to hold all the PAP bad message response
     *         elements.
     */
    private Template getBadMessageTemplate()
    {
        _badMsgTemplate.reset();
        return _badMsgTemplate;
    }

    /**
     * Gets the template used to send a push message specifically to a single
     * device.
     * 
     * @return the template formatted to hold a single device push message.
     */
    private Template getSinglecastPushMessageTemplate()
    {
        _singlecastPushMsgTemplate.reset();
        return _singlecastPushMsgTemplate;
    }

    /**
     * Gets the template used to send a push message to multiple devices.
     * 
     * @return the template formatted to hold a multiple device push message.
     */
    private Template getMulticastPushMessageTemplate()
    {
        // Reset and return follow the same rule as the other getters: the stream must be set again
        // before any byte[] insert or flush.
        _multicastPushMsgTemplate.reset();
        return _multicastPushMsgTemplate;
    }
    
    /**
     * Gets the template used to prepend the WAP address information in
     * a push message template.
     * 
     * @return the template formatted to hold a WAP address information.
     */
    private Template getWAPAddressTemplate()
    {
        _wapAddressTemplate.reset();
        return _wapAddressTemplate;
    }

    /**
     * Escapes the XML markup characters in a value written into the PAP XML
     * body.
     * 
     * @param value
     *            the value to escape, may be <code>null</code>.
     * @return the escaped value, or <code>null</code> if the value was
     *         <code>null</code>.
     */
    private static String escapeXml(String value)
    {
        if (value == null)
        {
            return null;
        }
        // The builder starts at the input length, since output is never shorter. Each of the five
        // markup characters becomes its entity, so "a<b&c" yields "a&lt;b&amp;c". An empty input
        // yields an empty string.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Removes carriage return and line feed characters from a value written
     * into a MIME header line.
     * 
     * @param value
     *            the header text, may be <code>null</code>.
     * @return the header text on a single line, or <code>null</code> if the
     *         value was <code>null</code>.
     */
    private static String stripLineBreaks(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Removes every CR and LF, not just trailing ones; "a\r\nb" becomes "ab". All other
        // characters are kept.
        return value.replace("\r", EMPTY_STRING).replace("\n", EMPTY_STRING);
    }

    /**
     * Only APPLICATION_ACK_METHOD (1) maps to "confirmed"; any other value, such as 0, 2 or -1,
     * maps to "unconfirmed".
     */
    private String convertToPAPDeliveryMethod(int ackMethod)
    {
        final String delivery;
        switch (ackMethod)
        {
            case APPLICATION_ACK_METHOD:
                delivery = "confirmed";
                break;
            default:
                delivery = "unconfirmed";
        }
        return delivery;
    }

    /**
     * Converts the specified number of milliseconds from January 1, 1970, to a
     * timestamp value in the PAP format.
     * 
     * @param timeInMillis
     *            the timestamp value in standard milliseconds since January 1,
     *            1970.
     * @return the PAP formatted timestamp corresponding to the input time.
     */
    private String convertToPAPTimeString(long timeInMillis)
    {
        // Uses the shared GMT formatter. For example, 86400000 ms becomes "1970-01-02T00:00:00Z".
        Date date = new Date(timeInMillis);
        return _papDateFormatter.format(date);
    }
}
