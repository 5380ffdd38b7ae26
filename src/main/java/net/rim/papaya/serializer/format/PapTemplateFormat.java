/*
 * Serves as the base for PAP message formats. Each subclass builds its format string in its
 * constructor, and getFormatString returns it. TEMPLATE_PARAMETER marks every fill point, and
 * Template splits on that same constant. The remaining constants give defaults shared by the
 * subclasses and by PapSerializer.
 */
package net.rim.papaya.serializer.format;

/**
 * Represents a template for PAP messages.
 * <p>
 * The format of the template is text embedded with special parameter markers
 * indicating where the values for a message are expected to be filled in, in
 * the order the markers appear.
 */
public abstract class PapTemplateFormat
{
    public static final int     DEFAULT_DEVICE_PORT             = 1942;
    /** Indicates where the template fill point is.*/
    public static final String  TEMPLATE_PARAMETER              = "TEMPLATE_PARAM";
    /**
     * Used when no payload content type is supplied, both by the multicast no-argument form and by
     * PapSerializer for a null payload type.
     */
    public static String              DEFAULT_PAYLOAD_CONTENT_TYPE    = "application/octet-stream";
    public static final String DEFAULT_CHARSET                  = "UTF-8";
    public static final String PAP_CONTENT_TYPE_AND_CHARSET     = "application/xml; charset="
                                                                + DEFAULT_CHARSET;
    /**
     * The boundary used by the push formats' shorter constructors and by the Content-Type header
     * that PapSerializer writes for push messages.
     */
    public static final String        DEFAULT_MULTIPART_BOUNDARY      = "asdfghjklqweryuio";

    /**
     * Assigned by each subclass constructor; it stays null in a subclass that never sets it.
     */
    protected String            _formatStr;

    /**
     * Gets the template format string that can later be parsed to include only
     * the filling changeable parameters.
     * 
     * @return the template format string that can later be parsed.
     */
    public String getFormatString()
    {
        return _formatStr;
    }
}
