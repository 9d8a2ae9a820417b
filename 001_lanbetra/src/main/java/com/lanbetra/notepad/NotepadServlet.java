package com.lanbetra.notepad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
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
import javax.servlet.http.HttpUtils;
import javax.sql.DataSource;

/**
 * Simple notepad servlet. Notes are kept either as files under a base
 * directory or in two database tables (folders and notes). HTML and WML
 * clients are served. The configuration file is taken from the init
 * parameter 'config' or from the query string.
 */

public class NotepadServlet extends HttpServlet {

	public static Object forLock = new Object();
	public static Object SessionIdLock = new Object();

	private final static String VERSION="ver. 1.9",
	// the name of the application as a servlet context attribute
			NOTEPADLOCKS = "ntpdlckscj2002",
			// the name of the application as a servlet context attribute
			NOTEPADCONFIGS = "ntpdcnfgscj2002",
			CPR = "&copy; <a href=\"mailto:info@notepad-vendor.example\">Notepad Vendor</a> 2000-2007";
	private final static int HOW_LONG = 6; // number of digits in session id

	// limits used for the WML output and for names
	private final static int MAX_WML = 700, // maximum size of WML output per screen
			MAX_FOLDER = 30, // maximum size of the folder name in menu
			MAX_TITLE = 40; // maximum size of the message title
	// color
	private final static String BGCOLOR = "bgcolor",
	// color
			FGCOLOR = "fgcolor",
			// color
			TABLEBGCOLOR = "tablebgcolor",
			// color
			TABLEFGCOLOR = "tablefgcolor",
			// color
			ODDROWCOLOR = "oddrowcolor",
			// color
			EVENROWCOLOR = "evenrowcolor",
			// font size
			SIZE = "size",
			// font face
			FACE = "face",
			// optional directory where to save messages
			BASE = "base",
			// when = 1 users could add/delete messages
			MODIFY = "modify",
			// optional title of the application
			TITLE = "title",
			// optional java encoding
			ENCODING = "encoding",
			// optional file with HTML head section (only for HTML clients)
			HEAD = "head",
			// optional parameter when 1 - sort notes by date
			// 0 - by body
			SORT = "sort",
			// last modified timestamp for configuration file
			// used internally
			EDITED = "edt",
			// pointer to the jdbc method (internal parameter)
			// used internally
			FICT = "fct",
			// jdbc driver (optional parameter)
			DRIVER = "driver",
			// JDBC url (optional)
			URL = "url",
			// database user (optional)
			USER = "user",
			// database password (optional)
			PASSWORD = "password",
			// database table name (optional)
			TABLE1 = "table1",
			// database table name (optional)
			TABLE2 = "table2",
			// datasource JNDI name (optional)
			JNDINAME = "jndiname",
			// parameter to the notepad servlet
			// with the name of the file (path) where the external settings are
			CONFIG = "config",
			// action to perform
			// __ [gt] - default action; HTML: notes of the default folder,
			// ________ WML: main menu
			// __ [dlg1] - HTML: dialog to create new folder; WML: folder list
			// __ [dlg2] - HTML: dialog to rename folder; WML: search dialog
			// __ [chngfldr] - to show notes inside the folder ([fldr=] argument)
			// __ [ddnt] - new note dialog
			// __ [crtnt] - using to save a new note or modified note
			// __ [dtnt] - using to edit/update existent note
			// __ [dltn] - using to delete the note
			// __ [dltnts] - Checkbox method to delete notes
			// __ [mkdr] - to create new folder
			// __ [dltfldr] - to delete the folder with all notes inside
			// __ [rnm] - to rename the folder
			// __ [note] - show the note (WML client only)
			// __ [srchnt] - show notes that contain the search string
			ACTION = "ctn",
			// get action
			GET = "gt",
			// search action
			SEARCH = "srch",
			// folder name param
			FOLDER = "fldr",
			// parameter for dialog1 value that holds request to create new folder
			MKDIR = "mkdr",
			// parameter for dialog1 value that holds folder name to rename
			RENAME = "rnm",
			// default directory
			DEFAULT = "default",
			// dialog command1
			DIALOG1 = "dlg1",
			// dialog command2
			DIALOG2 = "dlg2",
			// parameter that could load new value from the dialog window (simple
			// dialog)
			NEWVALUE = "nwvl",
			// parameter that could load new value from the dialog window (complex
			// dialog)
			NEWVALUE1 = "nwvl1",
			// delete folder command; parameter to the form servlet
			DELETEFOLDER = "dltfldr",
			// change folder command; parameter to the form servlet
			CHANGEFOLDER = "chngfldr",
			// new note dialog command
			ADDNOTE = "ddnt",
			// private parameter to save note
			NOTE = "note",
			// create note command; argument to the servlet
			CREATENOTE = "crtnt",
			// delete notes command; argument to the servlet
			DELETENOTES = "dltnts",
			// delete note command; argument to the servlet
			DELETENOTE = "dltn",
			// edit note command; argument to the servlet
			EDITNOTE = "dtnt",
			// search notes; argument to the servlet
			SEARCHNOTES = "srchnt",
			// argument to the WML client with the number of the next page
			PAGE = "pg",
			// argument to the WML client that represents message identifier
			ID = "id";
	// default values
	private final static String DEFBGCOLOR = "#ADD8E6",
			DEFFGCOLOR = "#000000",
			DEFTABLEBGCOLOR = "#CFAFB7",
			DEFTABLEFGCOLOR = "#000000",
			DEFODDROWCOLOR = "#FFFFE0",
			DEFEVENROWCOLOR = "#ADD8E6",
			DEFMODIFY = "1",
			DEFTITLE = "Notepad",
			DEFENCODING = "ISO-8859-1", // alias = "Latin1"
			DEFSORT = "1";
	// newline
	private static String NEWLINE = "\n";
	// separator
	private static String SEPARATOR = "/";
	// extension if any
	private static String EXT = "";
	// cache for configurations
	private Hashtable cfgs;
	// cache for save procedure
	private Hashtable locks;
	// servlet context
	private ServletContext context;
	// random generator to create session id
	private static Random rand;

	private String getId() {
		String id;
		synchronized (SessionIdLock) {
			id = "" + System.currentTimeMillis();
			for (int i = 1; i <= HOW_LONG; i++) {
				id = id + (int) (1d + HOW_LONG * rand.nextDouble());
			} // for
		} // synchronized
		return id;
	} // getId

