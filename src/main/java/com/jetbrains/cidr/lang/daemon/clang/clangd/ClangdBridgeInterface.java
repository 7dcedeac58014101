/*
 * Declares the extension point through which the IDE plugs its own answers into the clangd
 * integration, looked up through EP_NAME under the cidr.lang.clangdBridge id. Most queries take a
 * project or a virtual file, so one implementation can answer differently per project or file.
 * Both inspection getters are nullable, so callers must handle an IDE that supplies no such
 * inspection class.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ImmutableList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Obfuscator;
import com.jetbrains.cidr.lang.inspections.OCInspectionBase;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the IDE a clangd integration runs in decides for it: which files clangd serves, its passes,
 * inspections, suppressions and facades. {@link ClangdBridge} asks the registered ones.
 */
public interface ClangdBridgeInterface {
  /**
   * The platform's ExtensionPointName returns the extensions registered under this id in plugin
   * descriptors.
   */
  ExtensionPointName<ClangdBridgeInterface> EP_NAME = ExtensionPointName.create("cidr.lang.clangdBridge");

  boolean isClangdOnlyMode();

  void registerAnnotatorPassFactories(@NotNull TextEditorHighlightingPassRegistrar registrar, int reparsingPassId, int clangErrorsPassId);

  @NotNull
  ImmutableList<FileExtensionPair> getFileExtensions(@NotNull Project project);

  boolean isSupported(@NotNull VirtualFile vf);

  boolean isSourceFile(@NotNull VirtualFile vf);

  /**
   * This getter is paired with setParameterHints, and both take the project, so an implementation
   * can keep the flag per project rather than globally.
   */
  boolean getParameterHints(@NotNull Project project);

  void setParameterHints(@NotNull Project project, boolean enabled);

  @Nullable
  Class<? extends OCInspectionBase> getClazyInspection();

  @Nullable
  Class<? extends OCInspectionBase> getUnusedIncludesInspection();

  boolean isInProjectSourcesOrLibraries(@NotNull Project project, @NotNull VirtualFile vf);

  @NotNull
  List<SuppressIntentionAction> createSuppressActions(@NotNull PsiFile psiFile, @NotNull TextRange range, @NotNull String warningName);

  @NotNull
  ClangIdeFacade createClangIdeFacade(@NotNull String descriptor, boolean forIndexer);

  @Nullable
  Obfuscator createObfuscator();
}
