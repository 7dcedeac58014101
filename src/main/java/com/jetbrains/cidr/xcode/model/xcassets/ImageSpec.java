/*
 * A single image slot in an image set, tied to at most one file through findFile and setFile.
 * ImageSetData collects those files and regroups the specs for which isUnassigned returns true
 * into one unassigned variant.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ImageSpec extends ImageSetEntry {
  @NotNull
  @Nls
  String getDisplayName();

  @NotNull
  @Nls
  String getAuxInfo();

  @Nullable
  PsiFile findFile();

  boolean isUnassigned();

  void deleteIfNotUsed();

  @NotNull
  Pair<PsiDirectory, String> getFileInfo(@NotNull PsiFile psiFile, boolean copy);

  void setFile(@Nullable PsiFile file);
}
