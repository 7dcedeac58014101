/*
 * Extends the Xcode singleton with cached build and derived-data locations, test hooks that
 * override build settings, and helpers that open the current project in Xcode. getBuildLocation
 * and getDerivedDataLocation read the Xcode settings once, under a lock on their Ref, and keep the
 * result. While the test flag is set, both getters skip that cache and return fixed locations
 * instead. Changes made through the test setters reach open projects through buildSettingsChanged,
 * which sends a BUILD_SETTINGS_CHANGED workspace event to each open, undisposed project.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.ide.script.IdeScriptException;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.jetbrains.cidr.AppleScript;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.xcode.model.BuildLocation;
import com.jetbrains.cidr.xcode.model.DerivedDataLocation;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.cidr.xcode.model.XcodeProjectEvent;
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers;
import com.jetbrains.cidr.xcode.plist.Plist;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class XcodeEx extends Xcode {
  private final Ref<BuildLocation> myBuildLocation = new Ref<>();
  private final Ref<DerivedDataLocation> myDerivedDataLocation = new Ref<>();

  /**
   * Tri-state test override: null means the real settings are used, while true or false forces a
   * build location type and the default derived-data location. It is volatile so the getters see
   * writes made from test threads.
   */
  private volatile Boolean myShouldUseDerivedBuildLocationInTests;

  @NotNull
  public static XcodeEx getInstance() {
    // The cast assumes the instance registered for Xcode is an XcodeEx; any other instance fails
    // here with a ClassCastException.
    return (XcodeEx)Xcode.getInstance();
  }

  @TestOnly
  public static void setBuildSettingValueInTests(@NotNull String name, @Nullable Object value) {
    // Copies the current build settings into a new Plist and changes the one attribute there. That
    // new Plist is then stored under the installation's build-settings key.
    final Plist newSettings = new Plist();
    newSettings.putAll(getBuildSettings());
    newSettings.setAttribute(name, value);
    getSettings().setAttribute(getInstallation().getBuildSettingsKey(), newSettings);
    WriteAction.runAndWait(() -> buildSettingsChanged());
  }

  @TestOnly
  public static void setShouldUseDerivedBuildLocationInTests(@Nullable Boolean flagOrNullToReset) {
    setShouldUseDerivedBuildLocationInTests(flagOrNullToReset, true);
  }

  @TestOnly
  public static void setShouldUseDerivedBuildLocationInTests(@Nullable Boolean flagOrNullToReset, boolean overwrite) {
    XcodeEx xcode = getInstance();
    // With overwrite false, an override that is already set is kept, so only a null flag can be
    // filled in.
    if (xcode.myShouldUseDerivedBuildLocationInTests != null && !overwrite) return;
    // Notification is sent only when an override was already set, the new value differs from it,
    // and the call is not a reset. For example true→false notifies, but null→true and true→null do
    // not.
    boolean wasChanged =
      xcode.myShouldUseDerivedBuildLocationInTests != null && xcode.myShouldUseDerivedBuildLocationInTests != flagOrNullToReset &&
      flagOrNullToReset != null;
    xcode.myShouldUseDerivedBuildLocationInTests = flagOrNullToReset;
    if (wasChanged) {
      WriteAction.runAndWait(() -> {
        // Symbol-table building in tests is switched to NO_SYMBOLS only for the duration of the
        // notification. The finally block restores the previous setting even if a listener throws.
        FileSymbolTablesCache.SymbolsProperties prev = FileSymbolTablesCache.setShouldBuildTablesInTests(
          new FileSymbolTablesCache.SymbolsProperties(FileSymbolTablesCache.SymbolsProperties.SymbolsKind.NO_SYMBOLS, true, true));
        try {
          buildSettingsChanged();
        } finally {
          FileSymbolTablesCache.setShouldBuildTablesInTests(prev);
        }
      });
    }
  }

  @NotNull
  public static BuildLocation getBuildLocation() {
    XcodeEx xcode = getInstance();
    // While the override is set, each call builds a new location and the cache is not touched:
    // true gives UNIQUE_DERIVED_DATA_SUBFOLDER and false gives USE_TARGET_SETTINGS.
    if (xcode.myShouldUseDerivedBuildLocationInTests != null) {
      return BuildLocation.createWithType(
        xcode.myShouldUseDerivedBuildLocationInTests ? BuildLocation.Type.UNIQUE_DERIVED_DATA_SUBFOLDER : BuildLocation.Type.USE_TARGET_SETTINGS,
        false);
    }
    // Locking on the Ref makes concurrent first calls read the settings only once. No code here
    // clears the cached value afterwards.
    synchronized (xcode.myBuildLocation) {
      if (xcode.myBuildLocation.isNull()) {
        xcode.myBuildLocation.set(BuildLocation.createFromXcodeSettings(getSettings()));
      }
      return xcode.myBuildLocation.get();
    }
  }

  @NotNull
  public static DerivedDataLocation getDerivedDataLocation() {
    XcodeEx xcode = getInstance();
    // Any non-null override, true or false, yields the default location.
    if (xcode.myShouldUseDerivedBuildLocationInTests != null) {
      return DerivedDataLocation.createDefault();
    }
    synchronized (xcode.myDerivedDataLocation) {
      if (xcode.myDerivedDataLocation.isNull()) {
        xcode.myDerivedDataLocation.set(DerivedDataLocation.createFromXcodeSettings(getSettings()));
      }
      return xcode.myDerivedDataLocation.get();
    }
  }

  @TestOnly
  public static void setDerivedDataLocation(@NotNull DerivedDataLocation derivedDataLocation) {
    // Writes the cache directly, without the lock and without notifying projects. The getter only
    // returns this value while no override flag is set.
    getInstance().myDerivedDataLocation.set(derivedDataLocation);
  }

  private static void buildSettingsChanged() {
    for (Project each : ProjectManager.getInstance().getOpenProjects()) {
      if (!each.isDisposed()) {
        XcodeProjectTrackers.getInstance(each).workspaceChanged(XcodeProjectEvent.BUILD_SETTINGS_CHANGED);
      }
    }
  }

  public static boolean openProjectInXcode(@NotNull Project project) {
    return openProjectInXcode(project, null);
  }

  /**
   * The script is handed over as the continuation and sent to the Xcode application path. Script
   * failures are logged as warnings, so the returned boolean does not reflect them.
   */
  public static boolean openProjectInXcodeAndRunScript(Project project, String script) {
    return openProjectInXcode(project, () -> {
      try {
        AppleScript.tell(getApplicationFilePath(), script, false);
      }
      catch (IdeScriptException e) {
        OCLog.LOG.warn(e);
      }
    });
  }

  public static boolean openProjectInXcode(@NotNull Project project, @Nullable Runnable continuation) {
    final VirtualFile projectFile = XcodeMetaData.getInstance(project).getProjectOrWorkspaceFile();
    // Without a project or workspace file this returns false and the continuation is not passed
    // on.
    if (projectFile == null) return false;
    return openProjectInXcode(projectFile, continuation);
  }

  public static boolean isFileInsideXcodeDir(@NotNull VirtualFile file, @NotNull Project project) {
    // The Xcode root is resolved once per project and cached with NEVER_CHANGED. Later changes to
    // the base path are therefore not seen, and a null lookup result stays cached as well.
    final VirtualFile xcodeRoot = CachedValuesManager.getManager(project).getCachedValue(project, () -> {
      return CachedValueProvider.Result.create(LocalFileSystem.getInstance().findFileByPath(getBasePath()), ModificationTracker.NEVER_CHANGED);
    });
    if (xcodeRoot == null) return false;
    // Strict ancestry, so the Xcode root directory itself does not count as inside.
    return VfsUtilCore.isAncestor(xcodeRoot, file, true);
  }
}
