/*
 * Describes a macOS build destination: the SDK and build architectures go to the BuildDestination
 * base, and this class adds the one architecture the program runs in. That run architecture feeds
 * the identifier, the display name and equality, so two destinations with equal base state but
 * different run architectures are distinct.
 */
package com.jetbrains.cidr.execution;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MacOSBuildDestination extends BuildDestination {
  @NotNull private final ArchitectureValue myRunArchitecture;

  public MacOSBuildDestination(@NotNull AppleSdk sdk,
                               @NotNull List<ArchitectureValue> buildArchitecture,
                               @NotNull ArchitectureValue runArchitecture) {
    super(sdk, buildArchitecture);
    myRunArchitecture = runArchitecture;
  }

  @Override
  @NotNull
  public String getId() {
    // A null SDK variant becomes empty, so with variant "v" and run architecture id "a" the id is
    // "macos_v_a", and with no variant it is "macos_a", with no doubled underscore.
    String sdkVariantSuffix = StringUtil.notNullize(mySdk.getVariant());
    if (!sdkVariantSuffix.isEmpty()) sdkVariantSuffix += "_";
    return "macos_" + sdkVariantSuffix + myRunArchitecture.getId();
  }

  @Override
  @NotNull
  public String getDisplayName() {
    String result = AppCodeBundle.message("build.configuration.destination.mac", myRunArchitecture.getBits());
    // Suffixes are added in a fixed order, PPC first and then Mac Catalyst, each after a single
    // space.
    if (myRunArchitecture.getType() == ArchitectureType.PPC) result += (" " + AppCodeBundle.message("execution.ppc"));
    if (mySdk.isMacCatalyst()) result += (" " + AppCodeBundle.message("execution.mac.catalyst"));
    return result;
  }

  @Override
  @NotNull
  public ArchitectureValue getRunArchitecture() {
    return myRunArchitecture;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    MacOSBuildDestination that = (MacOSBuildDestination)o;

    if (!myRunArchitecture.equals(that.myRunArchitecture)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + myRunArchitecture.hashCode();
    return result;
  }
}
