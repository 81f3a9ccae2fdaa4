/*
 * Runs XMLParser's main in a separate JVM on the test's own classpath, then checks the exit code,
 * the console output and, after a good load, the rows written. mappedDocument copies
 * example/mapped.xml with the driver, database path and DTD location replaced. That gives each run
 * a fresh file database of its own and lets a test name a driver class that does not exist.
 */
package com.weltevo.xml.sax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/** Runs XMLParser.main in a child JVM, as the jar starts it. */
public class CommandLineTest
{
  /**
   * Standard output and error of the last run combined, also used as the message of failing
   * assertions.
   */
  private String output;

  private int run(String... args) throws Exception
  {
    // Four fixed words come before the arguments: the java binary, -cp, the classpath and the main
    // class.
    String[] command = new String[4 + args.length];
    command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = XMLParser.class.getName();
    System.arraycopy(args, 0, command, 4, args.length);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // All output is read before waitFor, so the child cannot block on a full pipe while the test
    // waits for it.
    output = new String(process.getInputStream().readAllBytes());
    return process.waitFor();
  }

  /** example/mapped.xml, written to a file database of its own and with the given driver. */
  private File mappedDocument(String driver, String database) throws Exception
  {
    String text = new String(Files.readAllBytes(new File("example/mapped.xml").toPath()))
      .replace("org.h2.Driver", driver)
      .replace("./target/example", database)
      .replace("\"shop.dtd\"", "\"" + new File("example/shop.dtd").toURI() + "\"");
    File document = File.createTempFile("mapped", ".xml");
    document.deleteOnExit();
    Files.write(document.toPath(), text.getBytes());
    return document;
  }

  @Test
  public void loadsWithSqlMapAndEcho() throws Exception
  {
    String database = Files.createTempDirectory("cli") + "/db";
    assertEquals(output, 0, run("-sqlm=example/map.properties", "-echo",
                                mappedDocument("org.h2.Driver", database).getPath()));
    assertTrue(output, output.contains("ELEMENT: <client") && output.contains("END DOCUMENT"));
    String url = "jdbc:h2:" + database + ";DATABASE_TO_LOWER=TRUE";
    try (Connection conn = DriverManager.getConnection(url, "sa", "");
         ResultSet rs = conn.createStatement().executeQuery(
           "SELECT COUNT(*) FROM customer JOIN orders USING(customer_id) WHERE name = 'Umbrella'"))
    {
      rs.next();
      // Once mapped through map.properties, example/mapped.xml gives the Umbrella customer two
      // orders.
      assertEquals(2, rs.getInt(1));
    }
  }

  @Test
  public void reportsBadOptionsAndMissingDrivers() throws Exception
  {
    // An unknown option makes main exit with status 1 and print the usage text.
    assertEquals(1, run("-bogus", "example/create.xml"));
    assertTrue(output, output.contains("Invalid option: bogus") && output.contains("Usage: java"));
    // The exit status is not checked here, only the messages; loading the missing driver class
    // fails before the mem:none database is used.
    run(mappedDocument("no.such.Driver", "mem:none").getPath());
    assertTrue(output, output.contains("class not found: no.such.Driver") && output.contains("Close this connect"));
  }
}
