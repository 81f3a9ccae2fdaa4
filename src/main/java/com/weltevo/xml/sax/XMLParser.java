package com.weltevo.xml.sax;

import com.weltevo.xml.db.DBManagerImpl;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/** 
 * This is the main class in this XML parser.
 * It implements SAX callbacks interface, SAX extension
 * to retrieve DTDs, echo XML to stdout etc. It also
 * let's user to handle elements via implementation of
 * handleElement() method. When application gets an element
 * start event it pushes element name and a copy of its attribute set
 * onto the context stack. Character data collected by the characters()
 * method is passed to handleElement() together with element name
 * and attribute set before a child element starts or when the element ends.
 * These three pieces of information is all you need to process element.
 *
 * This parser uses JAXP to obtain the underlying SAX parser.
 *
 * @see XMLHandler
 */

public class XMLParser extends DefaultHandler implements LexicalHandler
{
  private XMLHandler handler;
  private String indentString = "    ";
  private int indentLevel = 0;
  private Stack context;
  private StringBuffer buffer = new StringBuffer();
  private boolean echo = false;
  private boolean validating = true;
  private boolean namespace = false;
        
  /**
   * Static and replaced by every parse() call, so all instances share the last writer created.
   */
  private static Writer out;
    
  /** Creates new parser based on default SAX handler implementation */
  public XMLParser()
  {
    this(new XMLHandlerImpl());
  }

  /**
   * Construct SAX parser class
   * @param _handler XML Handler, which processes XML elements.
   */
  public XMLParser(XMLHandler _handler)
  {
    this.handler = _handler;
    this.context = new Stack();
  }

  /**
   * Add this method to let location of an event
   * be known to our handlers (e.g. our error handler).
   *
   * @param  locator parser's event locator
   */
  public void setDocumentLocator(Locator locator)
  {
    try 
    {
      // The locator argument is not null-checked.
      echo("LOCATOR\n"+
           " SYS ID: "+locator.getSystemId());
    } 
    catch (SAXException e) 
    {
      // just don't die
    }
  }
    
  /** 
   * Sets whether or not echo each element to System.out.
   *
   * @param pEcho if true then each parsed element is printed into System.out.
   */
  public void setEcho(boolean pEcho)
  {
    echo = pEcho;
  }
    
  /** 
   * Sets whether or not to require xml document validity against DTD.
   *
   * @param pValidating if true then each XML file will be validated
   *                     against mandatory DTD.
   */
  public void setValidating(boolean pValidating)
  {
    validating = pValidating;
  }
     
  /** 
   * Sets whether or not to support XML Namespaces.
   *
   * @param pNamespace if true then SAX parser will be namespace aware.
   */
  public void setNamespaceAware(boolean pNamespace)
  {
    namespace = pNamespace;
  }

  /** SAX callback that lets application do stuff on start of document */
  public void startDocument() throws SAXException
  {
    nl();
    nl();
    echo("START DOCUMENT");
    nl();
    echo("<?xml version='1.0' encoding='UTF-8'?>");
  }
    
  /** SAX callback that lets application do stuff on end of document */
  public void endDocument() throws SAXException
  {
    nl();
    echo("END DOCUMENT");
    try 
    {
      nl();
      out.flush();
    } 
    catch (IOException e) 
    {
      throw new SAXException("I/O error", e);
    }
  }

  /**
   * SAX callback that lets application handle new element.<br>
   * When an new element is encountered the elements name
   * together with a copy of its attribute list is pushed onto the context stack.
   * When the element is ended it will be passed, with all it's attributes,
   * to the handleElement() method.
   *
   * @param  namespaceURI element namespace
   * @param  sName        element simplified name.
   * @param  qName        element qualified name.
   * @param  attrs        attribute list.
   */
  public void startElement(String namespaceURI, String sName,
                           String qName, Attributes attrs) 
                           throws SAXException
  {
    // true: pending text goes to the parent only if there was any, before the child is pushed.
    dispatch(true);
    // The parser keeps its own stack for dispatch(); the handler keeps a separate one.
    context.push(new Object[] { qName, new AttributesImpl(attrs)});

    // The handler gets the raw attributes; XMLHandlerImpl copies them itself.
    handler.startElement(qName, attrs);
	    
    indentLevel++;
    nl();
    echo("ELEMENT: ");
    String eName = sName; // element name 
    if ("".equals(eName))
    {
      eName = qName; // Use qualified name if namespace not suported.
    }
    echo("<" + eName);
    if (attrs != null) 
    {
      for (int i = 0; i < attrs.getLength(); i++) 
      {
        String aName = attrs.getLocalName(i); // used name
        if ("".equals(aName))
        {
          aName = attrs.getQName(i);
        }
        nl();
        echo("   ATTR: " + aName + "\t\"" + attrs.getValue(i) + "\"");
      }
    }
    // attrs is assumed non-null here, unlike the check above.
    if (attrs.getLength() > 0)
    {
      nl();
    }
    echo(">");
  }

