/*
 * Runs the board, the admin console and a notepad against a database, with mail going to a local
 * SMTP server; the class is skipped unless the db system property is set. start() empties the
 * tables and serves a temp webapp whose board.cfg is the shipped DB configuration plus SMTP
 * settings. It then sets WebAppTest's static url, so that class's http(), topic() and note()
 * helpers reach this server, and rows() checks results straight in the database.
 */
package com.lanbetra.mboard;

import static org.junit.Assert.*;
import static com.lanbetra.mboard.WebAppTest.*;

import java.io.*;
import java.nio.file.*;
import java.sql.*;
import java.util.Properties;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.*;

// DB mode with the shipped board-db.cfg and notepad-db.cfg, on the database that .ci/run starts (-Ddb)
public class DbTest
{
  /**
   * the Jetty server, bound to a free port.
   */
  static Server db;
  static GreenMail smtp;
  static Properties cfg = new Properties();

  @BeforeClass
  public static void start() throws Exception
  {
    // a failed assumption skips the class before any field is set, which is why stop() checks for
    // null.
    Assume.assumeTrue(System.getProperty("db") != null);
    cfg.load(new FileInputStream("src/main/webapp/WEB-INF/board-db.cfg"));
    try (Connection c = DriverManager.getConnection(cfg.getProperty("url"), cfg.getProperty("user"), cfg.getProperty("password")))
    {
      // the notepad test counts rows in notes and folders as absolute numbers, so these tables
      // must start empty.
      for (String t : new String[] {"board", "folders", "notes"})
        c.createStatement().executeUpdate("delete from "+t);
    }
    smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    smtp.start();
    Path dir = Files.createTempDirectory("db");
    Files.createDirectories(dir.resolve("WEB-INF/data/upload"));
    // no to= line is added, so only subscribers get mail here, and the first received mail in
    // boardAndMail is the subscriber's.
    Files.write(dir.resolve("WEB-INF/board.cfg"), (new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/board-db.cfg")))+
      "\nhost=localhost\nport="+smtp.getSmtp().getPort()+"\ndomain=localhost\nfrom=board@localhost\n").getBytes());
    db = new Server(0);
    WebAppContext ctx = new WebAppContext(dir.toString(), "/");
    ctx.setDescriptor("src/main/webapp/WEB-INF/web.xml");
    // a notepad on the DB configuration, added beside the servlets web.xml maps.
    ServletHolder notepad = new ServletHolder(com.lanbetra.notepad.NotepadServlet.class);
    notepad.setInitParameter("config", "src/main/webapp/WEB-INF/notepad-db.cfg");
    ctx.addServlet(notepad, "/dbnotepad");
    db.setHandler(ctx);
    db.start();
    // WebAppTest's helpers send their requests to this server
    url = "http://localhost:"+((ServerConnector)db.getConnectors()[0]).getLocalPort()+"/";
  }

  @AfterClass
  public static void stop() throws Exception
  {
    if (db != null) db.stop();
    if (smtp != null) smtp.stop();
  }

  /**
   * runs a query that yields one value, such as select count(*), and returns the first column of
   * its first row; each call opens and closes its own connection.
   */
  static int rows(String sql) throws SQLException
  {
    try (Connection c = DriverManager.getConnection(cfg.getProperty("url"), cfg.getProperty("user"), cfg.getProperty("password")))
    {
      ResultSet r = c.createStatement().executeQuery(sql);
      r.next();
      return r.getInt(1);
    }
  }

  @Test
  public void boardAndMail() throws Exception
  {
    String id = topic(http("board", "act=pt&subj=InDb&auth=Ann&email=ann@localhost&notify=on&msg=see+www.example.org", null), "InDb");
    String s = http("board", "act=pt&fn="+id+"&auth=Bob&msg=db+reply", null);
    assertTrue(s.contains("db reply") && s.contains("<a href=\"http://www.example.org\" target=\"_blank\">"));
    assertTrue(http("board", null, null).contains("(2)"));
    assertTrue(http("board?wml&act=tp&fn="+id, null, null).contains("db reply"));
    // the topic's first message and the reply both carry the topic id, in Id or Id1.
    assertEquals(2, rows("select count(*) from board where Id='"+id+"' or Id1='"+id+"'"));
    // Ann ticked notify: Bob's reply reaches her through the Notify column
    assertTrue(smtp.waitForIncomingEmail(10000, 1));
    assertEquals("ann@localhost", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
  }

  @Test
  public void adminDelete() throws Exception
  {
    String id = topic(http("board", "act=pt&subj=Gone&msg=bye", null), "Gone");
    String s = http("admin", "act=lgn&admin=welcome", null);
    assertTrue(s.contains(">Gone</td><td nowrap>(1)</td>"));
    // the first line of the login page is the JSESSIONID cookie that http() put there.
    http("admin?act=dl&fn="+id, null, s.substring(0, s.indexOf('\n')));
    assertEquals(0, rows("select count(*) from board where Id='"+id+"'"));
    assertFalse(http("board", null, null).contains("Gone"));
  }

  @Test
  public void notepad() throws Exception
  {
    String s = http("dbnotepad", "ctn=mkdr&nwvl=Work", null);
    // in DB mode the option values are generated folder ids; 15 is the length of <option value=",
    // and the option searched for starts after the default folder's entry.
    String f = s.substring(s.indexOf("<option value=\"", s.indexOf("default</option>"))+15, s.indexOf("\" SELECTED>Work<"));
    s = http("dbnotepad", "ctn=crtnt&fldr="+f+"&note=Pay+rent%0Asoon", null);
    String id = note(s, "Pay rent");
    assertTrue(s.contains(">Work</font></td>"));
    assertTrue(http("dbnotepad", "ctn=dtnt&nwvl="+id+"&nwvl1="+f, null).contains("Pay rent\nsoon"));
    assertTrue(http("dbnotepad", "ctn=srchnt&srch=rent", null).contains("f8('"+id+"','"+f+"')"));
    // renaming keeps the id f, which the calls below go on using.
    assertTrue(http("dbnotepad", "ctn=rnm&fldr="+f+"&nwvl=Home", null).contains(" SELECTED>Home</option>"));
    http("dbnotepad", "ctn=crtnt&fldr="+f+"&note=Other", null);
    http("dbnotepad", "ctn=dltn&fldr="+f+"&nwvl="+id, null);
    // saving under a deleted note's id fails, so only the note Other remains.
    assertTrue(http("dbnotepad", "ctn=crtnt&fldr="+f+"&nwvl="+id+"&note=too+late", null).contains("Could not save the note"));
    assertEquals(1, rows("select count(*) from notes"));
    http("dbnotepad", "ctn=dltfldr&fldr="+f, null);
    // deleting the folder removes its notes as well.
    assertEquals(0, rows("select count(*) from notes")+rows("select count(*) from folders"));
  }
}
