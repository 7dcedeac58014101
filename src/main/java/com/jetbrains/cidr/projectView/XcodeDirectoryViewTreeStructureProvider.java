/*
 * Adjusts the directory-based project view for Xcode projects and supplies the selected file for
 * Xcode nodes. modify rebuilds the child list of a project or directory node, swapping package
 * directories for XcodePackagePsiDirectoryNode and the external libraries node for
 * XcodeFrameworksVirtualNode. getData answers virtual-file requests from any XcodeNode in the
 * selection.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesNode;
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.mac.foundation.Foundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Under a {@link ProjectViewProjectNode} or {@link PsiDirectoryNode}, replaces directories that are
 * packages with package nodes and the {@link ExternalLibrariesNode} with a "Frameworks" node.
 */
public class XcodeDirectoryViewTreeStructureProvider
  implements TreeStructureProvider, DumbAware {

  @NotNull
  @Override
  public Collection<AbstractTreeNode<?>> modify(@NotNull AbstractTreeNode<?> parent,
                                                @NotNull Collection<AbstractTreeNode<?>> children,
                                                ViewSettings settings) {
    // Only these two parent kinds are rewritten; children under any other node pass through
    // unchanged.
    if (!(parent instanceof ProjectViewProjectNode ||
          parent instanceof PsiDirectoryNode)) {
      return children;
    }
    ProjectViewNode<?> projectViewNode = (ProjectViewNode<?>) parent;

    List<AbstractTreeNode<?>> modifiedChildren = new ArrayList<>();
    boolean modified = false;
    for (AbstractTreeNode child : children) {
      if (child instanceof PsiDirectoryNode) {
        PsiDirectoryNode directoryNodeOfXcode = (PsiDirectoryNode)child;
        PsiDirectory directoryOfXcode = (PsiDirectory) directoryNodeOfXcode.getValue();
        String directoryPath = directoryOfXcode != null ? directoryOfXcode.getVirtualFile().getPath() : null;
        // A directory node whose value is null has no path here and is kept as an ordinary child.
        if (directoryPath != null && Foundation.isPackageAtPath(directoryPath)) {
          modified = true;
          PsiDirectory value = (PsiDirectory) directoryNodeOfXcode.getValue();
          if (value != null) {
            modifiedChildren.add(
              new XcodePackagePsiDirectoryNode(directoryNodeOfXcode.getProject(), value, directoryNodeOfXcode.getSettings())
            );
          }
          continue;
        }
      } else if (child instanceof ExternalLibrariesNode) {
        modified = true;
        modifiedChildren.add(new XcodeFrameworksVirtualNode(projectViewNode.getProject(), settings));
        continue;
      }
      modifiedChildren.add(child);
    }
    // If nothing was swapped, the new list is discarded and the original collection is returned.
    if (modified) {
      return modifiedChildren;
    } else {
      return children;
    }
  }


  @Override
  public Object getData(@NotNull Collection<AbstractTreeNode<?>> selected,
                        @NotNull String dataId) {
    // Only VIRTUAL_FILE requests are answered, with the file of the first XcodeNode in selection
    // order. Any other data id, or a selection without such a node, gives null.
    if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) {
      for (AbstractTreeNode<?> treeNode: selected) {
        if (treeNode instanceof XcodeNode) {
          return ((XcodeNode) treeNode).getVirtualFile();
        }
      }
    }
    return null;
  }
}
