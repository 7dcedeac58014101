/*
 * Builds the highlighting passes for a project when the registrar asks for them. It creates four
 * pass factories, and each later factory is given the id of an earlier one in its constructor. The
 * reparse pass id goes to both annotator factories. The errors pass id goes to the slow errors
 * factory.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangErrorsAnnotatorPassFactory;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangErrorsAnnotatorSlowPassFactory;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.OurClangTidyInspectionsViaClangdAnnotatorPassFactory;
import com.jetbrains.cidr.lang.daemon.clang.clangd.reparsing.OCLanguageServiceReparsingPassFactory;

import org.jetbrains.annotations.NotNull;

final class CPassFactoryRegistrar implements TextEditorHighlightingPassFactoryRegistrar {
  @Override
  public void registerHighlightingPassFactory(@NotNull TextEditorHighlightingPassRegistrar registrar, @NotNull Project project) {
    // The reparse id must be read first because both annotator factories below take it as a
    // constructor argument.
    final int reparsePassId = new OCLanguageServiceReparsingPassFactory(registrar).getPassId();

    ClangErrorsAnnotatorPassFactory clangErrorsPass = new ClangErrorsAnnotatorPassFactory(registrar, reparsePassId);
    final int clangErrorsPassId = clangErrorsPass.getPassId();
    // The instance and its id are dropped; no later factory is given this pass's id.
    new OurClangTidyInspectionsViaClangdAnnotatorPassFactory(registrar, reparsePassId);

    // This factory gets the errors pass id, not the reparse id.
    new ClangErrorsAnnotatorSlowPassFactory(registrar, clangErrorsPassId);
  }
}
