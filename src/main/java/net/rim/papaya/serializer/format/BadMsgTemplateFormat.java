/*
 * Builds the XML format string for a PAP bad-message response, the answer to a message from the
 * gateway that cannot be processed. Three placeholders remain, filled in order with the status
 * code, its description and the start of the rejected message. It is a single XML document with no
 * multipart framing.
 */
package net.rim.papaya.serializer.format;

/**
 * Represents a template for bad message response message format.
 */
public class BadMsgTemplateFormat extends PapTemplateFormat
{
    /**
     * PAP bad message response message format. Insert parameters are set in
     * the sequence:
     * <pre>
     *  param1:  status code
     *  param2:  status description
     *  param3:  bad message fragment
     * </pre>
     */
    public BadMsgTemplateFormat()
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
        strBuff.append(" <badmessage-response code=\"").append(PapTemplateFormat.TEMPLATE_PARAMETER);                // param1: status code
        strBuff.append("\" desc=\"").append(PapTemplateFormat.TEMPLATE_PARAMETER);                                   // param2: status description
        strBuff.append("\" bad-message-fragment=\"").append(PapTemplateFormat.TEMPLATE_PARAMETER).append("\"/>");  // param3: bad message fragment
        strBuff.append("\r\n");
        strBuff.append("</pap>");
        strBuff.append("\r\n");
        _formatStr = strBuff.toString();
    }
}
