/*
 * Copies the shipped board.cfg into a temp webapp, serves it with web.xml's servlets plus an admin
 * console that takes its configuration from the query, and checks the console's login, topic list,
 * delete and configuration rules. Its http() sends an HTML Accept header and an optional Cookie,
 * and returns the page prefixed with a new JSESSIONID line, which the tests pass back as the
 * cookie.
 */
package com.lanbetra.mboard;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.*;

// AdminBoard v2.7 beside MessageBoard, as this part's web.xml joins them
public class AdminTest
{
  static Server server;
  static String url;
  static Path root;

  @BeforeClass
  public static void start() throws Exception
  {
    root = Files.createTempDirectory("mboard");
    Files.createDirectories(root.resolve("WEB-INF/data/board"));
    Files.createDirectories(root.resolve("WEB-INF/data/upload"));
    // the shipped board.cfg, copied unchanged.
    Files.copy(Paths.get("src/main/webapp/WEB-INF/board.cfg"), root.resolve("WEB-INF/board.cfg"));
    server = new Server(0);
    WebAppContext ctx = new WebAppContext(root.toString(), "/");
    ctx.setDescriptor("src/main/webapp/WEB-INF/web.xml");
    // without a config init-param: the configuration is named in the query
    ctx.addServlet(AdminBoard.class, "/anyadmin");
    server.setHandler(ctx);
    server.start();
    // the port is read back from the connector that Server(0) bound.
    url = "http://localhost:"+((ServerConnector)server.getConnectors()[0]).getLocalPort()+"/";
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
  }

  static String http(String path, String body, String cookie) throws IOException
  {
    HttpURLConnection c = (HttpURLConnection)new URL(url+path).openConnection();
    c.setRequestProperty("Accept", "text/html");
    if (cookie != null) c.setRequestProperty("Cookie", cookie);
    if (body != null)
    {
      c.setDoOutput(true);
      c.getOutputStream().write(body.getBytes("UTF-8"));
    }
    String s = new String(c.getInputStream().readAllBytes(), "UTF-8");
    String k = c.getHeaderField("Set-Cookie");
    return (k != null && k.startsWith("JSESSIONID")) ? k.split(";")[0]+"\n"+s : s;
  }

  @Test
  public void loginListAndDelete() throws Exception
  {
    String list = http("board", "act=pt&subj=Doomed&auth=Ann&msg=bye", null);
    int n = list.indexOf("\">Doomed</a>");
    // the topic id sits between the last fn= before the link's end and the closing quote.
    String id = list.substring(list.lastIndexOf("fn=", n)+3, n);
    String s = http("admin", "act=lgn&admin=wrong", null);
    // a wrong password still shows the version line and the login form.
    assertTrue(s.contains("ver. 2.7") && s.contains("Password"));
    assertTrue(http("admin?act=dl&fn="+id, null, null).contains("Password"));
    s = http("admin", "act=lgn&admin=welcome", null);
    // count and last date of the thread
    assertTrue(s.matches("(?s).*>Doomed</td><td nowrap>\\(1\\)</td><td nowrap>\\w{3} \\d+ .*act=dl&fn="+id+".*"));
    // a name that leaves the board's folder deletes nothing
    Files.createDirectories(root.resolve("WEB-INF/data/kept"));
    Files.write(root.resolve("WEB-INF/data/kept/a.htm"), "x".getBytes());
    // the first line of s is the session cookie.
    http("admin?act=dl&fn=../kept", null, s.substring(0, s.indexOf('\n')));
    assertTrue(Files.exists(root.resolve("WEB-INF/data/kept/a.htm")));
    s = http("admin?act=dl&fn="+id, null, s.substring(0, s.indexOf('\n')));
    assertFalse(s.contains(id));
    assertFalse(http("board", null, null).contains("Doomed"));
    // the topic's file is gone from the board folder.
    assertFalse(Files.exists(root.resolve("WEB-INF/data/board/"+id)));
  }

  // a configuration named in the query is read inside the webapp only; without a password the console lets nobody in
  @Test
  public void configFromQuery() throws Exception
  {
    assertTrue(http("anyadmin?config=WEB-INF/board.cfg", "act=lgn&admin=welcome", null).contains("<b>Action</b>"));
    String outside = Paths.get("src/main/webapp/WEB-INF/board.cfg").toAbsolutePath().toString();
    // an absolute path outside the temp webapp is refused.
    assertTrue(http("anyadmin?config="+outside, null, null).contains("Could not read configuration file"));
    Files.write(root.resolve("WEB-INF/open.cfg"), "dir=WEB-INF/data/board\n".getBytes());
    // a configuration with only dir and no password keeps the console at its login form.
    assertTrue(http("anyadmin?config=WEB-INF/open.cfg", "act=lgn&admin=welcome", null).contains("Password"));
  }
}
