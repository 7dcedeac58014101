// Stand-in for the host platform's natural-order string comparator: digit runs compare by number value.
package com.intellij.openapi.util.text;

import java.math.BigInteger;
import java.util.Comparator;

public final class NaturalComparator implements Comparator<String> {
  public static final Comparator<String> INSTANCE = new NaturalComparator();

  @Override
  public int compare(String s1, String s2) {
    int i = 0, j = 0;
    while (i < s1.length() && j < s2.length()) {
      char c1 = s1.charAt(i), c2 = s2.charAt(j);
      if (Character.isDigit(c1) && Character.isDigit(c2)) {
        int e1 = i, e2 = j;
        while (e1 < s1.length() && Character.isDigit(s1.charAt(e1))) e1++;
        while (e2 < s2.length() && Character.isDigit(s2.charAt(e2))) e2++;
        int result = new BigInteger(s1.substring(i, e1)).compareTo(new BigInteger(s2.substring(j, e2)));
        if (result != 0) return result;
        i = e1;
        j = e2;
      }
      else {
        int result = Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
        if (result != 0) return result;
        i++;
        j++;
      }
    }
    return Integer.compare(s1.length() - i, s2.length() - j);
  }
}
