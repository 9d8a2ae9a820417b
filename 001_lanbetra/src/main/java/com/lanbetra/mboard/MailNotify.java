/*
 * Sends a plain-text notice with a topic's link, as a background thread, to the topic's
 * subscribers and to an optional board address. The caller fills the fields through the
 * constructor and the setters before start(). run() reads the subscribers from a notify file when
 * no table is set, guarding the file with the shared lock object, and from a database query
 * otherwise. The poster is dropped, the board address is added once at the end, and each recipient
 * gets its own SMTP session through send(), command() and reply(); a failure is printed and the
 * loop goes on.
 */
package com.lanbetra.mboard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

// mails the link of a new message to the subscribers of its topic and to the board's address
public class MailNotify extends Thread
{
  /**
   * SMTP needs CRLF line ends, both for commands and inside the message body.
   */
  private static String CRLF = "\r\n";

  /**
   * a null to sends no board copy; a null table selects the notify file instead of the database.
   */
  private String notify, email, host, domain, from, title, subj, link, to;
  private String url, table, user, password;
  private int port;
  /**
   * every instance that may touch one notify file must get the same object, so reads and appends
   * of that file don't interleave.
   */
  private Object lock;

  // notify: the topic's notify file, or the topic id in the database ("-1" for a new topic)
  // email: the poster to record as a subscriber ("" - none)
  public MailNotify(String notify, String email, Object lock)
  {
    this.notify = notify;
    this.email = email;
    this.lock = lock;
  }

  public void setMail(int port, String host, String domain, String from)
  {
    this.port = port;
    this.host = host;
    this.domain = domain;
    this.from = from;
  }

  public void setBoard(String title, String subj, String link)
  {
    this.title = title;
    this.subj = subj;
    this.link = link;
  }

  public void setBroadcast(String to)
  {
    this.to = to;
  }

  public void setDb(String url, String table, String user, String password)
  {
    this.url = url;
    this.table = table;
    this.user = user;
    this.password = password;
  }

  public void run()
  {
    // the list is built first, the poster removed, then the board address appended: with
    // subscribers [a, b], poster a and board address m, the mails go to b, then m.
    Vector v = (table == null) ? getFileList() : getDbList();
    // the poster hears nothing of their own post; an empty email matches nothing, since blank
    // lines and blank database values never enter the list.
    v.removeElement(email);
    if ((to != null) && !v.contains(to))
      v.addElement(to);
    for (int i=0; i<v.size(); i++)
    {
      try
      {
        // a failing recipient doesn't stop the mails to the others.
        send((String)v.elementAt(i));
      }
      catch (Exception e)
      {
        System.out.println("notify "+v.elementAt(i)+": "+e.toString());
      }
    }
  }

  // subscribers from the notify file; the poster is added to it
  private Vector getFileList()
  {
    Vector v = new Vector();
    String t;
    synchronized (lock)
    {
      try
      {
        // a missing or unreadable file leaves the list empty, and the append below then creates
        // the file.
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(notify)));
        while ((t = in.readLine()) != null)
          if ((t = t.trim()).length() > 0) v.addElement(t);
        in.close();
      }
      catch (Exception e) {}
      // the poster is appended after the read, so they only hear of later posts; an address
      // already in the file is not written twice.
      if ((email.length() > 0) && !v.contains(email))
      {
        try
        {
          FileOutputStream fos = new FileOutputStream(new File(notify), true);
          fos.write((email+System.getProperty("line.separator")).getBytes());
          fos.close();
        }
        catch (Exception e) {}
      }
    }
    return v;
  }

  // subscribers of the topic from the Notify column
  private Vector getDbList()
  {
    Vector v = new Vector();
    try
    {
      // the three-argument call is used only when both user and password are set; otherwise only
      // the URL is passed.
      Connection c = (user == null || password == null) ?
        DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
      PreparedStatement pstmt = c.prepareStatement("select Email from "+table+
        " where (Id=? or Id1=?) and Notify=?");
      pstmt.setString(1, notify);
      pstmt.setString(2, notify);
      pstmt.setString(3, "1");
      ResultSet r = pstmt.executeQuery();
      while (r.next())
      {
        String t = r.getString(1);
        if ((t != null) && ((t = t.trim()).length() > 0) && !v.contains(t))
          v.addElement(t);
      }
      r.close();
      pstmt.close();
      c.close();
    }
    catch (Exception e)
    {
      // on a failure the addresses read so far, possibly none, are returned, so the board address
      // still gets its mail.
      System.out.println("notify list: "+e.toString());
    }
    return v;
  }

  // one mail through SMTP
  private void send(String rcpt) throws Exception
  {
    // each step waits for the server's reply and reply() throws on an error code, so a refused
    // RCPT ends the session before DATA; the finally closes the socket on every path.
    Socket s = new Socket(host, port);
    try
    {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
      OutputStream out = s.getOutputStream();
      reply(in);
      command(in, out, "HELO "+domain);
      command(in, out, "MAIL FROM:<"+from+">");
      command(in, out, "RCPT TO:<"+rcpt+">");
      command(in, out, "DATA");
      StringBuffer m = new StringBuffer("");
      m.append("From: "+from+CRLF);
      m.append("To: "+rcpt+CRLF);
      m.append("Subject: "+title+": "+subj+CRLF);
      m.append("Content-Type: text/plain; charset=UTF-8"+CRLF+CRLF);
      m.append("A new message is posted on the board \""+title+"\" in the topic \""+subj+"\":"+CRLF);
      m.append(link+CRLF);
      // dot-stuffing doubles a "." that starts a body line; the body already ends with CRLF, so
      // the appended "." plus command()'s CRLF gives the CRLF.CRLF end of data, as in
      // "...link\r\n.\r\n".
      command(in, out, m.toString().replace(CRLF+".", CRLF+"..")+".");
      command(in, out, "QUIT");
    }
    finally
    {
      s.close();
    }
  }

  private void command(BufferedReader in, OutputStream out, String c) throws Exception
  {
    // UTF-8 bytes match the charset the Content-Type header declares.
    out.write((c+CRLF).getBytes("UTF-8"));
    out.flush();
    reply(in);
  }

  // reads a reply, fails on an error code
  private void reply(BufferedReader in) throws Exception
  {
    String t;
    // a closed connection (null), a line under three characters or a code starting with 4 or 5
    // throws; a multi-line reply such as "250-SIZE" then "250 HELP" is read until a line whose
    // fourth character isn't '-'.
    do
    {
      t = in.readLine();
      if ((t == null) || (t.length() < 3) || (t.charAt(0) >= '4'))
        throw new Exception("SMTP: "+t);
    }
    while ((t.length() > 3) && (t.charAt(3) == '-'));
  }
}
