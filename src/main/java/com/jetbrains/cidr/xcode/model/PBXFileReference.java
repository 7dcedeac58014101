/*
 * Reads a file reference's type id and compares it with three fixed type strings to tell linked
 * projects, folder references and asset catalogs apart.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference to one file or folder; its kind is the {@code lastKnownFileType} (or {@code explicitFileType}).
 */
public class PBXFileReference extends PBXReference {
  /**
   * addLinkedProject writes this as lastKnownFileType, so the references it makes test as linked
   * projects.
   */
  @NonNls public static final String PROJECT_WRAPPER_TYPE = "wrapper.pb-project";
  @NonNls public static final String FOLDER_TYPE = "folder";
  @NonNls public static final String ASSET_CATALOG_TYPE = "folder.assetcatalog";

  public PBXFileReference(@NotNull PBXProjectFile file) {
    super(file);
  }

  @Nullable
  @Override
  public String getFileTypeId() {
    String explicit = getString("explicitFileType");
    // An explicitFileType wins over lastKnownFileType; with neither set the result is null and
    // every check below is false.
    return explicit != null ? explicit : getString("lastKnownFileType");
  }

  @Override
  public boolean isLinkedProject() {
    return PROJECT_WRAPPER_TYPE.equals(getFileTypeId());
  }

  @Override
  public boolean isDirectoryRef() {
    return FOLDER_TYPE.equals(getFileTypeId());
  }

  @Override
  public boolean isAssetCatalog() {
    return ASSET_CATALOG_TYPE.equals(getFileTypeId());
  }
}