	/**
	 * servlet init method
	 * 
	 * @param config ServletConfig instance
	 * @throws ServletException just to comply with the parent class
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		context = config.getServletContext();
		NEWLINE = System.getProperty("line.separator");
		SEPARATOR = System.getProperty("file.separator");
		rand = new Random();
		if ((locks = (Hashtable) context.getAttribute(NOTEPADLOCKS)) == null) {
			locks = new Hashtable();
			context.setAttribute(NOTEPADLOCKS, locks);
		} // if
		if ((cfgs = (Hashtable) context.getAttribute(NOTEPADCONFIGS)) == null) {
			cfgs = new Hashtable();
			context.setAttribute(NOTEPADCONFIGS, cfgs);
		} // if
	} // init

	/**
	 * doPost method. Calls doGet
	 * 
	 * @param request HttpServletRequest instance
	 * @param response HttpServletResponse instance
	 * @throws ServletException servlet
	 * @throws IOException servlet
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	} // doPost

	/**
	 * doGet method
	 * 
	 * @param request HttpServletRequest instance
	 * @param response HttpServletResponse instance
	 * @throws ServletException servlet
	 * @throws IOException servlet
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		int find;
		String url = HttpUtils.getRequestURL(request).toString();
		if ((find = url.indexOf("?")) > 0) {
			url = url.substring(0, find);
		} // if
		String q = request.getQueryString();
		if (q == null) {
			q = "";
		} // if
		String accept = request.getHeader("Accept");
		if (accept != null && accept.indexOf("wap.wml") >= 0) {
			wmlClient(url, q, request, response);
		} else {
			htmlClient(url, q, request, response);
		} // if
	} // doGet

	private void wmlClient(String url, String query,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		int f;
		String config = "", action, cntstr = "";
		response.setContentType("text/vnd.wap.wml");
		PrintWriter out = response.getWriter();
		out.println("<?xml version=\"1.0\"?>");
		out
				.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">");
		// ======================================================================
		// 1. get parameters
		if ((config = getInitParameter(CONFIG)) == null) {
			config = getFromQuery(query, CONFIG + "=");
			if (config.length() == 0) {
				config = query;
			} // if
			// a configuration named in the query stays inside the webapp
			if (!isInsideBase(context.getRealPath("/"), new File(config))) {
				config = "";
			} // if
			cntstr = CONFIG + "=" + config + "&amp;";
		} // if
		// 2. get action
		action = getFromQuery(query, ACTION + "=");
		if (action.length() == 0) {
			if ((action = request.getParameter(ACTION)) == null) {
				action = GET;
			} // if
		} // if
		final Hashtable cfg = getConfig(config);
		if (!checkPersistence(cfg)) {
			out.println("<wml>");
			out.println("<card id=\"error\" title=\"Error\">");
			out
					.println("<p>Check out persistence settings. Wrong configuration file</p>");
			out.println("</card>");
			out.println("</wml>");
			out.flush();
			out.close();
			return;
		} // if
		if ((f = loadJDBC(cfg)) != 0) {
			out.println("<wml>");
			out.println("<card id=\"error\" title=\"Error\">");
			if (f == 1) {
				out.println("<p>Could not load JDBC driver.</p>");
			} else if (f == 2) {
				out.println("<p>Could not find datasource</p>");
			} else {
				out.println("<p>Could not connect to database.</p>");
			} // if
			out.println("</card>");
			out.println("</wml>");
			out.flush();
			out.close();
			return;
		} // if
		// 3. doing proper action
		if (action.equals(GET)) {
			out.println("<wml>");
			// title
			out.println("<card id=\"mainnote\" title=\"" + cfg.get(TITLE)
					+ "\">");
			// [Folders] Ok button
			out.println("<do type=\"accept\" label=\"Folders\">");
			out.println("<go href=\"" + url + "?" + cntstr + ACTION + "=" + DIALOG1
					+ "&amp;" + FICT + "=" + getId() + "\"/>");
			out.println("</do>");
			out.println("<do type=\"prev\">");
			out.println("<prev/>");
			out.println("</do>");
			out.println("<p mode=\"nowrap\">");
			// folders (submenu screen)
			out.println("<a href=\"" + url + "?" + cntstr + ACTION + "=" + DIALOG1
					+ "&amp;" + FICT + "=" + getId() + "\">Show Folders</a>");
			// search (submenu screen)
			out.println("<a href=\"" + url + "?" + cntstr + ACTION + "=" + DIALOG2
					+ "&amp;" + FICT + "=" + getId() + "\">Search notes</a>");
			out.println("</p>");
			out.println("</card>");
			out.println("</wml>");
		} else if (action.equals(DIALOG1)) {
			out.println(getWmlFolders(url, config, cfg));
		} else if (action.equals(DIALOG2)) {
			out.println(getWmlSearchDialog(url, config, cfg));
		} else if (action.equals(CHANGEFOLDER)) {
			out.println(getWmlDirectory(url, config, cfg, decode(getFromQuery(
					query, FOLDER + "=")), getFromQuery(query, PAGE + "=")));
		} else if (action.equals(NOTE)) {
			out.println(getWmlNote(url, config, cfg, decode(getFromQuery(query,
					FOLDER + "=")), getFromQuery(query, ID + "="), getFromQuery(
					query, PAGE + "=")));
		} else if (action.equals(SEARCHNOTES)) {
			out.println(getWmlSearch(url, config, cfg, request,
					getFromQuery(query, PAGE + "=")));
		} // if
		out.flush();
		out.close();
	} // wmlClient

	private String getWmlFolders(String baseurl, String config, Hashtable cfg) {
		int i = 0;
		String cntstr = "";
		StringBuffer buf = new StringBuffer("");
		Vector vec = getFoldersVector(cfg);
		if (getInitParameter(CONFIG) == null) {
			cntstr = CONFIG + "=" + config + "&amp;";
		} // if
		// ----------------------------------------------------------------------
		buf.append("<wml>\n");
		// title
		buf.append("<card id=\"subnote1\" title=\"" + cfg.get(TITLE)
				+ "/Folders\">\n");
		// [Ok] button
		buf.append("<do type=\"accept\" label=\"Ok\">\n");
		buf.append("<go href=\"" + baseurl + "?" + cntstr + ACTION + "="
				+ CHANGEFOLDER + "&amp;" + FOLDER + "=" + URLEncoder.encode(DEFAULT)
				+ "&amp;" + FICT + "=" + getId() + "\"/>\n");
		buf.append("</do>\n");
		buf.append("<do type=\"prev\">\n");
		buf.append("<prev/>\n");
		buf.append("</do>\n");
		buf.append("<p mode=\"nowrap\">\n");
		// folders (submenu screen)
		buf.append("<a href=\"" + baseurl + "?" + cntstr + ACTION + "="
				+ CHANGEFOLDER + "&amp;" + FOLDER + "=" + URLEncoder.encode(DEFAULT)
				+ "&amp;" + FICT + "=" + getId() + "\">" + DEFAULT + "</a>");
		for (; i < vec.size() && buf.length() < MAX_WML; i = i + 2) {
			buf.append("<a href=\"" + baseurl + "?" + cntstr + ACTION + "="
					+ CHANGEFOLDER + "&amp;" + FOLDER + "="
					+ URLEncoder.encode((String) vec.elementAt(i)) + "&amp;" + FICT
					+ "=" + getId() + "\">" + prepareMsg((String) vec.elementAt(i + 1)) + "</a>");
		} // for
		buf.append("</p>\n");
		buf.append("</card>\n");
		buf.append("</wml>\n");
		return buf.toString();
	} // getWmlFolders

	private String getWmlSearchDialog(String baseurl, String config,
			Hashtable cfg) {
		String cntstr = "";
		StringBuffer buf = new StringBuffer("");
		if (getInitParameter(CONFIG) == null) {
			cntstr = CONFIG + "=" + config + "&amp;";
		} // if
		// ----------------------------------------------------------------------
		buf.append("<wml>\n");
		// title
		buf.append("<card id=\"subnote2\" title=\"" + cfg.get(TITLE)
				+ "/Search\">\n");
		// [Search]
		buf.append("<do type=\"accept\" label=\"Search\">\n");
		buf.append("<go href=\"" + baseurl + "?" + cntstr + ACTION + "="
				+ SEARCHNOTES + "&amp;" + FICT + "=" + getId() + "\" method=\"post\">\n");
		buf.append("<postfield name=\"" + SEARCH + "\" value=\"$(sWhat)\"/>\n");
		buf.append("</go>\n");
		buf.append("</do>\n");
		buf.append("<do type=\"prev\">\n");
		buf.append("<prev/>\n");
		buf.append("</do>\n");
		buf.append("<p>\n");
		buf.append("Search:<input type=\"text\" name=\"sWhat\" emptyok=\"false\"/>\n");
		buf.append("</p>\n");
		buf.append("</card>\n");
		buf.append("</wml>\n");
		return buf.toString();
	} // getWmlSearchDialog

	private String getWmlDirectory(String baseurl, String config, Hashtable cfg,
			String folder, String pg) {
		int i = 0;
		boolean flag = false;
		String cntstr = "";
		StringBuffer buf = new StringBuffer(""), tmp = new StringBuffer();
		Vector vec = getNotes(cfg, folder);
		int page = 1;
		if (getInitParameter(CONFIG) == null) {
			cntstr = CONFIG + "=" + config + "&amp;";
		} // if
		if (pg.length() > 0) {
			try {
				page = Integer.parseInt(pg);
				if (page <= 0) {
					page = 1;
				} // if
			} catch (Exception exc) {
				page = 1;
			} // try
		} // if
		buf.append("<wml>\n");
		// title
		buf.append("<card id=\"subnote3\" title=\"" + getFolderForTitle(cfg, folder)
				+ "\">\n");
		tmp.append("<do type=\"prev\">\n");
		tmp.append("<prev/>\n");
		tmp.append("</do>\n");
		tmp.append("<p>\n");
		if (vec.size() == 0) {
			tmp.append("Folder is empty\n");
		} else if ((3 * (page - 1)) >= vec.size()) {
			tmp.append("No more messages\n");
		} else {
			flag = true;
			String header, moment, idFolder;
			i = 3 * (page - 1);
			while (i < vec.size() && tmp.length() < MAX_WML) {
				header = (String) vec.elementAt(i);
				moment = (String) vec.elementAt(i + 1);
				idFolder = ((String) vec.elementAt(i + 2)).substring(1);
				int find = idFolder.indexOf("_");
				tmp.append("<a href=\"" + baseurl + "?" + cntstr + ACTION + "="
						+ NOTE + "&amp;" + FOLDER + "="
						+ (URLEncoder.encode(idFolder.substring(find + 1))) + "&amp;" + ID
						+ "=" + idFolder.substring(0, find) + "&amp;" + FICT + "=" + getId()
						+ "\">");
				tmp.append(replaceDollar(header) + NEWLINE);
				tmp.append(" Date:");
				tmp.append(shortDate(new Date(Long.parseLong(moment))));
				tmp.append("</a>\n");
				i = i + 3;
				++page;
			} // while
			if (i >= vec.size()) {
				flag = false;
			} // if
		} // if
		tmp.append("</p>\n");
		tmp.append("</card>\n");
		tmp.append("</wml>\n");
		// put [accept] button
		if (flag) {
			buf.append("<do type=\"accept\" label=\"Next\">\n");
			buf.append("<go href=\"" + baseurl + "?" + cntstr + ACTION + "="
					+ CHANGEFOLDER + "&amp;" + FOLDER + "=" + URLEncoder.encode(folder)
					+ "&amp;" + PAGE + "=" + page + "&amp;" + FICT + "=" + getId()
					+ "\"/>\n");
		} else {
			buf.append("<do type=\"accept\" label=\"Ok\">\n");
			buf.append("<prev/>\n");
		} // if
		buf.append("</do>\n");
		buf.append(tmp.toString());
		return buf.toString();
	} // getWmlDirectory

	private String getWmlNote(String baseurl, String config, Hashtable cfg,
			String folder, String id, String pg) {
		String cntstr = "";
		StringBuffer buf = new StringBuffer(""), tmp = new StringBuffer("");
		String note = getNote(cfg, folder, id);
		boolean flag = false;
		int page = 1;
		if (getInitParameter(CONFIG) == null) {
			cntstr = CONFIG + "=" + config + "&amp;";
		} // if
		if (pg.length() > 0) {
			try {
				page = Integer.parseInt(pg);
				if (page <= 0) {
					page = 1;
				} // if
			} catch (Exception exc) {
				page = 1;
			} // try
		} // if
		if (note.length() > page) {
			note = note.substring(page - 1);
		} // if
		buf.append("<wml>\n");
		buf.append("<card id=\"subnote4\" title=\"" + getFolderForTitle(cfg, folder)
				+ "\">\n");
		tmp.append("<do type=\"prev\">\n");
		tmp.append("<prev/>\n");
		tmp.append("</do>\n");
		tmp.append("<p>\n");
		if (note.length() <= MAX_WML) {
			tmp.append(replaceDollar(prepareMsg(note)));
		} else {
			flag = true;
			tmp.append(replaceDollar(prepareMsg(note.substring(0, MAX_WML))));
			page += MAX_WML;
		} // if
		tmp.append("</p>\n");
		tmp.append("</card>\n");
		tmp.append("</wml>\n");
		// put [accept] button
		if (flag) {
			buf.append("<do type=\"accept\" label=\"Next\">\n");
			buf.append("<go href=\"" + baseurl + "?" + cntstr + ACTION + "=" + NOTE
					+ "&amp;" + ID + "=" + id + "&amp;" + FOLDER + "="
					+ URLEncoder.encode(folder) + "&amp;" + PAGE + "=" + page + "&amp;"
					+ FICT + "=" + getId() + "\"/>\n");
		} else {
			buf.append("<do type=\"accept\" label=\"Ok\">\n");
			buf.append("<prev/>\n");
		} // if
		buf.append("</do>\n");
		buf.append(tmp.toString());
		return buf.toString();
	} // getWmlNote

	private String getWmlSearch(String baseurl, String config, Hashtable cfg,
			HttpServletRequest request, String pg) {
		String cntstr = "";
		StringBuffer buf = new StringBuffer(""), tmp = new StringBuffer("");
		String encoding = (String) cfg.get(ENCODING);
		String search = decodeString(request.getParameter(SEARCH),
				request.getCharacterEncoding(), encoding).trim();
		boolean flag = false;
		Vector vec = null;
		int where = 0, page;
		if (getInitParameter(CONFIG) == null) {
			cntstr = CONFIG + "=" + config + "&amp;";
		} // if
		if (pg.length() == 0) {
			page = 1;
		} else {
			try {
				page = Integer.parseInt(pg);
				if (page <= 0) {
					page = 1;
				} // if
			} catch (Exception exc) {
				page = 1;
			} // try
		} // if
		if (search.length() > 0) {
			vec = getSearchVector(cfg, search);
			if (vec.size() == 0) {
				flag = false;
			} else if ((3 * (page - 1)) >= vec.size()) {
				flag = false;
			} else {
				flag = true;
			} // if
		} // if
		if (flag == false) {
			buf.append("<wml>\n");
			// title
			buf.append("<card id=\"subnote5\" title=\"Search notes\">\n");
			buf.append("<do type=\"prev\">\n");
			buf.append("<prev/>\n");
			buf.append("</do>\n");
			buf.append("<p>found no documents matching your query</p>\n");
			buf.append("</card>\n");
			buf.append("</wml>\n");
			return buf.toString();
		} // if
		flag = true;
		buf.append("<wml>\n");
		// title
		buf.append("<card id=\"subnote5\" title=\"Search notes\">\n");
		tmp.append("<do type=\"prev\">\n");
		tmp.append("<prev/>\n");
		tmp.append("</do>\n");
		tmp.append("<p>\n");
		String header, moment, idFolder;
		where = 3 * (page - 1);
		while (where < vec.size() && tmp.length() < MAX_WML) {
			header = (String) vec.elementAt(where);
			moment = (String) vec.elementAt(where + 1);
			idFolder = ((String) vec.elementAt(where + 2)).substring(1);
			int find = idFolder.indexOf("_");
			tmp.append("<a href=\"" + baseurl + "?" + cntstr + ACTION + "=" + NOTE
					+ "&amp;" + FOLDER + "=" + (URLEncoder.encode(idFolder.substring(find + 1)))
					+ "&amp;" + ID + "=" + idFolder.substring(0, find) + "&amp;" + FICT + "="
					+ getId() + "\">");
			tmp.append(replaceDollar(header) + NEWLINE);
			tmp.append(" Date:");
			tmp.append(shortDate(new Date(Long.parseLong(moment))));
			tmp.append("</a>\n");
			where = where + 3;
			++page;
		} // while
		if (where >= vec.size()) {
			flag = false;
		} // if
		tmp.append("</p>\n");
		tmp.append("</card>\n");
		tmp.append("</wml>\n");
		// put [accept] button
		if (flag) {
			buf.append("<do type=\"accept\" label=\"Next\">\n");
			buf.append("<go href=\"" + baseurl + "?" + cntstr + ACTION + "="
					+ SEARCHNOTES + "&amp;" + PAGE + "=" + page + "&amp;" + FICT + "="
					+ getId() + "\" method=\"post\">\n");
			buf.append("<postfield name=\"" + SEARCH + "\" value=\"" + prepareMsg(search)
					+ "\"/>\n");
			buf.append("</go>\n");
			// either "</do>" will be next
		} else {
			// or the "ok" button
			buf.append("<do type=\"accept\" label=\"Ok\">\n");
			buf.append("<prev/>\n");
		} // if
		buf.append("</do>\n");
		buf.append(tmp.toString());
		return buf.toString();
	} // getWmlSearch

	private void htmlClient(String baseurl, String query,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		int f;
		String action, config = "";
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		// 1. get parameters
		if ((config = getInitParameter(CONFIG)) == null) {
			config = getFromQuery(query, CONFIG + "=");
			if (config.length() == 0) {
				config = query;
			} // if
			// a configuration named in the query stays inside the webapp
			if (!isInsideBase(context.getRealPath("/"), new File(config))) {
				config = "";
			} // if
		} // if
		// 2. get action
		action = getFromQuery(query, ACTION + "=");
		if (action.length() == 0) {
			if ((action = request.getParameter(ACTION)) == null) {
				action = GET;
			} // if
		} // if
		final Hashtable cfg = getConfig(config);
		// a notepad that may not be modified only shows its notes
		if (!((String) cfg.get(MODIFY)).equals("1")
				&& (action.equals(MKDIR) || action.equals(DELETEFOLDER)
						|| action.equals(RENAME) || action.equals(CREATENOTE)
						|| action.equals(DELETENOTES) || action.equals(DELETENOTE))) {
			action = GET;
		} // if
		if (!checkPersistence(cfg)) {
			out.println("<html>");
			out
					.println("<br>Check out persistence settings. Wrong configuration file");
			out.println("</html>");
			out.flush();
			out.close();
			return;
		} // if
		if ((f = loadJDBC(cfg)) != 0) {
			out.println("<html>");
			if (f == 1) {
				out.println("<br>Could not load JDBC driver");
			} else if (f == 2) {
				out.println("<br>Could not find datasource");
			} else {
				out.println("<br>Could not connect to database");
			} // if
			out.println("</html>");
		} else {
			String encoding = (String) cfg.get(ENCODING);
			if (action.equals(GET)) {
				out.println(showHtmlData(baseurl, config, cfg, DEFAULT, null, null));
			} else if (action.equals(DIALOG1)) {
				out.println(htmlDialog(cfg, MKDIR, "New folder", ""));
			} else if (action.equals(DIALOG2)) {
				out.println(htmlDialog(cfg, RENAME, "Rename folder", request
						.getParameter(FOLDER)));
			} else if (action.equals(MKDIR)) {
				out.println(createFolder(baseurl, config, cfg, decodeString(request
						.getParameter(NEWVALUE), request.getCharacterEncoding(),
						encoding)));
			} else if (action.equals(DELETEFOLDER)) {
				out.println(deleteFolder(baseurl, config, cfg, decodeString(request
						.getParameter(FOLDER), request.getCharacterEncoding(), encoding)));
			} else if (action.equals(RENAME)) {
				out.println(renameFolder(baseurl, config, cfg, decodeString(request
						.getParameter(FOLDER), request.getCharacterEncoding(), encoding),
						decodeString(request.getParameter(NEWVALUE), request
								.getCharacterEncoding(), encoding)));
			} else if (action.equals(CHANGEFOLDER)) {
				out.println(showHtmlData(baseurl, config, cfg, decodeString(request
						.getParameter(FOLDER), request.getCharacterEncoding(), encoding),
						null, null));
			} else if (action.equals(ADDNOTE)) {
				out.println(addNoteDialog(baseurl, config, cfg, decodeString(request
						.getParameter(FOLDER), request.getCharacterEncoding(), encoding),
						null));
			} else if (action.equals(CREATENOTE)) {
				out.println(createNote(baseurl, config, cfg, decodeString(request
						.getParameter(NOTE), request.getCharacterEncoding(), encoding),
						decodeString(request.getParameter(FOLDER), request
								.getCharacterEncoding(), encoding), request
								.getParameter(NEWVALUE)));
			} else if (action.equals(DELETENOTES)) {
				out.println(deleteNotes(baseurl, config, cfg, request));
			} else if (action.equals(EDITNOTE)) {
				out.println(addNoteDialog(baseurl, config, cfg, decodeString(request
						.getParameter(NEWVALUE1), request.getCharacterEncoding(), encoding),
						decodeString(request.getParameter(NEWVALUE), request
								.getCharacterEncoding(), encoding)));
			} else if (action.equals(DELETENOTE)) {
				out.println(deleteNote(baseurl, config, cfg, decodeString(request
						.getParameter(FOLDER), request.getCharacterEncoding(), encoding),
						decodeString(request.getParameter(NEWVALUE), request
								.getCharacterEncoding(), encoding)));
			} else if (action.equals(SEARCHNOTES)) {
				out.println(searchNotes(baseurl, config, cfg, request));
			} else {
				out.println(showHtmlData(baseurl, config, cfg, DEFAULT, null, null));
			} // if
		} // if
		out.flush();
		out.close();
	} // htmlClient

	private String showHtmlData(String baseurl, String config, Hashtable cfg,
			String folder, Vector vec, String srch) {
		StringBuffer buf = new StringBuffer("");
		String font = getFont(cfg), font1 = getFontTable(cfg);
		String base = (String) cfg.get(BASE), head = (String) cfg.get(HEAD), modify = (String) cfg
				.get(MODIFY), title = (String) cfg.get(TITLE);
		boolean flag = modify.equals("1");
		int i = 0, j = 0;
		buf.append("<html>\n");
		buf.append("<head>\n");
		buf.append("<title>" + title + "</title>\n");
		buf.append("</head>\n");
		buf.append("<body bgcolor=\"" + cfg.get(BGCOLOR) + "\">\n");
		buf.append(font + NEWLINE);
		// special java script
		buf.append(getJavaScript(baseurl, cfg, config));
		// specific style to list notes, styles
		buf.append(getStyle(cfg));
		// if there is a file with specific head
		if (head != null) {
			buf.append(readTextFile(head, false) + NEWLINE);
		} // if
		buf.append("<center><h1>" + title + "</h1></center>\n");
		buf.append("<table width=\"100%\" border=0 cellspacing=0>\n");
		// the following form is used only for main page
		buf.append("<form method=\"post\" action=\"" + baseurl + "?" + config
				+ "\">\n");
		// hidden fields: "ctn" and private parameters "nwvl", "nwvl1"
		buf
				.append("<input type=hidden name=\"" + ACTION
						+ "\">\n<input type=hidden name=\"" + NEWVALUE + "\">\n");
		buf.append("<input type=hidden name=\"" + NEWVALUE1 + "\">\n");
		// ============ first row starts =========================================
		// put 'new folder' button with all fields centered under the title
		buf.append("<tr><td nowrap>" + font1 + "<table width=\"100%\""
				+ " cellspacing=0 cellpadding=0><tr bgcolor=\"" + cfg
				.get(TABLEBGCOLOR) + "\">\n");
		buf.append("<td nowrap align=left width=\"10%\">" + font1
				+ "<big>&nbsp;Folder:</big></font></td>\n");
		buf.append("<td nowrap align=left width=\"65%\">" + font1 + NEWLINE);
		buf.append(getFolders(cfg, folder) + "&nbsp;");
		// show button
		buf
				.append("<input type=\"button\" value=\"Change\" title=\"Change folder\" onClick=\"f3();\">&nbsp;\n");
		// if application could be modified
		// then show few other buttons
		if (flag) {
			// delete button
			buf
					.append("<input type=\"button\" value=\"Delete\" title=\"Delete folder\" onClick=\"f2();\">&nbsp;\n");
			// rename button
			buf
					.append("<input type=\"button\" value=\"Rename\" title=\"Rename folder\" onclick=\"f4();\">&nbsp;\n");
		} // if
		buf.append("</font></td>\n");
		// next table colmun
		buf.append("<td nowrap align=right width=\"25%\">" + font1);
		// similar as above
		if (flag) {
			// the following button calls function f1()
			buf
					.append("<input type=\"button\" value=\"Create new\" title=\"Create new folder\" onClick=\"f1();\">");
		} // if
		buf.append("&nbsp;</font></td>\n");
		buf.append("</tr></table></font></td></tr>\n");
		// =========== end of first row ========================================
		// next row - table of notes with check boxes
		buf.append("<tr><td colspan=3>" + font1);
		// table definition with color definition and first row with
		// "Delete marked" button in the last column
		buf.append("<table border=1 width=\"100%\" cellspacing=0>\n");
		buf.append("<tr bgcolor=\"" + cfg.get(TABLEBGCOLOR) + "\">\n");
		// first column
		buf.append("<th width=\"35%\">" + font1 + "Note header</font></th>");
		// second and 3-rd columns
		buf.append("<th width=\"20%\">" + font1 + "Folder</font></th>");
		buf.append("<th width=\"25%\">" + font1 + "Last time modified</font></th>");
		// the last column
		buf
				.append("<th width=\"20%\" align=right>"
						+ font1
						+ "<input type=\"button\" value=\"Delete marked\" onClick=\"f7();\""
						+ " title=\"Delete selected notes\">&nbsp;</font></th>");
		buf.append("</tr>\n");
		// write a first limited set of notes
		// or a list returned from search procedures
		final Vector vnotes;
		if (vec == null) {
			vnotes = getNotes(cfg, folder);
		} else {
			vnotes = vec;
		} // if
		if (vnotes.size() != 0) {
			String header, moment, key, idFolder, color;
			do {
				if (i >= vnotes.size()) {
					break;
				} // if
				header = (String) vnotes.elementAt(i);
				moment = (String) vnotes.elementAt(i + 1);
				key = (String) vnotes.elementAt(i + 2);
				idFolder = key.substring(1);
				j = idFolder.indexOf("_");
				if (((i + 1) % 2) != 0) {
					color = (String) cfg.get(ODDROWCOLOR);
				} else {
					color = (String) cfg.get(EVENROWCOLOR);
				} // if
				buf.append("<tr bgcolor=\"" + color + "\">");
				// the first column is a link that opens the note
				buf.append("<td width=\"35%\" nowrap>" + font1
						+ "<a href=\"javascript:f8('" + prepareScript(idFolder.substring(0, j))
						+ "','" + prepareScript(idFolder.substring(j + 1))
						+ "');\" title=\"Show note\">" + header + "</a>"
						+ "</font></td>");
				// in case of the main menu is called
				if (vec == null) {
					// show folder name where note is located
					buf.append("<td width=\"20%\" nowrap>" + font1
							+ getFolderForTitle(cfg, folder) + "</font></td>");
				} else if (base == null) {
					// for JDBC storage the note keeps the folder id; look up its name
					if (idFolder.substring(j + 1).equals(DEFAULT)) {
						buf.append("<td width=\"20%\" nowrap>" + font1 + DEFAULT
								+ "</font></td>");
					} else {
						buf.append("<td width=\"20%\" nowrap>"
								+ font1
								+ getFolderForTitle(cfg, idFolder.substring(j + 1)) + "</font></td>");
					} // if
				} else {
					// same thing but here we could collect folder name of the note
					buf.append("<td width=\"20%\" nowrap>" + font1
							+ getFolderForTitle(cfg, idFolder.substring(j + 1)) + "</font></td>");
				} // if
				// next column contains date when the (note) message
				// was modified
				buf.append("<td width=\"25%\" nowrap>"
						+ font1
						+ shortDate(new Date(Long.parseLong(moment)))
						+ "</font></td>");
				// and the last column contains checkbox named with the message
				// identifier (it is used to delete marked notes)
				buf.append("<td width=\"20%\" align=center nowrap>" + font1
						+ "<input type=checkbox name=\"" + prepareMsg(key) + "\">"
						+ "</font></td>");
				// end the row
				buf.append("</tr>\n");
				// go to the next set
				i = i + 3;
				// next row will be written when
				// i < 9
			} while (i < 9); // do
		} else {
			buf
					.append("<tr><td colspan=4 align=center>" + font1
							+ "Empty</font></td></tr>\n");
		} // if
		buf.append("</table>"); // table
		buf.append("</td></tr>\n");
		// end table //////////////////////////////////////////////////////////////
		// start next row
		buf.append("<tr><td nowrap>" + font1 + "<table width=\"100%\""
				+ " cellspacing=0 cellpadding=3><tr bgcolor=\"" + cfg
				.get(TABLEBGCOLOR) + "\">\n");
		buf.append("<td nowrap align=center width=\"50%\">" + font1);
		// add note button
		if (flag) {
			buf
					.append("<input type=\"button\" value=\"Add note\" title=\"Add new note\" onClick=\"f5();\">");
		} else {
			buf.append("&nbsp;");
		} // if
		buf.append("</font></td>\n");
		// next table column - search dialog
		buf.append("<td nowrap align=right width=\"50%\">" + font1);
		buf.append("<input type=\"text\" name=\"" + SEARCH + "\"");
		if (srch != null) {
			buf.append(" value=\"" + prepareMsg(srch) + "\"");
		} // if
		buf
				.append(">&nbsp;<input type=\"button\" value=\"Search\" title=\"Search notes\" onClick=\"f6();\">&nbsp;</font></td>\n");
		buf.append("</tr></table></font></td></tr>\n");
		buf.append("</form></table>\n");
		buf.append("<br><br>" + CPR + " " + VERSION + NEWLINE);
		buf.append("</font></body>\n");
		buf.append("</html>\n");
		return buf.toString();
	} // showHtmlData

	private String htmlDialog(Hashtable cfg, String action, String label,
			String value) {
		StringBuffer buf = new StringBuffer("");
		String font = getFont(cfg);
		buf.append("<html>");
		buf.append("<head>\n");
		buf.append("<title>" + label + "</title>\n");
		buf.append("</head>\n");
		// specific dialog ...
		buf.append("<body bgcolor=\"" + cfg.get(BGCOLOR)
				+ "\" onLoad=\"f3();\">");
		buf.append("<script langiuage=\"JavaScript\">\n");
		buf.append("function f1() {\n");
		buf.append("s=document.forms[0]." + NEWVALUE + ".value;\n");
		buf.append("if (s!='') {\n");
		buf.append("opener.document.forms[0]." + NEWVALUE + ".value=s;\n");
		buf.append("opener.document.forms[0]." + ACTION + ".value='" + action
				+ "';\n");
		buf.append("opener.document.forms[0].submit();\n");
		buf.append("window.close();\n");
		buf.append("} }\n");
		buf.append("function f2() { window.close(); }\n");
		buf.append("function f3() { document.forms[0]." + NEWVALUE + ".focus(); }\n");
		buf.append("</script>");
		// specific dialog body
		buf.append(font + NEWLINE);
		buf.append("<form>\n");
		buf.append("<table border=\"0\" width=\"100%\">\n");
		buf.append("<tr><td colspan=2>" + font + "&nbsp;</font></td></tr>");
		buf.append("<tr><td nowrap align=left>" + font + label
				+ "</font></td>\n");
		buf.append("<td nowrap align=left>" + font + "<input type=text name=\""
				+ NEWVALUE + "\"></font></td></tr>\n");
		buf.append("<tr><td colspan=2>" + font + "&nbsp;</font></td></tr>");
		buf.append("<tr><td colspan=2>" + font + "&nbsp;</font></td></tr>");
		buf.append("<tr><td nowrap align=left>" + font + "&nbsp;</font></td>");
		buf.append("<td nowrap align=left>" + font
				+ "<input type=\"button\" value=\"  Ok  \" onclick=\"f1();\">");
		buf
				.append("&nbsp;<input type=\"button\" value=\"Cancel\" onClick=\"f2();\">"
						+ "</font></td></tr>\n");
		buf.append("</table></form>\n");
		buf.append("</font></body>");
		buf.append("</html>\n");
		return buf.toString();
	} // htmlDialog

	private String addNoteDialog(String baseurl, String config, Hashtable cfg,
			String folder, String note) {
		StringBuffer buf = new StringBuffer("");
		String font = getFont(cfg);
		String head = (String) cfg.get(HEAD);
		buf.append("<html>\n");
		buf.append("<head>\n");
		buf.append("<title>" + cfg.get(TITLE) + "</title>\n");
		buf.append("</head>\n");
		// add some specific java scripts
		buf.append("<body bgcolor=\"" + cfg.get(BGCOLOR)
				+ "\" onLoad=\"f3();\">\n");
		buf.append("<script language=\"JavaScript\">\n");
		// write here back information
		buf.append("function f1()\n");
		buf.append("{ if (document.forms[0]." + NOTE + ".value!='') {\n");
		buf.append("  document.forms[0]." + ACTION + ".value='" + CREATENOTE + "';\n");
		buf.append("  document.forms[0].submit(); } }\n");
		// or cancel
		buf.append("function f2()\n");
		buf.append("{ history.go(-1); }\n");
		// put cursor into the "note" field
		buf.append("function f3()\n");
		buf.append("{ document.forms[0]." + NOTE + ".focus(); }\n");
		// for existente entry only - delete note
		if (note != null) {
			buf.append("function f4()\n");
			buf.append("{  document.forms[0]." + ACTION + ".value='" + DELETENOTE
					+ "';\n");
			buf.append("   document.forms[0].submit(); }\n");
		} // if
		buf.append("</script>\n");
		// specific style
		buf.append(getStyle(cfg));
		// if there is a file with specific head, read and paste
		// any content will be inserted before the font definition
		if (head != null) {
			buf.append(readTextFile(head, false) + NEWLINE);
		} // if
		// specific dialog body
		buf.append(font + NEWLINE);
		buf.append("<form method=\"post\" action=\"" + baseurl + "?" + config
				+ "\">\n");
		// insert here hidden value for the folder
		buf.append("<input type=\"hidden\" name=\"" + FOLDER + "\" value=\""
				+ prepareMsg(folder) + "\">\n");
		if (note != null) {
			buf.append("<input type=\"hidden\" name=\"" + NEWVALUE + "\" value=\""
					+ prepareMsg(note) + "\">\n");
		} // if
		// "ctn" should be added as hidden field. generated by ourself
		buf.append("<input type=\"hidden\" name=\"" + ACTION + "\" value=\"\">\n");
		// add centered textarea with existing note or leave it empty
		buf.append("<center>\n");
		buf.append("<table border=0 width=\"100%\">\n");
		buf.append("<tr><td nowrap align=center>" + font);
		buf.append("<textarea name=\"" + NOTE + "\" cols=50 rows=20>\n");
		if (note != null) {
			buf.append(prepareMsg(getNote(cfg, folder, note)));
		} // if
		buf.append("</textarea>\n");
		buf.append("</font></td></tr>\n");
		buf.append("<tr><td nowrap align=center>" + font);
		// for existing only
		if (note != null) {
			buf
					.append("<input type=\"button\" value=\"Delete\" onClick=\"f4();\">&nbsp;\n");
		} // if
		// first button saves a message
		buf
				.append("<input type=\"button\" value=\" Save \" title=\"Save note\" onClick=\"f1();\">&nbsp;\n");
		// and second one just return without any action
		buf
				.append("<input type=\"button\" value=\" Back \" title=\"Close\" onClick=\"f2();\">");
		buf.append("</font></td></tr>\n");
		buf.append("</table>\n");
		buf.append("</center>\n");
		buf.append("<br><br>" + CPR + " " + VERSION + NEWLINE);
		buf.append("</form>\n");
		buf.append("</font></body>\n");
		buf.append("</html>\n");
		return buf.toString();
	} // addNoteDialog

	private String createFolder(String baseurl, String config, Hashtable cfg,
			String folder) {
		// 1. create the folder
		String base = (String) cfg.get(BASE);
		boolean flag = false;
		if (folder.length() > 0 && !folder.equals(DEFAULT)) {
			if (base == null) {
				final Connection conn = getConnection(cfg);
				boolean another = false;
				String id = getId();
				if (conn != null) {
					try {
						PreparedStatement pstmt = conn.prepareStatement("select Id from "
								+ cfg.get(TABLE1) + " where Msg=?");
						if (pstmt != null) {
							pstmt.setString(1, folder);
							ResultSet rs = pstmt.executeQuery();
							if (rs != null) {
								if (rs.next()) {
									if (rs.getString(1) != null && !rs.wasNull()) {
										another = true;
									} // if
								} // if
								rs.close();
							} // if
							pstmt.close();
							if (!another) {
								pstmt = conn.prepareStatement("insert into "
										+ cfg.get(TABLE1)
										+ " (Id,Msg) values (?,?)");
								if (pstmt != null) {
									pstmt.setString(1, id);
									pstmt.setString(2, folder);
									if (pstmt.executeUpdate() > 0) {
										flag = true;
										// the new folder is shown by its id
										folder = id;
									} // if
									pstmt.close();
								} // if
							} // if
						} // if
						conn.close();
					} catch (Exception exc) {
					} // try
				} // if
			} else {
				// create new directory inside the base directory
				try {
					synchronized (locks.get(base)) {
						File file = new File(base, folder);
						if (isInsideBase(base, file)) {
							file.mkdir();
							flag = true;
						} // if
					} // synchronized
				} catch (Exception exc) {
					flag = false;
				} // try
			} // if
		} // if
		// 2. display template with new directory
		return showHtmlData(baseurl, config, cfg, flag ? folder : DEFAULT, null,
				null);
	} // createFolder

	private String deleteNotes(String baseurl, String config, Hashtable cfg,
			HttpServletRequest request) {
		String folder = DEFAULT, param, value;
		int find;
		// find all parameters starting with "_" character
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			param = (String) names.nextElement();
			if (param.startsWith("_")) {
				value = param.substring(1);
				if ((find = value.indexOf("_")) > 0) {
					param = value.substring(find + 1);
					// delete note id + folder
					deleteNote(cfg, value.substring(0, find), param);
					// remember the folder to show afterwards
					if (!param.equals(folder)) {
						folder = param;
					} // if
				} // if
			} // if
		} // while
		return showHtmlData(baseurl, config, cfg, folder, null, null);
	} // deleteNotes

	private String deleteNote(String baseurl, String config, Hashtable cfg,
			String folder, String value) {
		deleteNote(cfg, value, folder);
		return showHtmlData(baseurl, config, cfg, folder, null, null);
	} // deleteNote

	private void deleteNote(Hashtable cfg, String id, String folder) {
		String base = (String) cfg.get(BASE);
		if (base == null) {
			final Connection conn = getConnection(cfg);
			if (conn != null) {
				try {
					PreparedStatement pstmt = conn.prepareStatement("delete from "
							+ cfg.get(TABLE2) + " where Id=?");
					if (pstmt != null) {
						pstmt.setString(1, id);
						pstmt.executeUpdate();
						pstmt.close();
					} // if
					conn.close();
				} catch (Exception exc) {
				} // try
			} // if
		} else {
			String filename;
			if (folder.equals(DEFAULT)) {
				filename = base + id;
			} else {
				filename = base + folder + SEPARATOR + id;
			} // if
			try {
				File file = new File(filename);
				if (isInsideBase(base, file)) {
					file.delete();
				} // if
			} catch (Exception exc) {
			} // try
		} // if
	} // deleteNote

	private String deleteFolder(String baseurl, String config, Hashtable cfg,
			String folder) {
		String base = (String) cfg.get(BASE);
		if (folder.length() > 0 && !folder.equals(DEFAULT)) {
			if (base == null) {
				final Connection conn = getConnection(cfg);
				try {
					if (conn != null) {
						PreparedStatement notesStmt = conn.prepareStatement("delete from "
								+ cfg.get(TABLE2) + " where Id1=?");
						if (notesStmt != null) {
							notesStmt.setString(1, folder);
						} // if
						PreparedStatement folderStmt = conn.prepareStatement("delete from "
								+ cfg.get(TABLE1) + " where Id=?");
						if (folderStmt != null) {
							folderStmt.setString(1, folder);
						} // if
						if (notesStmt != null && folderStmt != null) {
							conn.setAutoCommit(false);
							notesStmt.executeUpdate();
							folderStmt.executeUpdate();
							conn.commit();
						} // if
						if (notesStmt != null) {
							notesStmt.close();
						} // if
						if (folderStmt != null) {
							folderStmt.close();
						} // if
						conn.close();
					} // if
				} catch (Exception exc) {
				} // try
			} else {
				// delete this directory
				try {
					File file = new File(base, folder);
					// get array of files
					String[] arr = file.list();
					if (arr != null && isInsideBase(base, file)) {
						synchronized (locks.get(base)) {
							// delete all files
							for (int i = 0; i < arr.length; i++) {
								file = new File(base + folder, arr[i]);
								// ignore any errors
								file.delete();
							} // for
							file = new File(base, folder);
							file.delete();
						} // synchronized
					} // if
				} catch (Exception exc) {
				} // try
			} // if
		} // if
		return showHtmlData(baseurl, config, cfg, DEFAULT, null, null);
	} // deleteFolder

	private Vector getSearchVector(Hashtable cfg, String srch) {
		String base = (String) cfg.get(BASE);
		Vector vec = new Vector();
		String order = (String) cfg.get(SORT);
		if (srch.length() > 0) {
			if (base == null) {
				final Connection conn = getConnection(cfg);
				if (conn != null) {
					try {
						String sql = "select Id1,Id,Moment,Msg from "
								+ cfg.get(TABLE2)
								+ " where Msg like ? or Msg like ? order by ";
						if (order.equals("1")) {
							sql = sql + "3 DESC";
						} else {
							sql = sql + "4";
						} // if
						PreparedStatement pstmt = conn.prepareStatement(sql);
						if (pstmt != null) {
							// notes containing the search string
							pstmt.setString(1, "%" + srch + "%");
							// same with the '*' wildcard
							pstmt.setString(2, srch + "*");
							// execute it
							ResultSet rs = pstmt.executeQuery();
							if (rs != null) {
								while (rs.next()) {
									vec.addElement(getTitleName(rs.getString(4)));
									vec.addElement(rs.getString(3));
									vec.addElement("_" + rs.getString(2) + "_"
											+ rs.getString(1));
								} // while
								rs.close();
							} // if
							pstmt.close();
						} // if
						conn.close();
					} catch (Exception exc) {
					} // try
				} // if
			} else {
				// scan every directory - read every file
				scanDirectory(DEFAULT, base, srch, vec);
				int how = order.equals("1") ? 1 : 0;
				// sort the array
				sortComplexVector(vec, how);
			} // if
		} // if
		return vec;
	} // getSearchVector

	private String searchNotes(String baseurl, String config, Hashtable cfg,
			HttpServletRequest request) {
		String encoding = (String) cfg.get(ENCODING);
		String srch = decodeString(request.getParameter(SEARCH),
				request.getCharacterEncoding(), encoding).trim();
		if (srch.length() > 0) {
			return showHtmlData(baseurl, config, cfg, DEFAULT, getSearchVector(
					cfg, srch), srch);
		} // if
		return showHtmlData(baseurl, config, cfg, DEFAULT, null, null);
	} // searchNotes

	// scan every file in the directory, all subdirectories
	// to make search completely
	private void scanDirectory(String folder, String dir, String srch,
			Vector vec) {
		String[] arr = (new File(dir)).list();
		if (arr != null) {
			for (int i = 0; i < arr.length; i++) {
				File file = new File(dir, arr[i]);
				if (file.isDirectory()) {
					// another directory detected. start processing it ...
					scanDirectory(arr[i], dir + arr[i], srch, vec);
				} else {
					// check out this file
					checkFile(folder, file, srch, vec);
				} // if
			} // for i
		} // if
	} // scanDirectory

	private void checkFile(String folder, File file, String srch, Vector vec) {
		String line;
		// search in uppercase
		srch = srch.toUpperCase();
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			while ((line = in.readLine()) != null) {
				// check conditions
				if (line.toUpperCase().indexOf(srch) >= 0) {
					// match. save file parameters in the vector
					vec.addElement(getTitleName(getTitle(file)));
					vec.addElement("" + file.lastModified());
					vec.addElement("_" + file.getName() + "_" + folder);
					// no need to return any more
					break;
				} // if
			} // while
			// release resource
			in.close();
		} catch (Exception exc) {
		} // try
	} // checkFile

	private String renameFolder(String baseurl, String config, Hashtable cfg,
			String olddir, String newdir) {
		String base = (String) cfg.get(BASE);
		boolean flag = false, another = false;
		if (newdir.length() > 0 && !olddir.equals(DEFAULT) && !newdir.equals(DEFAULT)) {
			if (base == null) {
				final Connection conn = getConnection(cfg);
				if (conn != null) {
					try {
						PreparedStatement pstmt = conn.prepareStatement("select Id from "
								+ cfg.get(TABLE1) + " where Msg=?");
						if (pstmt != null) {
							pstmt.setString(1, newdir);
							ResultSet rs = pstmt.executeQuery();
							if (rs != null) {
								if (rs.next()) {
									if (rs.getString(1) != null && !rs.wasNull()) {
										another = true;
									} // if
								} // if
								rs.close();
							} // if
							pstmt.close();
						} // if
						if (!another) {
							pstmt = conn.prepareStatement("update "
									+ cfg.get(TABLE1) + " set Msg=? where Id=?");
							if (pstmt != null) {
								pstmt.setString(1, newdir);
								pstmt.setString(2, olddir);
								if (pstmt.executeUpdate() > 0) {
									flag = true;
									// the folder keeps its id
									newdir = olddir;
								} // if
								pstmt.close();
							} // if
						} // if
						conn.close();
					} catch (Exception exc) {
					} // try
				} // if
			} else {
				try {
					synchronized (locks.get(base)) {
						File file = new File(base, olddir), target = new File(base, newdir);
						if (isInsideBase(base, file) && isInsideBase(base, target)) {
							file.renameTo(target);
							flag = true;
						} // if
					} // synchronized
				} catch (Exception exc) {
					flag = false;
				} // try
			} // if
		} // if
		return showHtmlData(baseurl, config, cfg, flag ? newdir : DEFAULT, null,
				null);
	} // renameFolder

	private String createNote(String baseurl, String config, Hashtable cfg,
			String note, String folder, String id) {
		String base = (String) cfg.get(BASE);
		boolean flag = note.length() == 0;
		if (note.length() > 0) {
			if (base == null) {
				final Connection conn = getConnection(cfg);
				if (conn != null) {
					try {
						PreparedStatement pstmt = null;
						if (id == null) {
							pstmt = conn.prepareStatement("insert into "
									+ cfg.get(TABLE2)
									+ " (Id,Id1,Moment,Msg) values (?,?,?,?)");
						} else {
							pstmt = conn.prepareStatement("update " + cfg.get(TABLE2)
									+ " set Msg=?, Moment=? where Id=?");
						} // if
						if (pstmt != null) {
							if (id == null) {
								pstmt.setString(1, getId());
								pstmt.setString(2, folder);
								pstmt.setString(3, "" + (new Date()).getTime());
								pstmt.setString(4, note);
							} else {
								pstmt.setString(1, note);
								pstmt.setString(2, "" + (new Date()).getTime());
								pstmt.setString(3, id);
							} // if
							flag = pstmt.executeUpdate() > 0;
							pstmt.close();
						} // if
						conn.close();
					} catch (Exception exc) {
					} // try
				} // if
			} else {
				String path;
				if (folder.equals(DEFAULT)) {
					path = base;
				} else {
					path = base + folder + SEPARATOR;
				} // if
				String filename;
				if (id == null) {
					filename = path + getId();
				} else {
					filename = path + id;
				} // if
				try {
					if (isInsideBase(base, new File(filename))) {
						FileOutputStream fos = new FileOutputStream(filename);
						fos.write(note.getBytes());
						fos.close();
						flag = true;
					} // if
				} catch (Exception exc) {
				} // try
			} // if
		} // if
		if (!flag) {
			return "<html>\n<br>Could not save the note\n</html>";
		} // if
		return showHtmlData(baseurl, config, cfg, folder, null, null);
	} // createNote

	private String getNote(Hashtable cfg, String folder, String id) {
		String filename, base = (String) cfg.get(BASE);
		if (base == null) {
			return getDbField(cfg, (String) cfg.get(TABLE2), "Msg", id);
		} else {
			if (folder.equals(DEFAULT)) {
				filename = base + id;
			} else {
				filename = base + folder + SEPARATOR + id;
			} // if
		} // if
		if (!isInsideBase(base, new File(filename))) {
			return "";
		} // if
		return readTextFile(filename, false);
	} // getNote

	private Vector getNotes(Hashtable cfg, String folder) {
		Vector vec = new Vector();
		String filename, base = (String) cfg.get(BASE);
		String order = (String) cfg.get(SORT);
		if (base == null) {
			final Connection conn = getConnection(cfg);
			if (conn != null) {
				try {
					// select msg and moment from table where table1 is "folders" and
					// table2 is "notes"
					String sql = "select Id,Moment,Msg from "
							+ cfg.get(TABLE2) + " where Id1=? order by ";
					if (order.equals("1")) {
						sql = sql + "2 DESC";
					} else {
						sql = sql + "3";
					} // if
					PreparedStatement pstmt = conn.prepareStatement(sql);
					if (pstmt != null) {
						pstmt.setString(1, folder);
						ResultSet rs = pstmt.executeQuery();
						if (rs != null) {
							while (rs.next()) {
								vec.addElement(getTitleName(rs.getString(3)));
								vec.addElement(rs.getString(2));
								vec.addElement("_" + rs.getString(1) + "_" + folder);
							} // while
							rs.close();
						} // if
						pstmt.close();
					} // if
					conn.close();
				} catch (Exception exc) {
				} // try
			} // if
		} else {
			if (folder.equals(DEFAULT)) {
				filename = base;
			} else {
				filename = base + folder;
			} // if
			if (!folder.equals(DEFAULT) && !isInsideBase(base, new File(filename))) {
				return vec;
			} // if
			try {
				// get list of all notes
				String[] arr = (new File(filename)).list();
				for (int i = 0; i < arr.length; i++) {
					File file = new File(filename + SEPARATOR + arr[i]);
					if (file.isFile() && file.canRead()) {
						vec.addElement(getTitleName(getTitle(file)));
						vec.addElement("" + file.lastModified());
						vec.addElement("_" + arr[i] + "_" + folder);
					} // if
				} // for
				int how = order.equals("1") ? 1 : 0;
				// sort
				sortComplexVector(vec, how);
			} catch (Exception exc) {
			} // try
		} // if
		if (vec.size() % 3 != 0) {
			vec = new Vector();
		} // if
		return vec;
	} // getNotes

	// show folders list in OPTION statements
	private String getFolders(Hashtable cfg, String folder) {
		StringBuffer buf = new StringBuffer("");
		Vector vec = getFoldersVector(cfg);
		buf.append("<select name=\"" + FOLDER + "\">\n");
		buf.append("<option value=\"" + DEFAULT + "\">" + DEFAULT + "</option>\n");
		String name;
		for (int i = 0; i < vec.size(); i = i + 2) {
			name = (String) vec.elementAt(i);
			buf.append("<option value=\"" + prepareMsg(name) + "\"");
			if (name.equals(folder)) {
				buf.append(" SELECTED");
			} // if
			buf.append(">" + prepareMsg((String) vec.elementAt(i + 1)) + "</option>\n");
		} // for
		buf.append("</select>");
		return buf.toString();
	} // getFolders

	// getFoldersVector
	private Vector getFoldersVector(Hashtable cfg) {
		String base = (String) cfg.get(BASE);
		// vector to sort folders names
		Vector v;
		// main vector to hold pairs of folder id and shortened name
		Vector vec = new Vector();
		String name;
		if (base != null) {
			v = new Vector();
			try {
				synchronized (locks.get(base)) {
					String[] arr = (new File(base)).list();
					File file;
					// run thru all directiories and select only proper ones
					for (int i = 0; i < arr.length; i++) {
						file = new File(base, arr[i]);
						if (file.isDirectory() && file.canRead()) {
							v.addElement(arr[i]);
						} // if
					} // for
				} // synchronized
			} catch (Exception exc) {
			} // try
			sortVector(v);
			for (int i = 0; i < v.size(); i++) {
				name = (String) v.elementAt(i);
				vec.addElement(name);
				vec.addElement(getFolderName(name));
			} // for
			v = null;
		} else {
			final Connection conn = getConnection(cfg);
			if (conn != null) {
				try {
					Statement stmt = conn.createStatement();
					if (stmt != null) {
						ResultSet rs = stmt.executeQuery("select Id,Msg from "
								+ cfg.get(TABLE1) + " order by Msg");
						if (rs != null) {
							while (rs.next()) {
								vec.addElement(rs.getString(1));
								vec.addElement(getFolderName(rs.getString(2)));
							} // while
							rs.close();
						} // if
						stmt.close();
					} // if
					conn.close();
				} catch (Exception exc) {
				} // try
			} // if
		} // if
		return vec;
	} // getFoldersVector

	// getJavaScript
	private String getJavaScript(String baseurl, Hashtable cfg, String config) {
		StringBuffer buf = new StringBuffer("");
		String cntstr = "";
		if (getInitParameter(CONFIG) == null) {
			cntstr = CONFIG + "=" + config + "&";
		} // if
		buf.append("<script language=\"JavaScript\">\n");
		// function to create folder
		buf.append("function f1()\n");
		buf.append("{\n");
		buf.append("window.open('" + baseurl + "?" + cntstr + ACTION + "="
				+ DIALOG1
				+ "','createfolder','width=400,height=220,location=no,toolbar=no,"
				+ "menubar=no,scrollbars=yes,resize=yes,top=80,left=70');\n");
		buf.append("}\n");
		// function to delete folder
		buf.append("function f2()\n");
		buf.append("{\n");
		buf
				.append("s=document.forms[0]." + FOLDER + ".options[document.forms[0]."
						+ FOLDER + ".selectedIndex].value;\n");
		buf.append("if (s=='" + DEFAULT + "') {");
		buf.append(" alert('Could not delete default folder'); return; }\n");
		buf.append(" if (confirm('Delete folder'");
		if (cfg.get(BASE) != null) {
			buf.append("+' '+s");
		} // if
		buf.append("+'?')) {\n");
		buf.append(" document.forms[0]." + ACTION + ".value='" + DELETEFOLDER
				+ "';\n");
		buf.append(" document.forms[0].submit(); }\n");
		buf.append("}\n");
		// f3 - show list - change folder
		buf.append("function f3()\n");
		buf.append("{ document.forms[0]." + ACTION + ".value='" + CHANGEFOLDER
				+ "';\n");
		buf.append("  document.forms[0].submit(); }\n");
		// f4 - rename folder
		buf.append("function f4()\n");
		buf.append("{\n");
		buf
				.append("s=document.forms[0]." + FOLDER + ".options[document.forms[0]."
						+ FOLDER + ".selectedIndex].value;\n");
		buf.append("if (s=='" + DEFAULT + "') {");
		buf
				.append(" alert('Could not rename default folder'); return; }\n");
		buf.append("window.open('" + baseurl + "?" + cntstr + ACTION + "=" + DIALOG2
				+ "','renamefolder','width=400,height=220,location=no,toolbar=no,"
				+ "menubar=no,scrollbars=yes,resize=yes,top=80,left=70');\n");
		buf.append("}\n");
		// f5 - add new note
		buf.append("function f5()\n");
		buf.append("{ document.forms[0]." + ACTION + ".value='" + ADDNOTE + "';\n");
		buf.append("  document.forms[0].submit(); }\n");
		// f6 - search
		buf.append("function f6()\n");
		buf.append("{ if (document.forms[0]." + SEARCH + ".value!='') {\n");
		buf.append("  document.forms[0]." + ACTION + ".value='" + SEARCHNOTES
				+ "';\n");
		buf.append("  document.forms[0].submit(); } }\n");
		// f7 - delete notes
		buf.append("function f7()\n");
		buf.append("{ document.forms[0]." + ACTION + ".value='" + DELETENOTES
				+ "';\n");
		buf.append("  document.forms[0].submit(); }\n");
		// f8 - click on note
		buf.append("function f8(id,fld)\n");
		buf.append("{ document.forms[0]." + NEWVALUE + ".value=id;\n");
		buf.append("  document.forms[0]." + NEWVALUE1 + ".value=fld;\n");
		buf.append("  document.forms[0]." + ACTION + ".value='" + EDITNOTE + "';\n");
		buf.append("  document.forms[0].submit(); }\n");
		// write end of javascript section
		buf.append("</script>\n");
		return buf.toString();
	} // getJavaScript

	private String getFolderName(String name) {
		if (name.length() < MAX_FOLDER) {
			return name;
		} else {
			return name.substring(0, MAX_FOLDER) + "...";
		} // if
	} // getFolderName

	private String getTitleName(String name) {
		name = prepareMsg(name);
		if (name.length() < MAX_TITLE) {
			return name;
		} else {
			return name.substring(0, MAX_TITLE) + "...";
		} // if
	} // getTitleName

	private String getTitle(File file) {
		BufferedReader in = null;
		String line = null;
		try {
			in = new BufferedReader(new FileReader(file));
			// find non-empty string
			while ((line = in.readLine()) != null && line.length() == 0) {
			} // while
			in.close();
			if (line == null) {
				line = "unknown";
			} // if
			in = null;
		} catch (Exception exc) {
			line = "unknown";
		} // try
		return line;
	} // getTitle

	/**
	 * return servlet description
	 * 
	 * @return servlet description
	 */
	public String getServletInfo() {
		return "Notepad servlet " + VERSION + " (c) Notepad Vendor "
				+ " mailto: info@notepad-vendor.example";
	} // getServletInfo

