/*
 * Fills a shared CodeStyleSettings object with a fixed preset of formatting and naming choices for
 * the OC language. The constructor only hands two names to the base class; all the work happens in
 * apply, which fetches the common settings, their indent options and the OC-specific custom
 * settings from the same object and overwrites their fields in place. Naming rules are written
 * first through applyNamingConvention, then spacing, blank lines, braces, wrapping and indents,
 * and the base class's apply runs last. Because that call comes after every assignment here, any
 * field the base class writes wins over the value set in this file.
 */
package com.jetbrains.cidr.lang.settings.formatter;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.settings.NamingConventionRule;
import com.jetbrains.cidr.lang.settings.NamingConventionStyle;
import com.jetbrains.cidr.lang.settings.OCCodeStyleSettings;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public class OCGNUCodeStyle extends OCPredefinedCodeStyleBase {
  /**
   * The two strings are passed through unchanged; how they are shown or stored is decided by the
   * base class.
   */
  public OCGNUCodeStyle() {
    super("GNU", "gnu");
  }

  @Override
  public void apply(@NotNull CodeStyleSettings settings) {
    // Both the common and the custom settings objects come from the caller's settings, so every
    // assignment below changes the caller's state directly and nothing is returned.
    CommonCodeStyleSettings commonSettings = settings.getCommonSettings(OCLanguage.getInstance());
    CommonCodeStyleSettings.IndentOptions indentOptions = commonSettings.getIndentOptions();
    OCCodeStyleSettings ocSettings = settings.getCustomSettings(OCCodeStyleSettings.class);

    // This runs before the formatting fields, but it only writes the header guard pattern and the
    // rule list, which nothing below touches. A subclass that overrides this protected method
    // replaces these naming rules without changing any of the formatting below.
    applyNamingConvention(ocSettings);

    // Existing line breaks survive formatting, and runs of blank lines are cut down to at most one
    // in declarations, in code and before a closing brace.
    commonSettings.KEEP_LINE_BREAKS = true;
    commonSettings.KEEP_BLANK_LINES_IN_DECLARATIONS = 1;
    commonSettings.KEEP_BLANK_LINES_IN_CODE = 1;
    commonSettings.KEEP_BLANK_LINES_BEFORE_RBRACE = 1;

    // With zero here and a keep limit of one above, the formatter adds no blank lines around
    // imports, classes, fields or methods. It still keeps a single blank line that the user
    // already typed.
    commonSettings.BLANK_LINES_BEFORE_IMPORTS = 0;
    commonSettings.BLANK_LINES_AFTER_IMPORTS = 0;
    commonSettings.BLANK_LINES_AROUND_CLASS = 0;
    commonSettings.BLANK_LINES_AROUND_FIELD = 0;
    commonSettings.BLANK_LINES_AROUND_METHOD = 0;
    commonSettings.BLANK_LINES_BEFORE_METHOD_BODY = 0;
    commonSettings.BLANK_LINES_AROUND_FIELD_IN_INTERFACE = 0;
    commonSettings.BLANK_LINES_AROUND_METHOD_IN_INTERFACE = 0;

    // Lets else if keep its if on the same line as else instead of being treated as a nested
    // block. Binary operations that span several lines align their operands.
    commonSettings.SPECIAL_ELSE_IF_TREATMENT = true;
    commonSettings.ALIGN_MULTILINE_BINARY_OPERATION = true;

    commonSettings.SPACE_AROUND_LOGICAL_OPERATORS = true;
    commonSettings.SPACE_AROUND_EQUALITY_OPERATORS = true;
    commonSettings.SPACE_AROUND_RELATIONAL_OPERATORS = true;
    commonSettings.SPACE_AROUND_ADDITIVE_OPERATORS = true;
    commonSettings.SPACE_AROUND_MULTIPLICATIVE_OPERATORS = true;

    commonSettings.SPACE_AFTER_COMMA = true;
    commonSettings.SPACE_BEFORE_COMMA = false;
    commonSettings.SPACE_WITHIN_PARENTHESES = false;
    commonSettings.SPACE_WITHIN_BRACKETS = false;
    // Both calls and declarations get a space before their opening parenthesis, so a call is
    // written as foo (x) while the inside of the parentheses stays tight.
    commonSettings.SPACE_BEFORE_METHOD_CALL_PARENTHESES = true;
    commonSettings.SPACE_BEFORE_METHOD_PARENTHESES = true;
    commonSettings.SPACE_WITHIN_SWITCH_PARENTHESES = false;
    commonSettings.SPACE_WITHIN_CATCH_PARENTHESES = false;
    commonSettings.SPACE_WITHIN_TRY_PARENTHESES = false;
    commonSettings.SPACE_WITHIN_FOR_PARENTHESES = false;
    commonSettings.SPACE_WITHIN_WHILE_PARENTHESES = false;
    commonSettings.SPACE_WITHIN_IF_PARENTHESES = false;
    commonSettings.SPACE_WITHIN_METHOD_PARENTHESES = false;

    commonSettings.SPACE_BEFORE_SWITCH_PARENTHESES = true;
    commonSettings.SPACE_BEFORE_CATCH_PARENTHESES = true;
    commonSettings.SPACE_BEFORE_TRY_PARENTHESES = true;
    commonSettings.SPACE_BEFORE_FOR_PARENTHESES = true;
    commonSettings.SPACE_BEFORE_WHILE_PARENTHESES = true;
    commonSettings.SPACE_BEFORE_IF_PARENTHESES = true;

    // Each of these keywords starts its own line rather than following the closing brace of the
    // previous block.
    commonSettings.FINALLY_ON_NEW_LINE = true;
    commonSettings.CATCH_ON_NEW_LINE = true;
    commonSettings.WHILE_ON_NEW_LINE = true;
    commonSettings.ELSE_ON_NEW_LINE = true;

    // With no forcing, the formatter neither adds nor removes braces around single-statement
    // bodies of for, while, do-while and if.
    commonSettings.FOR_BRACE_FORCE = CodeStyleSettings.DO_NOT_FORCE;
    commonSettings.WHILE_BRACE_FORCE = CodeStyleSettings.DO_NOT_FORCE;
    commonSettings.DOWHILE_BRACE_FORCE = CodeStyleSettings.DO_NOT_FORCE;
    commonSettings.IF_BRACE_FORCE = CodeStyleSettings.DO_NOT_FORCE;

    commonSettings.SPACE_BEFORE_SYNCHRONIZED_LBRACE = true;
    commonSettings.SPACE_BEFORE_FINALLY_LBRACE = true;
    commonSettings.SPACE_BEFORE_CATCH_LBRACE = true;
    commonSettings.SPACE_BEFORE_TRY_LBRACE = true;
    commonSettings.SPACE_BEFORE_SWITCH_LBRACE = true;
    commonSettings.SPACE_BEFORE_DO_LBRACE = true;
    commonSettings.SPACE_BEFORE_FOR_LBRACE = true;
    commonSettings.SPACE_BEFORE_WHILE_LBRACE = true;
    commonSettings.SPACE_BEFORE_ELSE_LBRACE = true;
    commonSettings.SPACE_BEFORE_IF_LBRACE = true;
    commonSettings.SPACE_BEFORE_METHOD_LBRACE = true;
    commonSettings.SPACE_BEFORE_CLASS_LBRACE = true;

    // Long expressions break only when the line would overflow, and the operator moves to the
    // start of the continuation line rather than ending the previous one.
    commonSettings.BINARY_OPERATION_WRAP = CodeStyleSettings.WRAP_AS_NEEDED;
    commonSettings.BINARY_OPERATION_SIGN_ON_NEXT_LINE = true;

    commonSettings.KEEP_SIMPLE_METHODS_IN_ONE_LINE = true;

    commonSettings.ASSIGNMENT_WRAP = CodeStyleSettings.DO_NOT_WRAP;

    // Members are indented further than the visibility keywords (2 versus 1), so the access labels
    // sit between the class brace and the members.
    ocSettings.INDENT_CLASS_MEMBERS = 2;
    ocSettings.INDENT_VISIBILITY_KEYWORDS = 1;

    // Brace placement for blocks uses the doubly shifted next-line style, while class bodies keep
    // their brace at the end of the declaration line.
    commonSettings.BRACE_STYLE = CodeStyleSettings.NEXT_LINE_SHIFTED2;
    commonSettings.CLASS_BRACE_STYLE = CodeStyleSettings.END_OF_LINE;

    // Blocks, methods, functions and namespaces share one placement value, so they stay consistent
    // unless one is changed on its own.
    ocSettings.BLOCK_BRACE_PLACEMENT = 2;
    ocSettings.METHOD_BRACE_PLACEMENT = 2;
    ocSettings.FUNCTION_BRACE_PLACEMENT = 2;
    ocSettings.NAMESPACE_BRACE_PLACEMENT = 2;

    // The return type may be split from the function name only when the line is too long, for both
    // top-level and nested functions.
    ocSettings.FUNCTION_NON_TOP_AFTER_RETURN_TYPE_WRAP = CodeStyleSettings.WRAP_AS_NEEDED;
    ocSettings.FUNCTION_TOP_AFTER_RETURN_TYPE_WRAP = CodeStyleSettings.WRAP_AS_NEEDED;

    // Parameters and arguments are never wrapped automatically, but when the user breaks them by
    // hand the continuation lines align with the first one.
    ocSettings.FUNCTION_PARAMETERS_WRAP = CodeStyleSettings.DO_NOT_WRAP;
    ocSettings.FUNCTION_PARAMETERS_ALIGN_MULTILINE = true;
    ocSettings.FUNCTION_PARAMETERS_NEW_LINE_AFTER_LPAR = false;
    ocSettings.FUNCTION_PARAMETERS_NEW_LINE_BEFORE_RPAR = false;
    ocSettings.FUNCTION_PARAMETERS_COMMA_ON_NEXT_LINE = false;

    ocSettings.FUNCTION_CALL_ARGUMENTS_WRAP = CodeStyleSettings.DO_NOT_WRAP;
    ocSettings.FUNCTION_CALL_ARGUMENTS_ALIGN_MULTILINE = true;
    ocSettings.FUNCTION_CALL_ARGUMENTS_NEW_LINE_AFTER_LPAR = false;
    ocSettings.FUNCTION_CALL_ARGUMENTS_NEW_LINE_BEFORE_RPAR = false;
    ocSettings.FUNCTION_CALL_ARGUMENTS_COMMA_ON_NEXT_LINE = false;

    ocSettings.CLASS_CONSTRUCTOR_INIT_LIST_WRAP = CodeStyleSettings.DO_NOT_WRAP;
    ocSettings.CLASS_CONSTRUCTOR_INIT_LIST_NEW_LINE_AFTER_COLON = CodeStyleSettings.DO_NOT_WRAP;

    ocSettings.SPACE_WITHIN_FUNCTION_DECLARATION_PARENTHESES = false;
    ocSettings.SPACE_WITHIN_EMPTY_FUNCTION_DECLARATION_PARENTHESES = false;
    ocSettings.SPACE_WITHIN_FUNCTION_CALL_PARENTHESES = false;
    ocSettings.SPACE_AFTER_INIT_LIST_COLON = true;
    // Puts the space before the pointer sign and none after it, giving declarations like char *p.
    ocSettings.SPACE_BEFORE_POINTER_IN_DECLARATION = true;
    ocSettings.SPACE_AFTER_POINTER_IN_DECLARATION = false;
    ocSettings.SPACE_AFTER_REFERENCE_IN_RVALUE= false;
    ocSettings.SPACE_AROUND_PM_OPERATORS = false;

    // The assertion only runs when assertions are enabled, and by this point many fields have
    // already been changed. Without it, a null indent options object makes the next line throw a
    // NullPointerException.
    assert indentOptions != null;
    // Plain indents are two columns, continuation lines four, and a tab counts as four columns.
    indentOptions.INDENT_SIZE = 2;
    indentOptions.CONTINUATION_INDENT_SIZE = 4;
    indentOptions.TAB_SIZE = 4;
    indentOptions.KEEP_INDENTS_ON_EMPTY_LINES = false;

    // Runs after every assignment above, so any field the base class sets overrides the value
    // chosen in this method.
    super.apply(settings);
  }

  /**
   * Replaces both the header guard pattern and the whole naming rule list on the given settings
   * rather than adding to them. Every rule matches any visibility and any specifier, so each rule
   * is chosen by entity kind alone.
   */
  protected void applyNamingConvention(@NotNull OCCodeStyleSettings settings) {
    // The ${FILE_NAME} and ${EXT} placeholders are filled in for each file when a guard is
    // generated.
    settings.HEADER_GUARD_STYLE_PATTERN = "_${FILE_NAME}_${EXT}_";

    // Builds seven rules in a new list that replaces any existing one. Macros and enumerators use
    // SCREAMING_SNAKE_CASE, and every other listed kind uses snake_case. For example, a macro
    // named max_size would be expected as MAX_SIZE, while a class named MaxSize would be expected
    // as max_size.
    settings.NAMING_CONVENTION_RULES = ContainerUtil.newArrayList(new NamingConventionRule(EnumSet.of(NamingConventionRule.EntityKind.MACRO), EnumSet.of(NamingConventionRule.Visibility.ANY),
                                                                                          EnumSet.of(NamingConventionRule.Specifier.ANY),
                                                                                          "",
                                                                                          NamingConventionStyle.SCREAMING_SNAKE_CASE,
                                                                                          ""),
                                                                  new NamingConventionRule(EnumSet.of(NamingConventionRule.EntityKind.NAMESPACE),
                                                                                           EnumSet.of(NamingConventionRule.Visibility.ANY),
                                                                                           EnumSet.of(NamingConventionRule.Specifier.ANY),
                                                                                           "",
                                                                                           NamingConventionStyle.SNAKE_CASE,
                                                                                           ""),
                                                                  new NamingConventionRule(
                                                                    EnumSet.of(NamingConventionRule.EntityKind.CLASS, NamingConventionRule.EntityKind.ENUM,
                                                                               NamingConventionRule.EntityKind.UNION,
                                                                               NamingConventionRule.EntityKind.TYPEDEF),
                                                                    EnumSet.of(NamingConventionRule.Visibility.ANY),
                                                                    EnumSet.of(NamingConventionRule.Specifier.ANY),
                                                                    "",
                                                                    NamingConventionStyle.SNAKE_CASE, ""),
                                                                  new NamingConventionRule(
                                                                    EnumSet.of(NamingConventionRule.EntityKind.MEMBER_FIELD,
                                                                               NamingConventionRule.EntityKind.MEMBER_FUNCTION),
                                                                    EnumSet.of(NamingConventionRule.Visibility.ANY),
                                                                    EnumSet.of(NamingConventionRule.Specifier.ANY), "",
                                                                    NamingConventionStyle.SNAKE_CASE, ""),
                                                                  new NamingConventionRule(EnumSet.of(NamingConventionRule.EntityKind.ENUMERATOR),
                                                                                           EnumSet.of(NamingConventionRule.Visibility.ANY),
                                                                                           EnumSet.of(NamingConventionRule.Specifier.ANY),
                                                                                           "",
                                                                                           NamingConventionStyle.SCREAMING_SNAKE_CASE,
                                                                                           ""),
                                                                  new NamingConventionRule(
                                                                    EnumSet.of(NamingConventionRule.EntityKind.GLOBAL_FUNCTION),
                                                                    EnumSet.of(NamingConventionRule.Visibility.ANY),
                                                                    EnumSet.of(NamingConventionRule.Specifier.ANY), "",
                                                                    NamingConventionStyle.SNAKE_CASE, ""),
                                                                  new NamingConventionRule(
                                                                    EnumSet.of(NamingConventionRule.EntityKind.LOCAL_VARIABLE,
                                                                               NamingConventionRule.EntityKind.PARAMETER,
                                                                               NamingConventionRule.EntityKind.GLOBAL_VARIABLE),
                                                                    EnumSet.of(NamingConventionRule.Visibility.ANY),
                                                                    EnumSet.of(NamingConventionRule.Specifier.ANY), "",
                                                                    NamingConventionStyle.SNAKE_CASE, ""));
  }
}
