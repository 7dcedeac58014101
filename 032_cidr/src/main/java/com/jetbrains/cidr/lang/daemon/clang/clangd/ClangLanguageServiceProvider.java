/*
 * Interface for a project-level service that hands out, lazily starts and stops two language
 * service instances: a main one and a separate indexer. Its static helpers look up the provider
 * for a project and return DummyLanguageService when no provider exists or the main service is not
 * running, so callers of the helpers always receive a non-null service.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClangLanguageServiceProvider extends Disposable {
  @Nullable
  public static ClangLanguageServiceProvider getProvider(@NotNull Project project) {
    // A null result here is mapped to DummyLanguageService by the static overloads below.
    return ServiceManager.getService(project, ClangLanguageServiceProvider.class);
  }

  @NotNull
  ClangLanguageService getOrStart();

  @Nullable
  ClangLanguageService getIfStarted();

  @NotNull
  ClangStopData stop();

  @NotNull
  ClangLanguageService getOrStartIndexer();

  @Nullable
  ClangLanguageService getIfStartedIndexer();

  @NotNull
  ClangStopData stopIndexer();

  @NotNull
  public static ClangLanguageService getOrStart(@NotNull Project project) {
    return getOrStart(getProvider(project));
  }

  @NotNull
  public static ClangLanguageService getOrStart(@Nullable ClangLanguageServiceProvider provider) {
    if (provider == null) {
      return DummyLanguageService.INSTANCE;
    }
    return provider.getOrStart();
  }

  @NotNull
  public static ClangLanguageService getIfStarted(@NotNull Project project) {
    return getIfStarted(getProvider(project));
  }

  @NotNull
  public static ClangLanguageService getIfStarted(@Nullable ClangLanguageServiceProvider provider) {
    if (provider == null) {
      return DummyLanguageService.INSTANCE;
    }
    // Only queries the provider and never starts the service; a null result falls back to the
    // dummy.
    ClangLanguageService service1 = provider.getIfStarted();
    return service1 != null ? service1 : DummyLanguageService.INSTANCE;
  }
}
