/*
 * Models one installed Apple SDK, built from its SDK plist spec, with each variant the spec
 * declares becoming its own instance. createFromSpec reads the names, version, platform and
 * default build settings, then falls back to macOS naming for older specs. It takes the full
 * version from SystemVersion.plist and works out one LLVM triple base per supported target. It
 * then creates one AppleSdk per variant, all sharing one variants map, and returns the one keyed
 * by DefaultVariant. Instances pass platform questions on to ApplePlatform, expose merged build
 * settings and walk framework and dylib folders under the SDK root.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.apple.sdk.AppleSdkBase;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingValuesProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppleSdk extends AppleSdkBase implements Comparable<AppleSdk>, BuildSettingValuesProvider {
  /**
   * Paths relative to the SDK root, scanned for dylibs by processLibraryFiles.
   */
  @NonNls public static final String[] DEFAULT_LIBRARIES_PATHS = new String[]{"usr/lib"};
  /**
   * Paths relative to the SDK root, used both for search paths and for the framework scan.
   */
  @NonNls public static final String[] DEFAULT_FRAMEWORK_PATHS = new String[]{"System/Library/Frameworks", "Library/Frameworks"};
  /**
   * Resolved against a developer root rather than the SDK root: the SDK's own Developer folder,
   * each platform developer root, or DEVELOPER_DIR.
   */
  @NonNls public static final String[] DEVELOPER_FRAMEWORK_PATHS = new String[]{"Library/Frameworks"};
  /**
   * Variant name that marks the Mac Catalyst flavour of a macOS SDK.
   */
  @NonNls private static final String CATALYST_SDK_VARIANT = "iosmac";

  @NotNull private final VirtualFile myRoot;
  @NotNull private final String myCanonicalName;
  @NotNull @NlsSafe private final String myDisplayName;
  @NotNull private final String myVersionString;
  @NotNull private final String myFullVersion;
  @NotNull private final ApplePlatform myPlatform;
  @NotNull private final Dictionary myDeclaredBuildSettings;
  @Nullable @NlsSafe private final String myVariant;
  /**
   * Shared by every sibling built from the same spec and keyed by variant name, so any sibling can
   * reach the others; the key is null when the spec names no variants.
   */
  @NotNull private final Map<String, AppleSdk> myVariantsMap;
  private final boolean myIsDefaultVariant;
  /**
   * Joins canonical name, variant and full version with colons; a null variant appears as the text
   * "null", e.g. "name:null:1.2".
   */
  private final String myUniqueId;
  private final String myDefaultLLVMTargetTripleBase;

  private AppleSdk(@NotNull VirtualFile root,
                   @NotNull String canonicalName,
                   @NotNull String displayName,
                   @NotNull String versionString,
                   @NotNull String fullVersion,
                   @NotNull ApplePlatform platform,
                   @NotNull Dictionary declaredBuildSettings,
                   @Nullable String sdkVariant,
                   @NotNull String defaultLLVMTargetTripleBase,
                   boolean isDefaultVariant,
                   @NotNull Map<String, AppleSdk> variantsMap) {
    myRoot = root;
    myCanonicalName = canonicalName;
    myDisplayName = displayName;
    myVersionString = versionString;
    myFullVersion = fullVersion;
    myPlatform = platform;
    myVariant = sdkVariant;
    myDeclaredBuildSettings = declaredBuildSettings;
    myIsDefaultVariant = isDefaultVariant;
    myVariantsMap = variantsMap;
    myDefaultLLVMTargetTripleBase = defaultLLVMTargetTripleBase;
    // Built once here, so it relies on the three fields above already being set.
    myUniqueId = myCanonicalName + ":" + myVariant + ":" + myFullVersion;
  }

  @Nullable
  public AppleSdk getCatalystVariant() {
    return getVariant(CATALYST_SDK_VARIANT);
  }

  @Nullable
  public AppleSdk getVariant(@NotNull String variant) {
    return myVariantsMap.get(variant);
  }

  @Override
  public boolean isMacCatalyst() {
    // Requires both a macOS platform and the "iosmac" variant; that variant name on any other
    // platform gives false.
    return getPlatform().isMacOS() && CATALYST_SDK_VARIANT.equals(myVariant);
  }

  @Override
  public boolean isIOSDevice() {
    return getPlatform().isIOSDevice();
  }

  @Override
  public boolean isIOSSimulator() {
    return getPlatform().isIOSSimulator();
  }

  @Override
  public boolean isTvDevice() {
    return getPlatform().isTvDevice();
  }

  @Override
  public boolean isTvSimulator() {
    return getPlatform().isTvSimulator();
  }

  @Override
  public boolean isWatchDevice() {
    return getPlatform().isWatchDevice();
  }

  @Override
  public boolean isWatchSimulator() {
    return getPlatform().isWatchSimulator();
  }

  @Override
  public boolean isMacOS() {
    return getPlatform().isMacOS();
  }

  public boolean isLinux() {
    return false;
  }

  public boolean isWindows() {
    return false;
  }

  @Override
  public @NotNull String getUniqueID() {
    return myUniqueId;
  }

  @NotNull
  public static AppleSdk createFromSpec(@NotNull VirtualFile root, @NotNull Plist spec, @NotNull AppleSdkManager manager)
    throws InvalidSpecException {
    String name = spec.getString("CanonicalName");
    String displayName = spec.getString("DisplayName");

    final Dictionary defaultProperties = getDefaultProperties(spec);
    @NonNls String platformName = defaultProperties.getString("PLATFORM_NAME");
    String versionString = spec.getString("Version");

    String defaultVariant = spec.getString("DefaultVariant");

    // Specs without canonical or display name are treated as macOS SDKs
    if (name == null || displayName == null) {
      // Takes the display name from "name", forces the macosx platform even if DefaultProperties
      // named one, and derives the canonical name, e.g. "macosx" + "10.15" gives "macosx10.15".
      displayName = spec.getString("name");
      platformName = "macosx";
      versionString = spec.getString("MaximumDeploymentTarget");
      name = platformName + versionString;
    }

    // Any value still missing after the fallback rejects the whole spec.
    if (displayName == null || platformName == null || versionString == null) {
      throw InvalidSpecException.unexpectedPListFormat(spec);
    }

    // When SystemVersion.plist exists and has ProductVersion, that becomes the full version;
    // otherwise the spec Version is reused, e.g. Version "14.0" with ProductVersion "14.2" gives
    // full version "14.2".
    File systemVersionPlistFile = new File(root.getPath(), "System/Library/CoreServices/SystemVersion.plist");
    final Plist systemVersionPlist = systemVersionPlistFile.exists() ? PlistDriver.readAnyFormatSafe(systemVersionPlistFile) : null;
    String fullVersion = null;
    if (systemVersionPlist != null) {
      fullVersion = systemVersionPlist.getString("ProductVersion");
    }
    fullVersion = fullVersion == null ? versionString : fullVersion;

    ApplePlatform platform = manager.findPlatformByName(platformName);
    if (platform == null) {
      final List<ApplePlatform> all = manager.getPlatforms();
      String available = all.isEmpty() ? "<none>" : "\n" + StringUtil.join(all, applePlatform -> applePlatform.toString(), "\n");
      throw new InvalidSpecException("Platform '" + platformName + "' not found. Available:" + available);
    }

    final Map<String, String> targetLLVMTripleBaseMap = getSupportedDefaultTargetTripleBases(spec, name);

    // Handed to each constructor before it is filled, so all variants share and later see the
    // complete map.
    final Map<String, AppleSdk> sdkVariants = new HashMap<>();

    // The list always holds at least one entry, so at least one SDK is built per spec.
    for (Pair<String, Dictionary> pair : collectBuildSettingsForSDKVariants(spec)) {
      final String variant = pair.first;
      final Dictionary variantSpecificBuildSettings = pair.second;
      final Dictionary declaredBuildSettings =
          mergeDictionaries(defaultProperties, variantSpecificBuildSettings);

      // Objects.equals lets a null variant match a missing DefaultVariant, making the unnamed
      // placeholder the default.
      final boolean isDefaultVariant = Objects.equals(defaultVariant, variant);

      // The default variant looks up the triple by platform name, or, when no target has that name,
      // falls through to the first supported target in getDefaultTargetTripleBase. Other variants
      // look up the target entry named after the variant.
      final String defaultTargetTriple =
          getDefaultTargetTripleBase(name, isDefaultVariant
                                           ? (targetLLVMTripleBaseMap.containsKey(platformName) ? platformName : null)
                                           : variant, targetLLVMTripleBaseMap);

      final AppleSdk sdk = new AppleSdk(
        root,
        name,
        displayName,
        versionString,
        fullVersion,
        platform,
        declaredBuildSettings,
        variant,
        defaultTargetTriple,
        isDefaultVariant,
        sdkVariants
      );

      // A second variant with the same name replaces the first in the shared map.
      sdkVariants.put(variant, sdk);
    }

    // Returns whatever the map holds under DefaultVariant; with no named variants and no
    // DefaultVariant, both keys are null and the placeholder is chosen.
    return sdkVariants.get(defaultVariant);
  }

  @NotNull
  private static String getDefaultTargetTripleBase(@NotNull String sdkName,
                                                   @Nullable String nonDefaultSdkVariant,
                                                   @NotNull Map<String, String> targetLLVMTripleBases) {
    // A variant name gives an exact lookup. A null name takes the first value the HashMap yields,
    // so with several targets the choice follows hash iteration order. A miss or an empty map
    // falls back to "unknown" with a warning.
    String result;

    if (nonDefaultSdkVariant != null) {
      result = targetLLVMTripleBases.get(nonDefaultSdkVariant);
    }
    else {
      result = ContainerUtil.getFirstItem(targetLLVMTripleBases.values());
    }

    if (result == null) {
      XCLog.LOG.warn("Can't infer default LLVM triple base for sdk " + sdkName + " variant " + nonDefaultSdkVariant);
      result = "unknown";
    }

    return result;
  }

  @NotNull
  private static Map<String, String> getSupportedDefaultTargetTripleBases(@NotNull Plist spec, @NotNull String sdkName) {
    // A spec without SupportedTargets yields an empty map, which makes every variant's triple
    // "unknown".
    final Dictionary supportedTargets = spec.getDictionary("SupportedTargets", Dictionary.EMPTY_DICTIONARY);
    final Map<String, String> result = new HashMap<>();

    for (Map.Entry<@NonNls String, Object> entry : supportedTargets.entrySet()) {
      // Entries that are not dictionaries are skipped silently.
      if(!(entry.getValue() instanceof Dictionary)) continue;

      final Dictionary targetDictionary = (Dictionary)entry.getValue();
      final String targetName = entry.getKey();
      final String vendor = targetDictionary.getString("LLVMTargetTripleVendor", "unknown");
      final String deploymentTarget = targetDictionary.getString("DefaultDeploymentTarget", "");
      // Vendor, system and deployment target combine, e.g. "apple", "ios" and "17.0" with
      // environment "simulator" give "apple-ios17.0-simulator".
      final String sys = targetDictionary.getString("LLVMTargetTripleSys", "unknown") + deploymentTarget;

      // A spec-wide suffix from DefaultProperties overrides every target's environment and is
      // appended as is, with no dash added.
      String suffix = getDefaultProperties(spec).getString("LLVM_TARGET_TRIPLE_SUFFIX");
      if (suffix == null) {
        // nullize turns an empty environment into null so no bare "-" is appended.
        final String environment = StringUtil.nullize(targetDictionary.getString("LLVMTargetTripleEnvironment"));

        if (environment != null) {
          suffix = "-" + environment;
        }
      }

      final String llvmTripleBase = vendor + "-" + sys + StringUtil.notNullize(suffix);

      // Warns when any part fell back to its "unknown" default, though the value is still stored.
      if (llvmTripleBase.contains("unknown")) {
        XCLog.LOG.warn("Failed to infer default LLVM triple base value for " + sdkName + " for target " + targetName);
      }

      result.put(targetName, llvmTripleBase);
    }

    return result;
  }

  @NonNls
  @NotNull
  private static Dictionary getDefaultProperties(@NotNull Plist spec) {
    return spec.getDictionary("DefaultProperties", Dictionary.EMPTY_DICTIONARY);
  }

  @NotNull
  public String getDefaultLLVMTargetTripleBase() {
    return myDefaultLLVMTargetTripleBase;
  }

  @NotNull
  private static List<Pair<String, Dictionary>> collectBuildSettingsForSDKVariants(@NotNull Plist spec) {
    // Variants without a Name are dropped; a missing BuildSettings becomes an empty dictionary.
    final List<Dictionary> variants = spec.getAttributeList("Variants", Dictionary.class, Collections.emptyList());
    final List<Pair<String, Dictionary>> result = new ArrayList<>();

    for (Dictionary variant : variants) {
      final String name = variant.getString("Name");
      final Dictionary buildSettings = variant.getDictionary("BuildSettings", Dictionary.EMPTY_DICTIONARY);

      if (name != null) {
        result.add(Pair.create(name, buildSettings));
      }
    }

    if (result.isEmpty()) {
      // The placeholder has a null name and no extra settings, standing in for an SDK that
      // declares no variants.
      result.add(Pair.create(null, Dictionary.EMPTY_DICTIONARY));
    }

    return result;
  }

  @NotNull
  private static Dictionary mergeDictionaries(@NotNull Dictionary baseDictionary, @Nullable Dictionary extraDictionary) {
    // Copies into a new dictionary so neither input is changed; keys from the extra dictionary
    // win.
    final Dictionary buildSettingsValues = new Dictionary();

    buildSettingsValues.putAll(baseDictionary);

    if (extraDictionary != null) {
      buildSettingsValues.putAll(extraDictionary);
    }

    return buildSettingsValues;
  }

  @NotNull
  public VirtualFile getRoot() {
    return myRoot;
  }

  @NotNull
  @NonNls
  public String getName() {
    return myCanonicalName;
  }

  @NotNull
  @NlsSafe
  public String getMajorVersionString() {
    // Keeps major and minor and drops the rest; a string that does not parse is returned
    // unchanged.
    Version version = Version.parseVersion(myVersionString);
    return version != null ? Version.toCompactString(version.major, version.minor, 0) : myVersionString;
  }

  @NotNull
  @NlsSafe
  public String getVersionString() {
    return myVersionString;
  }

  @NotNull
  @NlsSafe
  public String getFullVersion() {
    return myFullVersion;
  }

  @Override
  @NotNull
  @NlsSafe
  public String getDisplayName() {
    // Non-default variants show their variant in parentheses, e.g. "Name (iosmac)".
    return myIsDefaultVariant ? myDisplayName : myDisplayName + " (" + myVariant + ")";
  }

  @NotNull
  @NlsSafe
  public String getShortDisplayName() {
    // Only the first "Simulator" is shortened.
    return getDisplayName().replaceFirst("Simulator", "Sim");
  }

  @NotNull
  public ApplePlatform getPlatform() {
    return myPlatform;
  }

  @Nullable
  public String getVariant() {
    return myVariant;
  }

  @NotNull
  public ApplePlatform.Type getPlatformType() {
    return myPlatform.getType();
  }

  @NotNull
  public AppleSdk getBaseSdk() {
    // Compared by reference: when the platform is its own base, or the base platform finds no
    // matching SDK, this SDK is its own base.
    final ApplePlatform basePlatform = myPlatform.getBasePlatform();

    if (myPlatform != basePlatform) {
      final AppleSdk compatibleSdk = basePlatform.findSuitableSdk(this);

      if (compatibleSdk != null) {
        return compatibleSdk;
      }
    }

    return this;
  }

  @NotNull
  public List<File> getAllFrameworkSearchPaths() {
    // Order is root framework paths, then root/Developer, then each platform developer root; the
    // paths are built without checking that they exist.
    final List<File> results = new ArrayList<>();
    final File root = VfsUtilCore.virtualToIoFile(getRoot());

    for (String path : DEFAULT_FRAMEWORK_PATHS) {
      results.add(new File(root, path));
    }

    final File devRoot = new File(root, "Developer");
    for (String path : DEVELOPER_FRAMEWORK_PATHS) {
      results.add(new File(devRoot, path));
    }

    final ApplePlatform platform = getPlatform();

    for (File eachDeveloperRoot : platform.getDeveloperRoots()) {
      for (String path : DEVELOPER_FRAMEWORK_PATHS) {
        results.add(new File(eachDeveloperRoot, path));
      }
    }

    return results;
  }

  public boolean processFrameworkFiles(Processor<VirtualFile> processor) {
    return processFiles(processor, "framework", myRoot, DEFAULT_FRAMEWORK_PATHS);
  }

  public boolean processLibraryFiles(Processor<VirtualFile> processor) {
    return processFiles(processor, "dylib", myRoot, DEFAULT_LIBRARIES_PATHS);
  }

  public static boolean processDeveloperFrameworkFiles(final BuildSettingsProvider settingsProvider, final Processor<VirtualFile> processor) {
    // With no DEVELOPER_DIR path, or no such folder on disk, nothing is processed and true is
    // returned.
    final String developerDir = settingsProvider.getBuildSetting("DEVELOPER_DIR").getAbsolutePath();

    final VirtualFile root = developerDir != null ? StandardFileSystems.local().findFileByPath(developerDir) : null;
    if (root != null) {
      return processFiles(processor, "framework", root, DEVELOPER_FRAMEWORK_PATHS);
    }

    return true;
  }

  private static boolean processFiles(@NotNull Processor<VirtualFile> processor, @NotNull @NonNls final String extension, @NotNull VirtualFile root,
                                      String[] paths) {
    // Only direct children of each folder are visited, matched by exact extension; missing folders
    // are skipped. A processor returning false stops the whole walk and makes the method return
    // false.
    for (String path : paths) {
      final VirtualFile frameworkPath = root.findFileByRelativePath(path);
      if (frameworkPath != null) {
        for (VirtualFile file : frameworkPath.getChildren()) {
          if ((extension.equals(file.getExtension()) && !processor.process(file))) {
            return false;
          }
        }
      }
    }
    return true;
  }

  @Override
  @NotNull
  public Dictionary getDeclaredBuildSettingValues() {
    return myDeclaredBuildSettings;
  }

  @Override
  @NotNull
  public String getHomePath() {
    return myRoot.getPath();
  }

  @NotNull
  public VirtualFile getHomeDirectory() {
    return myRoot;
  }

  @NotNull
  public File getSubFile(@NonNls @Nullable String relativePath) {
    // A null relative path gives the SDK root itself.
    return relativePath == null ? new File(getHomePath()) : new File(getHomePath(), relativePath);
  }

  @NotNull
  public String getSubFilePath(@NonNls @Nullable String relativePath) {
    return getSubFile(relativePath).getPath();
  }

  @Override
  public String toString() {
    // Uses the raw display name, not getDisplayName, and appends the variant after a colon, e.g.
    // "Name (canon:iosmac 1.2)".
    final StringBuilder result = new StringBuilder(myDisplayName).append(" (").append(myCanonicalName);
    if (myVariant != null) {
      result.append(":").append(myVariant);
    }
    result.append(" ").append(myFullVersion).append(")");
    return result.toString();
  }

  @Override
  public int compareTo(@NotNull AppleSdk o) {
    // Platform order decides first; driverkit placement and version only break ties within one
    // platform.
    final int result = this.getPlatform().compareTo(o.getPlatform());
    if (result != 0) {
      return result;
    }

    // On macOS, a driverkit SDK sorts after other SDKs of the same platform. Two driverkit SDKs
    // are ordered by version like any other pair.
    if (getPlatformType() == ApplePlatform.Type.MACOS) {
      final boolean thisDriverKit = this.getName().startsWith("driverkit");
      final boolean otherDriverKit = o.getName().startsWith("driverkit");
      if (thisDriverKit != otherDriverKit) {
        return thisDriverKit ? 1 : -1;
      }
    }

    // The arguments are swapped so newer versions sort first, e.g. "17.0" sorts before "16.4".
    return StringUtil.compareVersionNumbers(o.getVersionString(), this.getVersionString());
  }

  @Override
  @NotNull
  public Object clone() {
    // Copying is refused: every call throws.
    throw new UnsupportedOperationException();
  }

  @NotNull
  @Override
  @NlsSafe
  public String getPlatformName() {
    // Taken from the platform, so all variants of one SDK report the same name.
    return getPlatform().getName();
  }
}
