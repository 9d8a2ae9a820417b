package com.lanbetra.mboard;

// message text helpers for the HTML topic view
public class Smart
{
  private static final String[] starts = {"http://", "https://", "ftp://", "www."};

  // one line of an escaped message: web addresses become links
  public static String prepareString(String s)
  {
    StringBuffer buf = new StringBuffer("");
    int i = 0, n;
    while ((n = nextLink(s, i)) >= 0)
    {
      int e = n;
      while ((e < s.length()) && !Character.isWhitespace(s.charAt(e)) && (s.charAt(e) != '<') &&
             !s.startsWith("&quot;", e) && !s.startsWith("&lt;", e) && !s.startsWith("&gt;", e))
        e++;
      String link = s.substring(n, e);
      buf.append(s.substring(i, n));
      buf.append("<a href=\""+(link.startsWith("www.")?"http://":"")+link+"\" target=\"_blank\">"+link+"</a>");
      i = e;
    }
    buf.append(s.substring(i));
    return buf.toString();
  }

  // position of the next web address, or -1
  private static int nextLink(String s, int from)
  {
    int n = -1, k;
    for (int j=0; j<starts.length; j++)
    {
      k = s.indexOf(starts[j], from);
      // "www." inside another address is not a new link
      while ((k > 0) && (j == 3) && !Character.isWhitespace(s.charAt(k-1)) && (s.charAt(k-1) != '>'))
        k = s.indexOf(starts[j], k+1);
      if ((k >= 0) && ((n < 0) || (k < n)))
        n = k;
    }
    return n;
  }
}
