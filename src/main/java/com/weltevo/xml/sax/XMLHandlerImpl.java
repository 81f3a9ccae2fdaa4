package com.weltevo.xml.sax;

import com.weltevo.xml.db.DBManager;
import com.weltevo.xml.db.DBManagerException;
import com.weltevo.xml.db.DBManagerImpl;
import com.weltevo.xml.ext.CustomAction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A small demo of how simple mapping XML elements directly to
 * database tables may look like.
 * 
 * This simple demonstration maps each XML element to a single
 * database record. The XML elements mapping to database tables
 * is defined in SQL map file. If XML element does not have corresponding
 * record in SQL map file, the mapping is done directly, 
 * using XML names.
 *  
 * @see com.weltevo.xml.sax.XMLParser
 * @see com.weltevo.xml.db.DBManager
 * @see com.weltevo.xml.db.DBManagerImpl
 * @see com.weltevo.xml.ext.CustomAction 
 */

public class XMLHandlerImpl implements XMLHandler 
{
  /*
   * Attributes
   */
  public static final String ATTR_DRIVER   = "driver";  
  public static final String ATTR_URL      = "url";
  public static final String ATTR_USER     = "user";  
  public static final String ATTR_PASSWORD = "password";  
  public static final String ATTR_STATUS   = "status";
  
  /**
   * Each entry is Object[]{element name, AttributesImpl}; the root element is the first entry, and
   * its attributes configure the database rather than a table row.
   */
  private Stack context = new Stack();
  private String status;
  private String cdata; 
  private DBManager db;  
  private Properties props = new Properties();
  /**
   * Maps a full action name to its CustomAction instance, so every later use of the same name
   * reuses one object and its state.
   */
  private Hashtable actionPool = new Hashtable();
  
  /** 
   * Creates a new XML handler with 
   * default DB manager implementation and no SQL Map file.
   */
  public XMLHandlerImpl()
  {
    this(new DBManagerImpl());
  }

  /** 
   * Creates a new XML handler with 
   * given DB manager implementation and no SQL Map file.
   */
  public XMLHandlerImpl(DBManager dbManager)
  {
    this(dbManager, null);
  }

  /** 
   * Creates a new XML handler with 
   * given DB manager implementation and SQL Map file.
   */
  public XMLHandlerImpl(DBManager dbManager, String sqlMapFile)
  {
    db = dbManager;
    setSQLMapFile(sqlMapFile);
  }

