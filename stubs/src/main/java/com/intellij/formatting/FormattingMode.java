// Stand-in for the host platform's FormattingMode: what a formatting run was started for.
package com.intellij.formatting;

public enum FormattingMode {
  ADJUST_INDENT, ADJUST_INDENT_ON_ENTER, REFORMAT
}
