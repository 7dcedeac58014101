/*
 * Splits a string into a prefix, a marked middle and a suffix at two positions clamped into the
 * string's range; a null string counts as empty, and by default the whole text is marked.
 */
package com.jetbrains.sourceglider.utils;

public class PrettyName {

  private String text;
  private int markStart;
  private int markEnd;

  public PrettyName(String text) {
    if (text == null) text = "";
    this.text = text;
    this.markStart = 0;
    this.markEnd = text.length();
  }


  /**
   * Each mark is clamped on its own and not reordered, so start must not exceed end for getMarked
   * to work; for "abc" with 1 and 9 the marks become 1 and 3.
   */
  public PrettyName(String text, int markStart, int markEnd) {
    if (text == null) text = "";
    this.text = text;
    this.markStart = validatePos(markStart);
    this.markEnd = validatePos(markEnd);
  }

  public PrettyName(String text, int markStart) {
    if (text == null) text = "";
    this.text = text;
    this.markStart = validatePos(markStart);
    this.markEnd = text.length();
  }

  private int validatePos(int pos) {
    if (pos < 0) return 0;
    if (pos > text.length()) return text.length();
    return pos;
  }

  public String getText() {
    return text;
  }

  public int getMarkStart() {
    return markStart;
  }

  public int getMarkEnd() {
    return markEnd;
  }

  public String getPrefix() {
    return text.substring(0, markStart);
  }

  public String getMarked() {
    return text.substring(markStart, markEnd);
  }

  public String getSuffix() {
    return text.substring(markEnd);
  }
}
