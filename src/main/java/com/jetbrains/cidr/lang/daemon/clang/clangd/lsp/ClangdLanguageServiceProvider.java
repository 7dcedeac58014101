/*
 * Owns the project's clangd language service and a separate indexer service. start creates the
 * service once behind a lock-guarded future and tells listeners on the message bus when it is
 * running. stop clears that future before stopping the service, so the next start builds a new
 * one. dispose stops both services. The binary is taken from a CLANGD_PATH property or environment
 * variable, or else the bundled clangd is used.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProviderListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangdLanguageServiceProvider implements ClangLanguageServiceProvider, Disposable {
  /**
   * This name is looked up first as a JVM system property and then as an environment variable, to
   * point at a custom clangd binary.
   */
  public static final String CLANGD_PATH = "CLANGD_PATH";

  private static final Logger LOG = Logger.getInstance(ClangdLanguageServiceProvider.class);
  private static final boolean TRACE_SERVICE = false;

  @NotNull
  private final Project myProject;

  /**
   * Guards every read and write of myServiceFuture, so that start, stop, getService and
   * getServiceFuture see one consistent future.
   */
  @NotNull
  private final Object myServiceFutureLock = new Object();
  @Nullable
  private CompletableFuture<ClangLanguageService> myServiceFuture = null;

  public ClangdLanguageServiceProvider(@NotNull final Project project) {
    myProject = project;
    // Both folders come from the same modules path that getModulesPath gives, the second being its
    // "cpp20" subfolder.
    myIndexerHolder = new ClangdLanguageServiceHolder("indexer", project, new File(getModulesPath(project)),
                                                      new File(getModulesPath(project) + "/cpp20"), true);
  }

  /**
   * The indexer's service, started behind the advanced setting "clangd.use.indexer".
   */
  @NotNull
  private final ClangdLanguageServiceHolder myIndexerHolder;

  @Override
  public @Nullable ClangLanguageService getOrStartIndexer() {
    return myIndexerHolder.getOrStart();
  }

  @Override
  public @Nullable ClangLanguageService getIfStartedIndexer() {
    return myIndexerHolder.getIfStarted();
  }

  @Override
  public @NotNull ClangStopData stopIndexer() {
    return myIndexerHolder.stop();
  }

  @NotNull
  @Override
  public CompletableFuture<ClangLanguageService> start() {
    synchronized (myServiceFutureLock) {
      // Repeated calls return the same future until stop clears it, so only one service is created
      // per start/stop cycle.
      if (myServiceFuture != null) return myServiceFuture;
      // thenApply(it -> it) only widens the wildcard type returned by startImpl to the field's
      // declared type.
      myServiceFuture = startImpl(myProject).thenApply(it -> it);
      // Listeners hear of a service only once it has started; a failed start (null) is not told.
      myServiceFuture.thenAccept(service -> {
        if (service != null && !myProject.isDisposed()) {
          myProject.getMessageBus().syncPublisher(ClangLanguageServiceProviderListener.TOPIC).onServiceStarted(service);
        }
      });
      return myServiceFuture;
    }
  }

  @NotNull
  private static CompletableFuture<? extends ClangLanguageService> startImpl(@NotNull Project project) {
    // These are declared outside the try so the catch block can clean up whatever was created
    // before the failure.
    ClangDaemonContextImpl context = null;
    ClangLanguageService clangLanguageService = null;
    try {
      // A custom clangd path wins; the bundled binary is used only when neither the property nor
      // the variable is set.
      boolean customClangd = true;
      File clangdPath = getCustomClangdPath();
      if (clangdPath == null) {
        customClangd = false;
        clangdPath = getDefaultClangdPath();
      }

      context = ClangDaemonContextImpl.create(project, clangdPath, customClangd);
      clangLanguageService = ClangdLanguageService.create(context);
      return CompletableFuture.completedFuture(clangLanguageService);
    } catch (Throwable thr) {
      LOG.error(thr);
      if (clangLanguageService != null) {
        clangLanguageService.stop();
      }
      if (context != null) {
        Disposer.dispose(context);
      }
      // Failure is reported as a future completed with null rather than completed exceptionally,
      // so callers must check for null.
      return CompletableFuture.completedFuture(null);
    }
  }

  @Override
  public CompletableFuture<Integer> stop() {
    synchronized (myServiceFutureLock) {
      // If nothing was started, the result is a future already completed with 0.
      if (myServiceFuture == null) return CompletableFuture.completedFuture(0);
      CompletableFuture<ClangLanguageService> localServiceFuture = myServiceFuture;
      // The field is cleared before the service actually stops, so a start that follows creates a
      // fresh service instead of reusing the stopping one.
      myServiceFuture = null;
      return localServiceFuture.thenCompose(clangLanguageService -> {
        if (clangLanguageService == null) return CompletableFuture.completedFuture(0);
        try {
          return clangLanguageService.stop();
        }
        finally {
          // The stopped event is published in finally, so listeners hear of it even when stop
          // throws, unless the project is disposed.
          if (!myProject.isDisposed()) {
            myProject.getMessageBus().syncPublisher(ClangLanguageServiceProviderListener.TOPIC).onServiceStopped(clangLanguageService);
          }
        }
      });
    }
  }

  @Override
  public void dispose() {
    final CompletableFuture<Integer> future = stop();
    myIndexerHolder.forceStop();
    // The stop is awaited only in unit-test, internal or debug-disposer mode, later on the
    // application thread through invokeLater and for at most 2 seconds; timeouts and failures are
    // only logged. Otherwise dispose returns without waiting.
    if (ApplicationManager.getApplication().isUnitTestMode() || ApplicationManager.getApplication().isInternal() || Disposer.isDebugDisposerOn()) {
      ApplicationManager.getApplication().invokeLater(() -> {
        try {
          future.get(2_000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
          LOG.warn(ex);
        }
      });
    }
  }

  @Override
  @Nullable
  public ClangLanguageService getService() {
    synchronized (myServiceFutureLock) {
      if (myServiceFuture == null) return null;
      // This method never blocks: a start still in progress yields null, just as no start or a
      // failed start does.
      if (!myServiceFuture.isDone()) return null;
      try {
        ClangLanguageService clangLanguageService = myServiceFuture.get();
        return clangLanguageService;
      } catch (ExecutionException | InterruptedException ex) {
        ClangUtils.warnClangd(LOG, ex);
      }
      return null;
    }
  }

  @Override
  @Nullable
  public CompletableFuture<ClangLanguageService> getServiceFuture() {
    synchronized (myServiceFutureLock) {
      return myServiceFuture;
    }
  }

  /** The folder of the clangd modules built for the project (emptied when caches are invalidated). */
  public static @NotNull String getModulesPath(@NotNull Project project) {
    return ClangDaemonContextImpl.getClangdModulesPath(project);
  }

  @NotNull
  private static File getDefaultClangdPath() {
    return ClangUtils.getBuiltinClangToolPath(SystemInfo.isWindows ? "clangd.exe" : "clangd");
  }

  @Nullable
  private static File getCustomClangdPath() {
    // For example, -DCLANGD_PATH=/opt/clangd takes precedence over an environment variable of the
    // same name.
    String path = System.getProperty(CLANGD_PATH);
    if (path != null) return new File(path);

    path = System.getenv(CLANGD_PATH);
    if (path != null) return new File(path);

    return null;
  }
}
