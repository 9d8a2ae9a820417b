/*
 * Runs the administration console of a message board: each request resolves a configuration file,
 * loads its settings once into a context-wide cache, checks that either a storage directory or a
 * JDBC/JNDI database is usable, then acts on the act parameter. With no act, or after a failed
 * login, the login form is shown. A matching admin password sets a session flag and shows the
 * topic list. The dl action, allowed only while that flag is set, deletes one topic with all its
 * messages and redraws the list. Topics are kept in a Vector of alternating subject and id entries
 * under "vct", guarded by the per-configuration monitor under "lck".
 */
package com.lanbetra.mboard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;
import javax.sql.DataSource;

public class AdminBoard extends HttpServlet implements boardConst {

  // synchronization object
  public static Object SessionIdLock = new Object();

  /**
   * Shared through a context attribute; within this class only element 0 is locked, around every
   * read or write of cfgs and around reading a board's topic file.
   */
  private Object [] notifyLock; // to read config file
  /**
   * Defaults until init replaces both with the platform's line and file separators; NEWLINE ends
   * written topic-file lines and separator is appended to configured directories.
   */
  private static String NEWLINE = "\n";
  private static String separator = "/";
  /**
   * Maps a configuration name to its settings table, shared through the "mssgbcnfgs" context
   * attribute.
   */
  private Hashtable cfgs; // to hold configurations
  private ServletContext context;

