/*
 * Polls the clangd server's memory use on the application scheduler and records the last,
 * running-average and peak working set. Each sample is published on the
 * ClangMemoryUsageWatchDogListener topic, and the server is shut down when a sample exceeds the
 * registry limit. The limit comes from one of two registry keys, chosen by whether the context is
 * an indexer, and a value of zero or less turns sampling off. The watchdog is registered as a
 * child of the context, so disposing the context cancels polling and publishes zero; server
 * failure and shutdown events also publish zero.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.memory;

import com.intellij.internal.statistic.service.fus.collectors.FUCounterUsageLogger;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.util.registry.RegistryValueListener;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDogListener;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

public class ClangMemoryUsageWatchDogImpl implements ClangMemoryUsageWatchDog, ClangServerListener, Disposable {
  private static final Logger LOG = Logger.getInstance(ClangMemoryUsageWatchDog.class.getName());
  /**
   * Used both as the gap in milliseconds between polls and as the timeout for each memory stats
   * request, so one poll cannot wait longer than one period.
   */
  private static final int DELAY = 10_000;

  private final @NotNull ClangDaemonContext myContext;
  private final @NotNull ClangLanguageService myService;

  /**
   * All statistics are in bytes. Failure, shutdown and dispose only publish zero to listeners and
   * never reset these values.
   */
  private final @NotNull AtomicLong myLastReportedMemory = new AtomicLong(0);
  private final @NotNull AtomicLong myMaxReportedMemory = new AtomicLong(0);
  private final @NotNull AtomicLong myAverageReportedMemory = new AtomicLong(0);
  /**
   * Number of successful samples, used as n in the running average.
   */
  private final @NotNull AtomicLong myReportedMemoryCounter = new AtomicLong(0);

  private final @NotNull ScheduledFuture<?> myFuture;

  public ClangMemoryUsageWatchDogImpl(@NotNull ClangDaemonContext context, @NotNull ClangLanguageService service) {
    myContext = context;
    myService = service;
    Disposer.register(context, this);

    // The listener is registered with the context as parent disposable, so it goes away with the
    // context.
    getMaxMemoryRegistryValue(context.isIndexer()).addListener(new RegistryValueListener() {
      @Override
      public void afterValueChanged(@NotNull RegistryValue value) {
        // post current limit to listeners:
        if (context.canPublishMessage()) {
          // Published in bytes, converted from the registry's megabytes.
          context.getMessageBus().syncPublisher(ClangMemoryUsageWatchDogListener.TOPIC).onMaxMemoryChanged(getMaxMemoryImpl(value));
        }
      }
    }, context);
    context.getMessageBus().connect().subscribe(ClangServerListener.TOPIC, this);

    // First poll after one second, then 10 seconds after each poll ends. With a fixed delay a slow
    // poll pushes the next one back instead of overlapping it.
    myFuture = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(this::requestState, 1000, DELAY, TimeUnit.MILLISECONDS);
  }

  @Override
  public long getCurrentMemory() {
    return myLastReportedMemory.get();
  }

  @Override
  public long getUsedAverageMemory() {
    return myAverageReportedMemory.get();
  }

  @Override
  public long getUsedMaxMemory() {
    return myMaxReportedMemory.get();
  }

  @Override
  public long getMaxMemory() {
    // Read from the registry on every call, so a changed setting applies on the next poll.
    return getMaxMemoryImpl(getMaxMemoryRegistryValue(myContext.isIndexer()));
  }

  @Override
  public void onServerFailure() {
    reportMemoryUsed(0);
  }

  @Override
  public void onServerShutDown() {
    reportMemoryUsed(0);
  }

  /**
   * Runs on the scheduler thread and does nothing while the limit is zero or negative.
   */
  private void requestState() {
    if (isEnabled(myContext.isIndexer())) {
      ClangMemoryUsageInfo memoryUsage;
      try {
        // Blocks for at most DELAY ms. A timeout or execution failure is logged and the sample is
        // skipped, leaving the statistics unchanged.
        memoryUsage = (ClangMemoryUsageInfo)CidrConcurrentUtilsKt.waitCancelAware(myService.debugDumpMemoryStat(), DELAY, "memory stats");
        if (memoryUsage != null) {
          // The server reports kilobytes; multiplying gives bytes, the unit of the limit.
          long workingSet = memoryUsage.getWorkingSet() * 1024L;
          myLastReportedMemory.set(workingSet);
          long measurementsCounter = myReportedMemoryCounter.incrementAndGet();
          // Incremental mean avg_n = avg_{n-1}·(n-1)/n + x/n, truncated to long at each step.
          // Example: average 100 after one sample, new sample 200, n = 2 gives 100·0.5 + 200/2 =
          // 150.
          myAverageReportedMemory.accumulateAndGet(workingSet,
                                                   (prevAvg, newWorkingSet) -> Double.valueOf(prevAvg * (((double)measurementsCounter - 1) / measurementsCounter) + (double)newWorkingSet / measurementsCounter).longValue());
          myMaxReportedMemory.accumulateAndGet(workingSet, (prevMax, newWorkingSet) -> Math.max(prevMax, newWorkingSet));

          long maxMemory = getMaxMemory();
          // The enabled check is repeated because the registry value may have changed while
          // waiting for the stats.
          if (isEnabled(myContext.isIndexer()) && workingSet > maxMemory) {
            final String nativeStackTrace = maxMemory >= 4096 ? "\n\n" + myService.getNativeStacktrace() : "";

            // The sample that exceeded the limit is still published after the shutdown handling
            // below.
            final ClangStopData stopData = myService.shutDownServer();
            LOG.warn("Server was restarted because the memory limit was exceeded: " +
                     workingSet / 1024 / 1024 + "M used of " + maxMemory / 1024 / 1024 + "M" +
                     nativeStackTrace);
            FUCounterUsageLogger.getInstance().logEvent("oc.clangd.memoryLimitExceedances", "total");

            // Wait until the server is shut down, killing it on timeout.
            try {
              // Waits up to 5 seconds for the exit code. Interruption or failure is only logged;
              // only a timeout runs the kill action.
              stopData.exitCode.get(5, TimeUnit.SECONDS);
            } catch (InterruptedException|ExecutionException ex) {
              LOG.warn(ex);
            } catch (TimeoutException ex) {
              LOG.warn("clangd is not down after 5 seconds, killing it.");
              stopData.killRunnable.run();
            }
          }

          reportMemoryUsed(workingSet);
        }
      } catch (ExecutionException ex) {
        LOG.warn(ex);
      } catch (TimeoutException ex) {
        LOG.warn("Timeout when getting memory stats");
      }
    }
  }

  @Override
  public void dispose() {
    myFuture.cancel(true);
    reportMemoryUsed(0);
  }

  /**
   * Nothing is sent when the context does not allow publishing.
   */
  private void reportMemoryUsed(long howMuch) {
    if (myContext.canPublishMessage()) {
      myContext.getMessageBus().syncPublisher(ClangMemoryUsageWatchDogListener.TOPIC).onUsedMemoryChanged(howMuch);
    }
  }

  private static boolean isEnabled(boolean indexer) {
    return getMaxMemoryImpl(getMaxMemoryRegistryValue(indexer)) > 0;
  }

  private static long getMaxMemoryImpl(@NotNull RegistryValue value) {
    // Cast to long before multiplying so large limits do not overflow int; for example 4096 MB is
    // 2^32 bytes, which is past the int range.
    return (long)value.asInteger() * 1024 * 1024;
  }

  private static @NotNull RegistryValue getMaxMemoryRegistryValue(boolean isIndexer) {
    RegistryValue atom = isIndexer ? Registry.get("clion.clangd.indexer.max.memory") : Registry.get("clion.clangd.max.memory");
    return atom;
  }
}
