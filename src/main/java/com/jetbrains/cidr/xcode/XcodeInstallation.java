package com.jetbrains.cidr.xcode;

import com.intellij.openapi.util.Version;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One Xcode installation, given by its developer directory (e.g.
 * /Applications/Xcode.app/Contents/Developer). The version is read from the bundle's
 * Contents/version.plist; a directory without xcodebuild is not installed and has version
 * "unknown".
 */
public class XcodeInstallation {
  @NonNls public static final String UNKNOWN_VERSION = "unknown";

  @NotNull private final File myBaseFile;
  private volatile Plist myVersionPlist;
  private volatile Plist mySettings;

  public XcodeInstallation(@NotNull File baseFile) {
    myBaseFile = baseFile;
  }

  public boolean isInstalled() {
    return new File(myBaseFile, "usr/bin/xcodebuild").isFile();
  }

  /**
   * An installation that is installed and of a version this plugin supports.
   */
  public boolean isValid() {
    return isInstalled() && isSupportedVersion() == null;
  }

  /**
   * Null when the version is supported, else why not: its version.plist gives no version.
   */
  @Nullable
  public String isSupportedVersion() {
    return getVersion().isUnknown() ? "Cannot determine the version of Xcode at " + getBasePath() : null;
  }

  @NotNull
  public File getBaseFile() {
    return myBaseFile;
  }

  @NotNull
  public String getBasePath() {
    return myBaseFile.getPath();
  }

  @NotNull
  public File getSubFile(@Nullable @NonNls String relativePath) {
    return relativePath == null ? myBaseFile : new File(myBaseFile, relativePath);
  }

  @NotNull
  public String getSubFilePath(@Nullable @NonNls String relativePath) {
    return getSubFile(relativePath).getPath();
  }

  /**
   * The Contents directory of the application bundle (the parent of the developer directory).
   */
  @NotNull
  public File getApplicationContentsFile() {
    File parent = myBaseFile.getAbsoluteFile().getParentFile();
    return parent != null ? parent : myBaseFile;
  }

  /**
   * The .app bundle.
   */
  @NotNull
  public File getApplicationFile() {
    File parent = getApplicationContentsFile().getParentFile();
    return parent != null ? parent : getApplicationContentsFile();
  }

  @NotNull
  public String getApplicationFilePath() {
    return getApplicationFile().getPath();
  }

  @NotNull
  public File getApplicationContentsSubFile(@Nullable @NonNls String relativePath) {
    return relativePath == null ? getApplicationContentsFile() : new File(getApplicationContentsFile(), relativePath);
  }

  @NotNull
  public String getApplicationContentsSubFilePath(@Nullable @NonNls String relativePath) {
    return getApplicationContentsSubFile(relativePath).getPath();
  }

  @NotNull
  public File getApplicationsSubFile(@Nullable @NonNls String relativePath) {
    return getApplicationContentsSubFile(relativePath == null ? "Applications" : "Applications/" + relativePath);
  }

  @NotNull
  public String getApplicationsSubFilePath(@Nullable @NonNls String relativePath) {
    return getApplicationsSubFile(relativePath).getPath();
  }

  /**
   * The framework folders of the bundle that exist.
   */
  @NotNull
  public List<File> getXcodeFrameworksFolders() {
    List<File> result = new ArrayList<>();
    for (String each : new String[]{"Frameworks", "SharedFrameworks", "OtherFrameworks", "PlugIns"}) {
      File folder = getApplicationContentsSubFile(each);
      if (folder.isDirectory()) result.add(folder);
    }
    return result;
  }

  @NotNull
  private Plist getVersionPlist() {
    Plist plist = myVersionPlist;
    if (plist == null) {
      File file = getApplicationContentsSubFile("version.plist");
      Plist read = file.isFile() ? PlistDriver.readAnyFormatSafe(file) : null;
      myVersionPlist = plist = read != null ? read : Plist.EMPTY_PLIST;
    }
    return plist;
  }

  /**
   * The marketing version, e.g. "15.2", or "unknown".
   */
  @NotNull
  public String getVersionString() {
    return getVersionPlist().getString("CFBundleShortVersionString", UNKNOWN_VERSION);
  }

  /**
   * The build version, e.g. "15C500b", or "unknown".
   */
  @NotNull
  public String getBuildVersionString() {
    return getVersionPlist().getString("ProductBuildVersion", UNKNOWN_VERSION);
  }

  @NotNull
  public String getDisplayVersion() {
    String build = getBuildVersionString();
    return UNKNOWN_VERSION.equals(build) ? getVersionString() : getVersionString() + " (" + build + ")";
  }

  @NotNull
  public ToolVersion getVersion() {
    Version version = Version.parseVersion(getVersionString());
    return version != null ? new ToolVersion(version, getDisplayVersion()) : ToolVersion.createUnknown(getDisplayVersion());
  }

  /**
   * Xcode's user defaults (~/Library/Preferences/com.apple.dt.Xcode.plist); empty when absent.
   */
  @NotNull
  public Plist getSettings() {
    Plist settings = mySettings;
    if (settings == null) {
      File file = new File(System.getProperty("user.home"), "Library/Preferences/com.apple.dt.Xcode.plist");
      Plist read = file.isFile() ? PlistDriver.readAnyFormatSafe(file) : null;
      mySettings = settings = read != null ? read : Plist.EMPTY_PLIST;
    }
    return settings;
  }

  /**
   * The build settings Xcode's defaults override (IDEBuildSettings); empty when none.
   */
  @NotNull
  public Dictionary getBuildSettings() {
    return getSettings().getDictionary(getBuildSettingsKey(), Dictionary.EMPTY_DICTIONARY);
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof XcodeInstallation && Objects.equals(myBaseFile, ((XcodeInstallation)o).myBaseFile);
  }

  @Override
  public int hashCode() {
    return myBaseFile.hashCode();
  }

  @Override
  public String toString() {
    return getBasePath();
  }

  /**
   * Whether the version is supported; when it is not, the reason is appended to errors if given.
   */
  public boolean isSupportedVersion(@Nullable com.intellij.openapi.util.text.HtmlBuilder errors) {
    String error = isSupportedVersion();
    if (error != null && errors != null) errors.append(error);
    return error == null;
  }

  /**
   * The key of Xcode's defaults that holds the build settings they override.
   */
  @NotNull
  public String getBuildSettingsKey() {
    return "IDEBuildSettings";
  }
}