  /**
   * Reuses the cache table and lock array already stored in the servlet context, creating and
   * publishing them only when absent, so every instance that reads those attributes works on the
   * same objects.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    context = config.getServletContext();
    NEWLINE = System.getProperty("line.separator");
    separator = System.getProperty ("file.separator");
    if ((cfgs = (Hashtable)context.getAttribute("mssgbcnfgs")) == null) {
      cfgs = new Hashtable();
      context.setAttribute("mssgbcnfgs", cfgs);
    }
    if ((notifyLock = (Object [])context.getAttribute("mssgbrdslcks")) == null) {
      notifyLock = new Object[10];
      for (int i = 0; i < 10; i++) {
        notifyLock[i] = new Object();
      }
      context.setAttribute("mssgbrdslcks", notifyLock);
    }
  }

  /**
   * Login forms arrive by POST and delete links by GET; both follow the same path.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
                                          throws ServletException, IOException {
    doGet (request, response);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
                                         throws ServletException, IOException {
    int pos;
    String action;
    String password;
    String configName;
    String query;
    String fname;
    HttpSession session;
    Hashtable cfg;
    // Base URL without its query string, used as the target of the login form and of the delete
    // links.
    String logUrl = HttpUtils.getRequestURL(request).toString();
    if ((pos = logUrl.indexOf("?")) > 0) {
      logUrl = logUrl.substring(0, pos);
    }
    query = request.getQueryString();
    // An init parameter fixes the configuration; otherwise it comes from config= in the query, or
    // from the whole query when that key is absent, so "?boards/a.cfg" names "boards/a.cfg".
    if ((configName = getInitParameter("config")) == null) {
      configName = getFromQuery(query,"config=");
      if (configName.length() == 0) {
        configName = query;
      }
      if (!isInsideWebapp(configName)) { // a configuration named in the query stays inside the webapp
        // A null name makes getBoardHash return null and readConfig fail, because new File(null)
        // throws, so the request ends on the configuration error page.
        configName = null;
      }
    }
    // A cached table is reused while its file is unchanged; otherwise the file is read, its
    // storage settings are checked and a database driver or datasource is tested before the table
    // is cached.
    if ((cfg = getBoardHash(configName)) == null) {
      cfg = new Hashtable();
      if (!readConfig(configName, cfg)) {
        response.setContentType("text/html");
        response.getWriter().println(errorMessage("Could not read configuration file",false));
        return;
      }
      if (!checkPersistence(cfg)) { // check persistence
        response.setContentType("text/html");
        response.getWriter().println(errorMessage("Check out persistence settings",false));
        return;
      }
      int status;
      // loadJDBC reports 1 for a driver that cannot be loaded, 2 for a failed JNDI lookup and 3
      // for a failed test connection.
      if ((status = loadJDBC(cfg)) != 0) { // load JDBC driver
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        if (status == 1) {
          out.println(errorMessage("Could not load JDBC driver",false));
        } else {
          if (status == 2) {
            out.println(errorMessage("Could not find datasource",false));
          } else {
            out.println(errorMessage("Could not connect to database",false));
          }
        }
        return;
      }
      // If another request registered the same name first, that entry stays and this table is used
      // only for the current request.
      registerBoard(configName, cfg); // register configuration
    }
    // Falls back to the raw query string, where an empty value counts as no action.
    if ((action = request.getParameter("act")) == null) {
      action = getFromQuery(query,"act=");
      if (action.length() == 0) {
        action = null;
      }
    }
    if (action == null) {
      initScreen(cfg, configName, logUrl, request, response);
    } else {
      if (action.equals("lgn")) {
        if ((password = request.getParameter("admin")) == null) {
          initScreen(cfg, configName, logUrl, request, response);
        } else {
          // When the configuration has no admin key the lookup gives null, equals returns false
          // and the login form is shown again.
          if (!password.equals(cfg.get("admin"))) {
            initScreen(cfg, configName, logUrl, request, response);
          } else {
            // The "admin" attribute is the only login state; dl checks it, and initScreen removes
            // it, so every visit to the login form logs out.
            session = request.getSession(true); // logged in
            session.setAttribute("admin","admin");
            mainScreen(cfg, configName, logUrl, request, response);
          }
        }
      } else {
        if (action.equals("dl")) {
          // Taken from the raw query without URL decoding, so the id must appear in the link
          // exactly as stored.
          fname = getFromQuery(query,"fn=");
          session = request.getSession(false);
          if (session == null) {
            initScreen(cfg, configName, logUrl, request, response);
          } else {
            if (session.getAttribute("admin") == null) {
              initScreen(cfg, configName, logUrl, request, response);
            } else {
              // An empty fn only redraws the list.
              if (fname.length() > 0) {
                deleteMessage(logUrl, cfg, configName, fname);
              }
              mainScreen(cfg, configName, logUrl, request, response);
            }
          }
        } else {
          // Any unknown action falls back to the login form, which also clears the admin flag.
          initScreen(cfg, configName, logUrl, request, response);
        }
      }
    }
  }

  /**
   * Builds the login page around the configured header and footer files. The form posts act=lgn
   * and the password. When the configuration is not fixed by an init parameter, the whole query
   * part of the action is the configuration name, so doGet finds it again through its whole-query
   * fallback.
   */
  private void initScreen(Hashtable cfg, String configName,
                          String url, HttpServletRequest request,
                          HttpServletResponse response) throws ServletException,
											  IOException {

    HttpSession hs;
    String str;
    StringBuffer strBuff = new StringBuffer("");
    PrintWriter out;
    if ((hs = request.getSession(false)) != null) {
      hs.removeAttribute("admin");
    }
    strBuff.append("<html>\n");
    strBuff.append("<head><title>MessageBoard: administration console</title></head>\n");
    strBuff.append("<body>\n");
    if ((str = (String)cfg.get("header")) != null) {
      strBuff.append(readTextFile(str));
    }
    strBuff.append("<center>\n");
    strBuff.append("<font face=Arial size=+2>");
    strBuff.append(cfg.get("title"));
    strBuff.append("</font>");
    strBuff.append("<p><p><form method=post action=\"");
    if (getInitParameter("config") == null) {
      strBuff.append(response.encodeURL(url + "?" + configName));
    } else {
      strBuff.append(response.encodeURL(url));
    }
    strBuff.append("\">\n");
    strBuff.append("<input type=hidden name=\"act\" value=\"lgn\">");
    strBuff.append("Password:&nbsp;<input type=password name=\"admin\" size=20>&nbsp;<input type=submit value=Login>\n");
    strBuff.append("</form>\n");
    strBuff.append("</center>\n");
    if ((str = (String)cfg.get("footer")) != null) {
      strBuff.append(readTextFile(str));
    }
    strBuff.append("<br><br><br><br><br>&copy;&nbsp;<a href=mailto:info@boardworks.example>Boardworks</a>&nbsp;ver. 2.7");
    strBuff.append("</body>\n");
    strBuff.append("</html>\n");
    response.setContentType("text/html");
    out = response.getWriter();
    out.println(strBuff.toString());
    out.flush();
    out.close();
  }

