package com.jetbrains.cidr.lang.workspace.compiler;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A compiler kind that identifies a toolchain, maps its command-line switches to a language and
 * builds compiler instances. It is Serializable, so implementations should serialize cleanly.
 */
public interface OCCompilerKind extends Serializable {
  /**
   * @deprecated non-compile-time known compiler kinds are supported via
   * {@link com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKindProvider#EP_NAME} extension point
   */
  @Deprecated
  OCCompilerKind GCC = GCCCompilerKind.INSTANCE;

  /**
   * @deprecated non-compile-time known compiler kinds are supported via
   * {@link com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKindProvider#EP_NAME} extension point
   */
  @Deprecated
  OCCompilerKind CLANG = ClangCompilerKind.INSTANCE;

  /**
   * @deprecated non-compile-time known compiler kinds are supported via
   * {@link com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKindProvider#EP_NAME} extension point
   */
  @Deprecated
  OCCompilerKind MSVC = MSVCCompilerKind.INSTANCE;

  /**
   * @deprecated non-compile-time known compiler kinds are supported via
   * {@link com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKindProvider#EP_NAME} extension point
   */
  @Deprecated
  OCCompilerKind NVCC = NVCCCompilerKind.INSTANCE;

  /**
   * @deprecated non-compile-time known compiler kinds are supported via
   * {@link com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKindProvider#EP_NAME} extension point
   */
  @Deprecated
  OCCompilerKind CLANG_CL = ClangClCompilerKind.INSTANCE;

  /**
   * @deprecated non-compile-time known compiler kinds are supported via
   * {@link com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKindProvider#EP_NAME} extension point
   */
  @Deprecated
  OCCompilerKind UNKNOWN = UnknownCompilerKind.INSTANCE;

  
  /**
   * The default keeps every switch and returns the same list. Kinds override this to drop switches
   * that do not affect language resolution.
   */
  default @NotNull List<String> skipLanguageNotRelatedSwitches(@NotNull List<String> switches) {
    return switches;
  }

  
  /**
   * The default leaves precompiled-header switches unchanged and returns the input list itself.
   */
  default @NotNull List<String> fixPchSwitches(@NotNull List<String> switches) {
    return switches;
  }

  
  /**
   * Unlike an enum's values(), this is rebuilt from the extension point on every call. Kinds from
   * all registered providers are concatenated in provider order and not deduplicated, so the
   * result can change as plugins load and unload.
   */
  static OCCompilerKind[] values() {
    return OCCompilerKindProvider.EP_NAME
      .getExtensionList()
      .stream()
      .flatMap(it -> it.getCompilerKinds().stream())
      .toArray(OCCompilerKind[]::new);
  }

  @NotNull
  @NlsSafe
  String getDisplayName();

  /**
   * Returns null when the switches do not determine a language.
   */
  @Nullable
  OCLanguageKind resolveLanguage(@NotNull List<String> switches);

  /**
   * Returns null when this kind has no compiler-specific switch builder.
   */
  @Nullable
  CompilerSpecificSwitchBuilder getSwitchBuilder(@NotNull CidrSwitchBuilder switchBuilder);

  @NotNull
  OCCompiler getCompilerInstance(@NotNull Project project,
                                 @NotNull File compilerFile,
                                 @NotNull File sourceFile,
                                 @NotNull CidrToolEnvironment environment,
                                 @NotNull TempFilesPool tempFilesPool);
}
