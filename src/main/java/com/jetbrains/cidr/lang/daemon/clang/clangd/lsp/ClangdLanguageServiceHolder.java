/*
 * Lazily starts one clangd-backed language service, either the main one or the indexer, and caches
 * it under a lock so concurrent callers share a single instance. Starting builds a daemon context
 * from the project, the module paths and a URL converter that may be set up for WSL. Start and
 * stop are announced on the project message bus as long as the project is not disposed.
 * `forceStop` builds on `stop` by waiting briefly for the process to exit and killing it on
 * timeout.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.execution.wsl.WslDistributionManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProviderListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ClangdLanguageServiceHolder {

  private static final Logger LOG = Logger.getInstance(ClangdLanguageServiceProvider.class);

  @NotNull private final String myDescriptor;
  @NotNull private final Project myProject;
  @NotNull private final File myClangdModulesPath;
  @NotNull private final File myCpp20ModulesPath;
  private final boolean myIndexer;

  /**
   * Both map paths point into a fixed in-memory directory; the Windows form adds a drive prefix.
   */
  @NonNls
  private static final String cpp20ModuleMapPath =
    SystemInfo.isWindows
    ? "C:/clion_clangd_inmemory_directory/cpp20/cpp20module.modulemap"
    : "/clion_clangd_inmemory_directory/cpp20/cpp20module.modulemap";

  @NonNls
  private static final String moduleMapPath =
    SystemInfo.isWindows
    ? "C:/clion_clangd_inmemory_directory/cpp20/module.modulemap"
    : "/clion_clangd_inmemory_directory/cpp20/module.modulemap";

  @NotNull private final Object myServiceLock = new Object();
  /**
   * When this is null, nothing has been started, or `stop` has cleared it. A Ref holding null
   * records that `startImpl` returned null; `getOrStart` then keeps returning null, and `stop`
   * leaves that Ref in place.
   */
  @Nullable private Ref<ClangLanguageService> myService = null;

  ClangdLanguageServiceHolder(@NotNull @NonNls String descriptor,
                              @NotNull Project project,
                              @NotNull File clangdModulesPath,
                              @NotNull File cpp20ModulesPath,
                              boolean indexer) {
    myDescriptor = descriptor;
    myProject = project;
    myClangdModulesPath = clangdModulesPath;
    myCpp20ModulesPath = cpp20ModulesPath;
    myIndexer = indexer;
  }

  @Nullable
  public ClangLanguageService getOrStart() {
    // These permission checks run outside the lock. The main service throws when clangd is not
    // allowed, while the indexer just returns null when indexing is off.
    if (!myIndexer && !ClangUtils.isClangdAllowed(myProject)) {
      throw new ClangUtils.NotAllowedException();
    }
    if (myIndexer && !ClangUtils.isClangdIndexerOn(myProject)) {
      return null;
    }
    synchronized (myServiceLock) {
      if (myService != null) return myService.get();

      myService = Ref.create(startImpl(myDescriptor, myProject, myClangdModulesPath, myCpp20ModulesPath, myIndexer));
      // Listeners are notified only for a non-null service on a live project, and the event is
      // published while the lock is still held.
      if (!myProject.isDisposed() && myService.get() != null) {
        myProject.getMessageBus().syncPublisher(ClangLanguageServiceProviderListener.TOPIC).onServiceStarted(myService.get());
      }
      return myService.get();
    }
  }

  @Nullable
  public ClangLanguageService getIfStarted() {
    synchronized (myServiceLock) {
      return myService != null ? myService.get() : null;
    }
  }

  @Nullable
  private static ClangLanguageService startImpl(@NotNull @NonNls String descriptor,
                                                @NotNull Project project,
                                                @NotNull File clangdModulesPath,
                                                @NotNull File cpp20ModulesPath,
                                                boolean indexer) {
    ClangDaemonContextImpl context = null;
    try {
      // Reuses a converter stored on the project if one exists. Otherwise it creates a new one, so
      // the WSL settings below are applied to whichever converter ends up being used.
      ClangUrlConverter urlConverter = project.getUserData(ClangDaemonContext.URL_CONVERTER_KEY);
      if (urlConverter == null) {
        urlConverter = new ClangUrlConverter();
      }
      final String wslMsId = ClangUtils.getCurrentWslMsId(project);
      urlConverter.setWslMsId(wslMsId);
      final ClangUrlConverter finalUrlConverter = urlConverter;
      // A non-empty id marks a WSL project. The mount root is looked up on a pooled thread, so it
      // may not yet be set on the converter when this method returns.
      if (!wslMsId.isEmpty()) {
        if (indexer) {
          return null; // do not start indexer for WSL projects
        }
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          final WSLDistribution wslDistribution =
            WslDistributionManager.getInstance().getOrCreateDistributionByMsId(wslMsId);
          finalUrlConverter.setWslMntRoot(wslDistribution.getMntRoot());
        });
      }
      ClangDaemonContextImpl.Builder builder = new ClangDaemonContextImpl.Builder(descriptor, project)
        .setIndexer(indexer)
        .setUrlConverter(finalUrlConverter)
        .setIdeFacade(ClangdBridge.createClangIdeFacade(descriptor, indexer))
        .setClangdModulesPath(clangdModulesPath.getPath())
        .setCpp20ModulesPath(cpp20ModulesPath.getPath())
        .setCpp20ModuleMapPath(cpp20ModuleMapPath)
        .setModuleMapPath(moduleMapPath);

      // Only the main service's context gets the project message bus; the indexer context is built
      // without one.
      if (!indexer) {
        builder.setMessageBus(project.getMessageBus());
      }

      context = builder.create();

      return indexer ? new ClangdIndexerService(context) : new ClangdLanguageService(context);
    }
    catch (Throwable thr) {
      if (context != null) {
        Disposer.dispose(context);
      }
      throw thr;
    }
  }

  @NotNull
  public ClangStopData stop() {
    synchronized (myServiceLock) {
      // Returns `EMPTY` without touching the cached Ref when nothing is running.
      if (myService == null || myService.get() == null) return ClangStopData.EMPTY;
      final ClangLanguageService service = myService.get();
      // The cache is cleared before the service is stopped, so a later `getOrStart` starts a fresh
      // instance.
      myService = null;
      try {
        return new ClangStopData(service.stop(), () -> { });
      }
      finally {
        // Sitting in `finally`, the stop event is published even if `service.stop()` throws.
        if (!myProject.isDisposed()) {
          myProject.getMessageBus().syncPublisher(ClangLanguageServiceProviderListener.TOPIC).onServiceStopped(service);
        }
      }
    }
  }

  public void forceStop() {
    final ClangStopData stopData = stop();

    try {
      // Waits up to 1500 ms for the exit code. An interruption or execution failure is only
      // logged, while a timeout logs and then runs the kill runnable.
      stopData.exitCode.get(1500, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException | ExecutionException ex) {
      LOG.warn(ex);
    }
    catch (TimeoutException ex) {
      LOG.info(ex);
      stopData.killRunnable.run();
    }
  }
}
