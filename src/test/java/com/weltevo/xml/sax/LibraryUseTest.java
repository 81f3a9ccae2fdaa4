/*
 * Shows a caller-written XMLHandler driven by XMLParser over a small document with validation off,
 * and fixes the order of callbacks. startElement comes at each open tag, handleElement with the
 * element's text when it closes, then endElement. Elements with no text of their own, such as a,
 * which holds only children, and the empty c, are reported with null cdata; the two-argument form
 * forwards to the three-argument one.
 */
package com.weltevo.xml.sax;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.xml.sax.Attributes;

public class LibraryUseTest
{
  @Test
  public void callerHandlerGetsElementsInDocumentOrder() throws Exception
  {
    List<String> events = new ArrayList<>();
    XMLHandler handler = new XMLHandler()
    {
      public void startElement(String name, Attributes attrs)
      {
        // getValue gives null for a missing attribute, which is why the expected list holds "start
        // bnull".
        events.add("start " + name + attrs.getValue("n"));
      }
      public void handleElement(String name, String cdata, Attributes attrs)
      {
        events.add(name + " " + cdata);
      }
      public void handleElement(String name, Attributes attrs)
      {
        handleElement(name, null, attrs);
      }
      public void endElement(String name)
      {
        events.add("end " + name);
      }
    };
    File document = File.createTempFile("library", ".xml");
    document.deleteOnExit();
    Files.write(document.toPath(), "<a n='1'><b>hello</b><c/></a>".getBytes());
    XMLParser parser = new XMLParser(handler);
    // Validation is off because the document has no DOCTYPE to validate against.
    parser.setValidating(false);
    parser.parse(document.toURI().toURL(), handler);
    assertEquals(Arrays.asList("start a1", "start bnull", "b hello", "end b", "start cnull", "c null", "end c",
                               "a null", "end a"), events);
  }
}
