/*
 * Resolves fixed macOS locations and bundled binaries. The locations are the system-wide /Library
 * tree, its Application Support folder, the per-user Application Support folder, and a DerivedData
 * folder under the IDE system path. Each sub-file helper returns the base directory itself when
 * relativePath is null.
 */
package com.jetbrains.cidr;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.idea.AppMode;
import com.intellij.openapi.application.PathManager;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCPathManager extends OCCorePathManager {
  @NotNull
  public static File getBinFile(@NotNull @NonNls String relativePath) {
    var customization = OCPathManagerCustomization.getInstance();
    // Packaged builds use the installed binary location; running from sources or as a dev server
    // switches to the source-tree lookup.
    if (!PluginManagerCore.isRunningFromSources() && !AppMode.isDevServer()) {
      return customization.getBinFile(relativePath);
    }
    return customization.getBinFileFromSources(relativePath);
  }

  @NotNull
  public static File getLibraryDir() {
    // An absolute, system-wide path, not the user's own Library folder.
    return new File("/Library");
  }

  @NotNull
  public static File getLibrarySubFile(@Nullable @NonNls String relativePath) {
    var lib = getLibraryDir();
    return relativePath == null ? lib : new File(lib, relativePath);
  }

  @NotNull
  public static File getApplicationSupportDir() {
    return getLibrarySubFile("Application Support");
  }

  @NotNull
  public static File getApplicationSupportSubFile(@Nullable @NonNls String relativePath) {
    var dir = getApplicationSupportDir();
    return relativePath == null ? dir : new File(dir, relativePath);
  }

  @NotNull
  public static File getUserApplicationSupportDir() {
    // Per-user counterpart, built through the inherited getUserLibrarySubFile.
    return getUserLibrarySubFile("Application Support");
  }

  @NotNull
  public static File getUserApplicationSupportSubFile(@Nullable @NonNls String relativePath) {
    var dir = getUserApplicationSupportDir();
    return relativePath == null ? dir : new File(dir, relativePath);
  }

  @NotNull
  public static File getCustomDerivedDataDir() {
    // Placed inside the IDE's system directory.
    return new File(PathManager.getSystemPath(), "DerivedData");
  }
}
