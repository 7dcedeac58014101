/*
 * Models a compiler family as a pluggable strategy: it names itself, infers the source language
 * from effective arguments, may filter or rewrite switch lists, may supply a compiler-specific
 * switch builder, and creates a compiler for a given executable, working directory, tool
 * environment and temp file pool. The deprecated constants alias concrete singleton kinds.
 */
package com.jetbrains.cidr.lang.workspace.compiler;

import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCCompilerKind extends Serializable {
  /**
   * Prefer GCCCompilerKind.INSTANCE
   */
  @Deprecated
  OCCompilerKind GCC = GCCCompilerKind.INSTANCE;
  /**
   * Prefer ClangCompilerKind.INSTANCE
   */
  @Deprecated
  OCCompilerKind CLANG = ClangCompilerKind.INSTANCE;
  /**
   * Prefer MSVCCompilerKind.INSTANCE
   */
  @Deprecated
  OCCompilerKind MSVC = MSVCCompilerKind.INSTANCE;
  /**
   * Prefer NVCCCompilerKind.INSTANCE
   */
  @Deprecated
  OCCompilerKind NVCC = NVCCCompilerKind.INSTANCE;
  /**
   * Prefer ClangClCompilerKind.INSTANCE
   */
  @Deprecated
  OCCompilerKind CLANG_CL = ClangClCompilerKind.INSTANCE;
  /**
   * Prefer UnknownCompilerKind.INSTANCE
   */
  @Deprecated
  OCCompilerKind UNKNOWN = UnknownCompilerKind.INSTANCE;

  static OCCompilerKind[] values() {
    // Builds a new array on each call by flattening every registered provider's kinds in extension
    // order. Duplicates across providers are kept.
    return OCCompilerKindProvider.EP_NAME.getExtensionList().stream()
      .flatMap(provider -> provider.getCompilerKinds().stream())
      .toArray(OCCompilerKind[]::new);
  }

  @NlsSafe
  @NotNull
  String getDisplayName();

  /**
   * May return null, so callers must handle that case.
   */
  @Nullable
  OCLanguageKind resolveLanguage(@NotNull List<String> effectiveArguments);

  /**
   * The default returns the same list unchanged; kinds that need filtering override it.
   */
  default @NotNull List<String> skipLanguageNotRelatedSwitches(@NotNull List<String> switches) {
    return switches;
  }

  /**
   * Also an identity default unless a kind rewrites precompiled-header switches.
   */
  default @NotNull List<String> fixPchSwitches(@NotNull List<String> switches) {
    return switches;
  }

  @Nullable
  CompilerSpecificSwitchBuilder getSwitchBuilder(@NotNull CidrSwitchBuilder generalSwitchBuilder);

  @NotNull
  OCCompiler getCompilerInstance(@NotNull File compilerFile,
                                 @NotNull File workingDirectory,
                                 @NotNull CidrToolEnvironment toolEnvironment,
                                 @NotNull TempFilesPool tempFilesPool);

  /**
   * The identifier the kind is stored under; by default the class name.
   */
  default OCCompilerId getId() {
    // Uses the runtime class, so a subclass gets its own id, while all instances of one class
    // share it.
    return new OCCompilerId(getClass().getName());
  }
}