  /**
   * SAX callback that lets application handle end of element.<br>
   * If the element indicates it is an empty element, it will
   * signal the parsers handleElement method with an null string (to distinguish
   * it from an empty XML element, which would have a zero length string).
   *
   * @param namespaceURI elements namespace.
   * @param sName        element simplified name.
   * @param qName        element qualified name.
   */
  public void endElement(String namespaceURI, String sName,
                         String qName) throws SAXException
  {
    // Must run before pop(), since dispatch() reads the stack top as the closing element.
    dispatch(false); // false: dispatch even without character data
    context.pop();
    handler.endElement(qName);
	    
    nl();
    echo("END_ELM: ");
    String eName = sName; // element name 
    if ("".equals(eName))
    {
      eName = qName; // namespaceAware = false
    }
    echo("</" + eName + ">");

    indentLevel--;
  }
    

  /**
   * SAX callback that lets application handle character data
   * for a start element.
   *
   * @param  buf   character data
   * @param  offset offset in buf
   * @param  len   number of chars from offset
   */
  public void characters(char buf[], int offset, int len)
                         throws SAXException
  {
    // Text can come in several chunks for one element, so it is gathered until the next dispatch.
    buffer.append(buf, offset, len);

    nl();
    echo("CHARS:   ");
    String s = new String(buf, offset, len);
    if (!s.trim().equals(""))
    {
      echo(s);
    }
  }


  /**
   * SAX callback that lets application handle ignorable-whitespace data.
   *
   * @param  buf   character data
   * @param  offset offset in buf
   * @param  len   number of chars from offset
   */
  public void ignorableWhitespace(char[] buf, int offset, int len)
                                  throws SAXException
  {
  }

  /**
   * SAX callback that lets application handle processing instruction.
   *
   * @param target  target for this instruction
   * @param data    instruction data
   */
  public void processingInstruction(String target, String data) 
                                    throws SAXException
  {
    nl();
    echo("PROCESS: <?" + target + " " + data + "?>");
  }

  /**
   * Call handleElement() with complete XML element data,
   * only if it is really an element.
   */
  private void dispatch(boolean fireOnlyIfMixed) throws SAXException
  {
    // With false the handler is always called, getting null when no text arrived.
    if (fireOnlyIfMixed && (buffer.length() == 0))
    {
      return; // true: don't dispatch without character data
    }
    Object ctx[] = (Object[]) context.peek();
    String here  = ((String) ctx[0]);
    Attributes attrs = ((Attributes) ctx[1]);
    handler.handleElement(here, 
                          ((buffer.length() == 0)) ? 
                           null: buffer.toString(),
                          attrs);
    // Cleared after each dispatch, so text never carries over to the next element.
    buffer.delete(0, buffer.length());
  }
    
  /////////////////////////////////////////////////////////////////////
  //                      Lexical Handler interface
  /////////////////////////////////////////////////////////////////////
    
  /**
   * SAX extension, called with comments as they are processed.
   * Comments are ignored.
   *
   * @param  buf   character data
   * @param  offset offset in buf
   * @param  len   number of chars from offset
   */
  public void comment(char buf[], int offset, int len) throws SAXException
  {
  }
   
  /**
   * SAX extension, called when done processing CDATA section.
   */
  public void endCDATA()  throws SAXException
  {
    nl(); echo ("END CDATA SECTION");
  }
    
  /**
   * SAX extension, called when done processing an entity.
   *
   * @param  name   entity name
   */
  public void endEntity (String name) throws SAXException
  {
    nl(); echo ("END ENTITY: " + name);
  }
    
  /**
   * SAX extension, called after parsing each DTD.
   */
  public void endDTD() throws SAXException
  {
    nl(); echo ("END DTD");
  }
    
  /**
   * SAX extension, called when starting to process CDATA section.
   */
  public void startCDATA()  throws SAXException
  {
    nl(); echo ("START CDATA SECTION");
  }
    
  /**
   * SAX extension, called before processing each DTD.
   *
   * @param  name         DTD name
   * @param  publicId     public identification
   * @param  systemId     system identification
   */
  public void startDTD (String name, String publicId, String systemId)
                        throws SAXException
  {
    nl(); 
    echo("START DTD: " + name
         + "\n           publicId=" + publicId
         + "\n           systemId=" + systemId);
  }
    
