/*
 * Image spec for a file that sits in a set without filling a slot. Its display name is the
 * localized "unassigned" message, its unassigned flag is always true, and the file is fixed at
 * construction. It cannot take images: getFileInfo always throws.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.AppCodeBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnassignedImageSpec extends ImageSpecBase {
  @NotNull private final PsiFile myFile;

  public UnassignedImageSpec(@NotNull @Nls String auxInfo, @NotNull PsiFile file) {
    // Every instance shares the same display name, so instances differ only in aux info and file.
    super(AppCodeBundle.message("unassigned"), auxInfo, true);
    myFile = file;
  }

  @Nullable
  @Override
  public PsiFile findFile() {
    return myFile;
  }

  @Override
  public void setFile(@Nullable PsiFile newFile) {

  }

  @NotNull
  @Override
  public Pair<PsiDirectory, String> getFileInfo(@NotNull PsiFile file, boolean forceNewIfExists) {
    // Callers must check isUnassigned before asking where to put an incoming image, or this
    // exception escapes.
    throw new UnsupportedOperationException("unassigned slot can't accept images");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // The base check covers name, aux info and flag, so only the file is left to compare.
    if (!super.equals(o)) return false;

    UnassignedImageSpec spec = (UnassignedImageSpec)o;

    if (!myFile.equals(spec.myFile)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Extends the base hash with the file, mirroring equals so equal specs hash alike.
    int result = super.hashCode();
    result = 31 * result + myFile.hashCode();
    return result;
  }
}
