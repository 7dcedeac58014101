// Stand-in for the host platform's PsiDocumentManager: the PSI files of a project's documents.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.WeakHashMap;

public class PsiDocumentManager {
  private static final Map<Project, PsiDocumentManager> INSTANCES = new WeakHashMap<>();

  public static synchronized @NotNull PsiDocumentManager getInstance(@NotNull Project project) {
    return INSTANCES.computeIfAbsent(project, PsiDocumentManager::new);
  }

  private final Project myProject;

  private PsiDocumentManager(@NotNull Project project) {
    myProject = project;
  }

  /** Documents and PSI are never out of step without a running IDE, so there is nothing to commit. */
  public void commitAllDocuments() {
  }

  /** The PSI file of the document's file, as the project's PSI manager finds it (none without a language engine). */
  /** Commits every document; nothing can interrupt the commit here, so it always succeeds. */
  public boolean commitAllDocumentsUnderProgress() {
    commitAllDocuments();
    return true;
  }

  public @Nullable PsiFile getPsiFile(@NotNull Document document) {
    com.intellij.openapi.vfs.VirtualFile file = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document);
    return file == null ? null : PsiManager.getInstance(myProject).findFile(file);
  }

  /** The PSI file of the document's file that the project's PSI manager holds (none without a language engine). */
  public @Nullable PsiFile getCachedPsiFile(@NotNull Document document) {
    return getPsiFile(document);
  }

  /** The document of the file's virtual file, as the file document manager keeps it. */
  public @Nullable Document getDocument(@NotNull PsiFile file) {
    com.intellij.openapi.vfs.VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile == null ? null : com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(virtualFile);
  }

  public void commitDocument(@NotNull Document document) {
  }

  public void doPostponedOperationsAndUnblockDocument(@NotNull Document document) {
  }

  /** Documents are never edited ahead of their files here, so each one is committed. */
  public boolean isCommitted(@NotNull com.intellij.openapi.editor.Document document) {
    return true;
  }
}
