package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystem;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An Apple platform of an Xcode installation (a Platforms/NAME.platform folder): macOS, iOS and
 * its simulator, tvOS, watchOS, visionOS.
 */
public class ApplePlatform implements Comparable<ApplePlatform> {
  public enum Type {
    MACOS("macosx", false, new Version(0, 0, 0)),
    IOS("iphoneos", false, new Version(0, 0, 0)),
    IOS_SIMULATOR("iphonesimulator", true, new Version(0, 0, 0)),
    TVOS("appletvos", false, new Version(7, 1, 0)),
    TVOS_SIMULATOR("appletvsimulator", true, new Version(7, 1, 0)),
    WATCH("watchos", false, new Version(7, 0, 0)),
    WATCH_SIMULATOR("watchsimulator", true, new Version(7, 0, 0)),
    XROS("xros", false, new Version(15, 0, 0)),
    XROS_SIMULATOR("xrsimulator", true, new Version(15, 0, 0));

    @NotNull @NonNls private final String myPlatformName;
    private final boolean mySimulator;
    @NotNull private final Version myVersionSince;

    Type(@NotNull @NonNls String platformName, boolean simulator, @NotNull Version versionSince) {
      myPlatformName = platformName;
      mySimulator = simulator;
      myVersionSince = versionSince;
    }

    /**
     * The first Xcode version that has the platform.
     */
    @NotNull
    public Version getVersionSince() {
      return myVersionSince;
    }

    /**
     * The platform name as in PLATFORM_NAME and the platform folder, e.g. "iphoneos".
     */
    @NotNull
    public String getPlatformName() {
      return myPlatformName;
    }

    public boolean isSimulator() {
      return mySimulator;
    }

    public boolean isDevice() {
      return !mySimulator && this != MACOS;
    }

    @Nullable
    public static Type forPlatformName(@Nullable String platformName) {
      for (Type each : values()) {
        if (each.myPlatformName.equalsIgnoreCase(platformName)) return each;
      }
      return null;
    }
  }

  @NotNull @NonNls private final String myName;
  @NotNull private final Type myType;
  @NotNull private final File myRoot;
  @NotNull private final String myDisplayName;
  @NotNull private final String myVersion;
  private final List<AppleSdk> mySdks = new ArrayList<>();

