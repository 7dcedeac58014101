/*
 * Shows a package directory as a leaf, so its contents never appear under it in the tree.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * A directory that is a package (a bundle) shown as one item, without its insides.
 */
public class XcodePackagePsiDirectoryNode extends PsiDirectoryNode {
  public XcodePackagePsiDirectoryNode(Project project, @NotNull PsiDirectory value, ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  @NotNull
  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    // With no children the node cannot be expanded, however many files the directory holds.
    return Collections.emptyList();
  }
}
