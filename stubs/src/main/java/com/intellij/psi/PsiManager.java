// Stand-in for the host platform's PsiManager: no syntax trees are built here, so no file has one.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiManager {
  private final Project myProject;

  protected PsiManager(@NotNull Project project) {
    myProject = project;
  }

  /** The project's PSI manager service where one is registered (a language engine's), else a manager that builds no trees. */
  public static @NotNull PsiManager getInstance(@NotNull Project project) {
    PsiManager registered = project.getService(PsiManager.class);
    return registered != null ? registered : new PsiManager(project);
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @Nullable PsiFile findFile(@NotNull VirtualFile file) {
    return null;
  }

  /** The view provider of the file's syntax trees: the provider of the file found above, if any. */
  public @Nullable FileViewProvider findViewProvider(@NotNull VirtualFile file) {
    PsiFile psiFile = findFile(file);
    return psiFile != null ? psiFile.getViewProvider() : null;
  }

  /** No syntax trees are built here, so no directory has one. */
  public @Nullable PsiDirectory findDirectory(@NotNull VirtualFile file) {
    return null;
  }

  private static final com.intellij.openapi.util.Key<com.intellij.psi.impl.PsiModificationTrackerImpl> MODIFICATION_TRACKER =
    com.intellij.openapi.util.Key.create("PsiManager.modificationTracker");
  /** The change counter of the project's syntax trees, one per project. */
  public synchronized @NotNull com.intellij.psi.util.PsiModificationTracker getModificationTracker() {
    com.intellij.psi.impl.PsiModificationTrackerImpl tracker = myProject.getUserData(MODIFICATION_TRACKER);
    if (tracker == null) {
      tracker = new com.intellij.psi.impl.PsiModificationTrackerImpl();
      myProject.putUserData(MODIFICATION_TRACKER, tracker);
    }
    return tracker;
  }

  /** Hears of changes to syntax trees until the parent is disposed; no trees are built or changed here, so it hears nothing. */
  public void addPsiTreeChangeListener(@NotNull PsiTreeChangeListener listener, @NotNull com.intellij.openapi.Disposable parentDisposable) {
  }
}
