// Stand-in for the host platform's LineTokenizer: splits text into lines at \n, \r\n or \r.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class LineTokenizer {
  private LineTokenizer() {
  }

  public static String @NotNull [] tokenize(@NotNull CharSequence chars, boolean includeSeparators) {
    List<String> lines = new ArrayList<>();
    int start = 0;
    int i = 0;
    int length = chars.length();
    while (i < length) {
      char c = chars.charAt(i);
      if (c == '\n' || c == '\r') {
        int end = i;
        if (c == '\r' && i + 1 < length && chars.charAt(i + 1) == '\n') i++;
        lines.add(chars.subSequence(start, includeSeparators ? i + 1 : end).toString());
        start = i + 1;
      }
      i++;
    }
    if (start < length) lines.add(chars.subSequence(start, length).toString());
    return lines.toArray(new String[0]);
  }
}
