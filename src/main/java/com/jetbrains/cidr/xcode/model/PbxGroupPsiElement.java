package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.FakePsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The PSI element of an Xcode group, so that views and refactorings working on PSI elements can select, rename and
 * move groups as they do directories.
 */
public class PbxGroupPsiElement extends FakePsiElement {
  @NotNull private final PBXGroup myGroup;

  public PbxGroupPsiElement(@NotNull PBXGroup group) {
    myGroup = group;
  }

  @NotNull
  public PBXGroup getGroup() {
    return myGroup;
  }

  /**
   * The directory of the group, null for a group with no folder on disk.
   */
  @Nullable
  public PsiDirectory getDirectoryPsiElement() {
    return myGroup.getDirectoryPsiElement();
  }

  @Nullable
  @Override
  public PsiElement getParent() {
    return getDirectoryPsiElement();
  }

  @NotNull
  @Override
  public Project getProject() {
    return myGroup.getFile().getProject();
  }

  @Override
  public String getName() {
    return myGroup.getDisplayName();
  }

  @Override
  public String getPresentableText() {
    return myGroup.getDisplayName();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PbxGroupPsiElement && myGroup.equals(((PbxGroupPsiElement)o).myGroup);
  }

  @Override
  public int hashCode() {
    return myGroup.hashCode();
  }
}
