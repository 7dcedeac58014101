package com.jetbrains.cidr.lang.hierarchy;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a C-family hierarchy tree; its type is the element the node stands for, which the
 * browser navigates to.
 */
public class OCClassHierarchyNodeDescriptor extends HierarchyNodeDescriptor {
  public OCClassHierarchyNodeDescriptor(@NotNull Project project,
                                        @Nullable NodeDescriptor<?> parentDescriptor,
                                        @NotNull PsiElement type,
                                        boolean isBase) {
    super(project, parentDescriptor, type, isBase);
  }

  @Nullable
  public PsiElement getType() {
    return getPsiElement();
  }
}
