/*
 * Gives each project access to clang language service instances through the project service
 * container. Static helpers return null when no provider is registered and otherwise delegate to
 * the instance methods for the regular and indexer services.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClangLanguageServiceProvider extends Disposable {
  @Nullable
  static ClangLanguageServiceProvider getProvider(@NotNull Project project) {
    return project.getService(ClangLanguageServiceProvider.class);
  }

  @Nullable
  static ClangLanguageService getOrStart(@NotNull Project project) {
    ClangLanguageServiceProvider provider = getProvider(project);
    // project.getService may return null, so both static helpers return null early instead of
    // calling into a missing provider.
    if (provider == null) {
      return null;
    }
    return provider.getOrStart();
  }

  @Nullable
  static ClangLanguageService getIfStarted(@NotNull Project project) {
    ClangLanguageServiceProvider provider = getProvider(project);
    if (provider == null) {
      return null;
    }
    return provider.getIfStarted();
  }

  @Nullable
  ClangLanguageService getOrStart();

  @Nullable
  ClangLanguageService getIfStarted();

  @NotNull
  ClangStopData stop();

  @Nullable
  ClangLanguageService getOrStartIndexer();

  @Nullable
  ClangLanguageService getIfStartedIndexer();

  @NotNull
  ClangStopData stopIndexer();
}