	private void sortVector(Vector vec) {
		int size;
		if ((size = vec.size()) == 0) {
			return;
		} else if (size > 2) {
			for (int i = 0; i < size; i++) {
				String name1 = (String) vec.elementAt(i);
				for (int j = i + 1; j < size; j++) {
					String name2 = (String) vec.elementAt(j);
					if (name1.compareTo(name2) > 0) {
						vec.setElementAt(name2, i);
						vec.setElementAt(name1, j);
						name1 = name2;
					} // if
				} // for j
			} // for i
		} else if (size == 2) {
			String name1 = (String) vec.elementAt(0), name2 = (String) vec
					.elementAt(1);
			if (name1.compareTo(name2) > 0) {
				vec.setElementAt(name2, 0);
				vec.setElementAt(name1, 1);
			} // if
		} // if
	} // sortVector

	private void sortComplexVector(Vector vec, int which) {
		int size, i, j;
		if ((size = vec.size()) == 0) {
			return;
		} else if (size > 6) {
			for (i = 0; i < size; i += 3) {
				String name1 = (String) vec.elementAt(i + which);
				for (j = i + 3; j < size; j += 3) {
					String name2 = (String) vec.elementAt(j + which), number;
					if ((which == 0 && name1.compareTo(name2) > 0)
							|| (which == 1 && name1.compareTo(name2) < 0)) {
						vec.setElementAt(name2, i + which);
						vec.setElementAt(name1, j + which);
						number = (String) vec.elementAt(i + which + 1);
						vec.setElementAt(vec.elementAt(j + which + 1), i
								+ which + 1);
						vec.setElementAt(number, j + which + 1);
						if (which == 0) {
							number = (String) vec.elementAt(i + which + 2);
							vec.setElementAt(vec.elementAt(j + which + 2), i
									+ which + 2);
							vec.setElementAt(number, j + which + 2);
						} else {
							number = (String) vec.elementAt(i + which - 1);
							vec.setElementAt(vec.elementAt(j + which - 1), i
									+ which - 1);
							vec.setElementAt(number, j + which - 1);
						} // if
						name1 = (String) vec.elementAt(i + which);
					} // if
				} // for j
			} // for i
		} else if (size == 6) {
			String name1 = (String) vec.elementAt(which), name2 = (String) vec
					.elementAt(which + 3), number;
			if ((which == 0 && name1.compareTo(name2) > 0)
					|| (which == 1 && name1.compareTo(name2) < 0)) {
				vec.setElementAt(name2, which);
				vec.setElementAt(name1, which + 3);
				number = (String) vec.elementAt(which + 1);
				vec.setElementAt(vec.elementAt(which + 4), which + 1);
				vec.setElementAt(number, which + 4);
				if (which == 0) {
					number = (String) vec.elementAt(which + 2);
					vec.setElementAt(vec.elementAt(which + 5), which + 2);
					vec.setElementAt(number, which + 5);
				} else {
					number = (String) vec.elementAt(which - 1);
					vec.setElementAt(vec.elementAt(which + 2), which - 1);
					vec.setElementAt(number, which + 2);
				} // if
			} // if
		} // if
	} // sortComplexVector

