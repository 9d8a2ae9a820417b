/*
 * Serves the webapp as web.xml maps it from a temp root, with mail going to a local SMTP server,
 * and drives it over HTTP. serve() adds a read-only notepad, a members' board behind BASIC login,
 * and three servlets that take their configuration from the query. http() returns each page
 * prefixed with a new session cookie line; topic(), note() and mails() scrape ids and count
 * received mails. The root, target/notes and the mail server live for the whole class, so data
 * piles up across tests and each test uses its own subjects and folder names.
 */
package com.lanbetra.mboard;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.Base64;
import jakarta.mail.internet.MimeMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lanbetra.notepad.NotepadServlet;
import org.eclipse.jetty.security.*;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.*;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.*;

// the webapp as web.xml joins it, with its board data in a temp folder and mail to a local SMTP server
public class WebAppTest
{
  static Server server;
  /**
   * set by serve(), and overwritten by DbTest so these helpers reach its server.
   */
  static String url;
  static Path root;
  static Path notes;
  static GreenMail mail;

  @BeforeClass
  public static void start() throws Exception
  {
    // a free port is picked, then written into board.cfg below.
    mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    mail.start();
    root = Files.createTempDirectory("board");
    Files.createDirectories(root.resolve("WEB-INF/data/board"));
    Files.createDirectories(root.resolve("WEB-INF/data/upload"));
    Files.createDirectories(root.resolve("members"));
    // the to= line copies every post to the moderator address, which mailNotify() and moderated()
    // count.
    Files.write(root.resolve("WEB-INF/board.cfg"), (new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/board.cfg")))+
      "\nhost=localhost\nport="+mail.getSmtp().getPort()+"\ndomain=localhost\nfrom=board@localhost\nto=moderator@localhost\n").getBytes());
    // page=1 and sort=0 give the one-topic-a-page, oldest-first list that postRolesAndPaging
    // checks; post=member lets only that role post.
    Files.write(root.resolve("members.cfg"), ("dir="+root.resolve("members")+"\npost=member\npage=1\nsort=0\naskemail=0\n").getBytes());
    // web.xml's notepad keeps its notes in target/notes; a second one reads them with modify=0
    notes = Paths.get("target/notes");
    // reverse order lists children before their folders, so each folder is empty by the time it is
    // deleted.
    if (Files.exists(notes))
      Files.walk(notes).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    Files.createDirectories(notes);
    Files.write(root.resolve("readonly.cfg"), ("base="+notes.toAbsolutePath()+"\nmodify=0\n").getBytes());
    serve();
  }

