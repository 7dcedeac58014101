// Stand-in for the C/C++ language engine's OCInclusionContext: keeps the configuration and language it is made for.
package com.jetbrains.cidr.lang.preprocessor;

import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCInclusionContext implements OCImmutableInclusionContext {
  private final OCLanguageKind myLanguageKind;
  private final OCResolveConfiguration myConfiguration;

  private OCInclusionContext(@Nullable OCLanguageKind languageKind, @Nullable OCResolveConfiguration configuration) {
    myLanguageKind = languageKind;
    myConfiguration = configuration;
  }

  public static @NotNull OCInclusionContext empty(@Nullable OCLanguageKind languageKind, @Nullable OCResolveConfiguration configuration) {
    return new OCInclusionContext(languageKind, configuration);
  }

  @Override
  public @Nullable OCResolveConfiguration getConfiguration() {
    return myConfiguration;
  }

  @Override
  public @Nullable OCLanguageKind getLanguageKind() {
    return myLanguageKind;
  }

  /** The context a source file is parsed in: its configuration and language. */
  public static @NotNull OCInclusionContext sourceParsingContext(@Nullable OCResolveConfiguration configuration,
                                                                 @Nullable OCLanguageKind languageKind,
                                                                 @NotNull com.intellij.psi.PsiFile file) {
    return withRootFile(empty(languageKind, configuration), file);
  }

  /** The context a header is read in before the prefix header: its configuration and language. */
  public static @NotNull OCInclusionContext beforePCHFileContext(@Nullable OCResolveConfiguration configuration,
                                                                 @Nullable OCLanguageKind languageKind,
                                                                 @NotNull com.intellij.psi.PsiFile file) {
    return withRootFile(empty(languageKind, configuration), file);
  }

  private Runnable myImpatientRescheduling;

  /** What a long build run in this context calls to be rescheduled instead of blocking. */
  public @Nullable Runnable getImpatientRescheduling() {
    return myImpatientRescheduling;
  }

  public void setImpatientRescheduling(@Nullable Runnable impatientRescheduling) {
    myImpatientRescheduling = impatientRescheduling;
  }

  private com.intellij.psi.PsiFile myRootFile;

  private static @NotNull OCInclusionContext withRootFile(@NotNull OCInclusionContext context, @NotNull com.intellij.psi.PsiFile file) {
    context.myRootFile = file;
    return context;
  }

  /** Whether the context was made for a file (the file being parsed or read). */
  public boolean hasRootFile() {
    return myRootFile != null;
  }

  public com.intellij.psi.PsiFile getRootFile() {
    return myRootFile;
  }

  /** The project of the root file. */
  public @NotNull com.intellij.openapi.project.Project getProject() {
    return myRootFile.getProject();
  }

  /** Forgets what was computed for the configuration's precompiled headers; nothing is computed here. */
  public static void onPrecompiledContextChange(@NotNull OCResolveConfiguration configuration) {
  }

  /** Forgets which symbol tables were found to fit the configuration's contexts; nothing is recorded here. */
  public static void clearSymbolTableConformanceCache(@NotNull OCResolveConfiguration configuration) {
  }
}