	// get common font definition
	private String getFont(Hashtable cfg, String color) {
		String font = "<font color=\"" + cfg.get(color) + "\"", s;
		if ((s = (String) cfg.get(FACE)) != null) {
			font = font + " face=\"" + s + "\"";
		} // if
		if ((s = (String) cfg.get(SIZE)) != null) {
			font = font + " size=\"" + s + "\"";
		} // if
		return font + ">";
	} // getFont

	private String getFont(Hashtable cfg) {
		return getFont(cfg, FGCOLOR);
	} // getFont

	private String getFontTable(Hashtable cfg) {
		return getFont(cfg, TABLEFGCOLOR);
	} // getFontTable

	private String getFontOdd(Hashtable cfg) {
		return getFont(cfg, ODDROWCOLOR);
	} // getFontOdd

	private String getFontEven(Hashtable cfg) {
		return getFont(cfg, EVENROWCOLOR);
	} // getFontEven

	// calculate current date minus the given number of days
	private String getCurrentDate(int delta) {
		Calendar cal = Calendar.getInstance();
		if (delta > 0) {
			cal.add(Calendar.DAY_OF_MONTH, -delta);
		} // if
		final int year = cal.get(Calendar.YEAR), month = cal
				.get(Calendar.MONTH), day = cal.get(Calendar.DAY_OF_MONTH);
		return year + formatString(month, 2) + formatString(day, 2);
	} // getCurrentDate

