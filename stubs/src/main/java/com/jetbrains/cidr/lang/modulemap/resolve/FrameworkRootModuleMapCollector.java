// Stand-in for the C/C++ language engine's FrameworkRootModuleMapCollector: walks the frameworks of a root and collects the roots their module maps stand in.
package com.jetbrains.cidr.lang.modulemap.resolve;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.PsiElementProcessor;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;

public class FrameworkRootModuleMapCollector implements PsiElementProcessor<PsiFileSystemItem> {
  private final Collection<HeadersSearchRoot> myRoots;

  public FrameworkRootModuleMapCollector(@NotNull Project project, @NotNull Collection<HeadersSearchRoot> roots) {
    myRoots = roots;
  }

  @Override
  public boolean execute(@NotNull PsiFileSystemItem element) {
    if (element instanceof HeadersSearchRoot) myRoots.add((HeadersSearchRoot)element);
    return true;
  }
}
