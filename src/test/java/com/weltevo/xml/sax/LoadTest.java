package com.weltevo.xml.sax;

import static org.junit.Assert.assertEquals;

import com.weltevo.xml.db.DBManagerImpl;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;

/** Loads documents on example/shop.dtd into in-memory H2, joined as XMLParser.main joins them. */
public class LoadTest
{
  private static int databases = 0;
  private String url;
  private Connection conn;

  @Before
  public void openDatabase() throws SQLException
  {
    url = "jdbc:h2:mem:load" + (++databases) + ";DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1;"
        + "INIT=RUNSCRIPT FROM 'example/schema.sql'";
    conn = DriverManager.getConnection(url, "sa", "");
  }

  @After
  public void dropDatabase() throws SQLException
  {
    conn.createStatement().execute("SHUTDOWN");
  }

  /** A document on example/shop.dtd with the rows given, the root naming this test's database. */
  String shop(String status, String rows)
  {
    return "<?xml version='1.0'?>\n<!DOCTYPE shop SYSTEM 'shop.dtd'>\n"
      + "<shop driver='org.h2.Driver' url=\"" + url + "\" user='sa' password='' status='" + status + "'>"
      + rows + "</shop>";
  }

  void load(String document, String sqlMap, boolean validating) throws Exception
  {
    XMLParser parser = new XMLParser(new XMLHandlerImpl(new DBManagerImpl(), sqlMap));
    parser.setValidating(validating);
    InputSource input = new InputSource(new StringReader(document));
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
    load(shop("create",
      "<customer customer_id='c:7' name='Acme' code='${com.weltevo.xml.ext.SequenceGenerator$c}'"
      + " created='2026-01-02 03:04:05'><orders amount='12.50'/><orders amount='1'/></customer>"
      + "<customer name='Globex' code='${com.weltevo.xml.ext.SequenceGenerator$c}'>"
      + "<orders order_id='o:9' amount='3.333'/></customer>"), null, true);
    assertEquals("7|Acme|1|2026-01-02 03:04:05\n8|Globex|2|null\n",
                 rows("SELECT * FROM customer ORDER BY customer_id"));
    assertEquals("1|7|12.50\n2|7|1.00\n9|8|3.33\n",
                 rows("SELECT order_id, customer_id, amount FROM orders ORDER BY order_id"));
  }
}
