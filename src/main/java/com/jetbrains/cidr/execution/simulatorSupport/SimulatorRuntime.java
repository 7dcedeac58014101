/*
 * Holds one installed simulator runtime bundle: its id, version, bundle folder and the device
 * families it supports, built either directly or by read() from the bundle's two property lists.
 * Equality and hash use only id, version and bundle, so two instances that differ only in their
 * device families are equal. toString gives the id and the version separated by a space.
 */
package com.jetbrains.cidr.execution.simulatorSupport;

import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * A simulator runtime bundle (.simruntime): its identifier, version and root folder.
 */
public class SimulatorRuntime {
  @NotNull private final String myID;
  @NotNull private final String myVersion;
  @NotNull private final File myBundle;
  @NotNull private final List<Integer> mySupportedDeviceFamilies;

  public SimulatorRuntime(@NotNull String id, @NotNull String version, @NotNull File bundle) {
    // Without device families the list is the empty, unmodifiable List.of().
    this(id, version, bundle, List.of());
  }

  public SimulatorRuntime(@NotNull String id, @NotNull String version, @NotNull File bundle, @NotNull List<Integer> supportedDeviceFamilies) {
    myID = id;
    myVersion = version;
    myBundle = bundle;
    // The list is kept as passed in, and getSupportedDeviceFamilies hands out that same list.
    mySupportedDeviceFamilies = supportedDeviceFamilies;
  }

  /**
   * Reads the bundle's Contents/Info.plist (identifier, CFBundleShortVersionString) and
   * Contents/Resources/profile.plist (the device families, its defaultVersionString first).
   */
  @NotNull
  public static SimulatorRuntime read(@NotNull File bundle) throws InvalidSpecException, IOException {
    Dictionary info = SimulatorDeviceType.readPlist(bundle, "Contents/Info.plist");
    Dictionary profile = SimulatorDeviceType.readPlist(bundle, "Contents/Resources/profile.plist");
    // Version fallback: the profile's defaultVersionString, else Info.plist's
    // CFBundleShortVersionString, else an empty version, so a bundle with neither key still reads.
    String version = profile.getString("defaultVersionString", info.getString("CFBundleShortVersionString", ""));
    // Identifier and families go through SimulatorDeviceType's helpers, so runtimes and device
    // types parse their plists the same way.
    return new SimulatorRuntime(SimulatorDeviceType.getIdentifier(bundle, info), version, bundle,
                                SimulatorDeviceType.readDeviceFamilies(profile));
  }

  @NotNull
  public List<Integer> getSupportedDeviceFamilies() {
    return mySupportedDeviceFamilies;
  }

  @NotNull
  public String getID() {
    return myID;
  }

  @NotNull
  public String getVersion() {
    return myVersion;
  }

  /**
   * A path inside the runtime's bundle, e.g. "Contents/Resources/RuntimeRoot" + the given sub path.
   */
  @NotNull
  public String getRootSubFilePath(@NotNull String subPath) {
    // Resolves subPath under the bundle's Contents folder: bundle "/X/iOS.simruntime" with
    // "Resources/RuntimeRoot" gives "/X/iOS.simruntime/Contents/Resources/RuntimeRoot".
    return new File(new File(myBundle, "Contents"), subPath).getPath();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SimulatorRuntime)) return false;
    SimulatorRuntime that = (SimulatorRuntime)o;
    // The device-family list takes no part in equality.
    return myID.equals(that.myID) && myVersion.equals(that.myVersion) && myBundle.equals(that.myBundle);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myID, myVersion, myBundle);
  }

  @Override
  public String toString() {
    return myID + " " + myVersion;
  }
}
