/*
 * Models an icon set with a fixed layout that is never read from or written to a JSON file.
 * readContents derives ten specs from ICON_SET_SIZES, one at scale 1 and one at scale 2 per size,
 * each bound to a fixed file name in the set's directory. The set cannot be edited: detach and
 * addSpecs throw IllegalStateException, and each spec ignores attempts to change its file.
 */
package com.jetbrains.cidr.xcode.model.xcassets.impl;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetData;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetEntry;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetType;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSpec;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSpecBase;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageSpecTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class IconSetData extends ImageSetData {
  /**
   * Edge lengths in points, used in ascending order, so readContents yields ten specs sorted by
   * size with scale 1 before scale 2.
   */
  public static final int[] ICON_SET_SIZES = {16, 32, 128, 256, 512};

  IconSetData(@NotNull ImageSetType type, @NotNull PsiDirectory directory) {
    super(type, directory);
  }

  @Override
  public void detach(@NotNull Collection<ImageSpec> specs) {
    throw new IllegalStateException();
  }

  @Override
  public void addSpecs(@NotNull Collection<ImageSpecTemplate> templates) {
    throw new IllegalStateException();
  }

  @Override
  @NotNull
  protected List<? extends ImageSetEntry> readContents() {
    PsiDirectory dir = getDirectory();
    List<ImageSpec> specs = new ArrayList<ImageSpec>();
    for (int size : ICON_SET_SIZES) {
      specs.add(variantSpec(dir, size, 1));
      specs.add(variantSpec(dir, size, 2));
    }
    return specs;
  }

  @NotNull
  private static ImageSpec variantSpec(@NotNull PsiDirectory directory, int size, int scale) {
    String scaleSuffix = scale == 1 ? "" : "@" + scale + "x";
    @NonNls String fileName = String.format("icon_%dx%d%s.png", size, size, scaleSuffix);
    return new IconSetImageSpec(String.format("%dpt", size),
                                String.format("%dx", scale),
                                directory,
                                fileName);
  }

  /**
   * Holds a directory and a file name fixed at construction, so the file it resolves to depends
   * only on what the directory currently contains.
   */
  private static class IconSetImageSpec extends ImageSpecBase {
    @NotNull private final PsiDirectory myDirectory;
    @NotNull private final String myFileName;

    IconSetImageSpec(@NlsSafe String displayName, @NlsSafe String auxInfo, @NotNull PsiDirectory directory, @NotNull String fileName) {
      super(displayName, auxInfo, false);
      myDirectory = directory;
      myFileName = fileName;
    }

    @Override
    @Nullable
    public PsiFile findFile() {
      return myDirectory.findFile(myFileName);
    }

    @Override
    @NotNull
    public Pair<PsiDirectory, String> getFileInfo(@NotNull PsiFile file, boolean forceNewIfExists) {
      return Pair.create(myDirectory, myFileName);
    }

    @Override
    public void setFile(@Nullable PsiFile newFile) {
      // immutable
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // Display name and aux info are compared by the base class, then directory and file name are
      // compared here.
      if (!super.equals(o)) return false;

      IconSetImageSpec spec = (IconSetImageSpec)o;

      if (!myDirectory.equals(spec.myDirectory)) return false;
      if (!myFileName.equals(spec.myFileName)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Uses only directory and file name, so specs that are equal under equals always hash the
      // same.
      int result = myDirectory.hashCode();
      result = 31 * result + myFileName.hashCode();
      return result;
    }
  }
}
