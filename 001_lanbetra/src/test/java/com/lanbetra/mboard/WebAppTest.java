package com.lanbetra.mboard;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.*;

// the webapp as web.xml joins it, with its board data in a temp folder
public class WebAppTest
{
  static Server server;
  static String url;
  static Path root;

  @BeforeClass
  public static void start() throws Exception
  {
    root = Files.createTempDirectory("board");
    Files.createDirectories(root.resolve("WEB-INF/data/board"));
    Files.createDirectories(root.resolve("WEB-INF/data/upload"));
    Files.copy(Paths.get("src/main/webapp/WEB-INF/board.cfg"), root.resolve("WEB-INF/board.cfg"));
    server = new Server(0);
    WebAppContext ctx = new WebAppContext(root.toString(), "/");
    ctx.setDescriptor("src/main/webapp/WEB-INF/web.xml");
    server.setHandler(ctx);
    server.start();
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
    c.setRequestProperty("Accept", path.contains("wml") ? "text/vnd.wap.wml" : "text/html");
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

  static String topic(String list, String subj)
  {
    int n = list.indexOf("\">"+subj+"</a>");
    return list.substring(list.lastIndexOf("fn=", n)+3, n);
  }

  @Test
  public void postListShowAndReply() throws Exception
  {
    String list = http("board", "act=pt&subj=Hello&auth=Ann&msg=see+www.example.org+now", null);
    assertTrue(list.contains(">Hello</a>"));
    list = http("board", "act=pt&subj=Other&auth=Bob&msg=x", null);
    String id = topic(list, "Hello");
    String page = http("board", "act=pt&fn="+id+"&auth=Cy&msg=a+reply", null);
    assertTrue(page.contains("a reply"));
    assertTrue(page.contains("<a href=\"http://www.example.org\" target=\"_blank\">www.example.org</a>"));
    // the topic list file keeps one line per value
    assertTrue(new String(Files.readAllBytes(root.resolve("WEB-INF/data/board/config"))).contains("Other"+System.lineSeparator()));
    assertTrue(http("board", null, null).contains("(2)"));
  }

  @Test
  public void wmlListAndTopic() throws Exception
  {
    String list = http("board", "act=pt&subj=Wap&auth=Ann&msg=wml+text", null);
    String id = topic(list, "Wap");
    assertTrue(http("board?wml&act=tp&fn="+id, null, null).contains("wml text"));
    assertTrue(http("board?wml", null, null).contains("Wap"));
  }

  @Test
  public void adminLoginAndDelete() throws Exception
  {
    String list = http("board", "act=pt&subj=Doomed&auth=Ann&msg=bye", null);
    String id = topic(list, "Doomed");
    assertFalse(http("admin", "act=lgn&admin=wrong", null).contains("Delete"));
    assertTrue(http("admin?act=dl&fn="+id, null, null).contains("Password"));
    String s = http("admin", "act=lgn&admin=welcome", null);
    assertTrue(s.contains("act=dl&fn="+id));
    s = http("admin?act=dl&fn="+id, null, s.substring(0, s.indexOf('\n')));
    assertFalse(s.contains(id));
    assertFalse(http("board", null, null).contains("Doomed"));
    assertFalse(Files.exists(root.resolve("WEB-INF/data/board/"+id)));
  }
}
