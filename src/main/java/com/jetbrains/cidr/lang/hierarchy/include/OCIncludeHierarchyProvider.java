/*
 * Gives the hierarchy framework its target and browser: a target exists only when the data
 * context's file is an OCFile, and the browser is created for that file. On activation the browser
 * switches to the view named by getIncludingHierarchyType.
 */
package com.jetbrains.cidr.lang.hierarchy.include;

import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.psi.OCFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens the include hierarchy of the C-family file in the data context, starting with the files it
 * includes.
 */
public class OCIncludeHierarchyProvider implements HierarchyProvider {
  @Override
  public @Nullable PsiElement getTarget(@NotNull DataContext dataContext) {
    PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);
    return file instanceof OCFile ? file : null;
  }

  @Override
  public @NotNull HierarchyBrowser createHierarchyBrowser(@NotNull PsiElement target) {
    // The cast relies on getTarget, which returns only OCFile instances or null.
    return new OCIncludeHierarchyBrowser(target.getProject(), (OCFile)target);
  }

  @Override
  public void browserActivated(@NotNull HierarchyBrowser hierarchyBrowser) {
    ((OCIncludeHierarchyBrowser)hierarchyBrowser).changeView(OCIncludeHierarchyBrowser.getIncludingHierarchyType());
  }
}
