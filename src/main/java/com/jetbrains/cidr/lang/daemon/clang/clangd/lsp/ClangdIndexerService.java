/*
 * Extends the clangd language service with indexer behaviour: pause, resume, cancel and mode
 * requests go through the shared requests planner, and each returns a future completed from the
 * server's reply or with a fallback value when the planner skips or rejects the request. Three
 * message-bus listeners record files that were mid-parse when the server failed, keep a bounded
 * in-memory log of indexing events, and show indexing progress as a background task. The last two
 * are not installed in unit test mode. A scheduled watcher re-sends save notifications for files
 * the indexer still thinks are unsaved, and stop() cancels it before the base shutdown. The pause
 * state lives in a volatile flag and is pushed to registered listeners whenever a pause or resume
 * command is handled.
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdIndexingTaskId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdIndexerService extends ClangdLanguageService {
  /**
   * Filled only by the server-failure listener; guarded by its own monitor, and callers read it
   * through getCopyOfDangerousFiles.
   */
  @NotNull private final Set<String> myDangerousFiles = new HashSet<>(); // 'dangerous' which can fail indexing
  /**
   * Guarded by its own monitor; addAppLogMessage caps it at 4096 entries by dropping the oldest,
   * and a LinkedList keeps that head removal cheap.
   */
  @NotNull private final List<String> myAppLog = new LinkedList<>(); // limited queue of app logs

  /**
   * Queue that runs the progress task; its monitor also guards myLastTask.
   */
  @NotNull private final BackgroundTaskQueue myQueue;
  /**
   * Progress task of the current indexing run, or null when none is active; read and written only
   * while holding myQueue.
   */
  @Nullable private MyIndexingProgressTask myLastTask = null;

  /**
   * Volatile so isPaused sees a value set by changePaused on another thread.
   */
  private volatile boolean myPaused = false;
  /**
   * Copy-on-write so changePaused can iterate while listeners are added concurrently; listeners
   * are never removed.
   */
  @NotNull private final List<Consumer<Boolean>> myPausedListeners = new CopyOnWriteArrayList<>();
  @NotNull private final ScheduledFuture<?> myUnsavedWatcherFuture;

  public ClangdIndexerService(@NotNull ClangDaemonContext context) {
    super(context);
    myQueue = new BackgroundTaskQueue(context.getProject(), ClangdBundle.message("clangd.indexing.message"));
    // The first check runs 60 seconds after construction, then repeatedly until stop() cancels it.
    myUnsavedWatcherFuture = startUnsavedFilesWatcher(context);

    // The dangerous-files listener is installed in every mode; the logger and progress listeners
    // return early in unit test mode.
    installDangerousFilesListener();
    installIndexLoggerIfNeeded();
    installIndexingProgressIfNeeded(context);
  }

  @Override
  public boolean isIndexer() {
    return true;
  }

  public boolean isPaused() {
    return myPaused;
  }

  public void addPausedListener(@NotNull Consumer<Boolean> listener) {
    myPausedListeners.add(listener);
  }

  @NotNull
  public List<String> getCopyOfAppLog() {
    synchronized (myAppLog) {
      return new ArrayList<>(myAppLog);
    }
  }

  @NotNull
  public Set<String> getCopyOfDangerousFiles() {
    synchronized (myDangerousFiles) {
      return new HashSet<>(myDangerousFiles);
    }
  }

  /**
   * Completes with the server's state string, or with the literal "skipped" or "rejected" when the
   * planner does not run the request.
   */
  public @NotNull CompletableFuture<String> requestServerState() {
    CompletableFuture<String> result = new CompletableFuture<>();
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("requestServerState")
                                        .action(server -> ClangUtils.tie(server.clionRequestServerState(), result))
                                        .onSkipped(() -> result.complete("skipped"))
                                        .onRejected(() -> result.complete("rejected"))
                                        .requiresRecover(true).create());
    return result;
  }

  @NotNull
  public CompletableFuture<Boolean> executeCommand(@NotNull String command, @NotNull String argument) {
    // Convenience overload that wraps the name and argument in a ClangIndexerCommand.
    return executeCommand(new ClangIndexerCommand(command, argument));
  }

  @NotNull
  public CompletableFuture<Boolean> executeCommand(@NotNull ClangIndexerCommand command) {
    CompletableFuture<Boolean> result = new CompletableFuture<>();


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

    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction(command.getCommand())
                                        .action((server, ws) -> {
                                          ClangUtils.tie(result, server.clionIndexerCommand(new ClionIndexerCommandParams(command.getCommand(),
                                                                                                                          command.getArgument())));
                                          // handlePause runs right after the request is sent,
                                          // without waiting for the reply future to complete.
                                          handlePause.accept(ws);
                                        })
                                        .onSkipped((ws) -> {
                                          // A skipped command reports false yet still applies
                                          // pause or resume locally.
                                          result.complete(false);
                                          handlePause.accept(ws);
                                        })
                                        .onRejected(() -> result.complete(false))
                                        .requiresRecover().create());
    return result;
  }

  /**
   * Listeners run on the calling thread, after the flag is updated, and receive the new value.
   */
  private void changePaused(boolean newValue) {
    myPaused = newValue;
    for (Consumer<Boolean> listener : myPausedListeners) {
      listener.accept(newValue);
    }
  }

  @NotNull
  public CompletableFuture<Boolean> notifySettingsChanged(@NotNull ClionIndexerParams newParams) {
    CompletableFuture<Boolean> result = new CompletableFuture<>();
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("setMode")
                                        .action(server -> ClangUtils.tie(result, server.clionIndexerMode(newParams)))
                                        .onRejected(() -> result.complete(false))
                                        .onSkipped(() -> result.complete(false))
                                        .requiresRecover().create());
    return result;
  }

  @Override
  public @NotNull CompletableFuture<Integer> stop() {
    // Stops the periodic check before the base shutdown; passing true allows interrupting a check
    // already in progress.
    myUnsavedWatcherFuture.cancel(true);
    return super.stop();
  }

  private void installDangerousFilesListener() {
    // The subscription lives as long as the service's associated disposable.
    getMessageBus().connect(getAssociatedDisposable()).subscribe(ClangServerListener.TOPIC, new ClangServerListener() {
      @Override
      public void onServerFailure() {
        // Holding the set's monitor for the whole telemetry walk keeps a copy from seeing a
        // half-added batch.
        synchronized (myDangerousFiles) {
          getContext().getTelemetry().getGeneralTelemetry().forEachParsedFile((path, stats) -> {
            // A file whose parse start count exceeds its finish count was still being parsed at
            // the failure; for example 3 starts and 2 finishes marks it.
            if (stats.parseStartedCounter > stats.parseFinishedCounter) {
              myDangerousFiles.add(path); // just add files in parsing when server has failed
            }
          });
        }
      }
    });
  }

  private void installIndexLoggerIfNeeded() {
    // No app log is collected in unit tests, so getCopyOfAppLog stays empty there.
    if (ApplicationManager.getApplication().isUnitTestMode()) return;
    getMessageBus().connect(getAssociatedDisposable()).subscribe(ClangServerListener.TOPIC, new ClangServerListener() {
      // Set on each indexing start so the next progress event first logs one "Indexing started"
      // line.
      private boolean indexStartedCame = false;
      // -1 matches no real percentage, so the first progress event of each run is logged.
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
        // Logs only when the percentage changes; for example events at 5, 5, 6 produce two lines,
        // and a new message at an unchanged percentage is dropped.
        if (percentage != lastReportedPercent) {
          lastReportedPercent = percentage;
          addAppLogMessage("Progress: " + message + " (" + percentage + "%)");
        }
      }

      @Override
      public void onIndexingFinished(@NotNull List<String> deletedPaths, @NotNull String symbolsDirPath) {
        final StringBuilder sb = new StringBuilder("Indexing finished! ");
        // Produces, for example, "Indexing finished! 2 deleted  (dir)" followed by "Deleted
        // paths:" and one indented path per line.
        sb.append(deletedPaths.size()).append(" deleted ").append(" (").append(symbolsDirPath).append(")");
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

  /**
   * Called from message-bus listeners; the size check runs before the add, so the list never holds
   * more than 4096 messages.
   */
  private void addAppLogMessage(@NotNull String message) {
    synchronized (myAppLog) {
      if (myAppLog.size() >= 4096) {
        // Limit queue by 4096 lines of log (to prevent infinite app log growth)
        myAppLog.remove(0);
      }
      myAppLog.add(message);
    }
  }

  private void installIndexingProgressIfNeeded(@NotNull ClangDaemonContext context) {
    if (ApplicationManager.getApplication().isUnitTestMode()) return;
    // The setting is read once here, so changing it later does not affect a service that is
    // already constructed.
    if (!ClangdSettings.getInstance(myProject).getIndexerShowProgress()) return;
    // Subscribed on the context's bus and disposed with the context, unlike the other two
    // listeners, which use the service's disposable.
    context.getMessageBus().connect(context).subscribe(ClangServerListener.TOPIC, new ClangServerListener() {
      @Override
      public void onIndexingStarted(@NotNull ClangdIndexingTaskId taskId) {
        synchronized (myQueue) {
          // Clearing the queue drops a task that has not started yet, and completing the old
          // task's future ends one that is running, so only the new run shows progress.
          myQueue.clear(); // cancel previously created task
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
          // Progress with no task, or arriving before run has stored its indicator, is dropped;
          // otherwise 45 sets the fraction to 0.45.
          if (myLastTask != null && myLastTask.myAssignedIndicator != null) {
            Objects.requireNonNull(myLastTask.myAssignedIndicator).setFraction(percentage / 100.0);
            Objects.requireNonNull(myLastTask.myAssignedIndicator).setText2(message);
          }
        }
      }

      @Override
      public void onIndexingCanceled() {
        // Cancellation, normal finish and server failure all end the visible task the same way.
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

      private void onIndexingFinishedImpl() {
        synchronized (myQueue) {
          if (myLastTask != null) {
            // Completing the future releases the waiting run method, which then sets the fraction
            // to 1.0 and returns.
            myLastTask.myFinished.complete(true);
            myLastTask = null;
          }
        }
      }
    });
  }

  private @NotNull ScheduledFuture<?> startUnsavedFilesWatcher(@NotNull ClangDaemonContext context) {
    return AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(() -> {
      // Skips the check once the context is stopped; the schedule itself continues until stop()
      // cancels it.
      if (context.isStopped()) return;

      // Check existing files at indexer
      Set<String> unsavedUrlsAtIndexer = context.getRemoteWorkspace().getUnsavedFiles();
      List<VirtualFile> savedFiles = new ArrayList<>();
      // Each URL the remote workspace still lists as unsaved is mapped back to a virtual file;
      // URLs with no file, and files still modified in the IDE, are left alone.
      for (String unsavedUrl : unsavedUrlsAtIndexer) {
        VirtualFile vf = context.getIdeFacade().getVirtualFile(unsavedUrl);
        if (vf != null && !context.getIdeFacade().isModified(vf)) {
          // File is saved in the IDE but still unsaved at the indexer
          savedFiles.add(vf);
        }
      }
      // Re-sends a save notification for each mismatch found and logs the count as a warning.
      if (!savedFiles.isEmpty()) {
        CidrLogService.LOG.warn("clangd-indexer: found " + savedFiles.size() + " unreported saved files");
        for (VirtualFile savedFile : savedFiles) {
          notifyDocumentSaved(savedFile);
        }
      }
    }, 60000, 60000, TimeUnit.MILLISECONDS);
  }

  /**
   * A task that only waits: run blocks on myFinished until the progress listener completes it,
   * while progress events write to the indicator that run publishes.
   */
  private static class MyIndexingProgressTask extends Task.Backgroundable {
    private final ClangdIndexingTaskId myTaskId;
    private final ClangdIndexerService myService;
    private final CompletableFuture<Object> myFinished = new CompletableFuture<>();
    /**
     * Null until run starts; volatile so the progress listener sees the indicator once run has
     * stored it.
     */
    private volatile @Nullable ProgressIndicator myAssignedIndicator = null;

    private MyIndexingProgressTask(@NotNull Project project,
                                   @NotNull ClangdIndexerService service,
                                   @NotNull ClangdIndexingTaskId taskId) {
      // true makes the task cancellable by the user, which leads to the cancel branch in run.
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
          // When the wait ends with ProcessCanceledException, for example after the user cancels
          // the task, a CANCEL command is sent to the indexer.
          CidrConcurrentUtilsKt.waitCancelAware(myFinished, "indexing future");
        }
        catch (ProcessCanceledException ex) {
          myService.executeCommand(ClangIndexerCommand.Companion.getCANCEL());
        }
        // Reached after normal completion and after cancellation alike, so the bar ends full
        // either way.
        indicator.setFraction(1.0);
      }
      catch (ExecutionException ignored) {
      }
    }
  }
}
