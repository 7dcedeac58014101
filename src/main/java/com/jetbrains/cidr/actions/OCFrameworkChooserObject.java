/*
 * Represents a framework or library file as an entry in a member-chooser list, grouped under a
 * named parent node. The label is the file name without its extension, with a framework icon for
 * .framework files and a library icon for anything else. Equality and hashing use the file and the
 * parent name but not the project file, so the same file under the same parent name counts as one
 * entry.
 */
package com.jetbrains.cidr.actions;

import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.generation.MemberChooserObject;
import com.intellij.codeInsight.generation.MemberChooserObjectBase;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.AppCodeGroupIcons;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;

import icons.AppcodeIcons;
import icons.CidrProjectModelIcons;

import org.jetbrains.annotations.NotNull;

public class OCFrameworkChooserObject extends MemberChooserObjectBase implements ClassMember {
  @NotNull
  private final PBXProjectFile myProjectFile;
  @NotNull
  private final VirtualFile myFile;
  @NotNull
  private final MemberChooserObject myParent;

  public OCFrameworkChooserObject(@NotNull PBXProjectFile projectFile, @NotNull VirtualFile virtualFile, @NotNull @NlsContexts.Label String parentName) {
    // For example, UIKit.framework shows as UIKit with the framework icon, and libz.dylib shows as
    // libz with the library icon.
    super(virtualFile.getNameWithoutExtension(),
          FileUtilRt.extensionEquals(virtualFile.getName(), "framework") ? CidrProjectModelIcons.Framework : AppcodeIcons.Library);
    myProjectFile = projectFile;
    myFile = virtualFile;
    // Each object makes its own Parent, but Parent compares by name, so entries with the same
    // parent name fall under one node.
    myParent = new Parent(parentName);
  }

  @NotNull
  public PBXProjectFile getProjectFile() {
    return myProjectFile;
  }

  @Override
  public MemberChooserObject getParentNodeDelegate() {
    return myParent;
  }

  @NotNull
  public VirtualFile getFile() {
    return myFile;
  }

  /**
   * myProjectFile is left out, so equal files from different project files under the same parent
   * name compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OCFrameworkChooserObject that = (OCFrameworkChooserObject)o;

    if (!myFile.equals(that.myFile)) return false;
    return myParent.equals(that.myParent);
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares, keeping hashCode consistent with equals.
    int result = myFile.hashCode();
    result = 31 * result + myParent.hashCode();
    return result;
  }

  /**
   * Group node shown with the closed-group icon; its identity is only its name.
   */
  private static class Parent extends MemberChooserObjectBase {
    @NotNull
    private final String myParentName;

    Parent(@NotNull @NlsContexts.Label String parentName) {
      super(parentName, AppCodeGroupIcons.GROUP_CLOSED_ICON);
      myParentName = parentName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Parent parent = (Parent)o;

      if (!myParentName.equals(parent.myParentName)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return myParentName.hashCode();
    }
  }
}
