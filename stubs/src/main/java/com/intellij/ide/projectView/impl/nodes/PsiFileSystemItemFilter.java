// Stand-in for the host platform's PsiFileSystemItemFilter: decides which files and folders a directory node shows.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;

public interface PsiFileSystemItemFilter {
  boolean shouldShow(@NotNull PsiFileSystemItem item);
}
