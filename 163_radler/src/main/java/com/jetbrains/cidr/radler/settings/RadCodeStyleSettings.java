package com.jetbrains.cidr.radler.settings;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

/**
 * The C++ code style options the engine's formatter reads, each shown on the tabs its annotations name.
 * Every nested class is a choice type: its static values and presentations go together by index.
 */
public class RadCodeStyleSettings extends CustomCodeStyleSettings {
  public static final class NamespaceIndentation {
    public static final int[] values = {0, 1, 2};
    public static final String[] presentations = {"Do not indent", "Indent only in inner namespaces", "Indent in all namespaces"};
  }

  public static final class BracesPlacement {
    public static final int[] values = {0, 1, 2};
    public static final String[] presentations = {"At end of line", "At next line", "At next line indented"};
  }

  @RadEnumSettingEntry(page = "IndentationAndAlignment", name = "Indent namespace members", group = "Nested indents", type = "NamespaceIndentation")
  public int NAMESPACE_INDENTATION = 2;

  @RadSettingEntry(page = "IndentationAndAlignment", name = "Indent access specifiers from class", group = "Nested indents")
  public boolean INDENT_ACCESS_SPECIFIERS_FROM_CLASS = false;

  @RadEnumSettingEntry(page = "Braces", name = "Function declaration", group = "Braces layout", type = "BracesPlacement")
  public int FUNCTION_BRACES = 0;

  @RadSettingEntry(page = "LineBreaksAndWrapping", name = "Place 'else' on new line", group = "Arrangement of statements")
  public boolean ELSE_ON_NEW_LINE = false;

  @RadSettingEntry(page = "Space", name = "Before parentheses in function calls", group = "Before parentheses")
  public boolean SPACE_BEFORE_CALL_PARENTHESES = false;

  @RadSettingEntry(page = "BlankLines", name = "Around function definitions", group = "Blank lines")
  public int BLANK_LINES_AROUND_FUNCTION = 1;

  public RadCodeStyleSettings(CodeStyleSettings container) {
    super("RadCodeStyleSettings", container);
  }
}
