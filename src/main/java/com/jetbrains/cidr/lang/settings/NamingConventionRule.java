/*
 * Holds one naming rule of the code style and checks or rewrites names by it. A rule applies to
 * the entity kinds it lists, or to every kind when it lists ANY. matches and apply both strip the
 * rule's prefix and suffix once and let the naming style check or rewrite the rest; apply then
 * adds the prefix and suffix back. The main constructor copies the enum sets, so rules made by the
 * copy constructor or copyRules share no sets. Setters and getters hand over the sets themselves.
 */
package com.jetbrains.cidr.lang.settings;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * One naming rule of the code style: the entities it applies to (kinds, visibilities,
 * specifiers), and the prefix, style and suffix their names must have.
 */
public class NamingConventionRule {
  /** An enum shown to the user by a readable name: MEMBER_FIELD reads "Member field". */
  public interface TextPresentableEnum<T extends Enum<T>> {
    @NotNull
    default String toPresentableText() {
      // Example: MEMBER_FIELD becomes "member field", and raising its first letter gives "Member
      // field".
      String name = ((Enum<?>)this).name().replace('_', ' ').toLowerCase(Locale.ROOT);
      return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
  }

  public enum EntityKind implements TextPresentableEnum<EntityKind> {
    ANY, MACRO, NAMESPACE, CLASS, ENUM, UNION, TYPEDEF, ENUMERATOR, MEMBER_FIELD, MEMBER_FUNCTION, GLOBAL_FUNCTION, GLOBAL_VARIABLE,
    LOCAL_VARIABLE, PARAMETER
  }

  public enum Visibility implements TextPresentableEnum<Visibility> {
    ANY
  }

  public enum Specifier implements TextPresentableEnum<Specifier> {
    ANY
  }

  /**
   * A rule that lists ANY counts as a member rule here, so visibility applies to it too.
   */
  private static final EnumSet<EntityKind> MEMBER_KINDS = EnumSet.of(EntityKind.ANY, EntityKind.MEMBER_FIELD, EntityKind.MEMBER_FUNCTION);
  /**
   * Kinds whose rules take specifiers: ANY and every kind except macros, namespaces, classes,
   * enums, unions, typedefs and enumerators.
   */
  private static final EnumSet<EntityKind> VARIABLE_OR_FUNCTION_KINDS =
    EnumSet.of(EntityKind.ANY, EntityKind.MEMBER_FIELD, EntityKind.MEMBER_FUNCTION, EntityKind.GLOBAL_FUNCTION, EntityKind.GLOBAL_VARIABLE,
               EntityKind.LOCAL_VARIABLE, EntityKind.PARAMETER);

  @NotNull private EnumSet<EntityKind> myEntityKind;
  @NotNull private EnumSet<Visibility> myVisibility;
  @NotNull private EnumSet<Specifier> mySpecifier;
  @NotNull private String myCustomPrefix;
  @NotNull private NamingConventionStyle myNamingConventionStyle;
  @NotNull private String myCustomSuffix;

  public NamingConventionRule(@NotNull EnumSet<EntityKind> entityKinds,
                              @NotNull EnumSet<Visibility> visibilities,
                              @NotNull EnumSet<Specifier> specifiers,
                              @NotNull String prefix,
                              @NotNull NamingConventionStyle style,
                              @NotNull String suffix) {
    // EnumSet.copyOf of an EnumSet also accepts an empty set. The new rule never shares the
    // caller's sets.
    myEntityKind = EnumSet.copyOf(entityKinds);
    myVisibility = EnumSet.copyOf(visibilities);
    mySpecifier = EnumSet.copyOf(specifiers);
    myCustomPrefix = prefix;
    myNamingConventionStyle = style;
    myCustomSuffix = suffix;
  }

  public NamingConventionRule(@NotNull EntityKind entityKind,
                              @NotNull Visibility visibility,
                              @NotNull Specifier specifier,
                              @NotNull String prefix,
                              @NotNull NamingConventionStyle style,
                              @NotNull String suffix) {
    this(EnumSet.of(entityKind), EnumSet.of(visibility), EnumSet.of(specifier), prefix, style, suffix);
  }

  public NamingConventionRule(@NotNull NamingConventionRule rule) {
    // Strings and the style cannot change, so once the main constructor copies the sets this is a
    // fully independent copy.
    this(rule.myEntityKind, rule.myVisibility, rule.mySpecifier, rule.myCustomPrefix, rule.myNamingConventionStyle, rule.myCustomSuffix);
  }

