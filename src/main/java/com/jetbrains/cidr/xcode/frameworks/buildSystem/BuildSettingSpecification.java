/*
 * Builds a setting's specification (name, type, category, default value, description) from one
 * option dictionary of a build system or compiler specification. create reads the option's Type
 * entry to choose the kind, and makes an EnumBuildSettingSpecification for enumerations so their
 * value lists are read too. readOptions runs create over a specification's Options list and keeps
 * at most one specification per setting name. getDescription lets a single specification serve as
 * a description provider that answers only for its own setting.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.cidr.xcode.Dictionary;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The specification of one build setting, as an option of a build system or compiler specification
 * declares it: its type, category and default value.
 */
public class BuildSettingSpecification implements BuildSettingDescriptionProvider {
  /**
   * The kinds an option's Type entry can name; each constant holds the text used in specification
   * files.
   */
  public enum Type {
    STRING("String"),
    STRING_LIST("StringList"),
    PATH("Path"),
    PATH_LIST("PathList"),
    BOOLEAN("Boolean"),
    ENUM("Enumeration");

    @NotNull private final String mySpecName;

    Type(@NotNull String specName) {
      mySpecName = specName;
    }

    /**
     * The type an option's Type names; an unknown or missing one is a string.
     */
    @NotNull
    public static Type fromSpecName(@Nullable String specName) {
      for (Type each : values()) {
        // The match ignores case, so "pathlist" gives PATH_LIST; equalsIgnoreCase is false for a
        // null argument, so a missing Type falls through to STRING.
        if (each.mySpecName.equalsIgnoreCase(specName)) return each;
      }
      return STRING;
    }
  }

  /**
   * The setting names that isSDKSetting and isArchitecturesSetting compare against.
   */
  @NonNls private static final String SDK_SETTING = "SDKROOT";
  @NonNls private static final String ARCHITECTURES_SETTING = "ARCHS";

  @NotNull private final String myName;
  @NotNull private final Type myType;
  @Nullable private final String myCategory;
  @Nullable private final String myDefaultValue;
  @NotNull private final BuildSettingDescription myDescription;

  protected BuildSettingSpecification(@NotNull Dictionary option, @NotNull Type type) {
    myName = option.getNotNullString("Name");
    myType = type;
    myCategory = option.getString("Category");
    // The default may be stored as a non-string value; it is kept as that value's toString text,
    // and stays null when the option gives none.
    Object defaultValue = option.getAttribute("DefaultValue");
    myDefaultValue = defaultValue == null ? null : defaultValue.toString();
    myDescription = BuildSettingDescription.fromOption(option);
  }

  /**
   * The specification of an option dictionary; null when it names no setting.
   */
  @Nullable
  public static BuildSettingSpecification create(@NotNull Dictionary option) {
    // An option without a Name yields no specification, so readOptions skips it.
    if (option.getString("Name") == null) return null;
    Type type = Type.fromSpecName(option.getString("Type"));
    return type == Type.ENUM ? new EnumBuildSettingSpecification(option) : new BuildSettingSpecification(option, type);
  }

  /**
   * The specifications of the Options of a specification dictionary, by setting name, in order.
   */
  @NotNull
  public static Map<String, BuildSettingSpecification> readOptions(@NotNull Dictionary spec) {
    Map<String, BuildSettingSpecification> result = new LinkedHashMap<>();
    for (Dictionary each : spec.getAttributeList("Options", Dictionary.class, Collections.emptyList())) {
      BuildSettingSpecification option = create(each);
      // putIfAbsent makes the first option with a name win and drops later duplicates; the
      // LinkedHashMap keeps the order of the Options list.
      if (option != null) result.putIfAbsent(option.getName(), option);
    }
    return result;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public Type getType() {
    return myType;
  }

  @Nullable
  public String getCategory() {
    return myCategory;
  }

  @Nullable
  public String getDefaultValue() {
    return myDefaultValue;
  }

  public boolean isSDKSetting() {
    return SDK_SETTING.equals(myName);
  }

  public boolean isArchitecturesSetting() {
    return ARCHITECTURES_SETTING.equals(myName);
  }

  @Nullable
  @Override
  public BuildSettingDescription getDescription(@NotNull String settingName) {
    // Any other name gets null, so callers may ask this provider about any setting.
    return myName.equals(settingName) ? myDescription : null;
  }

  @Override
  public String toString() {
    return myName + ": " + myType;
  }
}
