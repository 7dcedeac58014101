package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.cidr.xcode.Dictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The specification of a build setting that takes one of a list of values.
 */
public class EnumBuildSettingSpecification extends BuildSettingSpecification {
  @NotNull private final List<String> myValues;

  EnumBuildSettingSpecification(@NotNull Dictionary option) {
    super(option, Type.ENUM);
    List<String> values = new ArrayList<>();
    // Values are plain strings or dictionaries with a Value.
    for (Object each : option.getAttributeList("Values", Object.class, Collections.emptyList())) {
      if (each instanceof String value) values.add(value);
      else if (each instanceof Map<?, ?> map && map.get("Value") instanceof String value) values.add(value);
    }
    myValues = Collections.unmodifiableList(values);
  }

  @NotNull
  public List<String> getValues() {
    return myValues;
  }
}
