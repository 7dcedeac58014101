/*
 * Holds the C/C++/Objective-C formatter options that the common settings lack, as public fields,
 * plus an ordered list of naming rules. readExternal and writeExternal first call the inherited
 * versions. They then read or write the rules as a NAMING_CONVENTION_RULES element of "rule"
 * children inside this settings' own tag. Each rule's enum sets are stored as comma-joined
 * constant names: joinSet writes them and readSet parses them back. getNamingConventionRule then
 * picks, for an entity kind, the rule to use from the list that was loaded.
 */
package com.jetbrains.cidr.lang.settings;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The C/C++/Objective-C code style options that the common settings do not have: brace
 * placement of blocks, functions and namespaces, and the indents of members, directives and
 * visibility keywords.
 */
public class OCCodeStyleSettings extends CustomCodeStyleSettings {
  /**
   * Each brace placement starts as CommonCodeStyleSettings.END_OF_LINE, the common settings'
   * constant for a brace kept on the line it opens.
   */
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
  /** Whether the body of a templated struct or class is indented from its template header. */
  public boolean TEMPLATE_DECLARATION_STRUCT_BODY_INDENT = false;
  /** Whether the body of a templated function is indented from its template header. */
  public boolean TEMPLATE_DECLARATION_FUNCTION_BODY_INDENT = false;
  public int INDENT_PREPROCESSOR_DIRECTIVE = 0;
  public boolean INDENT_DIRECTIVE_AS_CODE = false;
  public boolean INDENT_INTERFACE_MEMBERS_EXCEPT_IVARS_BLOCK = false;
  /** Whether generated instance variables go into the @implementation rather than the @interface. */
  public boolean PUT_IVARS_TO_IMPLEMENTATION = true;

  /**
   * The fields from here to SPACE_WITHIN_FUNCTION_DECLARATION_PARENTHESES have no initializer, so
   * they start at Java's defaults, 0 or false, until they are read or set.
   */
  public int CLASS_CONSTRUCTOR_INIT_LIST_NEW_LINE_AFTER_COLON;
  public int CLASS_CONSTRUCTOR_INIT_LIST_WRAP;
  public boolean FUNCTION_CALL_ARGUMENTS_ALIGN_MULTILINE;
  public boolean FUNCTION_CALL_ARGUMENTS_COMMA_ON_NEXT_LINE;
  public boolean FUNCTION_CALL_ARGUMENTS_NEW_LINE_AFTER_LPAR;
  public boolean FUNCTION_CALL_ARGUMENTS_NEW_LINE_BEFORE_RPAR;
  public int FUNCTION_CALL_ARGUMENTS_WRAP;
  public int FUNCTION_NON_TOP_AFTER_RETURN_TYPE_WRAP;
  public boolean FUNCTION_PARAMETERS_ALIGN_MULTILINE;
  public boolean FUNCTION_PARAMETERS_COMMA_ON_NEXT_LINE;
  public boolean FUNCTION_PARAMETERS_NEW_LINE_AFTER_LPAR;
  public boolean FUNCTION_PARAMETERS_NEW_LINE_BEFORE_RPAR;
  public int FUNCTION_PARAMETERS_WRAP;
  public int FUNCTION_TOP_AFTER_RETURN_TYPE_WRAP;
  public int METHOD_BRACE_PLACEMENT;
  public boolean SPACE_AFTER_INIT_LIST_COLON;
  public boolean SPACE_AFTER_POINTER_IN_DECLARATION;
  public boolean SPACE_AFTER_REFERENCE_IN_RVALUE;
  public boolean SPACE_AROUND_PM_OPERATORS;
  public boolean SPACE_BEFORE_POINTER_IN_DECLARATION;
  public boolean SPACE_WITHIN_EMPTY_FUNCTION_DECLARATION_PARENTHESES;
  public boolean SPACE_WITHIN_FUNCTION_CALL_PARENTHESES;
  public boolean SPACE_WITHIN_FUNCTION_DECLARATION_PARENTHESES;

  /** The header guard macro built from the file's name and extension, e.g. "${FILE_NAME}_${EXT}". */
  public String HEADER_GUARD_STYLE_PATTERN = "${PROJECT_NAME}_${FILE_NAME}_${EXT}";
  /** The naming rules of the entity kinds, tried in order. */
  public List<NamingConventionRule> NAMING_CONVENTION_RULES = new ArrayList<>();

