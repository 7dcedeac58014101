package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * The project service that starts and stops the clangd language service.
 */
public interface ClangLanguageServiceProvider {
  /**
   * Starts the service once; later calls get the same future.
   */
  @NotNull
  CompletableFuture<ClangLanguageService> start();

  @NotNull
  CompletableFuture<Integer> stop();

  /**
   * The service when it has started; null while it is starting or was not started.
   */
  @Nullable
  ClangLanguageService getService();

  @Nullable
  CompletableFuture<ClangLanguageService> getServiceFuture();

  @Nullable
  static ClangLanguageServiceProvider getProvider(@NotNull Project project) {
    return project.getService(ClangLanguageServiceProvider.class);
  }

  /**
   * The started service, or a service that does nothing when there is none.
   */
  @NotNull
  static ClangLanguageService getLanguageService(@Nullable ClangLanguageServiceProvider provider) {
    ClangLanguageService service = provider != null ? provider.getService() : null;
    return service != null ? service : DummyLanguageService.INSTANCE;
  }

  @NotNull
  static ClangLanguageService getLanguageService(@NotNull Project project) {
    return getLanguageService(getProvider(project));
  }

  @Nullable
  static CompletableFuture<ClangLanguageService> getLanguageServiceFuture(@NotNull Project project) {
    ClangLanguageServiceProvider provider = getProvider(project);
    return provider != null ? provider.getServiceFuture() : null;
  }

  /**
   * The service of the project's provider, started first when it was not and waited for; null when
   * the project has no provider or the start failed.
   */
  @Nullable
  static ClangLanguageService getOrStart(@NotNull Project project) {
    ClangLanguageServiceProvider provider = getProvider(project);
    if (provider == null) {
      return null;
    }
    try {
      return provider.start().join();
    }
    catch (CompletionException | CancellationException e) {
      return null;
    }
  }

  /**
   * Starts the service when it was not and waits for it.
   */
  default @NotNull ClangLanguageService getOrStart() {
    return start().join();
  }

  /**
   * The service when it has started; null while it is starting or was not started.
   */
  default @Nullable ClangLanguageService getIfStarted() {
    return getService();
  }

  /**
   * The indexer's service when it has started; null from a provider that keeps no indexer.
   */
  default @Nullable ClangLanguageService getIfStartedIndexer() {
    return null;
  }

  /**
   * Starts the indexer's service when it was not; null while the indexer is off or from a provider
   * that keeps no indexer.
   */
  default @Nullable ClangLanguageService getOrStartIndexer() {
    return null;
  }

  default @NotNull ClangStopData stopIndexer() {
    return ClangStopData.EMPTY;
  }

  /**
   * The started service of the project's provider, or the service that does nothing; never starts one.
   */
  @NotNull
  static ClangLanguageService getIfStarted(@NotNull Project project) {
    return getIfStarted(getProvider(project));
  }

  @NotNull
  static ClangLanguageService getIfStarted(@Nullable ClangLanguageServiceProvider provider) {
    ClangLanguageService service = provider != null ? provider.getIfStarted() : null;
    return service != null ? service : DummyLanguageService.INSTANCE;
  }

  /**
   * The stateless indexer's service when it has started. This provider starts no indexer, so null.
   */
  default @Nullable ClangLanguageService getIfStartedStatelessIndexer() {
    return null;
  }
}
