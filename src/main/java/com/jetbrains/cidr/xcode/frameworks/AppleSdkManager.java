package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystem;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The platforms and SDKs of the Xcode in use, read on first use from its Platforms folder
 * (NAME.platform/Info.plist and Developer/SDKs/NAME.sdk/SDKSettings.plist). Without an Xcode there
 * are none.
 */
public class AppleSdkManager {
  private volatile List<ApplePlatform> myPlatforms;
  private List<ApplePlatform> myLoadingPlatforms;

  @NotNull
  public static AppleSdkManager getInstance() {
    return ApplicationManager.getApplication().getService(AppleSdkManager.class);
  }

  @NotNull
  public List<ApplePlatform> getPlatforms() {
    List<ApplePlatform> platforms = myPlatforms;
    if (platforms == null) {
      synchronized (this) {
        platforms = myPlatforms;
        if (platforms == null) platforms = myLoadingPlatforms;
        if (platforms == null) {
          // reading an SDK looks up its platform, so the loading thread (holding the lock) sees the platforms
          // before their SDKs are read; other threads see them only once all SDKs are read
          platforms = Collections.unmodifiableList(discoverPlatforms());
          myLoadingPlatforms = platforms;
          try {
            loadSdks(platforms);
          }
          finally {
            myLoadingPlatforms = null;
          }
          myPlatforms = platforms;
        }
      }
    }
    return platforms;
  }

  /**
   * Forgets what was read, so the next call reads the Xcode in use again.
   */
  public void reload() {
    myPlatforms = null;
  }

  @Nullable
  public ApplePlatform findPlatformByName(@Nullable @NonNls String name) {
    for (ApplePlatform each : getPlatforms()) {
      if (each.getName().equalsIgnoreCase(name)) return each;
    }
    return null;
  }

  /**
   * The platform of that identifier, e.g. "com.apple.platform.iphoneos".
   */
  @Nullable
  public ApplePlatform findPlatformByID(@Nullable @NonNls String id) {
    for (ApplePlatform each : getPlatforms()) {
      if (("com.apple.platform." + each.getName()).equalsIgnoreCase(id)) return each;
    }
    return null;
  }

  @Nullable
  public ApplePlatform findPlatformByType(@NotNull ApplePlatform.Type type) {
    for (ApplePlatform each : getPlatforms()) {
      if (each.getType() == type) return each;
    }
    return null;
  }

  @NotNull
  public List<AppleSdk> getSdks() {
    List<AppleSdk> result = new ArrayList<>();
    for (ApplePlatform each : getPlatforms()) {
      result.addAll(each.getSdks());
    }
    return result;
  }

  /**
   * The SDK of that canonical name (e.g. "iphoneos17.0") or, for a bare platform name (e.g.
   * "iphoneos"), the newest SDK of the platform.
   */
  @Nullable
  public AppleSdk findSdk(@Nullable @NonNls String name) {
    if (name == null) return null;
    for (AppleSdk each : getSdks()) {
      if (each.getName().equalsIgnoreCase(name)) return each;
    }
    ApplePlatform platform = findPlatformByName(name);
    return platform == null || platform.getSdks().isEmpty() ? null : platform.getSdks().get(0);
  }

  /**
   * The SDK whose root folder (Foo.sdk) the file is.
   */
  @Nullable
  public AppleSdk findSdkByRootFile(@NotNull VirtualFile file) {
    for (AppleSdk each : getSdks()) {
      if (file.equals(each.getRoot())) return each;
    }
    return null;
  }

  /**
   * The SDK an SDKROOT value names: an SDK's canonical name or a platform name.
   */
  @Nullable
  public AppleSdk findSdkBySettingValue(@Nullable @NonNls String value) {
    return findSdk(value);
  }

  /**
   * The platform an SDKROOT value names: the platform of the SDK it names, else the platform of
   * that name.
   */
  @Nullable
  public ApplePlatform findPlatformBySettingValue(@Nullable @NonNls String value) {
    AppleSdk sdk = findSdk(value);
    return sdk != null ? sdk.getPlatform() : findPlatformByName(value);
  }

  /**
   * The build system of that type among the specifications of the platforms, else null.
   */
  @Nullable
  public AppleBuildSystem findBuildSystem(@NotNull AppleBuildSystem.Type type) {
    for (ApplePlatform each : getPlatforms()) {
      AppleBuildSystem result = each.findBuildSystem(type);
      if (result != null) return result;
    }
    return null;
  }

  /**
   * The newest macOS SDK, else the first SDK; null without SDKs.
   */
  @Nullable
  public AppleSdk getDefaultSdk() {
    ApplePlatform macOS = findPlatformByType(ApplePlatform.Type.MACOS);
    if (macOS != null && !macOS.getSdks().isEmpty()) return macOS.getSdks().get(0);
    List<AppleSdk> all = getSdks();
    return all.isEmpty() ? null : all.get(0);
  }

  @NotNull
  private List<ApplePlatform> discoverPlatforms() {
    List<ApplePlatform> result = new ArrayList<>();
    if (XcodeBase.getInstance() == null) return result;
    File[] platformDirs = XcodeBase.getSubFile("Platforms").listFiles(file -> file.getName().endsWith(".platform"));
    if (platformDirs == null) return result;
    Arrays.sort(platformDirs, Comparator.comparing(File::getName));
    for (File each : platformDirs) {
      Plist info = PlistDriver.readAnyFormatSafe(new File(each, "Info.plist"));
      String name = info == null ? null : info.getString("Name");
      ApplePlatform.Type type = ApplePlatform.Type.forPlatformName(name);
      if (type == null) {
        XCLog.LOG.info("Skipping unknown platform " + each);
        continue;
      }
      result.add(new ApplePlatform(name, type, each, info.getString("Description", name), info.getString("Version", "")));
    }
    Collections.sort(result);
    return result;
  }

  private void loadSdks(@NotNull List<ApplePlatform> platforms) {
    for (ApplePlatform platform : platforms) {
      File[] sdkDirs = new File(platform.getRoot(), "Developer/SDKs").listFiles(file -> file.getName().endsWith(".sdk"));
      if (sdkDirs == null) continue;
      for (File sdkDir : sdkDirs) {
        Plist spec = PlistDriver.readAnyFormatSafe(new File(sdkDir, "SDKSettings.plist"));
        VirtualFile root = LocalFileSystem.getInstance().findFileByIoFile(sdkDir);
        if (spec == null || root == null) continue;
        try {
          AppleSdk sdk = AppleSdk.createFromSpec(root, spec, this);
          if (sdk.getPlatform() == platform) platform.addSdk(sdk);
        }
        catch (InvalidSpecException e) {
          XCLog.LOG.warn("Cannot read SDK " + sdkDir + ": " + e.getMessage());
        }
      }
    }
  }
}
