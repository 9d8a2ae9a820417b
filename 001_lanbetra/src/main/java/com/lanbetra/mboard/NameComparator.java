package com.lanbetra.mboard;

import java.util.Comparator;

// orders message file names (time based ids) from the oldest to the newest
public class NameComparator implements Comparator
{
  public int compare(Object o1, Object o2)
  {
    String s1 = (String)o1, s2 = (String)o2;
    if (s1.length() != s2.length())
      return s1.length() - s2.length();
    return s1.compareTo(s2);
  }
}
