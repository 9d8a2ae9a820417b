/*
 * Serves a message board to HTML and WML browsers, keeping topics and messages either as files
 * under a configured directory or as rows of one database table. Each request resolves a
 * configuration file, parses it once into a parameter Hashtable cached in the servlet context, and
 * dispatches on the act value to list topics, show a topic, post, download or manage attachments.
 * Each board's Hashtable also carries a vct Vector of alternating subject and id entries, guarded
 * by the object stored under lck. Posting stores the message, may start a MailNotify, appends new
 * topics to vct, then redraws the list or topic.
 */
package com.lanbetra.mboard;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;
import javax.sql.DataSource;

public class MessageBoard extends HttpServlet implements boardConst
{
  /**
   * Static monitor that getId holds while building an id, so concurrent getId calls build their
   * ids one at a time.
   */
  public static Object SessionIdLock = new Object();
  /**
   * Defaults that init replaces with the platform line and file separators; NEWLINE ends the lines
   * of stored message files and the topic index, and separator joins directory paths.
   */
  private static String NEWLINE = "\n";
  private static String separator = "/";

  /**
   * Maps a configuration path string to its parsed parameter Hashtable; it is stored as a context
   * attribute so instances in the same web application share it, and it is read or written only
   * inside blocks synchronized on notifyLock[0].
   */
  private Hashtable cfgs;

  /**
   * Ten monitors shared through the context; element 0 guards cfgs and the reading of a board's
   * topic index file, and putData hands MailNotify the element picked by the last digit of the
   * topic id.
   */
  private Object[] notifyLock;

  private ServletContext context;

