/*
 * Reads a specification dictionary's Identifier and its Options once, at construction, into a map
 * from setting name to specification. All lookups (setting names, specifications, descriptions)
 * answer from that map. Descriptions are delegated to the setting's own specification.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.cidr.xcode.Dictionary;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A specification that declares build settings in its Options (a build system, a compiler): their
 * specifications and descriptions.
 */
public abstract class OptionsSpecification implements BuildSettingSpecificationProvider, BuildSettingDescriptionProvider {
  @NotNull private final String myIdentifier;
  @NotNull private final Map<String, BuildSettingSpecification> mySettings;

  protected OptionsSpecification(@NotNull Dictionary spec) {
    myIdentifier = spec.getNotNullString("Identifier");
    // The map from readOptions keeps the order of the Options list, so getBuildSettings lists
    // settings in declaration order; wrapping it makes the returned key set read-only.
    mySettings = Collections.unmodifiableMap(BuildSettingSpecification.readOptions(spec));
  }

  @NotNull
  public String getIdentifier() {
    return myIdentifier;
  }

  @NotNull
  @Override
  public Collection<String> getBuildSettings() {
    return mySettings.keySet();
  }

  @Nullable
  @Override
  public BuildSettingSpecification getSpecification(@NotNull String settingName) {
    return mySettings.get(settingName);
  }

  @Nullable
  @Override
  public String getCategoryDescription(@Nullable String category) {
    // No category text is given at this level; it is always null.
    return null;
  }

  @Nullable
  @Override
  public BuildSettingDescription getDescription(@NotNull String settingName) {
    BuildSettingSpecification spec = mySettings.get(settingName);
    // A setting that is not among the Options gets null instead of a description.
    return spec == null ? null : spec.getDescription(settingName);
  }

  @Override
  public String toString() {
    return myIdentifier;
  }
}