  public ApplePlatform(@NotNull String name, @NotNull Type type, @NotNull File root, @NotNull String displayName, @NotNull String version) {
    myName = name;
    myType = type;
    myRoot = root;
    myDisplayName = displayName;
    myVersion = version;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public Type getType() {
    return myType;
  }

  @NotNull
  public String getDisplayName() {
    return myDisplayName;
  }

  @NotNull
  public String getVersion() {
    return myVersion;
  }

  @NotNull
  public File getRoot() {
    return myRoot;
  }

  @NotNull
  public String getRootSubFilePath(@NotNull @NonNls String relativePath) {
    return new File(myRoot, relativePath).getPath();
  }

  public boolean isMacOS() {
    return myType == Type.MACOS;
  }

  public boolean isIOSDevice() {
    return myType == Type.IOS;
  }

  public boolean isIOSSimulator() {
    return myType == Type.IOS_SIMULATOR;
  }

  public boolean isTvDevice() {
    return myType == Type.TVOS;
  }

  public boolean isTvSimulator() {
    return myType == Type.TVOS_SIMULATOR;
  }

  public boolean isWatchDevice() {
    return myType == Type.WATCH;
  }

  public boolean isWatchSimulator() {
    return myType == Type.WATCH_SIMULATOR;
  }

  public boolean isWatch() {
    return isWatchDevice() || isWatchSimulator();
  }

  public boolean isIOS() {
    return isIOSDevice() || isIOSSimulator();
  }

  public boolean isTv() {
    return isTvDevice() || isTvSimulator();
  }

  public boolean isSimulator() {
    return myType.isSimulator();
  }

  public boolean isDevice() {
    return myType.isDevice();
  }

  @Override
  public int compareTo(@NotNull ApplePlatform o) {
    int byType = myType.compareTo(o.myType);
    return byType != 0 ? byType : StringUtil.compareVersionNumbers(o.myVersion, myVersion);
  }

  @Override
  public String toString() {
    return myName.toLowerCase(Locale.ROOT) + " " + myVersion + " (" + myRoot + ")";
  }

  /**
   * The SDKs of the platform, newest first.
   */
  @NotNull
  public synchronized List<AppleSdk> getSdks() {
    return Collections.unmodifiableList(new ArrayList<>(mySdks));
  }

  synchronized void addSdk(@NotNull AppleSdk sdk) {
    mySdks.add(sdk);
    Collections.sort(mySdks);
  }

  /**
   * The family a device platform and its simulator share, e.g. "iphoneos" for both iphoneos and
   * iphonesimulator: the platform name of the device kind.
   */
  @NotNull
  public String getFamilyIdentifier() {
    return switch (myType) {
      case IOS_SIMULATOR -> Type.IOS.getPlatformName();
      case TVOS_SIMULATOR -> Type.TVOS.getPlatformName();
      case WATCH_SIMULATOR -> Type.WATCH.getPlatformName();
      case XROS_SIMULATOR -> Type.XROS.getPlatformName();
      default -> myType.getPlatformName();
    };
  }

  /**
   * The platform whose SDKs this one's build on; platforms here stand on their own.
   */
  @NotNull
  public ApplePlatform getBasePlatform() {
    return this;
  }

  /**
   * The SDK of this platform with the version of the given one, else null.
   */
  @Nullable
  public AppleSdk findSuitableSdk(@NotNull AppleSdk sdk) {
    for (AppleSdk each : getSdks()) {
      if (each.getVersionString().equals(sdk.getVersionString())) return each;
    }
    return null;
  }

  /**
   * The platform's Developer folders that exist.
   */
  @NotNull
  public List<File> getDeveloperRoots() {
    File developer = new File(myRoot, "Developer");
    return developer.isDirectory() ? Collections.singletonList(developer) : Collections.emptyList();
  }

  private List<Dictionary> mySpecifications;
  private Map<String, AppleProductType> myProductTypes;

  /**
   * The specifications of the platform (the dictionaries of Developer/Library/Xcode/Specifications/*.xcspec), read once.
   */
  @NotNull
  public synchronized List<Dictionary> getSpecifications() {
    if (mySpecifications == null) {
      List<Dictionary> specs = new ArrayList<>();
      for (File developer : getDeveloperRoots()) {
        File[] files = new File(developer, "Library/Xcode/Specifications").listFiles((dir, name) -> name.endsWith(".xcspec"));
        if (files == null) continue;
        for (File file : files) {
          Plist spec = PlistDriver.readAnyFormatSafe(file);
          if (spec != null) specs.add(spec);
        }
      }
      mySpecifications = Collections.unmodifiableList(specs);
    }
    return mySpecifications;
  }

  /**
   * The product type of the platform's specifications with the given identifier, else null.
   */
  @Nullable
  public synchronized AppleProductType findProductType(@Nullable String identifier) {
    if (identifier == null) return null;
    if (myProductTypes == null) {
      myProductTypes = AppleProductType.fromSpecs(getSpecifications());
    }
    return myProductTypes.get(identifier);
  }

  /**
   * Whether a build for one platform can run on the other: both are of one family (a device and its
   * simulator).
   */
  public boolean isCompatiblePlatform(@NotNull ApplePlatform other) {
    return getFamilyIdentifier().equals(other.getFamilyIdentifier());
  }

  /**
   * The architectures of the platform's specifications.
   */
  @NotNull
  public List<AppleArchitecture> getArchitectures() {
    return AppleArchitecture.collect(getSpecifications());
  }

  /**
   * The architecture listed by the given build setting (e.g. ARCHS_STANDARD), else null.
   */
  @Nullable
  public AppleArchitecture findArchitectureBySetting(@Nullable @NonNls String setting) {
    if (setting == null) return null;
    for (AppleArchitecture each : getArchitectures()) {
      if (setting.equals(each.getArchitectureSetting())) return each;
    }
    return null;
  }

  /**
   * The build system of that type among the platform's specifications, else null.
   */
  @Nullable
  public AppleBuildSystem findBuildSystem(@NotNull AppleBuildSystem.Type type) {
    return AppleBuildSystem.find(getSpecifications(), type);
  }

  /**
   * The files at the relative path under the platform's Developer folders, those that exist.
   */
  @NotNull
  public List<File> getDeveloperSubFiles(@NotNull @NonNls String relativePath) {
    List<File> result = new ArrayList<>();
    for (File each : getDeveloperRoots()) {
      File file = new File(each, relativePath);
      if (file.exists()) result.add(file);
    }
    return result;
  }
}
