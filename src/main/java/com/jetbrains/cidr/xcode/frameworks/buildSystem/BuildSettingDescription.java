package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.cidr.xcode.Dictionary;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a build setting option of a specification tells the user: its display name, description and
 * the display names of its values.
 */
public class BuildSettingDescription {
  @Nullable private final String myDisplayName;
  @Nullable private final String myDescription;
  @NotNull private final Map<String, ValueDescription> myValueSpecs;

  public BuildSettingDescription(@Nullable String displayName, @Nullable String description,
                                 @NotNull Map<String, ValueDescription> valueSpecs) {
    myDisplayName = displayName;
    myDescription = description;
    myValueSpecs = Collections.unmodifiableMap(new LinkedHashMap<>(valueSpecs));
  }

  /**
   * The description of an option dictionary of a specification (DisplayName, Description, and the
   * Values given as dictionaries with Value and DisplayName).
   */
  @NotNull
  public static BuildSettingDescription fromOption(@NotNull Dictionary option) {
    Map<String, ValueDescription> values = new LinkedHashMap<>();
    List<Object> valueList = option.getAttributeList("Values", Object.class, Collections.emptyList());
    for (Object each : valueList) {
      if (each instanceof Map<?, ?> map && map.get("Value") instanceof String value) {
        Object displayName = map.get("DisplayName");
        values.put(value, new ValueDescription(displayName instanceof String name ? name : null));
      }
    }
    return new BuildSettingDescription(option.getString("DisplayName"), option.getString("Description"), values);
  }

  @Nullable
  public String getDisplayName() {
    return myDisplayName;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  /**
   * The descriptions of the values, by value.
   */
  @NotNull
  public Map<String, ValueDescription> getValueSpecs() {
    return myValueSpecs;
  }

  public static class ValueDescription {
    @Nullable private final String myDisplayName;

    public ValueDescription(@Nullable String displayName) {
      myDisplayName = displayName;
    }

    @Nullable
    public String getDisplayName() {
      return myDisplayName;
    }
  }
}
