/*
 * Adapts the clangd integration to this environment by answering each bridge query with a fixed
 * value or by delegating to shared language helpers. Clangd-only mode and the parameter hints,
 * navigation, completion, errors and preprocessor-matching toggles all report false, and suppress
 * actions are empty. The only logic of its own is diagnostic filtering: when an include cannot be
 * found and the compilation command is absent or guessed, error-severity diagnostics are dropped
 * and reported as suppressed. The methods share no state and need no particular call order.
 */
package com.jetbrains.cidr.radler.clangd;

import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.OCLanguageUtilsBase;
import com.jetbrains.cidr.lang.daemon.OCFileWideHighlighter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridgeInterface;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangErrorsAnnotatorPass;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.OurClangTidyInspectionsViaClangdAnnotatorPassFactory;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Obfuscator;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;
import com.jetbrains.cidr.lang.inspections.ClazyInspection;
import com.jetbrains.cidr.lang.inspections.OCInspectionBase;
import com.jetbrains.cidr.lang.search.scopes.OCExplicitSourcesSearchScope;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RadClangdBridgeImpl implements ClangdBridgeInterface {
  @Override
  public boolean isClangdOnlyMode() {
    return false;
  }

  @Override
  public void registerAnnotatorPassFactories(@NotNull TextEditorHighlightingPassRegistrar registrar,
                                             int clangdReparsingPassId,
                                             int clangErrorsPassId) {
    // The new factory is not stored; only the registrar and the reparsing pass id are handed to
    // it, and clangErrorsPassId is not used by this method.
    new OurClangTidyInspectionsViaClangdAnnotatorPassFactory(registrar, clangdReparsingPassId);
  }

  @NotNull
  @Override
  public List<FileExtensionPair> getFileExtensions(@NotNull Project project) {
    return CommonClangTidyUtil.getDefaultFileExtensions();
  }

  @Override
  public boolean isSupported(@NotNull VirtualFile vf) {
    return OCLanguageUtilsBase.isSupported(vf);
  }

  @Override
  public boolean isClangdShowErrors(@NotNull Project project, @Nullable VirtualFile virtualFile) {
    // Project files are left to the file-wide highlighter, so clangd errors are hidden for them; a
    // null file skips this check and goes to the settings.
    if (virtualFile != null && OCFileWideHighlighter.isProjectFile(project, virtualFile)) {
      return false;
    }
    ClangdSettings settings = ClangdSettings.getInstance(project);
    // A missing settings instance counts as errors being off.
    return settings != null && settings.isClangdShowErrors();
  }


  private static boolean isFileNotFoundDiagnostic(@NotNull ClangDiagnostic diag) {
    // Matches the diagnostic code for an include that cannot be found; a null code never matches.
    return diag.getCode() != null && diag.getCode().contentEquals("pp_file_not_found");
  }

  @NotNull
  @Override
  public List<ClangDiagnostic> filterDiagnostics(@NotNull PsiFile psiFile, @NotNull Trustworthiness trustworthiness, @NotNull List<ClangDiagnostic> diags) {
    // With missing includes and an absent or guessed compilation command, errors are unreliable: drop them
    if (ContainerUtil.exists(diags, RadClangdBridgeImpl::isFileNotFoundDiagnostic)) {
      // Example: a guessed command with [pp_file_not_found error, unused-variable warning] returns
      // only the warning, since the file-not-found diagnostic is itself an error. With a known,
      // non-guessed command the list comes back unchanged.
      if (trustworthiness.hasNoCompilationCommand() || trustworthiness.isCompilationCommandGuessed()) {
        return ContainerUtil.filter(diags, diagnostic -> {
          if (diagnostic.getSeverity() == HighlightSeverity.ERROR) {
            // Each dropped error is reported as suppressed before it is removed.
            ClangErrorsAnnotatorPass.reportSuppressed(psiFile, diagnostic);
            return false;
          }
          return true;
        });
      }
    }
    // When nothing is filtered, the caller gets back the same list instance it passed in.
    return diags;
  }

  @Override
  public boolean isSourceFile(@NotNull VirtualFile file) {
    // Classification uses the file name alone, not the file type or its contents.
    return OCFileTypeHelpers.isSourceFile(file.getName());
  }

  @Override
  public boolean isHeaderFile(@NotNull VirtualFile file) {
    return OCFileTypeHelpers.isHeaderFile(file.getName());
  }

  @Override
  public boolean getParameterHints(@NotNull Project project) {
    return false;
  }

  /**
   * Empty, so the value passed in is not kept and getParameterHints keeps returning false.
   */
  @Override
  public void setParameterHints(@NotNull Project project, boolean hints) {
  }

  @Override
  public boolean getParameterInfo() {
    return false;
  }

  @Override
  public boolean getNavigation() {
    return false;
  }

  @Override
  public boolean getClangErrorsAndWarnings() {
    return false;
  }

  @Override
  public boolean getCompletion() {
    return false;
  }

  @Override
  public boolean getMatchPP() {
    return false;
  }

  @NotNull
  @Override
  public Class<? extends OCInspectionBase> getClazyInspection() {
    return ClazyInspection.class;
  }

  @Nullable
  @Override
  public Class<? extends OCInspectionBase> getUnusedIncludesInspection() {
    // Returning null means no unused-includes inspection is offered.
    return null;
  }

  @Override
  public boolean isInProjectSourcesOrLibraries(@NotNull Project project, @NotNull VirtualFile vf) {
    ProjectFileIndex index = ProjectRootManager.getInstance(project).getFileIndex();

    // Membership is decided by the explicit project sources in the file index; no separate library
    // check is made here.
    return OCExplicitSourcesSearchScope.isInExplicitProjectSources(index, vf);
  }

  @NotNull
  @Override
  public List<SuppressIntentionAction> createSuppressActions(@NotNull PsiFile file, @NotNull TextRange range, @NotNull String suppressId) {
    // No suppress actions are offered, whatever the range or suppress id.
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public ClangIdeFacade createClangIdeFacade(@NotNull String id, boolean isIsClangdForIndexer) {
    // The indexer flag is not passed on, so the same facade type is built for both uses, keyed
    // only by id.
    return new RadClangIdeFacadeImpl(id);
  }

  @NotNull
  @Override
  public Obfuscator createObfuscator() {
    return new RadMockObfuscator();
  }
}