  /** 
   * Load SQL Map file
   */
  public void setSQLMapFile(String sqlMapFile)
  {
    // Null or empty means no map file, so every XML name maps to itself.
    if(sqlMapFile == null || sqlMapFile.equals("")) return;
    try (FileInputStream in = new FileInputStream(sqlMapFile))
    {
      // A missing or unreadable file is only reported; parsing goes on with the names left as in
      // the XML.
      props.load(in);
      System.out.println("SQL Map File: "+sqlMapFile+" was opened."); 
    }
    catch (FileNotFoundException fne)
    {
      System.out.println("SQL Map Warning: "+fne.getMessage());
    }
    catch (IOException ioe)
    {
      System.out.println("SQL Map Warning: "+ioe.getMessage());
    }
  }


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
  public void handleElement(String name, String cdata, 
                            Attributes attrs) throws SAXException
  {
    // Null becomes "" so that data-less and empty elements store the same value.
    this.cdata = (cdata==null) ? "" : cdata;
  }

 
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
  public void handleElement(String name, Attributes attrs)
                            throws SAXException
  {
    handleElement(name, null, attrs);
  } 


 
  /**
   * This method gets called at the start of each element.
   * It creates a record in database.
   * 
   * @param name      XML element name (from System Id).
   * @param attrs     XML attribute set for this element.
   * 
   * @exception org.xml.sax.SAXException - is thrown if SAX parser sees 
   *                                       problems with XML file
   */
  public void startElement(String name, Attributes attrs) 
                           throws SAXException
  {
    // Work on a copy so that generated ids and rewritten values can replace the parser's
    // attributes before the push.
    AttributesImpl attr = new AttributesImpl(attrs);
    try 
    {
      // An empty stack means this is the root element, which only opens the database (else
      // branch).
      if(!context.empty())
      {         
        Hashtable ids = new Hashtable();
        Hashtable fields = new Hashtable();
        // Split attributes into ids and fields
        for (int i = 0; i < attr.getLength(); i++)
        {
          // An ID attribute's name may list several key columns; its value is split with the first
          // token dropped, e.g. "a,b" with "x:1:2" gives a=1, b=2.
          if("ID".equals(attr.getType(i)))
          {
            ids.putAll(getSQLIds(getSQLName(attr.getQName(i)), attr.getValue(i)));
          }
          else if("IDREF".equals(attr.getType(i)))
          {
            // An IDREF is split the same way but kept as ordinary fields, acting as foreign key
            // values.
            fields.putAll(getSQLIds(getSQLName(attr.getQName(i)), attr.getValue(i)));
          }
          else
          {
            // Plain attributes go through ${...} expansion before they are stored.
            fields.put(getSQLName(attr.getQName(i)),checkValue(attr.getValue(i)));
          }  
        }
           
        // Read parent's attributes if exist
        if (context.size() > 1)
        {
          // The stack top is still the parent here, because this element is pushed only at the end
          // of this method.
          Object ctx[] = (Object[]) context.peek();
          Attributes parentAttr = (Attributes) ctx[1];
          for (int i = 0; i < parentAttr.getLength(); i++)
          {
            // A parent ID is first looked up as "parentAttr_child" in the map, then as the bare
            // attribute name; an explicit child field of that name wins.
            String fkName = getSQLName(parentAttr.getQName(i)+"_"+name, parentAttr.getQName(i));
            if ("ID".equals(parentAttr.getType(i)) && 
                !fields.containsKey(fkName))
            {
              fields.put(fkName, parentAttr.getValue(i));
            }
          } 
        }
        // Add record into database
        if("create".equals(status))
        {
          // Keys that addRow returns are merged into ids, so that generated keys reach children
          // and the later update or delete.
          ids.putAll(db.addRow(getSQLName(name), ids, fields));
        }
        else if("delete".equals(status))
        {
        }
        else if("update".equals(status))
        {
        }
        
        // Update attributes with generated values
        attr.clear();
        // Ids are stored back with type "ID" so that children and endElement can tell keys from
        // data.
        Enumeration e = ids.keys();
        String key;
        while (e.hasMoreElements())
        {
          key = (String) e.nextElement();
          attr.addAttribute(null, null, key, "ID", (String) ids.get(key)); 
        } 
        e = fields.keys();
        while (e.hasMoreElements())
        {
          key = (String) e.nextElement();
          attr.addAttribute(null, null, key, "CDATA", (String) fields.get(key)); 
        } 
             
      }
      else
      {
       //Parse and open database
       db.open(attr.getValue(ATTR_DRIVER), attr.getValue(ATTR_URL),
               attr.getValue(ATTR_USER), attr.getValue(ATTR_PASSWORD));
       // Root must carry a status attribute; without it trim() throws, and the catch below closes
       // the database.
       status = attr.getValue(ATTR_STATUS).trim();
      }    
    } 
    catch (DBManagerException dbe)
    {
      // Close errors are dropped so the original database failure is the one reported.
      try
      {
        db.close();
      } 
      catch(DBManagerException dbex)
      {
      }
      throw new SAXException("DBManager error", dbe);
    } 
    catch (Exception e)
    {
      try
      {
        db.close();
      } 
      catch(DBManagerException dbex)
      {
      }
      throw new SAXException(e);
    }
    // Pushed only on success; after an exception the stack no longer matches the document.
    context.push(new Object[]
    {
      name, attr
    });
  }


  /**
   * This method gets called at the end of an element.
   *
   * @param name      XML element name (from System Id).
   * 
   * @exception org.xml.sax.SAXException - is thrown if SAX parser sees 
   *                                       problems with XML file
   */
  public void endElement(String name) 
                         throws SAXException
  {
    try
    {
      if (! context.empty())
      {
        // Pop it out of the stack.
        Object ctx[] = (Object[]) context.pop();
        // Popping the root closes the database; the root never becomes a row.
        if (context.empty()) 
        {
          // We're done; close the database.
          db.close();
          return;
        }
        // Get element data.
        Attributes meta = (Attributes) ctx[1];

        // Update database table
        Hashtable ids = new Hashtable();
        Hashtable fields = new Hashtable();
        for (int i = 0; i < meta.getLength(); i++)
        {
          if("ID".equals(meta.getType(i)))
          {
            ids.put(meta.getQName(i), meta.getValue(i));
          }
          else
          {
            fields.put(meta.getQName(i), meta.getValue(i));
          }  
        }
       
        // Delete and update run at element end, on the values gathered at the start; create was
        // already done there.
        if("delete".equals(status))
        {
          db.deleteRow(getSQLName((String)ctx[0]), ids, fields);
        }
        else if("update".equals(status))
        {
          db.updateRow(getSQLName((String)ctx[0]), ids, fields);
        }
        
         // Flush the statement if we are at the root level
        if(context.size() == 1)
        {
          db.flush();
        }
      } 
      
    }
    catch (DBManagerException dbe)
    {
      try
      {
        db.close();
      } 
      catch(DBManagerException dbex)
      {
      }
      throw new SAXException("DBManager error", dbe);
    } 
    catch (Exception e)
    {
      try
      {
        db.close();
      } 
      catch(DBManagerException dbex)
      {
      }
      throw new SAXException(e);
    }
    // Drop the element's text so it does not carry over to the next element.
    cdata = null;
  }
  
