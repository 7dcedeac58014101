/*
 * Highlighting pass that shows diagnostics from our clang-tidy checks as computed through clangd,
 * but only while both clangd and clang-tidy via clangd are enabled for the project.
 * doCollectInformation clears myHolder and, if the file has a virtual file and a session
 * ClangFile, blocks on that file's diagnostics future. Then it converts any received diagnostics
 * into annotations in myHolder. doApplyInformationToEditor turns those annotations into highlight
 * infos and installs them across the whole file under this pass's id. myHolder is the only state
 * shared between the two phases, so collect must run before apply.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.reparsing.OCLanguageServiceReparsingPass;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotationApplier;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class OurClangTidyInspectionsViaClangdAnnotatorPass extends TextEditorHighlightingPass {
  private static final Logger LOG = Logger.getInstance(OurClangTidyInspectionsViaClangdAnnotatorPass.class);
  private final PsiFile myFile;
  private final Document myDocument;
  /**
   * Filled during collect by the annotation applier and read during apply.
   */
  private final AnnotationHolderImpl myHolder;

  public OurClangTidyInspectionsViaClangdAnnotatorPass(@NotNull PsiFile file, @NotNull Document document) {
    super(file.getProject(), document);
    myFile = file;
    myDocument = document;
    myHolder = new AnnotationHolderImpl(new AnnotationSession(file));
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    // Clearing first means every early return below leaves an empty holder, so apply installs an
    // empty list over the whole file and this pass's earlier highlights are dropped.
    myHolder.clear();
    if (!isAnnotatorPassEnabled() || !ClangAnnotatorUtilsKt.shouldAnnotate(myProject, myFile)) {
      return;
    }
    VirtualFile virtualFile = myFile.getVirtualFile();
    if (virtualFile == null) {
      return;
    }
    // Without a session ClangFile there is no diagnostics future to wait on.
    ClangFile sessionClangFile = OCLanguageServiceReparsingPass.getSessionClangFile(myFile);
    if (sessionClangFile == null) {
      return;
    }
    Future<Supplier<List<ClangTidyDiagnostic>>> clangTidyDiagnostics = sessionClangFile.getOurTidyDiagnostics();
    // The file version is used only in the log messages.
    waitForFuture(virtualFile, sessionClangFile.getVersion(), clangTidyDiagnostics);
  }

  @Override
  public void doApplyInformationToEditor() {
    if (myDocument == null) {
      return;
    }
    if (isAnnotatorPassEnabled()) {
      // The message is built in a supplier so the version lookup happens only when the log call
      // evaluates it.
      ClangUtils.warnClangd(LOG, () -> {
        VirtualFile virtualFile = myFile.getVirtualFile();
        int curLangVersion = ClangLanguageServiceProvider.getLanguageService(myFile.getProject()).getVersion(virtualFile);
        return "Applying our clang-tidy inspections for " + virtualFile.getName() + "[" + curLangVersion + "].";
      });
    }
    List<HighlightInfo> highlights = myHolder.stream().map(el -> HighlightInfo.fromAnnotation(el)).collect(Collectors.toList());
    // The range spans offset 0 to the file length, so the whole file's highlights for this pass id
    // are replaced, not only those in the dirty range.
    UpdateHighlightersUtil
      .setHighlightersToEditor(myProject, myDocument, 0, myFile.getTextLength(), highlights, getColorsScheme(), getId());
  }

  private void waitForFuture(VirtualFile virtualFile, int curFileVersion, Future<Supplier<List<ClangTidyDiagnostic>>> diagnosticsFuture) {
    try {
      // Long.MAX_VALUE sets no practical timeout, so the wait ends when the future completes or
      // the wait is cancelled.
      Supplier<List<ClangTidyDiagnostic>> clangTidy = ClangUtils.waitForClangFuture(diagnosticsFuture,
                                                                                    Long.MAX_VALUE,
                                                                                    "our clang-tidy inspections");
      // A null supplier is reported as unavailable, and the holder stays empty.
      if (clangTidy != null) {
        ClangUtils.warnClangd(LOG, "Our clang-tidy inspections for " + virtualFile.getName() + "[" + curFileVersion + "] received.");
        List<ClangTidyDiagnostic> clangTidyDiagnostics = clangTidy.get();
        if (clangTidyDiagnostics != null) {
          ClangTidyAnnotationApplier annotationApplier = new ClangTidyAnnotationApplier();
          // The applier writes annotations into myHolder, which apply later reads.
          annotationApplier.applySuccess(myFile, myDocument, clangTidyDiagnostics, myHolder);
        }
      }
      else {
        ClangUtils.warnClangd(LOG, "Our clang-tidy inspections for " + virtualFile.getName() + "[" + curFileVersion + "] are unavailable.");
      }
    }
    catch (ProcessCanceledException e) {
      ClangUtils.warnClangd(LOG,
                            "Waiting for our clang-tidy inspections for " + virtualFile.getName() + "[" + curFileVersion +
                            "] is cancelled.");
      // Rethrown so the platform sees the cancellation; if it were swallowed, the pass would look
      // complete with an empty holder.
      throw e;
    }
    catch (ExecutionException e) {
      // A failed computation is only logged, so the pass completes with whatever the holder has,
      // which is empty after the earlier clear.
      ClangUtils.logServerException(LOG, e.getMessage(), e);
    }
  }

  /**
   * Both settings must be on; this gates collection and the apply-time log.
   */
  private boolean isAnnotatorPassEnabled() {
    return ClangUtils.isClangdOn(myProject) && ClangUtils.isClangTidyViaClangdOn(myProject);
  }
}