  /**
   * SAX extension, called when starting to process normal entity.
   *
   * @param  name         entity name
   */
  public void startEntity (String name) throws SAXException
  {
    nl(); 
    echo("START ENTITY: " + name);
  }

  /////////////////////////////////////////////////////////////////////
  //                      Utility methods
  /////////////////////////////////////////////////////////////////////
   
  private void echo (String s) throws SAXException 
  {
    if (!echo) 
    {
      return;
    }
    try 
    {
      // Flushed on every write so echo output appears even if parsing fails partway.
      out.write(s); out.flush();
    } 
    catch (IOException e) 
    {
      throw new SAXException("I/O error", e);
    }
  }
	    
  private void nl () throws SAXException 
  {
    if (!echo) 
    {
      return;
    }
    String lineEnd = System.getProperty("line.separator");
    try 
    {
      out.write(lineEnd);
      for (int i = 0; i < indentLevel; i++) 
      {
        out.write(indentString);
      }
    } 
    catch (IOException e) 
    {
      throw new SAXException("I/O error", e);
    }
  }
    
  /////////////////////////////////////////////////////////////////////
  //                          Parsing
  /////////////////////////////////////////////////////////////////////
    
  /**
   * Parse the input source.
   *
   * @exception SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @exception ParserConfigurationException Some parsers report
   *            errors that are conceptually SAX exceptions inside
   *            a different framework.
   * @exception IOException An IO exception from the parser,
   *            possibly from a byte stream or character stream
   *            supplied by the application.
   * @see org.xml.sax.InputSource
   * @see org.xml.sax.SAXException
   * @see java.io.IOException
   */
  public void parse(InputSource input)
                    throws SAXException, ParserConfigurationException, 
                           IOException
  {
    // Parses with this instance itself as the SAX handler.
    parse(input, this);
  }


  /**
   * Parse the content described by the give Uniform Resource
   * Locator.  This is a convenience method that wraps
   * the URL's external form in an InputSource.
   *
   * @exception java.io.IOException An IO exception from the parser,
   *            possibly from a byte stream or character stream
   *            supplied by the application.
   * @see java.net.URL
   * @see #parse(org.xml.sax.InputSource)
   * @exception org.xml.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @exception javax.xml.parsers.ParserConfigurationException Some parsers report
   *            errors that are conceptually SAX exceptions inside
   *            a different framework.
   */
  public void parse(URL url) 
                    throws SAXException, ParserConfigurationException, IOException
  {
    parse(new InputSource(url.toExternalForm()), this);
  }


  /**
   * Parse the input source.
   *
   * @param  input The InputSource.
   * @exception SAXException      Any SAX exception, possibly
   *                              wrapping another exception.
   * @exception ParserConfigurationException Some parsers report
   *            errors that are conceptually SAX exceptions inside
   *            a different framework.
   * @exception IOException An IO exception from the parser,
   *                        possibly from a byte stream or character stream
   *                        supplied by the application.
   * @see org.xml.sax.InputSource
   * @see org.xml.sax.SAXException
   * @see java.io.IOException
   */
  public void parse(InputSource input, XMLHandler handler)
                    throws SAXException, ParserConfigurationException, IOException
  {
    // A fresh parser wraps the handler, but it is configured by this instance's factory settings,
    // not its own.
    parse(input, new XMLParser(handler));
  }


  /**
   * Parse the content described by the give Uniform Resource
   * Locator.  This is a convenience method that wraps
   * the URL's external form in an InputSource.
   *
   * @throws java.io.IOException An IO exception from the parser,
   *            possibly from a byte stream or character stream
   *            supplied by the application.
   * @see java.net.URL
   * @see #parse(org.xml.sax.InputSource)
   * @throws org.xml.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @throws javax.xml.parsers.ParserConfigurationException Some parsers report
   *            errors that are conceptually SAX exceptions inside
   *            a different framework.
   */
  public void parse(URL url, XMLHandler handler)
                    throws SAXException, ParserConfigurationException, IOException
  {
    parse(new InputSource(url.toExternalForm()), handler);
  }


