/*
 * Builds the top-level children of the Xcode project view. When the workspace file lists root
 * items, each item becomes a Swift local package node or a generic Xcode view node; otherwise each
 * workspace project becomes a project node. A running index records each node's position, and
 * remote Swift package dependencies, if there are any, are added as one extra node at the end.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.swiftpm.ui.projectView.SwiftLocalPackageNode;
import com.jetbrains.cidr.swiftpm.ui.projectView.SwiftRemotePackageRootNode;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.XCWorkspaceFile;
import com.jetbrains.cidr.xcode.model.XCWorkspaceItem;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace;
import com.jetbrains.swift.swiftpm.codeinsight.resolve.SwiftPackageManagerDependenciesManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class XcodeRootNode extends ProjectViewNode<Object> {

  public XcodeRootNode(Project project, ViewSettings viewSettings) {
    super(project, AppCodeBundle.message("xcode.projectView.workspace"), viewSettings);
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    // Claims every file, so any file counts as lying under this root.
    return true;
  }

  @NotNull
  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    final ViewSettings settings = getSettings();
    final XcodeMetaData metaData = XcodeMetaData.getInstance(myProject);
    final XCWorkspaceFile workspace = metaData.getWorkspaceFile();
    // A missing workspace file is treated as having no root items, which sends the code to the
    // project-list branch.
    final List<? extends XCWorkspaceItem> rootItems = workspace == null ? Collections.emptyList() : workspace.getRootItems();
    final SwiftPackageManagerWorkspace packsManager = SwiftPackageManagerWorkspace.getInstance(myProject);
    final List<SwiftPackageManagerDependenciesManager.SwiftPackageData> remotePackages = packsManager.getRemoteDependencyPackages();
    int index = 0;
    final List<ProjectViewNode<?>> result = new ArrayList<>();

    if (!rootItems.isEmpty()) {
      for (XCWorkspaceItem item : rootItems) {
        // SwiftLocalPackageNode.create decides from the item's file whether a package node
        // applies; when it returns null a generic view node is used instead. The index grows for
        // every item, so items A and B get 0 and 1 whatever kind of node each becomes.
        final SwiftLocalPackageNode swiftLocalPackageNode = SwiftLocalPackageNode.create(item.findVirtualFile(),
                                                                                         myProject, settings, index);
        if (swiftLocalPackageNode != null) {
          result.add(swiftLocalPackageNode);
        } else {
          result.add(XcodeViewNode.create(myProject, item, settings, index));
        }
        index++;
      }
    }
    else {
      // The two null arguments are passed for every project; indices start at 0 in workspace
      // project order.
      for (PBXProjectFile project : metaData.getWorkspaceProjects()) {
        result.add(XcodeProjectNode.create(myProject, project, settings, null, null, index++));
      }
    }
    if (!remotePackages.isEmpty()) {
      // All remote dependency packages share one node, placed after every index-numbered node.
      result.add(new SwiftRemotePackageRootNode(myProject, remotePackages, settings));
    }
    return result;
  }

  @Override
  protected void update(@NotNull PresentationData presentation) {
  }
}
