/*
 * Keeps one clangd language-server session alive for a project and sends LSP requests to it. A
 * posted request runs either on the calling thread under a fair lock or on a single worker thread.
 * Each run reads a shared State (stage plus session) held by StateHolder, whose transitions are
 * compare-and-set on the exact State instance. When no live session exists and the request asks
 * for recovery, a new server is started and initialized, its daemon version is checked, and each
 * registered file's last sent state is replayed before the session is published as Running. stop()
 * moves to the terminal Stopped stage, drains the worker and then ends the process.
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangDaemonNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidChangeTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionModeParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClientServerProvider.ClientServerEndpoints;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFileRemoteProperties;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFileSharedData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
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
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.ide.PooledThreadExecutor;

import static com.jetbrains.cidr.lang.daemon.clang.ClangUtils.infoClangd;
import static com.jetbrains.cidr.lang.daemon.clang.ClangUtils.warnClangd;

public final class ClangServerAccessorImpl implements ClangServerAccessor {
  /**
   * Used only by recover as the limit handed to waitForServer.
   */
  private static final long CLANGD_STARTUP_TIMEOUT = ApplicationManager.getApplication().isInternal() ? 60000L : 3600000L; // 1 minute for internal, 1 hour for everything else
  private static final Logger LOG = Logger.getInstance(ClangServerAccessorImpl.class.getName());
  @NotNull
  private final ClangDaemonContext myContext;
  private final boolean myRunSynchronously;
  /**
   * Fair, so synchronous posts from several threads run their tasks one at a time in arrival
   * order, matching what the single worker thread gives in asynchronous mode.
   */
  private final ReentrantLock myRunSynchronouslyLock = new ReentrantLock(true);
  @NotNull
  private final ExecutorService myExecutorService = ConcurrencyUtil.newSingleThreadExecutor("CLang Server Accessor");
  @NotNull
  private final StateHolder myStateHolder = new StateHolder();

  /**
   * runSynchronously decides whether post runs tasks on the caller's thread or queues them on the
   * worker.
   */
  public ClangServerAccessorImpl(@NotNull ClangDaemonContext context, boolean runSynchronously) {
    this.myContext = context;
    this.myRunSynchronously = runSynchronously;
  }

  @Override
  public boolean isRunningSynchronously() {
    return this.myRunSynchronously;
  }

  @Override
  public CompletableFuture<Integer> shutDown() {
    // While a recovery is Initializing, swapping straight to None makes its waitForServer loop see
    // a different state and throw, so recover stops the half-started session itself and this
    // future can complete with 0 at once.
    State whenPostedState = this.myStateHolder.get();
    if (whenPostedState.stage == State.Stage.Initializing) {
      // We are not initialized yet so shutDown will not work. Nevertheless we should somehow
      // terminate the process this work we stopping state.
      if (this.myStateHolder.next(whenPostedState, new State(State.Stage.None, null))) {
        return CompletableFuture.completedFuture(0);
      }
    }

    // Otherwise shutdown is queued behind earlier tasks; the result carries the process exit code
    // from stopSession, or 0 when the accessor is Stopped or the request is skipped.
    CompletableFuture<Integer> result = new CompletableFuture<>();
    post(ClangRequest.newRequest(ClangRequestType.ShutDown)
           .action(server -> {
             State whenExecutedState = this.myStateHolder.get();
             // stop() stops the session on its own path, so nothing is done here once Stopped.
             if (whenExecutedState.isStopped()) {
               result.complete(0);
               return;
             }
             // The session may be null in stage None, in which case stopSession completes with 0.
             Session.stopSession(whenExecutedState.session).whenComplete((exitCode, ex) -> {
               if (ex != null) {
                 result.completeExceptionally(ex);
               }
               else {
                 result.complete(exitCode);
               }
             });
           }).onSkipped(() -> result.complete(0))
           .create());
    return result;
  }

  @Override
  @NotNull
  public CompletableFuture<Integer> stop() {
    State state;
    // The loop retries until its swap wins, so Stopped is always reached; no other caller moves
    // away from a Stopped instance, since shutDown only swaps from Initializing and recover only
    // from a state it read as not stopped or from its own Initializing instance.
    do {
      state = this.myStateHolder.get();
    }
    while (!this.myStateHolder.next(state, new State(State.Stage.Stopped, null)));
    // The session comes from the state that was replaced, so this path is the one that ends it;
    // stopSession still guards against a second stop.
    final Session session = state.session;
    // Already queued tasks still run, but each sees Stopped and skips its request.
    this.myExecutorService.shutdown();
    if (session == null) {
      return CompletableFuture.completedFuture(0);
    }

    // Runs on a pooled thread so the caller is not blocked by the wait of up to 1.5 s; the server
    // is stopped after the queue drains or the wait times out, and thenCompose flattens the nested
    // future.
    Supplier<CompletableFuture<Integer>> waitForTermination = () -> {
      boolean terminated = false;
      try {
        terminated = this.myExecutorService.awaitTermination(1500L, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException ex) {
        LOG.error(ex);
      }
      if (!terminated) {
        LOG.warn("Failed to wait until all the tasks are terminated");
      }
      return Session.stopSession(session);
    };
    return CompletableFuture.supplyAsync(waitForTermination, PooledThreadExecutor.INSTANCE).thenCompose(result -> result);
  }

  @Override
  public int getServerPid() {
    // -1 before the first successful recovery, after a failed one, or after stop().
    Session session = this.myStateHolder.get().session;
    return session != null ? session.connection.getPid() : -1;
  }

  @Override
  @Nullable
  public ServerCapabilities getCapabilities() {
    // get() blocks until the initialize handshake settles; null is returned with no session, when
    // initialization failed and completed the future with null, or when the wait is interrupted.
    Session session = this.myStateHolder.get().session;
    try {
      return session != null ? session.serverCapabilities.get() : null;
    }
    catch (InterruptedException | ExecutionException ex) {
      return null;
    }
  }

  @Override
  @Nullable
  public Future<?> post(@NotNull ClangRequest request) {
    // Requests posted after stop() never run; onSkipped is their only notification and the caller
    // gets null.
    if (this.myStateHolder.get().isStopped()) {
      request.onSkipped();
      return null;
    }
    ServerTask task = new ServerTask(request);
    // In synchronous mode the task, including any recovery it triggers, runs on the caller's
    // thread and the returned future is already complete with true.
    if (this.myRunSynchronously) {
      this.myRunSynchronouslyLock.lock();
      try {
        task.run();
        return CompletableFuture.completedFuture(true);
      }
      finally {
        this.myRunSynchronouslyLock.unlock();
      }
    }
    else {
      try {
        // stop() can shut the executor down between the stage check above and this submit, which
        // is why rejection is treated as a skip.
        return this.myExecutorService.submit(task);
      }
      catch (RejectedExecutionException ex) {
        request.onSkipped();
        return null;
      }
    }
  }

  /**
   * A null throwable means the future completed normally and nothing is logged; a crash-like
   * failure is logged by message only rather than with a full trace.
   */
  private static void logServerException(@Nullable Throwable throwable) {
    if (throwable != null) {
      if (ClangServerAccessorImpl.isCrashedServerException(throwable)) {
        LOG.warn("Looks like server has crashed: " + throwable.getMessage());
      }
      else {
        LOG.warn(throwable);
      }
    }
  }

  /**
   * Walks the cause chain starting with the throwable itself, e.g. a CompletionException wrapping
   * an IOException counts as a crash.
   */
  private static boolean isCrashedServerException(@NotNull Throwable thr) {
    Throwable cause = thr;
    do {
      if (cause instanceof IOException ) {
        return true;
      }
    } while ((cause = cause.getCause()) != null);
    return false;
  }

  /**
   * One instance per direction per session; it logs each protocol line at once and republishes it
   * on the project message bus later on the UI thread, skipping publication if the project was
   * disposed meanwhile.
   */
  private static class ConnectionInOutLogger implements Consumer<String> {
    @NotNull private final Project myProject;
    private final boolean myIncoming;

    ConnectionInOutLogger(@NotNull Project project, boolean incoming) {
      this.myProject = project;
      this.myIncoming = incoming;
    }

    public void accept(String line) {
      infoClangd(ClangServerAccessorImpl.LOG, (this.myIncoming ? "Incoming: " : "Outgoing: ") + line);
      ApplicationManager.getApplication().invokeLater(() -> {
        if (!this.myProject.isDisposed()) {
          this.myProject.getMessageBus()
            .syncPublisher(ClangServerListener.TOPIC)
            .onMessage(line, this.myIncoming);
        }
      });
    }
  }

  /**
   * Works as a two-state machine over the server's error output: lines between the begin and end
   * markers are buffered and logged as one crash-dump warning, every other line is logged on its
   * own, and empty lines are dropped before any marker check so they never reach the dump.
   */
  private static class ConnectionErrorsLogger implements Consumer<String> {
    private StringBuilder myStackDumpBuilder = new StringBuilder();
    private boolean myInsideStackDump = false;

    public void accept(String line) {
      if (StringUtil.isEmpty(line)) {
        return;
      }

      if (line.contains("---Stack Dump Begin---")) {
        this.myInsideStackDump = true;
      }
      else if (line.contains("---Stack Dump End---")) {
        ClangServerAccessorImpl.LOG.warn("clangd crash dump:\n" + this.myStackDumpBuilder.toString());
        this.myInsideStackDump = false;
        // A fresh builder so the next dump starts empty.
        this.myStackDumpBuilder = new StringBuilder();
      }
      else if (this.myInsideStackDump) {
        this.myStackDumpBuilder.append(line).append('\n');
      }
      else {
        warnClangd(ClangServerAccessorImpl.LOG, "clangd: " + line);
      }
    }
  }

  /**
   * Pairs one server connection with its bound endpoints; serverCapabilities settles once the
   * initialize handshake and version check finish, and myIsStopped lets stopSession act only once
   * per session.
   */
  private static class Session {
    @NotNull
    final ServerConnection connection;
    @NotNull
    final ClientServerEndpoints endpoints;
    @NotNull
    final CompletableFuture<ServerCapabilities> serverCapabilities = new CompletableFuture<>();

    @NotNull
    private final AtomicBoolean myIsStopped = new AtomicBoolean(false);
    /**
     * Set only after shutdown and exit were sent; the stop handler uses it to tell an orderly
     * shutdown from a failure.
     */
    private boolean myIsShutDown;

    private Session(@NotNull ServerConnection connection, @NotNull ClientServerEndpoints endpoints) {
      this.connection = connection;
      this.endpoints = endpoints;
    }

    /**
     * True only when the future finished normally with non-null capabilities; a version mismatch
     * completes it with null, so the result is false.
     */
    boolean isInitialized() {
      try {
        return this.serverCapabilities.isDone() && !this.serverCapabilities.isCompletedExceptionally() && this.serverCapabilities.get() != null;
      }
      catch (InterruptedException | ExecutionException ex) {
        return false;
      }
    }

    boolean isActive() {
      return this.connection.isActive();
    }

    boolean isShutDown() {
      return this.myIsShutDown;
    }

    /**
     * Creates the connection, binds the endpoints, sends initialize and returns without waiting,
     * so the caller must wait on serverCapabilities; null is returned on any failure after
     * stopping whatever was created.
     */
    @Nullable
    static Session startSession(@NotNull final ClangDaemonContext context) {
      ServerConnection connection = context.getConnectionProvider().create();
      if (connection == null) {
        LOG.warn("Failed to connect to the clangd");
        return null;
      }

      // The two in/out loggers differ only in their incoming flag, false for the first and true
      // for the second.
      ClientServerEndpoints endpoints = context.getClientServerProvider()
        .bind(context, connection, new ClangServerAccessorImpl.ConnectionErrorsLogger(), new ClangServerAccessorImpl.ConnectionInOutLogger(context.getProject(), false), new ClangServerAccessorImpl.ConnectionInOutLogger(context.getProject(), true));
      if (endpoints == null) {
        connection.stop();
        LOG.warn("Failed to bind client and server to a process");
        return null;
      }

      Session session = new Session(connection, endpoints);

      InitializeParams initParams = createInitParams(context);
      if (initParams == null) {
        warnClangd(LOG, "Project is already disposed or doesn't have base directory.");
        stopSession(session);
        return null;
      }

      try {
        // The chain maps the initialize result through the version check to capabilities or null;
        // whenComplete runs on both success and failure, so serverCapabilities always settles and
        // waitForServer cannot wait on it forever, and if stopSession settled it first this later
        // complete has no effect.
        endpoints.getServer().initialize(initParams)
          .thenCompose(res -> onInitializeResult(context, endpoints, res))
          .whenComplete((res, ex) -> {
            logServerException(ex);
            session.serverCapabilities.complete(res != null ? res.getCapabilities() : null);
          });
      }
      catch (Throwable throwable) {
        logServerException(throwable);
        stopSession(session);
        return null;
      }

      return session;
    }

    @NotNull
    static CompletableFuture<Integer> stopSession(@Nullable Session session) {
      if (session == null) {
        return CompletableFuture.completedFuture(0);
      }
      if (!session.myIsStopped.compareAndSet(false, true)) {
        return session.connection.getStopFuture();
      }

      // Settling the capabilities with null first wakes any waitForServer loop, which then fails
      // its isInitialized check.
      session.serverCapabilities.complete(null);
      try {
        if (session.connection.isActive()) {
          session.endpoints.getServer().shutdown();
          session.endpoints.getServer().exit();

          session.myIsShutDown = true;
          Thread.sleep(50L);
        }
      }
      catch (Throwable throwable) {
        LOG.warn(throwable);
      }

      Disposer.dispose(session.endpoints);
      session.connection.stop();
      return session.connection.getStopFuture();
    }

    @NotNull
    private static CompletableFuture<InitializeResult> onInitializeResult(@NotNull ClangDaemonContext context, @NotNull ClientServerEndpoints endpoints, @Nullable InitializeResult res) {
      if (res == null) {
        return CompletableFuture.completedFuture(null);
      }
      Object experimental = res.getCapabilities().getExperimental();
      if (checkDaemonVersion(context, experimental)) {
        ClionModeParams clionModeParams = new ClionModeParams(true);
        return endpoints.getServer().clionModeOn(clionModeParams).thenApply(any -> res);
      }
      else {
        return CompletableFuture.completedFuture(null);
      }
    }

    /**
     * Returns true only when the reported version equals 38; e.g. a server reporting 37 builds the
     * message "...is 37, but expected version is 38", is logged, and leads to null capabilities
     * and a failed recovery. The message uses <br> because it is shown in a notification.
     */
    private static boolean checkDaemonVersion(@NotNull ClangDaemonContext context, @Nullable Object experimental) {
      String error = null;
      Integer daemonVersion = getDaemonVersion(experimental);
      if (daemonVersion == null) {
        error = "Cannot get clion-clangd version. Is this a clion-clangd?";
      }
      else if (!daemonVersion.equals(38)) {
        error = "Version of clion-clangd is " + daemonVersion + ", but expected version is " + 38;
      }

      if (error != null) {
        if (context.isCustomClangdUsed()) {
          String customClangdMessage = "You are using custom clangd, check option \"CLANGD_PATH\". Did you forget to update it?";
          if (PluginManagerCore.isRunningFromSources()) {
            error += "<br><br>DEVELOPER NOTICE:<br>" + customClangdMessage;
          }
          else {
            error += "<br>" + customClangdMessage;
          }
        }
        else if (PluginManagerCore.isRunningFromSources()) {
          error += "<br><br>DEVELOPER NOTICE:<br>Probably you need to execute `DownloadCLionDependencies` run configuration.";
        }

        // The notification is shown on the UI thread only outside headless mode, and only if the
        // context has not been stopped by the time it runs; the warning is logged in every case.
        if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
          String finalError = error;
          ApplicationManager.getApplication().invokeLater(() -> {
            if (!context.isStopped()) {
              //noinspection deprecation
              Notifications.Bus.notify(new ClangDaemonNotification(finalError), context.getProject());
            }
          });
        }

        LOG.warn(error);
      }

      return error == null;
    }

    @Nullable
    private static Integer getDaemonVersion(@Nullable Object experimental) {
      if (experimental instanceof JsonObject) {
        JsonObject asJson = (JsonObject) experimental;
        Object daemonVersion = asJson.get("clionDaemon");
        if (daemonVersion instanceof JsonPrimitive) {
          JsonPrimitive asPrimitive = (JsonPrimitive) daemonVersion;
          return asPrimitive.getAsInt();
        }
      }
      else if (experimental instanceof Map) {
        Object daemonVersion = ((Map) experimental).get("clionDaemon");
        if (daemonVersion instanceof Number) {
          return ((Number) daemonVersion).intValue();
        }
      }

      return null;
    }

    @Nullable
    private static InitializeParams createInitParams(@NotNull ClangDaemonContext context) {
      String baseDirPath = context.getProject().getBasePath();
      if (baseDirPath == null) {
        return null;
      }

      InitializeParams initParams = new InitializeParams();
      // The process id sent is this application's own pid, parsed from its string form.
      initParams.setProcessId(Integer.parseInt(OSProcessUtil.getApplicationPid()));
      initParams.setRootUri(context.getUrlConverter().toUri(baseDirPath));

      WorkspaceClientCapabilities workspaceClientCapabilities = new WorkspaceClientCapabilities();
      workspaceClientCapabilities.setApplyEdit(Boolean.TRUE);
      workspaceClientCapabilities.setExecuteCommand(new ExecuteCommandCapabilities(Boolean.TRUE));
      List<SymbolKind> symbolKinds = new ArrayList<>();
      // Every SymbolKind value is advertised for workspace symbols.
      Collections.addAll(symbolKinds, SymbolKind.values());
      SymbolKindCapabilities symbolKindCapabilities = new SymbolKindCapabilities(symbolKinds);
      workspaceClientCapabilities.setSymbol(new SymbolCapabilities(symbolKindCapabilities));

      TextDocumentClientCapabilities textDocumentClientCapabilities = new TextDocumentClientCapabilities();
      textDocumentClientCapabilities.setCodeAction(new CodeActionCapabilities());
      textDocumentClientCapabilities.setCodeLens(new CodeLensCapabilities());
      // Completion items are advertised without snippet support.
      textDocumentClientCapabilities.setCompletion(new CompletionCapabilities(new CompletionItemCapabilities(Boolean.FALSE)));
      textDocumentClientCapabilities.setDefinition(new DefinitionCapabilities());
      textDocumentClientCapabilities.setDocumentHighlight(new DocumentHighlightCapabilities());
      textDocumentClientCapabilities.setDocumentLink(new DocumentLinkCapabilities());
      textDocumentClientCapabilities.setDocumentSymbol(new DocumentSymbolCapabilities());
      textDocumentClientCapabilities.setFormatting(new FormattingCapabilities());
      textDocumentClientCapabilities.setHover(new HoverCapabilities());
      // On-type formatting is left out of the advertised capabilities.
      textDocumentClientCapabilities.setOnTypeFormatting(null);
      textDocumentClientCapabilities.setRangeFormatting(new RangeFormattingCapabilities());
      textDocumentClientCapabilities.setReferences(new ReferencesCapabilities());
      textDocumentClientCapabilities.setRename(new RenameCapabilities());
      textDocumentClientCapabilities.setSignatureHelp(new SignatureHelpCapabilities());
      // willSave and willSaveWaitUntil are declared unsupported, didSave supported.
      textDocumentClientCapabilities.setSynchronization(new SynchronizationCapabilities(false, false, true));
      ClientCapabilities clientCapabilities = new ClientCapabilities(workspaceClientCapabilities, textDocumentClientCapabilities, null);
      initParams.setCapabilities(clientCapabilities);
      return initParams;
    }

  }

  /**
   * All access is synchronized on the holder, and next compares by identity, not equality: if two
   * threads both read state S, the first swap from S wins and the second gets false, so a caller
   * can only advance from the exact state it observed.
   */
  private static class StateHolder {
    @NotNull
    private State myState = new State(State.Stage.None, null);

    @NotNull
    private synchronized State get() {
      return this.myState;
    }

    /** @noinspection BooleanMethodIsAlwaysInverted*/
    private synchronized boolean next(@NotNull State expected, @NotNull State next) {
      if (expected == this.myState) {
        this.myState = next;
        return true;
      }
      return false;
    }

    /** @noinspection BooleanMethodIsAlwaysInverted*/
    private synchronized boolean nextOrDie(@NotNull State expected, @NotNull State next) {
      if (!next(expected, next)) {
        Session.stopSession(next.session);
        return false;
      }
      return true;
    }
  }

  /**
   * Immutable stage and session pair; None means no usable session and recovery may start,
   * Initializing means a recovery owns the state, Running holds the current session, and Stopped
   * is terminal.
   */
  private static class State {
    public final Stage stage;
    @Nullable
    public final Session session;

    private State(Stage stage, @Nullable Session session) {
      this.stage = stage;
      this.session = session;
    }

    private boolean isStopped() {
      return this.stage == Stage.Stopped;
    }

    enum Stage {
      None,
      Initializing,
      Running,
      Stopped
    }
  }

  /**
   * Runs one request: finds or recovers a session, then sends; any throwable is logged rather than
   * rethrown, so the worker thread keeps running and the submitted future completes normally.
   */
  private class ServerTask implements Runnable {

    @NotNull
    private final ClangRequest myRequest;

    private ServerTask(@NotNull ClangRequest request) {
      this.myRequest = request;
    }

    @Override
    public void run() {
      try {
        AtomicBoolean wasStopped = new AtomicBoolean();
        Session session = getActiveSession(wasStopped);
        // getActiveSession always returns null when it sets the stopped flag.
        if (wasStopped.get()) {
          assert session == null : "Why service was stopped, but there is a session?";
          this.myRequest.onSkipped();
          warnClangd(LOG, "Request '" + myRequest.getType() + "' was skipped because the server was stopped.");
          return;
        }
        if (session == null) {
          this.myRequest.onSkipped();
          warnClangd(LOG, "Request '" + this.myRequest.getType() + "' was skipped because the server is down. Recovery for the request is " + (this.myRequest.requiresRecover() ? "required." : "not required."));
          return;
        }

        // Sent on the same thread that ran any recovery, so a request that triggered a restart
        // reaches the new server only after its files were replayed.
        this.myRequest.send(session.endpoints.getServer());
      }
      catch (Throwable ex) {
        logServerException(ex);
      }
    }

    @Nullable
    private Session getActiveSession(AtomicBoolean wasStopped) {
      State state = myStateHolder.get();
      wasStopped.set(false);
      if (state.isStopped()) {
        wasStopped.set(true);
        return null;
      }

      if (state.session != null && state.session.isActive()) {
        return state.session;
      }

      // Some requests do not require recovery process
      return this.myRequest.requiresRecover() ? recover(state) : null;
    }

    @Nullable
    private Session recover(@NotNull State oldState) {
      Session oldSession = oldState.session;
      assert oldSession == null || !oldSession.isActive();

      if (oldState.stage == State.Stage.Initializing) {
        // Someone is doing the recovery right now
        return null;
      }

      State initState = new State(State.Stage.Initializing, null);
      if (!myStateHolder.next(oldState, initState)) {
        return null;
      }

      Session newSession = null;
      try {
        // The old session is ended before the new one starts; stopSession returns at once when it
        // was already stopped.
        Session.stopSession(oldSession);
        newSession = Session.startSession(myContext);
        if (newSession == null) {
          return null;
        }

        // Until the swap to Running below, any task reading the state sees Initializing with no
        // session and is skipped, so nothing reaches the new server before its files are replayed.
        waitForServer(initState, newSession, CLANGD_STARTUP_TIMEOUT);
        assert newSession.isInitialized();
        attachStopHandler(newSession);
        update(newSession);
        // If stop() or shutDown replaced the Initializing state meanwhile, nextOrDie ends the new
        // session.
        if (!myStateHolder.nextOrDie(initState, new State(State.Stage.Running, newSession))) {
          warnClangd(LOG, "Failed to swap sessions, most likely service was stopped earlier");
          return null;
        }
        return newSession;
      }
      catch (TimeoutException ex) {
        Session.stopSession(newSession);
        LOG.warn("Clangd server restarts too slow", ex);
        return null;
      }
      catch (Throwable thr) {
        Session.stopSession(newSession);
        LOG.warn("Failed to restart server", thr);
        return null;
      }
      finally {
        // Resets to None only if the state is still this recovery's Initializing instance, so
        // neither a successful Running swap nor a Stopped state is undone.
        myStateHolder.next(initState, new State(State.Stage.None, null));
      }
    }

    /**
     * Polls in 500 ms slices instead of one blocking get so it can notice the state moving away
     * from initState and enforce the total timeout; with a 60000 ms limit that is roughly 120
     * polls before a TimeoutException.
     */
    private void waitForServer(@NotNull State initState, @NotNull Session session, long timeoutMs) throws InterruptedException, ExecutionException, TimeoutException {
      assert initState.stage == State.Stage.Initializing;
      long start = System.currentTimeMillis();
      CompletableFuture<ServerCapabilities> initFuture = session.serverCapabilities;
      while (!initFuture.isDone()) {
        try {
          initFuture.get(500L, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException ignore) {
        }

        if (myStateHolder.get() != initState) {
          throw new IllegalStateException("Probably the clangd server was stopped before it is initialized");
        }

        if (System.currentTimeMillis() - start > timeoutMs) {
          throw new TimeoutException("Waiting for clangd server to start up takes more than " + timeoutMs + "ms.");
        }
      }

      // The future can finish with null when initialize returned null, the version check failed,
      // or stopSession settled it.
      if (!session.isInitialized()) {
        throw new IllegalStateException("Failed to initialize server: capabilities are null.");
      }
    }

    /**
     * When the process stops, pending answers in the files registry and the guard's pending
     * futures are completed; then, on the UI thread and only while context and project are alive,
     * listeners hear of a shutdown if stopSession sent shutdown and exit, or of a failure
     * otherwise.
     */
    private void attachStopHandler(@NotNull Session session) {
      session.connection
        .getStopFuture()
        .thenAccept((value) -> {
          myContext.getFilesRegistry().modify(modifier -> modifier.completePendingAnswers());
          ClangBlackList guard = myContext.getGuard();
          if (guard != null) {
            guard.completePendingFutures();
          }

          ApplicationManager.getApplication().invokeLater(() -> {
            Project project = myContext.getProject();
            if (!myContext.isStopped() && !project.isDisposed()) {
              if (session.isShutDown()) {
                project.getMessageBus()
                  .syncPublisher(ClangServerListener.TOPIC)
                  .onServerShutDown();
              }
              else {
                project.getMessageBus()
                  .syncPublisher(ClangServerListener.TOPIC)
                  .onServerFailure();
              }
            }
          });
        });
    }

    /**
     * Replays file state to the new server. Opened files get an open notification with their
     * stored content; non-opened unsaved files get a full-text change; non-opened saved files get
     * nothing. Only files whose send succeeded get their remote properties written back, so the
     * rest stay as cleared.
     */
    private void update(@NotNull Session newSession) {
      ClangFilesRegistry filesRegistry = myContext.getFilesRegistry();
      // It is crucially important to compute toProcess list _and_ to clear it atomically.
      // The 'ClangServerAccessor.post' method can be called from different threads (even in parallel),
      // so data in registry sometimes can be 'half-updated'. We should not allow our recovering
      // to take this into consideration.
      List<FileRecoveryData> toProcess = filesRegistry.apply(modifier -> {
        List<ClangFile> clangFiles = filesRegistry.getFiles();
        List<FileRecoveryData> result = new ArrayList<>(clangFiles.size());
        for (ClangFile clangFile : clangFiles) {
          ClangFileSharedData fileData = modifier.getSharedData(clangFile);
          int version = fileData.get(ClangFileRemoteProperties.REMOTE_VERSION).intValue();
          boolean isOpened = fileData.get(ClangFileRemoteProperties.REMOTE_IS_OPENED).booleanValue();
          String fileContent = fileData.get(ClangFileRemoteProperties.REMOTE_CONTENT);
          String macroDefinitions = fileData.get(ClangFileRemoteProperties.REMOTE_MACRO_DEFINITIONS);
          ClionReparseTextDocumentParams cc = fileData.get(ClangFileRemoteProperties.REMOTE_COMPILATION_COMMAND);
          boolean isSaved = fileData.get(ClangFileRemoteProperties.REMOTE_IS_SAVED).booleanValue();
          ClangFile.Operation op = fileData.get(ClangFileRemoteProperties.REMOTE_OPERATION);
          result.add(new FileRecoveryData(clangFile.getUrl(), version, isOpened, fileContent, macroDefinitions, cc, isSaved, op));
        }

        // Clears the registry's remote state in the same call as the snapshot; entries are
        // restored below only for files whose replay succeeded.
        modifier.dropRemoteState();
        return result;
      });

      for (FileRecoveryData data : toProcess) {
        FileRecoveryData recovered = null;
        if (data.isOpened) {
          boolean needReparse = this.recoveryNeedReparse(data);
          // When a reparse will follow, the file is opened one version lower: stored version 5
          // opens as 4, then the reparse restores 5 with the original compile command and
          // operation. If only the open succeeds, version 4 with op Open and no command is
          // recorded.
          FileRecoveryData openRecovery = new FileRecoveryData(data.url, needReparse ? data.version - 1 : data.version, data.isOpened, data.fileContent, data.macrosContent, null, data.wasSaved, ClangFile.Operation.Open);
          // Opened files are expected to have version at least 1, or at least 2 when a reparse
          // follows.
          assert openRecovery.version > 0 : "Recovery is not reliable";
          assert openRecovery.fileContent != null : "No content in opened file?";
          ClangOpenNotification.OpenData openRequestData = ClangOpenNotification.doPrepare(myContext, openRecovery.url, openRecovery.version, openRecovery.fileContent, openRecovery.wasSaved);
          if (ClangOpenNotification.doSend(newSession.endpoints.getServer(), openRequestData)) {
            recovered = openRecovery;
          }

          if (needReparse) {
            FileRecoveryData reparseRecovery = data;
            assert reparseRecovery.cc != null;
            assert reparseRecovery.macrosContent != null;
            ClangReparseNotification.ReparseData reparseData = new ClangReparseNotification.ReparseData(myContext, reparseRecovery.url, reparseRecovery.cc, reparseRecovery.macrosContent);
            if (ClangReparseNotification.doSend(newSession.endpoints.getServer(), reparseData)) {
              recovered = reparseRecovery;
            }
          }
        }
        else if (!data.wasSaved) {
          // Recorded as a Reparse operation with macro definitions and compile command cleared,
          // since only the text is resent.
          FileRecoveryData changeRecovery = new FileRecoveryData(data.url, data.version, data.isOpened, data.fileContent, (String)null, (ClionReparseTextDocumentParams)null, data.wasSaved, ClangFile.Operation.Reparse);
          VersionedTextDocumentIdentifier versionedDocId = new VersionedTextDocumentIdentifier();
          versionedDocId.setUri(myContext.getUrlConverter().toUri(changeRecovery.url));
          versionedDocId.setVersion(changeRecovery.version);
          // No range is set, so the event carries the whole stored text.
          TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
          changeEvent.setText(changeRecovery.fileContent);
          boolean success = ClangChangeNotification.doSend(newSession.endpoints.getServer(), new ClionDidChangeTextDocumentParams(versionedDocId, Collections.singletonList(changeEvent), false, changeRecovery.version));
          if (success) {
            recovered = changeRecovery;
          }
        }

        if (recovered != null) {
          FileRecoveryData finalRecovered = recovered;
          filesRegistry.modify((modifier) -> {
            ClangFileSharedData shared = modifier.getSharedData(finalRecovered.url);
            assert shared != null;
            shared.put(ClangFileRemoteProperties.REMOTE_VERSION, finalRecovered.version);
            shared.put(ClangFileRemoteProperties.REMOTE_IS_OPENED, finalRecovered.isOpened);
            shared.put(ClangFileRemoteProperties.REMOTE_CONTENT, finalRecovered.fileContent);
            shared.put(ClangFileRemoteProperties.REMOTE_MACRO_DEFINITIONS, finalRecovered.macrosContent);
            shared.put(ClangFileRemoteProperties.REMOTE_COMPILATION_COMMAND, finalRecovered.cc);
            shared.put(ClangFileRemoteProperties.REMOTE_IS_SAVED, finalRecovered.wasSaved);
            shared.put(ClangFileRemoteProperties.REMOTE_OPERATION, finalRecovered.op);
          });
        }
      }
    }

    /**
     * True only when the request being run is AST-based on this very file and both its macro
     * definitions and compile command were stored.
     */
    private boolean recoveryNeedReparse(@NotNull FileRecoveryData data) {
      if (this.myRequest instanceof ClangASTBasedRequest) {
        ClangFile file = ((ClangASTBasedRequest) this.myRequest).getFile();
        return file.getUrl().equals(data.url) && data.macrosContent != null && data.cc != null;
      }
      else {
        return false;
      }
    }

    /**
     * Immutable snapshot of one file's remote properties, used both when reading the registry and
     * when writing back after a successful replay.
     */
    private class FileRecoveryData {
      @NotNull
      public final String url;
      public final int version;
      public final boolean isOpened;
      @Nullable
      public final String fileContent;
      @Nullable
      public final String macrosContent;
      @Nullable
      public final ClionReparseTextDocumentParams cc;
      public final boolean wasSaved;
      @Nullable
      public final ClangFile.Operation op;

      private FileRecoveryData(@NotNull String url, int version, boolean isOpened, @Nullable String fileContent, @Nullable String macrosContent, @Nullable ClionReparseTextDocumentParams cc, boolean wasSaved, @Nullable ClangFile.Operation op) {
        this.url = url;
        this.version = version;
        this.isOpened = isOpened;
        this.fileContent = fileContent;
        this.macrosContent = macrosContent;
        this.cc = cc;
        this.wasSaved = wasSaved;
        this.op = op;
      }
    }
  }

  @Override
  public @Nullable org.eclipse.lsp4j.jsonrpc.Endpoint getRemoteEndpoint() {
    final Session session = this.myStateHolder.get().session;
    return session != null ? session.endpoints.getRemoteEndpoint() : null;
  }
}
