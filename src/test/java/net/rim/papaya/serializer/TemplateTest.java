/*
 * Tests that check Template, which splits a format around a placeholder and fills the slots in
 * order as parameters are inserted. flush writes out every remaining section, leaving unfilled
 * slots empty.
 */
package net.rim.papaya.serializer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class TemplateTest {

  @Test
  public void nullParameterLeavesItsSlotEmptyAndFlushWritesUnusedSections() throws Exception {
    Template template = Template.createTemplate("a=P;b=P;c=P;end", "P");
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    template.setOutputStream(os);
    // A null parameter leaves the first slot empty, and the int fills the second. flush writes c=
    // with its slot empty, then end.
    template.insertParameter((String) null);
    template.insertParameter(2);
    template.flush();
    assertEquals("a=;b=2;c=;end", os.toString());

    // After reset the stream must be set again. A byte array parameter is written after the text
    // that precedes it.
    template.reset();
    os.reset();
    template.setOutputStream(os);
    template.insertParameter("1");
    template.insertParameter("x".getBytes());
    template.flush();
    assertEquals("the text before the bytes goes out once, in order", "a=1;b=x;c=;end", os.toString());
  }

  @Test
  public void placeholderIsPlainTextAndTrailingSlotsAreKept() throws Exception {
    // $P is matched as plain text, not as a pattern. The two adjacent slots at the end both take
    // values, giving b=23.
    Template template = Template.createTemplate("a=$P;b=$P$P", "$P");
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    template.setOutputStream(os);
    template.insertParameter("1");
    template.insertParameter("2");
    template.insertParameter(3);
    template.flush();
    assertEquals("a=1;b=23", os.toString());
  }
}
