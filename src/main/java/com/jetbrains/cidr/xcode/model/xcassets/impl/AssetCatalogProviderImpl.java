/*
 * Supplies the supported image-set types and builds a PSI tree listener that runs a caller's
 * callback when a Contents.json file changes inside an image-set directory of an asset catalog.
 * The listener reacts only to child changes. It accepts a file only when its name and JSON type
 * match and its grandparent directory has the asset catalog file type.
 */
package com.jetbrains.cidr.xcode.model.xcassets.impl;

import com.intellij.json.psi.JsonFile;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiTreeChangeAdapter;
import com.intellij.psi.PsiTreeChangeEvent;
import com.jetbrains.cidr.fileTypes.AssetCatalogFileType;
import com.jetbrains.cidr.xcode.model.xcassets.AssetCatalogProvider;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetType;

import org.jetbrains.annotations.NotNull;

public class AssetCatalogProviderImpl implements AssetCatalogProvider {
  @Override
  public ImageSetType @NotNull [] getImageSetTypes() {
    return AssetCatalogUtils.getSupportedTypes();
  }

  @Override
  public @NotNull PsiTreeChangeAdapter changeListener(@NotNull Runnable callback) {
    return new PsiTreeChangeAdapter() {
      @Override
      public void childrenChanged(@NotNull PsiTreeChangeEvent event) {
        // Only childrenChanged is overridden, so other kinds of tree events never reach the check
        // below.
        handleEvent(event);
      }

      private void handleEvent(PsiTreeChangeEvent event) {
        final PsiFile file = event.getFile();
        if (file instanceof JsonFile && file.getName().equals(AssetCatalogUtils.CONTENTS_JSON_NAME)) {
          final VirtualFile virtualFile = file.getVirtualFile();
          // A PSI file with no virtual file, such as one that exists only in memory, is ignored
          // silently, as is any missing parent.
          if (virtualFile == null) return;
          final VirtualFile setDir = virtualFile.getParent();
          if (setDir == null) return;
          // For a/b/Contents.json the file type of a is tested, so a Contents.json lying directly
          // in the catalog tests the catalog's parent instead and normally does not fire.
          final VirtualFile assetsDir = setDir.getParent();
          if (assetsDir == null) return;
          FileType type = FileTypeManager.getInstance().getFileTypeByFile(assetsDir);
          if (AssetCatalogFileType.INSTANCE.equals(type)) {
            callback.run();
          }
        }
      }
    };
  }
}
