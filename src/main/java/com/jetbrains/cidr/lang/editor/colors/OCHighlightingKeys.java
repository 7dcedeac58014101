/*
 * Creates the colour keys as static constants when the class loads, each registered under a fixed
 * external name that starts with "OC.". A key created with a second argument inherits that
 * language default's attributes until a colour scheme sets its own; a key created with only a name
 * has just what colour schemes give it. Nothing else is stored, and the class cannot be
 * instantiated.
 */
package com.jetbrains.cidr.lang.editor.colors;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

/**
 * The colour keys of C, C++ and Objective-C highlighting; keys of common token kinds fall back to
 * the shared language defaults.
 */
public final class OCHighlightingKeys {
  /**
   * Created with a name only, so this key shows only what a colour scheme defines for it; the same
   * holds for every key here without a second argument.
   */
  public static final TextAttributesKey STRUCT_LIKE = createTextAttributesKey("OC.STRUCT_LIKE");
  /**
   * Falls back to the same default as INSTANCE_VARIABLE, so struct fields and instance variables
   * look alike until a scheme tells them apart.
   */
  public static final TextAttributesKey STRUCT_FIELD = createTextAttributesKey("OC.STRUCT_FIELD", DefaultLanguageHighlighterColors.INSTANCE_FIELD);
  /**
   * Shares its default with METHOD_DECLARATION, so function and method declarations start with one
   * look.
   */
  public static final TextAttributesKey FUNCTION_DECLARATION = createTextAttributesKey("OC.FUNCTION_DECLARATION", DefaultLanguageHighlighterColors.FUNCTION_DECLARATION);
  /**
   * Calls fall back to the function-call default, while METHOD_CALL falls back to the
   * instance-method default, so the two kinds of call can differ in a scheme that sets those
   * defaults differently.
   */
  public static final TextAttributesKey FUNCTION_CALL = createTextAttributesKey("OC.FUNCTION_CALL", DefaultLanguageHighlighterColors.FUNCTION_CALL);
  public static final TextAttributesKey LOCAL_VARIABLE = createTextAttributesKey("OC.LOCAL_VARIABLE");
  public static final TextAttributesKey PARAMETER = createTextAttributesKey("OC.PARAMETER", DefaultLanguageHighlighterColors.PARAMETER);
  public static final TextAttributesKey MACRONAME = createTextAttributesKey("OC.MACRONAME");
  public static final TextAttributesKey TYPEDEF = createTextAttributesKey("OC.TYPEDEF");
  /**
   * Colour schemes store their settings under the external name, such as "OC.OC_STRING"; changing
   * the string would detach the key from settings saved under the old one.
   */
  public static final TextAttributesKey OC_STRING = createTextAttributesKey("OC.OC_STRING", DefaultLanguageHighlighterColors.STRING);
  public static final TextAttributesKey NAMESPACE_LIKE = createTextAttributesKey("OC.NAMESPACE_LIKE");
  public static final TextAttributesKey MACRO_PARAMETER = createTextAttributesKey("OC.MACRO_PARAMETER");
  public static final TextAttributesKey INSTANCE_VARIABLE = createTextAttributesKey("OC.INSTANCE_VARIABLE", DefaultLanguageHighlighterColors.INSTANCE_FIELD);
  public static final TextAttributesKey GLOBAL_VARIABLE = createTextAttributesKey("OC.GLOBAL_VARIABLE");
  public static final TextAttributesKey ENUM_CONST = createTextAttributesKey("OC.ENUM_CONST");
  public static final TextAttributesKey OC_NUMBER = createTextAttributesKey("OC.OC_NUMBER", DefaultLanguageHighlighterColors.NUMBER);
  public static final TextAttributesKey OC_DIRECTIVE = createTextAttributesKey("OC.OC_DIRECTIVE");
  public static final TextAttributesKey CONDITIONALLY_NOT_COMPILED = createTextAttributesKey("OC.CONDITIONALLY_NOT_COMPILED");
  public static final TextAttributesKey CLASS_REFERENCE = createTextAttributesKey("OC.CLASS_REFERENCE");
  public static final TextAttributesKey TEMPLATE_TYPE = createTextAttributesKey("OC.TEMPLATE_TYPE");
  public static final TextAttributesKey SELFSUPERTHIS = createTextAttributesKey("OC.SELFSUPERTHIS");
  public static final TextAttributesKey OVERLOADED_OPERATOR = createTextAttributesKey("OC.OVERLOADED_OPERATOR");
  public static final TextAttributesKey OC_FORMAT_STRING_TOKEN = createTextAttributesKey("OC.OC_FORMAT_STRING_TOKEN");
  public static final TextAttributesKey OC_DOC_COMMENT_TAG_VALUE = createTextAttributesKey("OC.OC_DOC_COMMENT_TAG_VALUE");
  /**
   * The doc tag falls back to the doc-comment-tag default, but the tag value on the line before
   * has no fallback of its own.
   */
  public static final TextAttributesKey OC_DOC_COMMENT_TAG = createTextAttributesKey("OC.OC_DOC_COMMENT_TAG", DefaultLanguageHighlighterColors.DOC_COMMENT_TAG);
  public static final TextAttributesKey OC_DOC_COMMENT = createTextAttributesKey("OC.OC_DOC_COMMENT", DefaultLanguageHighlighterColors.DOC_COMMENT);
  public static final TextAttributesKey DEPENDENT_CODE = createTextAttributesKey("OC.DEPENDENT_CODE");
  public static final TextAttributesKey CONCEPT = createTextAttributesKey("OC.CONCEPT");
  public static final TextAttributesKey PROTOCOL_REFERENCE = createTextAttributesKey("OC.PROTOCOL_REFERENCE");
  /**
   * Line, block and doc comment keys each map to the matching comment default, so they keep the
   * language-wide looks unless a scheme overrides them.
   */
  public static final TextAttributesKey OC_LINE_COMMENT = createTextAttributesKey("OC.OC_LINE_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT);
  public static final TextAttributesKey OC_KEYWORD = createTextAttributesKey("OC.OC_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD);
  public static final TextAttributesKey OC_BLOCK_COMMENT = createTextAttributesKey("OC.OC_BLOCK_COMMENT", DefaultLanguageHighlighterColors.BLOCK_COMMENT);
  public static final TextAttributesKey METHOD_DECLARATION = createTextAttributesKey("OC.METHOD_DECLARATION", DefaultLanguageHighlighterColors.FUNCTION_DECLARATION);
  public static final TextAttributesKey METHOD_CALL = createTextAttributesKey("OC.METHOD_CALL", DefaultLanguageHighlighterColors.INSTANCE_METHOD);
  public static final TextAttributesKey LABEL = createTextAttributesKey("OC.LABEL");
  public static final TextAttributesKey TEMPLATE_VALUE = createTextAttributesKey("OC.TEMPLATE_VALUE");
  public static final TextAttributesKey STD_INIT_LIST_BRACES = createTextAttributesKey("OC.STD_INIT_LIST_BRACES");
  public static final TextAttributesKey PROPERTY_ATTRIBUTE = createTextAttributesKey("OC.PROPERTY_ATTRIBUTE");
  public static final TextAttributesKey PROPERTY = createTextAttributesKey("OC.PROPERTY");
  public static final TextAttributesKey OC_VALID_STRING_ESCAPE = createTextAttributesKey("OC.OC_VALID_STRING_ESCAPE", DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE);
  /**
   * Apart from OC_HEADER_PATH, the keys from here to OC_BRACES each fall back to the default of
   * the same kind, so a change to that shared default reaches C-family code too unless a scheme
   * overrides the key.
   */
  public static final TextAttributesKey OC_SEMICOLON = createTextAttributesKey("OC.OC_SEMICOLON", DefaultLanguageHighlighterColors.SEMICOLON);
  public static final TextAttributesKey OC_PARENTHS = createTextAttributesKey("OC.OC_PARENTHS", DefaultLanguageHighlighterColors.PARENTHESES);
  public static final TextAttributesKey OC_OPERATION_SIGN = createTextAttributesKey("OC.OC_OPERATION_SIGN", DefaultLanguageHighlighterColors.OPERATION_SIGN);
  public static final TextAttributesKey OC_INVALID_STRING_ESCAPE = createTextAttributesKey("OC.OC_INVALID_STRING_ESCAPE", DefaultLanguageHighlighterColors.INVALID_STRING_ESCAPE);
  public static final TextAttributesKey OC_HEADER_PATH = createTextAttributesKey("OC.OC_HEADER_PATH");
  public static final TextAttributesKey OC_DOT = createTextAttributesKey("OC.OC_DOT", DefaultLanguageHighlighterColors.DOT);
  public static final TextAttributesKey OC_COMMA = createTextAttributesKey("OC.OC_COMMA", DefaultLanguageHighlighterColors.COMMA);
  public static final TextAttributesKey OC_BRACKETS = createTextAttributesKey("OC.OC_BRACKETS", DefaultLanguageHighlighterColors.BRACKETS);
  public static final TextAttributesKey OC_BRACES = createTextAttributesKey("OC.OC_BRACES", DefaultLanguageHighlighterColors.BRACES);
  /**
   * Bad characters, like the header path above, get no default and show only scheme-defined
   * attributes.
   */
  public static final TextAttributesKey OC_BAD_CHARACTER = createTextAttributesKey("OC.OC_BAD_CHARACTER");
  public static final TextAttributesKey GENERIC_PARAMETER = createTextAttributesKey("OC.GENERIC_PARAMETER");
  public static final TextAttributesKey EXTERN_VARIABLE = createTextAttributesKey("OC.EXTERN_VARIABLE");
  public static final TextAttributesKey DEDUCTION_GUIDE = createTextAttributesKey("OC.DEDUCTION_GUIDE");

  /**
   * Private constructor: the class is used only through its static fields.
   */
  private OCHighlightingKeys() {
  }
}