  /**
   * Looks for XML name in SQL map file and returns corresponding SQL name.
   * If nothing was fount returns XML (def) name.
   *
   * @param name      XML element name (from System Id).
   */
  private String getSQLName(String name)
  {
    return getSQLName(name, name);
  } 

  /**
   * Looks for XML name in SQL map file and returns corresponding SQL name.
   * If nothing was fount returns XML (def) name.
   *
   * @param name      XML element name (from System Id).
   * @param def       Default value for name.
   */
  private String getSQLName(String name, String def)
  {
    // Null lets a caller supply a fallback without a lookup.
    if(name == null) return def;
    return props.getProperty(name, def);
  } 
    
  /**
   * Converts  string from <br>
   * "idColName1,idColName2,idColName3":"prefix:id1val:id2val:id3val" <br>
   * to hashtable with elements (idColName[N], idVal[N]).<br>
   * The first token of the value string is skipped.
   *
   * @param idNames      Comma separated list of id column names.
   * @param idValues     Colon separated list of id values.
   */
  private Map getSQLIds(String idNames, String idValues)
  {
    Hashtable ids  = new Hashtable();
    StringTokenizer names  = new StringTokenizer(idNames,  ",");
    StringTokenizer values = new StringTokenizer(idValues, ":");
    // The first value token is always skipped; a value with no ':' at all throws
    // NoSuchElementException.
    String value = values.nextToken();
    while(names.hasMoreTokens())
    {
      String name = names.nextToken();
      // Spare names, or empty values, get no entry, so those columns are simply left out.
      if(values.hasMoreTokens() && 
         (!"".equals(value = values.nextToken())))
      {
        ids.put(name,value);
      } 
    }
    return ids;
  }
  
    
  /**
   * Checks for ${ in the value string. If token started with ${ found it is
   * replaced with method getActionValue(), which computes or returns 
   * replacement string.
   *
   * @param value      XML attribute value.
   */
  private String checkValue(String value) throws SAXException
  {
    if(value != null)
    {
      int start, end;
      // Loops until no "${" remains, so action text may itself produce another "${", e.g. "a${X}b"
      // becomes "a" + value + "b".
      while((start = value.indexOf("${")) > -1)
      {
        StringBuffer strBuff = new StringBuffer(value);
        // indexOf from start can only return start when "}" sits there, which cannot happen after
        // "${", so > start tests for any closing brace.
        if ((end = value.indexOf("}",start)) > start )
        {
          // A null action value (empty name, "${}") is inserted as "null".
          value = strBuff.replace(start, end+1, String.valueOf(getActionValue(strBuff.substring(start+2,end)))).toString();
        }
        else
        {
          // unclosed "${" is left as it is
          break;
        }
      }
    }  
    return value;
  } 

  /**
   * Gets action from Class pool, calculates or retrieves
   * it's value and returns the value.
   *
   * @param actionName Name of custom action.
   */
  private String getActionValue(String actionName) throws SAXException
  {
    String value = null;
          
    if(actionName == null || actionName.equals("")) return value;
    if(actionPool.containsKey(actionName))
    {
      value = ((CustomAction)actionPool.get(actionName)).getValue();
    }
    else
    {
      try 
      {
        // The class name is the part before any '$'; the whole name stays the pool key, so "Cls$a"
        // and "Cls$b" are separate instances of one class.
        StringTokenizer st = new StringTokenizer(actionName, "$");
        if(st.hasMoreTokens())
        {
          // false: the class is not initialized until newInstance() is called.
          Class actionClass = Class.forName(st.nextToken(), false,
                                            XMLHandlerImpl.class.getClassLoader());
          if(CustomAction.class.isAssignableFrom(actionClass))
          {  
            Object obj = actionClass.newInstance();
            value = ((CustomAction)obj).getValue();
            // Cached only after a first value succeeds; a failing constructor or getValue() is
            // retried on the next use.
            actionPool.put(actionName, obj);
          }
          else
          {
            throw new SAXException("class "+actionName+" should implement " + 
                                   "CustomAction");
          }  
        }    
      }
      catch (ClassNotFoundException cnfe)
      {
        throw new SAXException("Class not found", cnfe);
      }
      catch (InstantiationException ie)
      {
        throw new SAXException("Class object cannot be instantiated", ie);
      }
      catch (IllegalAccessException iae)
      {
        throw new SAXException("Class or initializer is not accessible", iae);
      }
    }  
    return value;
  } 
}
