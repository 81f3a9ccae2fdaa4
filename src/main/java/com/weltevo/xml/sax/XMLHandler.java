package com.weltevo.xml.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This interface defines methods for handling
 * XML elements.
 */

public interface XMLHandler
{
  /**
   * This method gets called at the start
   * of each element. Basically, it gives user
   * control over the Stack used by  XMLParser to keep track of
   * elements in a document tree.
   *
   * A startElement() call pushes user's (element, attributes)
   * pair on the Stack, and endElement() call pops it out of the Stack.
   * So, in most cases, handleElement() will be called when
   * Stack is not empty.
   *
   * @param name      XML element name (from System Id).
   * @param attrs     XML attribute set for this element.
   * 
   * @exception org.xml.sax.SAXException - is thrown if SAX parser sees 
   *                                       problems with XML file
   */
  public abstract void startElement(String name, Attributes attrs)
          throws SAXException;

  /**
   * This method gets called at the end of an element.
   * 
   * @param name      XML element name (from System Id).
   * 
   * @exception org.xml.sax.SAXException - is thrown if SAX parser sees 
   *                                       problems with XML file
   */
  public abstract void endElement(String name)
          throws SAXException;
  
   /**
   * This method gets called after an element has been started and
   * character data for the element has come in.
   *
   * @param name      XML element name (from System Id).
   * @param cdata     Character data for the element.
   * @param attrs     XML attribute set for this element.
   * 
   * @exception org.xml.sax.SAXException - is thrown if SAX parser sees 
   *                                       problems with XML file
   */
  public abstract void handleElement(String name, String cdata,
                                     Attributes attrs)
          throws SAXException;

  /**
   * This method gets called after an element has been started;
   * there was no character data after this element.
   *
   * @param name      XML element name (from System Id).
   * @param attrs     XML attribute set for this element.
   * 
   * @exception org.xml.sax.SAXException - is thrown if SAX parser sees 
   *                                       problems with XML file
   */
  public abstract void handleElement(String name, Attributes attrs)
          throws SAXException;
  
}
