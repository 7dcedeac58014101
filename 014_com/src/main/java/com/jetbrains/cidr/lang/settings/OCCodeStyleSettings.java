package com.jetbrains.cidr.lang.settings;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

/**
 * The C/C++/Objective-C code style options that the common settings do not have: brace
 * placement of blocks, functions and namespaces, and the indents of members, directives and
 * visibility keywords.
 */
public class OCCodeStyleSettings extends CustomCodeStyleSettings {
  public int BLOCK_BRACE_PLACEMENT = CommonCodeStyleSettings.END_OF_LINE;
  public int FUNCTION_BRACE_PLACEMENT = CommonCodeStyleSettings.END_OF_LINE;
  public int NAMESPACE_BRACE_PLACEMENT = CommonCodeStyleSettings.END_OF_LINE;

  public int INDENT_CLASS_MEMBERS = 4;
  public int INDENT_C_STRUCT_MEMBERS = 4;
  public int INDENT_INTERFACE_MEMBERS = 4;
  public int INDENT_IMPLEMENTATION_MEMBERS = 0;
  public int INDENT_NAMESPACE_MEMBERS = 4;
  public int INDENT_VISIBILITY_KEYWORDS = 0;
  public int INDENT_INSIDE_CODE_BLOCK = 4;
  public int INDENT_PREPROCESSOR_DIRECTIVE = 0;
  public boolean INDENT_DIRECTIVE_AS_CODE = false;
  public boolean INDENT_INTERFACE_MEMBERS_EXCEPT_IVARS_BLOCK = false;

  public OCCodeStyleSettings(CodeStyleSettings container) {
    super("OCCodeStyleSettings", container);
  }
}
