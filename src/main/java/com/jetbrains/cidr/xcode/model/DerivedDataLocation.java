/*
 * Works out where Xcode build output ("derived data") lives for a project. The factories turn
 * Xcode or workspace settings plists into an immutable location of one of three kinds, and
 * getDerivedDataPath turns that location into a File. A static flag, read from the registry once
 * at class load, makes both factories skip the settings and return one fixed custom directory. The
 * default and custom locations are shared single instances. Relative locations are anchored only
 * when resolved, using the project or workspace file from the metadata passed in.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.OCPathManager;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.plist.Plist;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Derived data location, read either from Xcode settings (IDECustomDerivedDataLocation)
 * or from workspace settings (DerivedDataLocationStyle and DerivedDataCustomLocation).
 */
public final class DerivedDataLocation {

  public enum Type {DEFAULT, RELATIVE_TO_WORKSPACE, ABSOLUTE}


  /**
   * Maps DerivedDataLocationStyle strings to types; an unrecognised style gives null, which
   * createFromWorkspaceSettings handles.
   */
  @NonNls
  private final static Map<String, Type> WORKSPACE_LOCATION_TYPE_MAPPING = ContainerUtil.newHashMap(
    Pair.create("Default", Type.DEFAULT),
    Pair.create("WorkspaceRelativePath", Type.RELATIVE_TO_WORKSPACE),
    Pair.create("AbsolutePath", Type.ABSOLUTE));

  /**
   * Static final, so it is computed once at class load, and later changes to the registry key are
   * not seen.
   */
  private static final boolean ALWAYS_USE_CUSTOM_DERIVED_DATA = getDerivedDataOverrideRegistrySetting();
  /**
   * Fallback path, resolved relative to the workspace, when a style is set but no custom location
   * is given.
   */
  private static final String DEFAULT_WORKSPACE_CUSTOM_LOCATION = "DerivedData";


  /**
   * An untouched registry key follows the Xcode version: for example Xcode 9 gives false and Xcode
   * 10 or newer gives true. An explicit registry value wins either way.
   */
  private static boolean getDerivedDataOverrideRegistrySetting() {
    RegistryValue installDerivedData = Registry.get("cidr.xcode.derived.data.override");
    if (!installDerivedData.isChangedFromDefault()) {
      return Xcode.getVersion().isOrGreaterThan(10);
    } else {
      return installDerivedData.asBoolean();
    }
  }

  @NotNull
  public static DerivedDataLocation createFromXcodeSettings(@NotNull Plist settings) {
    if (ALWAYS_USE_CUSTOM_DERIVED_DATA) {
      return createAppCodeCustom();
    }

    final String customLocation = settings.getString("IDECustomDerivedDataLocation");
    if (customLocation == null) {
      return createDefault();
    }
    // A leading slash means absolute. Anything else, such as "Build/DD", is joined to the
    // workspace's directory later.
    final Type type = customLocation.startsWith("/") ? Type.ABSOLUTE : Type.RELATIVE_TO_WORKSPACE;
    return new DerivedDataLocation(type, customLocation);
  }

  @Nullable
  public static DerivedDataLocation createFromWorkspaceSettings(@NotNull Plist settings) {
    if (ALWAYS_USE_CUSTOM_DERIVED_DATA) {
      return createAppCodeCustom();
    }

    final String type = settings.getString("DerivedDataLocationStyle");
    if (type == null) {
      // An absent style yields null here, whereas createFromXcodeSettings returns the default
      // location when its key is absent.
      return null;
    }

    final Type locationType = WORKSPACE_LOCATION_TYPE_MAPPING.get(type);
    // An unknown style is logged and treated as default rather than failing.
    if (locationType == null) {
      OCLog.LOG.warn("Unsupported DerivedDataLocationStyle value: " + type);
      return createDefault();
    }

    String location = settings.getString("DerivedDataCustomLocation");
    if (location == null) {
      OCLog.LOG.warn("DerivedDataCustomLocation is null");
      // For example, "WorkspaceRelativePath" with no path resolves to a DerivedData folder beside
      // the workspace file.
      location = DEFAULT_WORKSPACE_CUSTOM_LOCATION;
    }

    return new DerivedDataLocation(locationType, location);
  }

  private final static DerivedDataLocation XCODE_DEFAULT = new DerivedDataLocation(Type.DEFAULT, null);
  /**
   * The path is taken once, when the class loads.
   */
  private final static DerivedDataLocation APPCODE_CUSTOM = new DerivedDataLocation(Type.ABSOLUTE, OCPathManager.getCustomDerivedDataDir().getPath());

  @NotNull
  public static DerivedDataLocation createDefault() {
    return XCODE_DEFAULT;
  }

  @NotNull
  public static DerivedDataLocation createAppCodeCustom() {
    return APPCODE_CUSTOM;
  }

  @NotNull private final Type myLocationType;
  @Nullable
  private final String myLocationPath;

  @NotNull
  public Type getType() {
    return myLocationType;
  }

  @NotNull
  public File getDerivedDataPath(@Nullable XcodeMetaData xcodeMetaData) {
    switch (myLocationType) {
      case DEFAULT:
        return getDefaultDerivedDataDir();
      case RELATIVE_TO_WORKSPACE:
        assert myLocationPath != null;
        assert xcodeMetaData != null;

        final VirtualFile workspaceFile = xcodeMetaData.getProjectOrWorkspaceFile();
        // Without a project or workspace file to anchor to, it warns and uses the default
        // directory.
        if (workspaceFile == null) {
          OCLog.LOG.warn("Workspace file is null");
          return getDefaultDerivedDataDir();
        }

        return new File(workspaceFile.getParent().getPath(), myLocationPath);
      case ABSOLUTE:
        assert myLocationPath != null;
        return new File(myLocationPath);
      default:
        // Only reachable if a constant is added to Type without a case here.
        throw new RuntimeException("Unknown type = " + myLocationType);
    }
  }

  @NotNull
  private static File getDefaultDerivedDataDir() {
    // In unit test mode this returns the same custom directory as the override, not the
    // Developer/Xcode/DerivedData folder under the user's Library.
    return ApplicationManager.getApplication().isUnitTestMode() ? OCPathManager.getCustomDerivedDataDir() :
           OCPathManager.getUserLibrarySubFile("Developer/Xcode/DerivedData");
  }

  private DerivedDataLocation(@NotNull Type locationType, @Nullable String locationPath) {
    // Only DEFAULT may have a null path, and getDerivedDataPath relies on this in its asserts.
    assert locationType == Type.DEFAULT || locationPath != null;

    myLocationType = locationType;
    myLocationPath = locationPath;
  }
}
