/*
 * Lazily starts one clangd-backed language service per project and hands out that same instance
 * until it is stopped. All access to the service reference goes through a single lock. The clangd
 * binary comes from the CLANGD_PATH system property, then the environment variable of the same
 * name, and then the built-in tool. Disposing stops the service and waits briefly for it to
 * finish.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangdLanguageServiceProvider implements ClangLanguageServiceProvider, Disposable {
  public final static String CLANGD_PATH = "CLANGD_PATH";

  private final static Logger LOG = Logger.getInstance(ClangdLanguageServiceProvider.class);
  @NotNull private final Project myProject;
  @NotNull private final Object myServiceLock = new Object();
  /**
   * Stays null until getOrStart succeeds, and stop sets it back to null.
   */
  @Nullable private ClangLanguageService myService = null;

  public ClangdLanguageServiceProvider(@NotNull Project project) {
    myProject = project;
  }

  @Override
  @NotNull
  public ClangLanguageService getOrStart() {
    synchronized (myServiceLock) {
      if (myService != null) return myService;

      // The service starts while the lock is held, so concurrent callers wait and all receive the
      // same instance; if starting throws, the field stays null and the next call tries again.
      return myService = startImpl(myProject);
    }
  }

  @Override
  @Nullable
  public ClangLanguageService getIfStarted() {
    synchronized (myServiceLock) {
      return myService;
    }
  }

  @NotNull
  private static ClangLanguageService startImpl(@NotNull final Project project) {
    ClangDaemonContextImpl context = null;
    try {
      boolean isCustomClangd = true;
      File clangdPath = getCustomClangdPath();
      if (clangdPath == null) {
        isCustomClangd = false;
        clangdPath = getDefaultClangdPath();
      }

      context = ClangDaemonContextImpl.create(project, clangdPath, isCustomClangd);
      return ClangdLanguageService.create(context);
    } catch (Throwable thr) {
      // A context created before a failure is disposed here so that it does not outlive the failed
      // start; the error is then rethrown.
      if (context != null)
        Disposer.dispose(context);
      throw thr;
    }
  }

  @Override
  @NotNull
  public CompletableFuture<Integer> stop() {
    synchronized (myServiceLock) {
      if (myService != null) {
        ClangLanguageService service = myService;
        // The reference is cleared before stopping, so a later getOrStart starts a new service
        // instead of returning the stopping one.
        myService = null;
        return service.stop();
      }
      else {
        // With nothing running, stop finishes at once with 0.
        return CompletableFuture.completedFuture(0);
      }
    }
  }

  @Override
  public void dispose() {
    CompletableFuture<Integer> future = stop();
    try {
      // Dispose waits at most 150 ms; a timeout is only logged at info level.
      future.get(150, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException | ExecutionException ex) {
      LOG.warn(ex);
    }
    catch (TimeoutException ex) {
      LOG.info(ex);
    }
  }

  @NotNull
  private static File getDefaultClangdPath() {
    return ClangUtils.getBuiltinClangToolPath(SystemInfo.isWindows ? "clangd.exe" : "clangd");
  }

  /**
   * Customized clangd path from env or java system property on which the path to clangd should be specified.
   * If not specified then clangd from default path is used.
   */
  @Nullable
  private static File getCustomClangdPath() {
    // The system property takes precedence over the environment variable.
    String path = System.getProperty(CLANGD_PATH);
    if (path != null)
      return new File(path);

    path = System.getenv(CLANGD_PATH);
    if (path != null)
      return new File(path);

    return null;
  }
}
