package net.rim.papaya.serializer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This interface abstracts the registering of name value pairs and facade for
 * an <code>OutputStream</code>.
 * 
 */
public interface ContentOutputStream
{
    /**
     * 
     * @param name
     *            The name of the name value pair.
     * @param value
     *            The value of the name value pair.
     */
    void setHeader(String name, String value);

    /**
     * Returns output stream for the serialized HTTP body.
     * 
     * @return output stream for the serialized HTTP body.
     * @throws IOException
     *             If there was an error writing the content.
     */
    OutputStream getOutputStream() throws IOException;
}
