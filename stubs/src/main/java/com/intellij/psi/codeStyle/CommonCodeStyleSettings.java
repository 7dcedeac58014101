// Stand-in for the host platform's CommonCodeStyleSettings: a language's common code style options (indents, braces, wrapping).
package com.intellij.psi.codeStyle;

public class CommonCodeStyleSettings {
  public static class IndentOptions {
    public static final IndentOptions DEFAULT_INDENT_OPTIONS = new IndentOptions();

    public int INDENT_SIZE = 4;
    public int CONTINUATION_INDENT_SIZE = 8;
    public int TAB_SIZE = 4;
    public boolean USE_TAB_CHARACTER = false;
  }

  public static final int END_OF_LINE = 1;
  public static final int NEXT_LINE = 2;
  public static final int NEXT_LINE_SHIFTED = 3;
  public static final int NEXT_LINE_SHIFTED2 = 4;
  public static final int NEXT_LINE_IF_WRAPPED = 5;

  public int RIGHT_MARGIN = -1;
  public boolean KEEP_LINE_BREAKS = true;
  public int KEEP_BLANK_LINES_IN_CODE = 2;
  public int BRACE_STYLE = END_OF_LINE;
  public int CLASS_BRACE_STYLE = END_OF_LINE;
  public boolean ELSE_ON_NEW_LINE = false;
  public boolean CATCH_ON_NEW_LINE = false;
  public boolean INDENT_CASE_FROM_SWITCH = true;
}