  /**
   * Builds the topic table: takes a snapshot of the topic vector, asks getDirInfo for each topic's
   * message count and newest date, and adds a delete link per topic that keeps the configuration
   * name when it is not fixed by an init parameter.
   */
  private void mainScreen(Hashtable cfg, String configName,
                          String url, HttpServletRequest request,
                          HttpServletResponse response) throws ServletException,
											              IOException {

    int n, k;
    Vector vct;
    String [] dirInfo;
    PrintWriter out;
    String str;
    String configParam = "";
    StringBuffer strBuff = new StringBuffer("");
    vct = (Vector)cfg.get("vct");
    dirInfo = new String[2];
    k = 0;
    if (getInitParameter("config") == null) {
      configParam = "config=" + configName + "&";
    }
    strBuff.append("<html>\n");
    strBuff.append("<head><title>MessageBoard: administration console</title></head>\n");
    strBuff.append("<body>\n");
    if ((str = (String)cfg.get("header")) != null) {
      strBuff.append(readTextFile(str));
    }
    strBuff.append("<center>\n");
    strBuff.append("<font face=Arial size=+2>");
    strBuff.append(cfg.get("title"));
    strBuff.append("</font>");
    strBuff.append("</center>\n");
    // Copies the vector under the board's monitor, so a concurrent deleteMessage cannot change it
    // while the rows are built.
    synchronized(cfg.get("lck")) {
      vct = (Vector)vct.clone();
      n = vct.size();
    }
    strBuff.append("<p><p><table width=\"98%\" border=0 cellspacing=0>\n");
    strBuff.append("<tr><td nowrap><i><b>Subject</b></i></td><td nowrap><i><b>Messages</b></i></td><td nowrap><i><b>Last</b></i></td><td nowrap><i><b>Action</b></i></tr>\n");
    // Entries come in pairs: index k holds the subject and k+1 the id, so a size of 4 gives two
    // rows, at k=0 and k=2.
    while (k < n) {
      getDirInfo(cfg, (String)vct.elementAt(k+1), dirInfo);
      // A topic whose count stays empty (no directory, no .htm files, or a failed query) is left
      // out of the table.
      if (dirInfo[0].length() > 0) {
        strBuff.append("<tr><td nowrap>" + cutString((String)vct.elementAt(k),40) + "</td>");
        strBuff.append("<td nowrap>("+dirInfo[0]+")</td>");
        strBuff.append("<td nowrap>" + dirInfo[1] + "</td>");
        strBuff.append("<td nowrap><a href=\""+response.encodeURL(url + "?" + configParam + "act=dl&fn=" + vct.elementAt(k+1))+"\">Delete</a></td></tr>\n");
      }
      k = k + 2;
    }
    strBuff.append("</table>\n");
    if ((str = (String)cfg.get("footer")) != null) {
      strBuff.append(readTextFile(str));
    }
    strBuff.append("<br><br><br>&copy;&nbsp;<a href=mailto:info@boardworks.example>Boardworks</a>&nbsp;ver. 2.7");
    strBuff.append("</body>\n");
    strBuff.append("</html>\n");
    response.setContentType("text/html");
    out = response.getWriter();
    out.println(strBuff.toString());
    out.flush();
    out.close();
  }

  /**
   * With wap set the text is wrapped in a one-card WML deck; otherwise it goes in a minimal HTML
   * page.
   */
  private String errorMessage(String err, boolean wap) {
    StringBuffer strBuff = new StringBuffer("");
    if (wap) {
      strBuff.append("<wml>\n");
      strBuff.append("<card id=\"errorcard\" title=\"error\">\n");
      strBuff.append("<p>");
      strBuff.append(err);
      strBuff.append("</p>\n");
      strBuff.append("</card>\n");
      strBuff.append("</wml>\n");
    } else {
      strBuff.append("<html>\n");
      strBuff.append("<br>");
      strBuff.append(err);
      strBuff.append("\n</html>\n");
    }
    return strBuff.toString();
  }

