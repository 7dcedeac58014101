// Stand-in for the host platform's PsiNavigationSupport: makes a navigatable for a file position; with no editor here it only keeps the position.
package com.intellij.ide.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.NotNull;

public class PsiNavigationSupport {
  private static final PsiNavigationSupport INSTANCE = new PsiNavigationSupport();

  public static @NotNull PsiNavigationSupport getInstance() {
    return INSTANCE;
  }

  public @NotNull Navigatable createNavigatable(@NotNull Project project, @NotNull VirtualFile file, int offset) {
    return new Navigatable() {
    };
  }
}