	// return string with required number of digits
	private String formatString(int number, int size) {
		String str = "" + number;
		while (str.length() < size) {
			str = "0" + str;
		} // while
		return str;
	} // formatString

	// return cached configuration file
	// or if it is outdated then reload it
	private Hashtable getConfig(String config) {
		File file = null;
		synchronized (forLock) {
			Hashtable hash = null;
			if ((hash = (Hashtable) cfgs.get(config)) != null) {
				try {
					file = new File(config);
					if (((String) hash.get(EDITED)).equals(file.lastModified() + "")) {
						return hash;
					} // if
					cfgs.remove(config);
				} catch (Exception exc) {
				} // try
			} // if
			hash = new Hashtable();
			// but read all parameters first
			readConfig(config, hash);
			// and put parameters
			cfgs.put(config, hash);
			return hash;
		} // synchronized
	} // getConfig

	// style. add some style description to the HTML heading
	private String getStyle(Hashtable cfg) {
		StringBuffer buf = new StringBuffer("");
		buf.append("<style type=\"text/css\">\n");
		// remove hyperlink underline
		buf.append(" a { text-decoration:none; }\n");
		buf.append("</style>\n");
		return buf.toString();
	} // getStyle

	// getShortDate - just return first part
	// of the string presentation of the date
	private String shortDate(Date date) {
		String s = date.toString();
		int i = s.indexOf("GMT");
		if (i > 0) {
			return s.substring(0, i).trim();
		} // if
		return s;
	} // shortDate

