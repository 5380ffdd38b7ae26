/*
 * Builds the format string for a multicast PAP push as two MIME parts. The first part is the PAP
 * XML control document. The second carries the payload, whose content type is fixed at
 * construction. Six placeholders are left for the values filled later, in order. The address slot
 * takes ready-made address elements rather than a single PIN, so several recipients can be listed.
 */
package net.rim.papaya.serializer.format;

/**
 * Represents a template for PAP push message format meant for multiple devices
 * muticast push.
 * The connection used to send this push message must have the content type set
 * to the following:
 * <br><code>multipart/related; boundary=<i>boundary</i>;
 * type="application/xml"; charset=<i>charset-name</i></code>, where the
 * boundary must be supplied on the constructor.
 */
public class MulticastPushMsgTemplateFormat extends PapTemplateFormat
{
    /**
     * Multipart message format with PAP XML body and binary payload. Payloads
     * are of the given content type using a length delimited stream. Insert
     * parameters are set in the sequence:
     * <pre>
     *  param1:  PAP push message ID
     *  param2:  expiry time
     *  param3:  address elements
     *  param4:  deliver method
     *  param5:  additional headers (or the empty string)
     *  param6:  payload body (optional, if omitted will send only headers)
     * </pre>
     * 
     * @param notifyUrl
     *            the URL the notification should be sent to.
     * @param boundary
     *            the part boundary to place after each part.
     * @param payloadContentType
     *            the content type of the payload part.
     */
    public MulticastPushMsgTemplateFormat(String notifyUrl, String boundary, String payloadContentType)
    {
        // init the format string from the constants and predefined values
        StringBuffer strBuff = new StringBuffer();
        // Opening delimiter of the first part: two hyphens followed by the boundary given here.
        strBuff.append("--").append(boundary);
        strBuff.append("\r\n");
        strBuff.append("Content-Type: ");
        strBuff.append(PapTemplateFormat.PAP_CONTENT_TYPE_AND_CHARSET);
        strBuff.append("\r\n\r\n");
        strBuff.append("<?xml version=\"1.0\"?>");
        strBuff.append("\r\n");
        strBuff.append("<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 2.0//EN\" \"http://www.wapforum.org/DTD/pap_2.0.dtd\" [<?wap-pap-ver supported-versions=\"2.0\"?>]>");
        strBuff.append("\r\n\r\n");
        strBuff.append("<pap product-name=\"").append("Example Corp - Push Service").append("\">");
        strBuff.append("\r\n");
        // Placeholders are located purely by text, so any fixed text here, such as the notify URL
        // or boundary, must not contain TEMPLATE_PARAMETER or the template gains extra sections.
        strBuff.append(" <push-message push-id=\"").append(PapTemplateFormat.TEMPLATE_PARAMETER); // param1: PAP push ID
        // Unlike the singlecast format, the notify attribute is always written.
        strBuff.append("\" ppg-notify-requested-to=\"").append(notifyUrl);
        strBuff.append("\" deliver-before-timestamp=\"").append(PapTemplateFormat.TEMPLATE_PARAMETER).append("\">"); // param2: expiry time
        strBuff.append("\r\n");
        // The address slot sits on its own lines with no surrounding markup. The caller supplies
        // complete address elements, each ending in CRLF, such as those built from
        // WAPAddressTemplateFormat.
        strBuff.append(PapTemplateFormat.TEMPLATE_PARAMETER); // param3: address elements
        strBuff.append("  <quality-of-service delivery-method=\"").append(PapTemplateFormat.TEMPLATE_PARAMETER).append("\"/>"); // param4: deliver method
        strBuff.append("\r\n");
        strBuff.append(" </push-message>");
        strBuff.append("\r\n");
        strBuff.append("</pap>");
        strBuff.append("\r\n\r\n");
        // add second part of the message
        strBuff.append("--").append(boundary);
        strBuff.append("\r\n");
        // Filled with zero or more header lines, each ending in CRLF, placed just before the
        // payload's Content-Type line.
        strBuff.append(PapTemplateFormat.TEMPLATE_PARAMETER);     // param5: custom headers
        // Fixed for every message built from this format; there is no placeholder for it.
        strBuff.append("Content-Type: ").append(payloadContentType);
        strBuff.append("\r\n\r\n");
        // The payload sits between the blank line and a CRLF, and the closing delimiter follows.
        strBuff.append(PapTemplateFormat.TEMPLATE_PARAMETER);     // param6: payload, maybe empty
        strBuff.append("\r\n");
        strBuff.append("--").append(boundary).append("--");
        strBuff.append("\r\n");

        _formatStr = strBuff.toString();
    }
    
    /**
     * Multipart message format with PAP XML body and binary payload. Payloads
     * are of default content type using a length delimited stream. Insert
     * parameters are set in the sequence:
     * <pre>
     *  param1:  PAP push message ID
     *  param2:  expiry time
     *  param3:  address elements
     *  param4:  deliver method
     *  param5:  additional headers (or the empty string)
     *  param6:  payload body (optional, if omitted will send only headers)
     * </pre>
     * 
     * @param notifyUrl
     *            the URL the notification should be sent to.
     */
    public MulticastPushMsgTemplateFormat(String notifyUrl)
    {
        // Uses the shared default boundary, so the result matches the Content-Type header that
        // PapSerializer sends for push messages.
        this(notifyUrl, DEFAULT_MULTIPART_BOUNDARY, DEFAULT_PAYLOAD_CONTENT_TYPE);
    }
}
