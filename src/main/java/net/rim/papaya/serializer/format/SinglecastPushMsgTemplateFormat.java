/*
 * Builds the format string for a single-device PAP push as two MIME parts: the PAP XML control
 * document, then the payload. Device port, boundary and an optional notify URL are fixed at
 * construction. Seven placeholders remain for PapSerializer.serializePushMsg to fill in order.
 * Unlike the multicast format, the payload content type is a placeholder, so each message can set
 * its own.
 */
package net.rim.papaya.serializer.format;

/**
 * Represents a template for PAP push message format used for a single device.
 * The connection used to send this push message must have the content type set
 * to the following:
 * <br><code>multipart/related; boundary=<i>boundary</i>;
 * type="application/xml"; charset=<i>charset-name</i></code>, where the
 * boundary must be supplied on the constructor.
 */
public class SinglecastPushMsgTemplateFormat extends PapTemplateFormat
{

    /**
     * Multipart message format with PAP XML body and binary payload. Payloads
     * are of arbitrary content type using a length delimited stream. Insert
     * parameters are set in the sequence:
     * <pre>
     *  param1:  PAP push message ID
     *  param2:  expiry time
     *  param3:  user PIN
     *  param4:  deliver method
     *  param5:  additional headers (or the empty string)
     *  param6:  payload content type
     *  param7:  payload body (optional, if omitted will send only headers)
     * </pre>
     * 
     * @param notifyUrl
     *            the URL the notification should be sent to, or
     *            <code>null</code> to request no notification.
     * @param devicePort
     *            the port on the BES that the push message is to go to, 1942
     *            is the default for the BES.
     * @param boundary
     *            the part boundary to place after each part.
     */
    public SinglecastPushMsgTemplateFormat(String notifyUrl, int devicePort, String boundary)
    {
        // init the format string from the constants and predefined values
        StringBuffer strBuff = new StringBuffer();
        // Opening delimiter of the XML part, built from the boundary given here.
        strBuff.append("--").append(boundary);
        strBuff.append("\r\n");
        strBuff.append("Content-Type: application/xml; charset=UTF-8");
        strBuff.append("\r\n\r\n");
        strBuff.append("<?xml version=\"1.0\"?>");
        strBuff.append("\r\n");
        strBuff.append("<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 2.0//EN\" \"http://www.wapforum.org/DTD/pap_2.0.dtd\" [<?wap-pap-ver supported-versions=\"2.0\"?>]>");
        strBuff.append("\r\n\r\n");
        strBuff.append("<pap product-name=\"").append("Example Corp - Push Service").append("\">");
        strBuff.append("\r\n");
        strBuff.append(" <push-message push-id=\"").append(PapTemplateFormat.TEMPLATE_PARAMETER); // param1: PAP push ID
        // With a null URL the notify attribute is left out entirely; the push-id attribute's
        // closing quote then comes from the next line.
        if (notifyUrl != null)
        {
            strBuff.append("\" ppg-notify-requested-to=\"").append(notifyUrl);
        }
        strBuff.append("\" deliver-before-timestamp=\"").append(PapTemplateFormat.TEMPLATE_PARAMETER).append("\">"); // param2: expiry time
        strBuff.append("\r\n");
        // The PIN slot is followed by a percent-encoded colon and the fixed port; for example,
        // port 1942 yields "%3A1942".
        strBuff.append("  <address address-value=\"WAPPUSH=").append(PapTemplateFormat.TEMPLATE_PARAMETER);     // param3: for the device PIN
        strBuff.append("%3A").append(devicePort).append("/TYPE=USER@rim.net\"/>");
        strBuff.append("\r\n");
        strBuff.append("  <quality-of-service delivery-method=\"").append(PapTemplateFormat.TEMPLATE_PARAMETER).append("\"/>"); // param4: deliver method
        strBuff.append("\r\n");
        strBuff.append(" </push-message>");
        strBuff.append("\r\n");
        strBuff.append("</pap>");
        strBuff.append("\r\n\r\n");
        // add second part of the message
        strBuff.append("--").append(boundary);
        strBuff.append("\r\n");
        // Filled with zero or more header lines, each ending in CRLF; an empty value leaves the
        // Content-Type line directly after the boundary line.
        strBuff.append(PapTemplateFormat.TEMPLATE_PARAMETER);     // param5: custom headers
        // Header text for param6; PapSerializer strips line breaks from it so the part's header
        // block keeps its shape.
        strBuff.append("Content-Type: ").append(PapTemplateFormat.TEMPLATE_PARAMETER);     // param6: payload content type
        strBuff.append("\r\n\r\n");
        // If param7 is never inserted, flush emits this slot empty and the closing delimiter still
        // follows.
        strBuff.append(PapTemplateFormat.TEMPLATE_PARAMETER);     // param7: payload, maybe empty
        strBuff.append("\r\n");
        // Closing delimiter: two hyphens, the boundary, then two more hyphens.
        strBuff.append("--").append(boundary).append("--");
        strBuff.append("\r\n");
        _formatStr = strBuff.toString();
    } 

    /**
     * Multipart message format with PAP XML body and binary payload. Payloads
     * are of arbitrary content type using a length delimited stream. Insert
     * parameters are set in the sequence:
     * <pre>
     *  param1:  PAP push message ID
     *  param2:  expiry time
     *  param3:  user PIN
     *  param4:  deliver method
     *  param5:  additional headers (or the empty string)
     *  param6:  payload content type
     *  param7:  payload body (optional, if omitted will send only headers)
     * </pre>
     * 
     * @param notifyUrl
     *            the URL the notification should be sent to, or
     *            <code>null</code> to request no notification.
     */
    public SinglecastPushMsgTemplateFormat(String notifyUrl)
    {
        // Uses port 1942 and the default boundary, and keeps the given notify URL.
        this(notifyUrl, DEFAULT_DEVICE_PORT, DEFAULT_MULTIPART_BOUNDARY);
    }

    /**
     * Multipart message format with PAP XML body and binary payload. Payloads
     * are of arbitrary content type using a length delimited stream. Insert
     * parameters are set in the sequence:
     * <pre>
     *  param1:  PAP push message ID
     *  param2:  expiry time
     *  param3:  user PIN
     *  param4:  deliver method
     *  param5:  additional headers (or the empty string)
     *  param6:  payload content type
     *  param7:  payload body (optional, if omitted will send only headers)
     * </pre>
     */
    public SinglecastPushMsgTemplateFormat()
    {
        // Requests no notification: the null URL drops the notify attribute.
        this(null, DEFAULT_DEVICE_PORT, DEFAULT_MULTIPART_BOUNDARY);
    }
}
