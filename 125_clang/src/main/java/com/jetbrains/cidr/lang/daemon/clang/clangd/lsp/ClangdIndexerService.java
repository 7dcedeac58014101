/*
 * Adds indexer control to the clangd language service. Indexer commands and mode changes go
 * through the requests planner, and pause and resume results update the remote workspace and
 * registered listeners. Two subscriptions to the server listener topic keep a bounded in-memory
 * log of indexing events and show one IDE background progress task per indexing run. Each progress
 * task stays open until its future is completed on finish, cancel or server failure. A scheduled
 * watcher finds files the indexer still lists as unsaved but the IDE reports as unmodified, and
 * re-sends their save notifications; stop cancels it.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.BackgroundTaskQueue;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdIndexingTaskId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdIndexerService extends ClangdLanguageService {

  /**
   * Stands for one indexing run in the IDE progress UI. Its run method blocks until myFinished is
   * completed by the listener, and a user cancel is turned into the indexer's CANCEL command.
   */
  private static final class MyIndexingProgressTask extends Task.Backgroundable {
    private final ClangdIndexingTaskId myTaskId;
    private final ClangdIndexerService myService;
    private final CompletableFuture<Object> myFinished = new CompletableFuture<>();
    /**
     * Written on the background thread when the queue starts the task and read by listener
     * callbacks under the myQueue lock. It stays null while the task is still queued, so early
     * progress events are dropped.
     */
    private volatile @Nullable ProgressIndicator myAssignedIndicator = null;

    private MyIndexingProgressTask(@NotNull Project project, @NotNull ClangdIndexerService service,
                                   @NotNull ClangdIndexingTaskId taskId) {
      super(project, ClangdBundle.message("clangd.indexing.message"), true);
      myService = service;
      myTaskId = taskId;
    }

    @Override
    public void run(@NotNull ProgressIndicator indicator) {
      try {
        myAssignedIndicator = indicator;
        switch (myTaskId) {
          case preprocessing -> Objects.requireNonNull(myAssignedIndicator).setText(ClangdBundle.message("clangd.preprocessing.message"));
          case indexing -> Objects.requireNonNull(myAssignedIndicator).setText(ClangdBundle.message("clangd.indexing.message"));
        }
        indicator.setIndeterminate(false);
        indicator.setFraction(0);
        try {
          // When the user cancels the indicator, the wait throws ProcessCanceledException, which
          // triggers CANCEL. The fraction is then set to 1 either way.
          CidrConcurrentUtilsKt.waitCancelAware(myFinished, "indexing future");
        }
        catch (ProcessCanceledException ex) {
          myService.executeCommand(ClangIndexerCommand.Companion.getCANCEL());
        }
        indicator.setFraction(1);
      }
      catch (ExecutionException exception) {
      }
    }
  }

  /**
   * Holds at most 4096 entries, with the oldest dropped first. All access synchronizes on the list
   * itself.
   */
  private final @NotNull List<String> myAppLog = new LinkedList<>();
  private final @NotNull BackgroundTaskQueue myQueue;
  /**
   * The task currently shown, or null between runs. It is read and replaced only while holding the
   * myQueue lock.
   */
  private @Nullable MyIndexingProgressTask myLastTask = null;
  private volatile boolean myPaused = false;
  /**
   * Copy-on-write, so changePaused can iterate while listeners are added from other threads.
   */
  private final @NotNull List<Consumer<Boolean>> myPausedListeners = new CopyOnWriteArrayList<>();
  private final @NotNull ScheduledFuture<?> myUnsavedWatcherFuture;

  public ClangdIndexerService(@NotNull ClangDaemonContext context) {
    super(context);
    myQueue = new BackgroundTaskQueue(context.getProject(), ClangdBundle.message("clangd.indexing.message"));
    myUnsavedWatcherFuture = startUnsavedFilesWatcher(context);
    installIndexLoggerIfNeeded();
    installIndexingProgressIfNeeded(context);
  }

  public boolean isPaused() {
    return myPaused;
  }

  public void addPausedListener(@NotNull Consumer<Boolean> listener) {
    myPausedListeners.add(listener);
  }

  /**
   * Copies under the lock so callers can iterate the snapshot without blocking new log messages.
   */
  public @NotNull List<String> getCopyOfAppLog() {
    final List<String> result;
    synchronized (myAppLog) {
      result = new ArrayList<>(myAppLog);
    }

    return result;
  }

  /**
   * The returned future is tied to the server's reply, or completes with false if the interaction
   * is skipped or rejected. Pause and resume state is applied both when the command is sent and
   * when it is skipped, but not when it is rejected.
   */
  public @NotNull CompletableFuture<Boolean> executeCommand(@NotNull ClangIndexerCommand command) {
    final var result = new CompletableFuture<Boolean>();
    final Consumer<ClangRemoteWorkspace> handlePause = ws -> {
      if (command.isPause()) {
        ws.setPaused(true);
        changePaused(true);
      }
      else if (command.isResume()) {
        ws.setPaused(false);
        changePaused(false);
      }
    };
    myRequestsPlanner.sendImmediately(
      ClangInteraction
        .newInteraction(command.getCommand())
        .action((BiConsumer<ClangServer, ClangRemoteWorkspace>)(server, ws) -> {
          ClangUtils.tie(result, server.clionIndexerCommand(new ClionIndexerCommandParams(command.getCommand(), command.getArgument())));
          handlePause.accept(ws);
        })
        .onSkipped((com.intellij.util.Consumer<ClangRemoteWorkspace>)workspace -> {
          result.complete(false);
          handlePause.accept(workspace);
        })
        .onRejected(() -> result.complete(false))
        .requiresRecover()
        .create()
    );
    return result;
  }

  /**
   * The field is set before listeners run, so a listener calling isPaused sees the new value.
   * Listeners run on the calling thread.
   */
  private void changePaused(boolean newValue) {
    myPaused = newValue;
    for (var consumer : myPausedListeners) {
      consumer.accept(newValue);
    }
  }

  /**
   * Sends the new indexer mode as a "setMode" interaction. The future completes with the server's
   * answer, or with false if the interaction is skipped or rejected.
   */
  public @NotNull CompletableFuture<Boolean> notifySettingsChanged(@NotNull ClionIndexerParams newParams) {
    final var result = new CompletableFuture<Boolean>();
    myRequestsPlanner.sendImmediately(
      ClangInteraction
        .newInteraction("setMode")
        .action((com.intellij.util.Consumer<ClangServer>)server -> ClangUtils.tie(result, server.clionIndexerMode(newParams)))
        .onRejected(() -> result.complete(false))
        .onSkipped((Runnable)() -> result.complete(false))
        .requiresRecover()
        .create()
    );
    return result;
  }

  @Override
  public @NotNull ClangStopData stop() {
    // Cancels the watcher before the base stop, so it does not keep scanning a stopping context.
    myUnsavedWatcherFuture.cancel(true);
    return super.stop();
  }

  private void installIndexLoggerIfNeeded() {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }

    getMessageBus()
      .connect(getAssociatedDisposable())
      .subscribe(ClangServerListener.TOPIC, new ClangServerListener() {
        // Defers the "Indexing started" line to the first progress event. Resetting
        // lastReportedPercent to -1 makes sure that event is logged even at 0%.
        private boolean indexStartedCame = false;
        private int lastReportedPercent = -1;

        @Override
        public void onIndexingStarted(@NotNull ClangdIndexingTaskId taskId) {
          indexStartedCame = true;
          lastReportedPercent = -1;
        }

        @Override
        public void onIndexingProgress(int percentage, @NlsSafe String message) {
          if (indexStartedCame) {
            addAppLogMessage("Indexing started");
            indexStartedCame = false;
          }
          // Repeated percentages are collapsed. For example, progress 5, 5, 6 logs only two lines.
          if (percentage != lastReportedPercent) {
            lastReportedPercent = percentage;
            addAppLogMessage("Progress: " + message + " (" + percentage + "%)");
          }
        }

        @Override
        public void onIndexingFinished(@NotNull List<String> deletedPaths, @NotNull String symbolsDirPath) {
          final StringBuilder sb = new StringBuilder("Indexing finished! " + deletedPaths.size() + " deleted  (" + symbolsDirPath + ")");
          if (!deletedPaths.isEmpty()) {
            sb.append("Deleted paths:\n");
            for (String path : deletedPaths) {
              sb.append("  ").append(path).append("\n");
            }
          }
          addAppLogMessage(sb.toString());
        }

        @Override
        public void onIndexingMessage(@NotNull String message) {
          addAppLogMessage(message);
        }
      });
  }

  private void addAppLogMessage(@NotNull String message) {
    synchronized (myAppLog) {
      // Once 4096 entries are reached, the oldest is removed before adding, so the size never
      // exceeds 4096.
      if (myAppLog.size() >= 4096) {
        myAppLog.remove(0);
      }
      myAppLog.add(message);
    }
  }

  private void installIndexingProgressIfNeeded(@NotNull ClangDaemonContext context) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }
    // The setting is read once at construction. Changing it later has no effect on this service
    // instance.
    if (!ClangdSettings.getInstance(myProject).getIndexerShowProgress()) {
      return;
    }
    context
      .getMessageBus()
      .connect(context)
      .subscribe(ClangServerListener.TOPIC, new ClangServerListener() {
        @Override
        public void onIndexingStarted(@NotNull ClangdIndexingTaskId taskId) {
          // A new run replaces the old one. Pending queued tasks are cleared, and the previous
          // task's future is completed so its run method returns and its indicator closes. Only
          // then is a fresh task queued.
          synchronized (myQueue) {
            myQueue.clear();
            if (myLastTask != null) {
              myLastTask.myFinished.complete(true);
              myLastTask = null;
            }
            myLastTask = new MyIndexingProgressTask(myProject, ClangdIndexerService.this, taskId);
            myQueue.run(myLastTask);
          }
        }

        @Override
        public void onIndexingProgress(int percentage, @NlsSafe String message) {
          synchronized (myQueue) {
            if (myLastTask != null && myLastTask.myAssignedIndicator != null) {
              // Converts the server's percentage to a fraction, for example 42 becomes 0.42.
              // Events that arrive before the task has an indicator are ignored.
              Objects.requireNonNull(myLastTask.myAssignedIndicator).setFraction(percentage / 100.0);
              Objects.requireNonNull(myLastTask.myAssignedIndicator).setText2(message);
            }
          }
        }

        @Override
        public void onIndexingCanceled() {
          onIndexingFinishedImpl();
        }

        @Override
        public void onIndexingFinished(@NotNull List<String> deletedSymbolsPaths, @NotNull String symbolsDirPath) {
          onIndexingFinishedImpl();
        }

        @Override
        public void onServerFailure() {
          onIndexingFinishedImpl();
        }

        // Shared by the cancel, finish and server failure events. Completing the future ends the
        // task's wait, and clearing myLastTask stops later progress events from touching a closed
        // indicator.
        private void onIndexingFinishedImpl() {
          synchronized (myQueue) {
            if (myLastTask != null) {
              myLastTask.myFinished.complete(true);
              myLastTask = null;
            }
          }
        }
      });
  }

  // Periodically reports files the indexer still treats as unsaved but which are saved in the IDE
  private @NotNull ScheduledFuture<?> startUnsavedFilesWatcher(@NotNull ClangDaemonContext context) {
    return AppExecutorUtil
      .getAppScheduledExecutorService()
      .scheduleWithFixedDelay(() -> {
        // Skips the scan once the context is stopped, in case a run fires before stop cancels the
        // future.
        if (!context.isStopped()) {
          final Set<String> unsavedUrlsAtIndexer = context.getRemoteWorkspace().getUnsavedFiles();
          ArrayList<VirtualFile> savedFiles = new ArrayList<>();
          for (String unsavedUrl : unsavedUrlsAtIndexer) {
            var vf = context.getIdeFacade().getVirtualFile(unsavedUrl);
            // URLs that do not resolve to a VirtualFile are skipped. Only files the IDE reports as
            // not modified count as missed saves.
            if (vf != null && !context.getIdeFacade().isModified(vf)) {
              savedFiles.add(vf);
            }
          }
          if (!savedFiles.isEmpty()) {
            CidrLogService.LOG.warn("clangd-indexer: found " + savedFiles.size() + " unreported saved files");
            for (VirtualFile savedFile : savedFiles) {
              // Re-sending the save notification lets the indexer drop the file from its unsaved
              // set.
              notifyDocumentSaved(savedFile);
            }
          }
        }
      }, 60000L, 60000L, TimeUnit.MILLISECONDS);
  }
}