  // web.xml's servlets, the read-only notepad and a members' board behind a login
  static void serve() throws Exception
  {
    // a new server on a free port each call, so topicsSurviveRestart can stop it and call serve()
    // again on the same root; url follows the new port.
    server = new Server(0);
    WebAppContext ctx = new WebAppContext(root.toString(), "/");
    ctx.setDescriptor("src/main/webapp/WEB-INF/web.xml");
    ctx.addServlet(holder(NotepadServlet.class, "readonly.cfg"), "/readonly");
    ctx.addServlet(holder(MessageBoard.class, "members.cfg"), "/members");
    // without a config init-param: the configuration is named in the query
    ctx.addServlet(AdminBoard.class, "/anyadmin");
    ctx.addServlet(MessageBoard.class, "/anyboard");
    ctx.addServlet(NotepadServlet.class, "/anynotepad");
    UserStore users = new UserStore();
    users.addUser("ann", Credential.getCredential("pw"), new String[] {"member"});
    users.addUser("bob", Credential.getCredential("pw"), new String[] {"guest"});
    HashLoginService login = new HashLoginService("board");
    login.setUserStore(users);
    ConstraintMapping m = new ConstraintMapping();
    m.setPathSpec("/members");
    // any logged-in user passes this constraint; which role may post is left to post=member in
    // members.cfg.
    m.setConstraint(new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH));
    ConstraintSecurityHandler security = (ConstraintSecurityHandler)ctx.getSecurityHandler();
    security.addConstraintMapping(m);
    security.setLoginService(login);
    security.setAuthenticator(new BasicAuthenticator());
    server.setHandler(ctx);
    server.start();
    url = "http://localhost:"+((ServerConnector)server.getConnectors()[0]).getLocalPort()+"/";
  }

  static ServletHolder holder(Class c, String cfg)
  {
    ServletHolder h = new ServletHolder(c);
    // the configuration is given as an absolute path under root.
    h.setInitParameter("config", root.resolve(cfg).toString());
    return h;
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
    mail.stop();
  }

  // cookie: a JSESSIONID line, or "user:password" for the members' board
  static String http(String path, String body, String cookie) throws IOException
  {
    HttpURLConnection c = (HttpURLConnection)new URL(url+path).openConnection();
    // the servlets choose WML or HTML output by this header.
    c.setRequestProperty("Accept", path.contains("wml") ? "text/vnd.wap.wml" : "text/html");
    // a user:password value becomes a BASIC Authorization header; anything else is sent as the
    // Cookie header.
    if (cookie != null && cookie.contains(":"))
      c.setRequestProperty("Authorization", "Basic "+Base64.getEncoder().encodeToString(cookie.getBytes()));
    else if (cookie != null)
      c.setRequestProperty("Cookie", cookie);
    if (body != null)
    {
      // a body makes the request a POST; a body starting with --b is sent as multipart with
      // boundary b, and any other keeps the connection's default content type.
      c.setDoOutput(true);
      if (body.startsWith("--b"))
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
      c.getOutputStream().write(body.getBytes("UTF-8"));
    }
    String s = new String(c.getInputStream().readAllBytes(), "UTF-8");
    String k = c.getHeaderField("Set-Cookie");
    // a new session comes back as "JSESSIONID=xyz\n<page>", so callers take the part before the
    // first newline as the cookie for later calls.
    return (k != null && k.startsWith("JSESSIONID")) ? k.split(";")[0]+"\n"+s : s;
  }

  // mails to one address about a topic
  static int mails(String to, String id) throws Exception
  {
    int n = 0;
    for (MimeMessage m : mail.getReceivedMessagesForDomain(to))
      if (m.getContent().toString().contains(url+"board?act=tp&fn="+id)) n++;
    return n;
  }

  static String topic(String list, String subj)
  {
    // for ...fn=42">Hello</a> the id is the text between the last fn= before the anchor and the
    // closing quote, here 42.
    int n = list.indexOf("\">"+subj+"</a>");
    return list.substring(list.lastIndexOf("fn=", n)+3, n);
  }

  static String note(String page, String text)
  {
    int n = page.indexOf("Show note\">"+text);
    // takes the first argument of the nearest f8(' call before the note's Show note link, e.g. abc
    // from f8('abc','Work').
    return page.substring(page.lastIndexOf("f8('", n)+4, page.indexOf("'", page.lastIndexOf("f8('", n)+4));
  }

  @Test
  public void postListShowAndReply() throws Exception
  {
    String list = http("board", "act=pt&subj=Hello&auth=Ann&msg=see+www.example.org+now", null);
    assertTrue(list.contains(">Hello</a>"));
    list = http("board", "act=pt&subj=Other&auth=Bob&msg=x", null);
    // the returned form carries the last author's name back.
    assertTrue(list.contains("name=\"auth\" value=\"Bob\""));
    String id = topic(list, "Hello");
    // posting with fn= adds a reply to the topic and answers with the topic's page.
    String page = http("board", "act=pt&fn="+id+"&auth=Cy&msg=a+reply", null);
    // the topic's messages from the oldest
    assertTrue(page.indexOf("see ") < page.indexOf("a reply"));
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
    // the WML reply form carries the topic id as a postfield.
    assertTrue(http("board?wml&act=pt1&fn="+id, null, null).contains("<postfield name=\"fn\" value=\""+id+"\"/>"));
    assertTrue(http("board?wml", "act=pt&fn="+id+"&auth=Wes&msg=from+a+phone", null).contains("from a phone"));
  }

  @Test
  public void adminLoginAndDelete() throws Exception
  {
    String list = http("board", "act=pt&subj=Doomed&auth=Ann&msg=bye", null);
    String id = topic(list, "Doomed");
    // a wrong password gives no console.
    assertFalse(http("admin", "act=lgn&admin=wrong", null).contains("Delete"));
    // without a session the delete request gets the login form.
    assertTrue(http("admin?act=dl&fn="+id, null, null).contains("Password"));
    String s = http("admin", "act=lgn&admin=welcome", null);
    assertTrue(s.contains("act=dl&fn="+id));
    // a name that leaves the board's folder deletes nothing
    Files.createDirectories(root.resolve("WEB-INF/data/kept"));
    Files.write(root.resolve("WEB-INF/data/kept/a.htm"), "x".getBytes());
    // the first line of s is the session cookie.
    http("admin?act=dl&fn=../kept", null, s.substring(0, s.indexOf('\n')));
    assertTrue(Files.exists(root.resolve("WEB-INF/data/kept/a.htm")));
    s = http("admin?act=dl&fn="+id, null, s.substring(0, s.indexOf('\n')));
    assertFalse(s.contains(id));
    assertFalse(http("board", null, null).contains("Doomed"));
    assertFalse(Files.exists(root.resolve("WEB-INF/data/board/"+id)));
  }

  // a configuration named in the query is read inside the webapp only; without a password the console lets nobody in
  @Test
  public void configFromQuery() throws Exception
  {
    // the absolute path of the shipped WEB-INF, which lies outside the temp webapp root.
    String outside = Paths.get("src/main/webapp/WEB-INF").toAbsolutePath()+"/";
    // a path relative to the webapp is read, and the login succeeds.
    assertTrue(http("anyadmin?config=WEB-INF/board.cfg", "act=lgn&admin=welcome", null).contains("<b>Action</b>"));
    assertTrue(http("anyadmin?config="+outside+"board.cfg", null, null).contains("Could not read configuration file"));
    assertTrue(http("anyboard?config="+outside+"board.cfg", null, null).contains("Could not read configuration file"));
    // an absolute path inside the webapp root is accepted for the notepad.
    assertTrue(http("anynotepad?config="+root.resolve("readonly.cfg"), null, null).contains("Folder:"));
    assertTrue(http("anynotepad?config="+outside+"notepad.cfg", null, null).contains("Check out persistence settings"));
    Files.write(root.resolve("WEB-INF/open.cfg"), "dir=WEB-INF/data/board\n".getBytes());
    // a configuration with only dir and no password keeps the console at its login form.
    assertTrue(http("anyadmin?config=WEB-INF/open.cfg", "act=lgn&admin=welcome", null).contains("Password"));
    http("members", null, "ann:pw");
    // the members' configuration, which has no password either, keeps the console closed in the
    // same way.
    assertTrue(http("anyadmin?config="+root.resolve("members.cfg"), "act=lgn&admin=welcome", null).contains("Password"));
  }

  @Test
  public void attachments() throws Exception
  {
    // the upload form posts to act=ttch3.
    assertTrue(http("board?act=ttch1", null, null).contains("enctype=\"multipart/form-data\" action=\""+url+"board?act=ttch3\""));
    // a single text-file part with boundary b; the stored file keeps the LF line ends of its
    // content.
    String up = "--b\r\nContent-Disposition: form-data; name=\"fname\"; filename=\"r.txt\"\r\nContent-Type: text/plain\r\n\r\nline one\nline two\r\n--b--\r\n";
    String s = http("board?act=ttch3", up, null);
    assertTrue(s.contains(".text='r.txt'"));
    // the stored file name is the value that the response's script writes into a form field.
    String f = s.substring(s.indexOf(".value='")+8, s.indexOf("';", s.indexOf(".value='")));
    assertEquals("line one\nline two", new String(Files.readAllBytes(root.resolve("WEB-INF/data/upload/"+f))));
    // the attachment field carries the stored name, its length and the name shown to readers,
    // r.txt.
    String list = http("board", "act=pt&subj=Files&msg=see&ttch5="+f.length()+"+"+f+"5+r.txt", null);
    s = http("board?act=tp&fn="+topic(list, "Files"), null, null);
    String link = "board?act=dwnld&dwnld1="+f+"&dwnld2=r.txt";
    assertTrue(s.contains(url+link+"\">r.txt</a>"));
    assertEquals("line one\nline two", http(link, null, null));
    // an encoded ../ in the stored name is refused.
    assertTrue(http("board?act=dwnld&dwnld1=..%2Fboard.cfg&dwnld2=x", null, null).contains("Could not read file"));
    s = http("board?act=ttch3", up, null);
    String g = s.substring(s.indexOf(".value='")+8, s.indexOf("';", s.indexOf(".value='")));
    // act=ttch4 drops an upload that was never posted, deleting its file.
    http("board", "act=ttch4&ttch5="+g, null);
    assertFalse(Files.exists(root.resolve("WEB-INF/data/upload/"+g)));
  }

  // waits for the n-th mail of a topic to the board's address, the last one a message sends
  static void moderated(String id, int n) throws Exception
  {
    // mail can arrive after the response, so this polls up to 100 times, 100 ms apart, about 10 s;
    // on a timeout it just returns and the assertions fail.
    for (int i = 0; i < 100 && mails("moderator@localhost", id) < n; i++)
      Thread.sleep(100);
  }

  @Test
  public void mailNotify() throws Exception
  {
    // first post: only the moderator is mailed, and the poster's address is subscribed.
    String id = topic(http("board", "act=pt&subj=Mailed&auth=Ann&email=ann@localhost&notify=on&msg=hi", null), "Mailed");
    moderated(id, 1);
    // the second poster's reply mails the first poster and the moderator, and subscribes the
    // second poster.
    http("board", "act=pt&fn="+id+"&auth=Bob&email=bob@localhost&notify=on&msg=me+too", null);
    moderated(id, 2);
    // the first poster's own reply mails only the second poster and the moderator.
    http("board", "act=pt&fn="+id+"&auth=Ann&email=ann@localhost&notify=on&msg=again", null);
    moderated(id, 3);
    // every message goes to the board's address, each subscriber hears of the others' replies
    assertEquals(3, mails("moderator@localhost", id));
    assertEquals(1, mails("ann@localhost", id));
    assertEquals(1, mails("bob@localhost", id));
  }

  @Test
  public void postRolesAndPaging() throws Exception
  {
    // the guest user gets no message field, and its post is dropped.
    String s = http("members", null, "bob:pw");
    assertFalse(s.contains("name=\"msg\""));
    http("members", "act=pt&subj=Refused&msg=x", "bob:pw");
    assertFalse(http("members", null, "ann:pw").contains("Refused"));
    assertTrue(http("members", null, "ann:pw").contains("<input type=\"hidden\" name=\"email\""));
    http("members", "act=pt&subj=One&msg=x", "ann:pw");
    http("members", "act=pt&subj=Two&msg=x", "ann:pw");
    // one topic a page, oldest first
    s = http("members", null, "ann:pw");
    assertTrue(s.contains(">One</a>") && !s.contains(">Two</a>"));
    assertTrue(http("members?pg=2", null, "ann:pw").contains(">Two</a>"));
  }

  @Test
  public void topicsSurviveRestart() throws Exception
  {
    http("board", "act=pt&subj=Kept1&msg=first+kept", null);
    String id = topic(http("board", "act=pt&subj=Kept2&msg=second+kept", null), "Kept2");
    // the same root is served again, now on a new port.
    server.stop();
    serve();
    String s = http("board", null, null);
    assertTrue(s.contains(">Kept1</a>") && s.contains(">Kept2</a>"));
    assertTrue(http("board?act=tp&fn="+id, null, null).contains("second kept"));
  }

  @Test
  public void notepadFolders() throws Exception
  {
    // in file mode a folder is a directory of the same name, and the option value is that name.
    assertTrue(http("notepad", "ctn=mkdr&nwvl=Work", null).contains("<option value=\"Work\" SELECTED>"));
    assertTrue(Files.isDirectory(notes.resolve("Work")));
    assertTrue(http("notepad?ctn=dlg2&fldr=Work", null, null).contains("Rename folder"));
    http("notepad", "ctn=crtnt&fldr=Work&note=in+work", null);
    // the renamed folder keeps its notes, and the old name is gone from the page.
    String s = http("notepad", "ctn=rnm&fldr=Work&nwvl=Home", null);
    assertTrue(s.contains("<option value=\"Home\" SELECTED>") && s.contains("in work") && !s.contains("Work"));
    assertFalse(http("notepad", "ctn=chngfldr&fldr=default", null).contains("in work"));
    assertTrue(http("notepad", "ctn=chngfldr&fldr=Home", null).contains("in work"));
    assertFalse(http("notepad", "ctn=dltfldr&fldr=Home", null).contains("Home"));
    assertFalse(Files.exists(notes.resolve("Home")));
    // saving into a deleted folder fails.
    assertTrue(http("notepad", "ctn=crtnt&fldr=Home&note=too+late", null).contains("Could not save the note"));
  }

  @Test
  public void notepadFolderNameIsText() throws Exception
  {
    // a folder name with markup, both kinds of quote and a percent sign.
    String f = URLEncoder.encode("<b>Jo's \"best\" 100%", "UTF-8");
    http("notepad", "ctn=mkdr&nwvl="+f, null);
    String s = http("notepad", "ctn=crtnt&fldr="+f+"&note=Marked", null);
    assertFalse(s.contains("<b>"));
    // in the option <, > and " are escaped, while ' is left as it is.
    assertTrue(s.contains("<option value=\"&lt;b&gt;Jo's &quot;best&quot; 100%\" SELECTED>"));
    // inside the f8 script argument ' also becomes \' and % becomes %25.
    assertTrue(s.contains("f8('"+note(s, "Marked")+"','&lt;b&gt;Jo\\'s &quot;best&quot; 100%25')"));
  }

  @Test
  public void notepadNotes() throws Exception
  {
    http("notepad", "ctn=mkdr&nwvl=Todo", null);
    // %0A puts a newline in the note, and the list shows its first line.
    String s = http("notepad", "ctn=crtnt&fldr=Todo&note=Buy+milk%0Aand+bread", null);
    String a = note(s, "Buy milk");
    assertTrue(http("notepad", "ctn=dtnt&nwvl="+a+"&nwvl1=Todo", null).contains("Buy milk\nand bread"));
    // crtnt with an existing id in nwvl replaces that note.
    s = http("notepad", "ctn=crtnt&fldr=Todo&nwvl="+a+"&note=Buy+cheese", null);
    assertTrue(s.contains("Buy cheese") && !s.contains("Buy milk"));
    s = http("notepad", "ctn=crtnt&fldr=Todo&note=Call+Bob", null);
    String b = note(s, "Call Bob");
    s = http("notepad", "ctn=crtnt&fldr=Todo&note=Fix+bike", null);
    s = http("notepad", "ctn=dltn&fldr=Todo&nwvl="+note(s, "Fix bike"), null);
    assertTrue(s.contains("Call Bob") && !s.contains("Fix bike"));
    // dltnts deletes every note whose _id_folder checkbox is on.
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
    // the search ignores case, so needle finds Needle.
    s = http("notepad", "ctn=srchnt&srch=needle", null);
    assertTrue(s.contains("f8('"+id+"','Deep')"));
    assertFalse(http("notepad", "ctn=srchnt&srch=haystack", null).contains("Show note"));
    assertTrue(http("notepad?wml&ctn=note&fldr=Deep&id="+id, null, null).contains("a Needle here"));
    // the WML folder view links each note by its id.
    assertTrue(http("notepad?wml&ctn=chngfldr&fldr=Deep", null, null).contains("id="+id));
  }

  @Test
  public void notepadReadOnly() throws Exception
  {
    assertTrue(http("notepad", null, null).contains("Add note"));
    String s = http("readonly", null, null);
    // the read-only notepad offers no editing controls, and a folder request creates no folder.
    assertFalse(s.contains("Add note") || s.contains("Create new") || s.contains("Rename"));
    http("readonly", "ctn=mkdr&nwvl=Nope", null);
    assertFalse(Files.exists(notes.resolve("Nope")));
  }
}