  /**
   * A "dir" setting alone is enough; database storage needs a table plus either a driver and url
   * or a jndiname.
   */
  private boolean checkPersistence(Hashtable cfg) { // check persistence
    if (cfg.get("dir") != null) { // file system
      return true;
    }
    if (((cfg.get("driver") != null) && (cfg.get("url") != null)) ||
        (cfg.get("jndiname") != null)) { // JDBC connection
      if (cfg.get("table") != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns 0 when directory storage is used or a driver was already recorded under "fct", so the
   * work runs once per settings table. Otherwise it checks the JNDI datasource or instantiates the
   * driver class (loading it lets the driver register with DriverManager), opens and closes one
   * test connection, then records "fct".
   */
  private int loadJDBC(Hashtable cfg) { // load JDBC driver
    Object fct;
    Connection con;
    String str;
    if (cfg.get("dir") != null) {
      return 0;
    }
    if (cfg.get("fct") != null) {
      return 0;
    }
    if ((str = (String)cfg.get("jndiname")) != null) { // JNDI datasource
      try {
        if ((DataSource)new InitialContext().lookup(str) == null) {
          return 2;
        }
        fct = new Object();
      } catch (Exception e) {
        return 2;
      }
    } else { // JDBC
      try {
        fct = Class.forName((String)cfg.get("driver")).newInstance();
      } catch (Exception e) {
        return 1;
      }
      if (fct == null) {
        return 1;
      }
    }
    con = getConnection(cfg); // connection to database
    if (con == null) {
      return 3;
    }
    try {
      con.close();
    } catch (Exception e) {}
    cfg.put("fct", fct); // save that is loaded
    return 0;
  }

  /**
   * User and password are passed only when both are configured; any exception yields null, which
   * every caller treats as "no database".
   */
  private Connection getConnection(Hashtable cfg) { // connection to database
    String user, password;
    DataSource ds;
    Connection con;
    String str;
    user = (String)cfg.get("user");
    password = (String)cfg.get("password");
    con = null;
    if ((str = (String)cfg.get("jndiname")) != null) { // get JNDI datasource
      try {
        ds = (DataSource)new InitialContext().lookup(str);
        if ((user != null) && (password != null)) {
          con = ds.getConnection(user,password);
        } else {
          con = ds.getConnection();
        }
      } catch (Exception e) {
        return null;
      }
    } else {
      try {
        if ((user != null) && (password != null)) {
          con = DriverManager.getConnection((String)cfg.get("url"),user,password);
        } else {
          con = DriverManager.getConnection((String)cfg.get("url"));
        }
      } catch (Exception e) {
        return null;
      }
    }
    return con;
  }

  /**
   * First registration wins; the check and the put run under lock 0 so two requests cannot both
   * insert.
   */
  private void registerBoard(String configName, Hashtable cfg) {
    synchronized(notifyLock[0]) {
      if (cfgs.get(configName) != null) {
        return;
      }
      cfgs.put(configName, cfg);
    }
  }

  /**
   * Returns null for a null or uncached name, which makes doGet build a fresh table. A cached
   * table is returned while its "edt" stamp equals the file's current lastModified. After a change
   * the file is reread into a new table that replaces the old one; if the reread fails, or
   * anything throws, null is returned.
   */
  private Hashtable getBoardHash(String configName) {
    Hashtable h = null;
    Hashtable h1 = null;
    if (configName == null) {
      return null;
    }
    synchronized(notifyLock[0]) {
      h1 = (Hashtable)cfgs.get(configName);
    }
    if (h1 == null) { // not found in hash table
      return h1;
    }
    try {
      String last = (String)h1.get("edt");
      File f = lookupFile (configName);
      if (last.equals(""+f.lastModified())) { // check for last modified
        return h1;
      }
      h = new Hashtable();
      if (readConfig(configName, h)) { // read configuration file
        synchronized(notifyLock[0]) {
          cfgs.remove(configName);
          cfgs.put(configName, h);
          return h;
        }
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Parses key=value lines into cfg, records the file time under "edt", then fills in defaults and
   * derives the storage settings. The topic vector comes from the directory's "config" file or
   * from the database. Returns false if the file cannot be read or the topic query fails.
   */
  private boolean readConfig(String fName, Hashtable cfg) {
    int pos, len;
    boolean ok = true;
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(
                                                 new FileInputStream(lookupFile(fName))));
      String line = null;
      while ((line = br.readLine()) != null) {
        line = line.trim();
        if ((len = line.length()) < 1) {
          continue;
        }
        if ((pos = line.indexOf("=")) < 0) {
          continue;
        }
        // A line that starts or ends with '=' is skipped, so "title=" leaves title unset and the
        // empty default below applies.
        if ((pos == 0) || (pos == (len-1))) {
          continue;
        }
        if (line.charAt(0) == '#') {
          continue;
        }
        if (line.startsWith("//")) {
          continue;
        }
        // Splits at the first '=', so "a=b=c" stores key "a" with value "b=c".
        cfg.put(line.substring(0,pos).trim(),line.substring(pos+1).trim());
      }
      br.close();
      cfg.put("edt",""+lookupFile (fName).lastModified());
    } catch (Exception e) {
      ok = false;
    }
    if (!ok) return false;
    // Each load gets a new string from getId, and that string object is the monitor that
    // mainScreen and deleteMessage lock.
    cfg.put("lck",getId()); // record lock
    if (cfg.get("bgcolor") == null) {
      cfg.put("bgcolor", "#FFFFFF");
    }
    if (cfg.get("fgcolor") == null) {
      cfg.put("fgcolor", "#000000");
    }
    if (cfg.get("even") == null) {
      cfg.put("even", "#F7F7F7");
    }
    if (cfg.get("odd") == null) {
      cfg.put("odd", "#D5E6E1");
    }
    if (cfg.get("encoding") == null) {
      cfg.put("encoding", "ISO-8859-1");
    }
    if (cfg.get("askemail") == null) {
      cfg.put("askemail", "1");
    }
    if (cfg.get("askurl") == null) {
      cfg.put("askurl", "1");
    }
    // The pattern string is replaced by a SimpleDateFormat; an invalid pattern is dropped so
    // getDate uses its fallback format.
    String dd = (String)cfg.get("date");
    if (dd != null) {
      try {
        cfg.remove("date");
        cfg.put("date",new SimpleDateFormat(dd));
      } catch (Exception e) {
        cfg.remove("date");
      }
    }
    // port, refresh and page must parse as positive integers; otherwise they fall back to 25, 600
    // and 10, for example "0" or "abc" for page become "10".
    if ((dd = (String)cfg.get("port")) == null) {
      cfg.put("port","25");
    } else {
      try {
        len = Integer.parseInt(dd);
      } catch (Exception e) {len=-1;}
      if (len <= 0) {
        cfg.remove("port");
        cfg.put("port","25");
      }
    }
    // A leading '+' is removed, so "+3" is stored as "3"; an offset that does not parse becomes
    // "0".
    if ((dd = (String)cfg.get("offset")) == null) {
      cfg.put("offset","0");
    } else {
      if (dd.startsWith("+")) {
        dd = dd.substring(1);
      }
      try {
        len = Integer.parseInt(dd);
        cfg.remove("offset");
        cfg.put("offset",dd);
      } catch (Exception e) {
        cfg.remove("offset");
        cfg.put("offset","0");
      }
    }
    if ((dd = (String)cfg.get("refresh")) == null) {
      cfg.put("refresh","600");
    } else {
      try {
        len = Integer.parseInt(dd);
      } catch (Exception e) {len=-1;}
      if (len <= 0) {
        cfg.remove("refresh");
        cfg.put("refresh","600");
      }
    }
    if (cfg.get("sort") == null) {
      cfg.put("sort", "1");
    }
    if (cfg.get("sort1") == null) {
      cfg.put("sort1", "0");
    }
    if ((dd = (String)cfg.get("page")) == null) {
      cfg.put("page","10");
    } else {
      try {
        len = Integer.parseInt(dd);
      } catch (Exception e) {len=-1;}
      if (len <= 0) {
        cfg.remove("page");
        cfg.put("page","10");
      }
    }
    if (cfg.get("title") == null) {
      cfg.put("title", "");
    }
    Vector vct = new Vector();
    // Both directories gain a trailing separator and are dropped when they cannot be listed as
    // directories.
    if ((dd = (String)cfg.get("upload")) != null) {
      if (!dd.endsWith(separator)) {
        dd += separator;
        cfg.remove("upload");
        cfg.put("upload",dd);
      }
      try {
        if ((lookupFile(dd)).list() == null) {
          cfg.remove("upload");
        }
      } catch (Exception e) {
        cfg.remove("upload");
      }
    }
    if ((dd = (String)cfg.get("dir")) != null) {
      if (!dd.endsWith(separator)) {
        dd += separator;
        cfg.remove("dir");
        cfg.put("dir",dd);
      }
      try {
        if ((lookupFile(dd)).list() == null) {
          cfg.remove("dir");
        }
      } catch (Exception e) {
        cfg.remove("dir");
      }
      // The topic file holds one line per entry, a subject line then an id line, which is the
      // layout deleteMessage writes back.
      fName = dd+"config";
      synchronized(notifyLock[0]) {
        try {
          BufferedReader br = new BufferedReader(new InputStreamReader(
                                                     new FileInputStream(lookupFile(fName))));
          String line = null;
          while ((line = br.readLine()) != null) {
            vct.addElement(line);
          }
          br.close();
        } catch (Exception e) {}
      }
    } else {
      // Database boards list the rows whose Id1 is null, ordered by Moment, adding subject then id
      // so the vector has the same pairs as the file layout.
      if (checkPersistence(cfg)) { // check persistence
        if (loadJDBC(cfg) == 0) { // load JDBC driver
          Connection con;
          PreparedStatement pStmt;
          ResultSet rs;
          // select data from database to vector
          if ((con = getConnection(cfg)) != null) {
            try {
              pStmt = con.prepareStatement("select Id,Subject from "+cfg.get("table")+" where Id1 is null order by Moment");
              if (pStmt != null) {
                if ((rs = pStmt.executeQuery()) != null) {
                  while (rs.next()) {
                    vct.addElement(rs.getString("Subject"));
                    vct.addElement(rs.getString("Id"));
                  }
                  rs.close();
                }
                pStmt.close();
              }
              con.close();
            } catch (Exception e2) {
              ok = false;
            }
          }
        }
      }
    }
    cfg.put("vct",vct); // record vector of messages
    return ok;
  }

  /**
   * Returns the text after the first occurrence of name up to the next '&', with no decoding; for
   * "config=a.cfg&act=dl&fn=12" and "fn=" it gives "12". A null query or an absent name gives "".
   */
  private String getFromQuery(String query, String name) {
    String s = "";
    int pos;
    if (query == null) {
      return s;
    }
    if ((pos = query.indexOf(name)) < 0) {
      return s;
    }
    s = query.substring(pos + name.length());
    if ((pos = s.indexOf("&")) < 0) {
      return s;
    } else {
      return s.substring(0,pos);
    }
  }

  /**
   * Clock milliseconds followed by six random digits, each 1 to 6 because the double lies in
   * [0,1); a reading of 12345 could give "12345314256".
   */
  private String getId() {
    String str = "";
    synchronized (SessionIdLock) {
      Random r;
      long l;
      l = System.currentTimeMillis();
      r = new Random();
      str = String.valueOf(l);
      // append six random digits in the range 1..6
      for (int i = 1; i <= 6; i++) {
        str = str + (int)(1.0 + 6.0 * r.nextDouble());
      }
      return str;
    }
  }
  /**
   * Returns the file's lines, each followed by a newline, plus a closing "<br>"; any failure gives
   * "" or the part read so far. The name is opened as given, not through lookupFile.
   */
  private String readTextFile (String fName) {
    StringBuffer strBuff = new StringBuffer("");
    try {
      String line;
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fName)));
      while ((line = br.readLine()) != null) {
        strBuff.append(line);
        strBuff.append("\n");
      }
      br.close();
      strBuff.append("<br>");
    } catch (Exception e) {}
    return strBuff.toString();
  }

  /**
   * Fills info[0] with a message count and info[1] with the newest date, leaving both "" when
   * nothing is found. For a database the rows whose Id or Id1 equals the topic id are counted, and
   * max(Moment) is read as epoch milliseconds. For a directory the .htm files in dir+id are
   * counted and the newest lastModified, shifted by the hour offset, is formatted.
   */
  private void getDirInfo (Hashtable cfg, String id, String [] info) {
    String [] dirList;
    String str,name;
    String dir;
    Connection con;
    PreparedStatement pStmt;
    ResultSet rs;
    Object obj;
    int i, k;
    long last, modified;
    dir = (String)cfg.get("dir");
    k = 0;
    last = 0;
    info[0] = "";
    info[1] = "";
    if (dir == null) {
      if ((con = getConnection(cfg)) != null) {
        try {
          pStmt = con.prepareStatement("select count(*) from "+cfg.get("table")+" where Id1=? or Id=?");
          if (pStmt != null) {
            pStmt.setString(1,id);
            pStmt.setString(2,id);
            if ((rs = pStmt.executeQuery()) != null) {
              if (rs.next()) {
                obj = rs.getObject(1);
                if (!rs.wasNull()) {
                  info[0] = ""+obj;
                }
              }
              rs.close();
            }
            pStmt.close();
          }
          pStmt = con.prepareStatement("select max(Moment) from "+cfg.get("table")+" where Id1=? or Id=?");
          if (pStmt != null) {
            pStmt.setString(1,id);
            pStmt.setString(2,id);
            if ((rs = pStmt.executeQuery()) != null) {
              if (rs.next()) {
                str = rs.getString(1);
                if (!rs.wasNull()) {
                  info[1] = getDate(cfg, Long.parseLong(str));
                }
              }
              rs.close();
            }
            pStmt.close();
          }
          // On any error the connection is still closed and whatever was already filled in info is
          // kept.
          con.close();
        } catch (Exception e2) {
          try {
            con.close();
          } catch (Exception e3) {}
        }
      }
    } else {
      str = dir + id;
      if ((dirList = (lookupFile(str)).list()) == null) {
        return;
      }
      for (i = 0; i < dirList.length; i++) {
        name = dirList[i];
        if (name.equals(".") || name.equals("..")) {
          continue;
        }
        if (!name.endsWith(".htm")) {
          continue;
        }
        k++;
        if ((modified = (new File(lookupFile(dir+id),name)).lastModified()) > last) {
          last = modified;
        }
      }
      if (k > 0) {
        info[0] = "" + k;
        info[1] = getDate(cfg, getCurrentDate (cfg, last).getTime());
      }
    }
  }

  /**
   * Adds the configured offset in hours, so an offset of 3 turns 10:00 into 13:00; an offset of 0
   * returns the time unchanged.
   */
  private Date getCurrentDate (Hashtable cfg, long mm) { // given date with offset applied
    int offs = Integer.parseInt((String)cfg.get("offset"));
    Calendar cal; // get calendar
    Date d;
    d = new Date(mm); // get date
    if (offs == 0) {
      return d; // no corrections
    }
    cal = Calendar.getInstance ();
    cal.setTime(d);
    cal.add(Calendar.HOUR, offs);
    return cal.getTime();
  }

  /**
   * Same hour shift as the other overload, applied to the current time.
   */
  private Date getCurrentDate (Hashtable cfg) { // current date
    int offs = Integer.parseInt((String)cfg.get("offset"));
    Calendar cal; // get calendar
    Date d = new Date();
    if (offs == 0) {
      return d; // no correction
    }
    cal = Calendar.getInstance ();
    cal.setTime(d);
    cal.add(Calendar.HOUR, offs);
    return cal.getTime();
  }

  /**
   * Uses the configured format when present; otherwise Date.toString() minus its first four
   * characters, which removes the weekday and the following space.
   */
  private String getDate (Hashtable cfg, long mm) { // get readable date
    Date d = new Date(mm);
    SimpleDateFormat df = (SimpleDateFormat)cfg.get("date");
    if (df == null) {
      return shortDate(d.toString().substring(4));
    } else {
      try {
        return df.format(d);
      } catch (Exception e) {
        return shortDate(d.toString().substring(4));
      }
    }
  }
  /**
   * Cuts the text before "GMT", dropping the zone and the year; text without it, or with it at
   * index 0, is returned whole.
   */
  private String shortDate (String str) { // short version of date
    int pos = str.indexOf("GMT");
    if (pos > 0) {
      return str.substring(0,pos).trim();
    }
    return str;
  }

  /**
   * Longer strings keep tMax characters plus "...", so a 45-character subject becomes 43
   * characters.
   */
  private String cutString (String str, int tMax) { // trim string to specified length
    if (str.length() <= tMax) {
      return str;
    }
    return str.substring(0,tMax)+"...";
  }

  /**
   * Removes the topic's storage first, then rewrites the topic list under the board's monitor. In
   * a directory it deletes the .htm files, the notify file and the topic directory, which must be
   * empty by then for its delete to succeed; in a database it deletes rows where Id or Id1 equals
   * the id.
   */
  private void deleteMessage (String url, Hashtable cfg,
                              String configName, String id) {
    String dir, topic;
    int ptr; // pointer in vector
    int j;
    PrintWriter out;
    FileOutputStream destFile;
    Vector vct;
    File dirFile, configFile;
    String [] dirList;
    dir = (String)cfg.get("dir"); // get directory
    vct = (Vector)cfg.get("vct"); // vector with messages
    ptr = -1; // default value
    destFile = null;
    configFile = null;
    out = null;
    if (dir != null) {
      // Delete from file directory
      try {
        // Rejects ids that could leave the board directory, such as "../x" or "a/b".
        if ((id.indexOf("..") >= 0) || (id.indexOf('/') >= 0) || (id.indexOf('\\') >= 0)) {
          return; // not a topic of this directory
        }
        dirFile = lookupFile(getFileName(dir, id));
        if ((dirList = dirFile.list()) == null) {
          return; // no such directory
        }
        for (j = 0; j < dirList.length; j++) { // delete message files
          if (!dirList[j].endsWith(".htm")) {
            continue; // not a simple message
          }
          try {
            (lookupFile(getFileName(dir+id, dirList[j]))).delete();
          } catch (Exception e) {}
        }
        (lookupFile(getFileName(dir+id, "notify"))).delete(); // delete notify file
        dirFile.delete();
      } catch (Exception e3) {}
    } else {
      // Delete from database
      Connection con;
      PreparedStatement pStmt;
      if ((con = getConnection(cfg)) != null) {
        try {
          // The topic's own row and its replies, whose Id1 holds the topic id, go in one
          // statement.
          pStmt = con.prepareStatement("delete from "+cfg.get("table")+" where Id=? or Id1=?");
          if (pStmt != null) {
            pStmt.setString(1,id);
            pStmt.setString(2,id);
            pStmt.executeUpdate();
            pStmt.close();
          }
          con.close();
        } catch (Exception e2) {}
      }
    }

    synchronized(cfg.get("lck")) {
      j = 0;
      try {
        if (dir != null) {
          destFile = new FileOutputStream(lookupFile(dir+"config.NEW").getPath(),true); // new config file
          out = new PrintWriter(destFile);
        }
        // Writes every other pair back as two lines and remembers the index of the deleted pair.
        while (j < vct.size()) {
          topic = (String)vct.elementAt(j+1);
          if (!topic.equals(id)) {  // keep other subjects
            if (dir != null) {
              out.println(vct.elementAt(j)+NEWLINE+topic);
            }
          } else {
            // remember element in vector
            ptr = j;
          }
          j = j + 2;
        }
        if (dir != null) {
          out.flush();
          out.close();
          destFile.close();
          destFile = null;
        }
        // Both removals use the same index: for [s0,i0,s1,i1] and id i1, ptr is 2; removing s1
        // moves i1 down to 2, where the second call removes it.
        if (ptr >= 0) {
          vct.removeElementAt(ptr);
          vct.removeElementAt(ptr);
        }
        if (dir != null) {
          configFile = lookupFile(dir+"config");
          // replace config with the new file
          File newConfig = lookupFile(dir+"config.NEW");
          // The old file is deleted first so the rename does not run into an existing target.
          configFile.delete();
          newConfig.renameTo(configFile);
        }
      } catch (Exception e) {}
    }
  }

  /**
   * Absolute paths are used as they are; relative ones are resolved under the webapp root given by
   * getRealPath("/").
   */
  private File lookupFile (String path) {
    File f = new File (path);
    if (f.isAbsolute()) return f;
    return new File (context.getRealPath("/"),path);
  }

  /**
   * Compares canonical paths, so ".." segments are resolved first; the trailing separator makes a
   * root "/app" reject "/app2/x". Any exception, including one from a null path, gives false.
   */
  private boolean isInsideWebapp (String path) {
    try {
      String root = new File(context.getRealPath("/")).getCanonicalPath() + separator;
      return lookupFile(path).getCanonicalPath().startsWith(root);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Adds a separator before name unless name already ends with one; with "/" as separator,
   * ("d/","x") gives "d//x" and ("d/","x/") gives "d/x/".
   */
  private String getFileName (String dir, String name) {
    if (name.endsWith(separator)) return dir + name;
    if (name.endsWith("/")) return dir + name;
    return dir + separator + name;
  }
}
