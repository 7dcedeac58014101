/*
 * Builds the "Frameworks" node, whose children are the headers folders of the frameworks
 * referenced by the project's Xcode metadata. Each child is an XcodeFrameworkHeadersNode, so the
 * tree reports a header file under any of these folders as contained.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The "Frameworks" node in place of the external libraries: the header folders of the frameworks
 * the Xcode projects reference.
 */
public class XcodeFrameworksVirtualNode extends ProjectViewNode<Project> {
  public XcodeFrameworksVirtualNode(@NotNull Project project, ViewSettings viewSettings) {
    super(project, project, viewSettings);
  }

  @NotNull
  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    Project project = getValue();
    PsiManager psiManager = PsiManager.getInstance(project);
    List<AbstractTreeNode<?>> result = new ArrayList<>();
    for (AppleFramework framework : XcodeMetaData.getInstance(project).getReferencedFrameworks()) {
      VirtualFile file = framework.getVirtualFile();
      // A framework without a virtual file contributes no children.
      if (file == null) continue;
      // A framework adds one child for each name in HEADERS_DIR_NAMES that resolves to a
      // directory, so it can add none, one or several.
      for (String name : AppleFramework.HEADERS_DIR_NAMES) {
        VirtualFile headers = file.findChild(name);
        // A missing child, a plain file with that name, or a directory with no PSI counterpart is
        // skipped.
        PsiDirectory directory = headers != null && headers.isDirectory() ? psiManager.findDirectory(headers) : null;
        if (directory != null) result.add(new XcodeFrameworkHeadersNode(project, directory, getSettings()));
      }
    }
    return result;
  }

  @Override
  protected void update(@NotNull PresentationData presentation) {
    // The label comes from the message bundle rather than from any file name.
    presentation.setPresentableText(AppCodeBundle.message("project.view.frameworks.node"));
  }
}
