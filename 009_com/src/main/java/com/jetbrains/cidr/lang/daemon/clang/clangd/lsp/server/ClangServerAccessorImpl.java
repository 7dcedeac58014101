/*
 * Runs one clangd language-server process at a time and passes editor requests to it in order,
 * restarting it when needed. post wraps each ClangInteraction in a ServerTask that runs on a
 * single-thread executor, or inline under a fair lock in synchronous mode. StateHolder keeps an
 * immutable State (a stage plus an optional Session) that is replaced by compare-by-identity
 * swaps. A task that needs a server and finds none active calls recover, which starts a Session,
 * waits for the initialize handshake and version check, and replays the remote workspace's files
 * to the new process before the stage becomes Running. stop moves the accessor to the final
 * Stopped stage, shuts the executor down and ends the session; shutDown instead posts an orderly
 * shutdown request.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangDaemonNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangMessagesFilter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidChangeTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionModeParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFile;

import java.io.IOException;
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
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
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
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.jsonrpc.Endpoint;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFile.CONTENT;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFile.IS_OPENED;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFile.IS_SAVED;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFile.OP_CLASS;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFile.REMOTE_RECOVERED_COMPILATION_COMMAND;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFile.VERSION;

public final class ClangServerAccessorImpl implements ClangServerAccessor {
  /**
   * Version number given to every file replayed to a freshly started server. prepareForRequest
   * looks for it to find replayed files that have no AST yet, and reparses them as version 1.
   */
  private static final int FILE_RECOVERED_VERSION = 0;
  /**
   * Upper bound for waitForServer during recovery: 60 000 ms in internal mode, otherwise 3 600 000
   * ms (one hour).
   */
  private static final long CLANGD_STARTUP_TIMEOUT = ApplicationManager.getApplication().isInternal() ? 60_000 : 3600_000;
  private static final Logger LOG = Logger.getInstance(ClangServerAccessorImpl.class.getName());

  @NotNull
  private final ClangDaemonContext myContext;
  /**
   * When true, post runs each task on the caller's thread instead of handing it to the executor.
   */
  private final boolean myRunSynchronously;
  /**
   * Fair lock, so synchronous callers run tasks one at a time in the order they arrive, as the
   * single-thread executor does in the other mode.
   */
  private final ReentrantLock myRunSynchronouslyLock = new ReentrantLock(true);
  @NotNull
  private final ClangRemoteWorkspace myRemoteWorkspace;
  @NotNull
  private final ExecutorService myExecutorService = ConcurrencyUtil.newSingleThreadExecutor("CLang Server Accessor");
  @NotNull
  private final StateHolder myStateHolder = new StateHolder();

  @Nullable
  private volatile FatalError myLastFatalError = null;

  public ClangServerAccessorImpl(@NotNull ClangDaemonContext context,
                                 @NotNull ClangRemoteWorkspace workspace,
                                 boolean runSynchronously) {
    myContext = context;
    myRemoteWorkspace = workspace;
    myRunSynchronously = runSynchronously;
  }

  @Override
  public boolean isRunningSynchronously() {
    return myRunSynchronously;
  }

  /**
   * Completes with the server's exit code, or with 0 when no server had to be shut down.
   */
  @Override
  public CompletableFuture<Integer> shutDown() {
    State whenPostedState = myStateHolder.get();

    // If a recovery is still initializing, setting the stage back to None is enough. The
    // recovering task then sees the changed state in waitForServer or nextOrDie and stops the
    // session it started.
    if (whenPostedState.stage == State.Stage.Initializing &&
        myStateHolder.next(whenPostedState, new State(State.Stage.None, null))) {
      // nothing to do
      return CompletableFuture.completedFuture(0);
    }

    CompletableFuture<Integer> result = new CompletableFuture<>();
    // The action re-reads the state because it runs later on the task thread. It uses stopSession
    // without killServer, so the shutdown/exit handshake is sent and the process is left to exit
    // by itself.
    CompletableFuture<Boolean> posted = post(ClangInteraction.newInteraction(ClangInteractionType.ShutDown)
           .action(server -> {
             State whenExecutedState = myStateHolder.get();
             if (whenExecutedState.isStopped()) {
               result.complete(0);
               return;
             }
             // The future returned by stopSession is the connection's stop future, so result
             // completes when the process ends.
             Session
               .stopSession(whenExecutedState.session, false)
               .whenComplete((exitCode, ex) -> {
                 if (ex != null) {
                   result.completeExceptionally(ex);
                 } else {
                   result.complete(exitCode);
                 }
               });
           })
           .onSkipped(() -> result.complete(0))
           .create());
    // post returns null when the accessor is already stopped or the executor rejects the task, and
    // its future yields false when the task was skipped, rejected or failed. Each of those cases
    // means there was nothing to shut down. Completing result again after the skip callback has
    // completed it has no effect.
    if (posted == null) {
      result.complete(0);
    }
    else {
      posted.thenAccept(sent -> {
        if (!sent) {
          result.complete(0);
        }
      });
    }
    return result;
  }

  /**
   * Ends the accessor for good. Afterwards post returns null and any task still queued sees the
   * Stopped stage and calls onRejected.
   */
  @NotNull
  @Override
  public CompletableFuture<Integer> stop() {
    // stop accepting instructions
    State state;
    // Retries the identity swap until it wins against concurrent state changes, whatever the
    // current stage is. The session captured from the replaced state is the one to stop.
    do {
      state = myStateHolder.get();
    }
    while (!myStateHolder.next(state, new State(State.Stage.Stopped, null)));

    final Session session = state.session;

    // stop the instructions execution
    myExecutorService.shutdown();
    // With no live session there is no process to stop. The executor has still been shut down, so
    // already queued tasks drain and are rejected.
    if (session == null) {
      return CompletableFuture.completedFuture(0);
    }

    boolean terminated;
    // Gives in-flight tasks 150 ms to finish before the server goes away. An interrupt is counted
    // the same as a timeout and only causes the warning below.
    try {
      terminated = myExecutorService.awaitTermination(150, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException ex) {
      terminated = false;
    }
    if (!terminated) {
      LOG.warn("Failed to wait until all the tasks are terminated");
    }

    // stop the server
    return Session.stopSession(session, false);
  }

  /**
   * Only Running states carry a session, and a session reaches Running after its capabilities
   * future has completed with a value, so get does not wait here. A failed future gives null, the
   * same as no session.
   */
  @Nullable
  @Override
  public ServerCapabilities getCapabilities() {
    final Session session = myStateHolder.get().session;

    try {
      return session != null ? session.serverCapabilities.get() : null;
    }
    catch (InterruptedException | ExecutionException e) {
      return null;
    }
  }

  @Nullable
  @Override
  public ServerConnection getServerConnection() {
    final Session session = myStateHolder.get().session;
    return session != null ? session.connection : null;
  }

  /**
   * The lsp4j endpoint of the current Running session's server side, or null whenever no session
   * is running.
   */
  @Nullable
  @Override
  public Endpoint getRemoteEndpoint() {
    final Session session = myStateHolder.get().session;
    if (session != null) {
      final ClangClientServerProvider.ClientServerEndpoints endpoints = session.endpoints;
      return endpoints.getServer().getRemoteEndpoint();
    }
    return null;
  }

  /**
   * Returns a future telling whether the interaction was sent, or null when the accessor is
   * stopped or the executor refuses the task. In synchronous mode the task has already run on
   * return, so the future is already complete.
   */
  @Nullable
  @Override
  public CompletableFuture<Boolean> post(@NotNull ClangInteraction request) {
    if (myStateHolder.get().isStopped()) {
      return null;
    }
    ServerTask task = new ServerTask(request);
    // Synchronous tasks may recover the server inline, so the lock keeps two callers from
    // recovering or sending at the same time.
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
    // The stopped check above can race with stop, so the executor may still refuse the task. The
    // request is then told it was rejected.
    try {
      myExecutorService.execute(task);
      return task.getFuture();
    } catch (RejectedExecutionException ex) {
      request.onRejected();
      return null;
    }
  }

  /**
   * An IOException anywhere in the cause chain is taken as a dead server process and logged by
   * message only, without a stack trace. Any other throwable is logged in full.
   */
  private static void logServerException(@Nullable Throwable throwable) {
    if (throwable != null) {
      if (isCrashedServerException(throwable)) {
        LOG.warn("Looks like server has crashed: " + throwable.getMessage());
      }
      else {
        LOG.warn(throwable);
      }
    }
  }

  /**
   * Walks the whole cause chain. For example, a RuntimeException caused by an ExecutionException
   * caused by an IOException counts as a crash.
   */
  private static boolean isCrashedServerException(@NotNull Throwable thr) {
    Throwable cause = thr;
    do {
      if (cause instanceof IOException) {
        return true;
      }
    } while((cause = cause.getCause()) != null);
    return false;
  }

  /**
   * Carries the kind of fatal startup error through the initialize future chain, so recovery can
   * tell it apart from ordinary failures.
   */
  private static class FatalErrorException extends Exception {
    @NotNull
    private final FatalError myFatalError;

    private FatalErrorException(@NotNull FatalError fatalError, @NotNull String msg) {
      super(msg);
      myFatalError = fatalError;
    }

    @NotNull
    private FatalError getFatalError() {
      return myFatalError;
    }

    /**
     * Looks at the throwable and its direct cause only. One level of wrapping covers the
     * ExecutionException thrown by the future get in waitForServer.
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

  /**
   * NotACLionClangd: the server reported no version. MismatchedVersion: it reported a version
   * other than the expected one.
   */
  private enum FatalError {
    NotACLionClangd,
    MismatchedVersion
  }

  /**
   * Logs every protocol line in one direction and republishes it on the UI thread to the project's
   * ClangServerListener topic. The disposed check sits inside invokeLater because the project may
   * be disposed before the runnable runs.
   */
  private static class ConnectionInOutLogger implements java.util.function.Consumer<String> {
    @NotNull
    private final Project myProject;
    private final boolean myIncoming;

    ConnectionInOutLogger(@NotNull Project p, boolean incoming) {
      myProject = p;
      myIncoming = incoming;
    }

    @Override
    public void accept(String line) {
      ClangUtils.infoClangd(LOG, (myIncoming ? "Incoming: " : "Outgoing: ") + line);
      ApplicationManager.getApplication().invokeLater(() -> {
        if (!myProject.isDisposed()) {
          myProject.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onMessage(line, myIncoming);
        }
      });
    }
  }

  /**
   * Handles the server's error-output lines with a small state machine: text between the stack
   * dump markers is buffered and logged as one crash dump, and any other line is logged unless the
   * messages filter matches it.
   */
  private static class ConnectionErrorsLogger implements java.util.function.Consumer<String> {
    @NotNull
    private final ServerConnection myConnection;
    @NotNull
    private final ClangMessagesFilter myMessagesFilter;

    /**
     * Reset after each dump is logged, so every dump is reported on its own.
     */
    private StringBuilder myStackDumpBuilder = new StringBuilder();
    private boolean myInsideStackDump = false;

    private ConnectionErrorsLogger(@NotNull ServerConnection connection,
                                   @NotNull ClangMessagesFilter messagesFilter) {
      myConnection = connection;
      myMessagesFilter = messagesFilter;
    }

    /**
     * Empty lines are dropped before any marker check, so they are neither buffered into a dump
     * nor logged.
     */
    @Override
    public void accept(String line) {
      if (StringUtil.isEmpty(line)) {
        return;
      }

      if (line.contains("---Stack Dump Begin---")) {
        myInsideStackDump = true;
      }
      else if (line.contains("---Stack Dump End---")) {
        LOG.warn("clangd crash dump:\n" + myStackDumpBuilder.toString());
        myInsideStackDump = false;
        myStackDumpBuilder = new StringBuilder();
        // After a crash dump the process may keep running. It is stopped forcibly 2000 ms later if
        // it is still active, and the scheduled stop is cancelled as soon as the process ends on
        // its own.
        if (myConnection.isActive()) {
          // clangd may stay active after a crash, so destroy it if it doesn't stop by itself
          LOG.warn("clangd has crashed but is active for now, scheduling destroy.");
          final ScheduledFuture<?> scheduledShutdown = AppExecutorUtil.getAppScheduledExecutorService().schedule(() -> {
            if (myConnection.isActive()) {
              LOG.warn("Destroying clangd.");
              myConnection.stop();
            }
          }, 2000, TimeUnit.MILLISECONDS);
          myConnection.getStopFuture().thenAccept(exitCode -> scheduledShutdown.cancel(true));
        }
      }
      else if (myInsideStackDump) {
        myStackDumpBuilder.append(line).append('\n');
      }
      else {
        // Outside a dump, lines matched by the filter are discarded silently.
        if (!myMessagesFilter.matchesFilter(line)) {
          ClangUtils.warnClangd(LOG, "clangd: " + line);
        }
      }
    }
  }

  /**
   * One server process plus the client/server endpoints bound to it. A Session is created by
   * startSession and ended by stopSession, which runs its teardown at most once.
   */
  private static class Session {
    @NotNull
    final ServerConnection connection;
    @NotNull
    final ClangClientServerProvider.ClientServerEndpoints endpoints;
    /**
     * Completes with the server's capabilities once initialize, the version check and clionModeOn
     * have succeeded. It completes exceptionally on failure, and with null when the session is
     * stopped first.
     */
    @NotNull
    final CompletableFuture<ServerCapabilities> serverCapabilities = new CompletableFuture<>();
    /**
     * Set by the first stopSession call so that later calls do no teardown and only return the
     * stop future.
     */
    @NotNull
    private final AtomicBoolean myIsStopped = new AtomicBoolean(false);
    /**
     * True only after shutdown and exit were both sent without throwing. attachStopHandler uses it
     * to tell an orderly exit from a crash.
     */
    private boolean myIsShutDown;

    private Session(@NotNull ServerConnection connection, @NotNull ClangClientServerProvider.ClientServerEndpoints endpoints) {
      this.connection = connection;
      this.endpoints = endpoints;
    }

    /**
     * False while initialization is pending, after it failed, and when the capabilities are null,
     * whether from a null initialize result or from a stop that happened first.
     */
    boolean isInitialized() {
      try {
        return serverCapabilities.isDone() && !serverCapabilities.isCompletedExceptionally() && serverCapabilities.get() != null;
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
     * Returns the session before the handshake finishes, because initialize is sent
     * asynchronously. The caller must wait on serverCapabilities. Each failure path before that
     * stops the process and returns null.
     */
    @Nullable
    static Session startSession(@NotNull ClangDaemonContext context) {
      final ServerConnection connection = context.getConnectionProvider().create();
      if (connection == null) {
        return null;
      }

      // The last two loggers receive outgoing and incoming protocol lines, matching the incoming
      // flag of ConnectionInOutLogger.
      final ClangClientServerProvider.ClientServerEndpoints endpoints = context.getClientServerProvider().bind(context,
                                                                                     connection,
                                                                                     new ConnectionErrorsLogger(connection, context.getMessagesFilter()),
                                                                                     new ConnectionInOutLogger(context.getProject(), false),
                                                                                     new ConnectionInOutLogger(context.getProject(), true));
      if (endpoints == null) {
        connection.stop();
        LOG.warn("Failed to bind client and server to a process");
        return null;
      }
      final Session session = new Session(connection, endpoints);
      final InitializeParams initParams = createInitParams(context);
      // A project without a base path cannot give a root URI, so the process just started is
      // killed.
      if (initParams == null) {
        ClangUtils.warnClangd(LOG, "Project is already disposed or doesn't have base directory.");
        stopSession(session, true);
        return null;
      }
      try {
        // Initialize and its follow-ups run asynchronously. Whatever the outcome, it ends up in
        // serverCapabilities, where waitForServer picks it up.
        endpoints
          .getServer()
          .initialize(initParams)
          .thenCompose(res -> onInitializeResult(context, endpoints, res))
          .whenComplete((res, ex) -> {
            if (ex != null) {
              session.serverCapabilities.completeExceptionally(ex);
            }
            else {
              session.serverCapabilities.complete(res != null ? res.getCapabilities() : null);
            }
          });
        return session;
      }
      catch (Throwable throwable) {
        logServerException(throwable);
        stopSession(session, true);
        return null;
      }
    }

    /**
     * Safe to call more than once and with null: null returns an already completed 0, and repeated
     * calls return the same stop future without a second teardown.
     */
    @NotNull
    static CompletableFuture<Integer> stopSession(@Nullable Session session, boolean killServer) {
      if (session == null) {
        return CompletableFuture.completedFuture(0);
      }
      if (!session.myIsStopped.compareAndSet(false, true)) {
        return session.connection.getStopFuture();
      }
      // Completing with null first wakes anyone waiting for initialization; waitForServer then
      // throws because the session is not initialized.
      session.serverCapabilities.complete(null);

      // Shutdown and exit are sent one after the other without waiting for the shutdown reply. If
      // either call throws, the process is stopped forcibly.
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
      // Endpoints are disposed whether or not the handshake succeeded. killServer additionally
      // stops the process even after a clean handshake.
      Disposer.dispose(session.endpoints);

      if (killServer) {
        session.connection.stop();
      }
      return session.connection.getStopFuture();
    }

    /**
     * Chains the steps after initialize: a null result passes through as null, a version mismatch
     * turns into a failed future, and otherwise clionModeOn(true) is sent and the original result
     * is passed on only after the server acknowledges it.
     */
    @NotNull
    private static CompletableFuture<InitializeResult> onInitializeResult(@NotNull ClangDaemonContext context,
                                                                          @NotNull ClangClientServerProvider.ClientServerEndpoints endpoints,
                                                                          @Nullable InitializeResult res) {
      if (res == null) {
        return CompletableFuture.completedFuture(null);
      }
      final Object experimental = res.getCapabilities().getExperimental();

      FatalErrorException error = checkDaemonVersion(context, experimental);
      if (error != null) {
        CompletableFuture<InitializeResult> Res = new CompletableFuture<>();
        Res.completeExceptionally(error);
        return Res;
      }

      final ClionModeParams clionModeParams = new ClionModeParams(true);
      return endpoints.getServer().clionModeOn(clionModeParams).thenApply(any -> res);
    }

    /**
     * Builds the user-facing error for a wrong or missing version, adding hints joined with HTML
     * line breaks. For example, a reported version of 45 gives "Version of clion-clangd is 45, but
     * expected version is 46" and MismatchedVersion.
     */
    @Nullable
    private static FatalErrorException checkDaemonVersion(@NotNull ClangDaemonContext context, @Nullable Object experimental) {
      FatalError error = null;
      String errorMessage = null;

      final Integer daemonVersion = getDaemonVersion(experimental);
      if (daemonVersion == null) {
        errorMessage = "Cannot get clion-clangd version. Is this a clion-clangd?";
        error = FatalError.NotACLionClangd;
      }
      else if (daemonVersion != 46) {
        errorMessage = "Version of clion-clangd is " + daemonVersion + ", but expected version is " + 46;
        error = FatalError.MismatchedVersion;
      }

      if (error != null) {
        assert errorMessage != null;

        // A custom clangd path gets a hint to check that option. Runs from sources get the
        // developer notice instead, or in addition.
        if (context.isCustomClangdUsed()) {
          final String customClangdMessage = "You are using custom clangd, check option \"CLANGD_PATH\". Did you forget to update it?";
          if (PluginManagerCore.isRunningFromSources()) {
            errorMessage += "<br><br>DEVELOPER NOTICE:<br>" + customClangdMessage;
          } else {
            errorMessage += "<br>" + customClangdMessage;
          }
        }
        else if (PluginManagerCore.isRunningFromSources()) {
          errorMessage += "<br><br>DEVELOPER NOTICE:<br>Probably you need to execute `DownloadCLionDependencies` run configuration.";
        }
      }

      return error != null ? new FatalErrorException(error, errorMessage) : null;
    }

    /**
     * Reads the clionDaemon entry from the server's experimental capabilities. These arrive either
     * as a Gson JsonObject or as a plain Map, so both shapes are handled.
     */
    @Nullable
    private static Integer getDaemonVersion(@Nullable Object experimental) {
      if (experimental instanceof JsonObject) {
        final JsonObject asJson = (JsonObject)experimental;
        final Object daemonVersion = asJson.get("clionDaemon");
        if (daemonVersion instanceof JsonPrimitive) {
          final JsonPrimitive asPrimitive = (JsonPrimitive)daemonVersion;
          return asPrimitive.getAsInt();
        }
      }
      else if (experimental instanceof Map) {
        final Object daemonVersion = ((Map)experimental).get("clionDaemon");
        if (daemonVersion instanceof Number) {
          return ((Number)daemonVersion).intValue();
        }
      }
      return null;
    }

    /**
     * Returns null when the project has no base path. Otherwise it builds the initialize request
     * with the IDE's process id and the project root as URI.
     */
    @Nullable
    private static InitializeParams createInitParams(@NotNull ClangDaemonContext context) {
      final String baseDirPath = context.getProject().getBasePath();
      if (baseDirPath == null) {
        return null;
      }
      final InitializeParams initParams = new InitializeParams();
      // Under the Language Server Protocol, processId names the client process, which a server may
      // watch to exit when its parent dies.
      initParams.setProcessId(Integer.parseInt(OSProcessUtil.getApplicationPid()));
      initParams.setRootUri(context.getUrlConverter().toUri(baseDirPath));

      final WorkspaceClientCapabilities workspaceClientCapabilities = new WorkspaceClientCapabilities();
      workspaceClientCapabilities.setApplyEdit(Boolean.TRUE);
      workspaceClientCapabilities.setExecuteCommand(new ExecuteCommandCapabilities(Boolean.TRUE));
      // Every lsp4j SymbolKind and CompletionItemKind value is advertised, so the server does not
      // have to narrow its kinds to a default set.
      List<org.eclipse.lsp4j.SymbolKind> symbolKinds = new ArrayList<>();
      Collections.addAll(symbolKinds, org.eclipse.lsp4j.SymbolKind.values());
      SymbolKindCapabilities symbolKindCapabilities = new SymbolKindCapabilities(symbolKinds);
      workspaceClientCapabilities.setSymbol(new SymbolCapabilities(symbolKindCapabilities));

      final TextDocumentClientCapabilities textDocumentClientCapabilities = new TextDocumentClientCapabilities();
      textDocumentClientCapabilities.setCodeAction(new CodeActionCapabilities());
      textDocumentClientCapabilities.setCodeLens(new CodeLensCapabilities());
      List<CompletionItemKind> allKinds = new ArrayList<>();
      Collections.addAll(allKinds, CompletionItemKind.values());
      final CompletionCapabilities completion = new CompletionCapabilities(new CompletionItemKindCapabilities(allKinds));
      // The true flag turns on snippet support for completion items.
      completion.setCompletionItem(new CompletionItemCapabilities(Boolean.TRUE));
      textDocumentClientCapabilities.setCompletion(completion);
      textDocumentClientCapabilities.setDefinition(new DefinitionCapabilities());
      textDocumentClientCapabilities.setDocumentHighlight(new DocumentHighlightCapabilities());
      textDocumentClientCapabilities.setDocumentLink(new DocumentLinkCapabilities());
      textDocumentClientCapabilities.setDocumentSymbol(new DocumentSymbolCapabilities());
      textDocumentClientCapabilities.setFormatting(new FormattingCapabilities());
      textDocumentClientCapabilities.setHover(new HoverCapabilities());
      // On-type formatting is explicitly not advertised.
      textDocumentClientCapabilities.setOnTypeFormatting(null);
      textDocumentClientCapabilities.setRangeFormatting(new RangeFormattingCapabilities());
      textDocumentClientCapabilities.setReferences(new ReferencesCapabilities());
      textDocumentClientCapabilities.setRename(new RenameCapabilities());
      textDocumentClientCapabilities.setSignatureHelp(new SignatureHelpCapabilities());
      // Advertises didSave notifications only, without willSave or willSaveWaitUntil.
      textDocumentClientCapabilities.setSynchronization(new SynchronizationCapabilities(false, false, true));

      initParams.setCapabilities(new ClientCapabilities(workspaceClientCapabilities, textDocumentClientCapabilities, null));
      return initParams;
    }
  }

  /**
   * Synchronized holder for the current State. Transitions are compare-and-set by object identity,
   * so a caller must pass back the exact instance it read; an equal-looking new State never
   * matches.
   */
  private static class StateHolder {
    @NotNull
    private State myState = new State(State.Stage.None, null);

    @NotNull
    private synchronized State get() {
      return myState;
    }

    private synchronized boolean next(@NotNull State expected, @NotNull State next) {
      if (expected == myState) {
        myState = next;
        return true;
      }
      return false;
    }

    /**
     * If the swap fails, the session carried by the proposed state is killed so it is not left
     * running without an owner.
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
   * Immutable snapshot. Only a Running state holds a session. Stopped is final, because every
   * other transition starts from a state read before it and none starts from Stopped.
   */
  private static class State {
    enum Stage { None, Initializing, Running, Stopped }

    public final Stage stage;
    @Nullable public final Session session;

    private State(Stage stage, @Nullable Session session) {
      this.stage = stage;
      this.session = session;
    }

    private boolean isStopped() {
      return stage == Stage.Stopped;
    }
  }

  /**
   * Snapshot of one registered file taken before the workspace is cleared: version, open and saved
   * flags, content, the content of its macros file, and the last reparse parameters.
   */
  private static class FileRecoveryData {
    @NotNull public final String url;
    public final int version;
    public final boolean isOpened;
    @Nullable public final String fileContent;
    @Nullable public final String macrosContent;
    @Nullable public final ClionReparseTextDocumentParams cc;
    public final boolean wasSaved;

    private FileRecoveryData(@NotNull String url, int version, boolean isOpened, @Nullable String fileContent,
                             @Nullable String macrosContent, @Nullable ClionReparseTextDocumentParams cc, boolean wasSaved) {
      this.url = url;
      this.version = version;
      this.isOpened = isOpened;
      this.fileContent = fileContent;
      this.macrosContent = macrosContent;
      this.cc = cc;
      this.wasSaved = wasSaved;
    }

    /**
     * Reads the file together with its macros file, unless the file is itself a macros file,
     * inside one workspace apply call, so both are seen together.
     */
    @Nullable
    static FileRecoveryData create(@NotNull ClangDaemonContext context,
                                      @NotNull String url,
                                      @NotNull ClangRemoteWorkspace ws) {
      final List<String> filesToRequest = new ArrayList<>(2);
      filesToRequest.add(url);
      if (!ClangRequestsHelper.isMacroFile(context, url)) {
        filesToRequest.add(ClangRequestsHelper.getMacrosFileUrl(context, url));
      }

      return ws.apply(
        filesToRequest,
        mapOfFiles -> create(context, url, mapOfFiles)
      );
    }

    /**
     * A negative version means the server side never received this file; the result is null and
     * recovery skips the file. Macros content uses a plain get, so a missing macros entry gives
     * null.
     */
    @Nullable
    static FileRecoveryData create(@NotNull ClangDaemonContext context,
                                   @NotNull String url,
                                   @NotNull Map<String, RemoteWorkspaceFile> mapOfFiles) {
      final RemoteWorkspaceFile wf = mapOfFiles.get(url);

      final int version = wf.getOrDefault(VERSION);
      if (version < 0) {
        return null;
      }

      final boolean isOpened = wf.getOrDefault(IS_OPENED);
      String fileContent = wf.getOrDefault(CONTENT);
      ClionReparseTextDocumentParams cc = wf.getReparseParams();
      boolean isSaved = wf.getOrDefault(IS_SAVED);

      String macroContent = null;
      if (!ClangRequestsHelper.isMacroFile(context, url)) {
        final RemoteWorkspaceFile macrosWsFile = mapOfFiles.get(ClangRequestsHelper.getMacrosFileUrl(context, url));
        macroContent = (macrosWsFile != null) ? macrosWsFile.get(CONTENT) : null;
      }

      return new FileRecoveryData(url, version, isOpened, fileContent, macroContent, cc, isSaved);
    }
  }

  /**
   * Runs one interaction against the current session. It recovers the server first if needed and
   * always completes its future with whether the interaction was sent.
   */
  private class ServerTask implements Runnable {

    @NotNull private final ClangInteraction myRequest;
    @NotNull private final CompletableFuture<Boolean> myFuture = new CompletableFuture<>();
    private ServerTask(@NotNull ClangInteraction request) { myRequest = request; }

    @NotNull
    private CompletableFuture<Boolean> getFuture() { return myFuture; }

    /**
     * There are three outcomes: when the accessor is stopped the request is rejected, when no
     * session can be had it is skipped, and otherwise it is prepared and sent. Any throwable is
     * logged and turns into a rejection.
     */
    @Override
    public void run() {
      boolean wasSent = false;
      try {
        AtomicBoolean wasStopped = new AtomicBoolean();
        final Session session = getActiveSession(wasStopped);
        if (wasStopped.get()) {
          myRequest.onRejected();
          assert session == null : "Why service was stopped, but there is a session?";
          ClangUtils.warnClangd(LOG, "Request '" + myRequest.getType() + "' was skipped because the server was stopped.");
          return;
        }
        if (session == null) {
          myRequest.onSkipped(myRemoteWorkspace);
          ClangUtils.warnClangd(LOG, "Request '" + myRequest.getType() + "' was skipped because the server is down. " +
                                     "Recovery for the request is " + (myRequest.requiresRecover() ? "required." : "not required."));
          return;
        }
        prepareForRequest(session);
        myRequest.send(session.endpoints.getServer(), myRemoteWorkspace);
        wasSent = true;
      }
      catch (Throwable ex) {
        logServerException(ex);
        myRequest.onRejected();
      }
      finally {
        // Completing in finally means callers such as shutDown never wait forever, even when
        // sending throws.
        myFuture.complete(wasSent);
      }
    }

    /**
     * Only AST-based requests need this. The file must be known to the workspace but not yet
     * parsed.
     */
    private void prepareForRequest(@NotNull Session session) {
      if (myRequest instanceof ClangASTBasedRequest) {
        final String url = ((ClangASTBasedRequest)myRequest).getAstFileUrl();

        if (!myRemoteWorkspace.isParsed(url)) {
          final FileRecoveryData data = FileRecoveryData.create(myContext, url, myRemoteWorkspace);

          if (data != null) {
            final int version = myRemoteWorkspace.apply(url,
                                                        wf -> wf.getOrDefault(VERSION));

            // A recovered file that has no AST yet gets reparsed before the request is sent
            if (version == FILE_RECOVERED_VERSION) {
              // For example, a file replayed at version 0 after a restart is reparsed as version 1
              // from its stored compilation command, and the records of what was sent are written
              // back to the workspace.
              final Map<WorkspaceFile.Key<?>, Object> recovered = new HashMap<>();
              recoverReparse(session, data, version + 1, recovered);
              applyRecovered(data.url, recovered);
            }
          }
        }
      }
    }

    /**
     * Returns the live session if there is one. Otherwise it recovers only when the request asks
     * for it, and null leads to the request being skipped.
     */
    @Nullable
    private Session getActiveSession(AtomicBoolean wasStopped) {
      final State state = myStateHolder.get();
      wasStopped.set(false);
      if (state.isStopped()) {
        wasStopped.set(true); // the service has been stopped
        return null;
      }
      if (state.session != null && state.session.isActive()) {
        return state.session;
      }
      return myRequest.requiresRecover() ? recover(state) : null;
    }

    /**
     * Restarts the server and replays the workspace to it. It returns the new session, or null on
     * any failure, after which the stage goes back to None so a later request can try again.
     */
    @SuppressWarnings("UnusedAssignment")
    @Nullable
    private Session recover(@NotNull State oldState) {
      final Session oldSession = oldState.session;
      assert oldSession == null || !oldSession.isActive();
      // A stage of Initializing means another recovery owns the restart, so this one gives up.
      if (oldState.stage == State.Stage.Initializing) {
        return null;
      }
      State initState = new State(State.Stage.Initializing, null);
      // The swap fails if the state changed since it was read, for example through stop; the
      // recovery is then abandoned.
      if (!myStateHolder.next(oldState, initState)) {
        return null;
      }

      @Nullable Session newSession = null;
      try {
        // The old process is killed even if it looks inactive, so its endpoints are disposed
        // before a new process is bound.
        Session.stopSession(oldSession, true);
        newSession = Session.startSession(myContext);
        if (newSession == null) {
          return null;
        }

        // The state stays Initializing with no session during the wait, so getters report no
        // server until the workspace has been replayed.
        waitForServer(initState, newSession, CLANGD_STARTUP_TIMEOUT);
        assert newSession.isInitialized();

        // The stop handler is attached before the replay, so a crash during the replay is still
        // reported.
        attachStopHandler(newSession);
        update(newSession);

        // If stop or shutDown replaced the Initializing state meanwhile, nextOrDie kills the new
        // session instead of publishing it.
        if (!myStateHolder.nextOrDie(initState, new State(State.Stage.Running, newSession))) {
          // unlikely to happen
          ClangUtils.warnClangd(LOG, "Failed to swap sessions, most likely service was stopped earlier");
          return null;
        }
        reportServerRunning(newSession);
        return newSession;
      }
      catch (TimeoutException ex) {
        Session.stopSession(newSession, true);
        LOG.warn("Clangd server restarts too slow", ex);
        return null;
      }
      catch (Throwable thr) {
        Session.stopSession(newSession, true);
        if (!handleFatalError(thr)) {
          LOG.warn("Failed to restart server", thr);
        }
        return null;
      }
      finally {
        // This only changes the state when it is still initState, that is after a failure. After
        // success the stage is Running and the swap does nothing.
        State failedState = new State(State.Stage.None, null);
        myStateHolder.next(initState, failedState);
      }
    }

    /**
     * Returns true when the throwable carries a fatal startup error, so the caller skips its
     * generic warning. The user is notified only when the error kind differs from the previous
     * one, and never in headless mode.
     */
    private boolean handleFatalError(@NotNull Throwable thr) {
      final FatalErrorException ex = FatalErrorException.dynCast(thr);
      if (ex == null) {
        return false;
      }
      if (ex.getFatalError() != myLastFatalError) {
        myLastFatalError = ex.getFatalError();

        if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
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
     * Polls in 500 ms slices so it can notice a state change made by stop or shutDown and enforce
     * the overall timeout; with 60 000 ms that is about 120 polls. A failed initialization escapes
     * from get as an ExecutionException.
     */
    private void waitForServer(@NotNull State initState, @NotNull Session session, long timeoutMs)
      throws InterruptedException, ExecutionException, TimeoutException {
      assert initState.stage == State.Stage.Initializing;
      long start = System.currentTimeMillis();
      CompletableFuture<ServerCapabilities> initFuture = session.serverCapabilities;
      while (!initFuture.isDone()) {
        try {
          initFuture.get(500, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e) {
          // try again after 500 ms
        }
        // Another thread replaced the Initializing state, so this startup is abandoned.
        if (myStateHolder.get() != initState) {
          // session has died
          throw new IllegalStateException("Probably the clangd server was stopped before it is initialized");
        }
        if (System.currentTimeMillis() - start > timeoutMs) {
          throw new TimeoutException("Waiting for clangd server to start up takes more than " + timeoutMs + "ms.");
        }
      }
      // Covers a handshake that completed with null, either from a null initialize result or from
      // stopSession.
      if (!session.isInitialized()) {
        throw new IllegalStateException("Failed to initialize server: capabilities are null.");
      }
    }

    /**
     * Registers what happens when the process ends for any reason: pending parses are released,
     * the guard is told whether this was a failure or a stop, preamble files are cleaned up, and
     * listeners are notified on the UI thread.
     */
    private void attachStopHandler(@NotNull Session session) {
      session.connection.getStopFuture().thenAccept(value -> {
        // Released first so nothing keeps waiting for parse results from a dead process.
        myContext.getLocalWorkspace().completePendingParses();

        // 1. Assume service has crashed
        boolean isThisCrash = !myContext.isStopped() && !session.isShutDown();

        // 2. Otherwise if service was shut down (`shutdown-exit` handshake performed explicitly), but it wasn't
        //    as a result of plugin's exiting, explicitly flag
        boolean isThisShutDown = !myContext.isStopped() && session.isShutDown();

        // An exit while the context is stopped counts as a stop, not a failure, and publishes no
        // listener event.
        final ClangBlackList guard = myContext.getGuard();
        if (isThisCrash) {
          guard.onServerFailure();
        }
        else {
          guard.onServerStop();
        }

        myContext.getTelemetry().getPreambleTelemetry().cleanupPreambleFilesAsync();

        final Project project = myContext.getProject();
        // The project is checked again inside invokeLater because it may be disposed before the
        // runnable runs.
        if (!project.isDisposed()) {
          ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed()) {
              if (isThisCrash) {
                project.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onServerFailure();
              } else if (isThisShutDown) {
                project.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onServerShutDown();
              }
            }
          });
        }
      });
    }

    private void reportServerRunning(@NotNull Session session) {
      ApplicationManager.getApplication().invokeLater(() -> {
        final Project project = myContext.getProject();
        if (!myContext.isStopped() && !project.isDisposed()) {
          project.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onServerRunning();
        }
      });
    }

    /**
     * Replays the remote workspace to a new session. It snapshots every registered file, clears
     * the workspace, resends each file at FILE_RECOVERED_VERSION and writes back only what was
     * actually resent.
     */
    private void update(@NotNull Session newSession) {
      List<String> remoteUrls = myRemoteWorkspace.getRegisteredUrls();
      final List<FileRecoveryData> toProcess = new ArrayList<>(remoteUrls.size());

      // Snapshot and clear happen in one modify call, so no file can change between them.
      myRemoteWorkspace.modify(remoteUrls, mapOfFiles -> {
        for (RemoteWorkspaceFile wf : mapOfFiles.values()) {
          FileRecoveryData recoveryData = FileRecoveryData.create(myContext, wf.getUrl(), mapOfFiles);
          if (recoveryData != null) {
            toProcess.add(recoveryData);
          } else {
            ClangUtils.warnClangd(LOG, "File " + wf.getUrl() + " has no version at server side!");
          }
        }
        myRemoteWorkspace.clear();
      });

      // Stable sort that puts files which are not open first and open files last, keeping the
      // registration order within each group.
      toProcess.sort(Comparator.comparingInt(recoveryData -> recoveryData.isOpened ? 1 : 0));

      for (FileRecoveryData data : toProcess) {
        final Map<WorkspaceFile.Key<?>, Object> recovered = new HashMap<>();
        // Open files are reopened with their content. Closed files with unsaved changes are resent
        // as a change. Closed saved files get nothing sent and keep only their compilation
        // command.
        if (data.isOpened) {
          recoverOpen(newSession, data, FILE_RECOVERED_VERSION, recovered);
        }
        else if (!data.wasSaved){
          recoverChange(newSession, data, FILE_RECOVERED_VERSION, recovered);
        }

        recoverCompilationCommand(data, recovered);

        applyRecovered(data.url, recovered);
      }
    }

    /**
     * Writes the recovered keys into the workspace entry for url; an empty map, meaning nothing
     * was sent, leaves the workspace untouched.
     */
    private void applyRecovered(@NotNull String url, @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      if (!recovered.isEmpty()) {
        myRemoteWorkspace.modify(url,
                                 wf -> {
                                   for (Map.Entry<WorkspaceFile.Key<?>, Object> recoveredEntry : recovered.entrySet()) {
                                     wf.put(recoveredEntry.getKey(), recoveredEntry.getValue());
                                   }
                                 });
      }
    }

    /**
     * Sends an open notification with the stored content at customVersion. Workspace keys are
     * recorded only if the send reports success.
     */
    private void recoverOpen(@NotNull Session session,
                             @NotNull FileRecoveryData data,
                             int customVersion,
                             @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      assert customVersion >= 0 : "Recovery is not reliable";
      assert data.fileContent != null : "No content in opened file?";

      final ClangOpenNotification.OpenData openRequestData =
        ClangOpenNotification.doPrepare(myContext, data.url, customVersion, data.fileContent, data.wasSaved);

      if (ClangOpenNotification.doSend(session.endpoints.getServer(), openRequestData)) {
        recovered.put(IS_OPENED, true);
        recovered.put(VERSION, customVersion);
        recovered.put(OP_CLASS, ClangOpenNotification.class);
        recovered.put(CONTENT, data.fileContent);
        recovered.put(IS_SAVED, data.wasSaved);
      }
    }

    /**
     * Resends the last reparse parameters under a new version. It does nothing without both stored
     * parameters and macros content, or when the guard forbids the file.
     */
    private void recoverReparse(@NotNull Session session,
                                @NotNull FileRecoveryData data,
                                int customVersion,
                                @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      assert customVersion >= 0;

      if (data.cc == null || data.macrosContent == null) {
        return;
      }

      if (!ClangRequestsHelper.isAllowedByGuard(myContext, data.url)) {
        return;
      }

      ClionWantDiagnostics wantDiagnostics = ClionWantDiagnostics.fromValue(data.cc.getWantDiagnostics());

      assert wantDiagnostics != null;

      // Copies every stored option and replaces only the document version, so the server reparses
      // with the same command.
      final ClionReparseTextDocumentParams newCC = new ClionReparseTextDocumentParams(
          new VersionedTextDocumentIdentifier(data.cc.getTextDocument().getUri(), customVersion),
          data.cc.getCompilationCommand(),
          data.cc.getClangTidyOptions(),
          data.cc.getClangNamehintOptions(),
          data.cc.getUnusedIncludesInspectionMode(),
          wantDiagnostics,
          data.cc.getEnableDFA());

      final ClangReparseNotification.ReparseData reparseData =
          new ClangReparseNotification.ReparseData(myContext, data.url, newCC, data.macrosContent);
      if (ClangReparseNotification.doSend(session.endpoints.getServer(), reparseData)) {
        recovered.put(VERSION, customVersion);
        recovered.put(OP_CLASS, ClangReparseNotification.class);
        recovered.put(REMOTE_COMPILATION_COMMAND, newCC);
      }
    }

    /**
     * Sends the stored content as a change at customVersion. A change event without a range
     * replaces the whole document under the protocol, so no previous state on the server is
     * needed.
     */
    private void recoverChange(@NotNull Session session,
                               @NotNull FileRecoveryData data,
                               int customVersion,
                               @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      assert customVersion >= 0 : "Recovery is not reliable!";
      assert data.fileContent != null;

      final VersionedTextDocumentIdentifier versionedDocId = new VersionedTextDocumentIdentifier();
      versionedDocId.setUri(myContext.getUrlConverter().toUri(data.url));
      versionedDocId.setVersion(customVersion);

      final TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
      changeEvent.setText(data.fileContent);

      final boolean success = ClangChangeNotification.doSend(
          session.endpoints.getServer(),
          new ClionDidChangeTextDocumentParams(
              versionedDocId,
              Collections.singletonList(changeEvent),
              false,
              customVersion));
      // The file is recorded as unsaved, matching the only case in which update calls this.
      if (success) {
        recovered.put(VERSION, customVersion);
        recovered.put(OP_CLASS, ClangChangeNotification.class);
        recovered.put(CONTENT, data.fileContent);
        recovered.put(IS_SAVED, false);
      }
    }

    /**
     * Sends nothing. It keeps the last reparse parameters under a separate recovered key, even for
     * files whose other resends failed or were not needed.
     */
    private void recoverCompilationCommand(@NotNull FileRecoveryData data,
                                           @NotNull Map<WorkspaceFile.Key<?>, Object> recovered) {
      if (data.cc != null) {
        recovered.put(REMOTE_RECOVERED_COMPILATION_COMMAND, data.cc);
      }
    }
  }
}
