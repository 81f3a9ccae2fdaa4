/*
 * Loads documents through XMLParser with an XMLHandlerImpl over DBManagerImpl into a fresh
 * in-memory H2 database for each test, then reads the tables back with rows. The root element's
 * attributes carry the connection settings and a status, create, update or delete, that names the
 * operation. Keys and parent keys are written as prefix:value attributes, and ${class$name} values
 * run actions. The tests also cover a SQL map file, echo output and what a failed load leaves
 * committed. CountingDriver wraps H2 to count statements still open when their connection closes.
 */
package com.weltevo.xml.sax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weltevo.xml.db.DBManagerException;
import com.weltevo.xml.db.DBManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** Loads documents on example/shop.dtd into in-memory H2, joined as XMLParser.main joins them. */
public class LoadTest
{
  /**
   * Counts up for each test so every test gets a database of its own name.
   */
  private static int databases = 0;
  private String driver = "org.h2.Driver";
  private String url;
  private Connection conn;

  @Before
  public void openDatabase() throws SQLException
  {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate connections the
    // loader and the test open; INIT builds the schema from example/schema.sql when connecting.
    url = "jdbc:h2:mem:load" + (++databases) + ";DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1;"
        + "INIT=RUNSCRIPT FROM 'example/schema.sql'";
    conn = DriverManager.getConnection(url, "sa", "");
  }

  @After
  public void dropDatabase() throws SQLException
  {
    // SHUTDOWN discards the in-memory database, which DB_CLOSE_DELAY=-1 would otherwise keep for
    // the life of the JVM.
    conn.createStatement().execute("SHUTDOWN");
  }

  /** A document on example/shop.dtd with the rows given. */
  String shop(String status, String rows)
  {
    // The relative shop.dtd resolves against the system id that load sets, so it reads
    // example/shop.dtd.
    return "<!DOCTYPE shop SYSTEM 'shop.dtd'>" + root("shop", status) + rows + "</shop>";
  }

  /** The start tag of a root element that names this test's database. */
  String root(String name, String status)
  {
    // The url is quoted with double quotes because its INIT clause contains single quotes.
    return "<" + name + " driver='" + driver + "' url=\"" + url + "\" user='sa' password='' status='" + status + "'>";
  }

  /** H2 under "jdbc:counting:" urls, counting the statements still open when their connection closes. */
  public static class CountingDriver extends org.h2.Driver
  {
    /**
     * Shared by every connection made through this driver and never reset, so it adds up over all
     * of them.
     */
    static int leftOpen = 0;

