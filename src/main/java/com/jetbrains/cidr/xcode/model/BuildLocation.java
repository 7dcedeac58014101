/*
 * Models where Xcode puts build products and intermediates, built from Xcode preference plists or
 * workspace settings plists. Each static factory maps a style key or number through one of the
 * lookup tables to a Type, and createInner fills in defaults for a missing shared folder name or
 * custom path, logging a warning each time. Instances are immutable, and path queries take an
 * XcodeMetaData and combine its derived data folder or project file with the stored settings.
 * getSpecificPath tries the common build directory of the unique and shared styles first and then
 * resolves custom paths. Holder binds one metadata object so the two paths can be read through
 * BuildLocationPaths.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.plist.Plist;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BuildLocation {
  @NonNls private static final String BUILD_PATH = "Build";

  @NonNls private static final String PRODUCTS_PATH = "Products";

  /**
   * Chosen once when the class loads, from the Xcode version present then: from version 9 the
   * intermediates folder is "Intermediates.noindex", otherwise "Intermediates".
   */
  @NonNls private static final String INTERMEDIATES_PATH =
      Xcode.getVersion().isOrGreaterThan(9) ? "Intermediates.noindex" : "Intermediates";

  /**
   * Default shared folder names used by createInner when the settings omit one: Xcode preferences
   * fall back to "XcodeShared" and workspace settings fall back to "Build".
   */
  @NonNls private static final String DEFAULT_SHARED_BUILD_PATH_XCODE = "XcodeShared";
  @NonNls private static final String DEFAULT_SHARED_BUILD_PATH_WORKSPACE = BUILD_PATH;
  /**
   * Default custom paths, "Build/Products2" and "Build/Intermediates2"; for ABSOLUTE custom
   * locations createInner prefixes them with the user home directory.
   */
  @NonNls private static final String DEFAULT_CUSTOM_BUILD_PRODUCTS_PATH = BUILD_PATH + "/Products2";
  @NonNls private static final String DEFAULT_CUSTOM_BUILD_INTERMEDIATES_PATH = BUILD_PATH + "/Intermediates2";

  // Mappings of storage keys to corresponding build location types
  @NonNls private static final Map<String, Type> XCODE_LOCATION_TYPE_MAPPING = ContainerUtil.newHashMap(
    Pair.create("Unique", Type.UNIQUE_DERIVED_DATA_SUBFOLDER),
    Pair.create("Shared", Type.SHARED_DERIVED_DATA_SUBFOLDER),
    Pair.create("Custom", Type.CUSTOM_LOCATION),
    Pair.create("DeterminedByTargets", Type.USE_TARGET_SETTINGS)
  );
  /**
   * Keys read from the workspace "BuildLocationStyle" string; unlike the Xcode table, this one
   * also maps to USE_APP_PREFERENCES.
   */
  @NonNls private static final Map<String, Type> WORKSPACE_43_LOCATION_TYPE_MAPPING = ContainerUtil.newHashMap(
    Pair.create("UseAppPreferences", Type.USE_APP_PREFERENCES),
    Pair.create("UniqueDerivedDataSubfolder", Type.UNIQUE_DERIVED_DATA_SUBFOLDER),
    Pair.create("SharedDerivedDataSubfolder", Type.SHARED_DERIVED_DATA_SUBFOLDER),
    Pair.create("CustomLocation", Type.CUSTOM_LOCATION),
    Pair.create("UseTargetSettings", Type.USE_TARGET_SETTINGS)
  );
  /**
   * Keys are Long because Plist.getInteger returns a Long, so the boxed lookup in
   * createFromWorkspace40Settings matches by value; only three of the five types have a numeric
   * code.
   */
  private static final Map<Long, Type> WORKSPACE_40_LOCATION_TYPE_MAPPING = ContainerUtil.newHashMap(
    Pair.create(0L, Type.USE_APP_PREFERENCES),
    Pair.create(1L, Type.UNIQUE_DERIVED_DATA_SUBFOLDER),
    Pair.create(2L, Type.USE_TARGET_SETTINGS)
  );
  @NonNls private static final Map<String, CustomBuildLocationType> CUSTOM_LOCATION_TYPE_MAPPING = ContainerUtil.newHashMap(
    Pair.create("RelativeToDerivedData", CustomBuildLocationType.RELATIVE_TO_DERIVED_DATA),
    Pair.create("RelativeToWorkspace", CustomBuildLocationType.RELATIVE_TO_WORKSPACE),
    Pair.create("Absolute", CustomBuildLocationType.ABSOLUTE)
  );

  /**
   * How a build location is chosen; only the unique and shared styles yield a common build
   * directory, and only CUSTOM_LOCATION carries explicit paths.
   */
  public enum Type {
    USE_APP_PREFERENCES,
    UNIQUE_DERIVED_DATA_SUBFOLDER,
    SHARED_DERIVED_DATA_SUBFOLDER,
    CUSTOM_LOCATION,
    USE_TARGET_SETTINGS
  }

  /**
   * Says what a stored custom path is resolved against in getSpecificPath.
   */
  public enum CustomBuildLocationType {
    RELATIVE_TO_DERIVED_DATA,
    RELATIVE_TO_WORKSPACE,
    ABSOLUTE
  }

  private enum PathKind {
    PRODUCTS, INTERMEDIATES
  }

  @NotNull
  public static BuildLocation createFromXcodeSettings(@NotNull Plist settings) {
    // With no style key, the older boolean key decides between target settings and a unique
    // derived data folder; this factory never returns null.
    String buildStyle = settings.getString("IDEBuildLocationStyle");
    if (buildStyle == null) {
      boolean isUseTargetSettings = settings.getBoolean("IDEBuildProductsLocationDeterminedByTargets", false);
      return new BuildLocation(isUseTargetSettings ? Type.USE_TARGET_SETTINGS : Type.UNIQUE_DERIVED_DATA_SUBFOLDER, null, null, null, null);
    }
    else {
      Type type = XCODE_LOCATION_TYPE_MAPPING.get(buildStyle);
      // An unrecognized style is logged and treated as a unique derived data subfolder rather than
      // failing.
      if (type == null) {
        OCLog.LOG.warn("Unsupported IDEBuildLocationStyle value: " + buildStyle);
        return new BuildLocation(Type.UNIQUE_DERIVED_DATA_SUBFOLDER, null, null, null, null);
      }
      else {
        return createInner(type,
                           settings.getString("IDESharedBuildFolderName"),
                           settings.getString("IDECustomBuildLocationType"),
                           settings.getString("IDECustomBuildProductsPath"),
                           settings.getString("IDECustomBuildIntermediatesPath"),
                           false);
      }
    }
  }

  @Nullable
  public static BuildLocation createFromWorkspace43Settings(@NotNull Plist settings) {
    String buildStyle = settings.getString("BuildLocationStyle");
    if (buildStyle == null) {
      return null;
    }
    else {
      Type type = WORKSPACE_43_LOCATION_TYPE_MAPPING.get(buildStyle);
      if (type == null) {
        OCLog.LOG.warn("Unsupported BuildLocationStyle value: " + buildStyle);
        return null;
      }
      return createInner(type,
                         settings.getString("SharedBuildFolderName"),
                         settings.getString("CustomBuildLocationType"),
                         settings.getString("CustomBuildProductsPath"),
                         settings.getString("CustomBuildIntermediatesPath"),
                         true);
    }
  }

  @Nullable
  public static BuildLocation createFromWorkspace40Settings(@NotNull Plist settings) {
    Long typeValue = settings.getInteger("IDEWorkspaceUserSettings_BuildLocationStyle");
    if (typeValue == null) {
      return null;
    }
    else {
      Type type = WORKSPACE_40_LOCATION_TYPE_MAPPING.get(typeValue);
      if (type == null) {
        OCLog.LOG.warn("Unsupported IDEWorkspaceUserSettings_BuildLocationStyle value: " + typeValue);
        return null;
      }
      else {
        return new BuildLocation(type, null, null, null, null);
      }
    }
  }

  @NotNull
  public static BuildLocation createWithType(@NotNull Type type, boolean isCreatingFromWorkspace) {
    return createInner(type, null, null, null, null, isCreatingFromWorkspace);
  }

  @NotNull
  public Type getType() {
    return myType;
  }

  @Nullable
  public File getProductsPath(@NotNull final XcodeMetaData xcodeMetaData) {
    return getSpecificPath(xcodeMetaData, PathKind.PRODUCTS);
  }

  @Nullable
  public File getIntermediatesPath(@NotNull final XcodeMetaData xcodeMetaData) {
    return getSpecificPath(xcodeMetaData, PathKind.INTERMEDIATES);
  }

  @Nullable
  private File getSpecificPath(@NotNull final XcodeMetaData xcodeMetaData, @NotNull final PathKind kind) {
    File buildDirectory = getCommonBuildDirectory(xcodeMetaData);
    if (buildDirectory != null) {
      return new File(buildDirectory, kind == PathKind.PRODUCTS ? PRODUCTS_PATH : INTERMEDIATES_PATH);
    }
    else if (myType == Type.CUSTOM_LOCATION) {
      String path = kind == PathKind.PRODUCTS ? myCustomBuildProductsPath : myCustomBuildIntermediatesPath;
      // These asserts hold because createInner always fills the custom type and both paths for
      // CUSTOM_LOCATION before calling the constructor.
      assert path != null;

      assert myCustomBuildLocationType != null;
      switch (myCustomBuildLocationType) {
        case RELATIVE_TO_DERIVED_DATA:
          return xcodeMetaData.getDerivedDataSubFile(path);
        case RELATIVE_TO_WORKSPACE: {
          VirtualFile file = xcodeMetaData.getProjectOrWorkspaceFile();
          // The path is taken relative to the directory that contains the project or workspace
          // file; with no such file the result is null.
          return file == null ? null : new File(file.getParent().getPath(), path);
        }
        case ABSOLUTE:
          return new File(path);
        default:
          throw new RuntimeException("Unknown CustomBuildLocationType = " + myCustomBuildLocationType);
      }
    } else {
      return null;
    }
  }

  @Nullable
  public File getCommonBuildDirectory(@NotNull final XcodeMetaData xcodeMetaData) {
    switch (myType) {
      case UNIQUE_DERIVED_DATA_SUBFOLDER: {
        final File file = getWorkspaceDerivedDataDir(xcodeMetaData);
        return file != null ? new File(file, BUILD_PATH) : null;
      }

      case SHARED_DERIVED_DATA_SUBFOLDER:
        assert mySharedBuildFolderName != null;
        return xcodeMetaData.getDerivedDataSubFile(mySharedBuildFolderName);

      default:
        return null;
    }
  }

  @Nullable
  public File getWorkspaceDerivedDataDir(@NotNull final XcodeMetaData xcodeMetaData) {
    final VirtualFile file = xcodeMetaData.getProjectOrWorkspaceFile();
    if (file == null) return null;

    String folderName = XcodeProjectsUtil.getEscapedProjectName(file.getNameWithoutExtension());

    // A hash suffix is added only when derived data is not kept relative to the workspace, so a
    // project named App gets the folder "App-<hash of its path>" in that case and just "App"
    // otherwise.
    if (xcodeMetaData.getDerivedDataLocation().getType() != DerivedDataLocation.Type.RELATIVE_TO_WORKSPACE) {
      String xcodeProjectOrWorkspacePath = file.getPath();
      if (xcodeProjectOrWorkspacePath.startsWith("/private/var/")) {
        // drop the leading "/private" so the path starts with "/var/"
        xcodeProjectOrWorkspacePath = xcodeProjectOrWorkspacePath.substring(8);
      }
      // The hash is taken from the possibly shortened path, so "/private/var/x/App.xcodeproj" and
      // "/var/x/App.xcodeproj" produce the same folder name.
      xcodeProjectOrWorkspacePath = XcodeProjectsUtil.getUniqueProjectHash(xcodeProjectOrWorkspacePath);
      folderName += "-" + xcodeProjectOrWorkspacePath;
    }

    return xcodeMetaData.getDerivedDataSubFile(folderName);
  }

  @Nullable
  public Boolean isDeterminedByTarget() {
    if (myType == Type.USE_APP_PREFERENCES) {
      return null;
    }
    return myType == Type.USE_TARGET_SETTINGS;
  }

  /**
   * Java assertions enforce the per-type invariants only when assertions are enabled; the optional
   * fields are stored as given either way.
   */
  private BuildLocation(@NotNull Type type,
                        @Nullable String sharedBuildFolderName,
                        @Nullable CustomBuildLocationType customBuildLocationType,
                        @Nullable String customBuildProductsPath,
                        @Nullable String customBuildIntermediatesPath) {
    myType = type;
    if (type == Type.SHARED_DERIVED_DATA_SUBFOLDER) {
      assert sharedBuildFolderName != null;
    }
    mySharedBuildFolderName = sharedBuildFolderName;

    if (type == Type.CUSTOM_LOCATION) {
      assert (customBuildLocationType != null &&
              customBuildProductsPath != null &&
              customBuildIntermediatesPath != null);
    }
    myCustomBuildLocationType = customBuildLocationType;
    myCustomBuildProductsPath = customBuildProductsPath;
    myCustomBuildIntermediatesPath = customBuildIntermediatesPath;
  }

  @NotNull
  private static BuildLocation createInner(@NotNull Type type,
                                           @Nullable String sharedBuildFolderName,
                                           @Nullable String customBuildLocationType,
                                           @Nullable String customBuildProductsPath,
                                           @Nullable String customBuildIntermediatesPath,
                                           boolean isCreatingFromWorkspace) {
    // Every branch except SHARED_DERIVED_DATA_SUBFOLDER and CUSTOM_LOCATION drops the optional
    // arguments, so those types never keep a folder name or paths.
    switch (type) {
      case UNIQUE_DERIVED_DATA_SUBFOLDER: {
        return new BuildLocation(type, null, null, null, null);
      }
      case SHARED_DERIVED_DATA_SUBFOLDER: {
        if (sharedBuildFolderName == null) {
          OCLog.LOG.warn("SharedBuildFolderName is null");
          sharedBuildFolderName = isCreatingFromWorkspace
                                  ? DEFAULT_SHARED_BUILD_PATH_WORKSPACE
                                  : DEFAULT_SHARED_BUILD_PATH_XCODE;
        }
        return new BuildLocation(Type.SHARED_DERIVED_DATA_SUBFOLDER, sharedBuildFolderName, null, null, null);
      }
      case USE_APP_PREFERENCES: {
        return new BuildLocation(type, null, null, null, null);
      }
      case USE_TARGET_SETTINGS: {
        return new BuildLocation(type, null, null, null, null);
      }
      case CUSTOM_LOCATION: {
        // A missing or unrecognized custom type string falls back to RELATIVE_TO_DERIVED_DATA
        // before the defaults for the paths are picked.
        CustomBuildLocationType customType = CUSTOM_LOCATION_TYPE_MAPPING.get(customBuildLocationType);
        if (customType == null) {
          OCLog.LOG.warn("CustomBuildLocationType is null");
          customType = CustomBuildLocationType.RELATIVE_TO_DERIVED_DATA;
        }

        if (customBuildProductsPath == null) {
          OCLog.LOG.warn("CustomBuildProductsPath is null");
          customBuildProductsPath = DEFAULT_CUSTOM_BUILD_PRODUCTS_PATH;
          // Default paths are relative, so an ABSOLUTE location prefixes them with the user home,
          // for example "/Users/me" plus "/Build/Products2" gives "/Users/me/Build/Products2".
          if (customType == CustomBuildLocationType.ABSOLUTE) {
            customBuildProductsPath = SystemProperties.getUserHome() + "/" + customBuildProductsPath;
          }
        }
        if (customBuildIntermediatesPath == null) {
          OCLog.LOG.warn("CustomBuildIntermediatesPath is null");
          customBuildIntermediatesPath = DEFAULT_CUSTOM_BUILD_INTERMEDIATES_PATH;
          if (customType == CustomBuildLocationType.ABSOLUTE) {
            customBuildIntermediatesPath = SystemProperties.getUserHome() + "/" + customBuildIntermediatesPath;
          }
        }

        return new BuildLocation(type, null, customType, customBuildProductsPath, customBuildIntermediatesPath);
      }
      default:
        throw new RuntimeException("Unknown type = " + type);
    }
  }

  /**
   * Non-static inner class that keeps a reference to its BuildLocation, so both getters delegate
   * to that instance with the captured metadata.
   */
  final class Holder implements BuildLocationPaths {

    @NotNull private final XcodeMetaData metaData;
    Holder(@NotNull XcodeMetaData metaData) {
      this.metaData = metaData;
    }
    @Override
    @Nullable
    public File getProductsPath() {
      return BuildLocation.this.getProductsPath(metaData);
    }
    @Override
    @Nullable
    public File getIntermediatesPath() {
      return BuildLocation.this.getIntermediatesPath(metaData);
    }
  }

  /**
   * Set only in the constructor; mySharedBuildFolderName is non-null for
   * SHARED_DERIVED_DATA_SUBFOLDER, and the three custom fields are non-null for CUSTOM_LOCATION.
   */
  @NotNull private final Type myType;
  @Nullable private final String mySharedBuildFolderName;
  @Nullable private final CustomBuildLocationType myCustomBuildLocationType;
  @Nullable private final String myCustomBuildProductsPath;
  @Nullable private final String myCustomBuildIntermediatesPath;
}
