package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.cidr.xcode.Dictionary;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A build system of the specifications (Type BuildSystem): the build settings it declares, with
 * their specifications and descriptions.
 */
public class AppleBuildSystem implements BuildSettingSpecificationProvider, BuildSettingDescriptionProvider {
  public enum Type {
    NATIVE("com.apple.build-system.native"),
    EXTERNAL("com.apple.build-system.external");

    @NotNull @NonNls private final String myIdentifier;

    Type(@NotNull @NonNls String identifier) {
      myIdentifier = identifier;
    }

    @NotNull
    public String getIdentifier() {
      return myIdentifier;
    }
  }

  @NonNls public static final String SPEC_TYPE = "BuildSystem";

  @NotNull private final String myIdentifier;
  @NotNull private final Map<String, BuildSettingSpecification> mySettings;

  public AppleBuildSystem(@NotNull Dictionary spec) {
    myIdentifier = spec.getNotNullString("Identifier");
    mySettings = Collections.unmodifiableMap(BuildSettingSpecification.readOptions(spec));
  }

  /**
   * The build system of the given type among the specifications, else null.
   */
  @Nullable
  public static AppleBuildSystem find(@NotNull Collection<Dictionary> specs, @NotNull Type type) {
    for (Dictionary each : specs) {
      if (SPEC_TYPE.equals(each.getString("Type")) && type.getIdentifier().equals(each.getString("Identifier"))) {
        return new AppleBuildSystem(each);
      }
    }
    return null;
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
    return null;
  }

  @Nullable
  @Override
  public BuildSettingDescription getDescription(@NotNull String settingName) {
    BuildSettingSpecification spec = mySettings.get(settingName);
    return spec == null ? null : spec.getDescription(settingName);
  }

  @Override
  public String toString() {
    return myIdentifier;
  }
}
