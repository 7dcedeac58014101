/*
 * An application service that AssetCatalogSupport looks up for image set types and for a PSI
 * change listener that runs a given action.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import com.intellij.psi.PsiTreeChangeAdapter;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public interface AssetCatalogProvider {
  ImageSetType @NotNull [] getImageSetTypes();

  @NotNull
  PsiTreeChangeAdapter changeListener(@NotNull Runnable action);
}