  /**
   * Internal method for parsing XML.
   *
   * @throws org.xml.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @throws javax.xml.parsers.ParserConfigurationException Some parsers report
   *            errors that are conceptually SAX exceptions inside
   *            a different framework.
   * @throws java.io.IOException An IO exception from the parser,
   *            possibly from a byte stream or character stream
   *            supplied by the application.
   */
  private void parse(InputSource input, XMLParser recognizer)
                    throws SAXException, ParserConfigurationException, IOException
  {
    // Built before parsing because echo(), nl() and endDocument() write to it even with echo off
    // (endDocument flushes).
    out = new OutputStreamWriter(System.out, "UTF8"); 
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setValidating(validating);
    factory.setNamespaceAware(namespace);
    // Do not resolve external general or parameter entities; the DTD that the DOCTYPE names is
    // still read
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser jaxpParser = factory.newSAXParser();
    XMLReader parser = jaxpParser.getXMLReader();
    String lexicalHandler = "http://xml.org/sax/properties/lexical-handler";
    // Lexical events (CDATA, DTD, entities) are only echoed when this property is set.
    parser.setProperty(lexicalHandler, recognizer);

    parser.setContentHandler(recognizer);
    parser.setErrorHandler(recognizer.getDefaultErrorHandler());

    parser.parse(input);
  }
    
  private ErrorHandler getDefaultErrorHandler() {
    return new ErrorHandler () {
      public void error (SAXParseException ex) throws SAXException 
      {
	// An empty stack means the error came before the root element, usually failed validation with
	// no DTD.
	if (context.isEmpty()) 
	{
	  System.err.println ("Missing DOCTYPE.");
	}
	throw ex;
      }
      public void fatalError (SAXParseException ex) throws SAXException 
      {
	throw ex;
      }
      // Warnings are dropped; errors and fatal errors stop the parse.
      public void warning (SAXParseException ex) throws SAXException 
      {
      }
    }; 
  }
    
  /////////////////////////////////////////////////////////////////////
  //                  Main program (static)
  /////////////////////////////////////////////////////////////////////
    
  public static void usage() 
  {
    System.err.println("Usage: java " + XMLParser.class.getName() + " <options> filename");
    System.err.println();
    System.err.println("Possible options are:");
    System.err.println("  -sqlm=< file>      Set SQL map file name");
    System.err.println("  -nodtd            Don't validate documents");
    System.err.println("  -echo             Echo an XML file being parsed to System.out");
    // Ends the JVM, so callers never go on after usage().
    System.exit(1);
  }

  /** Main method, for simple standalone parsing. */
  public static void main(String argv[]) 
  {
    int i;
    String filename = null;
    String sqlmap = null;
    boolean echo = false;
    boolean val  = true;

    for (i = 0; i < argv.length; i++) 
    {
      String arg = argv[i];
      if (!arg.startsWith("-")) 
      {
	// The first non-option argument is the file; anything after it is ignored.
	filename = arg;
	break;
      }
      arg = arg.substring (1);
			
      int offset = arg.indexOf('=');
      String opt = null;
      if (offset > -1) 
      { 
        opt = arg.substring (offset+1);
	arg = arg.substring (0, offset);
      }

      if ("echo".equalsIgnoreCase(arg)) 
      {
	echo = true;
      }
      else if ("sqlm".equalsIgnoreCase(arg)) 
      {
	sqlmap = opt;
      }
      else if ("nodtd".equalsIgnoreCase(arg)) 
      {
	val = false;
      }
      else 
      {
	System.err.println("Invalid option: "+arg);
	usage();
      }
    }
    if (filename == null) 
    {
      usage();
    }

    // Parse the file with the default database handler
    XMLParser parser = new XMLParser(new XMLHandlerImpl(new DBManagerImpl(), sqlmap));
    int status = 1;
    try 
    {
      parser.setEcho(echo);
      parser.setValidating(val);
      parser.parse(new InputSource(filename));
      status = 0;
    } 
    catch (SAXParseException spe) 
    {
      // Error generated by the parser
      System.out.println("\n** Parsing error"
			 + ", line " + spe.getLineNumber()
			 + ", uri " + spe.getSystemId());
      System.out.println("   " + spe.getMessage() );

      // Use the contained exception, if any
      Exception  x = spe;
      if (spe.getException() != null)
      {
        x = spe.getException();
      }
      x.printStackTrace();
    } 
    catch (SAXException sxe) 
    {
      // Error generated by this application
      // (or a parser-initialization error)
      Exception  x = sxe;
      if (sxe.getException() != null)
      {
        x = sxe.getException();
      }
      x.printStackTrace();
    } 
    catch (ParserConfigurationException pce) 
    {
      // Parser with specified options can't be built
      pce.printStackTrace();
    } 
    catch (IOException ioe) 
    {
      // I/O error
      ioe.printStackTrace();
    }
    // Exits 1 after an error was printed.
    System.exit(status);
  }
}
