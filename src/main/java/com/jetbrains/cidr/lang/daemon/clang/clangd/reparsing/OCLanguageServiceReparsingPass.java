/*
 * Asks the language service for a parsed ClangFile during highlighting and stores it on the
 * PsiFile under a private key, so later readers get it through getSessionClangFile.
 * doCollectInformation always overwrites the key. It stores null when shouldReparse declines or
 * the PsiFile has no VirtualFile, and otherwise stores whatever getParsedClangFile returned, null
 * included. Readers therefore see only the result of this pass's latest run on the file, never an
 * older one.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.reparsing;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangAnnotatorUtilsKt;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCLanguageServiceReparsingPass extends TextEditorHighlightingPass {
  private static final Logger LOG = Logger.getInstance(OCLanguageServiceReparsingPass.class.getName());
  /**
   * Holds the ClangFile from the latest run on this PsiFile; null after a skipped or failed run.
   */
  private static final Key<ClangFile> CLANG_ANNOTATORS_REPARSED_FILE = Key.create("CLANG_ANNOTATORS_REPARSED_FILE");

  @NotNull private final PsiFile myFile;

  public OCLanguageServiceReparsingPass(@NotNull Project project, @NotNull PsiFile file, @Nullable Document document) {
    super(project, document);
    myFile = file;
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    if (!ClangAnnotatorUtilsKt.shouldReparse(myProject, myFile)) {
      // Clearing here, instead of returning early, keeps readers from picking up a ClangFile left
      // by an earlier run.
      myFile.putUserData(CLANG_ANNOTATORS_REPARSED_FILE, null);
      return;
    }

    VirtualFile virtualFile = myFile.getVirtualFile();
    if (virtualFile == null) {
      LOG.warn("Unsupported PSI file: " + myFile.getName());
      myFile.putUserData(CLANG_ANNOTATORS_REPARSED_FILE, null);
      return;
    }

    ClangLanguageService service = ClangLanguageServiceProvider.getLanguageService(myProject);
    ClangFile parsedFile = service.getParsedClangFile(virtualFile, true, true);
    if (parsedFile == null) {
      LOG.warn("Failed to reparse file: " + myFile.getName());
    }
    // Stored even when null, so a failed reparse reads as no file rather than as the previous
    // result.
    myFile.putUserData(CLANG_ANNOTATORS_REPARSED_FILE, parsedFile);
  }

  /**
   * Nothing is shown in the editor; the pass only leaves the ClangFile in the PsiFile's user data.
   */
  @Override
  public void doApplyInformationToEditor() {
  }

  @Nullable
  public static ClangFile getSessionClangFile(@NotNull PsiFile file) {
    // Throws ProcessCanceledException when the current progress is cancelled, so a cancelled
    // reader stops before using the stored file.
    ProgressManager.checkCanceled();
    return file.getUserData(CLANG_ANNOTATORS_REPARSED_FILE);
  }
}
