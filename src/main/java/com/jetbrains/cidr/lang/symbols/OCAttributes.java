/*
 * Defines the attribute names used for C, C++, Objective-C and CUDA declarations, plus stateless
 * static helpers for matching them in attribute string collections. A lookup accepts either the
 * plain name or its double-underscore form from wrapWithUnderscores. An attribute with a parameter
 * is stored as the name, a '#', then the value, and getAttributeParameter returns that value.
 */
package com.jetbrains.cidr.lang.symbols;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCAttributes {
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_UNUSED = "unused";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_USED = "used";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_CXX_MAYBE_UNUSED = "maybe_unused";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_CXX_NORETURN = "noreturn";

  @NotNull @NlsSafe
  public static final String ATTRIBUTE_IBOUTLET = "iboutlet";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_IBOUTLET_COLLECTION = "iboutletcollection";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_IBACTION = "ibaction";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_RETURNS_RETAINED = "ns_returns_retained";
  @NotNull
  @NlsSafe
  public static final String ATTRIBUTE_OVERLOADABLE = "overloadable";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_DEPRECATED = "deprecated";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_UNAVAILABLE = "unavailable";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_TRANSPARENT_UNION = "transparent_union";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_SWIFT_NAME = "swift_name";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_SWIFT_WRAPPER = "swift_wrapper";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_UNUSED_MACRO = "__attribute__((unused))";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_MIN_IOS_VERSION = "__min_ios_version";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_MIN_MACOS_VERSION = "__min_macos_version";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_RETURNS_RETAINED_MACRO = "NS_RETURNS_RETAINED";
  @NotNull @NlsSafe
  public static final String ATTRIBUTE_MODE = "mode";

  @NotNull
  public static final Set<@NlsSafe String> CUDA_ATTRIBUTES = ContainerUtil.immutableSet("global", "device", "host");

  /**
   * Matches either spelling, so "unused" is found as "unused" or as "__unused__". A name that
   * already starts with '_' is checked only as given, because wrapWithUnderscores returns it
   * unchanged.
   */
  public static boolean hasAttribute(@NotNull Collection<String> attributes, @NotNull String attribute) {
    return attributes.contains(attribute) || attributes.contains(wrapWithUnderscores(attribute));
  }

  /**
   * Builds the C++11 bracket form, e.g. "noreturn" becomes "[[noreturn]]".
   */
  public static String makeCppAttribute(String attribute) {
    return "[[" + attribute + "]]";
  }

  @Nullable
  public static String getAttributeParameter(@NotNull Collection<String> attributes, @NotNull String attribute) {
    final String plainAttributePrefix = attributeParameterPrefix(attribute);
    final String underscoredAttributePrefix = attributeParameterPrefix(wrapWithUnderscores(attribute));

    // Returns the value from the first matching element in iteration order, checking the plain
    // prefix before the underscored one. For "mode", both "mode#QI" and "__mode__#QI" yield "QI".
    // Returns null for an empty collection or when nothing matches.
    for (@NlsSafe String curAttribute : attributes) {
      if (curAttribute.startsWith(plainAttributePrefix)) {
        return curAttribute.substring(plainAttributePrefix.length());
      }
      if (curAttribute.startsWith(underscoredAttributePrefix)) {
        return curAttribute.substring(underscoredAttributePrefix.length());
      }
    }

    return null;
  }

  @NotNull
  public static String attributeParameterPrefix(@NotNull String attribute) {
    // The '#' separates the name from its parameter, so "mode" gives "mode#".
    return attribute + '#';
  }

  @NotNull
  public static String wrapWithUnderscores(@NotNull String attribute) {
    // Names already beginning with an underscore, such as "__min_ios_version", are kept as they
    // are, so the result never gains extra leading underscores.
    if (StringUtil.startsWithChar(attribute, '_')) return attribute;
    return "__" + attribute + "__";
  }

  @NotNull
  public static String trimUnderscores(@NotNull String attribute) {
    // Requiring a length above 4 keeps a non-empty middle, so "____" is returned unchanged while
    // "__unused__" becomes "unused". This does not fully undo wrapWithUnderscores, which leaves
    // names starting with '_' unwrapped.
    if (attribute.length() > 4 && attribute.startsWith("__") && attribute.endsWith("__")) {
      return attribute.substring(2, attribute.length() - 2);
    }
    return attribute;
  }
}
