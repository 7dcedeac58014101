/*
 * Represents an Apple SDK as a synthetic file-system node in the navigation bar. Its name is the
 * SDK's display name, and its virtual file is the SDK root. It reports no parent and no children,
 * so it shows as a leaf node with a framework icon. Equality and hashing depend only on the
 * wrapped SDK, so separately created elements for one SDK count as the same node. A null SDK
 * yields the name "<unknown>" and a null file.
 */
package com.jetbrains.cidr.navbar;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.impl.SyntheticFileSystemItem;
import com.intellij.psi.search.PsiElementProcessor;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;

import icons.CidrProjectModelIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SdkBarElement extends SyntheticFileSystemItem {
  private final @Nullable AppleSdk mySdk;

  public SdkBarElement(final @NotNull Project project,
                       final @Nullable AppleSdk sdk) {
    super(project);
    mySdk = sdk;
  }

  @Override
  public PsiFileSystemItem getParent() {
    // The element has no file-system parent; the navigation bar extension supplies a placeholder
    // instead.
    return null;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return mySdk != null ? mySdk.getRoot() : null;
  }

  @Override
  public @NotNull String getName() {
    return mySdk != null ? mySdk.getDisplayName() : "<unknown>";
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SdkBarElement element = (SdkBarElement)o;

    // Two elements that both wrap a null SDK compare as equal, which matches the zero hash code
    // used for them.
    if (mySdk != null ? !mySdk.equals(element.mySdk) : element.mySdk != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return mySdk != null ? mySdk.hashCode() : 0;
  }

  @Override
  public boolean processChildren(final @NotNull PsiElementProcessor<PsiFileSystemItem> processor) {
    // There are no children to visit, so true is returned at once and the traversal is allowed to
    // continue.
    return true;
  }

  @Override
  public Icon getIcon(final int flags) {
    return CidrProjectModelIcons.Framework;
  }
}
