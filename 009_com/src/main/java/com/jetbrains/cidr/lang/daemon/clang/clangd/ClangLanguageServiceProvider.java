/*
 * Supplies a project's clangd language service and hides its absence behind DummyLanguageService.
 * The static helpers first resolve the project-level provider, then either start the service or
 * fetch it only if it is already running. Both paths fall back to the shared dummy instead of
 * returning null, so callers can use the result directly.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.ObjectUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClangLanguageServiceProvider {
  @Nullable
  static ClangLanguageServiceProvider getProvider(@NotNull final Project project) {
    // When clangd is disallowed for the project, this throws NotAllowedException instead of
    // returning null; a null result can come only from the service lookup.
    if (ClangUtils.isClangdAllowed(project)) {
      return ServiceManager.getService(project, ClangLanguageServiceProvider.class);
    }
    else {
      throw new ClangUtils.NotAllowedException();
    }
  }

  @NotNull
  static ClangLanguageService getOrStart(@NotNull final Project project) {
    return getOrStart(getProvider(project));
  }

  @NotNull
  static ClangLanguageService getOrStart(@Nullable final ClangLanguageServiceProvider provider) {
    // A null provider yields the shared dummy, so this overload starts nothing in that case.
    return provider == null ? DummyLanguageService.INSTANCE : provider.getOrStart();
  }

  @NotNull
  static ClangLanguageService getIfStarted(@NotNull final Project project) {
    return getIfStarted(getProvider(project));
  }

  /**
   * ObjectUtils.notNull substitutes the dummy in two cases: when there is no provider, and when
   * the provider reports no started service.
   */
  @NotNull
  static ClangLanguageService getIfStarted(@Nullable final ClangLanguageServiceProvider provider) {
    //noinspection ConstantConditions
    return provider == null ? DummyLanguageService.INSTANCE : ObjectUtils.notNull(provider.getIfStarted(), DummyLanguageService.INSTANCE);
  }

  @NotNull
  ClangLanguageService getOrStart();

  @Nullable
  ClangLanguageService getIfStarted();

  @NotNull
  CompletableFuture<Integer> stop();
}