  public OCCodeStyleSettings(CodeStyleSettings container) {
    // The name given here is what getTagName returns, so readExternal and writeExternal look for,
    // or create, a child element named OCCodeStyleSettings.
    super("OCCodeStyleSettings", container);
  }
  /** The rule for names of this kind: of several rules for one kind, the last one in the list. */
  @Nullable
  public NamingConventionRule getNamingConventionRule(@NotNull NamingConventionRule.EntityKind kind) {
    // Walks from the end, so the first match found is the latest rule. With rules [r0, r1] that
    // both apply to a kind, r1 is checked first and returned, and r0 is never checked. If no rule
    // applies, the loop ends and null is returned.
    for (int i = NAMING_CONVENTION_RULES.size() - 1; i >= 0; i--) {
      if (NAMING_CONVENTION_RULES.get(i).appliesTo(kind)) return NAMING_CONVENTION_RULES.get(i);
    }
    return null;
  }

  @Override
  public void readExternal(@NotNull Element parentElement) {
    super.readExternal(parentElement);
    Element element = parentElement.getChild(getTagName());
    Element rules = element == null ? null : element.getChild("NAMING_CONVENTION_RULES");
    // Without a rules element the list is left as it was, so the defaults or earlier values
    // survive.
    if (rules == null) return;
    // A fresh list replaces the old one instead of being appended to, so reading twice does not
    // duplicate rules.
    NAMING_CONVENTION_RULES = new ArrayList<>();
    for (Object child : rules.getChildren("rule")) {
      Element rule = (Element)child;
      // Prefix and suffix default to the empty string. The style attribute has no default, so it
      // must name a NamingConventionStyle constant, or valueOf throws and reading stops.
      NAMING_CONVENTION_RULES.add(new NamingConventionRule(readSet(rule, "kinds", NamingConventionRule.EntityKind.class),
                                                           readSet(rule, "visibilities", NamingConventionRule.Visibility.class),
                                                           readSet(rule, "specifiers", NamingConventionRule.Specifier.class),
                                                           rule.getAttributeValue("prefix", ""),
                                                           NamingConventionStyle.valueOf(rule.getAttributeValue("style")),
                                                           rule.getAttributeValue("suffix", "")));
    }
  }

  @Override
  public void writeExternal(@NotNull Element parentElement, @NotNull CustomCodeStyleSettings parentSettings) {
    super.writeExternal(parentElement, parentSettings);
    // Rules equal to the parent's, compared with List.equals, are not written, so only a differing
    // list is stored. A parent of another type always gets them written.
    if (parentSettings instanceof OCCodeStyleSettings && NAMING_CONVENTION_RULES.equals(((OCCodeStyleSettings)parentSettings).NAMING_CONVENTION_RULES)) return;
    Element rules = new Element("NAMING_CONVENTION_RULES");
    for (NamingConventionRule rule : NAMING_CONVENTION_RULES) {
      rules.addContent(new Element("rule")
                         .setAttribute("kinds", joinSet(rule.getEntityKind()))
                         .setAttribute("visibilities", joinSet(rule.getVisibility()))
                         .setAttribute("specifiers", joinSet(rule.getSpecifier()))
                         .setAttribute("prefix", rule.getCustomPrefix())
                         .setAttribute("style", rule.getNamingConventionStyle().name())
                         .setAttribute("suffix", rule.getCustomSuffix()));
    }
    // The rules go inside this settings' own tag. That tag is added here when the inherited write
    // has not created it.
    Element element = parentElement.getChild(getTagName());
    if (element == null) {
      element = new Element(getTagName());
      parentElement.addContent(element);
    }
    element.addContent(rules);
  }

  @NotNull
  private static String joinSet(@NotNull EnumSet<?> values) {
    // EnumSet iterates in ordinal order. For example, {A, B} becomes "A,B", and an empty set
    // becomes "", which readSet turns back into an empty set.
    return values.stream().map(Enum::name).collect(java.util.stream.Collectors.joining(","));
  }

  @NotNull
  private static <T extends Enum<T>> EnumSet<T> readSet(@NotNull Element rule, @NotNull String attribute, @NotNull Class<T> type) {
    EnumSet<T> values = EnumSet.noneOf(type);
    // A missing attribute reads as "", and "".split(",") yields one empty string, which the
    // isEmpty check skips. A name that is not a constant of type makes Enum.valueOf throw
    // IllegalArgumentException.
    for (String name : rule.getAttributeValue(attribute, "").split(",")) {
      if (!name.isEmpty()) values.add(Enum.valueOf(type, name));
    }
    return values;
  }
}
