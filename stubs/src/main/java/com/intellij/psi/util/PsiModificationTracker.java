// Stand-in for the host platform's PsiModificationTracker: counts changes of the syntax trees of a project.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;

public interface PsiModificationTracker extends ModificationTracker {
  /** Used as a cache dependency: any change of any tree. */
  Object MODIFICATION_COUNT = new Object();

  Service SERVICE = new Service();

  final class Service {
    private Service() {
    }

    public @NotNull PsiModificationTracker getInstance(@NotNull Project project) {
      return PsiManager.getInstance(project).getModificationTracker();
    }
  }
}
