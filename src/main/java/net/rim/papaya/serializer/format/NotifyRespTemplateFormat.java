/*
 * Builds the XML format string for a PAP result-notification response. The response code and
 * description are fixed, and the device port is written into the address value at construction.
 * Two placeholders remain, filled in order with the push ID and the device PIN. It is a single XML
 * document with no multipart framing.
 */
package net.rim.papaya.serializer.format;

import net.rim.papaya.PapConstants;

/**
 * Represents a template for notify response message format.
 */
public class NotifyRespTemplateFormat extends PapTemplateFormat
{
    /** Status description text returned string for all notify response messages. */
    private static final String NOTIFY_RESP_STATUS_DESC    = "OK";

    /**
     * PAP Notify response message format. Insert parameters are set in the
     * sequence:
     * <pre>
     *  param1:  PAP push ID
     *  param2:  user PIN
     * </pre>
     * 
     * @param devicePort
     *            the device port to include in the returned address, 1942 by
     *            default for the BES.
     */
    public NotifyRespTemplateFormat(int devicePort)
    {
        // init the format string from the constants and predefined values
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("<?xml version=\"1.0\"?>");
        strBuff.append("\r\n");
        strBuff.append("<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 2.0//EN\" \"http://www.wapforum.org/DTD/pap_2.0.dtd\" [<?wap-pap-ver supported-versions=\"2.0\"?>]>");
        strBuff.append("\r\n\r\n");
        strBuff.append("<pap product-name=\"");
        strBuff.append("Example Corp - Push Service");
        strBuff.append("\">");
        strBuff.append("\r\n");
        strBuff.append(" <resultnotification-response push-id=\"").append(PapTemplateFormat.TEMPLATE_PARAMETER); // param1: push ID for response
        // Fixed code and description shared by every response built from this format.
        strBuff.append("\" code=\"").append(PapConstants.SC_OK);
        strBuff.append("\" desc=\"").append(NOTIFY_RESP_STATUS_DESC).append("\">");
        strBuff.append("\r\n");
        // The PIN slot is followed by a percent-encoded colon and the port fixed at construction.
        // For example, port 1942 gives "%3A1942" after the PIN.
        strBuff.append("  <address address-value=\"WAPPUSH=").append(PapTemplateFormat.TEMPLATE_PARAMETER);     // param2: for the device PIN
        strBuff.append("%3A").append(devicePort).append("/TYPE=USER@rim.net\"/>");
        strBuff.append("\r\n");
        strBuff.append(" </resultnotification-response>");
        strBuff.append("\r\n");
        strBuff.append("</pap>");
        strBuff.append("\r\n");
        _formatStr = strBuff.toString();
    }

    /**
     * PAP Notify response message format with header for the standard device
     * port default for the BES. Insert parameters are set in the sequence:
     * <pre>
     *  param1:  PAP push ID
     *  param2:  user PIN
     * </pre>
     */
    public NotifyRespTemplateFormat()
    {
        // Uses the default device port of 1942.
        this(DEFAULT_DEVICE_PORT);
    }
}
