// Stand-in for the host platform's PsiManagerEx: the PSI manager with its file manager.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.file.impl.FileManager;
import org.jetbrains.annotations.NotNull;

public class PsiManagerEx extends PsiManager {
  protected PsiManagerEx(@NotNull Project project) {
    super(project);
  }

  public @NotNull FileManager getFileManager() {
    return new FileManager(this);
  }

  /** The project's PSI manager where it is an extended one, else a new extended manager of the project. */
  public static @NotNull PsiManagerEx getInstanceEx(@NotNull Project project) {
    PsiManager manager = getInstance(project);
    return manager instanceof PsiManagerEx ex ? ex : new PsiManagerEx(project);
  }
}
