package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A group of the project tree: its {@code children} refer to file references and other groups.
 */
public class PBXGroup extends PBXReference {
  public PBXGroup(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  public List<PBXReference> getChildren() {
    return resolveObjectList("children", PBXReference.class);
  }

  public void appendChild(@NotNull ObjectReference child) {
    List<Object> children = new ArrayList<>(getAttributeList("children", Object.class, new ArrayList<>()));
    children.add(child);
    setAttribute("children", children);
  }

  /**
   * Whether this is the project's main group, the root of its file tree.
   */
  public boolean isMainGroup() {
    PBXProject project = getFile().getProjectObject();
    return project != null && equals(project.getMainGroup());
  }

  /**
   * The directory the group stands for, null for a group with no folder on disk.
   */
  @org.jetbrains.annotations.Nullable
  public com.intellij.psi.PsiDirectory getDirectoryPsiElement() {
    com.intellij.openapi.vfs.VirtualFile file = findFile();
    return file == null || !file.isDirectory() ? null : com.intellij.psi.PsiManager.getInstance(getFile().getProject()).findDirectory(file);
  }

  @NotNull
  public PbxGroupPsiElement getGroupPsiElement() {
    return new PbxGroupPsiElement(this);
  }

  /**
   * Hands the group and every reference under it, parents first, to the processor until it returns false.
   */
  public boolean processWithChildren(@NotNull com.intellij.util.Processor<? super PBXReference> processor) {
    if (!processor.process(this)) return false;
    for (PBXReference child : getChildren()) {
      if (child instanceof PBXGroup ? !((PBXGroup)child).processWithChildren(processor) : !processor.process(child)) return false;
    }
    return true;
  }
}
