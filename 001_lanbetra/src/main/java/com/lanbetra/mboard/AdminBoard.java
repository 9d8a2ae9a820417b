/*
 * Serves the administration console of a message board: each request names a configuration file,
 * which is parsed into a Hashtable and cached in a table shared through the servlet context. The
 * cached entry is rebuilt when the file's modification time changes. The parsed settings choose
 * either directory storage or a JDBC table, which holds the list of subjects as alternating
 * subject and id entries. A login form sets an "admin" session attribute, and only a session
 * carrying it may delete a subject thread and then see the listing of subjects with message counts
 * and last dates. notifyLock[0] guards the shared table, and each board's "lck" value guards its
 * subject list.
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


/**
 * Stateless between requests apart from the context-shared cache and locks set up in init, so
 * several instances or threads can run doGet at once.
 */
public class AdminBoard extends HttpServlet implements boardConst {
/**
 * Replaced in init by the platform line separator; it separates subject and id when the subject
 * list file is rewritten.
 */
private static String NEWLINE = "\n";
/**
 * Replaced in init by the platform file separator; storage paths are made to end with it, and it
 * bounds the webapp-root prefix check.
 */
private static String separator = "/";
/**
 * Serializes getId across all instances of this class.
 */
public static Object SessionIdLock = new Object ();

/**
 * Cache of parsed configurations keyed by the configuration name, shared through the servlet
 * context.
 */
private ServletContext context;
private Hashtable cfgs;
/**
 * Shared lock objects; index 0 guards every read and write of cfgs and the reading of a board's
 * subject list file.
 */
private Object notifyLock [];


/**
 * Takes the cache and lock array from the servlet context when another instance already created
 * them. Otherwise it creates them and publishes them, so all instances in the webapp see the same
 * boards and locks.
 */
public void init (ServletConfig config) throws ServletException {
  super.init (config);
  context = config.getServletContext();
  NEWLINE = System.getProperty ("line.separator");
  separator = System.getProperty ("file.separator"); // internal separator

  cfgs = (Hashtable) context.getAttribute ("mssgbcnfgs");
  if (cfgs == null) {
    cfgs = new Hashtable ();
    context.setAttribute ("mssgbcnfgs", cfgs);
  }
  notifyLock = (Object []) context.getAttribute ("mssgbrdslcks");
  if (notifyLock == null) {
    notifyLock = new Object [10];
    for (int i = 0; i < 10; i++)
      notifyLock [i] = new Object ();
    context.setAttribute ("mssgbrdslcks", notifyLock);
  }
}


public void doPost (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
  doGet (req, res);
}


/**
 * Resolves the board, loading and validating it on first use, then dispatches on the "act" value.
 * A missing or unknown action falls back to the login screen.
 */
public void doGet (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
  String url = HttpUtils.getRequestURL (req).toString();
  int ix;
  // Keeps only the scheme, host and path, so that links built later can add their own query.
  if ((ix = url.indexOf ("?")) > 0)
    url = url.substring (0, ix);

  String query = req.getQueryString();

  String bcfg;
  // When no init parameter is set, the name comes from "config=" in the raw query, or else is the
  // whole query string. For example, "config=b/a.cfg&act=dl" gives "b/a.cfg" and a bare "b/a.cfg"
  // gives itself. A null name makes readConfig fail, so the request ends on the configuration
  // error page.
  if ((bcfg = getInitParameter ("config")) == null) {
    bcfg = getFromQuery (query, "config=");
    if (bcfg.length() == 0)
      bcfg = query;
    if (!isInsideWebapp (bcfg)) // a configuration named in the query stays inside the webapp
      bcfg = null;
  }

  Hashtable hs;
  // On a cache miss the table is filled, checked for a usable storage setting, and given a tested
  // database connection before it is registered. Each failure writes an error page and stops.
  if ((hs = getBoardHash (bcfg)) == null) {
    hs = new Hashtable ();
    if (!readConfig (bcfg, hs)) {
      res.setContentType ("text/html");
      res.getWriter().println (errorMessage ("Could not read configuration file", false));
      return;
    }
    if (!checkPersistence (hs)) {
      res.setContentType ("text/html");
      res.getWriter().println (errorMessage ("Check out persistence settings", false));
      return;
    }
    int problem;
    // loadJDBC returns 1 when the driver cannot be loaded, 2 when the JNDI datasource cannot be
    // found, and 3 when no test connection opens.
    if ((problem = loadJDBC(hs)) != 0) {
      res.setContentType ("text/html");
      PrintWriter printwriter = res.getWriter();
      if (problem == 1)
        printwriter.println (errorMessage ("Could not load JDBC driver", false));
        else if (problem == 2)
          printwriter.println (errorMessage ("Could not find datasource", false));
          else
            printwriter.println (errorMessage ("Could not connect to database", false));
      return;
    }
    registerBoard (bcfg, hs);
  }
  // here by configuration file syntax validated

  String action;
  // The login form posts "act" as a body parameter, while delete links carry it in the query, so
  // both places are checked.
  if ((action = req.getParameter ("act")) == null) {
    action = getFromQuery (query, "act=");
    if (action.length() == 0)
      action = null;
  }
  if (action == null)
    initScreen (hs, bcfg, url, req, res);
    else if (action.equals ("lgn")) {
      String password;
      if ((password = req.getParameter ("admin")) == null)
        initScreen (hs, bcfg, url, req, res);
        else if (!password.equals (hs.get ("admin")))
          initScreen (hs, bcfg, url, req, res);
          else {
            req.getSession (true).setAttribute ("admin", "admin");
            mainScreen (hs, bcfg, url, req, res);
          }
    } else if (action.equals ("dl")) {
      // getSession(false) creates no session, so a delete request without an earlier login reaches
      // the login form.
      HttpSession session = req.getSession (false);
      if (session == null)
        initScreen (hs, bcfg, url, req, res);
        else if (session.getAttribute ("admin") == null)
          initScreen (hs, bcfg, url, req, res);
          else {
            // The thread id is taken from the raw query text. An empty id skips the deletion and
            // only redisplays the list.
            query = getFromQuery (query, "fn=");
            if (query.length() > 0)
              deleteMessage (url, hs, bcfg, query);
            mainScreen (hs, bcfg, url, req, res);
          }
    } else
      initScreen (hs, bcfg, url, req, res);
}


/**
 * Showing this form removes the admin mark from any existing session, so reaching it logs the user
 * out.
 */
private void initScreen (Hashtable hs, String bcfg, String url, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
  HttpSession session = req.getSession (false);
  StringBuffer sb = new StringBuffer ("");
  if (session != null)
    session.removeAttribute ("admin");

  sb.append ("<html>\n");
  sb.append ("<head><title>MessageBoard: administration console</title></head>\n");
  sb.append ("<body>\n");

  String tmp;
  // The header and footer entries are file paths whose contents are copied into the page as they
  // are; an unreadable file adds nothing.
  if ((tmp = (String) hs.get ("header")) != null)
    sb.append (readTextFile (tmp));

  sb.append ("<center>\n");
  sb.append ("<font face=Arial size=+2>");
  sb.append (hs.get ("title"));
  sb.append ("</font>");
  sb.append ("<p><p><form method=post action=\"");

  // Without an init parameter, the configuration name is appended as the whole query. The posted
  // form then resolves the same board through the whole-query fallback in doGet.
  if (getInitParameter ("config") == null)
    sb.append (res.encodeURL (url + "?" + bcfg));
    else
      sb.append (res.encodeURL (url));

  sb.append ("\">\n");
  sb.append ("<input type=hidden name=\"act\" value=\"lgn\">");
  sb.append ("Password:&nbsp;<input type=password name=\"admin\" size=20>&nbsp;<input type=submit value=Login>\n");
  sb.append ("</form>\n");
  sb.append ("</center>\n");

  if ((tmp = (String) hs.get ("footer")) != null)
    sb.append (readTextFile (tmp));

  sb.append ("<br><br><br><br><br>&copy;&nbsp;<a href=mailto:info@boardsoft.example>Boardsoft</a>&nbsp;");
  sb.append ("ver. 2.6");
  sb.append ("</body>\n");
  sb.append ("</html>\n");
  res.setContentType ("text/html");
  PrintWriter pw = res.getWriter();
  pw.println (sb.toString());
  pw.flush();
  pw.close();
}


/**
 * Lists each subject whose thread still has messages, with its count, last message date and a
 * delete link that carries the thread id.
 */
private void mainScreen (Hashtable hs, String bcfg, String url, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
  StringBuffer sb = new StringBuffer ("");
  String quer = "";
  Vector vv = (Vector) hs.get ("vct");
  String [] ss = {"", ""};
  int size = 0;

  // Delete links need the board name in the query when it is not fixed by an init parameter.
  if (getInitParameter ("config") == null)
    quer = "config=" + bcfg + "&";

  sb.append ("<html>\n");
  sb.append ("<head><title>MessageBoard: administration console</title></head>\n");
  sb.append ("<body>\n");

  String tmp;
  if ((tmp = (String) hs.get ("header")) != null)
    sb.append (readTextFile (tmp));

  sb.append ("<center>\n");
  sb.append ("<font face=Arial size=+2>");
  sb.append (hs.get ("title"));
  sb.append ("</font>");
  sb.append ("</center>\n");

  // Copies the list under the board lock so that the per-subject file or database lookups below
  // run without holding it while deletions change the original.
  synchronized (hs.get ("lck")) {
    vv = (Vector) vv.clone();
    size = vv.size();
  }
  sb.append ("<p><p><table width=\"98%\" border=0 cellspacing=0>\n");
  sb.append ("<tr><td nowrap><i><b>Subject</b></i></td><td nowrap><i><b>Messages</b></i></td><td nowrap><i><b>Last</b></i></td><td nowrap><i><b>Action</b></i></tr>\n");
  // Entries come in pairs: the subject at even index i and the thread id at i + 1.
  for (int i = 0; i < size; i += 2) {
    getDirInfo (hs, (String) vv.elementAt (i + 1), ss);
    // getDirInfo leaves the count empty for a thread with no messages or a failed lookup, and such
    // rows are skipped.
    if (ss [0].length() > 0) {
      sb.append ("<tr><td nowrap>" + cutString ((String) vv.elementAt (i), 40) + "</td>");
      sb.append ("<td nowrap>(" + ss [0] + ")</td>");
      sb.append ("<td nowrap>" + ss [1] + "</td>");
      sb.append ("<td nowrap><a href=\"" + res.encodeURL (url + "?" + quer + "act=dl&fn=" + vv.elementAt (i + 1)) + "\">Delete</a></td></tr>\n");
    }
  }
  sb.append ("</table>\n");
  if ((tmp = (String) hs.get ("footer")) != null)
    sb.append (readTextFile (tmp));
  sb.append ("<br><br><br>&copy;&nbsp;<a href=mailto:info@boardsoft.example>Boardsoft</a>&nbsp;");
  sb.append ("ver. 2.6");
  sb.append ("</body>\n");
  sb.append ("</html>\n");
  res.setContentType ("text/html");
  PrintWriter pw = res.getWriter();
  pw.println (sb.toString());
  pw.flush();
  pw.close();
}


/**
 * Wraps the message in a minimal WML card or HTML page; every call in this servlet passes false.
 */
private String errorMessage (String message, boolean wml) {
  StringBuffer sb = new StringBuffer ("");
  if (wml) {
    sb.append ("<wml>\n");
    sb.append ("<card id=\"errorcard\" title=\"error\">\n");
    sb.append ("<p>");
    sb.append (message);
    sb.append ("</p>\n");
    sb.append ("</card>\n");
    sb.append ("</wml>\n");
  } else {
    sb.append ("<html>\n");
    sb.append ("<br>");
    sb.append (message);
    sb.append ("\n</html>\n");
  }
  return sb.toString();
}


/**
 * A "dir" entry alone is enough. Otherwise the board needs either both "driver" and "url" or a
 * "jndiname", and in both cases also a "table". For example, jndiname plus table passes, while
 * driver plus table without url fails.
 */
private boolean checkPersistence (Hashtable hs) {
  if (hs.get ("dir") != null)
    return true;
  if (((hs.get ("driver") == null) || (hs.get ("url") == null)) && (hs.get ("jndiname") == null))
    return false;
  if (hs.get ("table") == null)
    return false;
  return true;
}


/**
 * Returns 0 at once for directory storage or when a previous call already stored the "fct" marker.
 * For JNDI the lookup only proves the name exists and a plain Object becomes the marker. For a
 * driver, the instantiated driver class is stored. In both cases one connection is opened and
 * closed to prove the settings work.
 */
private int loadJDBC (Hashtable hs) {
  if (hs.get ("dir") != null)
    return 0;
  if (hs.get ("fct") != null)
    return 0;

  Object fct = null;
  String dsn;
  if ((dsn = (String) hs.get ("jndiname")) != null) { // JNDI jdbc datasource
    try {
      InitialContext initCtx = new InitialContext();
      DataSource ds = (DataSource) initCtx.lookup (dsn);
      if (ds == null)
        return 2;
      fct = new Object();
    } catch (Exception exc) {
      return 2;
    }
  } else {
    try {
      fct = Class.forName ((String) hs.get ("driver")).newInstance();
    } catch (Exception e) {
      return 1;
    }
    if (fct == null)
      return 1;
  }

  Connection conn = getConnection (hs);
  if (conn == null)
    return 3;
  try {
    conn.close();
  } catch (Exception exc) { }
  hs.put ("fct", fct);
  return 0;
}


/**
 * User and password are passed only when both are configured. Any failure yields null, and the
 * caller must close what it gets.
 */
private Connection getConnection (Hashtable hs) {
  String password = (String) hs.get ("password");
  String login = (String) hs.get ("user");
  Connection conn = null;
  String dsn = null;
  if ((dsn = (String) hs.get ("jndiname")) != null) {  // JNDI jdbc datasource
    try {
      InitialContext initCtx = new InitialContext();
      DataSource ds = (DataSource) initCtx.lookup (dsn);
      if ((login == null) || (password == null))
        conn = ds.getConnection();
        else
          conn = ds.getConnection (login, password);
    } catch (Exception e) {
      return null;
    }
  } else {
    try {
      if ((login == null) || (password == null))
        conn = DriverManager.getConnection ((String) hs.get ("url"));
        else
          conn = DriverManager.getConnection ((String) hs.get ("url"), login, password);
    } catch (Exception e) {
      return null;
    }
  }
  return conn;
}


/**
 * If another request registered the same name first, that entry stays and this table is not
 * stored.
 */
private void registerBoard (String bcfg, Hashtable hs) {
  synchronized (notifyLock [0]) {
    if (cfgs.get (bcfg) != null)
      return;
    cfgs.put (bcfg, hs);
  }
}


/**
 * Compares the stored "edt" modification time with the file's current one and, on a change, parses
 * the file into a new table that replaces the cached one. Any exception here returns null, which
 * makes doGet load the board from scratch.
 */
private Hashtable getBoardHash (String bcfg) {
  Hashtable hs = null;
  File ff = null;

  if (bcfg == null)
    return null;

  synchronized (notifyLock [0]) {
    hs = (Hashtable) cfgs.get (bcfg);
  }

  if (hs != null)
    try {
      String tmp = (String) hs.get ("edt");
      ff = lookupFile (bcfg);
      if (!tmp.equals ("" + ff.lastModified())) {
        hs = new Hashtable ();
        if (!readConfig (bcfg, hs))
          return null;
        synchronized (notifyLock [0]) {
          cfgs.remove (bcfg);
          cfgs.put (bcfg, hs);
        }
      }
    } catch (Exception ee) {
      return null;
    }

  return hs;
}


/**
 * Each trimmed line of the form key=value becomes an entry, for example "title = Board" gives key
 * "title" and value "Board". Lines are skipped when '=' is missing, first ("=x") or last
 * ("port="), or when they start with "#" or "//". Then defaults and numeric checks are applied and
 * the subject list is loaded from the storage directory or the table.
 */
private boolean readConfig (String bcfg, Hashtable hs) {
  boolean ok = true;
  try {
    BufferedReader rdr = new BufferedReader (new InputStreamReader (new FileInputStream (lookupFile (bcfg))));
    String tmp;
    int ix;
    while ((tmp = rdr.readLine()) != null) {
      tmp = tmp.trim();
      if (tmp.length() > 0)
        if ((ix = tmp.indexOf ('=')) > 0)
          if ((ix < tmp.length() - 1) && ((tmp.charAt (0) != '#') && !(tmp.startsWith ("//"))))
            hs.put (tmp.substring (0, ix).trim(), tmp.substring (ix + 1).trim());
    }
    rdr.close();
    // The stored modification time lets getBoardHash detect later edits to the file.
    hs.put ("edt", "" + lookupFile (bcfg).lastModified());
  } catch (Exception ee) {
      ok = false;
  }
  if (!ok)
    return false;

  // The id string is used only as this board's lock object, so each parse of the file brings a new
  // lock.
  hs.put ("lck", getId());

  if (hs.get ("bgcolor") == null)
    hs.put ("bgcolor", "#FFFFFF");
  if (hs.get ("fgcolor") == null)
    hs.put ("fgcolor", "#000000");
  if (hs.get ("even") == null)
    hs.put ("even", "#F7F7F7");
  if (hs.get ("odd") == null)
    hs.put ("odd", "#D5E6E1");
  if (hs.get ("encoding") == null)
    hs.put ("encoding", "ISO-8859-1");
  if (hs.get ("askemail") == null)
    hs.put ("askemail", "1");
  if (hs.get ("askurl") == null)
    hs.put ("askurl", "1");

  String tmp;
//Date format
  if ((tmp = (String) hs.get ("date")) != null) {
    try {
      hs.remove ("date");
      hs.put ("date", new SimpleDateFormat (tmp));
    } catch (Exception ee) {
      hs.remove ("date");
    }
  }
// control port
  int ix;
  // A missing, non-numeric, zero or negative port becomes "25".
  if ((tmp = (String) hs.get ("port")) == null)
    hs.put ("port", "25");
    else {
      try {
        ix = Integer.parseInt (tmp);
      } catch (Exception ee) {
        ix = -1;
      }
      if (ix <= 0) {
        hs.remove ("port");
        hs.put ("port", "25");
      }
    }

// shift time
  if ((tmp = (String) hs.get ("offset")) == null)
    hs.put ("offset", "0");
    else {
      try {
        if (tmp.startsWith ("+"))
          tmp = tmp.substring (1);
        ix = Integer.parseInt (tmp);
        hs.remove ("offset");
        hs.put ("offset", tmp);
      } catch (Exception ee) {
        hs.remove ("offset");
        hs.put ("offset", "0");
      }
    }

// auto refresh
  if ((tmp = (String) hs.get ("refresh")) == null)
    hs.put ("refresh", "600");
    else {
      try {
        ix = Integer.parseInt (tmp);
      } catch (Exception ee) {
        ix = -1;
      }
      if (ix <= 0) {
        hs.remove ("refresh");
        hs.put ("refresh", "600");
      }
    }

// subjects sorting
  if (hs.get ("sort") == null)
    hs.put ("sort", "1");

// subjects sorting direction
  if (hs.get ("sort1") == null)
    hs.put ("sort1", "0");

// subjects per page
  if ((tmp = (String) hs.get ("page")) == null)
    hs.put ("page", "10");
  else {
    try {
      ix = Integer.parseInt (tmp);
    } catch (Exception ee) {
      ix = -1;
    }
    if (ix <= 0) {
      hs.remove ("page");
      hs.put ("page", "10");
    }
  }

// Title
  if ((tmp = (String) hs.get ("title")) == null)
    hs.put ("title", "");

  Vector vv = new Vector ();

// upload path
  if ((tmp = (String) hs.get ("upload")) != null) {
    if (!tmp.endsWith (separator)) {
      tmp += separator;
      hs.remove ("upload");
      hs.put ("upload", tmp);
    }
    try {
      if (lookupFile (tmp).list() == null)
        hs.remove ("upload");
    } catch (Exception ee) {
      hs.remove ("upload");
    }
  }

// FILES section
// check out storage directory
  if ((tmp = (String) hs.get ("dir")) != null) {
    if (!tmp.endsWith (separator)) {
      tmp += separator;
      hs.remove ("dir");
      hs.put ("dir", tmp);
    }
    try {
      if (lookupFile (tmp).list() == null)
        hs.remove ("dir");
    } catch (Exception ee) {
      hs.remove ("dir");
    }

//  reading configuration file
    synchronized (notifyLock [0]) {
      try {
        BufferedReader rdr = new BufferedReader (new InputStreamReader (new FileInputStream (lookupFile (tmp + "config"))));
        while ((tmp = rdr.readLine()) != null)
          vv.addElement (tmp);
        rdr.close();
      } catch (Exception ee) { }
    }
  } else
  // JDBC section
    if (checkPersistence (hs) && (loadJDBC (hs) == 0)) {
      Connection conn = getConnection (hs);
      if (conn != null) {
        try {
          PreparedStatement ps = conn.prepareStatement ("select Id,Subject from " + hs.get ("table") + " where Id1 is null order by Moment");
          if (ps != null) {
            ResultSet rs = ps.executeQuery();
            if (rs != null) {
              while (rs.next()) {
                vv.addElement (rs.getString ("Subject"));
                vv.addElement (rs.getString ("Id"));
              }
              rs.close();
            }
            ps.close();
          }
          conn.close();
        } catch (Exception exc) {
          ok = false;
        }
      }
    }

  hs.put ("vct", vv);

  return ok;
}


/**
 * Finds the first occurrence of the option text anywhere in the query and returns the raw text
 * after it up to the next '&'. For example, "act=dl&fn=42" with "fn=" gives "42". A null query or
 * a missing option gives an empty string.
 */
private String getFromQuery (String query, String option) {
  if (query == null)
    return "";
  int i;
  if ((i = query.indexOf (option)) < 0)
    return "";
  String ans = query.substring (i + option.length());
  int j;
  if ((j = ans.indexOf ('&')) < 0)
    return ans;
  return ans.substring (0, j);
}


/**
 * Builds the current time in milliseconds followed by six random digits from 1 to 6, under a
 * static lock.
 */
private String getId() {
  StringBuffer sb = new StringBuffer ("");

  synchronized (SessionIdLock) {
    Date dt = new Date();
    Random rnd = new Random();
    sb.append (dt.getTime());
    for (int i = 1; i <= 6; i++)
      sb.append ((int) (1. + 6. * rnd.nextDouble()));
  }
  return sb.toString();
}


/**
 * The path is opened as given, not resolved against the webapp root. Each line ends with "\n",
 * "<br>" follows the contents on success, and any read error returns an empty string.
 */
private String readTextFile (String fn) {
  StringBuffer sb = new StringBuffer ("");
  String inp;

  try {
    BufferedReader rdr = new BufferedReader (new InputStreamReader (new FileInputStream (fn)));
    while ((inp = rdr.readLine()) != null) {
      sb.append (inp);
      sb.append ("\n");
    }
    rdr.close();
    sb.append ("<br>");
  } catch (Exception ee) { }

  return sb.toString();
}


/**
 * Fills ss[0] with the message count and ss[1] with the last date, or leaves both empty. In
 * directory storage it counts the ".htm" files in the thread's directory and formats the newest
 * modification time, shifted by the offset. In a database it counts the subject row plus its
 * replies and reads max(Moment) as milliseconds.
 */
private void getDirInfo (Hashtable hs, String id, String [] ss) {
  String storage = (String) hs.get ("dir");
  int msgcount = 0;
  long recent = 0L;
  ss [0] = "";
  ss [1] = "";

  if (storage != null) {
    File ff = lookupFile (storage + id);
    String [] ls = ff.list();
    if (ls == null)
      return;
    for (int j = 0; j < ls.length; j++) {
      String fn = ls [j];
      if (fn.equals (".") || fn.equals ("..") || !fn.endsWith (".htm"))
        continue;
      msgcount++;
      long tr;
      if ((tr = (new File (ff, fn)).lastModified()) > recent)
        recent = tr;
    }
    if (msgcount > 0) {
      ss [0] = "" + msgcount;
      ss [1] = getDate (hs, getCurrentDate (hs, recent).getTime());
    }
    return;
  }

  Connection conn = getConnection (hs);
  if (conn != null) {
    try {
      PreparedStatement ps = conn.prepareStatement ("select count(*) from " + hs.get ("table") + " where Id1=? or Id=?");
      if (ps != null) {
        ps.setString (1, id);
        ps.setString (2, id);
        ResultSet rs = ps.executeQuery();
        if (rs != null) {
          if (rs.next()) {
            Object obj = rs.getObject (1);
            if (!rs.wasNull())
              ss [0] = "" + obj;
          }
          rs.close();
        }
        ps.close();
      }
      ps = conn.prepareStatement ("select max(Moment) from " + hs.get ("table") + " where Id1=? or Id=?");
      if (ps != null) {
        ps.setString (1, id);
        ps.setString (2, id);
        ResultSet rs = ps.executeQuery();
        if (rs != null) {
          if (rs.next()) {
            String obj = rs.getString (1);
            if (!rs.wasNull())
              ss [1] = getDate (hs, Long.parseLong (obj));
          }
          rs.close();
          }
        ps.close();
      }
      conn.close();
    } catch (Exception exc) {
      try {
        conn.close();
      } catch (Exception ee) { }
    }
  }
}


/**
 * Adds the configured offset in hours, so offset "-3" moves the time three hours back. Zero
 * returns the time unchanged.
 */
private Date getCurrentDate (Hashtable hs, long dt) {
  int shift = Integer.parseInt ((String) hs.get ("offset"));
  Date dte = new Date (dt);
  if (shift == 0)
    return dte;
  Calendar cal = Calendar.getInstance();
  cal.setTime (dte);
  cal.add (Calendar.HOUR, shift);
  return cal.getTime();
}


private Date getCurrentDate (Hashtable hs) {
  int shift = Integer.parseInt ((String) hs.get ("offset"));
  Date dte = new Date();
  if (shift == 0)
    return dte;
  Calendar cal = Calendar.getInstance();
  cal.setTime (dte);
  cal.add (Calendar.HOUR, shift);
  return cal.getTime();
}


/**
 * Without a configured pattern, the text from Date.toString loses its weekday through
 * substring(4), and shortDate then cuts it at the time zone.
 */
private String getDate (Hashtable hs, long dt) {
  Date dte = new Date (dt);
  SimpleDateFormat sdf = (SimpleDateFormat) hs.get ("date");
  if (sdf == null)
    return shortDate (dte.toString().substring (4));
  try {
    return sdf.format (dte);
  } catch (Exception ee) {
    return shortDate (dte.toString().substring (4));
  }
}


/**
 * Cuts at "GMT" only when it appears after the first character, dropping the zone and year. A zone
 * with another name is kept whole.
 */
private String shortDate (String s) {
  int i = 0;
  if ((i = s.indexOf ("GMT")) > 0)
    return s.substring (0, i).trim();
  return s;
}


/**
 * A 45-character subject with limit 40 becomes its first 40 characters plus "...".
 */
private String cutString (String s, int i) {
  if (s.length() <= i)
    return s;
  return s.substring (0, i) + "...";
}


/**
 * Deletes one thread and removes its pair from the subject list. In a database this means the
 * subject row and its replies. In directory storage it deletes the thread's ".htm" files, its
 * "notify" file and the directory, whose deletion succeeds only once the directory is empty.
 */
private void deleteMessage (String url, Hashtable hs, String bcfg, String fn) {
  String storage = (String) hs.get ("dir");
  Vector vv = (Vector) hs.get ("vct");
  String tmp;
  int pos = -1;
  FileOutputStream fos = null;
  PrintWriter pw = null;

  if (storage == null) {
    Connection conn = getConnection (hs);
    if (conn != null) {
      try {
        PreparedStatement ps = conn.prepareStatement ("delete from " + hs.get ("table") + " where Id=? or Id1=?");
        if (ps != null) {
          ps.setString (1, fn);
          ps.setString (2, fn);
          ps.executeUpdate();
          ps.close();
        }
        conn.close();
      } catch (Exception exc) { }
    }
  } else try { // files
    // An id holding "..", '/' or '\\' deletes no files and leaves the list unchanged.
    if ((fn.indexOf ("..") >= 0) || (fn.indexOf ('/') >= 0) || (fn.indexOf ('\\') >= 0))
      return;
    File ff = lookupFile (getFileName (storage, fn));
    String [] ls = ff.list();
    if (ls == null)
        return;
    for (int i = 0; i < ls.length; i++)
      if (ls [i].endsWith (".htm")) {
        try {
          ff = lookupFile (getFileName (storage + fn, ls [i]));
          ff.delete();
        } catch (Exception ee) { }
      }
    ff = lookupFile (getFileName (storage + fn, "notify"));
    ff.delete();
    ff = lookupFile (getFileName (storage, fn)); // empty dir
    ff.delete();
  } catch (Exception ee) { }

  // The remaining pairs are appended to "config.NEW", which then replaces "config", while the list
  // in memory loses the matched pair. If the id occurs twice, both pairs are left out of the file
  // but only the last one is removed in memory.
  synchronized (hs.get ("lck")) {
    int i = 0;
    try {
      if (storage != null) {
        fos = new FileOutputStream (lookupFile (storage + "config.NEW").getPath(), true);
        pw = new PrintWriter (fos);
      }
      for (; i < vv.size(); i += 2) {
        tmp = (String) vv.elementAt (i + 1);
        if (!tmp.equals (fn)) {
          if (storage != null)
            pw.println (vv.elementAt (i) + NEWLINE + tmp);
        } else
          pos = i;
      }
      if (storage != null) {
        pw.flush();
        pw.close();
        fos.close();
      }
      if (pos >= 0) {
        // Removing twice at the same index drops the subject and then the id that moved into its
        // place.
        vv.removeElementAt (pos);
        vv.removeElementAt (pos);
      }
      if (storage != null) {
        File ff = lookupFile (storage + "config");
        File ff1 = lookupFile (storage + "config.NEW");
        ff.delete();
        ff1.renameTo (ff);
      }
    } catch (Exception ee) { }
  }
}


/**
 * An absolute path is used as is, and a relative one is resolved against the webapp root
 * directory.
 */
private File lookupFile (String path) {
  File ff = new File (path);
  if (ff.isAbsolute())
    return ff;
  return new File (context.getRealPath ("/"), path);
}


/**
 * Canonical paths resolve ".." and links before the prefix test. The trailing separator keeps a
 * sibling such as "app2" from passing as inside "app". Any error counts as outside.
 */
private boolean isInsideWebapp (String path) {
  try {
    String root = new File (context.getRealPath ("/")).getCanonicalPath() + separator;
    return lookupFile (path).getCanonicalPath().startsWith (root);
  } catch (Exception ee) {
    return false;
  }
}


/**
 * Joins storage and name with the separator unless the name already ends with the separator or
 * '/', so "data" and "42" give "data/42" on a system using '/'.
 */
private String getFileName (String storage, String fn) {
  if (fn.endsWith (separator))
    return storage + fn;
  if (fn.endsWith ("/"))
    return storage + fn;
  return storage + separator + fn;
}

}
