/*
 * Fills a fixed text layout with values in order and writes the result to an output stream. The
 * constructor splits the format on a placeholder into sections. Each insertParameter call appends
 * the next section followed by the value. A byte[] parameter first writes the buffered text and
 * then streams the bytes directly. flush appends every section not yet used and writes the buffer.
 * The required order is reset, setOutputStream, inserts in placeholder order, then flush; the
 * stream must be set before a byte[] insert or flush.
 */
package net.rim.papaya.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 * <code>Template</code> is a generic foundational class used to serialize
 * outgoing messages to the BESEE. A template plugs in data values into a known
 * set of message format that allows filling in of data values. This allows some
 * otherwise expensive processing to be previously done that can be reused many,
 * many times.
 */
public class Template
{
    /**
     * The text between placeholders, in order. Section i precedes parameter i, and any sections
     * beyond the last filled parameter are written by flush.
     */
    private char[][]       _sections;
    /**
     * Holds text not yet written. It is emptied after every write to the stream, so nothing goes
     * out twice.
     */
    private StringBuffer   _buffer;
    private OutputStream   _outputStream;
    /**
     * Index of the next section to emit; it equals the number of parameters inserted since the
     * last reset.
     */
    private int            _nextParam;

    // do not allow template objects to be instantiated directly
    public static Template createTemplate(String templateFormat, String paramPlaceholder)
    {
        // Hands the format and placeholder straight to the private constructor.
        return new Template(templateFormat, paramPlaceholder);
    }
    
    /**
     * Creates an instance of a template with the pre-specified format string.
     * 
     * @param templateFormat
     *            the format string with parameter placeholders embedded at
     *            their relative positions.
     * @param paramPlaceholder
     *            the placeholder marking each parameter position.
     */
    private Template(String templateFormat, String paramPlaceholder)
    {
        // store string sections separated off the template in a form fastest to
        // write out later
        String[] sections = templateFormat.split(Pattern.quote(paramPlaceholder), -1);

        // The placeholder is matched as plain text and trailing empty sections are kept. For
        // example, "aPbPc" split on "P" gives ["a", "b", "c"], and "aPbP" gives ["a", "b", ""].
        _sections = new char[sections.length][];
        // Each section is converted on its own, so the loop direction has no effect on the result.
        for (int i = sections.length - 1; i >= 0; i--)
        {
            _sections[i] = sections[i].toCharArray();
        }
        _buffer = new StringBuffer();
        _nextParam = 0;
    }

    /**
     * When a parameter with an infinite length (i.e.. a stream) is being
     * written, the output stream should be set up to begin writing out
     * immediately. Translating to a byte array to write the entire stream isn't
     * practical.
     * 
     * @param os
     *            the output stream used to write the infinite length parameter
     *            out immediately.
     * @throws IOException
     *             if there is an error when the set up is performed.
     */
    public void setOutputStream(OutputStream os) throws IOException
    {
        // Only stores the stream. reset sets it back to null, so it must be called again for every
        // message.
        _outputStream = os;
    }

    /**
     * Inserts the next parameter into its expected position in the outlined
     * template.
     * 
     * @param param
     *            the next parameter to be written to the template.
     * @throws IOException
     *             if there is an error writing the parameter out to the stream.
     */
    public void insertParameter(String param) throws IOException
    {
        // Post-increment: the first call emits section 0, the second section 1, and so on. A call
        // past the last section index throws ArrayIndexOutOfBoundsException.
        _buffer.append(_sections[_nextParam++]);
        if (param != null)
        {
            // A null value leaves its slot empty while still consuming its section, so later
            // values keep their positions.
            _buffer.append(param);
        }
        // else write nothing
    }

    /**
     * Inserts the next parameter into its expected position in the outlined
     * template.
     * 
     * @param param
     *            the next parameter to be written to the template.
     * @throws IOException
     *             if there is an error writing the parameter out to the stream.
     */
    public void insertParameter(int param) throws IOException
    {
        _buffer.append(_sections[_nextParam++]);
        // Written as decimal text by StringBuffer.append(int).
        _buffer.append(param);
    }

    /**
     * Inserts the next parameter into its expected position in the outlined
     * template.
     * 
     * @param param
     *            the next parameter to be written to the template.
     * @throws IOException
     *             if there is an error writing the parameter out to the stream.
     */
    public void insertParameter(byte[] param) throws IOException
    {
        // The section before the payload is buffered first, so all preceding text is written ahead
        // of the bytes and the output order is kept. The text is encoded with String.getBytes(),
        // the platform default charset.
        _buffer.append(_sections[_nextParam++]);
        // write out the pre-section section of the template
        _outputStream.write(_buffer.toString().getBytes());
        // Clearing here stops flush from writing the same text again after the payload.
        _buffer.setLength(0);
        // write off the data parameter
        _outputStream.write(param);
    }

    /**
     * Resets the current state in the template after the filled in message has
     * been written. The template should be ready to be reused.
     */
    public void reset()
    {
        // Clears all per-message state so the parsed sections can be reused for the next message.
        _outputStream = null;
        _buffer.setLength(0);
        _nextParam = 0;
    }

    /**
     * Completes the template, ensuring that the trailing section of the
     * template is written out to the stream.
     * 
     * @throws IOException
     *             if there is an error writing the parameter out to the stream.
     */
    public void flush() throws IOException
    {
        // Starts at the first unused section. For example, with 3 sections and one parameter
        // inserted, sections 1 and 2 are appended; with every parameter filled, only the final
        // section is.
        final int sectionCount = _sections.length;
        // write out any remaining sections which have no trailing parameter
        for (int i = _nextParam; i < sectionCount; i++)
        {
            _buffer.append(_sections[i]);
        }

        // Like the byte[] insert, the text is encoded with String.getBytes().
        _outputStream.write(_buffer.toString().getBytes());

        // Only the buffer is cleared here, so reset is still needed before the template is filled
        // again.
        _buffer.setLength(0);
    }
}
