/*
 * Enforces a configurable memory ceiling on the clangd server and broadcasts the server's memory
 * usage to project listeners. A fixed-delay task asks the running server for a memory dump. The
 * server answers through onMemoryUsageInfoReceived, which compares the working set with the
 * registry limit, shuts the server down if the limit is exceeded, and publishes the usage. Server
 * failure, server shutdown and disposal each publish zero. The registry listener and the message
 * bus connection last as long as the parent disposable.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.memory;

import com.intellij.internal.statistic.service.fus.collectors.FUCounterUsageLogger;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.util.registry.RegistryValueListener;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDogListener;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangMemoryUsageWatchDogImpl implements ClangMemoryUsageWatchDog, ClangServerListener, Disposable {
  private static final Logger LOG = Logger.getInstance(ClangMemoryUsageWatchDog.class.getName());

  @NotNull private final Project myProject;
  @Nullable private final ClangLanguageServiceProvider myClangServiceProvider;
  @NotNull private final ScheduledFuture<?> myFuture;

  public ClangMemoryUsageWatchDogImpl(@NotNull Disposable parent, @NotNull Project project) {
    myProject = project;
    myClangServiceProvider = ClangLanguageServiceProvider.getProvider(project);
    Disposer.register(parent, this);

    // A limit change reaches listeners already converted to bytes, so they never see the raw
    // registry number.
    getMaxMemoryRegistryValue().addListener(new RegistryValueListener() {
      @Override
      public void afterValueChanged(@NotNull RegistryValue value) {
        myProject.getMessageBus().syncPublisher(ClangMemoryUsageWatchDogListener.TOPIC).onMaxMemoryChanged(getMaxMemoryImpl(value));
      }
    }, parent);
    project.getMessageBus().connect(parent).subscribe(ClangServerListener.TOPIC, this);
    // The first poll runs after one second, and each later poll runs ten seconds after the
    // previous one ends; the future is kept so dispose can stop it.
    myFuture = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(this::requestState, 1, 10, TimeUnit.SECONDS);
  }

  @Override
  public long getMaxMemory() {
    return getMaxMemoryImpl(getMaxMemoryRegistryValue());
  }

  @Override
  public void onMemoryUsageInfoReceived(@NotNull ClangMemoryUsageInfo info) {
    // The reported working set is multiplied by 1024 to get bytes, treating it as kibibytes; for
    // example, 3000000 becomes 3072000000 bytes.
    long workingSet = Long.valueOf(info.getWorkingSet()) * 1024L;
    long maxMemory = getMaxMemory();
    // With a limit of 2048 (2147483648 bytes), that example exceeds it, so the server is shut down
    // and the log reads "2929M used of 2048M", because division by 1048576 truncates.
    if (isEnabled() && workingSet > maxMemory) {
      ClangLanguageServiceProvider.getIfStarted(myClangServiceProvider).shutDownServer();
      LOG.warn("Server was restarted because the memory limit was exceeded: " + workingSet / (1024L * 1024L) + "M used of " + maxMemory / (1024L * 1024L) + "M");
      FUCounterUsageLogger.getInstance().logEvent("oc.clangd.memoryLimitExceedances", "total");
    }

    // Usage is published whether or not the limit was exceeded, so listeners also see the value
    // that caused a shutdown.
    reportMemoryUsed(workingSet);
  }

  @Override
  public void onServerFailure() {
    reportMemoryUsed(0L);
  }

  @Override
  public void onServerShutDown() {
    reportMemoryUsed(0L);
  }

  private void requestState() {
    if (isEnabled()) ClangLanguageServiceProvider.getIfStarted(myClangServiceProvider).debugDumpMemoryStat();
  }

  @Override
  public void dispose() {
    // Zero is published before the polling task is cancelled; cancelling allows interruption if
    // the task is running.
    reportMemoryUsed(0L);
    myFuture.cancel(true);
  }

  private void reportMemoryUsed(long howMuch) {
    // Publishing is skipped once the project is disposed, which matters because dispose also calls
    // this method.
    if (!myProject.isDisposed()) {
      myProject.getMessageBus().syncPublisher(ClangMemoryUsageWatchDogListener.TOPIC).onUsedMemoryChanged(howMuch);
    }
  }

  /**
   * A limit of zero or below turns off both polling and shutdown, but any usage that still arrives
   * is published.
   */
  private static boolean isEnabled() {
    return getMaxMemoryImpl(getMaxMemoryRegistryValue()) > 0L;
  }

  private static long getMaxMemoryImpl(@NotNull RegistryValue value) {
    // The registry value is in megabytes; widening it to long before multiplying by 1048576 keeps
    // large values from overflowing int.
    return Long.valueOf(value.asInteger()) * 1024L * 1024L;
  }

  @NotNull
  private static RegistryValue getMaxMemoryRegistryValue() {
    return Registry.get("clion.clangd.max.memory");
  }
}
