package com.lanbetra.mboard;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.*;

// the webapp as web.xml joins it, with its board data in a temp folder
public class WebAppTest
{
  static Server server;
  static String url;
  static Path root;
  static Path notes;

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
    // web.xml's notepad keeps its notes in target/notes; a second one reads them with modify=0
    notes = Paths.get("target/notes");
    if (Files.exists(notes))
      Files.walk(notes).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    Files.createDirectories(notes);
    Path cfg = Files.write(root.resolve("readonly.cfg"), ("base="+notes.toAbsolutePath()+"\nmodify=0\n").getBytes());
    ServletHolder ro = new ServletHolder(com.lanbetra.notepad.NotepadServlet.class);
    ro.setInitParameter("config", cfg.toString());
    ctx.addServlet(ro, "/readonly");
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

  static String note(String page, String text)
  {
    int n = page.indexOf("Show note\">"+text);
    return page.substring(page.lastIndexOf("f8('", n)+4, page.indexOf("'", page.lastIndexOf("f8('", n)+4));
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

  @Test
  public void notepadFolders() throws Exception
  {
    assertTrue(http("notepad", "ctn=mkdr&nwvl=Work", null).contains("<option value=\"Work\" SELECTED>"));
    assertTrue(Files.isDirectory(notes.resolve("Work")));
    assertTrue(http("notepad?ctn=dlg2&fldr=Work", null, null).contains("Rename folder"));
    http("notepad", "ctn=crtnt&fldr=Work&note=in+work", null);
    String s = http("notepad", "ctn=rnm&fldr=Work&nwvl=Home", null);
    assertTrue(s.contains("<option value=\"Home\" SELECTED>") && s.contains("in work") && !s.contains("Work"));
    assertFalse(http("notepad", "ctn=chngfldr&fldr=default", null).contains("in work"));
    assertTrue(http("notepad", "ctn=chngfldr&fldr=Home", null).contains("in work"));
    assertFalse(http("notepad", "ctn=dltfldr&fldr=Home", null).contains("Home"));
    assertFalse(Files.exists(notes.resolve("Home")));
  }

  @Test
  public void notepadNotes() throws Exception
  {
    http("notepad", "ctn=mkdr&nwvl=Todo", null);
    String s = http("notepad", "ctn=crtnt&fldr=Todo&note=Buy+milk%0Aand+bread", null);
    String a = note(s, "Buy milk");
    assertTrue(http("notepad", "ctn=dtnt&nwvl="+a+"&nwvl1=Todo", null).contains("Buy milk\nand bread"));
    s = http("notepad", "ctn=crtnt&fldr=Todo&nwvl="+a+"&note=Buy+cheese", null);
    assertTrue(s.contains("Buy cheese") && !s.contains("Buy milk"));
    s = http("notepad", "ctn=crtnt&fldr=Todo&note=Call+Bob", null);
    String b = note(s, "Call Bob");
    s = http("notepad", "ctn=crtnt&fldr=Todo&note=Fix+bike", null);
    s = http("notepad", "ctn=dltn&fldr=Todo&nwvl="+note(s, "Fix bike"), null);
    assertTrue(s.contains("Call Bob") && !s.contains("Fix bike"));
    s = http("notepad", "ctn=dltnts&_"+a+"_Todo=on&_"+b+"_Todo=on", null);
    assertTrue(s.contains("Empty"));
    assertEquals(0, notes.resolve("Todo").toFile().list().length);
  }

  @Test
  public void notepadSearchAndWml() throws Exception
  {
    http("notepad", "ctn=mkdr&nwvl=Deep", null);
    String s = http("notepad", "ctn=crtnt&fldr=Deep&note=Title%0Aa+Needle+here", null);
    String id = note(s, "Title");
    s = http("notepad", "ctn=srchnt&srch=needle", null);
    assertTrue(s.contains("f8('"+id+"','Deep')"));
    assertFalse(http("notepad", "ctn=srchnt&srch=haystack", null).contains("Show note"));
    assertTrue(http("notepad?wml&ctn=note&fldr=Deep&id="+id, null, null).contains("a Needle here"));
    assertTrue(http("notepad?wml&ctn=chngfldr&fldr=Deep", null, null).contains("id="+id));
  }

  @Test
  public void notepadReadOnly() throws Exception
  {
    assertTrue(http("notepad", null, null).contains("Add note"));
    String s = http("readonly", null, null);
    assertFalse(s.contains("Add note") || s.contains("Create new") || s.contains("Rename"));
  }
}
