package com.jetbrains.cidr.projectView;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.XCWorkspaceItem;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node of an Xcode project in the Xcode view: shown by the project's name, with the contents of its main group as
 * children. A project that could not be loaded is shown by the reference or workspace item that names it.
 */
public class XcodeProjectNode extends XcodeViewNode {
  @Nullable private final PBXReference myProjectReference;

  private XcodeProjectNode(Project project, @Nullable Object value, ViewSettings settings, @Nullable PBXReference projectReference,
                           int order) {
    super(project, value, settings, order);
    myProjectReference = projectReference;
  }

  @NotNull
  public static XcodeProjectNode create(@NotNull Project project,
                                        @Nullable PBXProjectFile projectFile,
                                        ViewSettings settings,
                                        @Nullable PBXReference projectReference,
                                        @Nullable XCWorkspaceItem workspaceItem,
                                        int order) {
    Object value = projectFile != null ? projectFile : projectReference != null ? projectReference : workspaceItem;
    return new XcodeProjectNode(project, value, settings, projectReference, order);
  }

  /**
   * The reference that links this project into another one; null for a project of the workspace itself.
   */
  @Nullable
  public PBXReference getProjectReference() {
    return myProjectReference;
  }

  @Nullable
  private PBXGroup getMainGroup() {
    Object value = getNullableValue();
    return value instanceof PBXProjectFile ? ((PBXProjectFile)value).getProjectObject().getMainGroup() : null;
  }

  @NotNull
  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    PBXGroup mainGroup = getMainGroup();
    return mainGroup == null ? Collections.emptyList() : new XcodeViewNode(myProject, mainGroup, getSettings()).getChildren();
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    PBXGroup mainGroup = getMainGroup();
    return mainGroup != null ? isUnder(mainGroup, file, myProject) : super.contains(file);
  }
}