	// readTextFile. read local file and return content
	// in the string buffer
	private String readTextFile(String filename, boolean addBreak) {
		BufferedReader in;
		String line;
		StringBuffer buf = new StringBuffer("");
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(
					filename)));
			while ((line = in.readLine()) != null) {
				buf.append(line);
				buf.append(NEWLINE);
			} // while
			in.close();
			in = null;
			if (addBreak) {
				buf.append("<br>\n");
			} // if
		} catch (Exception exc) {
		} // try
		return buf.toString();
	} // readTextFile

	// read parameters into hashtable
	private void readConfig(String filename, Hashtable hash) {
		BufferedReader in = null;
		String line;
		int find = 0;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(
					filename)));
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// skip lines of three characters or less
				if (line.length() > 3) {
					// try to find equal
					find = line.indexOf("=");
					// skip comments and lines without a name or a value
					if (find > 0 && find < (line.length() - 1)
							&& line.charAt(0) != '#' && !line.startsWith("//")) {
						hash.put(line.substring(0, find).trim(), line.substring(find + 1)
								.trim());
					} // if
				} // if
			} // while
			in.close();
			in = null;
			// save modified flag
			File file = new File(filename);
			hash.put(EDITED, file.lastModified() + "");
		} catch (Exception exc) {
		} // try
		String loc;
		if ((loc = (String) hash.get(BASE)) != null) {
			if (!loc.endsWith(SEPARATOR)) {
				loc = loc + SEPARATOR;
				hash.remove(BASE);
				hash.put(BASE, loc);
			} // if
			if ((new File(loc)).list() == null) {
				hash.remove(BASE);
			} // if
			if (locks.get(loc) == null) {
				locks.put(loc, new Object());
			} // if
		} // if
		// background color
		if (hash.get(BGCOLOR) == null) {
			hash.put(BGCOLOR, DEFBGCOLOR);
		} // if
		// text color
		if (hash.get(FGCOLOR) == null) {
			hash.put(FGCOLOR, DEFFGCOLOR);
		} // if
		// table background color to make that table more or less visible
		if (hash.get(TABLEBGCOLOR) == null) {
			hash.put(TABLEBGCOLOR, DEFTABLEBGCOLOR);
		} // if
		// table foreground color to make table inscription more visible
		if (hash.get(TABLEFGCOLOR) == null) {
			hash.put(TABLEFGCOLOR, DEFTABLEFGCOLOR);
		} // if
		// table odd row
		if (hash.get(ODDROWCOLOR) == null) {
			hash.put(ODDROWCOLOR, DEFODDROWCOLOR);
		} // if
		// table even row
		if (hash.get(EVENROWCOLOR) == null) {
			hash.put(EVENROWCOLOR, DEFEVENROWCOLOR);
		} // if
		// when 0 then don't allow modify operations
		if (hash.get(MODIFY) == null) {
			hash.put(MODIFY, DEFMODIFY);
		} // if
		// save title of the document or use default one
		if (hash.get(TITLE) == null) {
			hash.put(TITLE, DEFTITLE);
		} // if
		// encoding. default is Latin1
		if (hash.get(ENCODING) == null) {
			hash.put(ENCODING, DEFENCODING);
		} // if
		// sort order: 1 - newest first, otherwise by note text
		if (hash.get(SORT) == null) {
			hash.put(SORT, DEFSORT);
		} // if
	} // readConfig

	// getFromQuery. returns the first string following equal sign
	// and ended with & or "
	private String getFromQuery(String query, String name) {
		int n;
		if (query == null) {
			return "";
		} // if
		if ((n = query.indexOf(name)) < 0) {
			return "";
		} // if
		final String s = query.substring(n + name.length());
		if ((n = s.indexOf("&")) < 0 && (n = s.indexOf("\"")) < 0) {
			return s;
		} // if
		return s.substring(0, n);
	} // getFromQuery

	// decode string from the request parameters and the
	// codetable of the request
	private String decodeString(String s, String codeName, String recodeName) {
		try {
			return new String(s.getBytes(codeName != null ? codeName
					: "ISO-8859-1"), recodeName);
		} catch (Exception exc) {
		} // try
		return s;
	} // decodeString

	// prepare Msg body. escape <, >, & and " characters
	private String prepareMsg(String msg) {
		StringBuffer buf = new StringBuffer("");
		if (msg.length() == 0) {
			return "";
		} // if
		for (int i = 0; i < msg.length(); i++) {
			char c = msg.charAt(i);
			if (c == '>') {
				buf.append("&gt;");
			} else if (c == '<') {
				buf.append("&lt;");
			} else if (c == '&') {
				buf.append("&amp;");
			} else if (c == '"') {
				buf.append("&quot;");
			} else {
				buf.append(c);
			} // if
		} // for i
		return buf.toString();
	} // prepareMsg

	// prepare a value for a JavaScript string in a javascript: link
	private String prepareScript(String value) {
		return prepareMsg(value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("%", "%25"));
	} // prepareScript

	// return true when we have enough parameters to create persistence
	// engine
	private boolean checkPersistence(Hashtable cfg) {
		// option 1
		if (cfg.get(BASE) != null) {
			return true;
		} // if
		// option 2 - required table names and one from the following
		if ((cfg.get(DRIVER) != null && cfg.get(URL) != null)
				|| cfg.get(JNDINAME) != null) {
			if (cfg.get(TABLE1) != null && cfg.get(TABLE2) != null) {
				return true;
			} // if
		} // if
		return cfg.get(BASE) != null;
	} // checkPersistence

	// detect JDBC driver
	private int loadJDBC(Hashtable cfg) {
		if (cfg.get(BASE) != null) {
			// directories used
			return 0;
		} // if
		if (cfg.get(FICT) != null) {
			// all set
			return 0;
		} // if
		final String jndi = (String) cfg.get(JNDINAME);
		Object obj;
		if (jndi != null) {
			try {
				final InitialContext context = new InitialContext();
				if (((DataSource) context.lookup(jndi)) == null) {
					return 2;
				} // if
				// no object could be used for datasource
				obj = new Object();
			} catch (Exception exc) {
				return 2;
			} // try
		} else {
			try {
				obj = Class.forName((String) cfg.get(DRIVER)).newInstance();
			} catch (Exception e) {
				return 1;
			} // try
			if (obj == null) {
				return 1;
			} // if
		} // if
		final Connection conn = getConnection(cfg);
		if (conn == null) {
			return 3;
		} // if
		try {
			conn.close();
		} catch (Exception e) {
		} // try
		cfg.put(FICT, obj);
		return 0;
	} // loadJDBC

	private Connection getConnection(Hashtable cfg) {
		final String user = (String) cfg.get(USER), password = (String) cfg
				.get(PASSWORD);
		Connection conn = null;
		final String jndi = (String) cfg.get(JNDINAME);
		if (jndi != null) {
			try {
				final InitialContext context = new InitialContext();
				final DataSource ds = (DataSource) context.lookup(jndi);
				if (user == null || password == null) {
					conn = ds.getConnection();
				} else {
					conn = ds.getConnection(user, password);
				} // if
			} catch (Exception exc) {
				return null;
			} // try
		} else {
			try {
				if (user == null || password == null) {
					conn = DriverManager.getConnection((String) cfg.get(URL));
				} else {
					conn = DriverManager.getConnection((String) cfg.get(URL), user,
							password);
				} // if
			} catch (Exception exc) {
				return null;
			} // try
		} // if
		return conn;
	} // getConnection

	private String getDbField(Hashtable cfg, String table, String select,
			String where) {
		String field = "";
		final Connection conn = getConnection(cfg);
		if (conn != null) {
			try {
				PreparedStatement pstmt = conn.prepareStatement("select " + select
						+ " from " + table + " where Id=?");
				pstmt.setString(1, where);
				ResultSet rs = pstmt.executeQuery();
				if (rs != null) {
					if (rs.next()) {
						field = rs.getString(select);
						if (rs.wasNull()) {
							field = "";
						} else {
							field = field.trim();
						} // if
					} // if
					rs.close();
				} // if
				pstmt.close();
				conn.close();
			} catch (Exception e) {
			} // try
		} // if
		return field;
	} // getDbField

	// replace one dollar with two dollars,
	// since WML treats a single $ as a variable reference
	private String replaceDollar(String str) {
		StringBuffer buf = new StringBuffer("");
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '$') {
				buf.append("$$");
			} else {
				buf.append(c);
			} // if
		} // for i
		return buf.toString();
	} // replaceDollar

	// decode %XY to the characters
	private String decode(String s) {
		int i, k;
		char c = 0, h;
		StringBuffer buf = new StringBuffer("");
		for (i = 0; i < s.length(); i++) {
			// read character
			c = s.charAt(i);
			if (c == '+') {
				buf.append(' ');
				continue;
			} // if
			if (c != '%') {
				buf.append(c);
				continue;
			} // if
			c = 0;
			for (k = 0; k < 2 && i + 1 < s.length(); k++) {
				c = (char) (c * 16);
				h = s.charAt(++i);
				if (h >= '0' && h <= '9') {
					c = (char) (c + (h - '0'));
				} else if ((h >= 'A') && (h <= 'F')) {
					c = (char) (c + (10 + (h - 'A')));
				} else if ((h >= 'a') && (h <= 'f')) {
					c = (char) (c + (10 + (h - 'a')));
				} else {
					break;
				} // if
			} // for k
			buf.append(c);
		} // for i
		return buf.toString();
	} // decode

	// folder title: the name itself for files and the default folder,
	// the name from the folders table for JDBC storage; escaped for the page
	private String getFolderForTitle(Hashtable cfg, String folder) {
		if (cfg.get(BASE) != null || folder.equals(DEFAULT)) {
			// second parameter represents real folder name
			return prepareMsg(getFolderName(folder));
		} else {
			return prepareMsg(getFolderName(getDbField(cfg, (String) cfg.get(TABLE1), "Msg",
					folder)));
		} // if
	} // getFolderForTitle

	// true when the file lies within the base directory
	private boolean isInsideBase(String base, File file) {
		try {
			String root = new File(base).getCanonicalPath();
			if (!root.endsWith(File.separator)) {
				root = root + File.separator;
			} // if
			return file.getCanonicalPath().startsWith(root);
		} catch (IOException exc) {
			return false;
		} // try
	} // isInsideBase

} // NotepadServlet
