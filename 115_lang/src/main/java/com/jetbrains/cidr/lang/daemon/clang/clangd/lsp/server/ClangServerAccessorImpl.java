/*
 * Runs one clangd language-server process for a daemon context and routes posted requests to it
 * through a single-thread executor, or through a fair lock on the caller thread when running
 * synchronously. A StateHolder keeps the current stage and Session under its own monitor and
 * changes them only by identity compare-and-set, so shutDown, stop and a restart in progress can
 * race without more than one of them winning. When a request needs a server that is down,
 * ServerTask.recover starts a new Session, waits for LSP initialization, then replays what the
 * remote workspace recorded (files, compilation commands, index, graph, CDB, module mapping,
 * pause) before publishing it as Running. Each Session owns a HealthMonitor fed by the connection
 * loggers, which kills a server that keeps a task in flight with no traffic; shutDown and stop
 * hand back ClangStopData whose future ends with the process exit.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangDaemonNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangMessagesFilter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCompletionCapabilities;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionModuleMappingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidChangeTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionModeParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReloadIndexParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.jsonrpc.Endpoint;
import org.eclipse.lsp4j.jsonrpc.JsonRpcException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All requests to the server, including {@link #shutDown()}, are done thru {@link #post(ClangInteraction)}.
 *
 * NB: all reads/writes to {@link #myStateHolder} are guarded by {@link #myStateHolder} lock
 *
 * NB: Every request, being transferring from client to server or backward, performs various reads
 * from/writes to {@link #myRemoteWorkspace}. Care must be taken while parallel writing to it.
 */
public final class ClangServerAccessorImpl implements ClangServerAccessor {

  /**
   * Upper bound in milliseconds for waitForServer during recover: 60 000 (one minute) in unit-test
   * mode, 3 600 000 (one hour) otherwise.
   */
  private static final long CLANGD_STARTUP_TIMEOUT = ApplicationManager.getApplication().isUnitTestMode() ? 60 * 1000 : 60 * 60 * 1000;
  private static final Logger LOG = Logger.getInstance(ClangServerAccessorImpl.class.getName());

  @NotNull private final ClangDaemonContext myContext;
  /**
   * When true, post() runs each task on the calling thread under myRunSynchronouslyLock and the
   * executor is used only by stop().
   */
  private final boolean myRunSynchronously;
  /**
   * Fair lock, so synchronous callers run their tasks one at a time and roughly in the order they
   * arrived.
   */
  private final ReentrantLock myRunSynchronouslyLock = new ReentrantLock(true);
  @NotNull private final ClangRemoteWorkspace myRemoteWorkspace;
  /**
   * One worker thread, so queued tasks, including any restart done inside recover, never overlap
   * in asynchronous mode.
   */
  @NotNull private final ExecutorService myExecutorService;
  @NotNull private final StateHolder myStateHolder = new StateHolder();
  /**
   * Written only by handleFatalError; while non-null, recover() refuses to start another server,
   * and nothing in this class clears it.
   */
  @Nullable volatile private ClangdFatalError myLastFatalError = null;

  public ClangServerAccessorImpl(@NotNull final ClangDaemonContext context, final boolean runSynchronously) {
    myContext = context;
    myRemoteWorkspace = context.getRemoteWorkspace();
    myRunSynchronously = runSynchronously;
    // The executor thread name carries the context descriptor so the thread can be told apart when
    // several contexts run.
    myExecutorService = ConcurrencyUtil.newSingleThreadExecutor("CLang Server Accessor [" + context.getDescriptor() + "]");
  }

  @Override
  public boolean isRunningSynchronously() {
    return myRunSynchronously;
  }

  @Override
  @Nullable
  public ClangdFatalError getFatalError() {
    return myLastFatalError;
  }

  /**
   * Two paths: a server still being initialized is reset by moving Initializing to None, which
   * makes the pending waitForServer throw and discard the new session; otherwise a ShutDown
   * interaction is posted. The returned stop data exists before that task runs, so its future is
   * chained onto realStopData, which the task's action, skip, reject or a null post completes.
   */
  @NotNull
  @Override
  public ClangStopData shutDown() {
    // A server that is still initializing is just reset instead of being shut down
    ClangServerAccessorImpl.State whenPostedState = myStateHolder.get();
    // The compare-and-set fails if another thread changed the state after it was read; the code
    // then falls through to the posted path.
    if (whenPostedState.stage == ClangServerAccessorImpl.State.Stage.Initializing &&
        myStateHolder.next(whenPostedState, new ClangServerAccessorImpl.State(ClangServerAccessorImpl.State.Stage.None, null))) {
      return ClangStopData.EMPTY;
    }

    // Completed later, normally on the executor thread; complete() on an already completed future
    // is a no-op, so several completion paths can race here.
    CompletableFuture<ClangStopData> realStopData = new CompletableFuture<>();
    ClangStopData stopData =
      new ClangStopData(realStopData.thenCompose(sd -> sd.exitCode),
                        () -> {
                          // Kill only works once the posted task has produced real stop data;
                          // calling the kill runnable earlier does nothing.
                          ClangStopData sd = CidrConcurrentUtilsKt.getIfCompletedNormally(realStopData);
                          if (sd != null) {
                            sd.killRunnable.run();
                          }
                        });

    @NotNull ClangInteraction request = ClangInteraction.newInteraction("ShutDown")
      .action(server -> {
        // Read again at execution time, since the state may have changed between posting and
        // running.
        ClangServerAccessorImpl.State whenExecutedState = myStateHolder.get();
        if (whenExecutedState.isStopped()) {
          realStopData.complete(ClangStopData.EMPTY);
          return;
        }

        // killServer is false: shutdown and exit are sent, but the process is not force-stopped
        // here.
        realStopData.complete(Session.stopSession(whenExecutedState.session, false));
      })
      .onSkipped(() -> realStopData.complete(ClangStopData.EMPTY))
      .onRejected(() -> realStopData.complete(ClangStopData.EMPTY))
      .create();
    // Null means the accessor was already stopped or the executor rejected the task, so no action
    // will ever complete the future.
    if (post(request) == null) {
      realStopData.complete(ClangStopData.EMPTY);
    }
    return stopData;
  }

