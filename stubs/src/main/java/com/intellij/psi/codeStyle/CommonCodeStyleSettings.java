// Stand-in for the host platform's CommonCodeStyleSettings: a language's common code style options (indents, braces, wrapping).
package com.intellij.psi.codeStyle;

public class CommonCodeStyleSettings {
  public static class IndentOptions {
    public static final IndentOptions DEFAULT_INDENT_OPTIONS = new IndentOptions();

    public int INDENT_SIZE = 4;
    public int CONTINUATION_INDENT_SIZE = 8;
    public int TAB_SIZE = 4;
    public boolean USE_TAB_CHARACTER = false;
    public boolean KEEP_INDENTS_ON_EMPTY_LINES = false;
    public int LABEL_INDENT_SIZE = 0;
    public boolean LABEL_INDENT_ABSOLUTE = false;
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
  public boolean ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION = false;

  /**
   * From here on, the fields start at zero or false. On the platform several have other defaults:
   * SPACE_AFTER_COMMA and SPECIAL_ELSE_IF_TREATMENT are true, and BLANK_LINES_AROUND_METHOD and
   * KEEP_BLANK_LINES_IN_DECLARATIONS are 1 and 2.
   */
  public boolean ALIGN_MULTILINE_BINARY_OPERATION;
  public int ASSIGNMENT_WRAP;
  public boolean BINARY_OPERATION_SIGN_ON_NEXT_LINE;
  public int BINARY_OPERATION_WRAP;
  public int BLANK_LINES_AFTER_IMPORTS;
  public int BLANK_LINES_AROUND_CLASS;
  public int BLANK_LINES_AROUND_FIELD;
  public int BLANK_LINES_AROUND_FIELD_IN_INTERFACE;
  public int BLANK_LINES_AROUND_METHOD;
  public int BLANK_LINES_AROUND_METHOD_IN_INTERFACE;
  public int BLANK_LINES_BEFORE_IMPORTS;
  public int BLANK_LINES_BEFORE_METHOD_BODY;
  public int DOWHILE_BRACE_FORCE;
  public boolean FINALLY_ON_NEW_LINE;
  public int FOR_BRACE_FORCE;
  public int IF_BRACE_FORCE;
  public int KEEP_BLANK_LINES_BEFORE_RBRACE;
  public int KEEP_BLANK_LINES_IN_DECLARATIONS;
  public boolean KEEP_SIMPLE_METHODS_IN_ONE_LINE;
  public boolean SPACE_AFTER_COMMA;
  public boolean SPACE_AROUND_ADDITIVE_OPERATORS;
  public boolean SPACE_AROUND_EQUALITY_OPERATORS;
  public boolean SPACE_AROUND_LOGICAL_OPERATORS;
  public boolean SPACE_AROUND_MULTIPLICATIVE_OPERATORS;
  public boolean SPACE_AROUND_RELATIONAL_OPERATORS;
  public boolean SPACE_BEFORE_CATCH_LBRACE;
  public boolean SPACE_BEFORE_CATCH_PARENTHESES;
  public boolean SPACE_BEFORE_CLASS_LBRACE;
  public boolean SPACE_BEFORE_COMMA;
  public boolean SPACE_BEFORE_DO_LBRACE;
  public boolean SPACE_BEFORE_ELSE_LBRACE;
  public boolean SPACE_BEFORE_FINALLY_LBRACE;
  public boolean SPACE_BEFORE_FOR_LBRACE;
  public boolean SPACE_BEFORE_FOR_PARENTHESES;
  public boolean SPACE_BEFORE_IF_LBRACE;
  public boolean SPACE_BEFORE_IF_PARENTHESES;
  public boolean SPACE_BEFORE_METHOD_CALL_PARENTHESES;
  public boolean SPACE_BEFORE_METHOD_LBRACE;
  public boolean SPACE_BEFORE_METHOD_PARENTHESES;
  public boolean SPACE_BEFORE_SWITCH_LBRACE;
  public boolean SPACE_BEFORE_SWITCH_PARENTHESES;
  public boolean SPACE_BEFORE_SYNCHRONIZED_LBRACE;
  public boolean SPACE_BEFORE_TRY_LBRACE;
  public boolean SPACE_BEFORE_TRY_PARENTHESES;
  public boolean SPACE_BEFORE_WHILE_LBRACE;
  public boolean SPACE_BEFORE_WHILE_PARENTHESES;
  public boolean SPACE_WITHIN_BRACKETS;
  public boolean SPACE_WITHIN_CATCH_PARENTHESES;
  public boolean SPACE_WITHIN_FOR_PARENTHESES;
  public boolean SPACE_WITHIN_IF_PARENTHESES;
  public boolean SPACE_WITHIN_METHOD_PARENTHESES;
  public boolean SPACE_WITHIN_PARENTHESES;
  public boolean SPACE_WITHIN_SWITCH_PARENTHESES;
  public boolean SPACE_WITHIN_TRY_PARENTHESES;
  public boolean SPACE_WITHIN_WHILE_PARENTHESES;
  public boolean SPECIAL_ELSE_IF_TREATMENT;
  public int WHILE_BRACE_FORCE;
  public boolean WHILE_ON_NEW_LINE;

  private final IndentOptions myIndentOptions = new IndentOptions();

  public IndentOptions getIndentOptions() {
    return myIndentOptions;
  }
}
