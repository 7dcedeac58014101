/*
 * Watches clangd memory use. A scheduled task asks the language service for a memory dump while a
 * positive limit is set in the registry, and the reply arrives back through the
 * ClangServerListener topic. Each reply is compared with the limit, which can shut the server
 * down, is added to running statistics and is published as the current usage on the watchdog
 * topic. Registry changes republish the new limit. Server failure, server shutdown and disposal
 * each publish zero. The statistics counters are guarded by the instance lock, while the current
 * value is a volatile field read without locking.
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
  /**
   * Delay between the end of one memory-stat request and the start of the next.
   */
  private static final int REQUEST_PERIOD_IN_SECONDS = 10;

  @NotNull private final Project myProject;
  @Nullable private final ClangLanguageServiceProvider myClangServiceProvider;
  @NotNull private final ScheduledFuture<?> myFuture;

  public ClangMemoryUsageWatchDogImpl(@NotNull Disposable parent, @NotNull Project project) {
    myProject = project;
    myClangServiceProvider = ClangLanguageServiceProvider.getProvider(project);

    // Registering with the parent ties the cancellation of the polling future in dispose() to the
    // parent's lifetime.
    Disposer.register(parent, this);
    getMaxMemoryRegistryValue().addListener(new RegistryValueListener.Adapter() {
      @Override
      public void afterValueChanged(@NotNull RegistryValue value) {
        // The new registry value is converted to bytes before publishing. The listener is attached
        // with the parent disposable, so it is removed when the parent is disposed.
        myProject.getMessageBus().syncPublisher(ClangMemoryUsageWatchDogListener.TOPIC)
                 .onMaxMemoryChanged(getMaxMemoryImpl(value));
      }
    }, parent);
    project.getMessageBus().connect(parent).subscribe(ClangServerListener.TOPIC, this);

    // The first request runs after 1 second, and each later one runs 10 seconds after the previous
    // run finishes.
    myFuture = AppExecutorUtil.getAppScheduledExecutorService()
                              .scheduleWithFixedDelay(this::requestState, 1, REQUEST_PERIOD_IN_SECONDS, TimeUnit.SECONDS);
  }

  @Override
  public long getMaxMemory() {
    return getMaxMemoryImpl(getMaxMemoryRegistryValue());
  }

  @Override
  public void onMemoryUsageInfoReceived(@NotNull ClangMemoryUsageInfo info) {
    // The multiplication is done in long, so large kilobyte values do not overflow. For example,
    // 2,097,152 KB becomes 2,147,483,648 bytes, which is then compared with the byte limit.
    long workingSet = Long.valueOf(info.getWorkingSet()) * 1024; // returned in Kb
    long maxMemory = getMaxMemory();
    // A limit of 0 or less disables the check. With a limit of 2048 MB (2,147,483,648 bytes), a
    // working set of 2,147,484,672 bytes triggers the shutdown.
    if (isEnabled() && workingSet > maxMemory) {
      ClangLanguageServiceProvider.getLanguageService(myClangServiceProvider).shutDownServer();
      LOG.warn("Server was restarted because the memory limit was exceeded: " +
               workingSet / (1024 * 1024) + "M used of " + (maxMemory / (1024 * 1024)) + "M");
      FUCounterUsageLogger.getInstance().logEvent("oc.clangd.memoryLimitExceedances", "total");
    }
    // Statistics are recorded for every reply, whether or not the limit check is enabled or
    // exceeded.
    synchronized (this) {
      myReportsCount++;
      myUsedTotal += workingSet;
      myUsedMax = Math.max(myUsedMax, workingSet);
    }
    reportMemoryUsed(workingSet);
  }

  @Override
  public void onServerFailure() {
    reportMemoryUsed(0);
  }

  @Override
  public void onServerShutDown() {
    reportMemoryUsed(0);
  }

  private void requestState() {
    if (isEnabled()) {
      ClangLanguageServiceProvider.getLanguageService(myClangServiceProvider).debugDumpMemoryStat();
    }
  }

  @Override
  public void dispose() {
    reportMemoryUsed(0);
    myFuture.cancel(true);
  }

  private void reportMemoryUsed(long howMuch) {
    myUsedCurrent = howMuch;
    // The project may already be disposed when dispose() or a late server event runs, so
    // publishing is skipped in that case.
    if (!myProject.isDisposed()) {
      myProject.getMessageBus().syncPublisher(ClangMemoryUsageWatchDogListener.TOPIC).onUsedMemoryChanged(howMuch);
    }
  }

  private static boolean isEnabled() {
    return getMaxMemoryImpl(getMaxMemoryRegistryValue()) > 0;
  }

  private static long getMaxMemoryImpl(@NotNull RegistryValue value) {
    // Boxing to Long makes the multiplication long arithmetic. For example, 4096 MB becomes
    // 4,294,967,296 bytes instead of overflowing int.
    return Long.valueOf(value.asInteger()) * 1024 * 1024; // registry contains maximum in megabytes.
  }

  @NotNull
  private static RegistryValue getMaxMemoryRegistryValue() {
    return Registry.get("clion.clangd.max.memory");
  }

  private long myReportsCount = 0;
  private long myUsedTotal = 0;
  private long myUsedMax = 0;
  /**
   * Written from listener callbacks without a lock, so it is volatile for lock-free reads in
   * getCurrentMemory.
   */
  private volatile long myUsedCurrent = 0;

  @Override
  public long getCurrentMemory() {
    return myUsedCurrent;
  }

  @Override
  public synchronized long getUsedAverageMemory() {
    // Returns zero before the first report to avoid dividing by zero. The integer division
    // truncates, so a total of 10 over 3 reports gives 3.
    return myReportsCount == 0 ? 0 : myUsedTotal / myReportsCount;
  }

  @Override
  public synchronized long getUsedMaxMemory() {
    return myUsedMax;
  }
}
