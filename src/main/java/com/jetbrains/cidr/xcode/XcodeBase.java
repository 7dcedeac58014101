/*
 * An application service that chooses an Xcode installation on first use and exposes its paths,
 * versions and settings through static accessors. Each accessor goes through getInstallation. The
 * choice comes from XcodeSettingsBase, is logged, and stays cached until updateInstallation drops
 * it; the next access then chooses again. Each static call looks up the service and installation
 * anew. If updateInstallation runs between two calls, their values can come from different
 * installations. A separate volatile broken flag is set by setBroken and never cleared here.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Version;
import com.intellij.util.concurrency.SynchronizedClearableLazy;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.xcode.plist.Plist;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeBase implements Disposable {
  /**
   * Thread-safe lazy holder. Its supplier runs on the first get after construction or after drop.
   */
  protected final @NotNull SynchronizedClearableLazy<XcodeInstallation> myInstallation;
  
  /**
   * Volatile, so a flag set on one thread is seen by readers on other threads. Once set, it stays
   * true for this instance.
   */
  private volatile boolean myBroken = false;

  public XcodeBase() {
    myInstallation = new SynchronizedClearableLazy<>(() -> {
      XcodeInstallation installation = XcodeSettingsBase.getInstance().chooseXcodeInstallation();
      XCLog.LOG.info("Using Xcode installation " + installation);
      // The version is logged only when the chosen installation is installed.
      if (installation.isInstalled()) {
        XCLog.LOG.info("Xcode version " + installation.getDisplayVersion());
      }
      return installation;
    });
  }

  @Override
  public void dispose() {
  }

  public static @NotNull XcodeBase getInstance() {
    // Looks up the application-level service instance.
    return ApplicationManager.getApplication().getService(XcodeBase.class);
  }

  public static @NotNull XcodeInstallation getInstallation() {
    // The first call runs the chooser in the constructor's supplier. Later calls reuse its result
    // until it is dropped.
    return getInstance().myInstallation.get();
  }

  public void updateInstallation() {
    if (myInstallation != null)
    myInstallation.drop();
  }

  public static boolean isInstalled() {
    return getInstallation().isInstalled();
  }

  public static @NotNull String getBasePath() {
    return getInstallation().getBasePath();
  }

  public static @NotNull File getBaseFile() {
    return getInstallation().getBaseFile();
  }

  public static @NotNull File getSubFile(@NonNls @Nullable String relativePath) {
    return getInstallation().getSubFile(relativePath);
  }

  public static @NotNull String getSubFilePath(@Nullable @NonNls String relativePath) {
    return getInstallation().getSubFilePath(relativePath);
  }

  public static @NotNull String getXcodebuildPath() {
    return getSubFilePath("usr/bin/xcodebuild");
  }

  public static @NotNull String getSimctlPath() {
    return getSubFilePath("usr/bin/simctl");
  }

  public static @NotNull File getApplicationFile() {
    return getInstallation().getApplicationFile();
  }

  public static @NotNull String getApplicationFilePath() {
    return getInstallation().getApplicationFilePath();
  }

  public static @NotNull File getApplicationContentsSubFile(@Nullable @NonNls String relativePath) {
    return getInstallation().getApplicationContentsSubFile(relativePath);
  }

  public static @NotNull String getApplicationContentsSubFilePath(@Nullable @NonNls String relativePath) {
    return getInstallation().getApplicationContentsSubFilePath(relativePath);
  }

  public static @NotNull File getApplicationsSubFile(@Nullable @NonNls String relativePath) {
    return getInstallation().getApplicationsSubFile(relativePath);
  }

  public static @NotNull String getApplicationsSubFilePath(@Nullable @NonNls String relativePath) {
    return getInstallation().getApplicationsSubFilePath(relativePath);
  }

  public static @NotNull List<File> getXcodeFrameworksFolders() {
    return getInstallation().getXcodeFrameworksFolders();
  }

  public static @NotNull String getVersionString() {
    return getInstallation().getVersionString();
  }

  public static @NotNull String getDisplayVersion() {
    return getInstallation().getDisplayVersion();
  }

  public static @NotNull ToolVersion getToolVersion() {
    return getInstallation().getVersion();
  }

  public static @NotNull Version getVersion() {
    // Only the version number part of the tool version.
    return getToolVersion().versionNumber;
  }

  public static @NotNull String getBuildVersionString() {
    return getInstallation().getBuildVersionString();
  }

  public static @NotNull Plist getSettings() {
    return getInstallation().getSettings();
  }

  public static @NotNull Dictionary getBuildSettings() {
    return getInstallation().getBuildSettings();
  }
  
  public void setBroken() {
    myBroken = true;
  }
  
  public boolean isBroken() {
    return myBroken;
  }

  /**
   * The developer directory inside an Xcode application bundle.
   */
  public static @NotNull File getXcodeAppBaseFile(@NotNull File xcodeApp) {
    // Example: /Applications/Xcode.app gives /Applications/Xcode.app/Contents/Developer. The path
    // is only built, not checked for existence.
    return new File(xcodeApp, "Contents/Developer");
  }
}
