// Stand-in for the host platform's HierarchyProvider: what the host's hierarchy actions ask for the element to show and the browser to show it in.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HierarchyProvider {
  @Nullable PsiElement getTarget(@NotNull DataContext dataContext);

  @NotNull HierarchyBrowser createHierarchyBrowser(@NotNull PsiElement target);

  void browserActivated(@NotNull HierarchyBrowser hierarchyBrowser);
}