    /**
     * Registering when the class is initialised lets DriverManager hand jdbc:counting: urls to
     * this driver.
     */
    static
    {
      try
      {
        DriverManager.registerDriver(new CountingDriver());
      }
      catch (SQLException e)
      {
        throw new IllegalStateException(e);
      }
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
      // Returning null tells DriverManager that this driver does not take the url, so plain
      // jdbc:h2: urls still reach H2 itself.
      if (!url.startsWith("jdbc:counting:")) return null;
      Connection h2 = super.connect(url.replace("jdbc:counting:", "jdbc:h2:"), info);
      List<Statement> statements = new ArrayList<>();
      return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class},
        (proxy, method, args) -> {
          if (method.getName().equals("close"))
          {
            // Counted before close is passed on, because once H2 closes the connection its
            // statements report themselves closed.
            for (Statement st : statements) leftOpen += st.isClosed() ? 0 : 1;
          }
          Object result = method.invoke(h2, args);
          // Only statements returned directly by the connection are tracked, for example by
          // createStatement or prepareStatement.
          if (result instanceof Statement) statements.add((Statement) result);
          return result;
        });
    }
  }

  void load(String document, String sqlMap, boolean validating, boolean echo) throws Exception
  {
    XMLParser parser = new XMLParser(new XMLHandlerImpl(new DBManagerImpl(), sqlMap));
    parser.setValidating(validating);
    parser.setEcho(echo);
    InputSource input = new InputSource(new StringReader(document));
    // The system id gives the DOCTYPE's relative reference a base, since a StringReader has no
    // location.
    input.setSystemId(new File("example/document.xml").toURI().toString());
    parser.parse(input);
  }

  /** The rows of a query, a line each, columns separated by '|'. */
  String rows(String sql) throws SQLException
  {
    StringBuilder text = new StringBuilder();
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql))
    {
      while (rs.next())
      {
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        {
          // A SQL NULL comes back as a null String, which StringBuilder appends as the text
          // "null".
          text.append(i > 1 ? "|" : "").append(rs.getString(i));
        }
        text.append('\n');
      }
    }
    return text.toString();
  }

  @Test
  public void createInsertsRowsWithKeysParentKeysTypesAndActions() throws Exception
  {
    // The c:7 key sets customer_id 7, and Globex, which gives no key, gets 8. Orders take
    // customer_id from the enclosing customer, and 3.333 is stored as 3.33.
    load(shop("create",
      "<customer customer_id='c:7' name='Acme' code='${com.weltevo.xml.ext.SequenceGenerator$c}'"
      + " created='2026-01-02 03:04:05'><orders amount='12.50'/><orders amount='1'/></customer>"
      + "<customer name='Globex' code='${com.weltevo.xml.ext.SequenceGenerator$c}'>"
      + "<orders order_id='o:9' amount='3.333'/></customer>"), null, true, false);
    assertEquals("7|Acme|1|2026-01-02 03:04:05\n8|Globex|2|null\n",
                 rows("SELECT * FROM customer ORDER BY customer_id"));
    assertEquals("1|7|12.50\n2|7|1.00\n9|8|3.33\n",
                 rows("SELECT order_id, customer_id, amount FROM orders ORDER BY order_id"));
  }

  @Test
  public void updateChangesTheGivenColumnsOfAnExistingRowOnly() throws Exception
  {
    conn.createStatement().execute("INSERT INTO customer VALUES (1, 'Acme', 'A-1', '2026-01-02 03:04:05');"
      + "INSERT INTO orders VALUES (1, 1, 12.50, 'first')");
    // Only the load goes through CountingDriver; changing the prefix keeps the same database name,
    // so the test's plain conn still sees the load's rows.
    driver = CountingDriver.class.getName();
    url = url.replace("jdbc:h2:", "jdbc:counting:");
    load(shop("update", "<customer customer_id='c:1' name='Acme Ltd'><orders order_id='o:1' amount='8'/></customer>"),
         null, true, false);
    // Only name changes; code and created keep the values inserted above.
    assertEquals("1|Acme Ltd|A-1|2026-01-02 03:04:05\n", rows("SELECT * FROM customer"));
    assertEquals("1|1|8.00|first\n", rows("SELECT * FROM orders"));
    try
    {
      // Customer 5 does not exist, so the update fails with a DBManagerException wrapped in a
      // SAXException.
      load(shop("update", "<customer customer_id='c:5' name='Nobody'/>"), null, true, false);
      fail("a row that is not there was updated");
    }
    catch (SAXException e)
    {
      assertTrue(e.getException() instanceof DBManagerException);
      assertTrue(e.getException().getMessage().contains("hasn't row with PK"));
    }
    // This count includes the statements of the failed load.
    assertEquals("statements left open", 0, CountingDriver.leftOpen);
  }

  @Test
  public void deleteRemovesMatchingRowsChildrenFirst() throws Exception
  {
    conn.createStatement().execute("INSERT INTO customer(customer_id, name) VALUES (1, 'Acme'), (2, 'Globex'), (3, 'C');"
      + "INSERT INTO orders(order_id, customer_id) VALUES (1, 1), (2, 2), (3, 2)");
    // Customer 1 stays because the name does not match, and customer 3 stays because its code is
    // NULL, not 'none'. Customer 2 goes after orders 2 and 3, which refer to it.
    load(shop("delete", "<customer customer_id='c:1' name='Not Acme'/>"
      + "<customer customer_id='c:2'><orders order_id='o:2'/><orders order_id='o:3'/></customer>"
      + "<customer customer_id='c:3' name='C' code='none'/>"), null, true, false);
    assertEquals("1|Acme\n3|C\n", rows("SELECT customer_id, name FROM customer ORDER BY customer_id"));
    assertEquals("1|1\n", rows("SELECT order_id, customer_id FROM orders"));
  }

  @Test
  public void sqlMapNamesTablesColumnsKeysOfTwoColumnsAndParentKeys() throws Exception
  {
    conn.createStatement().execute("CREATE TABLE head(k1 INT, k2 INT, title VARCHAR(9), PRIMARY KEY(k1, k2));"
      + "CREATE TABLE line(line_id INT PRIMARY KEY, head_k1 INT, head_k2 INT, ref_a INT, ref_b INT, qty INT)");
    File map = File.createTempFile("sqlmap", ".properties");
    map.deleteOnExit();
    try (FileWriter w = new FileWriter(map))
    {
      // Maps elements to tables and attributes to columns; key spans k1 and k2, and
      // k1_item=head_k1 names the column in item's table that holds the parent's k1.
      w.write("hdr=head\nitem=line\nkey=k1,k2\nname=title\nref=ref_a,ref_b\nk1_item=head_k1\nk2_item=head_k2\n");
    }
    String dtd = "<!DOCTYPE doc [<!ELEMENT doc (hdr*)><!ATTLIST doc driver CDATA #REQUIRED url CDATA #REQUIRED"
      + " user CDATA #REQUIRED password CDATA #REQUIRED status CDATA #REQUIRED>"
      + "<!ELEMENT hdr (item*)><!ATTLIST hdr key ID #REQUIRED name CDATA #IMPLIED>"
      + "<!ELEMENT item EMPTY><!ATTLIST item ref IDREF #IMPLIED qty CDATA #IMPLIED>]>";
    // h:1:2 splits into k1=1, k2=2, and the IDREF h:3:4 fills ref_a and ref_b. It points to a hdr
    // that comes later in the document.
    load(dtd + root("doc", "create") + "<hdr key='h:1:2' name='T'><item ref='h:3:4' qty='5'/></hdr>"
      + "<hdr key='h:3:4' name='U'/></doc>", map.getPath(), true, false);
    assertEquals("1|2|T\n3|4|U\n", rows("SELECT * FROM head ORDER BY k1"));
    assertEquals("1|1|2|3|4|5\n", rows("SELECT * FROM line"));
  }

  @Test
  public void actionsCountPerNameAndUnknownOrWrongClassesStopTheLoad() throws Exception
  {
    String seq = "${com.weltevo.xml.ext.SequenceGenerator$";
    // Each sequence name counts on its own: x gives 1 then 2, while y starts again at 1.
    load(shop("create", "<customer code='" + seq + "x}'/><customer code='" + seq + "x}'/>"
      + "<customer code='" + seq + "y}'/>"), null, true, false);
    assertEquals("1|1\n2|2\n3|1\n", rows("SELECT customer_id, code FROM customer ORDER BY customer_id"));
    // Each case pairs an action class with the error text expected: one class does not exist, the
    // other does not implement CustomAction.
    String[][] cases = {{"no.such.Action", "Class not found"}, {"java.lang.String", "should implement CustomAction"}};
    for (String[] c : cases)
    {
      try
      {
        load(shop("create", "<customer name='kept'/><customer name='${" + c[0] + "}'/>"), null, true, false);
        fail(c[0] + " was taken as an action");
      }
      catch (SAXException e)
      {
        assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
      }
    }
    // each customer before the failing one was committed at its end
    assertEquals("kept\nkept\n", rows("SELECT name FROM customer WHERE customer_id > 3"));
  }

  @Test
  public void echoPrintsTheElementTree() throws Exception
  {
    PrintStream stdout = System.out;
    ByteArrayOutputStream echoed = new ByteArrayOutputStream();
    // Echo writes to System.out, so it is captured here and restored in the finally block even if
    // the load fails.
    System.setOut(new PrintStream(echoed, true));
    try
    {
      load(shop("create", "<customer name='Acme'/>"), null, true, true);
    }
    finally
    {
      System.setOut(stdout);
    }
    String text = echoed.toString();
    assertTrue(text, text.contains("ELEMENT: <customer") && text.contains("ATTR: name\t\"Acme\""));
    assertTrue(text, text.contains("END_ELM: </shop>") && text.contains("END DOCUMENT"));
  }

  @Test
  public void documentWithoutDoctypeIsRefusedUnlessNotValidatingAndParameterEntitiesAreNotRead() throws Exception
  {
    String document = root("shop", "create") + "<customer customer_id='5' name='Acme'/></shop>";
    try
    {
      // Validation without a DOCTYPE fails with a SAXParseException before any row is written, as
      // the next assertion checks.
      load(document, null, true, false);
      fail("a document without DOCTYPE was validated");
    }
    catch (SAXParseException e)
    {
    }
    assertEquals("", rows("SELECT * FROM customer"));
    // Without validation the same document loads, and customer_id is taken as written, 5.
    load(document, null, false, false);
    assertEquals("5|Acme\n", rows("SELECT customer_id, name FROM customer"));
    // The external parameter entity names a file that does not exist, yet the load succeeds, so
    // the entity is never fetched.
    load(shop("create", "<customer customer_id='c:6'/>").replace("'shop.dtd'>",
         "'shop.dtd' [<!ENTITY % more SYSTEM 'missing.ent'> %more;]>"), null, true, false);
    assertEquals("5\n6\n", rows("SELECT customer_id FROM customer ORDER BY customer_id"));
  }
}
