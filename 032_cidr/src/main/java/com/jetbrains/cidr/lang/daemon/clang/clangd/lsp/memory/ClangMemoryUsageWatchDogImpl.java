/*
 * Watches the memory used by the clangd server and shuts the server down when its working set goes
 * above a limit read from the registry key clion.clangd.max.memory, given in megabytes. The
 * constructor ties the watchdog's lifetime to the daemon context, relays registry changes to
 * ClangMemoryUsageWatchDogListener subscribers, subscribes to server failure and shutdown events,
 * and schedules requestState to poll memory stats. Each poll publishes the used memory on the same
 * topic, and server failure, shutdown and disposal publish 0 there.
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
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDogListener;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class ClangMemoryUsageWatchDogImpl implements ClangMemoryUsageWatchDog, ClangServerListener, Disposable {
  private static final Logger LOG = Logger.getInstance(ClangMemoryUsageWatchDog.class.getName());
  // Milliseconds
  private static final int DELAY = 10_000;

  @NotNull
  private final ClangDaemonContext myContext;

  @NotNull
  private final ClangLanguageService myService;

  @NotNull
  private final ScheduledFuture<?> myFuture;

  public ClangMemoryUsageWatchDogImpl(@NotNull ClangDaemonContext context, @NotNull ClangLanguageService service) {
    myContext = context;
    myService = service;

    // Disposing the context disposes this watchdog, which cancels the polling task.
    Disposer.register(context, this);
    //noinspection Convert2Lambda
    getMaxMemoryRegistryValue().addListener(new RegistryValueListener() {
      @Override
      public void afterValueChanged(@NotNull RegistryValue value) {
        if (context.canPublishMessage()) {
          context.getMessageBus()
                 .syncPublisher(ClangMemoryUsageWatchDogListener.TOPIC)
                 .onMaxMemoryChanged(getMaxMemoryImpl(value));
        }
      }
    }, context);

    context.getMessageBus()
           .connect()
           .subscribe(ClangServerListener.TOPIC, this);
    // The first poll runs one second after construction; with a fixed delay, each later poll
    // starts 10 s after the previous one finishes, so polls never overlap.
    myFuture = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(this::requestState, 1000, DELAY, TimeUnit.MILLISECONDS);
  }

  @Override
  public long getMaxMemory() {
    return getMaxMemoryImpl(getMaxMemoryRegistryValue());
  }

  @Override
  public void onServerFailure() {
    reportMemoryUsed(0L);
  }

  @Override
  public void onServerShutDown() {
    reportMemoryUsed(0L);
  }

  /**
   * A registry value of 0 or below makes each poll a no-op. isEnabled is checked again after the
   * wait because the limit can change during the up to 10 s the request may take.
   */
  private void requestState() {
    if (isEnabled()) {
      try {
        ClangMemoryUsageInfo info = ClangUtils.waitCancelAware(myService.debugDumpMemoryStat(), DELAY, "memory stats");
        if (info != null) {
          // The working set is scaled by 1024 so it is compared in the same byte unit as
          // getMaxMemory; e.g. 2,097,152 becomes 2,147,483,648 bytes, above a 1024 MB limit of
          // 1,073,741,824.
          long actualMemoryUsage = Long.valueOf(info.getWorkingSet()) * 1024;
          long maxMemory = getMaxMemory();
          if (isEnabled() && actualMemoryUsage > maxMemory) {
            myService.shutDownServer();
            // Integer division prints whole megabytes, so 1,610,612,736 bytes shows as 1536M.
            LOG.warn("Server was restarted because the memory limit was exceeded: " +
                     actualMemoryUsage / (1024 * 1024) + "M used of " +
                     maxMemory / (1024 * 1024) + "M");
            FUCounterUsageLogger.getInstance().logEvent("oc.clangd.memoryLimitExceedances", "total");
          }
          reportMemoryUsed(actualMemoryUsage);
        }
      }
      catch (ExecutionException e) {
        LOG.warn(e);
      }
      catch (TimeoutException timeout) {
        LOG.warn("Timeout when getting memory stats");
      }
    }
  }

  @Override
  public void dispose() {
    myFuture.cancel(true);
    reportMemoryUsed(0L);
  }

  /**
   * Nothing is published once the context can no longer publish messages.
   */
  private void reportMemoryUsed(long howMuch) {
    if (myContext.canPublishMessage()) {
      myContext.getMessageBus()
               .syncPublisher(ClangMemoryUsageWatchDogListener.TOPIC)
               .onUsedMemoryChanged(howMuch);
    }
  }

  private static boolean isEnabled() {
    return getMaxMemoryImpl(getMaxMemoryRegistryValue()) > 0L;
  }

  /**
   * Widening to long before multiplying avoids int overflow: 4096 MB gives 4,294,967,296 bytes,
   * beyond the int range.
   */
  private static long getMaxMemoryImpl(@NotNull RegistryValue value) {
    return Long.valueOf(value.asInteger()) * 1024 * 1024;
  }

  @NotNull
  private static RegistryValue getMaxMemoryRegistryValue() {
    return Registry.get("clion.clangd.max.memory");
  }
}
