// Stand-in for the host platform's CommonCodeStyleSettings: only the indent options.
package com.intellij.psi.codeStyle;

public class CommonCodeStyleSettings {
  public static class IndentOptions {
    public static final IndentOptions DEFAULT_INDENT_OPTIONS = new IndentOptions();

    public int INDENT_SIZE = 4;
    public int CONTINUATION_INDENT_SIZE = 8;
    public int TAB_SIZE = 4;
    public boolean USE_TAB_CHARACTER = false;
  }
}