  /**
   * Looks up the shared cache and lock array in the context first, so a later servlet instance
   * reuses the objects an earlier one created instead of making its own.
   */
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    context = config.getServletContext();
    NEWLINE = System.getProperty("line.separator");
    separator = System.getProperty("file.separator");
    cfgs = (Hashtable)context.getAttribute("mssgbcnfgs");
    if (cfgs == null)
    {
      cfgs = new Hashtable();
      context.setAttribute("mssgbcnfgs", cfgs);
    }
    notifyLock = (Object[])context.getAttribute("mssgbrdslcks");
    if (notifyLock == null)
    {
      // Ten locks match getRandom, which parses a single character as a digit and so returns a
      // value from 0 to 9.
      notifyLock = new Object[10];
      for (int i=0; i<10; i++)
        notifyLock[i] = new Object();
      context.setAttribute("mssgbrdslcks", notifyLock);
    }
  }

  /**
   * Posted forms and plain links go through the same dispatch in doGet, so form fields and query
   * parameters are handled alike.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    doGet(request, response);
  }

  /**
   * Resolves the board, then routes on act: gt lists topics, pt posts, tp shows a topic, ttch
   * through ttch4 drive the attachment popup, and dwnld streams a file. A board missing from the
   * cache is read, checked and connected before it is cached, so later requests skip that work
   * until its configuration file changes. Any other act produces only an empty html element.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    String config = "", charSet = "", pg = "";
    Hashtable params = null;
    int i;

    // Request URL without its query part; every generated link and form action is built on it.
    String host = HttpUtils.getRequestURL(request).toString();
    if ((i = host.indexOf("?"))>0) host = host.substring(0, i);
    String query = request.getQueryString();

    // WAP browsers announce WML in the Accept header and take the separate WML flow, which handles
    // its own configuration and output.
    if (request.getHeader("Accept").indexOf("wap.wml")>=0)
    {
      // wml clients
      wmlBoard(host, query, request, response);
      return;
    }
    // html clients
    String act = request.getParameter("act");
    // act may arrive as a form field or only in the raw query string; when it is absent from both,
    // the topic list (gt) is shown.
    if (act == null) act = getFromQuery(query, "act=");
    if (act.length()==0) act = "gt";

    // Downloads are dispatched before the configuration check because downloadFile resolves the
    // board itself and writes binary data instead of HTML.
    if (act.equals("dwnld"))
    {
      // download attachment
      downloadFile(query, response);
      return;
    }
    // Without a fixed config init parameter the board must be named in the query, so a request
    // with no query has nothing to load.
    if ((query == null) && (getInitParameter("config") == null))
    {
      response.setContentType("text/html");
      response.getWriter().println(errorMessage("Can not read configuration file", false));
      return;
    }
    // Configuration source, in order: the config init parameter, a config= query value, or the
    // whole raw query; e.g. "?boards/a.cfg" uses boards/a.cfg as the path, which is how the topic
    // page's Main link addresses the board.
    config = getInitParameter("config");
    if (config == null)
    {
      // get files configuration from parameter
      config = getFromQuery(query, "config=");
      if (config.length() == 0) config = query;
    }
    pg = getFromQuery(query, "pg=");
    if (pg.length() == 0) pg = "1";

    // getBoardHash returns null for an uncached board or one whose reload failed; that path reads
    // the file, checks the storage settings, opens a test connection, and only then registers the
    // Hashtable.
    params = getBoardHash(config);
    if (params == null)
    {
      // read configuration
      params = new Hashtable();
      if (!readConfig(config, params))
      {
        response.setContentType("text/html");
        response.getWriter().println(errorMessage("Could not read configuration file", false));
        return;
      }
      if (!checkPersistence(params))
      {
        response.setContentType("text/html");
        response.getWriter().println(errorMessage("Check out persistence settings", false));
        return;
      }
      // connect to database
      if ((i=loadJDBC(params)) != 0)
      {
        // loadJDBC codes: 1 means the driver class could not be instantiated, 2 the JNDI data
        // source lookup failed, 3 a test connection could not be opened.
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        if (i == 1)
          out.println(errorMessage("Could not load JDBC driver", false));
        else if (i == 2)
          out.println(errorMessage("Could not find datasource", false));
        else
          out.println(errorMessage("Could not connect to database", false));
        return;
      }
      registerBoard(config, params);
    }
    // charset only affects the response header; the encoding setting, used by putData, governs how
    // posted fields are decoded.
    charSet = (String)params.get("charset");
    if (charSet != null)
      response.setContentType("text/html; charset="+charSet);
    else
      response.setContentType("text/html");
    PrintWriter out = response.getWriter();
    out.println("<html>");
    // The opening <html> is written here and the closing tag after dispatch, so the show and post
    // routines print only the inner page.
    if (act.equals("gt"))
    {
      // show list of topics
      showList(host, pg, request, null, config, params, out);
    }
    else if (act.equals("pt"))
    {
      // post topic or reply
      putData(host, request, response, config, params, out);
    }
    else
    {
      // fn names the topic: its directory name in file mode or its Id value in database mode.
      String fname = request.getParameter("fn");
      if (fname == null) fname = getFromQuery(query, "fn=");
      if (act.equals("tp"))
      {
        // show topic
        showTopic(host, pg, fname, request, null, config, params, out);
      }
      else if (act.equals("ttch"))
      {
        // attach files
        out.println(attachScreen(host, config, params, fname));
      }
      else if (act.equals("ttch1"))
      {
        // attach files
        out.println(attachScreen1(host, config, params, fname));
      }
      else if (act.equals("ttch2"))
      {
        // attach files
        out.println(attachScreen2());
      }
      else if (act.equals("ttch3"))
      {
        // attach files - put file
        out.println(attachScreen3(host, config, params, fname, request));
      }
      else if (act.equals("ttch4"))
      {
        // attach files - remove file
        out.println(attachScreen4(params, request.getParameter("ttch5")));
      }
    }
    out.println("</html>");
    out.flush();
    out.close();
  }

  // error message
  private String errorMessage(String msg, boolean wml)
  {
    // Produces a self-contained error document in either markup with its own root element; doGet
    // and wmlBoard print it before writing any other root element.
    StringBuffer buf = new StringBuffer("");
    if (wml)
    {
      // wml
      buf.append("<wml>\n");
      buf.append("<card id=\"errorcard\" title=\"error\">\n");
      buf.append("<p>");
      buf.append(msg);
      buf.append("</p>\n");
      buf.append("</card>\n");
      buf.append("</wml>\n");
    }
    else
    {
      // html
      buf.append("<html>\n");
      buf.append("<br>");
      buf.append(msg);
      buf.append("\n</html>\n");
    }
    return buf.toString();
  }

  // wml - board
  private void wmlBoard(String host, String query, HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    // Mirrors doGet for WML clients: the same configuration resolution and board caching, but fn
    // and pg come only from the query, admin mode is refused, and pt1 shows a posting card instead
    // of an inline form.
    String config = "", pg = "", act = "", fname = "";
    Hashtable params = null;
    int i;

    // The XML prolog and WML doctype go out first, so every WML response, error or not, starts
    // with them.
    response.setContentType("text/vnd.wap.wml");
    PrintWriter out = response.getWriter();
    out.println("<?xml version=\"1.0\"?>");
    out.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">");
    if ((query == null) && (getInitParameter("config") == null))
    {
      out.println(errorMessage("Could not read configuration file", true));
      out.flush();
      out.close();
      return;
    }
    config = getInitParameter("config");
    if (config == null)
    {
      // get files configuration from parameter
      config = getFromQuery(query, "config=");
      if (config.length() == 0) config = query;
    }
    pg = getFromQuery(query, "pg=");
    fname = getFromQuery(query, "fn=");
    act = request.getParameter("act");
    if (pg.length() == 0) pg = "1";
    if (act == null) act = getFromQuery(query, "act=");
    if (act.length()==0) act = "gt";

    params = getBoardHash(config);
    if (params == null)
    {
      // read configuration
      params = new Hashtable();
      if (!readConfig(config, params))
      {
        out.println(errorMessage("Could not read configuration file", true));
        out.flush();
        out.close();
        return;
      }
      if (!checkPersistence(params))
      {
        out.println(errorMessage("Check out persistence settings", true));
        out.flush();
        out.close();
        return;
      }
      // connect to database
      if ((i=loadJDBC(params)) != 0)
      {
        if (i == 1)
          out.println(errorMessage("Could not load JDBC driver", true));
        else if (i == 2)
          out.println(errorMessage("Could not find datasource", true));
        else
          out.println(errorMessage("Could not connect to database", true));
        return;
      }
      registerBoard(config, params);
    }
    // Any non-empty admin= value in the query ends the request with an error card.
    if (getFromQuery(query,"admin=").length()>0)
    {
      out.println(errorMessage("Admin mode is not supported", true));
      out.flush();
      out.close();
      return;
    }
    // show main screen
    if (act.equals("gt"))
    {
      // show list of topics
      out.println(showWmlList(host, pg, config, params));
    }
    else if (act.equals("pt1"))
    {
      // create message
      out.println(showWmlPut(host, config, fname));
    }
    else if (act.equals("pt"))
    {
      // post topic or reply
      putData(host, request, response, config, params, out);
    }
    else if (act.equals("tp"))
    {
      // show topic
      out.println(showWmlTopic(host, pg, fname, config, params));
    }
    // An unrecognized act still gets the prolog and doctype but no wml element.
    out.flush();
    out.close();
  }

  // wml board
  private String showWmlList(String host, String page, String config, Hashtable params)
  {
    // Builds the main WML deck: one card with as many topics as fit, plus an Actions card with
    // Next, Post and Refresh links.
    StringBuffer buf = new StringBuffer("");
    String gc = "";

    // Links carry config= only when the board is chosen by query; ampersands are written as &amp;
    // because WML is XML.
    if (getInitParameter("config") == null)
      gc = "config="+config+"&amp;";
    buf.append("<wml>\n");
    buf.append("<head>\n");
    buf.append("<meta http-equiv=\"Cache-Control\" content=\"max-age=0\" forua=\"true\"/>\n");
    buf.append("</head>\n");
    buf.append("<card id=\"mainboard\" title=\"Board\">\n");
    buf.append("<do type=\"accept\" label=\"Actions\">\n");
    buf.append("<go href=\"#baction\"/>\n");
    buf.append("</do>\n");
    buf.append("<p><b>"+params.get("title")+"</b></p>\n");
    // getWmlTable appends topic entries to buf and returns the position to resume from, or 0 when
    // nothing remains, which leaves out the Next link.
    int hasNext = getWmlTable(host, page, config, params, buf);
    buf.append("</card>\n");
    // menu
    buf.append("<card id=\"baction\" title=\"Actions\">\n");
    if (hasNext > 0)
    {
      // The fct value is a fresh id, so each generated link differs from any earlier one.
      buf.append("<p><a href=\""+host+"?"+gc+"pg="+hasNext+"&amp;"+
        "fct="+getId()+
        "\">Next</a></p>\n");
    }
    buf.append("<p><a href=\""+host+"?"+gc+"act=pt1&amp;"+
      "fct&amp;"+getId()+
      "\">Post</a></p>\n");
    buf.append("<p><a href=\""+host+"?"+gc+"fct="+getId()+"\">Refresh</a></p>\n");
    buf.append("</card>\n");
    buf.append("</wml>\n");
    return buf.toString();
  }

  // post screen
  private String showWmlPut(String host, String config, String fname)
  {
    // The accept action posts the values typed into the inputs as subj, auth, email, url and msg,
    // the field names putData reads.
    StringBuffer buf = new StringBuffer("");
    String gc = "";

    if (getInitParameter("config") == null)
      gc = "config="+config+"&amp;";
    buf.append("<wml>\n");
    buf.append("<head>\n");
    buf.append("<meta http-equiv=\"Cache-Control\" content=\"max-age=0\" forua=\"true\"/>\n");
    buf.append("</head>\n");
    buf.append("<card id=\"postmsg\" title=\"New message\">\n");
    buf.append("<do type=\"accept\" label=\"Post\">\n");
    buf.append("<go href=\""+host+"?act=pt&amp;"+gc+
      "fct="+getId()+"\" method=\"post\">\n");
    buf.append("<postfield name=\"subj\" value=\"$(sSubj)\"/>\n");
    buf.append("<postfield name=\"auth\"  value=\"$(sAuth)\"/>\n");
    buf.append("<postfield name=\"email\"   value=\"$(sEmail)\"/>\n");
    buf.append("<postfield name=\"url\"     value=\"$(sUrl)\"/>\n");
    buf.append("<postfield name=\"msg\" value=\"$(sMsg)\"/>\n");
    // A non-empty fn adds the topic id, so the post becomes a reply; wmlBoard passes "" when fn is
    // absent.
    if (fname.length()!=0)
      buf.append("<postfield name=\"fn\" value=\""+fname+"\"/>\n");
    buf.append("</go>\n");
    buf.append("</do>\n");
    buf.append("<p>\n");
    buf.append("Subject: <input type=\"text\" name=\"sSubj\" value=\"\" emptyok=\"false\"/><br/>\n");
    buf.append("Author: <input type=\"text\" name=\"sAuth\" value=\"\" emptyok=\"false\"/><br/>\n");
    buf.append("Email: <input type=\"text\" name=\"sEmail\" value=\"\" emptyok=\"true\"/><br/>\n");
    buf.append("URL: <input type=\"text\" name=\"sUrl\" value=\"\" emptyok=\"true\"/><br/>\n");
    buf.append("Message: <input type=\"text\" name=\"sMsg\" emptyok=\"false\"/><br/>\n");
    buf.append("</p>\n");
    buf.append("</card>\n");
    buf.append("</wml>\n");
    return buf.toString();
  }

  // attachments popup screen - frameset
  private String attachScreen(String host, String config, Hashtable params, String fname)
  {
    // Opens the attachment popup as two frames: up shows the upload form and file list (ttch1),
    // and down is a blank target (ttch2) that receives upload and delete results.
    StringBuffer buf = new StringBuffer("");
    String gc = "";
    if (getInitParameter("config") == null)
      gc = "config="+config+"&";
    buf.append("<head>\n");
    buf.append("<title>Add/Remove attachments</title>\n");
    buf.append("</head>\n");
    // JavaScript interface
    buf.append("<script language=\"JavaScript\">\n");
    // f0 copies all five list entries, text and value, from the opener's msg form into the popup,
    // and f1 below copies them back; both loop over exactly five options, the size that getAdd and
    // attachScreen1 both render.
    buf.append("function f0(frm)\n"); // get file list
    buf.append("{ ");
    buf.append(" for (i=0; i<5; i++)\n");
    buf.append("   { ");
    buf.append(" frm.ttch.options[i].text=opener.document.msg.ttch.options[i].text;\n");
    buf.append("      frm.ttch.options[i].value=opener.document.msg.ttch.options[i].value; }\n");
    buf.append("}\n");
    buf.append("function f1(frm)\n"); // put file list
    buf.append("{ ");
    buf.append(" for (i=0; i<5; i++)\n");
    buf.append("   { ");
    buf.append(" opener.document.msg.ttch.options[i].text=frm.ttch.options[i].text;\n");
    buf.append("      opener.document.msg.ttch.options[i].value=frm.ttch.options[i].value; }\n");
    buf.append("}\n");
    buf.append("</script>\n");
    // frameset
    buf.append("<frameset rows=\"100%,*\" border=\"0\">\n");
    // fn is forwarded so the upload form keeps the topic context.
    buf.append("<frame name=\"up\" src=\""+host+"?"+gc+"act=ttch1");
    if (fname.length()>0)
      buf.append("&fn="+fname);
    buf.append("\">\n");
    buf.append("<frame name=\"down\" src=\""+host+"?"+gc+"act=ttch2\">\n");
    buf.append("</frameset>\n");
    return buf.toString();
  }

  // attachments popup screen 1
  private String attachScreen1(String host, String config, Hashtable params, String fname)
  {
    // The upper frame holds two forms: forms[0], a multipart file input posting to ttch3, and
    // forms[1], the five-slot list with hidden ttch5 posting to ttch4; both target the down frame
    // so this page and its list survive submission.
    StringBuffer buf = new StringBuffer("");
    String font = getFont(params), gc = "";
    if (getInitParameter("config") == null)
      gc = "config="+config+"&";
    buf.append("<body bgcolor=\""+params.get("bgcolor")+"\">\n");
    buf.append(font+NEWLINE);
    buf.append("<center><table border=\"0\">\n");
    buf.append("<tr>\n");
    // form and input field
    buf.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\""+
      host+"?"+gc+"act=ttch3");
    if (fname.length()>0)
      buf.append("&fn="+fname);
    buf.append("\" target=\"down\">"+
      "<td nowrap>"+font+
      "<input type=\"file\" title=\"select file\" size=\"20\" name=\"fname\"></font></td></form></tr>\n");
    buf.append("<tr><td nowrap>"+font+"&nbsp;</font></td></tr>\n");
    buf.append("<tr><td>"+font);
    // form and list of existing attachments
    buf.append("<form method=\"post\" action=\""+
      host+"?"+gc+"act=ttch4"+
      "\" target=\"down\">");
    buf.append("<table border=\"0\">");
    buf.append("<tr>");
    buf.append("<td nowrap valign=top align=left>"+font);
    buf.append("<select name=\"ttch\" style=\"width:200\" size=\"5\">\n");
    buf.append("<option value=\"0\">--no attachments--</option>\n");
    for (int i=1; i<5; i++)
      buf.append("<option value=\"\"> </option>\n");
    buf.append("</select></font></td>");
    buf.append("<td>"+font+"&nbsp;</font></td>\n"); // nobreak space
    buf.append("<td>"+font+"&nbsp;</font></td>\n"); // nobreak space
    buf.append("<td valign=top aign=right>");
    buf.append("<table border=\"0\">");
    buf.append("<tr><td align=right>"+font+"<input type=\"button\" style=\"width:50\" value=\" Add\" title=\"add file\" onClick=\"doAdd();\"></font></td></tr>\n");
    buf.append("<tr><td align=right>"+font+"<input type=\"button\" style=\"width:50\" value=\" Del \" title=\"delete file\" onClick=\"doDelete();\"></font></td></tr>\n");
    buf.append("<tr><td align=right>"+font+"<input type=\"button\" style=\"width:50\" value=\"Done\" title=\"close window\" onClick=\"doClose();\"></font></td></tr>\n");
    // to delete file
    buf.append("<input type=\"hidden\" name=\"ttch5\" value=\"\">\n");
    buf.append("</table>");
    buf.append("</td>");
    buf.append("</tr>");
    buf.append("</table>");
    buf.append("</form>\n");
    buf.append("</font></td></tr>");
    buf.append("</table>\n");
    buf.append("</center></font>\n");
    // JavaScript interface
    buf.append("<script language=\"JavaScript\">\n");
    // On load the list is filled from the opener through the frameset's f0.
    buf.append("parent.f0(document.forms[1]);\n"); // get file list
    // add and remove files
    buf.append("function doAdd()\n");
    buf.append("{\n");
    // Uploads only when a file is chosen and the fifth slot is still empty, which caps a message
    // at five attachments.
    buf.append(" if (document.forms[0].fname.value!='')\n");
    buf.append(" if (document.forms[1].ttch.options[4].value=='') {\n");
    buf.append(" document.forms[0].submit();\n");
    buf.append("}}\n");
    // Sends the selected entry's value, the stored file name, in ttch5; the placeholder value '0'
    // and empty slots are not sent.
    buf.append("function doDelete()\n");
    buf.append("{ i=document.forms[1].ttch.selectedIndex;\n");
    buf.append("  if (i>=0) { j=document.forms[1].ttch.options[i].value;\n");
    buf.append("  if (j!='0' && j!='') {\n");
    buf.append("  document.forms[1].ttch5.value=j; document.forms[1].submit(); }}}\n");
    // Done copies the list back into the opener's form before closing, which is how chosen
    // attachments reach the posted message.
    buf.append("function doClose()\n"); // close window and put files
    buf.append("{ parent.f1(document.forms[1]); parent.window.close(); }\n");
    buf.append("</script>\n");

    buf.append("</body>\n");
    return buf.toString();
  }

  // attachments popup screen 2
  private String attachScreen2()
  {
    // Blank page shown in the down frame until an upload or delete result replaces it.
    StringBuffer buf = new StringBuffer("");
    buf.append("<body>\n");
    buf.append("&nbsp;\n");
    buf.append("</body>\n");
    return buf.toString();
  }

  // attachments popup screen 3
  // - put file
  private String attachScreen3(String host, String config, Hashtable params, String fname, HttpServletRequest request) throws IOException
  {
    // Stores the upload via uploadFile, then answers with a script that writes the new file into
    // the first slot of the upper frame's list that is empty or holds the '0' placeholder.
    StringBuffer buf = new StringBuffer("");
    String drct = (String)params.get("upload");
    String files[] = uploadFile(request, drct);
    buf.append("<body>\n");
    // files[1] is the stored path, the upload directory plus the generated name; it is longer than
    // the directory only when a name was appended.
    if ((files!=null) && (files[1].length()>drct.length())) // new file is put
    {
      // JavaScript interface
      buf.append("<script language=\"JavaScript\">\n");
      buf.append(" if (parent.frames[0].document.forms[1].ttch.options[4].value=='') {\n");
      buf.append("i=0; s=''; while (i<5) {\n");
      buf.append(" s=parent.frames[0].document.forms[1].ttch.options[i].value;\n");
      buf.append(" if (s=='' || s=='0') {\n");
      // The slot value is the stored name, which later comes back as ttch5 or dwnld1, and the slot
      // text is the client's file name; dosCode escapes both for the single-quoted script
      // literals.
      buf.append(" parent.frames[0].document.forms[1].ttch.options[i].value='"+dosCode(shortName(files[1]))+"';\n");
      buf.append(" parent.frames[0].document.forms[1].ttch.options[i].text='"+dosCode(shortName(files[0]))+"';\n");
      buf.append("  i=5; }\n");
      buf.append(" i=i+1; } }\n");
      buf.append("</script>\n");
    }
    buf.append("&nbsp;\n");
    buf.append("</body>\n");
    return buf.toString();
  }

  // attachments popup screen 4
  private String attachScreen4(Hashtable params, String delName)
  {
    // Deletes a stored attachment and emits a script that removes its entry from the upper frame's
    // list.
    StringBuffer buf = new StringBuffer("");
    String drct = params.get("upload")+delName;
    File f = getFile(drct);
    // Fixed slot index 4: after the matching entry is found and later entries shift up one place,
    // the generated script clears the last slot, e.g. deleting slot 1 of [a,b,c,d,e] leaves
    // [a,c,d,e,blank].
    int i = 4;
    // The name must be plain, so the file removed lies directly in the upload directory; failures
    // are ignored and the list is updated anyway.
    try
    {
      // only plain file names inside the upload directory may be removed
      if ((delName != null) && (delName.indexOf("..") < 0) && (delName.indexOf('/') < 0) && (delName.indexOf('\\') < 0))
        f.delete();
    }
    catch (Exception e) {}
    // JavaScript interface
    buf.append("<body>\n");
    buf.append("<script language=\"JavaScript\">\n");
    buf.append("i=0; j=0; s=''; while (i<5) {\n");
    buf.append("s=parent.up.document.forms[1].ttch.options[i].value;\n");
    buf.append("if (s=='"+dosCode(delName)+"') {\n");
    buf.append(" for (j=i+1; j<5; j++) {\n");
    buf.append("parent.up.document.forms[1].ttch.options[j-1].value=parent.up.document.forms[1].ttch.options[j].value;\n");
    buf.append("parent.up.document.forms[1].ttch.options[j-1].text=parent.up.document.forms[1].ttch.options[j].text;\n");
    buf.append("}\n");
    // If the list became empty, its first slot gets back the '0' placeholder, which the upload and
    // delete scripts treat as free.
    buf.append("parent.up.document.forms[1].ttch.options["+i+"].value='';\n");
    buf.append("parent.up.document.forms[1].ttch.options["+i+"].text=' ';\n");
    buf.append("if (parent.up.document.forms[1].ttch.options[0].value=='') {\n");
    buf.append(" parent.up.document.forms[1].ttch.options[0].value='0';\n");
    buf.append(" parent.up.document.forms[1].ttch.options[0].text='--no attachments--';\n");
    buf.append("}\n");
    buf.append("i=5; } i=i+1; }\n");
    buf.append("</script>\n");
    buf.append("</body>\n");
    return buf.toString();
  }

  // check output and save input data
  //
  private void putData(String host, HttpServletRequest request, HttpServletResponse response, String config, Hashtable params, PrintWriter out)
  {
    FileOutputStream fos;
    String subj, auth, email, url, q, msg, ttch, charSet = "", font = "", gc = "", s;
    Cookie c[] = {null, null, null};
    int i;

    // A non-null drct selects file storage; otherwise rows go to the configured table.
    String drct = (String)params.get("dir"), notify = "";
    String id = getId(), fname = request.getParameter("fn");
    charSet = (String)params.get("encoding");
    // Post time shifted by the offset setting; q is its Date.toString form, which file storage
    // keeps as the message's date line.
    Date dt = getCurrentDate(params);
    q = dt+"";
    // vct is the board's topic list: a subject at each even index and its topic id right after it.
    Vector vct = (Vector)params.get("vct");

    // restrict posting to authorized users
    if (!checkRoles(request, (String)params.get("post")))
    {
      // Users without one of the listed roles get nothing beyond the <html> that doGet already
      // wrote.
      return;
    }

    // topic names are plain directory names inside the board directory
    if ((drct != null) && (fname != null) && !isPlainName(fname))
    {
      // In file mode fn becomes a directory under the board directory, so names with "..", '/' or
      // '\' are refused.
      return;
    }

    if (getInitParameter("config") == null)
      gc = "config="+config+"&";

    // attachment list
    ttch = request.getParameter("ttch5");
    // ttch5 holds the attachment list encoded by the form's newMsg script; "" means no
    // attachments.
    if (ttch == null) ttch = "";

    // subject
    subj = request.getParameter("subj");
    // Each text field is trimmed, re-decoded from the request encoding into the board encoding,
    // then HTML-escaped by prepareMsg, so stored text is already escaped markup.
    if (subj == null)
      subj = "none";
    else
      subj = prepareMsg(decodeString(subj.trim(), request.getCharacterEncoding(), charSet));

    // message
    msg = request.getParameter("msg");
    if (msg == null)
      msg = "";
    else
      msg = prepareMsg(decodeString(msg.trim(), request.getCharacterEncoding(), charSet));

    // author
    auth = request.getParameter("auth");
    if (auth == null)
      auth = "Guest";
    else
      auth = prepareMsg(decodeString(auth.trim(), request.getCharacterEncoding(), charSet));

    // email
    email = request.getParameter("email");
    if (email == null)
      email = "";
    else
      email = prepareMsg(decodeString(email.trim(), request.getCharacterEncoding(), charSet));

    // url
    url = request.getParameter("url");
    if(url == null)
      url = "";
    else
      url = prepareMsg(decodeString(url.trim(), request.getCharacterEncoding(), charSet));

    // Values that are blank after trimming get the same defaults as missing ones.
    if (subj.length()==0) subj = "none";
    if (auth.length()==0) auth = "Guest";
    // remember author
    c[0] = new Cookie("mbauthor", auth);
    c[0].setMaxAge(2592000); // 30 days
    // The three cookies are also kept in c and handed to showList or showTopic, because the
    // current request does not carry them yet and the form redrawn in this response should show
    // them.
    response.addCookie(c[0]);
    // remember email
    c[1] = new Cookie("mbemail", email);
    c[1].setMaxAge(2592000);
    response.addCookie(c[1]);
    // remember url
    c[2] = new Cookie("mburl", url);
    c[2].setMaxAge(2592000);
    response.addCookie(c[2]);

    if ((url.length()!=0) && (!url.startsWith("http")) && (!url.startsWith("ftp://")))
      url = "http://"+url;

    // only add new message for topic
    if (fname == null)
    {
      // A new post whose subject equals an existing topic subject joins that topic: indexOf finds
      // the subject at index n and its id sits at n+1.
      int n = vct.indexOf(subj);
      if (n >= 0)
      {
        // reply is added
        fname = (String)vct.elementAt(n+1);
      }
    }
    if (drct == null)
    {
      // database
      Connection conn = getConnection(params);
      if (conn != null)
      {
        try
        {
          PreparedStatement pstmt;
          // Optional columns and their placeholders are appended under identical conditions and in
          // the same order, so the running index i below binds each value to its column; e.g. a
          // reply with only a message binds Id, Moment, Subject, Author, Id1 and Msg as 1 to 6.
          s = "insert into "+params.get("table")+" (Id,Moment,Subject,Author";
          if (fname != null) s += ",Id1";
          if (email.length()!=0) s += ",Email";
          if (url.length()!=0) s += ",Url";
          if (ttch.length()!=0) s += ",Attach";
          if (msg.length()!=0) s += ",Msg";
          if (request.getParameter("notify") != null) s += ",Notify";
          s += ") values (?,?,?,?";
          if (fname != null) s += ",?";
          if (email.length()!=0) s += ",?";
          if (url.length()!=0) s += ",?";
          if (ttch.length()!=0) s += ",?";
          if (msg.length()!=0) s += ",?";
          if (request.getParameter("notify") != null) s += ",?";
          s += ")";

          System.out.println("insert record :"+s);

          pstmt = conn.prepareStatement(s);
          if (pstmt != null)
          {
            // Id1 is filled only for replies, so a topic's own row keeps a null Id1, the condition
            // readConfig uses to list topics; Moment is stored as the milliseconds of the
            // offset-adjusted time, as text.
            i = 1;
            pstmt.setString(i++, id);
            pstmt.setString(i++, ""+dt.getTime());
            pstmt.setString(i++, subj);
            pstmt.setString(i++, auth);
            if (fname != null)
              pstmt.setString(i++, fname);
            if (email.length()!=0)
              pstmt.setString(i++, email);
            if (url.length()!=0)
              pstmt.setString(i++, url);
            if (ttch.length()!=0)
              pstmt.setString(i++, ttch);
            if (msg.length()!=0)
              pstmt.setString(i++, msg);
            if (request.getParameter("notify") != null)
              pstmt.setString(i++, "1");
            pstmt.executeUpdate();
            pstmt.close();
          }
          conn.close();
        }
        catch (Exception e)
        {
          e.printStackTrace(System.out);
          System.out.println(e.toString());
          System.out.println(e.getMessage());
        }
      }
    }
    else
    {
      // file
      font = getFont(params);
      // File layout, one field per line: date, author, email, url, subject, attachment list, then
      // the message, which may span several lines; showFile and showWmlFile read it back in this
      // order.
      s = q+NEWLINE+auth+NEWLINE+email+NEWLINE+url+NEWLINE+subj+NEWLINE+ttch+NEWLINE+msg;

      try
      {
        // Each message file is named by its own fresh id; a new topic also gets a directory named
        // by the topic id.
        String r = getId();
        if (fname == null)
        {
          getFile(drct+id).mkdir();
          fos = new FileOutputStream(getFile(drct+id+separator+r+".htm").getPath(), true);
        }
        else
          fos = new FileOutputStream(getFile(drct+fname+separator+r+".htm").getPath(), true);
        fos.write(s.getBytes());
        fos.close();
      }
      catch (Exception e) {}
    }

    // s now becomes the two lines appended to the topic index file, subject then id, the pairing
    // readConfig reads back into vct.
    s = subj+NEWLINE+id+NEWLINE;
    // send notification
    if (isMail(params))
    {
      String jobid, p = (String)params.get("port");
      String queue = (String)params.get("to");
      // port parses here because readConfig replaces a missing or invalid port with 25.
      int port = Integer.parseInt(p);
      if (fname == null)
        jobid = id;
      else
        jobid = fname;
      if ((request.getParameter("notify") != null) && (email.length()>0))
        notify = email;
      MailNotify m;
      // jobid is the topic id and its last digit picks one of the ten locks; file mode gives
      // MailNotify the path of a notify file in the topic directory, database mode the topic id or
      // "-1" for a new topic, plus the poster's email when notify was ticked.
      if (drct != null)
        m = new MailNotify(getFile(drct+jobid+separator+"notify").getPath(), notify, notifyLock[getRandom(jobid)]);
      else
        m = new MailNotify((fname==null)?"-1":fname, notify, notifyLock[getRandom(jobid)]);
      m.setMail(port,
        (String)params.get("host"), (String)params.get("domain"), (String)params.get("from"));
      m.setBoard((String)params.get("title"), subj,
        host+"?"+gc+
        "act=tp"+
        "&fn="+jobid);
      if (queue != null) m.setBroadcast(queue);
      if (drct == null)
      {
        // set database for notify list
        m.setDb((String)params.get("url"), (String)params.get("table"),
                 (String)params.get("user"), (String)params.get("password"));
      }
      m.start();
    }
    // A new topic is appended to vct and, in file mode, to the index file while holding the
    // board's lck object, the same monitor readers hold while taking vct's size.
    if (fname == null)
    {
      // new topic
      synchronized (params.get("lck")) // update list of topics
      {
        vct.addElement(subj);
        vct.addElement(id);
        if (drct != null)
        {
         try
         {
           fos = new FileOutputStream(getFile(drct+"config").getPath(), true);
           fos.write(s.getBytes());
           fos.close();
         }
         catch (Exception e) {}
        }
      }
      // Redraws page 1 of the list or topic in the markup the client accepts.
      if (request.getHeader("Accept").indexOf("wap.wml")>=0)
        out.println(showWmlList(host, "1", config, params));
      else
        showList(host, "1", request, c, config, params, out);
    }
    else
    {
      if (request.getHeader("Accept").indexOf("wap.wml")>=0)
        out.println(showWmlTopic(host, "1", fname, config, params));
      else
        showTopic(host, "1", fname, request, c, config, params, out);
    }
  }

  // determine whether e-mail notification is needed
  private boolean isMail(Hashtable params)
  {
    // Notification needs host, domain, from and port; readConfig always supplies a port, so in
    // practice the first three decide.
    if (params.get("host")==null) return false;
    if (params.get("domain")==null) return false;
    if (params.get("from")==null) return false;
    if (params.get("port")==null) return false;
    return true;
  }

  // wml topic
  private String showWmlTopic(String host, String pg, String fname, String config, Hashtable params)
  {
    // Topic deck: the messages that fit in one card plus a To do card with Next, Main, Post reply
    // and Refresh links.
    StringBuffer buf = new StringBuffer("");
    String gc = "";

    if (getInitParameter("config") == null)
      gc = "config="+config+"&amp;";
    buf.append("<wml>\n");
    buf.append("<head>\n");
    buf.append("<meta http-equiv=\"Cache-Control\" content=\"max-age=0\" forua=\"true\"/>\n");
    buf.append("</head>\n");
    buf.append("<card id=\"maintopic\" title=\"Topic\">\n");
    buf.append("<do type=\"accept\" label=\"Actions\">\n");
    buf.append("<go href=\"#topact\"/>\n");
    buf.append("</do>\n");
    // Returns the next message position, or 0, which leaves out the Next link.
    int hasNext = getWmlTopicTable(host, pg, fname, config, params, buf);
    buf.append("</card>\n");
    // menu
    buf.append("<card id=\"topact\" title=\"To do\">\n");
    if (hasNext > 0)
    {
      buf.append("<p><a href=\""+host+"?"+gc+"act=tp&amp;"+
        "fn="+fname+"&amp;"+
        "pg="+hasNext+"&amp;"+
        "fct="+getId()+
        "\">Next</a></p>\n");
    }
    buf.append("<p><a href=\""+host+"?"+gc+"fct="+getId()+"\">Main</a></p>\n");
    buf.append("<p><a href=\""+host+"?"+gc+"act=pt1&amp;"+
      "fn="+fname+"\">Post reply</a></p>\n");
    buf.append("<p><a href=\""+host+"?"+gc+"act=tp&amp;"+
      "fn="+fname+"&amp;"+
      "fct="+getId()+"\">Refresh</a></p>\n");
    buf.append("</card>\n");
    buf.append("</wml>\n");
    return buf.toString();
  }

  // show messages of a topic
  private void showTopic(String host, String pg, String fname, HttpServletRequest request, Cookie c[], String config, Hashtable params, PrintWriter out)
  {
    // Page layout: head with auto-refresh, body and title, message table, reply form for permitted
    // users, and the optional footer file.
    String font, t;

    out.println(getHead(host, config, params));
    font = printTitle(params, out);
    // The reply subject is prefilled as "Re:" plus the topic subject; an unknown topic leaves it
    // blank.
    t = getSubject(params, fname);
    if (t.length()>0)
      t = "Re:"+t;
    out.println(getTopicTable(host, pg, font, fname, config, params));
    if (checkRoles(request, (String)params.get("post")))
      out.println(getAdd(host, font, t, fname, request, c, config, params));
    if ((t = (String)params.get("footer")) != null)
      out.println(readTextFile(t));
    out.println("<br>&copy;&nbsp;<a href=mailto:info@board.example>Example Boards</a>&nbsp;ver. 2.6");
    out.println("</font></body>");
    out.println("</html>");
  }

  // show list of topics
  private void showList(String host, String pg, HttpServletRequest request, Cookie c[], String config, Hashtable params, PrintWriter out)
  {
    // Same layout as showTopic, with the topic table and an empty subject for a new topic.
    String font, t;

    out.println(getHead(host, config, params));
    font = printTitle(params, out);
    out.println(getTable(host, pg, font, config, params));
    if (checkRoles(request, (String)params.get("post")))
      out.println(getAdd(host, font, "", null, request, c, config, params));
    if ((t = (String)params.get("footer")) != null)
      out.println(readTextFile(t));
    out.println("<br>&copy;&nbsp;<a href=mailto:info@board.example>Example Boards</a>&nbsp;ver. 2.6");
    out.println("</font></body>");
    out.println("</html>");
  }

  // WML table with list of topics
  private int getWmlTable(String host, String pg, String config, Hashtable params, StringBuffer buf)
  {
    // WML paging is by size, not by a fixed topic count: topics are added until the card text
    // would reach 750 characters, and page counts the topics walked so the return value is where
    // the next card starts.
    String info [] = {"", ""}, gc;
    Vector v = (Vector)params.get("vct");
    // readConfig always sets sort; "1" shows the newest topics, which are appended last to vct,
    // first.
    boolean sort = ((String)params.get("sort")).equals("1");
    if (getInitParameter("config") == null)
      gc = "config="+config+"&amp;";
    else
      gc = "";
    int i, page, count;
    try
    {
      // A malformed pg starts at the first topic.
      page = Integer.parseInt(pg); // current page
    }
    catch (Exception e)
    {
      page = 1;
    }
    // Only the size is read under lck; the shown code only appends to vct, so indexes below that
    // size stay valid.
    synchronized (params.get("lck"))
    {
      count = v.size(); // count of topics
    }
    if (sort)
    {
      // Newest first: i points just past the pair to show, with the id at i-1 and the subject at
      // i-2; e.g. with 3 topics (count 6) and page 2, i starts at 4 and shows the second-newest
      // topic.
      for (i = count-2*(page-1); i>0; i-=2)
      {
        getDirInfo(params, (String)v.elementAt(i-1), info);
        if (info[0].length()>0)
        {
          // topic is not empty
          String tmp = "<p>";
          tmp += "<a href=\""+host+"?"+gc+
            "act=tp&amp;"+
            "fn="+v.elementAt(i-1)+"&amp;"+
            "fct="+getId()+"\">";
          tmp += replaceDollar(cutString((String)v.elementAt(i-2), 40));
          tmp += "<br/>\n";
          tmp += "Messages:"+info[0]+"<br/>\n";
          tmp += "Last:"+info[1];
          tmp += "</a></p>\n";
          // An entry that would bring the card to 750 characters or more stops the loop without
          // being added, so the next card starts with it.
          if ((buf.length()+tmp.length())>=750)
            break;
          buf.append(tmp);
        }
        // Empty topics are skipped but still counted, keeping the returned position aligned with
        // vct.
        page++;
      }
      // Running past the first pair means every topic was shown, so 0 is returned.
      if (i<=0) page = 0;
      return page;
    }
    // Oldest first: the pair starts at index 2*(page-1), with the subject at i and the id at i+1.
    for (i = 2*(page-1); i<count; i+=2)
    {
      getDirInfo(params, (String)v.elementAt(i+1), info);
      if (info[0].length()>0)
      {
        // topic is not empty
        String tmp = "<p>";
        tmp += "<a href=\""+host+"?"+gc+
          "act=tp&amp;"+
          "fn="+v.elementAt(i+1)+"&amp;"+
          "fct="+getId()+"\">";
        tmp += replaceDollar(cutString((String)v.elementAt(i), 40));
        tmp += "<br/>\n";
        tmp += "Messages:"+info[0]+"<br/>\n";
        tmp += "Last:"+info[1];
        tmp += "</a></p>\n";
        if ((buf.length()+tmp.length())>=750)
          break;
        buf.append(tmp);
      }
      page++;
    }
    if (i>=count) page = 0;
    return page;
  }

  // table with list of topics
  //
  private String getTable(String host, String pg, String font, String config, Hashtable params)
  {
    // HTML topic table: one row per non-empty topic on the requested page, colours alternating
    // between odd and even, followed by links to every page.
    StringBuffer buf = new StringBuffer("");
    String info [] = {"", ""}, gc;
    Vector v = (Vector)params.get("vct");
    String base = (String)params.get("page");
    boolean sort = ((String)params.get("sort")).equals("1");
    String odd = (String)params.get("odd");
    String even = (String)params.get("even");
    if (getInitParameter("config") == null)
      gc = "config="+config+"&";
    else
      gc = "";
    // start is the requested page number and page the topics per page from the page setting; a
    // malformed value resets both to page 1 of 10.
    int i, start, page, count, total = 0;
    try
    {
      start = Integer.parseInt(pg); // current page
      page = Integer.parseInt(base);    // count of topics on a page
    }
    catch (Exception e)
    {
      start = 1;
      page = 10;
    }
    if (start > 2) start = 1;
    synchronized (params.get("lck"))
    {
      count = v.size(); // count of topics
    }
    if (sort)
      i = count;
    else
      i = 0;
    buf.append("<table width=\"98%\" border=0 cellspacing=0>\n");
    buf.append("<tr><td nowrap><i>"+font+"<b>Subject</b></font></i></td><td nowrap><i>"+font+
      "<b>Messages</b></font></i></td><td nowrap><i>"+font+"<b>Last</b></font></i></td></tr>\n");
    String color = odd;
    if (sort)
    {
      // total counts topics walked, empty ones included, and rows are emitted only while total
      // lies in [(start-1)*page, start*page); e.g. with page 10 and start 2, topics 10 to 19 in
      // display order, counting from 0.
      for (; i>0 && total<start*page; total++, i -= 2)
      {
        if (total >= (start-1)*page)
        {
          // get number of attachments
          getDirInfo(params, (String)v.elementAt(i-1), info);
          if (info[0].length()>0)
          {
            // topic is not empty
            buf.append("<tr bgcolor=\""+color+"\"><td nowrap>"+font+
              "<a href=\""+host+"?"+gc+
              "act=tp&"+
              "fn="+v.elementAt(i-1)+"\">"+
              cutString((String)v.elementAt(i-2), 40)+"</a></font></td>");
            buf.append("<td nowrap>"+font+"("+info[0]+")</font></td>");
            buf.append("<td nowrap>"+font+info[1]+"</font></td></tr>\n");
            // change the color
            if (color.equals(odd))
              color = even;
            else
              color = odd;
          }
        }
      }
    }
    else
    {
      // The same window in oldest-first order; here the subject is printed without cutString.
      for (; i<count && total<start*page; total++, i += 2)
      {
        if (total >= (start-1)*page)
        {
          // get number of attachments
          getDirInfo(params, (String)v.elementAt(i+1), info);
          if (info[0].length()>0)
          {
            // topic is not empty
            buf.append("<tr bgcolor=\"");
            buf.append(color);
            buf.append("\"><td nowrap>");
            buf.append(font);
            buf.append("<a href=\""+host+"?"+gc+
              "act=tp&"+
              "fn="+v.elementAt(i+1)+"\">");
            buf.append(v.elementAt(i));
            buf.append("</a></font></td>");
            buf.append("<td nowrap>");
            buf.append(font);
            buf.append("(");
            buf.append(info[0]);
            buf.append(")</font></td>");
            buf.append("<td nowrap>");
            buf.append(font);
            buf.append(info[1]);
            buf.append("</font></td></tr>\n");
            // change the color
            if (color.equals(odd))
              color = even;
            else
              color = odd;
          }
        }
      }
    }
    buf.append("</table>\n");
    // The page count is topics/page rounded up and at least 1; e.g. 25 topics at 10 per page give
    // 2, then 2*10 < 25 raises it to 3.
    int topics = count/2, pages;
    if (topics == 0)
      pages = 1;
    else
    {
      pages = topics/page;
      if (pages*page < topics) pages++;
    }
    // pages
    buf.append("<br><br><table width=\"98%\" border=0><tr><td nowrap>"+font+"Pages:");
    // The current page is plain text; the others link with pg=.
    for (i=1; i<=pages; i++)
      if (i != start)
        buf.append("&nbsp;&nbsp;<a href=\""+host+"?"+gc+"pg="+i+"\">"+i+"</a>");
      else
        buf.append("&nbsp;&nbsp;"+i);
    buf.append("</font></td></tr></table>");
    return buf.toString();
  }

  // topic table
  private int getWmlTopicTable(String host, String pg, String fname, String config, Hashtable params, StringBuffer buf)
  {
    // Reads the topic's messages, as database rows or sorted .htm file names, and fills the card
    // like getWmlTable, with each message cut to 500 characters and the card kept to 750.
    String t, drct = (String)params.get("dir"),
      base = (String)params.get("page"), sort = (String)params.get("sort1");
    Vector v = new Vector();
    String[] files;
    int i, page;
    try
    {
      page = Integer.parseInt(pg); // current page
    }
    catch (Exception e)
    {
      page = 1;
    }
    if (drct==null)
      getSortedVector(params, fname, v);
    else
    {
      // A non-plain topic name or an unreadable directory gives an empty card and a return of 0.
      if (!isPlainName(fname) || ((files = getFile(drct+fname).list()) == null))
        return 0;
      getSortedVector(files, v);
    }
    if (sort.equals("0"))
    {
      // sort1 "0" is oldest first, starting at index page-1.
      for (i = page-1; i<v.size(); i++)
      {
        // messages
        if (drct==null) // db
          t = cutString(showWmlFile(params, (Vector)v.elementAt(i)), 500);
        else
          t = cutString(showWmlFile(drct+fname+separator+v.elementAt(i)), 500)+NEWLINE;
        if (t.length()+buf.length()>750)
        {
          // next card
          break;
        }
        else
          buf.append("<p>"+t+"</p>");
        page++;
      }
      // An index past the end means every message was shown.
      if (i>=v.size()) page = 0;
    }
    else
    {
      // Newest first from index size-page; e.g. with 5 messages and page 1, messages 4 and 3 are
      // shown and, if 2 would overflow, 3 is returned, so the next card starts at 5-3 = 2.
      for (i = v.size()-page; i>=0; i--)
      {
        // messages
        if (drct==null) // db
          t = cutString(showWmlFile(params, (Vector)v.elementAt(i)), 500);
        else
          t = cutString(showWmlFile(drct+fname+separator+v.elementAt(i)), 500)+NEWLINE;
        if (t.length()+buf.length()>750)
        {
          // next card
          break;
        }
        else
          buf.append("<p>"+t+"</p>");
        page++;
      }
      if (i<0) page = 0;
    }
    return page;
  }

  // table of messages within a topic
  //
  private String getTopicTable(String host, String pg, String titlefont, String fname, String config, Hashtable params)
  {
    // Message table for one topic page, then page links, a Main link and, with more than one
    // topic, a select list to jump to another topic.
    StringBuffer buf = new StringBuffer("");
    String drct = (String)params.get("dir"),
      base = (String)params.get("page"), even = (String)params.get("even"), odd = (String)params.get("odd"),
      bg = (String)params.get("bgcolor");
    String color = odd;
    String font = getFont(params);
    String s1 = (String)params.get("sort1");
    String gc = "";
    Vector v = new Vector();
    // Here page is the requested page and start the messages per page, the reverse of getTable's
    // names.
    int i, j, start, page;
    if (getInitParameter("config") == null)
      gc = "config="+config+"&";
    try
    {
      page = Integer.parseInt(pg); // current page
      start = Integer.parseInt(base); // count of messages on page
    }
    catch (Exception e)
    {
      page = 1;
      start = 10;
    }
    if (page > 2) page = 1;
    String files[];
    if (drct != null)
    {
      if (!isPlainName(fname) || ((files = getFile(drct+fname).list()) == null))
        return "";
      getSortedVector(files, v);
    }
    else
      getSortedVector(params, fname, v);
    // messages
    buf.append("<table width=\"98%\" border=\"0\" cellspacing=\"1\">\n");
    if (s1.equals("0"))
    {
      // Oldest first: indexes (page-1)*start up to page*start-1.
      for (i = (page-1)*start; i<page*start && i<v.size(); i++)
      {
        buf.append("<tr bgcolor=\"");
        buf.append(color);
        buf.append("\"><td><br>\n");
        if (drct==null) // db
        {
          buf.append(showFile(params, (Vector)v.elementAt(i), host, config));
          buf.append(NEWLINE);
        }
        else
          buf.append(showFile(drct+fname+separator+v.elementAt(i), font, host, config)+NEWLINE);
        // A paragraph gap is added after every message except the first on the page.
        if (i != (page-1)*start)
          buf.append("<p>&nbsp;");
        buf.append("</td></tr>\n");
        if (color.equals(odd))
          color = even;
        else
          color = odd;
      }
    }
    else
    {
      // Newest first: j is the first index on the page; e.g. 23 messages at 10 per page on page 2
      // give j = 12 and rows 12 down to 3.
      j = v.size()-(page-1)*start-1;
      for (i=j; i>j-start && i>=0; i--)
      {
        buf.append("<tr bgcolor=\"");
        buf.append(color);
        buf.append("\"><td><br>\n");
        if (drct==null) // db
        {
          buf.append(showFile(params, (Vector)v.elementAt(i), host, config));
          buf.append(NEWLINE);
        }
        else
          buf.append(showFile(drct+fname+separator+v.elementAt(i), font, host, config)+NEWLINE);
        if (i != page*start)
          buf.append("<p>&nbsp;");
        buf.append("</td></tr>\n");
        if (color.equals(odd))
          color = even;
        else
          color = odd;
      }
    }
    buf.append("</table>");
    // The page count is messages/start rounded up and at least 1.
    if (v.size() == 0)
      j = 1;
    else
    {
      j = v.size()/start;
      if (j*start < v.size()) j++;
    }
    // pages
    buf.append("<br><br><table width=\"98%\" border=\"0\"><tr><td nowrap valign=\"bottom\">"+titlefont+"Pages:");
    // Without a fixed config the Main link puts the config path as the whole query, which doGet
    // accepts as the board path.
    if (getInitParameter("config")==null)
      buf.append("&nbsp;&nbsp;<a href=\""+host+"?"+config+"\">Main</a>");
    else
      buf.append("&nbsp;&nbsp;<a href=\""+host+"\">Main</a>");
    for (i=1; i<=j; i++)
      if (i != page)
        buf.append("&nbsp;&nbsp;<a href=\""+host+"?"+gc+"pg="+i+
          "&act=tp"+
          "&fn="+fname+
          "\">"+i+"</a>");
      else
        buf.append("&nbsp;&nbsp;"+i);
    // select list and go button
    //
    Vector gv = (Vector)params.get("vct");
    synchronized (params.get("lck"))
    {
      j = gv.size(); // count of topics
    }
    buf.append("</font></td>");
    // j counts vct elements, two per topic, so the jump list appears only with at least two
    // topics; it lists every other topic, newest first.
    if (j > 2)
    {
      buf.append("\n<form method=\"post\" action=\""+host+"?"+gc+
        "act=tp"+
        "\">\n");
      buf.append("<td nowrap valign=\"bottom\">"+titlefont);
      buf.append("\n<select name=\"fn\">\n");
      for (i=j; i>0; i-=2)
      {
        s1 = (String)gv.elementAt(i-1);
        if (!s1.equals(fname))
        {
          buf.append("<option value=\"");
          buf.append(s1);
          buf.append("\">");
          buf.append(cutString((String)gv.elementAt(i-2), 40));
          buf.append("</option>\n");
        }
      }
      buf.append("</select>\n");
      buf.append("&nbsp;<input type=\"Submit\" value=\"Go\">\n");
      buf.append("</font></td></form>\n");
    }
    else
      buf.append("<td nowrap>"+titlefont+"&nbsp;</font></td>"); // &nbsp;
    buf.append("</tr></table>");
    return buf.toString();
  }

  // get subject from the list of topics
  //
  private String getSubject(Hashtable params, String fname)
  {
    // Linear scan of the ids in vct; "" when fname matches no id.
    Vector v = (Vector)params.get("vct");

    int i = 0, count;
    synchronized (params.get("lck"))
    {
      count = v.size();
    }
    for (; i < count; i += 2)
      if (((String)v.elementAt(i+1)).equals(fname))
        return (String)v.elementAt(i);
    return "";
  }

  // Get information from topic directory:
  // 0 - number of messages
  // 1 - last message
  private void getDirInfo(Hashtable params, String drct, String info [])
  {
    // Fills info[0] with the message count and info[1] with the formatted latest time; both stay
    // "" when nothing is found, which callers treat as an empty topic and skip.
    String dir = (String)params.get("dir");
    int count = 0, j;
    long q = 0, cs;
    String tmp;
    info[0] = "";
    info[1] = "";
    if (dir != null) // file
    {
      String[] files = getFile(dir+drct).list();
      if (files == null)
        return;
      for (j = 0; j<files.length; j++)
      {
        String s = files[j];
        // Only .htm files count as messages, so other files in a topic directory are ignored.
        if (!s.equals(".")&&!s.equals("..")&&s.endsWith(".htm"))
        {
          count++;
          cs = getFile(getFileName(dir+drct, s)).lastModified();
          if (cs > q) q = cs;
        }
      }
      if (count > 0)
      {
        info[0] = ""+count;
        // The latest modification time is shifted by the offset setting before formatting.
        info[1] = getDate(params, getCurrentDate(params, q).getTime());
      }
    }
    else
    {
      // database
      Connection lc = getConnection(params);
      if (lc != null)
      {
        try
        {
          PreparedStatement pstmt;
          ResultSet rs;
          // A topic's own row has Id equal to the topic id and its replies carry it in Id1, so
          // this counts the topic row and all replies.
          pstmt = lc.prepareStatement("select count(*) from "+params.get("table")+" where Id1=? or Id=?");
          if (pstmt != null)
          {
            pstmt.setString(1, drct);
            pstmt.setString(2, drct);
            rs = pstmt.executeQuery();
            if (rs != null)
            {
              if (rs.next())
              {
                Object o = rs.getObject(1);
                if (!rs.wasNull())
                  info[0] = ""+o;
              }
              rs.close();
            }
            pstmt.close();
          }
          // Descending order puts the newest Moment first; only that row is read.
          pstmt = lc.prepareStatement("select Moment from "+params.get("table")+" where Id1=? or Id=? order by 1 desc");
          if (pstmt != null)
          {
            pstmt.setString(1, drct);
            pstmt.setString(2, drct);
            rs = pstmt.executeQuery();
            if (rs != null)
            {
              if (rs.next())
              {
                tmp = rs.getString(1);
                if (!rs.wasNull())
                  info[1] = getDate(params, Long.parseLong(tmp));
              }
              rs.close();
            }
            pstmt.close();
          }
          lc.close();
        }
        catch (Exception e) {}
      }
    }
    return;
  }

  // show form for posting message
  private String getAdd(String host, String font, String s1, String fname, HttpServletRequest request, Cookie c[], String config, Hashtable params)
  {
    // Builds the posting form, prefilled from the author, email and url cookies.
    StringBuffer buf = new StringBuffer("");
    String t = "", auth = "", email = "", url = "";
    Cookie[] c1 = c;
    boolean email_visible = "1".equals(params.get("askemail"));
    boolean url_visible = "1".equals(params.get("askurl"));
    // c is the cookie array putData just set; those cookies are not in this request yet, so they
    // take precedence over the request's cookies.
    if (c1 == null)
      c1 = request.getCookies ();
    if (c1 != null)
      for (int i=0; i<c1.length; i++)
      {
        t = c1[i].getName();
        if (t.equals("mbauthor"))
          auth = c1[i].getValue();
        else if (t.equals("mbemail"))
          email = c1[i].getValue();
        else if (t.equals("mburl"))
          url = c1[i].getValue();
      }
    // With uploads enabled, the form gains an attachment popup and a submit script.
    if (params.get("upload")!=null)
    {
      buf.append("<script language=\"JavaScript\">\n");
      buf.append("function doAttach()\n");
      buf.append("{\n");
      if (getInitParameter("config") == null)
        buf.append("window.open('"+
          host+"?config="+dosCode(config)+"&act=ttch");
      else
        buf.append("window.open('"+
          host+"?act=ttch");
      if (fname != null)
        buf.append("&fn="+fname);
      buf.append("','"+getId()+"','width=430,height=235,top=20,left=20,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes');\n");
      buf.append("}\n");
      // newMsg encodes each used slot as its value's length, a space and the value, then its
      // text's length, a space and the text, all run together in ttch5 before submitting; e.g.
      // value "123" with text "a.txt" gives "3 1235 a.txt", which getAttachments splits back.
      buf.append("function newMsg() {\n");
      buf.append("i=0; s=''; s1=''; for (i=0; i<5; i++) {\n");
      buf.append(" s=document.msg.ttch.options[i].value;\n");
      buf.append(" s1=document.msg.ttch.options[i].text;\n");
      buf.append(" if (s!='0' && s!='') {\n");
      buf.append(" document.msg.ttch5.value+=s.length;\n");
      buf.append(" document.msg.ttch5.value+=' '+s;\n");
      buf.append(" document.msg.ttch5.value+=s1.length;\n");
      buf.append(" document.msg.ttch5.value+=' '+s1;\n");
      buf.append("} }\n");
      buf.append(" document.msg.submit(); }\n");
      buf.append("</script>\n");
    }
    // The config path travels in the action URL because the form fields do not carry it.
    if (getInitParameter("config") == null)
      buf.append("<form name=\"msg\" method=\"post\" action=\""+host+"?config="+config+"\">\n");
    else
      buf.append("<form name=\"msg\" method=\"post\" action=\""+host+"\">\n");
    if (params.get("upload")!=null)
      buf.append("<input type=\"hidden\" name=\"ttch5\" value=\"\">\n");
    buf.append("<table border=0 width=\"98%\">\n");
    buf.append("<tr><td nowrap align=right>"+font+"Subject:</font></td><td nowrap>"+font+"<input type=text name=\"subj\" value=\""+s1+"\" size=60></font></td></tr>\n");
    buf.append("<tr><td nowrap align=right>"+font+"Author:</font></td><td nowrap>"+font+"<input type=text name=\"auth\" value=\""+auth+"\" size=45></font></td></tr>\n");
    // When askemail is not "1" the email field is hidden but still posted with its cookie value;
    // the url field below works the same with askurl.
    buf.append("<tr><td nowrap align=right>"+font);
    if (email_visible)
      buf.append("Email:");
    else
      buf.append("&nbsp;"); // nobreak space
    buf.append("</font></td><td nowrap>"+font+"<input type=");
    if (email_visible)
      buf.append("\"text\"");
    else
      buf.append("\"hidden\"");
    buf.append(" name=\"email\" value=\""+email+"\" size=\"45\">");
    // The notify box appears only when the mail settings are complete.
    if (isMail(params))
    {
      buf.append("&nbsp;&nbsp;");
      buf.append("<input type=checkbox name=\"notify\">");
      buf.append("&nbsp;notify me");
    }
    buf.append("</font></td></tr>\n");

    buf.append("<tr><td nowrap align=right>"+font);
    if (url_visible)
      buf.append("http://");
    else
      buf.append("&nbsp;"); // nobreak space
    buf.append("</font></td><td nowrap>"+font+"<input type=");
    if (url_visible)
      buf.append("\"text\"");
    else
      buf.append("\"hidden\"");
    buf.append(" name=\"url\" value=\""+url+"\" size=\"60\"></font></td></tr>\n");
    buf.append("<tr><td nowrap align=right valign=top>"+font+"Message:</font></td><td nowrap><textarea name=\"msg\" cols=\"60\" rows=\"8\"></textarea></font></td></tr>\n");
    if (params.get("upload")!=null)
    {
      buf.append("<tr>");
      buf.append("<td nowrap align=right>"+font+"&nbsp;</font></td>\n");
      buf.append("<td nowrap align=center>"+font);
      buf.append("\n<table border=\"0\">");
      buf.append("<tr>");
      buf.append("<td nowrap valign=top align=left>"+font+"<input type=\"button\" value=\"Add/Remove attachment\" onClick=\"doAttach();\"></font></td>\n");
      buf.append("<td nowrap>"+font+"&nbsp;</font></td>\n");
      buf.append("<td nowrap valign=\"top\" align=\"right\">"+font+"<select name=\"ttch\" style=\"width:200\" size=\"5\">\n");
      buf.append("<option value=\"0\">--no attachments--</option>\n");
      for (int i=1; i<5; i++)
        buf.append("<option value=\"\"> </option>\n");
      buf.append("</select></font></td>\n");
      buf.append("<td nowrap>"+font+"&nbsp;</font></td>"); // nobreak space
      buf.append("</tr></table>\n");
      buf.append("</font></td></tr>\n");
      buf.append("<tr><td colspan=2>"+font+"&nbsp;</font></td></tr>\n");
    }
    buf.append("<tr><td nowrap align=right>"+font+"&nbsp;</font></td><td align=center>"+font+"<input type=\""); // nobreak space
    // With uploads, a plain button runs newMsg so ttch5 is filled before the form is sent.
    if (params.get("upload")!=null)
      buf.append("button\" onClick=\"newMsg();\"");
    else
      buf.append("submit\"");
    buf.append(" value=\"Submit\" title=\"post message\">&nbsp;&nbsp;<input type=\"Reset\" value=\"Clear\" title=\"clear fields\"></font></td></tr>\n");
    buf.append("</table>\n");
    buf.append("<input type=hidden name=\"act\" value=\"pt\">\n");
    // fn marks the post as a reply to this topic.
    if (fname != null)
      buf.append("<input type=hidden name=\"fn\" value=\""+fname+"\">\n");
    buf.append("</form>\n");
    return buf.toString();
  }

  // show message from Vector
  //
  private String showFile(Hashtable params, Vector v, String host, String config)
  {
    // Renders one database row in the layout getSortedVector builds: 0 Id, 1 Moment, 2 Subject, 3
    // Author, 4 Email, 5 Url, 6 Attach, 7 Msg.
    StringBuffer buf = new StringBuffer("");
    String font = getFont(params);
    String q = "", email, url, attach;
    q = (String)v.elementAt(1);
    email = (String)v.elementAt(4);
    url = (String)v.elementAt(5);
    attach = (String)v.elementAt(6);

    buf.append(font+"<b>Date:</b>&nbsp;");
    // Moment holds milliseconds as text and is shown through Date.toString, not the board's date
    // format.
    buf.append(new Date(Long.parseLong(q)).toString());
    // show author
    buf.append("\n<br><b>Author:</b>&nbsp;");
    if (email.length()>0)
      buf.append("<a href=\"mailto:"+email+"\">"+v.elementAt(3)+"</a>");
    else
      buf.append(v.elementAt(3));
    if (url.length()>0)
      buf.append("&nbsp;<a href=\""+url+"\" target=\"_blank\">"+url+"</a>");
    // show subject
    buf.append("\n<br><b>Subject:</b>&nbsp;"+v.elementAt(2));
    // show attachments
    if (attach.length()>0)
    {
      buf.append("\n<br><b>Files:</b>&nbsp;"+showAttachments(attach, host, config));
    }
    // show message
    buf.append("\n<br><br>");
    // Message text goes through Smart.prepareString, as in the file-based overload.
    buf.append(Smart.prepareString((String)v.elementAt(7)));
    buf.append("</font>");
    return buf.toString();
  }

  // show file
  //
  private String showFile(String drct, String font, String host, String config)
  {
    // Reads a message file in putData's line order and renders it; any read error returns what was
    // built so far, possibly "".
    StringBuffer buf = new StringBuffer("");
    BufferedReader in;
    String q = "", auth, email, url, t, attach;
    try
    {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(getFile(drct))));
      if (font != null)
        buf.append(font);
      q = in.readLine();

      // show date
      buf.append("<b>Date:</b>&nbsp;");
      buf.append(q);

      // show author
      auth = in.readLine();
      email = in.readLine();
      buf.append("\n<br><b>Author:</b>&nbsp;");
      // The author is shown only when non-empty, as a mailto link when an email is stored.
      if (auth.length()>0)
      {
        if (email.length()>0)
          buf.append("<a href=\"mailto:"+email+"\">"+auth+"</a>");
        else
          buf.append(auth);
      }
      url = in.readLine();
      if (url.length()>0)
        buf.append("&nbsp;<a href=\""+url+"\" target=\"_blank\">"+url+"</a>\n");

      // show subject
      t = in.readLine();
      buf.append("\n<br><b>Subject:</b>&nbsp;");
      buf.append(t);
      buf.append(NEWLINE);

      // show attachments
      attach = in.readLine();
      if (attach.length()>0)
        buf.append("<br><b>Files:</b>&nbsp;"+showAttachments(attach, host, config)+NEWLINE);

      // show message
      buf.append("<p>");
      // All remaining lines form the message body.
      while((q = in.readLine()) != null)
      {
        buf.append(Smart.prepareString(q));
        buf.append(NEWLINE);
      }
      if (font != null)
        buf.append("</font>");
      in.close();
    }
    catch (Exception e) {}
    return buf.toString();
  }

  // show WML message from Vector
  //
  private String showWmlFile(Hashtable params, Vector v)
  {
    // WML form of a database message: date, author and subject, then the message; attachments,
    // email and url are left out and $ is doubled for WML.
    StringBuffer buf = new StringBuffer("");
    String q = "", email, url;
    q = (String)v.elementAt(1);
    email = (String)v.elementAt(4);
    url = (String)v.elementAt(5);

    buf.append("<b>Date:</b>&nbsp;");
    buf.append(new Date(Long.parseLong(q)).toString());
    // show author
    buf.append("\n<br/><b>Author:</b>&nbsp;");
    buf.append(v.elementAt(3));
    // show subject
    buf.append("\n<br/><b>Subject:</b>&nbsp;"+v.elementAt(2));
    // show message
    buf.append("\n<br/><br/>");
    buf.append(v.elementAt(7));
    return replaceDollar(buf.toString());
  }

  // show WML file
  //
  private String showWmlFile(String drct)
  {
    // WML form of a message file; the email, url and attachment lines are read and discarded to
    // stay in step with the layout.
    StringBuffer buf = new StringBuffer("");
    BufferedReader in;
    String q = "", auth, t;
    try
    {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(getFile(drct))));
      q = in.readLine();

      // show date
      buf.append("<b>Date:</b>&nbsp;");
      buf.append(q);

      // show author
      auth = in.readLine();
      in.readLine(); // email
      buf.append("<br/><b>Author:</b>&nbsp;");
      buf.append(auth);

      in.readLine(); // url
      // show subject
      t = in.readLine();
      buf.append("<br/><b>Subject:</b>&nbsp;");
      buf.append(t);

      t = in.readLine();
      if (t.length()>0)
      {
        // don't show attachments
      }

      // show message
      buf.append("<br/><br/>");
      while((q = in.readLine()) != null)
      {
        buf.append(q);
        buf.append(NEWLINE);
      }
      in.close();
    }
    catch (Exception e) {}
    return replaceDollar(buf.toString());
  }

  // get value from query
  private String getFromQuery(String query, String name)
  {
    // Returns the raw, undecoded text after the first occurrence of name up to the next &, or ""
    // when absent; e.g. ("config=a.cfg&pg=2", "pg=") gives "2".
    if (query == null)
      return "";
    int j = query.indexOf(name);
    if (j<0)
      return "";
    query = query.substring(j+name.length());
    j = query.indexOf("&");
    if (j<0)
      return query;
    return query.substring(0, j);
  }

  // admin mode
  private void adminMode(String host, Hashtable params, String config, PrintWriter out)
  {
    // Lists the non-empty topics with message count and last time, like getTable without paging.
    String info [] = {"", ""}, font;
    StringBuffer buf = new StringBuffer("");
    Vector v = (Vector)params.get("vct");
    int i, count;
    String gc = "";
    if (getInitParameter("config") == null)
      gc = "config="+config+"&";
    out.println("<head>");
    out.println("<title>Message board administrator</title>");
    out.println("</head>");
    font = printTitle(params, out);
    synchronized (params.get("lck"))
    {
      count = v.size(); // count of topics
    }
    buf.append("<table width=\"98%\" border=0 cellspacing=0>\n");
    buf.append("<tr><td nowrap><i>"+font+"<b>Subject</b></font></i></td><td nowrap><i>"+font+
      "<b>Messages</b></font></i></td><td nowrap><i>"+font+"<b>Last</b></font></i></td><td nowrap><i>"+
      font+"<b>Delete</b></font></i></tr>\n");
    for (i = 0; i<count;)
    {
      // get number of attachments
      getDirInfo(params, (String)v.elementAt(i+1), info);
      if (info[0].length()>0)
      {
        // topic is not empty
        buf.append("<tr><td nowrap>"+font+
          "<a href=\""+host+"?"+gc+
          "act=tp&"+
          "fn="+v.elementAt(i+1)+"\">");
        buf.append(cutString((String)v.elementAt(i), 40));
        buf.append("</a></font></td>");
        buf.append("<td nowrap>"+font+"("+info[0]+")</font></td>");
        buf.append("<td nowrap>"+font+info[1]+"</font></td>");
      }
      i += 2;
    }
    buf.append("</table>\n");
    out.println(buf.toString());

    out.println("</body>");
  }

  // create head section
  private String getHead(String host, String config, Hashtable params)
  {
    // Head section; the page reloads itself to the topic list every refresh seconds, 600 unless
    // configured.
    String t = (String)params.get("title"), gc;
    StringBuffer buf = new StringBuffer("");
    if (getInitParameter("config") == null)
      gc = "config="+config+"&";
    else
      gc = "";
    // An empty title falls back to a generic one.
    if (t.length()==0)
      t = "Example Boards message board";
    buf.append("<head>\n");
    // meta head for refresh
    buf.append("<META HTTP-EQUIV=\"REFRESH\" CONTENT=\""+params.get("refresh")+";URL="+host+"?"+gc+
      "act=gt\">\n");
    buf.append("<title>");
    buf.append(t);
    buf.append("</title>\n");
    buf.append("</head>\n");
    return buf.toString();
  }

  // print title and initialize font
  private String printTitle(Hashtable params, PrintWriter out)
  {
    // Opens the body and font, inserts the optional header file and the title, and returns the
    // font tag so callers reuse the same style.
    String c, font;
    font = getFont(params);
    // body
    out.println("<body bgcolor=\""+params.get("bgcolor")+"\">");
    // font
    out.println(font);
    // header text
    if ((c=(String)params.get("header")) != null)
      out.println(readTextFile(c));
    c = (String)params.get("title");
    if (c.length()>0)
      out.println("<br><center><h2>"+c+"</h2></center>");
    out.println("<br><br>");
    return font;
  }

  // read text file
  private String readTextFile(String c)
  {
    // Reads the file by its given path, not through getFile, and adds <br> after it; any failure
    // gives "".
    StringBuffer buf = new StringBuffer("");
    BufferedReader in;
    String d;
    try
    {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(c)));
      while((d = in.readLine()) != null)
      {
        buf.append(d);
        buf.append("\n");
      }
      in.close();
      buf.append("<br>");
    }
    catch (Exception e) {}
    return buf.toString();
  }

  // sorted vector from database
  private void getSortedVector(Hashtable params, String fname, Vector v)
  {
    // Collects a topic's rows, its own row and replies, oldest first, each as an eight-element
    // Vector read by showFile and showWmlFile.
    Connection lc = getConnection(params);
    if (lc != null)
    {
      try
      {
        PreparedStatement pstmt;
        ResultSet rs;
        pstmt = lc.prepareStatement("select Id,Moment,Subject,Author,Email,Url,Attach,Msg from "+
          params.get("table")+
          " where Id1=? or Id=? order by Moment");
        if (pstmt != null)
        {
          pstmt.setString(1, fname);
          pstmt.setString(2, fname);
          rs = pstmt.executeQuery();
          if (rs != null)
          {
            while (rs.next())
            {
              Vector m = new Vector();
              m.addElement(rs.getString("Id").trim());
              m.addElement(rs.getString("Moment").trim());
              m.addElement(getStringField(rs, "Subject"));
              m.addElement(getStringField(rs, "Author"));
              m.addElement(getStringField(rs, "Email"));
              m.addElement(getStringField(rs, "Url"));
              m.addElement(getStringField(rs, "Attach"));
              m.addElement(getStringField(rs, "Msg"));
              v.addElement(m);
            }
            rs.close();
          }
          pstmt.close();
        }
        lc.close();
      }
      catch (Exception e) {}
    }
  }

  // get sorted vector from directory
  private void getSortedVector(String[] files, Vector v)
  {
    // Keeps only .htm names and orders them with NameComparator, so message order in file mode
    // follows the file names, which putData sets to generated ids.
    int total = 0, j;
    for (j = 0; j<files.length; j++)
    {
      if (!files[j].equals(".")&&!files[j].equals("..")&&files[j].endsWith(".htm"))
        v.addElement(files[j]);
    }
    if ((total = v.size()) == 0) return;
    if (total > 1)
    {
      Collections.sort(v, new NameComparator());
    }
  }

  // return string from database
  private String getStringField(ResultSet rs, String name) throws SQLException
  {
    // Null columns become "", other values are trimmed.
    String s = rs.getString(name);
    if (rs.wasNull())
      return "";
    if (s == null)
      return "";
    return s.trim();
  }

  // name without parent references or directory separators
  private boolean isPlainName(String name)
  {
    // Rejects any name containing "..", '/' or '\'; e.g. "123" passes while "a/b" and "..x" fail.
    // A null name throws, so callers check for null first.
    return (name.indexOf("..") < 0) && (name.indexOf('/') < 0) && (name.indexOf('\\') < 0);
  }

  // get unique ID
  private String getId()
  {
    // The id is the current time in milliseconds followed by six random digits, each 1 to 6, so
    // its last character is always 1 to 6; two ids in the same millisecond match only if all six
    // digits match, a 1 in 46656 chance.
    String q = "";
    synchronized (SessionIdLock)
    {
      // get current time
      long s = System.currentTimeMillis();
      // Get a random int number between 1 and 6
      Random r = new Random();
      q = String.valueOf(s);
      for (int i=1; i <= 6; i++)
      {
        double x = 6*r.nextDouble();
        int y = 1 + (int)x;
        q = q + y;
      }
    }
    return q;
  }

  // get random number
  private int getRandom(String jobid)
  {
    // Uses the last character as a digit, e.g. an id ending in 4 gives 4; a non-digit gives 0. The
    // result indexes notifyLock.
    String t = jobid.substring(jobid.length()-1);
    try
    {
      return Integer.parseInt(t);
    }
    catch (Exception e) {}
    return 0;
  }
  // Get Servlet information
  public String getServletInfo()
  {
    return "A servlet that supports message board ver. 2.6";
  }

  //***********************************************************************/
  // cut the string
  //
  private String cutString(String s, int n)
  {
    // Strings longer than n are cut to n characters plus "...", e.g. a 45-character subject with n
    // 40 becomes 43 characters.
    if (s.length() <= n) return s;

    return s.substring(0, n)+"...";
  }

  //***********************************************************************/
  // caching
  //***************
  private void registerBoard(String config, Hashtable params)
  {
    // The first Hashtable registered for a path is kept; if another request registered one
    // meanwhile, this one is not cached but still serves the current request.
    synchronized (notifyLock[0])
    {
      if (cfgs.get(config) != null) return; // already have this configuration
      cfgs.put(config, params);
    }
  }

  // get board hash
  //
  private Hashtable getBoardHash(String config)
  {
    // Returns the cached board, rereading the file when its modification time differs from the edt
    // value stored at load; a failed reread or any exception returns null so the caller loads from
    // scratch.
    Hashtable h = null;
    if (config == null) return null;
    synchronized (notifyLock[0])
    {
      // hash with parameters
      h = (Hashtable)cfgs.get(config);
    }
    if (h != null)
    {
      try
      {
        // check configuration time
        String t = (String)h.get("edt");
        File f = getFile(config);
        if (!t.equals(f.lastModified()+""))
        {
          h = new Hashtable();
          if (!readConfig(config, h))
            return null;
          synchronized (notifyLock[0])
          {
            cfgs.remove(config);
            cfgs.put(config, h);
          }
        }
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return h;
  }

  //***************
  // read cofiguration
  private boolean readConfig(String config, Hashtable params)
  {
    // Parses key=value lines into params, fills defaults and validates values, then loads the
    // topic list into vct from the index file or the database.
    File f = getFile(config);
    String t;
    int n;
    BufferedReader in;
    boolean ok = true;
    // a configuration named in the query stays inside the webapp
    if ((getInitParameter("config") == null) && !isInsideWebapp(f))
      return false;
    try
    {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
      while ((t = in.readLine()) != null)
      {
        // read cofiguration parameters
        t = t.trim();
        if (t.length()==0) continue; // skip empty lines
        // Lines without '=', with '=' first or last, or starting with # or // are skipped; e.g.
        // "page = 20" stores page "20", while "title=" is ignored.
        n = t.indexOf("=");
        if ((n <= 0) || (n >= t.length()-1))
          continue;
        // put parameter name and value in haash
        if (t.charAt(0) != '#')
          if (!t.startsWith("//"))
            params.put(t.substring(0,n).trim(), t.substring(n+1).trim());
      }
      in.close();
      // edt records the file's modification time for getBoardHash's change check.
      params.put("edt", ""+f.lastModified());
    }
    catch (Exception e)
    {
      ok = false;
    }
    if (!ok)
    {
      return false;  // no configuration -> no database
    }

    // get defaults for not-set parameters
    params.put("lck", getId()); // lock ID

    // Before these defaults, lck got a fresh id string; that String object is the monitor guarding
    // this board's vct.
    if ((t=(String)params.get("bgcolor")) == null)
      params.put("bgcolor", "#FFFFFF");
    if ((t=(String)params.get("fgcolor")) == null)
      params.put("fgcolor", "#000000");

    if ((t=(String)params.get("even")) == null)
      params.put("even", "#F7F7F7");
    if ((t=(String)params.get("odd")) == null)
      params.put("odd", "#D5E6E1");

    if ((t=(String)params.get("encoding")) == null)
      params.put("encoding", "ISO-8859-1");

    if ((t=(String)params.get("askemail")) == null)
      params.put("askemail", "1");
    if ((t=(String)params.get("askurl")) == null)
      params.put("askurl", "1");
    // date format
    if ((t=(String)params.get("date")) != null)
    {
      // A date pattern is replaced by a compiled SimpleDateFormat; an invalid pattern drops the
      // key so getDate falls back to its default form.
      try
      {
        params.remove("date");
        params.put("date", new SimpleDateFormat(t));
      }
      catch (Exception e)
      {
        params.remove("date"); // wrong format
      }
    }
    // mail
    if ((t=(String)params.get("port")) == null)
      params.put("port", "25");
    else
    {
      // port, and below refresh and page, must parse as positive integers; otherwise 25, 600 and
      // 10 are used.
      int pn = -1;
      try
      {
        pn = Integer.parseInt(t);
      }
      catch (Exception e)
      {
        pn = -1;
      }
      if (pn <= 0)
      {
        // wrong format
        params.remove("port");
        params.put("port", "25");
      }
    }
    // offset in hours
    if ((t=(String)params.get("offset")) == null)
      params.put("offset", "0");
    else
    {
      // A leading + is dropped, e.g. "+3" becomes "3" and "-2" stays; anything non-numeric becomes
      // "0".
      if (t.startsWith("+")) t = t.substring(1);
      try
      {
        Integer.parseInt(t);
        params.remove("offset");
        params.put("offset", t);
      }
      catch (Exception e)
      {
        // wrong format
        params.remove("offset");
        params.put("offset", "0");
      }
    }

    // update frequency
    if ((t=(String)params.get("refresh")) == null)
      params.put("refresh", "600");
    else
    {
      int pn = -1;
      try
      {
        pn = Integer.parseInt(t);
      }
      catch (Exception e)
      {
        pn = -1;
      }
      if (pn <= 0)
      {
        // wrong format
        params.remove("refresh");
        params.put("refresh", "600");
      }
    }

    // sort order
    if ((t=(String)params.get("sort")) == null)
      params.put("sort", "1");

    // sort order for topic
    if ((t=(String)params.get("sort1")) == null)
      params.put("sort1", "0");

    // messages per page
    if ((t=(String)params.get("page")) == null)
      params.put("page", "10");
    else
    {
      int pn = -1;
      try
      {
        pn = Integer.parseInt(t);
      }
      catch (Exception e)
      {
        pn = -1;
      }
      if (pn <= 0)
      {
        // wrong format
        params.remove("page");
        params.put("page", "10");
      }
    }

    // title
    if ((t=(String)params.get("title")) == null)
      params.put("title","");
    // lis of topics
    Vector v = new Vector();
    // directory where to store attachments
    if ((t=(String)params.get("upload")) != null)
    {
      // upload, and below dir, get a trailing separator, then are removed if they cannot be listed
      // as a directory, which turns off uploads or file storage.
      if (!t.endsWith(separator))
      {
        t += separator;
        params.remove("upload");
        params.put("upload", t);
      }
      try
      {
        if (getFile(t).list() == null)
          params.remove("upload"); // no such directory
      }
      catch (Exception e)
      {
        params.remove("upload"); // can't check -> no upload
      }
    }
    if ((t=(String)params.get("dir")) != null)
    {
      // ensure that directory name ends with "\" or "/"
      if (!t.endsWith(separator))
      {
        t += separator;
        params.remove("dir");
        params.put("dir", t);
      }
      // check if path is correct
      try
      {
        if (getFile(t).list() == null)
          params.remove("dir"); // no such directory
      }
      catch (Exception e)
      {
        params.remove("dir"); // can't check -> no files
      }
      // The topic index is the file config in the board directory, with subjects and ids on
      // alternate lines as putData appends them; it is read under notifyLock[0], and a missing
      // file leaves the list empty.
      t += "config";
      synchronized (notifyLock[0])
      {
        try
        {
          in = new BufferedReader(new InputStreamReader(new FileInputStream(getFile(t))));
          while ((t = in.readLine()) != null)
           v.addElement(t);
          in.close();
        }
        catch (Exception e)
        {}
      }
    }
    else
    {
      // no directory -> database
      if (checkPersistence(params))
      {
        // Database boards list topics as rows with a null Id1, oldest first, pushing subject then
        // id as the index file does; loadJDBC here also stores fct.
        if (loadJDBC(params) == 0)
        {
          Connection lc = getConnection(params);
          if (lc != null)
          {
            try
            {
              PreparedStatement pstmt;
              ResultSet rs;
              pstmt = lc.prepareStatement("select Id,Subject from "+
                params.get("table")+
                " where Id1 is null order by Moment");
              if (pstmt != null)
              {
                rs = pstmt.executeQuery();
                if (rs != null)
                {
                  while (rs.next())
                  {
                    v.addElement(rs.getString("Subject"));
                    v.addElement(rs.getString("Id"));
                  }
                  rs.close();
                }
                pstmt.close();
              }
              lc.close();
            }
            catch (Exception e) {}
          }
        }
      }
    }
    // The list of topics
    params.put("vct", v);
    return ok;
  }

  //***********************************************************************/
  // utilities
  //
  // "c:/tmp/abc.txt" -> "abc.txt"
  //
  private String shortName(String t)
  {
    // Cuts after the last '/' or, failing that, the last '\'; a separator at index 0 or at the end
    // is not used, e.g. "C:\dir\a.txt" gives "a.txt" and "/a" stays "/a".
    int n = t.lastIndexOf("/");
    if ((n<=0) || (n == t.length()-1))
    {
      n = t.lastIndexOf("\\");
      if ((n<=0) || (n == t.length()-1))
        return t;
    }
    return t.substring(n+1);
  }

  // Put uploaded file. Returns name and file path
  //
  private String[] uploadFile(HttpServletRequest request, String drct) throws IOException
  {
    // Parses a single-file multipart body line by line, saves the content under a generated name
    // in drct, and returns the client's file name and the stored path.
    int clen[] = new int[1];
    int clen1[] = new int[1];
    byte buf[] = new byte[4096];
    byte buf1[] = new byte[4096];
    ServletInputStream in = request.getInputStream();
    String charSet = request.getCharacterEncoding();
    String clast, ct = request.getContentType();
    String t, lst, currentId = "";
    String[] q = {"", ""};
    int n;

    // The part delimiter is "--" followed by the boundary taken from the Content-Type header.
    n = ct.indexOf("boundary=");
    if (n != -1)
    {
      t = ct.substring(n+9);
      ct = "--"+t;
    }
    // get out the filename
    lst = null;
    // Header lines are skipped until one carries filename=; the name is the text after
    // 'filename="' up to the next quote.
    while((t = readLine(buf, clen, in, charSet)) != null)
    {
      n = t.indexOf("filename=");
      if (n >= 0)
      {
        t = t.substring(n+10);
        n = t.indexOf("\"");
        if (n >0)
         t = t.substring(0,n);
        break;
      }
    }
    q[0] = t;
    // generate unique ID
    currentId = getId();
    // After the disposition line, a Content-Type line is followed by the blank line before the
    // content, which is read past as well.
    if ((t = readLine(buf, clen, in, charSet)).indexOf("Content-Type")>=0)
      readLine(buf, clen, in, charSet);
    clast = currentId;
    // The stored name is the generated id, so the client's file name never becomes part of a disk
    // path.
    File f = getFile(getFileName(drct, clast));
    FileOutputStream fos = new FileOutputStream(f);
    // Lines alternate between buf and buf1 so the line just before the delimiter is held back; the
    // loop stops when either buffer reads a delimiter (text starting with ct and a first byte of
    // '-') or the input ends.
    while ((t = readLine(buf, clen, in, charSet)) != null)
    {
      if (!(((t.indexOf(ct) == 0) && (buf[0] == '-'))))
      {
        // save the previous buffer
        if (lst != null)
        {
          fos.write(buf1, 0, clen1[0]);
          fos.flush();
        }
        //update the previous line
        lst = readLine(buf1, clen1, in, charSet);
        if (lst != null)
        {
          if (!(((lst.indexOf(ct) == 0) && (buf1[0] == '-'))))
          {
            fos.write(buf, 0, clen[0]);
            fos.flush();
          }
          else break;
        }
        else break;
      }
      else break;
    }
    // n makes the trim two bytes either way, a one-byte NEWLINE times 2 or a two-byte one times 1,
    // removing the CRLF that precedes the delimiter.
    n = 1;
    if (NEWLINE.length()==1) n++;
    // The held-back line, in whichever buffer is not the delimiter, is written minus those two
    // bytes; e.g. lines L1, L2 and the delimiter write L1 in the loop and L2 trimmed here.
    if (lst != null)
    {
      if (!((buf1[0] == '-')))
      {
        if (clen1[0] > NEWLINE.length()*n)
          fos.write(buf1, 0, clen1[0]-NEWLINE.length()*n);
      }
    }
    if (t != null)
    {
      if (!((buf[0] == '-')))
      {
        if (clen[0] > NEWLINE.length()*n)
          fos.write(buf, 0, clen[0]-NEWLINE.length()*n);
      }
    }
    fos.close();
    // The stored path adds a separator only when drct lacks one.
    q[1] = drct+(drct.endsWith(separator)?"":separator)+clast;
    return q;
  }

  // read next line
  private String readLine(byte buf[], int []clen, ServletInputStream in, String charSet)
  {
    try
    {
      // clen[0] keeps the byte count so callers can write the raw bytes; null signals the end of
      // input or an error.
      clen[0] = in.readLine(buf, 0, buf.length);
    }
    catch (IOException ex)
    {
      return null;
    }
    if (clen[0] == -1)
      return null;
    else
      try
      {
        if (charSet == null)
          return new String(buf, 0, clen[0]);
        return new String(buf, 0, clen[0], charSet);
      }
      catch (Exception e)
      {
        return null;
      }
  }

  // handle single quote and backslash
  private String dosCode(String t)
  {
    // Escapes for a single-quoted JavaScript literal: a backslash is doubled and ' becomes \',
    // e.g. it's becomes it\'s.
    StringBuffer s = new StringBuffer("");
    char c;
    for (int i=0; i<t.length(); i++)
    {
      c = t.charAt(i);
      if (c == '\\')
        s.append("\\\\");
      else if (c == '\'')
        s.append("\\'");
      else
        s.append(c);
    }
    return s.toString();
  }

  // get string for charset
  private String decodeString(String t, String c1, String c2)
  {
    String s;
    try
    {
      // Turns the container's decoding back into bytes with the request encoding, or ISO-8859-1 if
      // none, and decodes them with the board encoding; on any error the text is kept as given.
      s = new String(t.getBytes((c1==null)?"ISO-8859-1":c1), c2);
    }
    catch (Exception e)
    {
      s = t;
    }
    return s;
  }

  // protect special symbols
  private String prepareMsg(String q)
  {
    int n;
    StringBuffer buf = new StringBuffer("");
    String t, q1 = "";

    if (q.length()==0) return "";

    // Escapes >, <, & and " as entities, e.g. a<b becomes a&lt;b.
    for (int i=0; i<q.length(); i++)
    {
      char c = q.charAt(i);
      if (c == '>')
        buf.append("&gt;");
      else if (c == '<')
        buf.append("&lt;");
      else if (c == '&')
        buf.append("&amp;");
      else if (c == '"')
        buf.append("&quot;");
      else
        buf.append(c);
    }
    q = buf.toString();
    // Line separators then get <br> in front of them, e.g. "x\ny" becomes "x<br>\ny" when NEWLINE
    // is "\n".
    t = NEWLINE;
    q1 = "";
    // replace newline with <br>
    while ((n = q.indexOf(t)) > 0)
    {
      q1 += q.substring(0,n)+"<br>"+t;
      q = q.substring(n+t.length());
    }
    q1 += q;
    return q1;
  }

  // protect dollars
  private String replaceDollar(String q)
  {
    // WML reads $ as a variable reference, so each $ is doubled to be shown literally.
    char c;
    StringBuffer s = new StringBuffer("");
    for (int i=0; i<q.length(); i++)
    {
      c = q.charAt(i);
      if (c == '$')
        s.append("$$");
      else
        s.append(c);
    }
    return s.toString();

  }

  //***********************************************************************/
  // JDBC methods
  //
  // if both database and files are set up, take files
  //
  private boolean checkPersistence(Hashtable params)
  {
    // File storage wins when dir is set; a database needs a table plus either driver and url or a
    // jndiname.
    if (params.get("dir") != null)
      return true;
    if (((params.get("driver") != null) && (params.get("url") != null)) || (params.get("jndiname") != null))
    {
      if (params.get("table") != null)
        return true;
    }
    return false;
  }

  // load driver
  //
  private int loadJDBC(Hashtable params)
  {
    // Returns 0 for file boards or when an earlier call stored fct; otherwise checks that the data
    // source or driver is usable and that one test connection opens, then stores fct.
    Object t;
    // not database
    if (params.get("dir") != null)
      return 0;
    // already done
    if (params.get("fct") != null)
      return 0;
    // data source from JNDI
    String n = (String)params.get("jndiname");
    if (n != null)
    {
      try
      {
        InitialContext initCtx = new InitialContext();
        DataSource ds = (DataSource)initCtx.lookup(n);
        if (ds == null)
          return 2;
        t = new Object();
      }
      catch (Exception ex)
      {
        return 2;
      }
    }
    else
    {
      try
      {
        // Instantiating the driver class runs its static initializer, where JDBC drivers register
        // with DriverManager.
        t = Class.forName((String)params.get("driver")).newInstance();
      }
      catch (Exception e)
      {
        return 1;
      }
      if (t == null)
        return 1;
    }
    Connection lc = getConnection(params);
    if (lc == null) return 3;
    try
    {
      lc.close();
    }
    catch (Exception e) {}
    // fct marks the board as connected, so later calls return at once.
    params.put("fct", t);
    return 0;
  }

  // get connection
  //
  private Connection getConnection(Hashtable params)
  {
    Connection lc = null;
    // Opens a new connection per call from the JNDI data source or DriverManager; credentials are
    // passed only when both user and password are set. Callers close it, and failures give null.
    String login = (String)params.get("user"), password = (String)params.get("password");
    // data source from JNDI
    String n = (String)params.get("jndiname");
    if (n != null)
    {
      try
      {
        InitialContext initCtx = new InitialContext();
        DataSource ds = (DataSource)initCtx.lookup(n);
        if ((login==null) || (password==null))
          lc = ds.getConnection();
        else
          lc = ds.getConnection(login, password);
      }
      catch (Exception ex)
      {
        return null;
      }
    }
    else
    {
      try
      {
        if ((login==null) || (password==null))
          lc = DriverManager.getConnection((String)params.get("url"));
        else
          lc = DriverManager.getConnection((String)params.get("url"), login, password);
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return lc;
  }

  // Retrieve the field from the database
  //
  private String getDbField(Hashtable params, String field, String id)
  {
    // Returns the trimmed value of field for the row with the given Id, or "" when there is no
    // row, the value is null or an error occurs.
    String t = "";
    Connection lc = getConnection(params);
    if (lc != null)
    {
      try
      {
        PreparedStatement pstmt;
        ResultSet rs;
        pstmt = lc.prepareStatement("select "+field+" from "+
          params.get("table")+" where Id=?");
        pstmt.setString(1, id);
        rs = pstmt.executeQuery();
        if (rs != null)
        {
          if (rs.next())
          {
            t = rs.getString(field);
            if (rs.wasNull())
              t = "";
            else
              t = t.trim();
          }
          rs.close();
        }
        pstmt.close();
        lc.close();
      }
      catch (Exception e) {}
    }
    return t;
  }

  // Get font
  private String getFont(Hashtable params)
  {
    String s1, s2;
    // Font tag from fgcolor with optional size and face; callers close it with </font>.
    String font = "<font color=\""+params.get("fgcolor")+"\"";
    if ((s1 = (String)params.get("size")) != null) font += " size=\""+s1+"\"";
    if ((s2 = (String)params.get("face")) != null) font += " face=\""+s2+"\"";
    font += ">";
    return font;
  }

  // adjusted date for a saved value with offset in hours
  private Date getCurrentDate(Hashtable params, long dt)
  {
    // The offset, validated as an integer by readConfig, shifts the time by that many hours, e.g.
    // "3" moves a saved time three hours later.
    int n = Integer.parseInt((String)params.get("offset"));
    Date d = new Date(dt);
    if (n == 0)
      return d;
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    c.add(Calendar.HOUR, n);
    return c.getTime();
  }

  // adjusted current date with offset in hours
  private Date getCurrentDate(Hashtable params)
  {
    // The same shift applied to the present moment.
    int n = Integer.parseInt((String)params.get("offset"));
    Date d = new Date();
    if (n == 0)
      return d;
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    c.add(Calendar.HOUR, n);
    return c.getTime();
  }

  // get date according with format
  private String getDate(Hashtable params, long dt)
  {
    Date d = new Date(dt);
    DateFormat df = (SimpleDateFormat)params.get("date");
    // Without a date format, Date.toString minus its leading weekday is used, cut before "GMT"
    // when that appears.
    if (df == null) return shortDate(d.toString().substring(4));
    try
    {
      return df.format(d);
    }
    catch (Exception e) {}
    return shortDate(d.toString().substring(4));
  }

  // short date if possible
  private String shortDate(String d)
  {
    int n = d.indexOf("GMT");
    if (n > 0)
      return d.substring(0,n).trim();
    return d;
  }

  // get attachments
  private Vector getAttachments(String attach)
  {
    // Splits the ttch5 format from newMsg: each item is a decimal length, a space, then that many
    // characters; e.g. "3 1235 a.txt" yields "123" then "a.txt". Items alternate stored name and
    // display name.
    Vector v = new Vector();
    int n;
    String l, d;
    while ((n = attach.indexOf(" ")) > 0)
    {
      l = attach.substring(0, n);
      d = attach.substring(n+1);
      n = Integer.parseInt(l);
      v.addElement(d.substring(0,n));
      d = d.substring(n);
      attach = d;
    }
    return v;
  }

  // show table with attachments
  private String showAttachments(String attach, String host, String config)
  {
    // Links each attachment to dwnld with the stored name as dwnld1 and the URL-encoded display
    // name as dwnld2.
    int i;
    StringBuffer buf = new StringBuffer("");
    String gc = "";
    Vector v = getAttachments(attach);
    if (getInitParameter("config") == null)
      gc = "config="+config+"&";
    for (i=0; i<v.size(); i+=2)
    {
      buf.append("<a href=\""+host+"?"+gc+"act=dwnld&"+
         "dwnld1="+v.elementAt(i)+"&"+
         "dwnld2="+URLEncoder.encode((String)v.elementAt(i+1))+
         "\">");
      buf.append(v.elementAt(i+1));
      buf.append("</a>&nbsp;");
    }
    return buf.toString();
  }

  // download attachment
  private void downloadFile(String query, HttpServletResponse response) throws IOException
  {
    // Serves a stored attachment: resolves the board the way doGet does, checks the name, then
    // streams the file as application/octet-stream.
    String drct, config = "";
    String f1 = getFromQuery(query, "dwnld1=");
    String f2 = getFromQuery(query, "dwnld2=");
    // decode undoes the URL encoding from showAttachments; the result names the downloaded file.
    f2 = decode(f2);
    config = getInitParameter("config");
    if (config == null)
    {
      // get files configuration from parameter
      config = getFromQuery(query, "config=");
      if (config.length() == 0)
        config = getInitParameter("config");
    }
    Hashtable params = getBoardHash(config);
    if (params == null)
    {
      // read configuration
      params = new Hashtable();
      if (!readConfig(config, params))
      {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println(errorMessage("Could not read configuration file", false));
        out.println("</html>");
        out.flush();
        out.close();
        return;
      }
      if (!checkPersistence(params))
      {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println(errorMessage("Check out persistence settings", false));
        out.println("</html>");
        out.flush();
        out.close();
        return;
      }
      // connect to database
      int n;
      if ((n=loadJDBC(params)) != 0)
      {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html>");
        if (n == 1)
          out.println(errorMessage("Could not load JDBC driver", false));
        else if (n == 2)
          out.println(errorMessage("Could not find datasource", false));
        else
          out.println(errorMessage("Could not connect to database", false));
        out.println("</html>");
        out.flush();
        out.close();
        return;
      }
      registerBoard(config, params);
    }
    // The file is looked up directly in the board's upload directory.
    drct = (String)params.get("upload");
    File f = getFile(drct+f1);
    if (f == null)
    {
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      out.println("<html>");
      out.println("<br><br><br>Could not read file "+f1);
      out.println("<br><br><br>&copy;&nbsp;<a href=mailto:info@board.example>Example Boards</a>&nbsp;ver. 2.6");
      out.println("</html>");
      out.flush();
      out.close();
      return;
    }
    // only plain file names inside the upload directory may be served
    boolean plainName = (f1.indexOf("..") < 0) && (f1.indexOf('/') < 0) && (f1.indexOf('\\') < 0);
    // Only a plain name of an existing, readable file is sent; anything else gets an HTML notice.
    if (!(plainName && (f.exists())&&(f.canRead())))
    {
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      out.println("<html>");
      out.println("<br><br><br>Could not read file "+f1);
      out.println("<br><br><br>&copy;&nbsp;<a href=mailto:info@board.example>Example Boards</a>&nbsp;ver. 2.6");
      out.println("</html>");
      out.flush();
      out.close();
      return;
    }
    response.setContentType("application/octet-stream");
    response.setHeader("Content-disposition", "attachment;filename="+f2);
    OutputStream out = response.getOutputStream();
    dumpFile(f.getPath(), out);
    out.flush();
    out.close();
  }

  // read file
  private void dumpFile( String fileName, OutputStream out)
  {
    // Copies in 4096-byte chunks; a read error ends the copy quietly, leaving the response short.
    int i;
    byte buf[] = new byte[4096];
    try
    {
      BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName));
      while ((i = in.read(buf, 0, buf.length)) != -1)
        out.write(buf, 0, i);
      in.close();
    }
    catch (Exception e) {}
  }

  // decode URL-encoded string
  private String decode(String s)
  {
    // Turns + into a space and %XX into one character, e.g. "a%20b" becomes "a b" since hex 20 is
    // 32.
    char c;
    StringBuffer buf = new StringBuffer(0);
    for (int i=0; i<s.length(); i++)
    {
      c = s.charAt(i);
      if (c == '+')
        buf.append(' ');
      else if (c == '%')
      {
        // read next two symbols as one
        char q = 0;
        // Each hex digit multiplies q by 16 and then adds the digit's value; a non-hex character
        // ends the pair early.
        for (int j=0; j<2; j++)
        {
          q *= 16;
          c = s.charAt(++i);
          if ((c>='0') && (c<='9'))
            q += c-'0';
          else if (((c>='A') && (c<='F')) || ((c>='a') && (c<='f')))
          {
            switch (c)
            {
              case 'a':
              case 'A': q+=10;
                        break;
              case 'b':
              case 'B': q+=11;
                        break;
              case 'c':
              case 'C': q+=12;
                        break;
              case 'd':
              case 'D': q+=13;
                        break;
              case 'e':
              case 'E': q+=14;
                        break;
              case 'f':
              case 'F': q+=15;
            }
          }
          else
            break;
        }
        buf.append(q);
      }
      else
        buf.append(c);
    }
    return buf.toString();
  }

  // check posting permisions
  private boolean checkRoles(HttpServletRequest request, String roles)
  {
    // With no post setting anyone may post; otherwise the user needs one of the comma-separated
    // roles, e.g. "editor,admin".
    if (roles == null)
      return true;
    StringTokenizer toks = new StringTokenizer(roles, ",");
    while (toks.hasMoreTokens())
      if (request.isUserInRole(toks.nextToken()))
        return true;
    return false;
  }

  /**
   * Creates a 'File' object based on the given filename.
   *
   * If the given filename is an absolute path then
   * it is returned as a File object directly.  If it is a relative
   * path, then it is interpreted relative to the servlet context.
   *
   * @param filename The filename to convert to a File
   * @return A File reference to the given filename
   */
  private File getFile(String filename)
  {
    File f = new File(filename);
    if (f.isAbsolute())
      return f;
    else
    {
      String path = context.getRealPath("/");
      return new File(path, filename);
    }
  }


  // true when the file lies within the webapp folder
  private boolean isInsideWebapp(File f)
  {
    try
    {
      // Compares canonical paths, which resolve ".." and links; the appended separator keeps a
      // sibling folder such as webapp2 from matching the prefix webapp.
      return f.getCanonicalPath().startsWith(new File(context.getRealPath("/")).getCanonicalPath()+File.separator);
    }
    catch (Exception e)
    {
      return false;
    }
  }


  /**
   * Joins a directory and a file name with a separator when needed.
   * @return The file pathname.
   */
  private String getFileName(String dir, String name)
  {
    // Names ending in separator or '/' are appended as they are; other names get separator in
    // between.
    if (name.endsWith(separator))
      return dir+name;
    else if (name.endsWith("/"))
      return dir+name;
    else
      return dir+separator+name;
  }

}