  /** Stops the whole service */
  @NotNull
  @Override
  public ClangStopData stop() {
    // Spins until the swap to Stopped succeeds, keeping the state it replaced; from then on post()
    // returns null and queued tasks see Stopped and reject their requests.
    ClangServerAccessorImpl.State state;
    do {
      state = myStateHolder.get();
    }
    while (!myStateHolder.next(state, new ClangServerAccessorImpl.State(ClangServerAccessorImpl.State.Stage.Stopped, null)));

    ClangServerAccessorImpl.Session session = state.session;

    // shutdown() lets already queued tasks run but accepts no new ones.
    myExecutorService.shutdown();
    // With no session there is nothing to stop; a restart in progress has a null session in its
    // Initializing state and discards its own new session when it sees Stopped.
    if (session == null) {
      return ClangStopData.EMPTY;
    }
    // Wait until all scheduled tasks are finished, so no `recover` will take place
    boolean terminated;
    try {
      // Waits at most 500 ms; a recovery that is still waiting for initialization will notice the
      // Stopped state on its next 500 ms poll.
      terminated = myExecutorService.awaitTermination(500, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException ex) {
      terminated = false;
    }

    if (!terminated) {
      LOG.warn("Failed to wait until all the tasks are terminated");
    }

    // killServer is false, so the process is asked to exit and the returned stop data can still
    // kill it.
    return Session.stopSession(session, false);
  }

  /**
   * A session reaches the state only after recover has seen its capabilities future completed, so
   * get() does not wait in practice; failure yields null.
   */
  @Override
  @Nullable
  public ServerCapabilities getCapabilities() {
    ClangServerAccessorImpl.Session session = myStateHolder.get().session;
    try {
      return session != null ? session.serverCapabilities.get() : null;
    }
    catch (InterruptedException | ExecutionException ex) {
      return null;
    }
  }

  @Override
  @Nullable
  public ServerConnection getServerConnection() {
    ClangServerAccessorImpl.Session session = myStateHolder.get().session;
    return session != null ? session.connection : null;
  }

  /**
   * The remote endpoint comes from the server side of the bound client/server endpoints.
   */
  @Override
  @Nullable
  public Endpoint getRemoteEndpoint() {
    ClangServerAccessorImpl.Session session = myStateHolder.get().session;
    if (session != null) {
      ClangClientServerProvider.ClientServerEndpoints endpoints = session.endpoints;
      return endpoints.getServer().getRemoteEndpoint();
    }
    return null;
  }

  /**
   *  @return Null if transporting a request to server was not even started. Future otherwise: true if request was actually sent to server; false if it was not
   */
  @Nullable
  @Override
  public CompletableFuture<Boolean> post(@NotNull final ClangInteraction request) {
    // No more processing if stopped already. This is done to
    // avoid adding to myExecutorService unwanted tasks.
    if (myStateHolder.get().isStopped()) return null;

    // The returned future completes with false when the task was skipped, rejected or threw, and
    // with true only after send returned; in synchronous mode it is already complete on return.
    ClangServerAccessorImpl.ServerTask task = new ClangServerAccessorImpl.ServerTask(request);
    if (myRunSynchronously) {
      myRunSynchronouslyLock.lock();
      try {
        task.run();
        return task.getFuture();
      }
      finally {
        myRunSynchronouslyLock.unlock();
      }
    }
    else {
      try {
        // Can throw once stop() has shut the executor down after the isStopped check above.
        myExecutorService.execute(task);
      }
      catch (RejectedExecutionException ex) {
        request.onRejected();
        return null;
      }
      return task.getFuture();
    }
  }

  /**
   * Stream-closed errors, which accompany a dead server, are logged as a one-line warning instead
   * of a full stack trace.
   */
  private static void logServerException(@Nullable final Throwable throwable) {
    if (throwable != null) {
      if (isCrashedServerException(throwable)) {
        LOG.warn("Looks like server has crashed: " + throwable.getMessage());
      }
      else {
        LOG.warn(throwable);
      }
    }
  }

  private static boolean isCrashedServerException(@NotNull final Throwable thr) {
    return JsonRpcException.indicatesStreamClosed(thr);
  }

  // Task which transfers the request to the server
  private final class ServerTask implements Runnable {
    /**
     * The interaction this task sends; it is notified through onRejected or onSkipped when it is
     * not sent.
     */
    @NotNull private final ClangInteraction myRequest;
    /**
     * Completed exactly once in run()'s finally block with whether the request reached the server.
     */
    @NotNull private final CompletableFuture<Boolean> myFuture = new CompletableFuture<>();

    private ServerTask(@NotNull final ClangInteraction request) {
      myRequest = request;
    }

    @NotNull
    private CompletableFuture<Boolean> getFuture() {
      return myFuture;
    }

    /**
     * Outcome order: a stopped accessor rejects the request, a missing session skips it, otherwise
     * it is sent; any throwable from lookup, recovery or sending is logged and rejects the
     * request.
     */
    @Override
    public void run() {
      boolean wasSent = false;
      try {
        AtomicBoolean wasStopped = new AtomicBoolean();
        Session session = getActiveSession(wasStopped);
        if (wasStopped.get()) {
          myRequest.onRejected();
          // getActiveSession returns null whenever it sets the stopped flag.
          assert (session == null) : "Why service was stopped, but there is a session?";
          ClangUtils.warnClangd(LOG, "Request '" + myRequest.getName() + "' was skipped because the server was stopped.");
          return;
        }
        if (session == null) {
          // Skipped requests receive the workspace so they can record that they were not sent.
          myRequest.onSkipped(myRemoteWorkspace);
          ClangUtils.warnClangd(LOG, "Request '" + myRequest.getName() + "' was skipped because the server is down. " +
                                     "Recovery for the request is " +
                                     (myRequest.requiresRecover() ? "required." : "not required.")
          );
          return;
        }
        runWithSession(session);
        // Set only when runWithSession returned normally, so an exception leaves the future at
        // false.
        wasSent = true;
      }
      catch (Throwable ex) {
        logServerException(ex);
        myRequest.onRejected();
      }
      finally {
        myFuture.complete(wasSent);
      }
    }

    /**
     * serverTaskStarted and serverTaskEnded each bump the monitor's task id, so an odd id means a
     * task is inside send; the finally keeps the id even when send throws.
     */
    private void runWithSession(@NotNull final Session session) {
      try {
        session.healthMonitor.serverTaskStarted();
        prepareForRequest(session);
        myRequest.send(session.endpoints.getServer(), myRemoteWorkspace);
      }
      finally {
        session.healthMonitor.serverTaskEnded();
      }
    }

    /**
     * Before reading an AST of a file the server has not parsed, sends a reparse built from the
     * recorded reparse params. Example: a recorded version of 0 leads to a reparse as version 1,
     * and on success VERSION becomes 1 and IS_PARSED true; any other version, or no recovery data,
     * sends nothing.
     */
    private void prepareForRequest(@NotNull final Session session) {
      if (myRequest instanceof ClangASTReadRequest) {
        String url = ((ClangASTReadRequest) myRequest).getAstFileUrl();
        // If current file is not parsed, just make a reparse before AST, even if file was not opened.
        if (!myRemoteWorkspace.isParsed(url)) {
          FileRecoveryData data = FileRecoveryData.create(url, myRemoteWorkspace);
          if (data != null) {
            // The version is read under the workspace's per-file access.
            int version = myRemoteWorkspace.apply(url, wf -> wf.getOrDefault(RemoteWorkspaceFile.VERSION));
            if (0 == version) {
              Map<WorkspaceFile.Key<?>, Object> recovered = new HashMap<>();
              recoverReparse(session, data, version + 1, recovered);
              applyRecovered(data.url, recovered);
            }
          }
        }
      }
    }

    /**
     * The stopped flag lets run() tell a stopped accessor from a server that is merely down;
     * without an active session only requests that require recovery, or any request in an indexer
     * context, restart the server.
     */
    @Nullable
    private Session getActiveSession(final AtomicBoolean wasStopped) {
      // NB: `myState` can be changed outside of executor service.
      State state = myStateHolder.get();

      wasStopped.set(false);

      if (state.isStopped()) {
        wasStopped.set(true);
        return null;
      }

      if (state.session != null && state.session.isActive()) {
        // The most trivial and expected case - connection is active
        return state.session;
      }

      // ==> I.e. no active session, just the state

      return myRequest.requiresRecover() || myContext.isIndexer()
             ? recover(state)
             : null;
    }

    /**
     * Returns a fully initialized, replayed and published session, or null. The Initializing state
     * acts as a claim: only the caller whose swap from oldState succeeds starts a server, and the
     * finally resets it to None unless it was replaced by Running or Stopped.
     */
    @Nullable
    private Session recover(@NotNull State oldState) {
      Session oldSession = oldState.session;
      assert oldSession == null || !oldSession.isActive();

      // Another restart already holds the Initializing claim, so no second server is started.
      if (oldState.stage == State.Stage.Initializing) return null;
      // We won't do anything more if the server already failed with a fatal error
      if (myLastFatalError != null) {
        return null;
      }
      // Switching to initialization succeeds only if nobody changed the state meanwhile
      State initState = new State(State.Stage.Initializing, null);
      // Fails when shutDown, stop or another restart changed the state after getActiveSession read
      // it.
      if (!myStateHolder.next(oldState, initState)) {
        return null;
      }

      Session newSession = null;
      try {
        // Kill the old session before starting a new one
        Session.stopSession(oldSession, true);

        // Null when the project has no base path; the finally then resets the state to None.
        newSession = Session.startSession(myContext);
        if (newSession == null) return null;

        try {
          // Besides timeout and fatal errors, this throws IllegalStateException if the state
          // leaves initState meanwhile, which the Throwable handler below turns into stopping the
          // new session.
          waitForServer(initState, newSession, CLANGD_STARTUP_TIMEOUT);
        }
        catch (FatalErrorException fatalError) {
          // Clang tools inside WSL may lack the executable permission
          if (!StringUtil.containsIgnoreCase(fatalError.getMessage(), "permission denied")) {
            throw fatalError;
          }
          // Only a project with a non-empty WSL id gets the retry, which happens once; a second
          // failure propagates to the handlers below.
          final @NotNull String wslMsId = ClangUtils.getCurrentWslMsId(myContext.getProject());
          if (wslMsId.isEmpty()) {
            throw fatalError;
          }
          Session.stopSession(newSession, true);
          ClangUtils.makeClangToolsExecutableInsideWSL(wslMsId);
          newSession = Session.startSession(myContext);
          if (newSession != null) {
            waitForServer(initState, newSession, CLANGD_STARTUP_TIMEOUT);
          }
        }

        // The retried start can also return null.
        if (newSession == null) return null;
        assert newSession.isInitialized();

        // Monitoring and the stop handler are attached before the workspace replay, so a server
        // that dies during replay is still noticed and reported.
        startHealthMonitor(newSession);
        attachStopHandler(newSession);
        update(newSession);

        // nextOrDie stops the new session itself when the swap fails, such as after stop() moved
        // the state to Stopped.
        if (!myStateHolder.nextOrDie(initState, new State(State.Stage.Running, newSession))) {
          ClangUtils.warnClangd(LOG, "Failed to swap sessions, most likely service was stopped earlier");
          return null;
        }
        else {
          reportServerRunning(newSession);
        }
        return newSession;
      }
      catch (TimeoutException ex) {
        // A timeout records no fatal error, so a later request may try again.
        Session.stopSession(newSession, true);
        LOG.warn("Clangd server restarts too slow", ex);
      }
      catch (Throwable thr) {
        Session.stopSession(newSession, true);
        // Fatal errors are recorded and reported by handleFatalError; any other failure is only
        // logged.
        if (!handleFatalError(thr)) {
          LOG.warn("Failed to restart server", thr);
        }
      }
      finally {
        // After a successful swap to Running this compare-and-set fails and leaves Running in
        // place.
        myStateHolder.next(initState, new State(State.Stage.None, null));
      }
      return null;
    }

    /**
     * Returns true for a FatalErrorException thrown directly or as a direct cause. The user is
     * notified and the error logged only when its kind differs from the last recorded one, so a
     * repeated kind stays silent.
     */
    private boolean handleFatalError(@NotNull Throwable thr) {
      FatalErrorException ex = FatalErrorException.dynCast(thr);
      if (ex == null) return false;
      if (ex.getFatalError() != myLastFatalError) {
        myLastFatalError = ex.getFatalError();

        // Notify the user only once per distinct fatal error
        if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
          // Runs later on the application thread and checks again that the context was not stopped
          // by then.
          ApplicationManager.getApplication().invokeLater(() -> {
            if (!myContext.isStopped()) {
              Notifications.Bus.notify(new ClangDaemonNotification(ex.getMessage()), myContext.getProject());
            }
          });
        }
        LOG.warn("Failed to restart server", thr);
      }
      return true;
    }

    /**
     * Polls in 500 ms slices so a state change or the timeout is noticed between polls; with the
     * one-hour timeout that is up to about 7 200 polls. Exceptional completion becomes
     * FailedToInitialize, and completion with a null value fails after the loop.
     */
    private void waitForServer(@NotNull final State initState,
                               @NotNull final Session session,
                               final long timeoutMs) throws TimeoutException, FatalErrorException {
      assert initState.stage == State.Stage.Initializing;
      final long start = System.currentTimeMillis();
      CompletableFuture<ServerCapabilities> initFuture = session.serverCapabilities;
      while (!initFuture.isDone()) {
        try {
          // Completion with an exception surfaces here as an ExecutionException, which the
          // Throwable clause reports as fatal.
          initFuture.get(500, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException | InterruptedException ignored) {
        }
        catch (Throwable thr) {
          throw new FatalErrorException(ClangdFatalError.FailedToInitialize, "Failed to initialize server: " + thr.getMessage());
        }
        // Identity check: shutDown or stop replace the state object, which aborts the wait.
        if (myStateHolder.get() != initState) {
          throw new IllegalStateException("Probably the clangd server was stopped before it is initialized");
        }
        if (System.currentTimeMillis() - start > timeoutMs) {
          throw new TimeoutException("Waiting for clangd server to start up takes more than " + timeoutMs + "ms.");
        }
      }
      if (!session.isInitialized()) {
        // stopSession or a null initialize result completes capabilities with null; getNow gives
        // the fallback text when early errors were not collected yet.
        String errorsMsg = session.earlyErrors.getNow("capabilities are null");
        throw new FatalErrorException(ClangdFatalError.FailedToInitialize, "Failed to initialize server: " + errorsMsg);
      }
    }

    /**
     * Monitoring is skipped when the registry key is off or the project carries the disable marker
     * in its user data.
     */
    private void startHealthMonitor(@NotNull Session session) {
      if (!Registry.is("clion.clang.clangd.healthmonitor")) return;
      if (myContext.getProject().getUserData(ClangDaemonContext.DISABLE_HEALTH_MONITOR) != null) return;

      // The kill callback grabs the native stack of the hung server before killing it, and killing
      // it then runs the stop handler.
      session.healthMonitor.startMonitoring(() -> {
        @NonNls String message = "HealthMonitor: deadlock in clangd? Had to kill and restart the server.";
        final String stacktrace = ClangLanguageServiceUtils.getNativeStacktrace(session.connection);
        message += "\nStacktrace:\n" + stacktrace;
        session.connection.kill();
        LOG.error(message);
      });
    }

    /**
     * Runs when the connection's stop future completes normally. A stop is a crash when the
     * context is still running and stopSession never sent shutdown and exit; the crash handler
     * and, later, listeners are told which of the two happened.
     */
    private void attachStopHandler(@NotNull Session session) {
      session.connection.getStopFuture().thenAccept(value -> {
        // Pending parses are completed first, since the server that would answer them is gone.
        myContext.getLocalWorkspace().completePendingParses();

        boolean isThisCrash = !myContext.isStopped() && !session.isShutDown();
        boolean isThisShutDown = !myContext.isStopped() && session.isShutDown();

        ClangCrashHandler guard = myContext.getCrashHandler();
        if (isThisCrash) guard.onServerFailure();
        else guard.onServerStop();

        // Stops the periodic check so it cannot fire against the dead connection.
        session.healthMonitor.stopMonitoring();

        // Remove generated preambles
        myContext.getTelemetry().getPreambleTelemetry().cleanupPreambleFilesAsync();

        // Do not notify stopped contexts
        if (!myContext.isStopped()) {
          // Listener notification goes through the IDE facade and checks canPublishMessage again
          // when it runs.
          myContext.getIdeFacade().sendMessageLater(() -> {
            if (myContext.canPublishMessage()) {
              if (isThisCrash) {
                myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onServerFailure();
              }
              else if (isThisShutDown) {
                myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onServerShutDown();
              }
            }
          });
        }
      });
    }

    /**
     * Announced only after the state swap to Running succeeded.
     */
    private void reportServerRunning(@NotNull Session session) {
      myContext.getIdeFacade().sendMessageLater(() -> {
        if (myContext.canPublishMessage()) {
          myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onServerRunning();
        }
      });
    }

    /**
     * Snapshots workspace-wide values before clear() erases them, collects recovery data for each
     * registered file with a non-negative version, then replays: files first, then index, graph,
     * CDB, module mapping and the indexer's pause flag. Each file restarts at version 0.
     */
    private void update(@NotNull Session newSession) {
      final List<String> remoteUrls = myRemoteWorkspace.getRegisteredUrls();
      final List<FileRecoveryData> toProcess = new ArrayList<>(remoteUrls.size());
      String indexUri = myRemoteWorkspace.getLoadedIndexParams();
      String graphUri = myRemoteWorkspace.getLoadedGraphUri();
      ClionSetCDBParams cdb = myRemoteWorkspace.getCDB();
      CLionModuleMappingParams cpp20ModuleMapping = myRemoteWorkspace.getCpp20ModuleMapping();
      boolean isPaused = myRemoteWorkspace.isPaused();
      myRemoteWorkspace.modify(remoteUrls, (mapOfFiles) -> {
        for (RemoteWorkspaceFile wf : mapOfFiles.values()) {
          final FileRecoveryData recoveryData = FileRecoveryData.create(wf);
          if (recoveryData != null) {
            toProcess.add(recoveryData);
          }
          else {
            ClangUtils.traceClangd(LOG, "File " + wf.getUrl() + " will not be recovered because it has no remote version.");
          }
        }
        myRemoteWorkspace.clear(); // This will clear CDB, CDB params etc, which will be recovered.
      });

      // So opened files go last
      toProcess.sort(Comparator.comparingInt(recoveryData -> recoveryData.isOpened ? 1 : 0));

      for (FileRecoveryData data : toProcess) {
        Map<WorkspaceFile.Key<?>, Object> recovered = new HashMap<>();

        // An opened file is reopened with its recorded content; a closed saved file sends nothing
        // and only gets its compilation command back.
        if (data.isOpened) {
          recoverOpen(newSession, data, 0, recovered);
        }
        else {
          if (!data.wasSaved) {
            // Unsaved content of a closed file is sent as a change
            recoverChange(newSession, data, 0, recovered);
          }
        }
        // Runs after the open or change step, so the recorded reparse params go back unchanged.
        recoverCompilationCommand(data, recovered);
        // Keys are written only for steps that succeeded; a failed send leaves the file with
        // whatever clear() left.
        applyRecovered(data.url, recovered);
      }

      // Then, indices and graph...
      if (indexUri != null) {
        recoverIndex(newSession, indexUri);
      }

      if (graphUri != null) {
        recoverGraph(newSession, graphUri);
      }

      if (cdb != null) {
        recoverCDB(newSession, cdb);
      }

      if (cpp20ModuleMapping != null) {
        recoverCpp20ModuleMapping(newSession, cpp20ModuleMapping);
      }

      // Only an indexer context replays the pause flag.
      if (myContext.isIndexer()) {
        recoverIsPaused(newSession, isPaused);
      }
    }

    /**
     * Applies every recovered key in one modify call; an empty map writes nothing. The unchecked
     * cast holds because each recover method pairs a key with a value of its type.
     */
    private void applyRecovered(@NotNull String url, @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      if (!recovered.isEmpty()) {
        myRemoteWorkspace.modify(url, wf -> {
          for (Map.Entry<WorkspaceFile.Key<?>, Object> recoveredEntry : recovered.entrySet()) {
            //noinspection unchecked
            wf.put((WorkspaceFile.Key<Object>)recoveredEntry.getKey(), recoveredEntry.getValue());
          }
        });
      }
    }

    /**
     * Sends didOpen with customVersion, content and saved flag, and records IS_OPENED, VERSION,
     * OP_CLASS, CONTENT and IS_SAVED only when the send reports success.
     */
    private void recoverOpen(@NotNull Session session,
                             @NotNull FileRecoveryData data,
                             final int customVersion,
                             @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      assert customVersion >= 0 : "Recovery is not reliable";
      assert data.fileContent != null : "No content in opened file?";
      ClangOpenNotification.OpenData openRequestData = ClangOpenNotification.doPrepare(myContext, data.url, customVersion, data.fileContent, data.wasSaved);
      if (ClangOpenNotification.doSend(session.endpoints.getServer(), openRequestData)) {
        recovered.put(RemoteWorkspaceFile.IS_OPENED, true);
        recovered.put(RemoteWorkspaceFile.VERSION, customVersion);
        recovered.put(RemoteWorkspaceFile.OP_CLASS, ClangOpenNotification.class);
        recovered.put(RemoteWorkspaceFile.CONTENT, data.fileContent);
        recovered.put(RemoteWorkspaceFile.IS_SAVED, data.wasSaved);
      }
    }

    /**
     * Resends the recorded reparse params under customVersion; nothing is sent when no params were
     * recorded or the guard refuses the url. On success the new params are recorded with IS_PARSED
     * true.
     */
    private void recoverReparse(@NotNull Session session,
                                @NotNull FileRecoveryData data,
                                final int customVersion,
                                @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      assert (customVersion >= 0);
      if (data.cc == null) {
        return;
      }
      if (!ClangRequestsHelper.isAllowedByGuard(myContext, data.url)) {
        return;
      }
      // The recorded want-diagnostics value is expected to map back to a known enum constant.
      ClionWantDiagnostics wantDiagnostics = ClionWantDiagnostics.fromValue(data.cc.getWantDiagnostics());
      assert (wantDiagnostics != null);

      ClionReparseTextDocumentParams newCC = new ClionReparseTextDocumentParams(
          new VersionedTextDocumentIdentifier(data.cc.getTextDocument().getUri(), customVersion),
          data.cc.getCompilationCommand(),
          data.cc.getClangTidyOptions(),
          data.cc.getUnusedIncludesInspectionMode(),
          data.cc.getClazyOptions(),
          wantDiagnostics,
          data.cc.getDFAOptions(),
          data.cc.getGlobalCompletionCacheParams(),
          data.cc.getPreambleVersion()
        );

      ClangReparseNotification.ReparseData reparseData = new ClangReparseNotification.ReparseData(myContext, data.url, newCC);
      if (ClangReparseNotification.doSend(session.endpoints.getServer(), reparseData)) {
        recovered.put(RemoteWorkspaceFile.VERSION, customVersion);
        recovered.put(RemoteWorkspaceFile.OP_CLASS, ClangReparseNotification.class);
        recovered.put(RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND, newCC);
        recovered.put(RemoteWorkspaceFile.IS_PARSED, true);
      }
    }

    /**
     * Sends the whole content as one change event with no range, which LSP treats as replacing the
     * full document; the file is then recorded as unsaved.
     */
    private void recoverChange(@NotNull Session session,
                               @NotNull FileRecoveryData data,
                               final int customVersion,
                               @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      assert customVersion >= 0 : "Recovery is not reliable!";
      assert data.fileContent != null;
      VersionedTextDocumentIdentifier versionedDocId = new VersionedTextDocumentIdentifier();
      versionedDocId.setUri(myContext.getUrlConverter().toUriFromUrl(data.url));
      versionedDocId.setVersion(customVersion);
      TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
      changeEvent.setText(data.fileContent);
      boolean success = ClangChangeNotification.doSend(
        session.endpoints.getServer(), new ClionDidChangeTextDocumentParams(versionedDocId, Collections.singletonList(changeEvent), false, customVersion));
      if (success) {
        recovered.put(RemoteWorkspaceFile.VERSION, customVersion);
        recovered.put(RemoteWorkspaceFile.OP_CLASS, ClangChangeNotification.class);
        recovered.put(RemoteWorkspaceFile.CONTENT, data.fileContent);
        recovered.put(RemoteWorkspaceFile.IS_SAVED, false);
      }
    }

    /**
     * Restores the compilation command recorded before clear(), when there was one.
     */
    private void recoverCompilationCommand(@NotNull FileRecoveryData data,
                                           @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      if (data.cc != null) {
        recovered.put(RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND, data.cc);
      }
    }

    /**
     * Reloads the index stored at indexUri, passing an empty list.
     */
    private void recoverIndex(@NotNull Session session, @NotNull String indexUri) {
      TextDocumentIdentifier id = new TextDocumentIdentifier(indexUri);
      ClionReloadIndexParams params = new ClionReloadIndexParams(Collections.emptyList(), id);
      new ClangReloadIndexNotification(params).send(session.endpoints.getServer(), myRemoteWorkspace);
    }

    private void recoverGraph(@NotNull Session session, @NotNull String graphUri) {
      new ClangReloadGraphNotification(new TextDocumentIdentifier(graphUri)).send(session.endpoints.getServer(), myRemoteWorkspace);
    }

    private void recoverCDB(@NotNull Session session, @NotNull ClionSetCDBParams params) {
      new ClangSetCDBNotification(params).sendNotification(session.endpoints.getServer(), myRemoteWorkspace);
    }

    /**
     * Sent straight to the server, then recorded in the workspace again so a later restart can
     * replay it.
     */
    private void recoverCpp20ModuleMapping(@NotNull Session session, @NotNull CLionModuleMappingParams params) {
      session.endpoints.getServer().clionModuleMappingsChanged(params);
      myRemoteWorkspace.setCpp20ModuleMapping(params);
    }

    /**
     * An unpaused indexer needs no command, so only the paused case is replayed.
     */
    private void recoverIsPaused(@NotNull Session session, boolean isPaused) {
      if (isPaused) {
        session.endpoints.getServer().clionIndexerCommand(new ClionIndexerCommandParams("pause", ""));
        myRemoteWorkspace.setPaused(true);
      }
    }
  }

  // WARNING!!! If you add something here, make sure you use it in recover() for newly created files
  private static final class FileRecoveryData {
    /**
     * Url of the workspace file this data was captured from.
     */
    @NotNull public final String url;
    /**
     * Recorded version; create() returns null for a negative one, so such files are not replayed.
     */
    public final int version;
    /**
     * True when the file was open on the server; update() then reopens it.
     */
    public final boolean isOpened;
    /**
     * Last content sent; recoverOpen and recoverChange assert it is non-null.
     */
    @Nullable public final String fileContent;
    /**
     * Recorded reparse params, null when the file was never reparsed.
     */
    @Nullable public final ClionReparseTextDocumentParams cc;
    /**
     * Whether the recorded content matched the saved file; a closed saved file gets no change
     * sent.
     */
    public final boolean wasSaved;

    private FileRecoveryData(@NotNull final String url,
                             final int version,
                             final boolean isOpened,
                             @Nullable final String fileContent,
                             @Nullable final ClionReparseTextDocumentParams cc,
                             final boolean wasSaved) {
      this.url = url;
      this.version = version;
      this.isOpened = isOpened;
      this.fileContent = fileContent;
      this.cc = cc;
      this.wasSaved = wasSaved;
    }

    /**
     * Reads the file under the workspace's per-url access; null when create(wf) rejects it.
     */
    @Nullable
    static FileRecoveryData create(@NotNull String url, @NotNull ClangRemoteWorkspace ws) {
      return ws.apply(url, wf -> create(wf));
    }

    /**
     * Copies the fields update() and prepareForRequest need; null for a negative VERSION.
     */
    @Nullable
    static FileRecoveryData create(@NotNull RemoteWorkspaceFile wf) {
      final int version = wf.getOrDefault(RemoteWorkspaceFile.VERSION);
      if (version < 0) {
        return null;
      }
      final boolean isOpened = wf.getOrDefault(RemoteWorkspaceFile.IS_OPENED);
      final String fileContent = wf.getOrDefault(RemoteWorkspaceFile.CONTENT);
      final ClionReparseTextDocumentParams cc = wf.getReparseParams();
      final boolean isSaved = wf.getOrDefault(RemoteWorkspaceFile.IS_SAVED);
      return new FileRecoveryData(wf.getUrl(), version, isOpened, fileContent, cc, isSaved);
    }
  }

  /**
   * Immutable; StateHolder compares by identity, so every transition needs a new State even when
   * stage and session are equal.
   */
  private static final class State {
    /**
     * None: no server or one that is down; Initializing: a restart holds the claim with a null
     * session; Running: the session is published; Stopped: terminal, nothing in this class leaves
     * it.
     */
    enum Stage {
      None,
      Initializing,
      Running,
      Stopped
    }
    public final Stage stage;
    @Nullable
    public final Session session;

    private State(Stage stage, @Nullable Session session) {
      this.stage = stage;
      this.session = session;
    }

    private boolean isStopped() {
      return stage == Stage.Stopped;
    }
  }

  /**
   * Every read and swap of the current state goes through these synchronized methods.
   */
  private static class StateHolder {
    @NotNull
    private State myState = new State(State.Stage.None, null);

    @NotNull
    private synchronized State get() {
      return myState;
    }

    // Switches to `next` only if the current state is exactly `expected`
    private synchronized boolean next(@NotNull State expected, @NotNull State next) {
      // Identity, not equality, decides whether the caller's view is still current.
      if (expected == myState) {
        myState = next;
        return true;
      }
      return false;
    }

    /**
     * On failure the session carried by next is stopped with its process, so a started server is
     * not left outside the state.
     */
    private synchronized boolean nextOrDie(@NotNull State expected, @NotNull State next) {
      if (!next(expected, next)) {
        Session.stopSession(next.session, true);
        return false;
      }
      return true;
    }
  }

  /**
   * One server process with its connection, bound endpoints, initialization futures and health
   * monitor; stopSession runs its body once per session.
   */
  private static final class Session {
    @NotNull
    final ServerConnection connection;
    @NotNull
    final ClangClientServerProvider.ClientServerEndpoints endpoints;
    /**
     * Filled from the initialize result; null when the result was null.
     */
    @NotNull
    final CompletableFuture<ExtendedServerInfo> serverInfo = new CompletableFuture<>();
    /**
     * Completed by the initialize chain, or with null by stopSession so waiters wake up.
     */
    @NotNull
    final CompletableFuture<ServerCapabilities> serverCapabilities = new CompletableFuture<>();
    @NotNull
    final HealthMonitor healthMonitor;
    /** Errors reported by the server during startup */
    @NotNull
    final CompletableFuture<String> earlyErrors = new CompletableFuture<>();
    /**
     * Flipped once by stopSession; later calls only return stop data.
     */
    @NotNull
    private final AtomicBoolean myIsStopped = new AtomicBoolean(false);
    /**
     * True only after shutdown and exit were sent without throwing; the stop handler uses it to
     * tell a requested stop from a crash.
     */
    private volatile boolean myIsShutDown;

    private Session(@NotNull ServerConnection connection,
                    @NotNull ClangClientServerProvider.ClientServerEndpoints endpoints,
                    @NotNull HealthMonitor healthMonitor) {
      this.connection = connection;
      this.endpoints = endpoints;
      this.healthMonitor = healthMonitor;
    }

    /**
     * False while pending, after an exceptional completion, or when the capabilities are null.
     */
    boolean isInitialized() {
      try {
        // NB: serverCapabilities.isDone() guarantees that serverCapabilities.get() won't block
        return serverCapabilities.isDone() &&
               !serverCapabilities.isCompletedExceptionally() &&
               // If init finished, but get() returned null for some reason, this is also a problem
               (serverCapabilities.get() != null);
      }
      catch (InterruptedException | ExecutionException ex) {
        return false;
      }
    }

    boolean isActive() {
      return connection.isActive();
    }

    boolean isShutDown() {
      return myIsShutDown;
    }

    /**
     * Creates the connection, binds endpoints whose loggers feed the health monitor and collect
     * early errors, then sends initialize without waiting; the returned session's futures complete
     * later. Connection or binding failures throw FatalErrorException; a project without base path
     * returns null.
     */
    @Nullable
    static Session startSession(@NotNull ClangDaemonContext context) throws FatalErrorException {
      Either<ServerConnection, ClangdFatalError> connOrError = context.getConnectionProvider().create(context);
      if (connOrError.isRight()) {
        throw new FatalErrorException(connOrError.getRight(), "Failed to create connection: " + connOrError.getRight().name());
      }

      ServerConnection connection = connOrError.getLeft();
      HealthMonitor healthMonitor = new HealthMonitor(context.getCrashHandler());
      EarlyErrorsListener earlyErrorsListener = new EarlyErrorsListener();
      ClangClientServerProvider.ClientServerEndpoints endpoints = context.getClientServerProvider().bind(
        context,
        connection,
        new ConnectionErrorsLogger(context.getDescriptor(), connection, healthMonitor, context.getMessagesFilter(), earlyErrorsListener),
        new ConnectionOutgoingLogger(context, healthMonitor),
        new ConnectionIncomingLogger(context, healthMonitor)
      );
      if (endpoints == null) {
        // The connection is stopped before throwing, since no session exists yet to own it.
        connection.stop();
        String errors = earlyErrorsListener.takeErrors();
        throw new FatalErrorException(ClangdFatalError.FailedToInitialize, "Failed to bind client and server to a process: " + errors);
      }

      Session session = new Session(connection, endpoints, healthMonitor);
      InitializeParams initParams = createInitParams(context);
      if (initParams == null) {
        ClangUtils.warnClangd(LOG, "Project is already disposed or doesn't have base directory.");
        // Called only to switch the listener off; the text is dropped.
        earlyErrorsListener.takeErrors();
        Session.stopSession(session, true);
        return null;
      }

      try {
        endpoints.getServer()
          .initialize(initParams)
          .thenCompose(res -> onInitializeResult(context, endpoints, res))
          .whenComplete((res, ex) -> {
            // earlyErrors is completed before capabilities, so waitForServer sees the collected
            // text once capabilities are done.
            session.earlyErrors.complete(earlyErrorsListener.takeErrors());
            if (ex != null) {
              session.serverInfo.completeExceptionally(ex);
              session.serverCapabilities.completeExceptionally(ex);
            }
            else {
              session.serverInfo.complete(res != null ? new ExtendedServerInfo(res.getServerInfo()) : null);
              session.serverCapabilities.complete(res != null ? res.getCapabilities() : null);
            }
          });
        return session;
      }
      catch (Throwable throwable) {
        // A send failure carries the errors gathered so far in its message.
        String errors = earlyErrorsListener.takeErrors();
        session.earlyErrors.complete(errors);
        Session.stopSession(session, true);
        throw new FatalErrorException(ClangdFatalError.FailedToInitialize, "Exception during startup: " + errors, throwable);
      }
    }

    /**
     * Second and later calls skip the body and return stop data for the same connection. Otherwise
     * it wakes initialization waiters, sends shutdown then exit to an active server, stops the
     * process if that throws, disposes the endpoints, and stops the process too when killServer is
     * true.
     */
    @NotNull
    static ClangStopData stopSession(final @Nullable Session session, final boolean killServer) {
      if (session == null) return ClangStopData.EMPTY;
      if (!session.myIsStopped.compareAndSet(false, true)) { // NB: guard against several calls
        return new ClangStopData(session.connection.getStopFuture(), () -> session.connection.kill());
      }
      // releasing all who could wait for the initialization to avoid indefinite waiting
      session.serverCapabilities.complete(null);
      session.earlyErrors.complete(null);
      if (session.connection.isActive()) {
        try {
          session.endpoints.getServer().shutdown();
          session.endpoints.getServer().exit();
          session.myIsShutDown = true;
        }
        catch (Throwable thr) {
          session.connection.stop();
          LOG.warn(thr);
        }
      }
      session.healthMonitor.stopMonitoring();
      Disposer.dispose(session.endpoints);
      if (killServer) session.connection.stop();
      return new ClangStopData(session.connection.getStopFuture(), () -> session.connection.kill());
    }

    /**
     * A null result passes through; a wrong daemon version becomes an exceptional future;
     * otherwise the result passes on only after the server answers the indexer-mode or CLion-mode
     * request.
     */
    @NotNull
    private static CompletableFuture<InitializeResult> onInitializeResult(@NotNull ClangDaemonContext context,
                                                                          @NotNull ClangClientServerProvider.ClientServerEndpoints endpoints,
                                                                          @Nullable InitializeResult res) {
      if (res == null) return CompletableFuture.completedFuture(null);
      Object experimental = res.getCapabilities().getExperimental();
      FatalErrorException error = checkDaemonVersion(context, experimental);
      if (error != null) {
        CompletableFuture<InitializeResult> failedResult = new CompletableFuture<>();
        failedResult.completeExceptionally(error);
        return failedResult;
      }
      // The modules path is converted to clangd's path form before being sent in either mode.
      String modulesPath = context.getUrlConverter().path2ClangdPath(new File(context.getClangdModulesPath()), false);
      if (context.isIndexer()) {
        final ClangdSettings settings = ClangdSettings.getInstance(context.getProject());
        boolean skipBodies = settings.getIndexerSkipBodies();
        boolean skipImplicitInstantiations = settings.getIndexerSkipImplicitInstantiations();
        int modulesCacheMb = settings.getIndexerModulesCacheMb();
        int indexingThreadsNum = settings.getIndexingThreadsNum();
        boolean restrictUpdatingThreads = settings.getIndexerRestrictUpdatingThreads();
        boolean showDebugMessages = settings.getIndexerShowDebugMessages();
        boolean useModules = settings.getIndexerUseModules();
        ClionIndexerParams clionIndexerParams = new ClionIndexerParams(modulesPath, skipBodies, skipImplicitInstantiations,
                                                                       modulesCacheMb, indexingThreadsNum, restrictUpdatingThreads,
                                                                       showDebugMessages, useModules);
        // Indexer settings are read from project settings at the moment the server starts.
        return endpoints.getServer().clionIndexerMode(clionIndexerParams).thenApply(any -> res);
      }
      else {
        ClionModeParams clionModeParams = new ClionModeParams(modulesPath, true);
        return endpoints.getServer().clionModeOn(clionModeParams).thenApply(any -> res);
      }
    }

    /**
     * No version in the experimental capabilities gives NotACLionClangd and a different one gives
     * MismatchedVersion. The message gains a hint about a custom clangd or a developer notice,
     * joined with HTML breaks for display in the notification.
     */
    @Nullable
    private static FatalErrorException checkDaemonVersion(@NotNull ClangDaemonContext context, @Nullable Object experimental) {
      ClangdFatalError error = null;
      String errorMessage = null;
      Integer daemonVersion = getDaemonVersion(experimental);
      if (daemonVersion == null) {
        errorMessage = "Cannot get clion-clangd version. Is this a clion-clangd?";
        error = ClangdFatalError.NotACLionClangd;
      }
      else if (daemonVersion != context.getCLionDaemonVersion()) {
        errorMessage = "Version of clion-clangd is " + daemonVersion + ", but expected version is " + context.getCLionDaemonVersion();
        error = ClangdFatalError.MismatchedVersion;
      }
      if (error != null) {
        assert errorMessage != null;
        if (context.isCustomClangdUsed()) {
          String customClangdMessage = "You are using custom clangd, check option \"CLANGD_PATH\". Did you forget to update it?";
          if (PluginManagerCore.isRunningFromSources()) {
            errorMessage += "<br><br>DEVELOPER NOTICE:<br>" + customClangdMessage;
          } else {
            errorMessage += "<br>" + customClangdMessage;
          }
        } else if (PluginManagerCore.isRunningFromSources()) {
          errorMessage += "<br><br>DEVELOPER NOTICE:<br>Probably you need to execute `DownloadCLionDependencies` run configuration.";
        }
      }
      return error != null ? new FatalErrorException(error, errorMessage) : null;
    }

    /**
     * The experimental object can arrive as a Gson JsonObject or as a Map, so the clionDaemon key
     * is read from either; anything else yields null.
     */
    @Nullable
    private static Integer getDaemonVersion(@Nullable Object experimental) {
      if (experimental instanceof JsonObject) {
        Object daemonVersion = ((JsonObject) experimental).get("clionDaemon");
        if (daemonVersion instanceof JsonPrimitive) {
          return ((JsonPrimitive) daemonVersion).getAsInt();
        }
      }
      else if (experimental instanceof Map) {
        Object daemonVersion = ((Map)experimental).get("clionDaemon");
        if (daemonVersion instanceof Number) {
          return ((Number) daemonVersion).intValue();
        }
      }
      return null;
    }

    /**
     * Null when the project has no base path. Sends the IDE process id, the base directory as
     * root, every symbol and completion item kind, snippet-capable completion items, edits near
     * the cursor, and save notifications without will-save; on-type formatting is left unset.
     */
    @Nullable
    private static InitializeParams createInitParams(@NotNull ClangDaemonContext context) {
      final String baseDirPath = context.getProject().getBasePath();
      if (baseDirPath == null) {
        return null;
      }

      final InitializeParams initParams = new InitializeParams();
      initParams.setProcessId(Integer.parseInt(OSProcessUtil.getApplicationPid()));
      initParams.setRootUri(context.getUrlConverter().toUri(new File(baseDirPath), false));

      final WorkspaceClientCapabilities workspaceClientCapabilities = new WorkspaceClientCapabilities();
      workspaceClientCapabilities.setApplyEdit(true);
      workspaceClientCapabilities.setExecuteCommand(new ExecuteCommandCapabilities(true));
      List<SymbolKind> symbolKinds = new ArrayList<>();
      Collections.addAll(symbolKinds, SymbolKind.values());
      final SymbolKindCapabilities symbolKindCapabilities = new SymbolKindCapabilities(symbolKinds);
      workspaceClientCapabilities.setSymbol(new SymbolCapabilities(symbolKindCapabilities));

      final TextDocumentClientCapabilities textDocumentClientCapabilities = new TextDocumentClientCapabilities();
      textDocumentClientCapabilities.setCodeAction(new CodeActionCapabilities());
      textDocumentClientCapabilities.setCodeLens(new CodeLensCapabilities());
      List<CompletionItemKind> allKinds = new ArrayList<>();
      Collections.addAll(allKinds, CompletionItemKind.values());
      CLionCompletionCapabilities completion = new CLionCompletionCapabilities(new CompletionItemKindCapabilities(allKinds));
      completion.setCompletionItem(new CompletionItemCapabilities(true));
      completion.setEditsNearCursor(true);
      textDocumentClientCapabilities.setCompletion(completion);
      textDocumentClientCapabilities.setDefinition(new DefinitionCapabilities());
      textDocumentClientCapabilities.setDocumentHighlight(new DocumentHighlightCapabilities());
      textDocumentClientCapabilities.setDocumentLink(new DocumentLinkCapabilities());
      textDocumentClientCapabilities.setDocumentSymbol(new DocumentSymbolCapabilities());
      textDocumentClientCapabilities.setFormatting(new FormattingCapabilities());
      textDocumentClientCapabilities.setHover(new HoverCapabilities());
      textDocumentClientCapabilities.setOnTypeFormatting(null);
      textDocumentClientCapabilities.setRangeFormatting(new RangeFormattingCapabilities());
      textDocumentClientCapabilities.setReferences(new ReferencesCapabilities());
      textDocumentClientCapabilities.setRename(new RenameCapabilities());
      textDocumentClientCapabilities.setSignatureHelp(new SignatureHelpCapabilities());
      textDocumentClientCapabilities.setSynchronization(new SynchronizationCapabilities(false, false, true));

      initParams.setCapabilities(new ClientCapabilities(workspaceClientCapabilities, textDocumentClientCapabilities, null));
      return initParams;
    }

    /**
     * Collects non-empty error-stream lines from the server until takeErrors is called.
     */
    private static class EarlyErrorsListener implements Consumer<String> {
      private volatile boolean myIsActive = true;
      @NotNull
      private final StringBuffer myErrors = new StringBuffer();
      private int myCounter = 0;

      @Override
      public void accept(String s) {
        if (myIsActive) {
          myErrors.append(s).append('\n');
          // The counter goes past 1024 on the 1025th line, which is still kept before collection
          // stops.
          if (++myCounter > 1024) {
            myIsActive = false;
            LOG.error("Failed to cancel EarlyErrorsListener?");
          }
        }
      }

      /**
       * Switches collection off and returns the text; later calls return the same text again.
       */
      String takeErrors() {
        myIsActive = false;
        return myErrors.toString();
      }
    }
  }

  /**
   * Decides every 45 s whether the server is stuck: pending interactions at this and the previous
   * check, no traffic since the previous check, a task inside send, and the same task id as last
   * time. Example: a check sees pending work and id 7 and resets the counter; if 45 s later work
   * is still pending, the counter is 0 and the id is still 7, the kill callback runs.
   */
  private static class HealthMonitor {
    private static final long CHECK_INTERVAL_MS = 45 * 1000;

    @NotNull private final ClangCrashHandler myGuard;
    /**
     * Counts traffic in both directions between checks; reset on each check that does not kill.
     */
    @NotNull private final AtomicInteger myInteractionsCounter = new AtomicInteger(0);
    /**
     * Bumped at task start and end, so an odd value means a task is in flight.
     */
    @NotNull private final AtomicInteger myServerTaskId = new AtomicInteger(0);
    /**
     * Value seen at the previous check, so work must be pending over a full interval.
     */
    private volatile boolean myWerePendingInteractions;
    /**
     * Task id seen at the previous check; an equal id means the same task has been in flight since
     * then.
     */
    private volatile int myLastServerTaskId;
    @Nullable private volatile Runnable myKillCallback;
    @Nullable private volatile ScheduledFuture<?> myCancelFuture;


    HealthMonitor(@NotNull ClangCrashHandler guard) {
      myGuard = guard;
    }

    void serverTaskStarted() {
      myServerTaskId.incrementAndGet();
    }

    void serverTaskEnded() {
      myServerTaskId.incrementAndGet();
    }

    void notifyOutgoing() {
      myInteractionsCounter.incrementAndGet();
    }

    void notifyIncoming() {
      myInteractionsCounter.incrementAndGet();
    }

    void checkHealth() {
      int serverTaskId = myServerTaskId.get();
      boolean isServerTaskInFlight = serverTaskId % 2 != 0;
      boolean hasPendingInteractions = myGuard.hasPendingInteractions();
      if (myWerePendingInteractions &&
          hasPendingInteractions &&
          myInteractionsCounter.get() == 0 &&
          isServerTaskInFlight &&
          serverTaskId == myLastServerTaskId) {
        // Dead!
        Runnable killCallback = myKillCallback;
        // checkHealth is scheduled only by startMonitoring after the callback is set.
        assert (killCallback != null) : "Callback must not be null at this moment!";
        killCallback.run();
      } else {
        myWerePendingInteractions = hasPendingInteractions;
        myLastServerTaskId = serverTaskId;
        myInteractionsCounter.set(0);
      }
    }

    /**
     * Each Session builds its own monitor, so this is expected to run once per instance.
     */
    void startMonitoring(@NotNull Runnable killCallback) {
      assert (myKillCallback == null) : "Why there is already a callback?";
      assert (myCancelFuture == null) : "Why there is already a monitor future?";

      myKillCallback = killCallback;
      myCancelFuture = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
          this::checkHealth, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels the periodic check; before startMonitoring there is nothing to cancel.
     */
    void stopMonitoring() {
      ScheduledFuture<?> cancelFuture = myCancelFuture;
      if (cancelFuture != null) cancelFuture.cancel(true);
    }
  }

  /**
   * Handles lines from the server connection's error logger. Every line counts as traffic;
   * non-empty ones also go to the early-errors listener. Stack dumps between the markers are
   * gathered and logged as one warning; other lines are logged when the debug level allows and the
   * filter does not block them.
   */
  private static final class ConnectionErrorsLogger implements Consumer<String> {
    @NotNull private final String myDescriptor;
    @NotNull private final ServerConnection myConnection;
    @NotNull private final HealthMonitor myHealthMonitor;
    @NotNull private final ClangMessagesFilter myMessagesFilter;
    @NotNull private final Consumer<String> myListener;
    /**
     * Lines of the dump currently being read; replaced after each dump is logged.
     */
    private StringBuilder myStackDumpBuilder = new StringBuilder();
    private boolean myInsideStackDump = false;

    private ConnectionErrorsLogger(@NotNull final String descriptor,
                                   @NotNull final ServerConnection connection,
                                   @NotNull final HealthMonitor healthMonitor,
                                   @NotNull final ClangMessagesFilter messagesFilter,
                                   @NotNull final Consumer<String> listener) {
      myDescriptor = descriptor;
      myConnection = connection;
      myHealthMonitor = healthMonitor;
      myMessagesFilter = messagesFilter;
      myListener = listener;
    }

    @Override
    public void accept(String line) {
      myHealthMonitor.notifyIncoming();
      if (StringUtil.isEmpty(line)) return;
      myListener.accept(line);

      if (line.contains("---Stack Dump Begin---")) {
        myInsideStackDump = true;
      } else if (line.contains("---Stack Dump End---")) {
        LOG.warn("clangd crash dump:\n" + myStackDumpBuilder);
        myInsideStackDump = false;
        myStackDumpBuilder = new StringBuilder();

        // A server that reported a crash but is still alive is stopped after 2 s; the timer is
        // cancelled if the connection stops first.
        if (myConnection.isActive()) {
          LOG.warn("clangd has crashed but is active for now, scheduling destroy.");
          ScheduledFuture<?> scheduledShutdown = AppExecutorUtil.getAppScheduledExecutorService().schedule(() -> {
            if (myConnection.isActive()) {
              LOG.warn("Destroying clangd.");
              myConnection.stop();
            }
          }, 2000, TimeUnit.MILLISECONDS);
          myConnection.getStopFuture().thenAccept(exitCode -> scheduledShutdown.cancel(true));
        }
      } else if (myInsideStackDump) {
        myStackDumpBuilder.append(line).append('\n');
      }
      else if (ClangDebugLevel.isWarnOrMore() && !myMessagesFilter.matchesBlockedError(line)) {
        // Example: descriptor "main" logs "clangd: text", any other descriptor d logs "clangd[d]:
        // text".
        final String descriptor = "main".contentEquals(myDescriptor) ? "" : "[" + myDescriptor + "]";
        LOG.warn("clangd" + descriptor + ": " + line);
      }
    }
  }

  /**
   * Shared code for the incoming and outgoing traffic loggers, which count each message for the
   * health monitor.
   */
  private static abstract class AbstractConnectionLogger implements Consumer<String> {
    @NotNull protected final ClangDaemonContext myContext;
    @NotNull protected final HealthMonitor myHealthMonitor;

    AbstractConnectionLogger(@NotNull final ClangDaemonContext context,
                             @NotNull final HealthMonitor healthMonitor) {
      myContext = context;
      myHealthMonitor = healthMonitor;
    }

    /**
     * Blocked lines are dropped; the others are published later, only if the context can still
     * publish at that time.
     */
    protected final void notifyListeners(@NotNull final String line, final boolean isIncoming) {
      ClangMessagesFilter filter = myContext.getMessagesFilter();

      if (!filter.matchesBlockedRequestOrReply(line)) {
        myContext.getIdeFacade().sendMessageLater(() -> {
          if (myContext.canPublishMessage()) {
            myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onMessage(line, isIncoming);
          }
        });
      }
    }
  }

  /**
   * Counts each incoming message as traffic, traces it when trace level is on, and forwards it to
   * listeners.
   */
  private static final class ConnectionIncomingLogger extends AbstractConnectionLogger {
    private ConnectionIncomingLogger(@NotNull ClangDaemonContext context, @NotNull HealthMonitor healthMonitor) {
      super(context, healthMonitor);
    }

    @Override
    public void accept(String line) {
      myHealthMonitor.notifyIncoming();
      if (ClangDebugLevel.isTraceOrMore()) ClangUtils.traceClangd(LOG, "Incoming: " + line);
      notifyListeners(line, true);
    }
  }

  /**
   * Counts each outgoing message as traffic, traces it when trace level is on, and forwards it to
   * listeners.
   */
  private static final class ConnectionOutgoingLogger extends AbstractConnectionLogger {
    private ConnectionOutgoingLogger(@NotNull ClangDaemonContext context, @NotNull HealthMonitor healthMonitor) {
      super(context, healthMonitor);
    }

    @Override
    public void accept(String line) {
      myHealthMonitor.notifyOutgoing();
      if (ClangDebugLevel.isTraceOrMore()) ClangUtils.traceClangd(LOG, "Outgoing: " + line);
      notifyListeners(line, false);
    }
  }

  /**
   * Carries the ClangdFatalError kind that handleFatalError records and compares.
   */
  private static final class FatalErrorException extends Exception {
    @NotNull
    private final ClangdFatalError myFatalError;

    private FatalErrorException(@NotNull ClangdFatalError fatalError, @NotNull String msg) {
      super(msg);
      myFatalError = fatalError;
    }

    private FatalErrorException(@NotNull ClangdFatalError fatalError, @NotNull String msg, @NotNull Throwable cause) {
      super(msg, cause);
      myFatalError = fatalError;
    }

    @NotNull
    private ClangdFatalError getFatalError() {
      return myFatalError;
    }

    /**
     * Looks through one level of wrapping only: the throwable itself or its direct cause.
     */
    @Nullable
    private static FatalErrorException dynCast(@NotNull Throwable thr) {
      if (thr instanceof FatalErrorException) {
        return (FatalErrorException)thr;
      }
      if (thr.getCause() instanceof FatalErrorException) {
        return (FatalErrorException)thr.getCause();
      }
      return null;
    }
  }
}