  @NotNull
  public static List<NamingConventionRule> copyRules(@NotNull List<NamingConventionRule> rules) {
    List<NamingConventionRule> copies = new ArrayList<>(rules.size());
    for (NamingConventionRule rule : rules) {
      copies.add(new NamingConventionRule(rule));
    }
    return copies;
  }

  /** Whether the rule names this kind, itself or through ANY. */
  public boolean appliesTo(@NotNull EntityKind kind) {
    // Example: {MEMBER_FIELD} applies to MEMBER_FIELD only, while {ANY} applies to every kind.
    return myEntityKind.contains(kind) || myEntityKind.contains(EntityKind.ANY);
  }

  /** Whether the name has the prefix, then a non-empty part in the rule's style, then the suffix. */
  public boolean matches(@NotNull String name) {
    // Example with prefix "m_", no suffix and CAMEL_CASE: "m_count" leaves "count", which camel
    // case keeps, so it matches. "count" fails the prefix test although its core is the same. "m_"
    // leaves an empty core and fails.
    String core = stripAffixes(name);
    return name.startsWith(myCustomPrefix) && name.endsWith(myCustomSuffix) && !core.isEmpty() && myNamingConventionStyle.matches(core);
  }

  /** The name with the rule's prefix, style and suffix; empty when nothing is left between prefix and suffix. */
  @NotNull
  public String apply(@NotNull String name) {
    // Existing affixes are stripped first so they are not doubled. With prefix "m_" and
    // SNAKE_CASE, "m_itemCount" gives the core "item_count" and then "m_item_count".
    String core = myNamingConventionStyle.apply(stripAffixes(name));
    return core.isEmpty() ? "" : myCustomPrefix + core + myCustomSuffix;
  }

  @NotNull
  private String stripAffixes(@NotNull String name) {
    // Removes at most one prefix and then one suffix; an empty affix leaves the name unchanged.
    String core = name.startsWith(myCustomPrefix) ? name.substring(myCustomPrefix.length()) : name;
    return core.endsWith(myCustomSuffix) ? core.substring(0, core.length() - myCustomSuffix.length()) : core;
  }

  public boolean isVisibilityApplicable() {
    // True when any listed kind is a member kind or ANY.
    return myEntityKind.stream().anyMatch(MEMBER_KINDS::contains);
  }

  public boolean isSpecifierApplicable() {
    return myEntityKind.stream().anyMatch(VARIABLE_OR_FUNCTION_KINDS::contains);
  }

  @NotNull
  public EnumSet<EntityKind> getEntityKind() {
    return myEntityKind;
  }

  /**
   * Stores the given set itself, not a copy; setVisibility and setSpecifier do the same.
   */
  public void setEntityKind(@NotNull EnumSet<EntityKind> entityKind) {
    myEntityKind = entityKind;
  }

  @NotNull
  public EnumSet<Visibility> getVisibility() {
    return myVisibility;
  }

  public void setVisibility(@NotNull EnumSet<Visibility> visibility) {
    myVisibility = visibility;
  }

  @NotNull
  public EnumSet<Specifier> getSpecifier() {
    return mySpecifier;
  }

  public void setSpecifier(@NotNull EnumSet<Specifier> specifier) {
    mySpecifier = specifier;
  }

  @NotNull
  public String getCustomPrefix() {
    return myCustomPrefix;
  }

  public void setCustomPrefix(@NotNull String customPrefix) {
    myCustomPrefix = customPrefix;
  }

  @NotNull
  public NamingConventionStyle getNamingConventionStyle() {
    return myNamingConventionStyle;
  }

  public void setNamingConventionStyle(@NotNull NamingConventionStyle namingConventionStyle) {
    myNamingConventionStyle = namingConventionStyle;
  }

  @NotNull
  public String getCustomSuffix() {
    return myCustomSuffix;
  }

  public void setCustomSuffix(@NotNull String customSuffix) {
    myCustomSuffix = customSuffix;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof NamingConventionRule)) return false;
    NamingConventionRule rule = (NamingConventionRule)o;
    // Sets compare by content, and the style compares by identity since it is an enum.
    return myEntityKind.equals(rule.myEntityKind) && myVisibility.equals(rule.myVisibility) && mySpecifier.equals(rule.mySpecifier) &&
           myCustomPrefix.equals(rule.myCustomPrefix) && myNamingConventionStyle == rule.myNamingConventionStyle &&
           myCustomSuffix.equals(rule.myCustomSuffix);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myEntityKind, myVisibility, mySpecifier, myCustomPrefix, myNamingConventionStyle, myCustomSuffix);
  }
}
