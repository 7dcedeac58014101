/*
 * This highlighting pass does all its work in the collect phase. It asks the already-started clang
 * language service to reparse the file's virtual file, then announces the reparse on the project
 * message bus. It writes nothing to the editor.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.reparsing;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangAnnotatorUtilsKt;

import org.jetbrains.annotations.NotNull;

public final class OCLanguageServiceReparsingPass extends TextEditorHighlightingPass {
  private static final Logger LOG = Logger.getInstance(OCLanguageServiceReparsingPass.class.getName());

  @NotNull
  private final PsiFile myFile;

  public OCLanguageServiceReparsingPass(@NotNull Project project, @NotNull PsiFile file, @NotNull Document document) {
    super(project, document);
    myFile = file;
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    // When `shouldReparse` says no, the service is not notified and listeners hear nothing.
    if (!ClangAnnotatorUtilsKt.shouldReparse(myProject, myFile)) {
      return;
    }

    VirtualFile file = myFile.getVirtualFile();
    // A PSI file without a virtual file cannot be passed to the service, so it is logged and
    // skipped.
    if (file == null) {
      LOG.warn("Unsupported PSI file: " + myFile.getName());
      return;
    }

    // `getIfStarted` does not start the service, so while it is not running the pass ends without
    // notifying anyone.
    ClangLanguageService languageService = ClangLanguageServiceProvider.getIfStarted(myProject);
    if (languageService == null) {
      return;
    }
    languageService.notifyReparseRequired(file);

    // `syncPublisher` delivers `onReparsing` to subscribers on this thread, after the service has
    // already been notified.
    OCLanguageServiceReparsingPassListener publisher = myProject.getMessageBus().syncPublisher(OCLanguageServiceReparsingPassListener.TOPIC);
    publisher.onReparsing(myFile);
  }

  @Override
  public void doApplyInformationToEditor() {
  }
}
