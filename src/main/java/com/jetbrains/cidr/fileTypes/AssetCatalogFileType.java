/*
 * Defines a single shared directory file type for Xcode asset catalogs, matched by the "xcassets"
 * extension. It reports itself as binary and read-only, gives no charset, and takes its
 * description from the localized bundle.
 */
package com.jetbrains.cidr.fileTypes;

import com.intellij.openapi.fileTypes.DirectoryFileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.AppCodeBundle;

import icons.AppcodeIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetCatalogFileType implements DirectoryFileType {
  /**
   * The sole instance; the private constructor prevents others.
   */
  public static final AssetCatalogFileType INSTANCE = new AssetCatalogFileType();

  private AssetCatalogFileType() {
  }

  @Override
  @NotNull
  public String getName() {
    return "Xcode Assets";
  }

  @Override
  @NotNull
  public String getDescription() {
    return AppCodeBundle.message("xcode.asset.catalog");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return "xcassets";
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return AppcodeIcons.Assets;
  }

  @Override
  public boolean isBinary() {
    return true;
  }

  @Override
  public boolean isReadOnly() {
    // Read-only, so the IDE does not offer edits to catalogs.
    return true;
  }

  @Override
  @Nullable
  public String getCharset(@NotNull VirtualFile file, final byte @NotNull [] content) {
    // No charset, since contents are never decoded as text.
    return null;
  }
}
