// Stand-in for the host platform's PsiManager: a file's PSI file, made by the parser definition registered for its type's language (plain text where none is), one per file.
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

  private static final com.intellij.openapi.util.Key<java.util.Map<VirtualFile, PsiFile>> FILES =
    com.intellij.openapi.util.Key.create("PsiManager.files");

  /** The file's PSI file, made once per project: by the parser definition registered for the language of its type, else a plain-text file. */
  public @Nullable PsiFile findFile(@NotNull VirtualFile file) {
    if (file.isDirectory() || !file.isValid() || file.getFileType().isBinary()) return null;
    java.util.Map<VirtualFile, PsiFile> files;
    synchronized (PsiManager.class) {
      files = myProject.getUserData(FILES);
      if (files == null) myProject.putUserData(FILES, files = new java.util.concurrent.ConcurrentHashMap<>());
    }
    return files.computeIfAbsent(file, f -> {
      SingleRootFileViewProvider provider = new SingleRootFileViewProvider(this, f, true);
      com.intellij.lang.ParserDefinition definition = f.getFileType() instanceof com.intellij.openapi.fileTypes.LanguageFileType type
        ? com.intellij.lang.LanguageParserDefinitions.INSTANCE.forLanguage(type.getLanguage()) : null;
      PsiFile psi = definition != null ? definition.createFile(provider) : new PlainTextFile(provider);
      provider.forceCachedPsi(psi);
      return psi;
    });
  }

  /** The host's plain-text PSI file: a file of plain text with no tree below it. */
  private static final class PlainTextFile extends com.intellij.extapi.psi.PsiFileBase {
    PlainTextFile(@NotNull FileViewProvider viewProvider) {
      super(viewProvider, com.intellij.openapi.fileTypes.PlainTextLanguage.INSTANCE);
    }

    @Override
    public @NotNull com.intellij.openapi.fileTypes.FileType getFileType() {
      return com.intellij.openapi.fileTypes.PlainTextFileType.INSTANCE;
    }
  }

  /** The view provider of the file's syntax trees: the provider of the file found above, if any. */
  public @Nullable FileViewProvider findViewProvider(@NotNull VirtualFile file) {
    PsiFile psiFile = findFile(file);
    return psiFile != null ? psiFile.getViewProvider() : null;
  }

  /** The PSI of the directory; none for a file that is no valid directory. */
  public @Nullable PsiDirectory findDirectory(@NotNull VirtualFile file) {
    return file.isDirectory() && file.isValid() ? new com.intellij.psi.impl.file.PsiDirectoryImpl(this, file) : null;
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
