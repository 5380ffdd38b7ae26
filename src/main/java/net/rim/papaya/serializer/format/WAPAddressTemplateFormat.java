/*
 * Builds the format string for a single PAP address element, with the device port fixed at
 * construction and one placeholder for the PIN. Each filled element is one indented line ending in
 * CRLF, suitable for the address slot of MulticastPushMsgTemplateFormat.
 */
package net.rim.papaya.serializer.format;

/**
 * Represents a template for WAP Address message format.
 */
public class WAPAddressTemplateFormat extends PapTemplateFormat
{
    /**
     * PAP WAP address element format. Insert parameters are set in the
     * sequence:
     * <pre>
     *  param1:  user PIN
     * </pre>
     * 
     * @param devicePort
     *            the device port to include in the returned address, 1942 by
     *            default for the BES.
     */
    public WAPAddressTemplateFormat(int devicePort)
    {
        // init the format string from the constants and predefined values
        StringBuffer strBuff = new StringBuffer();
        // The PIN goes in the single slot, followed by a percent-encoded colon and the port.
        strBuff.append("  <address address-value=\"WAPPUSH=").append(PapTemplateFormat.TEMPLATE_PARAMETER);     // param1: for the device PIN
        strBuff.append("%3A").append(devicePort).append("/TYPE=USER@rim.net\"/>");
        strBuff.append("\r\n");
        _formatStr = strBuff.toString();
    }

    /**
     * PAP WAP address element format with the standard device port default
     * for the BES. Insert parameters are set in the sequence:
     * <pre>
     *  param1:  user PIN
     * </pre>
     */
    public WAPAddressTemplateFormat()
    {
        // Uses the default device port of 1942.
        this(DEFAULT_DEVICE_PORT);
    }
}
