/*
 * Describes one simulator device type from the two property lists inside its bundle and keeps the
 * values in final fields. read() loads both plists, takes the identifier and name from the info
 * plist, and takes the device families, architectures and screen scale from the profile. Only the
 * identifier is required. Every other value falls back to a default, so a bundle whose only
 * content is an info plist holding CFBundleIdentifier still yields a type.
 */
package com.jetbrains.cidr.execution.simulatorSupport;

import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.plist.PlistDriver;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A simulator device type bundle (.simdevicetype): its identifier, name, the device families it
 * stands for, its architectures and its screen scale.
 */
public class SimulatorDeviceType {
  @NotNull private final String myID;
  @NotNull private final String myName;
  @NotNull private final List<Integer> mySupportedDeviceFamilies;
  @NotNull private final List<ArchitectureValue> myArchitectures;
  private final int myScale;

  public SimulatorDeviceType(@NotNull String id, @NotNull String name, @NotNull List<Integer> supportedDeviceFamilies,
                             @NotNull List<ArchitectureValue> architectures, int scale) {
    myID = id;
    myName = name;
    mySupportedDeviceFamilies = supportedDeviceFamilies;
    myArchitectures = architectures;
    myScale = scale;
  }

  /**
   * Reads the bundle's Contents/Info.plist (identifier, name) and Contents/Resources/profile.plist
   * (device family, architectures, screen scale).
   */
  @NotNull
  public static SimulatorDeviceType read(@NotNull File bundle) throws InvalidSpecException, IOException {
    Dictionary info = readPlist(bundle, "Contents/Info.plist");
    Dictionary profile = readPlist(bundle, "Contents/Resources/profile.plist");
    String id = getIdentifier(bundle, info);
    // A missing scale becomes 1 below; a present one is narrowed to int.
    Long scale = profile.getInteger("mainScreenScale");
    // With no CFBundleName the identifier doubles as the name.
    return new SimulatorDeviceType(id, info.getString("CFBundleName", id), readDeviceFamilies(profile), readArchitectures(profile),
                                   scale == null ? 1 : scale.intValue());
  }

  @NotNull
  static Dictionary readPlist(@NotNull File bundle, @NotNull @NonNls String subPath) throws InvalidSpecException, IOException {
    File file = new File(bundle, subPath);
    // A missing file gives an empty dictionary rather than an error, so later lookups take their
    // defaults; reading a file that is present can still throw.
    return file.isFile() ? PlistDriver.readAnyFormat(file) : Dictionary.EMPTY_DICTIONARY;
  }

  @NotNull
  static String getIdentifier(@NotNull File bundle, @NotNull Dictionary info) throws InvalidSpecException {
    String id = info.getString("CFBundleIdentifier");
    // This value alone has no fallback, and its absence fails the whole read.
    if (id == null) throw new InvalidSpecException("No CFBundleIdentifier in " + bundle);
    return id;
  }

  /**
   * The families of supportedProductFamilyIDs (a runtime's list) or of supportedProductFamilyID
   * (a device type's single one).
   */
  @NotNull
  static List<Integer> readDeviceFamilies(@NotNull Dictionary profile) {
    List<Integer> result = new ArrayList<>();
    // An absent list gives no entries; each number is narrowed to int.
    for (Number each : profile.getAttributeList("supportedProductFamilyIDs", Number.class, List.of())) {
      result.add(each.intValue());
    }
    Long single = profile.getInteger("supportedProductFamilyID");
    // The single family goes after the listed ones and only when it is not already there. For
    // example, [1, 2] with single 2 gives [1, 2], and with single 7 gives [1, 2, 7].
    if (single != null && !result.contains(single.intValue())) result.add(single.intValue());
    return result;
  }

  @NotNull
  static List<ArchitectureValue> readArchitectures(@NotNull Dictionary profile) {
    List<ArchitectureValue> result = new ArrayList<>();
    for (String each : profile.getAttributeList("supportedArchs", String.class, List.of())) {
      // The listed order is kept, which the first-entry fallback of getLaunchArchitecture depends
      // on.
      result.add(ArchitectureValue.create(each));
    }
    return result;
  }

  @NotNull
  public String getID() {
    return myID;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public List<Integer> getSupportedDeviceFamilies() {
    return mySupportedDeviceFamilies;
  }

  /**
   * The architecture a simulator of this type runs: the host's when the type supports it, else the
   * first one it lists.
   */
  @NotNull
  public ArchitectureValue getLaunchArchitecture() {
    // An empty list also yields the host architecture, so the result is never null. For example,
    // [arm64, x86_64] on an x86_64 host gives x86_64, while [arm64] alone gives arm64 whatever the
    // host.
    if (myArchitectures.isEmpty() || myArchitectures.contains(ArchitectureValue.HOST_ARCH)) return ArchitectureValue.HOST_ARCH;
    return myArchitectures.get(0);
  }

  public int getScale() {
    return myScale;
  }

  @Override
  public String toString() {
    return myName;
  }
}
