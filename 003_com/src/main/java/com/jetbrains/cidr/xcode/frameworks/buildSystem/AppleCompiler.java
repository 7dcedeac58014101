package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.cidr.xcode.Dictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A compiler of the specifications (Type Compiler): the build settings it declares, with their
 * specifications and descriptions.
 */
public class AppleCompiler implements BuildSettingSpecificationProvider, BuildSettingDescriptionProvider {
  @NonNls public static final String SPEC_TYPE = "Compiler";

  @NotNull private final String myIdentifier;
  @Nullable private final String myName;
  @NotNull private final Map<String, BuildSettingSpecification> mySettings;

  public AppleCompiler(@NotNull Dictionary spec) {
    myIdentifier = spec.getNotNullString("Identifier");
    myName = spec.getString("Name");
    mySettings = Collections.unmodifiableMap(BuildSettingSpecification.readOptions(spec));
  }

  /**
   * The compilers among the specifications, in order.
   */
  @NotNull
  public static List<AppleCompiler> collect(@NotNull Collection<Dictionary> specs) {
    List<AppleCompiler> result = new ArrayList<>();
    for (Dictionary each : specs) {
      if (SPEC_TYPE.equals(each.getString("Type")) && each.getString("Identifier") != null) {
        result.add(new AppleCompiler(each));
      }
    }
    return result;
  }

  @NotNull
  public String getIdentifier() {
    return myIdentifier;
  }

  @Nullable
  public String getName() {
    return myName;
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
