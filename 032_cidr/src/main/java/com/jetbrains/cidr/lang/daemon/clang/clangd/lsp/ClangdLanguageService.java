/*
 * Bridges the IDE's C/C++ editing model to a clangd language server by turning IDE queries and
 * file events into LSP messages sent through ClangdRequestsPlanner. Open, change, save, close and
 * move events adjust per-URL LocalWorkspaceFile state and versions, then queue matching
 * notifications. AST-based queries such as goto definition, AST or token dumps and completion
 * first get a current parse through getOrParse, which reuses the last parse response if it is
 * still fresh and otherwise starts a reparse. Parse responses and requests carry reference counts
 * in user data, and when the last user lets go, any work that is still outstanding and out of date
 * is cancelled on the server. Heavy work is collected in a ClangHeavyRequestBuilder and run only
 * after the workspace lambda returns.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.Producer;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBus;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangCrashReport;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultConsumer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ThrowableFunction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.memory.ClangMemoryUsageWatchDogImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCompletionParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangASTBasedRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangAbstractRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCancelParseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangChangeNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCloseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLine;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLineArgument;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCompletionRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDeleteNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDumpASTRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDumpTokensRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangFormatConfigurationRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangFormatRangeRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangGotoDefinitionRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangHeavyRequestBuilder;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangIndentRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOpenNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangParseCommandLineRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangPreprocessRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReparseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangSaveRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessor;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.PendingParseListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFile;
import com.jetbrains.cidr.lang.psi.OCFragmentVirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;

import org.eclipse.lsp4j.CompletionContext;
import org.eclipse.lsp4j.CompletionTriggerKind;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams;
import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.Endpoint;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.cidr.lang.daemon.clang.ClangUtils.warnClangd;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils.offset2LspPos;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction.newInteraction;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse.areAnswersCompleted;
import static java.lang.Math.min;

/**
 * Serves the ClangLanguageService API for one daemon context and also acts as the workspace's
 * PendingParseListener, so the workspace can ask it to drop the oldest pending parse when too many
 * pile up.
 */
public final class ClangdLanguageService implements ClangLanguageService, PendingParseListener {
  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());

  /**
   * Per-file count of open holders, keyed by OpenRequestId. The default supplier creates an empty
   * HashMap on first access, so an empty map means no holder keeps the file open on the server.
   */
  private static final WorkspaceFile.Key<Map<OpenRequestId, Integer>> OPEN_REQUESTS =
    new WorkspaceFile.Key<>("OpenRequests", HashMap::new);
  /**
   * Attached to parse responses and AST requests. It records every live usage ID, and once the
   * last usage is freed the object becomes a candidate for cancellation.
   */
  private static final Key<UsagesInfo> USAGES_MAP = new Key<>("UsagesMap");
  /**
   * Only whether this key is present matters. Once set, sendCancelParse and cancelRequest do not
   * send a second cancellation for the same object.
   */
  private static final Key<Object> CANCELED_FLAG = new Key<>("CanceledFlag");

  @NotNull
  private final ClangDaemonContext myContext;
  @NotNull
  private final Project myProject;
  @NotNull
  private final ClangLocalWorkspace myWorkspace;
  @NotNull
  private final ClangIdeFacade myIdeFacade;
  @NotNull
  private final ClangdRequestsPlanner myRequestsPlanner;
  @NotNull
  private final ClangMemoryUsageWatchDog myMemoryUsageWatchDog;

  /**
   * Identity-based and synchronized, and filled only when the debug cancellation registry flag is
   * on. debugDumpUsages iterates it while holding its monitor, which a synchronized set requires
   * for safe iteration.
   */
  @NotNull
  private final Set<UserDataHolder> myDebugUsagesSet = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

  /**
   * Maps (url, parse version, offset) to the goto-definition request already sent for that
   * position. Guava evicts entries beyond 4096, which is 4 * 1024.
   */
  @NotNull
  private final Cache<GotoDefinitionKey, ClangGotoDefinitionRequest> myGotoDefinitionCache = CacheBuilder.newBuilder().
    maximumSize(4 * 1024).build();

  /**
   * Creates the server accessor from the context's provider. If the context asks for it, it posts
   * a no-op interaction so that the accessor's posting path runs before any real request arrives.
   */
  @NotNull
  public static ClangdLanguageService create(@NotNull ClangDaemonContext context) {
    ClangServerAccessor accessor = context.getServerAccessorProvider().createServerAccessor(context);
    if (context.shouldStartServerImmediately()) {
      // Starts server at the moment
      accessor.post(ClangInteraction.createSimple("Misc", (server) -> {/*nop*/}, true));
    }
    return new ClangdLanguageService(context, accessor);
  }

  /**
   * Every field except the watchdog is set before this instance registers as a pending-parse
   * listener. The watchdog is created last and receives the instance itself.
   */
  private ClangdLanguageService(@NotNull ClangDaemonContext context, @NotNull ClangServerAccessor serverAccessor) {
    myContext = context;
    myProject = context.getProject();
    myWorkspace = context.getLocalWorkspace();
    myIdeFacade = context.getIdeFacade();
    myRequestsPlanner = new ClangdRequestsPlanner(context.getDescriptor(), serverAccessor);
    myWorkspace.addPendingParseListener(this);
    myMemoryUsageWatchDog = new ClangMemoryUsageWatchDogImpl(context, this);
  }

  /**
   * Called by the workspace when pending parses overflow. The oldest response is cancelled under
   * the modify lock for its own URL, and sendCancelParse ignores responses that were already
   * cancelled.
   */
  @Override
  public void onOverflow(@NotNull ClangParseResponse oldest) {
    myWorkspace.modify(oldest.getUrl(), wf -> sendCancelParse(wf, oldest));
  }

  @NotNull
  @Override
  public MessageBus getMessageBus() {
    return myContext.getMessageBus();
  }

  @Override
  public boolean isActive() {
    return !myContext.isStopped();
  }

  @NotNull
  @Override
  public ClangTelemetry getTelemetry() {
    return myContext.getTelemetry();
  }

  @NotNull
  @Override
  public ClangMemoryUsageWatchDog getMemoryUsageWatchDog() {
    return myMemoryUsageWatchDog;
  }

  /**
   * Follows the same pattern as the other AST-based queries. computeWithParsedInternal builds the
   * request against a valid parse, and applyConsumer hands the result over and then releases both
   * usages.
   */
  @Override
  public <E extends Throwable> void gotoDefinition(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<List<ClangSym>, E> consumer)
    throws E
  {
    ClangResultImpl<List<ClangSym>> result = computeWithParsedInternal("gotoDefinition", file,
      (modifier, response) -> sendGotoDefinition(response, file, offset));
    applyConsumer(consumer, result);
  }

  /**
   * Sends an AST dump at the given offset, using the same parse-and-release flow as
   * gotoDefinition.
   */
  @Override
  public <E extends Throwable> void dumpAST(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<String, E> consumer) throws E {
    ClangResultImpl<String> result = computeWithParsedInternal("dumpAST", file, (modifier, response) -> sendDumpAST(response, file, offset));
    applyConsumer(consumer, result);
  }

  /**
   * Sends a token dump at the given offset, using the same parse-and-release flow as
   * gotoDefinition.
   */
  @Override
  public <E extends Throwable> void dumpTokens(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<String, E> consumer) throws E {
    ClangResultImpl<String> result = computeWithParsedInternal("dumpTokens", file, (modifier, response) -> sendDumpTokens(response, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void complete(
    @NotNull VirtualFile file,
    int offset,
    @NotNull CompletionTriggerKind kind,
    boolean clangdOnlyMode,
    @NotNull ClangResultConsumer<Either<List<CLionCompletionItem>, CLionCompletionList>, E> consumer
  ) throws E
  {
    // The parse response is not passed to the completion request. computeWithParsedInternal still
    // needs a non-null parse, though, so a file that is not opened or not acceptable gives a
    // result whose future completes with null.
    ClangResultImpl<Either<List<CLionCompletionItem>, CLionCompletionList>> result =
      computeWithParsedInternal("complete", file,
          (wf, response) -> sendRequestComplete(file, offset, kind, clangdOnlyMode));
    applyConsumer(consumer, result);
  }

  @NotNull
  @Override
  public CompletableFuture<ClionFileStats> requestTimingStats(@NotNull VirtualFile file) {
    // This future always completes. It takes the server's stats, or null when the interaction is
    // skipped or rejected.
    CompletableFuture<ClionFileStats> result = new CompletableFuture<>();
    myRequestsPlanner.sendImmediately(newInteraction("RequestTimingsStat")
      .action(serverObj -> {
        ClangServer server = (ClangServer)serverObj;
        server.clionRequestTimingsStat(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file.getUrl())))
          .whenComplete((res, ex) -> result.complete(res));
      })
      .onSkipped(() -> result.complete(null))
      .onRejected(() -> result.complete(null))
      .requiresRecover()
      .create());
    return result;
  }


  @NotNull
  @Override
  public CompletableFuture<String> preprocess(@NotNull VirtualFile file) {
    // Only a read lock on the file's URL is taken here. The request's own future is returned, and
    // it completes once the server answers.
    return myWorkspace.applyWithRead(file.getUrl(), wf -> {
      TextDocumentIdentifier identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(wf.getUrl()));
      ClangPreprocessRequest request = new ClangPreprocessRequest(file.getUrl(), identifier);
      myRequestsPlanner.send(ClangPreprocessRequest.createPromise(myContext, request));
      return request.getResponse();
    });
  }

  @NotNull
  @Override
  public CompletableFuture<String> requestClangFormatConfiguration(@NotNull VirtualFile file) {
    // Files that are not opened on the server get an already-completed null future, without any
    // request being sent.
    return withOpenedFile(file, wf -> sendRequestClangFormatConfiguration(file));
  }

  @NotNull
  @Override
  public CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull VirtualFile file, @NotNull TextRange range, @Nullable String style) {
    // No isAcceptable check is done here, unlike indentLine. sendFormatRangeRequest still returns
    // null when the IDE has no document for the file.
    return myWorkspace.applyWithRead(file.getUrl(), wf -> sendFormatRangeRequest(file, range, style));
  }

  @NotNull
  @Override
  public CompletableFuture<List<ClangLineColReplace>> indentLine(@NotNull VirtualFile file, int lineStartOffset, @Nullable String style) {
    // Unacceptable files get an already-completed null future, and no request is sent.
    return myWorkspace.applyWithRead(file.getUrl(),
      wf -> isAcceptable(file) ? sendIndentRequest(file, lineStartOffset, style) : CompletableFuture.completedFuture(null));
  }

  @Nullable
  @Override
  public ClangParseResponse getParsed(@NotNull VirtualFile file) {
    // Read-only lookup. It passes a null deferrer to getOrParse, so it never starts a reparse and
    // returns only a parse that is still valid, or null.
    String url = file.getUrl();
    if (!myContext.getUrlConverter().isAcceptable(url)) return null;

    // The companion macros file is locked together with the main file, because getOrParse may need
    // both workspace entries.
    String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);

    return myWorkspace.applyWithRead(Arrays.asList(url, macrosUrl), files -> {
      LocalWorkspaceFile workspaceFile = files.get(url);
      assert workspaceFile != null : "requested file must not be null!";
      LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
      assert macrosWorkspaceFile != null : "requested macros file must not be null!";

      return getOrParse(file, workspaceFile, macrosWorkspaceFile, null);
    });
  }

  @Override
  public <E extends Throwable> void runWithParsed(@NotNull VirtualFile file, @NotNull ThrowableConsumer<ClangParseResponse, E> consumer)
    throws E
  {
    // Wraps the consumer as a function that returns null, so the usage tracking and release in
    // computeWithParsed apply to it too.
    computeWithParsed(file, response -> {consumer.consume(response); return null;});
  }

  /**
   * Takes or starts a parse under the modify lock inside a read action, records a usage, and runs
   * the consumer outside both. The consumer may receive null when the URL is not acceptable or the
   * file is not opened. Freeing the usage in finally may cancel the parse if a newer file version
   * exists.
   */
  @Override
  public <T, E extends Throwable> T computeWithParsed(@NotNull VirtualFile file, @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer)
    throws E
  {
    Ref<ClangParseResponse> response = Ref.create();
    Ref<Integer> usageID = Ref.create();
    try {
      ReadAction.run(() -> {
        String url = file.getUrl();
        if (!myContext.getUrlConverter().isAcceptable(url)) return;

        String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);

        // A new builder is made for each call. Heavy reparse work that getOrParse queues is held
        // here until the workspace lambda has returned.
        ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
        try {
          myWorkspace.modify(Arrays.asList(url, macrosUrl), files -> {
            LocalWorkspaceFile workspaceFile = files.get(url);
            assert workspaceFile != null : "requested file must not be null!";
            LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
            assert macrosWorkspaceFile != null : "requested macros file must not be null!";

            // This only warns. getOrParse will still return null for a closed file, because
            // nothing is parsed unless the file is opened.
            if (!workspaceFile.isOpened() && ClangDebugLevel.isWarnOrMore()) {
                CidrLogService.logOnce(
                    Level.WARNING,
                    "Trying to parse closed file: " + workspaceFile.getUrl(),
                    new Exception()
                );
            }

            response.set(getOrParse(file, workspaceFile, macrosWorkspaceFile, deferrer));
            usageID.set(trackParseUsage(workspaceFile, response.get()));
          });
        }
        finally {
          // Runs in finally, after modify has returned, so deferred work also runs when the lambda
          // throws, for example on a failed assertion.
          deferrer.runDeferred();
        }
      });

      // The consumer runs outside the read action and the workspace lock, so slow work here does
      // not block other workspace users.
      return consumer.apply(response.get());
    }
    finally {
      // Both values are set only when a parse response was obtained. Otherwise there is no usage
      // to free.
      if (!response.isNull() && !usageID.isNull()) freeParseUsage(response.get(), usageID.get());
    }
  }

  @Override
  public <T, E extends Throwable> T computeWithOpenedAndParsed(@NotNull VirtualFile file, @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer)
    throws E
  {
    // A fresh ID is built for each call, made distinct by the consumer's identity hash. Opening in
    // try and closing in finally keeps the open count balanced even when the consumer throws.
    OpenRequestId openRequestId = new SimpleOpenRequestId(
      getClass(),
      "computeWithOpenedAndParsed for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]"
    );

    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsed(file, consumer);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  @Override
  public <E extends Throwable> void runWithOpenedAndParsed(@NotNull VirtualFile file, @NotNull ThrowableConsumer<ClangParseResponse, E> consumer) throws E {
    // Same open/parse/close bracketing as computeWithOpenedAndParsed, for a consumer that returns
    // nothing.
    OpenRequestId openRequestId = new SimpleOpenRequestId(
      getClass(),
      "runWithOpenedAndParsed for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]"
    );

    try {
      notifyDocumentOpened(file, openRequestId);
      runWithParsed(file, consumer);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * Builds an AST-based request against a valid parse and wraps its future in a ClangResultImpl.
   * The release callback of that result frees the request usage and then the parse usage. Every
   * failure path returns a result whose future is already completed with null.
   */
  @NotNull
  private <T> ClangResultImpl<T> computeWithParsedInternal(
    @NonNls @NotNull String title,
    @NotNull VirtualFile file,
    @NotNull BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTBasedRequest<?, T>> consumer)
  {
    return ReadAction.compute(() -> {
      String url = file.getUrl();
      if (!myContext.getUrlConverter().isAcceptable(url)) {
        return new ClangResultImpl<>(title, CompletableFuture.completedFuture(null));
      }
      String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);

      ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
      try {
        return myWorkspace.apply(Arrays.asList(url, macrosUrl), files -> {
          LocalWorkspaceFile workspaceFile = files.get(url);
          assert workspaceFile != null : "requested file must not be null!";
          LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
          assert macrosWorkspaceFile != null : "requested macros file must not be null!";

          // A non-null deferrer lets getOrParse start a reparse when the last one is stale. The
          // new response is then returned right away, although it is not yet answered.
          ClangParseResponse response = getOrParse(file, workspaceFile, macrosWorkspaceFile, deferrer);
          if (response != null) {
            int parseUsageID = trackParseUsage(workspaceFile, response);
            try {
              ClangASTBasedRequest<?, T> request = consumer.apply(workspaceFile, response);
              // A null request, for example when the offset is past the end of the document, means
              // nothing will hold the parse. Its usage is then freed at once.
              if (request != null) {
                int reqUsageID = trackRequestUsage(workspaceFile, request);
                // The order matters. The request is freed first so it can be cancelled on the
                // server, and only then the parse it depends on.
                return new ClangResultImpl<>(title, request.getResponse(), () -> {
                  freeRequestUsage(request, reqUsageID);
                  freeParseUsage(response, parseUsageID);
                });
              }
              freeParseUsage(response, parseUsageID);
            }
            catch (Throwable thr) {
              // The exception is logged, and the caller gets a result holding a null future.
              LOG.warn("Failed to build " + title + " request", thr);
              freeParseUsage(response, parseUsageID);
            }
          }

          return new ClangResultImpl<>(title, CompletableFuture.completedFuture(null));
        });
      }
      finally {
        // Runs after apply returns, so any reparse queued inside the lambda goes out after the
        // workspace lock is released.
        deferrer.runDeferred();
      }
    });
  }

  /**
   * release always runs, even when the consumer throws. After release the request may be cancelled
   * if it has not finished, so the consumer must finish using the result inside consume.
   */
  private static <T, E extends Throwable> void applyConsumer(@NotNull ClangResultConsumer<T, E> consumer, @NotNull ClangResultImpl<T> res) throws E {
    try {
      consumer.consume(res);
    }
    finally {
      res.release();
    }
  }

  /**
   * Returns -1 for a null response. Otherwise IDs start at 1 and rise for each response; for
   * example, the first usage gets 1 and the second gets 2. The stored stack is null unless debug
   * cancellation tracking is on, and the ID is recorded either way.
   */
  private int trackParseUsage(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
    if (response == null) return -1;

    UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, UsagesInfo::new);
    int ID = ++usages.nextID;
    usages.id2Stack.put(ID, debugTrackUsage(response));
    return ID;
  }

  /**
   * Takes the modify lock for the response's URL. Removing an ID that is not present does nothing,
   * and the emptiness check then runs on the map as it stands. Once no usages remain, cancelParse
   * decides whether the server should drop the parse.
   */
  private void freeParseUsage(@NotNull ClangParseResponse response, int usageID) {
    myWorkspace.modify(response.getUrl(), wf -> {
      UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, UsagesInfo::new);
      usages.id2Stack.remove(usageID);
      if (usages.id2Stack.isEmpty()) {
        debugFreeUsage(response);
        cancelParse(wf, response);
      }
    });
  }

  /**
   * The assertion checks that the workspace file and the request share a URL, because
   * freeRequestUsage later locks by the request's AST file URL.
   */
  private int trackRequestUsage(@NotNull LocalWorkspaceFile wf, @NotNull ClangASTBasedRequest<?, ?> request) {
    assert wf.getUrl().contentEquals(request.getAstFileUrl());
    UsagesInfo usages = computeIfAbsent(request, USAGES_MAP, UsagesInfo::new);
    int ID = ++usages.nextID;
    usages.id2Stack.put(ID, debugTrackUsage(request));
    return ID;
  }

  /**
   * Mirrors freeParseUsage for requests. When the last usage is gone, a request that has not been
   * answered is cancelled at once on the server.
   */
  private void freeRequestUsage(@NotNull ClangASTBasedRequest<?, ?> request, int usageID) {
    myWorkspace.modify(request.getAstFileUrl(), wf -> {
      UsagesInfo usages = computeIfAbsent(request, USAGES_MAP, UsagesInfo::new);
      usages.id2Stack.remove(usageID);
      if (usages.id2Stack.isEmpty()) {
        debugFreeUsage(request);
        cancelRequest(request);
      }
    });
  }

  /**
   * When the registry flag is on, the returned Exception captures the calling stack for
   * debugDumpUsages, and the object is added to the debug set. Otherwise it returns null and
   * nothing is recorded.
   */
  @Nullable
  private Exception debugTrackUsage(@NotNull UserDataHolder usedObject) {
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      myDebugUsagesSet.add(usedObject);
      return new Exception();
    }
    return null;
  }

  /**
   * With the flag on, it asserts that the usage map really is empty before removing the object
   * from the debug set.
   */
  private void debugFreeUsage(@NotNull UserDataHolder usedObject) {
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      UsagesInfo usages = usedObject.getUserData(USAGES_MAP);
      assert usages != null && usages.id2Stack.isEmpty();
      myDebugUsagesSet.remove(usedObject);
    }
  }

  /**
   * Any non-null value counts as cancelled. setCanceled stores Boolean true.
   */
  private static boolean isCanceled(@NotNull UserDataHolder something) {
    return something.getUserData(CANCELED_FLAG) != null;
  }

  private static void setCanceled(@NotNull UserDataHolder something) {
    something.putUserData(CANCELED_FLAG, true);
  }

  /**
   * Used when a reparse supersedes the previous response. A response that some caller still holds
   * is left alone, and its last freeParseUsage decides later.
   */
  private void cancelParseGently(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
    //NB: The response is cancelled only if nothing uses it any more.
    if (response != null) {
      UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, UsagesInfo::new);
      if (usages.id2Stack.isEmpty()) {
        cancelParse(wf, response);
      }
    }
  }

  /**
   * Worked example: a response parsed at version 3, when the file is now at version 4 and the
   * response is unanswered and cancellable, is cancelled. At version 3 it is still current and is
   * kept.
   */
  private void cancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
    //NB: It cancels response only if:
    //    - it is cancellable
    //    - and there is already a newer version of the file
    //    - and we didn't get an answer for it yet
    if (response.isCancellable() && wf.getVersion() > response.getVersion() && !areAnswersCompleted(response)) {
      sendCancelParse(wf, response);
    }
  }

  private void cancelRequest(@NotNull ClangAbstractRequest<?, ?> request) {
    //NB: It cancels request only if:
    //    - we didn't cancel it yet
    //    - and we didn't get an answer for it yet
    if (!isCanceled(request) && !request.getResponse().isDone()) {
      // Sent through sendImmediately rather than send. The flag is set right after, so a later
      // free of the same request does not cancel it again.
      myRequestsPlanner.sendImmediately(request.cancel());
      setCanceled(request);
    }
  }

  /**
   * Besides notifying the server, it completes the response's answers exceptionally with
   * CancellationException. Anyone waiting on them then sees a cancellation instead of a result,
   * and areAnswersCompleted reports true from then on.
   */
  private void sendCancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
    if (!isCanceled(response)) {
      myRequestsPlanner.send(ClangCancelParseNotification.createPromise(myContext, response));
      setCanceled(response);
      ClangParseResponse.completeAnswersExceptionally(response, new CancellationException());
    }
  }

  /**
   * The check and the put are not atomic on their own. Every caller here invokes this inside a
   * workspace apply or modify lambda for the holder's URL.
   */
  @NotNull
  private static <T> T computeIfAbsent(@NotNull UserDataHolder holder, @NotNull Key<T> key, @NotNull Producer<T> producer) {
    T data = holder.getUserData(key);
    if (data == null) {
      data = producer.produce();
      assert data != null;
      holder.putUserData(key, data);
    }
    return data;
  }

  @NotNull
  @Override
  public ClangLocalWorkspace getLocalWorkspace() {
    return myWorkspace;
  }

  @NotNull
  @Override
  public CompletableFuture<ClangCrashReport> generateCrashReport(@NotNull List<String> urls) {
    CompletableFuture<ClangCrashReport> result = new CompletableFuture<>();
    // The result future always completes, with null when the interaction is skipped or rejected,
    // or when collecting the reports fails.
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("CrashReport")
      .action((server, ws) -> {
        List<CompletableFuture<ClangCrashReport.CrashedFile>> crashReportFutures = new ArrayList<>();
        for (String url : urls) {
          // URLs without stored reparse parameters are logged and left out of the report.
          ClionReparseTextDocumentParams cc = ws.getReparseParams(url);
          if (cc != null) {
            crashReportFutures.add(server.clionPreprocessFile(cc.getCompilationCommand())
              .thenApply(res -> createCrashedFile(url, cc, res ,null))
              .exceptionally(ex -> createCrashedFile(url, cc, null, ex))
            );
          }
          else{
            LOG.warn("Failed to get compilation command for previously parsed file " + url);
          }
        }

        // With an empty list, allOf completes at once, and the report is an empty
        // ClangCrashReport.
        CompletableFuture.allOf(crashReportFutures.toArray(new CompletableFuture<?>[0])).whenComplete((res, ex) -> {
          if (ex != null) {
            LOG.warn("Failed to generate crash reports!", ex);
            result.complete(null);
            return;
          }

          try {
            List<ClangCrashReport.CrashedFile> crashReports = new ArrayList<>();
            for (CompletableFuture<ClangCrashReport.CrashedFile> reportFuture : crashReportFutures) {
              assert reportFuture.isDone();
              // Does not block, because allOf has already completed every future. Null entries
              // from createCrashedFile are skipped.
              ClangCrashReport.CrashedFile file = reportFuture.get();
              if (file != null) {
                crashReports.add(file);
              }
            }

            result.complete(new ClangCrashReport(crashReports));
          }
          catch (ExecutionException | InterruptedException ee) {
            LOG.warn(ee);
            result.complete(null);
          }
        });
      })
      .requiresRecover()
      .onSkipped(() -> result.complete(null))
      .onRejected(() -> result.complete(null))
      .create());

    return result;
  }

  /**
   * Returns null only when there is neither a preprocessing result nor an exception. Missing
   * clang-tidy configs become empty strings, name hints default to off and the unused-includes
   * mode defaults to Off.
   */
  private static ClangCrashReport.@Nullable CrashedFile createCrashedFile(
    @NotNull String url,
    @NotNull ClionReparseTextDocumentParams cc,
    @Nullable CLionClangPreprocessResult ppRes,
    @Nullable Throwable ex)
  {
    if (ppRes == null && ex == null) {
      return null;
    }

    String clangTidyConfig = "";
    String clionClangTidyConfig = "";
    if (cc.getClangTidyOptions() != null) {
      clangTidyConfig = StringUtil.notNullize(cc.getClangTidyOptions().getConfig());
      clionClangTidyConfig = StringUtil.notNullize(cc.getClangTidyOptions().getClionConfig());
    }

    boolean namehintsEnabled = cc.getClangNamehintOptions() != null && cc.getClangNamehintOptions().isEnableNamehints();

    UnusedIncludesInspectionMode uiMode = cc.getUnusedIncludesInspectionMode() != null ? cc.getUnusedIncludesInspectionMode() : UnusedIncludesInspectionMode.Off;

    String diags = ppRes != null ? ppRes.getDiags() : "";
    // The body is the preprocessor output when that is available, and otherwise the full text of
    // the throwable.
    String ppBody = ppRes != null ? ppRes.getPpOutput() : ExceptionUtil.getThrowableText(ex);

      return new ClangCrashReport.CrashedFile(
      url, cc.getCompilationCommand().getCommandLine(),
      clangTidyConfig, clionClangTidyConfig, namehintsEnabled, cc.getEnableDFA(), uiMode,
      diags,
      ppBody);
  }

  @NotNull
  @Override
  public ClangStopData stop() {
    // Logs workspace and crash-handler statistics before disposing the context and stopping the
    // planner. The planner's stop data is returned.
    warnClangd(LOG, "Stopping " + getClass().getSimpleName() + "\n" +
                    myContext.getLocalWorkspace().printStats("  ") + myContext.getCrashHandler().printStats("  Blacklist: "));
    Disposer.dispose(myContext);
    return myRequestsPlanner.stop();
  }

  @Override
  public int getVersion(@NotNull VirtualFile file) {
    // Reads the version held by the workspace entry for the file's URL.
    return myWorkspace.apply(file.getUrl(), LocalWorkspaceFile::getVersion);
  }

  @Override
  public boolean notifyDocumentOpened(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    // Unacceptable files return false and record no open request. For acceptable files, only the
    // first holder causes an open notification; later holders just add to the count.
    return myWorkspace.applyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) return false;

      addOpenRequest(wf, openRequestId);

      if (!wf.isOpened()) {
        int nextVersion = wf.nextOpen();
        myRequestsPlanner.send(ClangOpenNotification.createPromise(myContext, file, nextVersion));
      }
      return true;
    });
  }

  /**
   * IDs flagged ignoreSame count at most once, however often they open. Other IDs count each call;
   * for example, opening the same ID twice stores 2 and needs two closes.
   */
  private static void addOpenRequest(@NotNull LocalWorkspaceFile wf, @NotNull OpenRequestId id) {
    final Map<OpenRequestId, Integer> openRequests = wf.getOrDefault(OPEN_REQUESTS);

    if (id.ignoreSame()) {
      openRequests.putIfAbsent(id, 1);
    }
    else {
      openRequests.merge(id, 1, Integer::sum);
    }
  }

  @Override
  public void notifyDocumentClosed(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    String url = file.getUrl();
    if (!myContext.getUrlConverter().isAcceptable(url)) return;

    String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
    myWorkspace.modifyWithRead(Arrays.asList(url, macrosUrl), files -> {
      LocalWorkspaceFile workspaceFile = files.get(url);
      assert workspaceFile != null : "requested file must not be null!";
      LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
      assert macrosWorkspaceFile != null : "requested macros file must not be null!";

      if (!isAcceptable(file)) return;
      if (!workspaceFile.isOpened()) return;

      if (removeOpenRequest(workspaceFile, openRequestId)) {
        boolean isSaved = !myIdeFacade.isModified(file);
        String content = StringUtil.notNullize(myIdeFacade.getText(file));
        int nextVersion = workspaceFile.nextClose();
        myRequestsPlanner.send(ClangCloseNotification.createPromise(myContext, workspaceFile.getUrl(), nextVersion, content, isSaved));

        // The macros companion is deleted only when its version is non-negative.
        if (macrosWorkspaceFile.getVersion() >= 0) {
          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, macrosWorkspaceFile.getUrl(), macrosWorkspaceFile.nextDelete()));
        }
      }
    });
  }

  /**
   * A merge result of null removes the key, so a count of 2 becomes 1 while a count of 1 removes
   * the ID. It returns true only when the whole map is then empty. An unknown ID returns false and
   * changes nothing.
   */
  private static boolean removeOpenRequest(@NotNull LocalWorkspaceFile wf, @NotNull OpenRequestId id) {
    final Map<OpenRequestId, Integer> openRequests = wf.get(OPEN_REQUESTS);

    if (openRequests.containsKey(id)) {
      openRequests.merge(id, -1, (oldV, newV) -> (oldV + newV > 0) ? (oldV + newV) : null);
      return openRequests.isEmpty();
    }

    return false;
  }

  @Override
  public void notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event) {
    // Every acceptable change advances the file version and sends that version with the new text.
    // Changes to unacceptable files leave the version unchanged.
    myWorkspace.modifyWithRead(file.getUrl(), (wf) -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) return;

      int nextVersion = wf.nextChange();
      DidChangeTextDocumentParams params = prepareChangeParams(wf.getUrl(), nextVersion, event, file);
      boolean isSaved = !myIdeFacade.isModified(file);
      myRequestsPlanner.send(ClangChangeNotification.createPromise(myContext, wf.getUrl(), nextVersion, params, isSaved));
    });
  }

  /**
   * Reads the sync kind from the server's capabilities, defaulting to None while capabilities are
   * unknown. In every case one change event carrying the full text is sent, with no range set.
   */
  @NotNull
  private DidChangeTextDocumentParams prepareChangeParams(@NotNull String url, int version, @NotNull DocumentEvent event, @NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    TextDocumentSyncKind syncKind = TextDocumentSyncKind.None;
    ServerCapabilities serverCapabilities = myRequestsPlanner.getServerAccessor().getCapabilities();
    if (serverCapabilities != null) {
      // The LSP Either holds either a bare sync kind or a full sync options object, whose change
      // field gives the kind.
      if (serverCapabilities.getTextDocumentSync().isLeft()) {
        syncKind = serverCapabilities.getTextDocumentSync().getLeft();
      } else {
        syncKind = serverCapabilities.getTextDocumentSync().getRight().getChange();
      }
    }

    Document document = event.getDocument();
    TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
    switch (syncKind) {
      case None:
      case Full: {
        changeEvent.setText(document.getText());
        break;
      }
      case Incremental: {
        // The whole text is sent for incremental sync as well
        changeEvent.setText(myIdeFacade.getText(file, document));
        break;
      }
    }
    VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
    docId.setUri(myContext.getUrlConverter().toUri(url));
    docId.setVersion(version);
    return new DidChangeTextDocumentParams(docId, Collections.singletonList(changeEvent));
  }

  @Override
  public void notifyReparseRequired(@NotNull VirtualFile file) {
    // Deferred heavy work runs in finally, after modifyWithRead has returned, and also on the
    // early return for an unacceptable URL, where nothing will have been queued.
    ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
    try {
      String url = file.getUrl();
      if (!myContext.getUrlConverter().isAcceptable(url)) return;

      String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
      myWorkspace.modifyWithRead(Arrays.asList(url, macrosUrl), files -> {
        LocalWorkspaceFile wf = files.get(url);
        assert wf != null : "requested file must not be null!";
        LocalWorkspaceFile macrosWf = files.get(macrosUrl);
        assert macrosWf != null : "requested macros file must not be null!";

        notifyReparseRequiredImpl(file, wf, macrosWf, deferrer);
      });
    }
    finally {
      deferrer.runDeferred();
    }
  }

  /**
   * Returns the new parse response, or null when the project is disposed or the file is
   * unacceptable or not opened. The new response is stamped with the current PSI modification
   * counter, which getOrParse later compares against.
   */
  @Nullable
  private ClangParseResponse notifyReparseRequiredImpl(
    @NotNull VirtualFile file,
    @NotNull LocalWorkspaceFile workspaceFile,
    @NotNull LocalWorkspaceFile macrosWorkspaceFile,
    @NotNull ClangHeavyRequestBuilder deferrer)
  {
    if (myContext.getProject().isDisposed()) {
      warnClangd(LOG, "Will not reparse file " + file.getName() + " because project is already disposed.");
      return null;
    }
    //NB: Only acceptable files that are opened are reparsed.
    if (!isAcceptable(file)) {
      warnClangd(LOG, "Cannot reparse because file " + file.getName() + " is not acceptable.");
      return null;
    }
    if (!workspaceFile.isOpened()) {
      warnClangd(LOG, "Cannot reparse because file " + file.getName() + " is not opened locally.");
      return null;
    }

    ClangParseResponse prevResponse = workspaceFile.getLastParseResponse();
    ClangParseResponse response = workspaceFile.nextParse(file, true);
    response.putUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER, myIdeFacade.getPsiModificationCounter(myProject));
    // The previous response is cancelled only when nothing still uses it and cancelParse's version
    // and completion conditions hold.
    cancelParseGently(workspaceFile, prevResponse);

    String macrosUrl = macrosWorkspaceFile.getUrl();
    // Each reparse advances the macros file's version, and that version goes with the reparse
    // notification.
    int macrosVersion = macrosWorkspaceFile.nextChange();
    // The deferrer is passed in so that creating this notification can defer its heavy part until
    // the caller runs runDeferred.
    myRequestsPlanner.send(ClangReparseNotification.createPromise(deferrer, myContext, file, response, macrosUrl, macrosVersion));
    return response;
  }

  @Override
  public void notifyDocumentSaved(@NotNull VirtualFile file) {
    // Sends a save request for acceptable files only, without changing the workspace version.
    myWorkspace.modifyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) return;
      myRequestsPlanner.send(ClangSaveRequest.createPromise(myContext, wf.getUrl()));
    });
  }

  @NotNull
  @Override
  public CompletableFuture<List<? extends ClangCommandLineArgument>> parseCommandLine(@NotNull List<String> switches,
                                                                                      @Nullable EnumSet<ClangOptionsFlags> flagsToInclude,
                                                                                      @Nullable EnumSet<ClangOptionsFlags> flagsToExclude) {
    // Flag sets are packed into int bit fields before being sent. A null set means no flags.
    ClangCommandLine commandLine = new ClangCommandLine(
      switches,
      flagsEnumSetToBitField(flagsToInclude),
      flagsEnumSetToBitField(flagsToExclude)
    );
    ClangParseCommandLineRequest request = new ClangParseCommandLineRequest(commandLine);
    myRequestsPlanner.send(ClangParseCommandLineRequest.Companion.createPromise(request));
    return request.getResponse();
  }

  /**
   * Example: flags whose values are 1 and 4 give 5. A null or empty set gives 0.
   */
  private static int flagsEnumSetToBitField(@Nullable EnumSet<ClangOptionsFlags> flags) {
    if (flags == null) return 0;
    int bitField = 0;
    for (ClangOptionsFlags flag : flags) bitField |= flag.getValue();
    return bitField;
  }

  @Override
  public void notifyDocumentMoved(@NotNull VirtualFile newFile, @NotNull String oldUrl, @NotNull String newUrl) {
    // Must run on the dispatch thread. A move to the same URL is ignored.
    ApplicationManager.getApplication().assertIsDispatchThread();
    assert newUrl.contentEquals(newFile.getUrl());

    if (oldUrl.contentEquals(newUrl)) return;

    String oldMacrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, oldUrl);

    myWorkspace.modifyWithRead(Arrays.asList(oldUrl, newUrl, oldMacrosUrl), (mapOfFiles) -> {
      LocalWorkspaceFile oldWf = mapOfFiles.get(oldUrl);
      LocalWorkspaceFile oldMacrosWf = mapOfFiles.get(oldMacrosUrl);
      LocalWorkspaceFile newWf = mapOfFiles.get(newUrl);

      ApplicationManager.getApplication().assertReadAccessAllowed();
      // Whether the old file was acceptable is inferred from its workspace version being positive,
      // not from isAcceptable.
      boolean oldIsAcceptable = oldWf.getVersion() > 0;
      boolean oldIsOpened = oldWf.isOpened();
      boolean newIsAcceptable = isAcceptable(newFile);

      if (oldIsAcceptable && newIsAcceptable) {
        // Open counts move to the new entry, added to any it already had. The old file and its
        // macros companion are then deleted on the server and the new file is opened.
        if (oldIsOpened) {
          // Move the open requests of the old file to the new one
          Map<OpenRequestId, Integer> newOpenRequests = newWf.getOrDefault(OPEN_REQUESTS);
          Map<OpenRequestId, Integer> oldOpenRequests = oldWf.getOrDefault(OPEN_REQUESTS);

          oldOpenRequests.forEach((id, counter) -> newOpenRequests.merge(id, counter, Integer::sum));
          oldOpenRequests.clear();

          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, oldMacrosWf.getUrl(), oldMacrosWf.nextDelete()));
          myRequestsPlanner.send(ClangOpenNotification.createPromise(myContext, newFile, newWf.nextOpen()));
        } else {
          // The old file was never opened, so only it is deleted. The new file's current IDE text
          // is sent as a change.
          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          sendContent(newWf, newFile);
        }
      }
      else if (oldIsAcceptable) {
        // Just delete the old one
        Map<OpenRequestId, Integer> oldEditors = oldWf.getOrDefault(OPEN_REQUESTS);
        oldEditors.clear();

        myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, oldWf.getUrl(), oldWf.nextDelete()));
        if (oldIsOpened) {
          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, oldMacrosWf.getUrl(), oldMacrosWf.nextDelete()));
        }
      }
      else if (newIsAcceptable) {
        // Just send open for the new file
        List<OpenRequestId> openRequests = myIdeFacade.getOpenRequests(myProject, newFile);
        for (OpenRequestId openRequest : openRequests) {
          notifyDocumentOpened(newFile, openRequest);
        }
        // Also send the unsaved content if the new file is still not opened.
        if (!newWf.isOpened() && myIdeFacade.isModified(newFile)) {
          sendContent(newWf, newFile);
        }
      }
    });
  }

  /**
   * Returns the remote LSP endpoint from the server accessor, which may be null.
   */
  @Nullable
  public Endpoint remoteEndpoint() {
    return myRequestsPlanner.getServerAccessor().getRemoteEndpoint();
  }

  /**
   * Returns the server accessor's connection, or null. getServerPid and getNativeStacktrace use
   * it.
   */
  @Nullable
  public ServerConnection serverConnection() {
    return myRequestsPlanner.getServerAccessor().getServerConnection();
  }

  @Override
  public CompletableFuture<Integer> shutDownServer() {
    // Delegates shutdown to the server accessor and returns its future.
    return myRequestsPlanner.getServerAccessor().shutDown();
  }

  @Override
  public boolean isFileBanned(@NotNull String url) {
    // A file counts as banned when the guard in ClangRequestsHelper does not allow its URL.
    return !ClangRequestsHelper.isAllowedByGuard(myContext, url);
  }

  @Override
  public void debugDumpCompilationDatabase() {
    // Sent immediately. The server's reply is not awaited.
    myRequestsPlanner.sendImmediately(newInteraction("DumpCompilationDatabase")
      .action(serverObj -> ((ClangServer)serverObj).clionDebugDumpCompilationDatabase())
      .create());
  }

  @Override
  public void debugDumpUnsavedFiles() {
    // Sent immediately. The server's reply is not awaited.
    myRequestsPlanner.sendImmediately(newInteraction("DumpUnsavedFiles")
      .action(serverObj -> ((ClangServer)serverObj).clionDebugDumpUnsavedFiles())
      .create());
  }

  @Override
  public String debugDumpUsages(@NotNull String url) {
    // Without the registry flag no usages are tracked, so it returns a hint instead of a dump.
    if (!Registry.is("clion.clang.clangd.debug.cancellation")) {
      return "Did you forgot to turn on 'clion.clang.clangd.debug.cancellation'?\n";
    }

    BiConsumer<StringBuilder, UserDataHolder> usagesDumper = (sb, usedObject) -> {
      UsagesInfo usages = usedObject.getUserData(USAGES_MAP);
      sb.append("usage counter = ").append(usages != null ? usages.id2Stack.size() : 0).append("\n");

      if (usages != null && !usages.id2Stack.isEmpty()) {
        usages.id2Stack.values().forEach(ex -> {
          sb.append("=== Usage:");
          if (ex != null) {
            StackTraceElement[] stackTrace = ex.getStackTrace();
            // Prints at most the first 20 frames of each usage's recorded stack.
            for (int i = 0; i < min(stackTrace.length, 20); ++i) {
              StackTraceElement trace = stackTrace[i];
              sb.append("  ").append(trace.toString()).append("\n");
            }
          }
          else {
            sb.append(" stack trace is not available. Did you forgot to turn on 'clion.clang.clangd.debug.cancellation'?\n");
          }
        });
      }
    };

    // The URL only selects the workspace lock. The loop reports every tracked response and request
    // in the debug set, whatever file it belongs to.
    return myWorkspace.apply(url, wf -> {
      StringBuilder sb = new StringBuilder();
      synchronized (myDebugUsagesSet) {
        for (UserDataHolder holder : myDebugUsagesSet) {
          if (holder instanceof ClangParseResponse) {
            ClangParseResponse response = (ClangParseResponse)holder;
            sb.append("Parse ").append(response.getVersion()).append(": ");

            sb.append(isCanceled(response) ? "canceled" : "not canceled").append(", ");
            sb.append(response.isCancellable() ? "cancellable" : "not cancellable").append(", ");
            sb.append(areAnswersCompleted(response) ? "completed" : "not completed").append(", ");
            usagesDumper.accept(sb, response);
          }
          else if (holder instanceof ClangASTBasedRequest) {
            ClangASTBasedRequest<?, ?> request = (ClangASTBasedRequest<?, ?>)holder;
            sb.append(request.getClass().getSimpleName()).append(": ");

            sb.append(isCanceled(request) ? "canceled" : "not canceled").append(", ");
            sb.append(request.getResponse().isDone() ? "completed" : "not completed").append(", ");
            usagesDumper.accept(sb, request);
          }
        }
      }
      return sb.toString();
    });
  }

  @NotNull
  @Override
  public CompletableFuture<ClangMemoryUsageInfo> debugDumpMemoryStat() {
    CompletableFuture<ClangMemoryUsageInfo> answer = new CompletableFuture<>();
    myRequestsPlanner.sendImmediately(newInteraction("DumpMemoryStat")
      .action(serverObj -> {
        ClangServer server = (ClangServer)serverObj;
        // Server failures complete the answer exceptionally. On success the same info is also
        // published on the message bus later, if the context still allows publishing.
        server.clionDebugDumpMemoryStat().whenComplete((info, ex) -> {
          if (ex != null) {
            answer.completeExceptionally(ex);
            return;
          }
          ClangMemoryUsageInfo memoryUsageInfo = new ClangMemoryUsageInfo(
              info.getWorkingSet(), info.getDrafts(), info.getUnsaved(),
              ContainerUtil.map(info.getPerFile(), perFile -> new ClangMemoryUsageInfo.PerFile(perFile.getPath(), perFile.getKb()))
          );
          answer.complete(memoryUsageInfo);
          // Publishing goes through sendMessageLater, after the answer has already been completed.
          myIdeFacade.sendMessageLater(() -> {
            if (myContext.canPublishMessage()) {
              myContext.getMessageBus()
                .syncPublisher(ClangServerListener.TOPIC)
                .onMemoryUsageInfoReceived(memoryUsageInfo);
            }
          });
        });
      })
      .onSkipped(() -> answer.complete(null))
      .onRejected(() -> answer.complete(null))
      .create());
    return answer;
  }

  @Override
  public void debugCrashServer() {
    // Sends shutdown and then exit without waiting for either reply.
    myRequestsPlanner.sendImmediately(newInteraction("CrashServer")
      .action(serverObj -> {
        ClangServer server = (ClangServer)serverObj;
        server.shutdown();
        server.exit();
      }).create());
  }

  @Override
  public void waitUntilTasksFinished() {
    // Waits only while the context is not stopped.
    if (isActive()) {
      myRequestsPlanner.waitUntilTasksFinished();
    }
  }

  @Override
  public int getServerPid() {
    // Reads the server process id through the current connection, which may be null.
    return ClangLanguageServiceUtils.getServerPid(serverConnection());
  }

  @NonNls
  @NotNull
  @Override
  public String getNativeStacktrace() {
    // Reads a native stack trace through the current connection, which may be null.
    return ClangLanguageServiceUtils.getNativeStacktrace(serverConnection());
  }

  @NotNull
  private <T> CompletableFuture<T> withOpenedFile(@NotNull VirtualFile file,
                                                  @NotNull Function<LocalWorkspaceFile, CompletableFuture<T>> consumer) {
    // The consumer runs only for files opened on the server. Otherwise an already-completed null
    // future is returned.
    return myWorkspace.applyWithRead(file.getUrl(), wf -> {
      if (!wf.isOpened()) return CompletableFuture.completedFuture(null);
      return consumer.apply(wf);
    });
  }

  /**
   * Returns null for files that are not opened. The last response is reused only when its version
   * is current, it is not cancelled, it has not failed, and the PSI counter has not moved past its
   * stamp. Otherwise, with a deferrer, a reparse is started; without one, null is returned.
   */
  @Nullable
  private ClangParseResponse getOrParse(@NotNull VirtualFile file,
                                        @NotNull LocalWorkspaceFile workspaceFile,
                                        @NotNull LocalWorkspaceFile macrosWorkspaceFile,
                                        @Nullable ClangHeavyRequestBuilder deferrer) {
    if (!workspaceFile.isOpened()) return null;

    ClangParseResponse reparsedFile = workspaceFile.getLastParseResponse();
    if (reparsedFile != null) {
      // This check basically means, if the file
      // was changed after `ClangParseResponse`
      // was created
      if (reparsedFile.getVersion() < workspaceFile.getVersion()) reparsedFile = null;
      else if (isCanceled(reparsedFile)) reparsedFile = null;
      // If parsing failed, it does not make sense
      // to consider parsed `ClangParseResponse`
      // as a valid one.
      else if (ClangParseResponse.isInFailedState(reparsedFile)) reparsedFile = null;
      // Response is invalid if PSI is changed for the current parsed response
      else {
        Long lastReparsedAtCounter = reparsedFile.getUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER);
        Long currentCounter = myIdeFacade.getPsiModificationCounter(myProject);
        // A missing counter on either side keeps the response, and so do equal counters. Only a
        // strictly larger current counter makes it stale.
        if (currentCounter != null && lastReparsedAtCounter != null && currentCounter > lastReparsedAtCounter) {
          reparsedFile = null;
        }
      }
    }

    if (reparsedFile == null && deferrer != null) {
      reparsedFile = notifyReparseRequiredImpl(file, workspaceFile, macrosWorkspaceFile, deferrer);
    }

    return reparsedFile;
  }

  @Nullable
  private ClangGotoDefinitionRequest sendGotoDefinition(@NotNull ClangParseResponse reparse, @NotNull VirtualFile file, int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // The key includes the parse version, so any new parse makes older cached entries miss. A
    // cancelled cached request is not reused.
    GotoDefinitionKey requestCacheKey = new GotoDefinitionKey(reparse, offset);
    ClangGotoDefinitionRequest cachedAnswer = myGotoDefinitionCache.getIfPresent(requestCacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      return cachedAnswer;
    }

    Pair<TextDocumentPositionParams, TextRange> paramsAndRange = findLine(file, offset, (text, lineColumn) -> {
      TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file.getUrl()));
      Position position = new Position(lineColumn.line, lineColumn.column);
      TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);
      return Pair.create(params, ClangUtils.findIdentifierRange(text, offset));
    });

    // Null when there is no document or the offset is past its end, and no request is sent.
    if (paramsAndRange == null) return null;

    ClangGotoDefinitionRequest gotoRequest = new ClangGotoDefinitionRequest(myContext, paramsAndRange.first);
    myRequestsPlanner.send(ClangGotoDefinitionRequest.createPromise(myContext, gotoRequest));

    TextRange range = paramsAndRange.second;
    if (range != null) {
      // Example: an identifier covering [10,14) caches the same request under offsets 10, 11, 12
      // and 13, so a later click at 12 on the same parse reuses it. Without an identifier range,
      // only the queried offset is cached.
      int cacheOffset = range.getStartOffset();
      while (cacheOffset < range.getEndOffset()) {
        myGotoDefinitionCache.put(new GotoDefinitionKey(reparse, cacheOffset), gotoRequest);
        ++cacheOffset;
      }
    }
    else {
      myGotoDefinitionCache.put(requestCacheKey, gotoRequest);
    }

    return gotoRequest;
  }

  @Nullable
  private ClangDumpASTRequest sendDumpAST(@NotNull ClangParseResponse reparse, @NotNull VirtualFile file, int offset) {
    // Null when the offset cannot be mapped to a line and column, and then
    // computeWithParsedInternal frees the parse at once.
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;

    ClangDumpASTRequest dumpASTRequest = new ClangDumpASTRequest(reparse.getUrl(), params);
    myRequestsPlanner.send(ClangDumpASTRequest.create(myContext, dumpASTRequest));
    return dumpASTRequest;
  }

  @NotNull
  private CompletableFuture<String> sendRequestClangFormatConfiguration(@NotNull VirtualFile file) {
    // Offset 0 is used only to build valid position params for the request.
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, 0);
    if (params == null) return CompletableFuture.completedFuture(null);

    ClangFormatConfigurationRequest formatConfigurationRequest = new ClangFormatConfigurationRequest(file.getUrl(), params);
    myRequestsPlanner.send(ClangFormatConfigurationRequest.createPromise(formatConfigurationRequest));
    return formatConfigurationRequest.getResponse();
  }

  @Nullable
  private ClangDumpTokensRequest sendDumpTokens(@NotNull ClangParseResponse reparse, @NotNull VirtualFile file, int offset) {
    // Null when the offset cannot be mapped to a line and column, and then no request is sent.
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;

    ClangDumpTokensRequest request = new ClangDumpTokensRequest(reparse.getUrl(), params);
    myRequestsPlanner.send(ClangDumpTokensRequest.createPromise(myContext, request));
    return request;
  }

  @NotNull
  private static FormattingOptions buildFormattingOptions(@Nullable String style) {
    // Tab size 4 with spaces. A given style is passed as YAML text under the style key, prefixed
    // with "#yaml\n".
    FormattingOptions options = new FormattingOptions(4, true);
    if (style != null) {
      options.putString("style", "#yaml\n" + style);
    }
    return options;
  }

  @NotNull
  private CompletableFuture<List<ClangLineColReplace>> sendFormatRangeRequest(
    @NotNull VirtualFile file,
    @NotNull TextRange range,
    @Nullable String style)
  {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) return CompletableFuture.completedFuture(null);
    TextDocumentIdentifier identifier = new TextDocumentIdentifier(vfs2fileUriTransform(myContext.getUrlConverter()::toUri, file.getUrl()));
    // Both range ends are converted from document offsets to LSP line and character positions.
    DocumentRangeFormattingParams params = new DocumentRangeFormattingParams(
      new Range(offset2LspPos(document, range.getStartOffset()), offset2LspPos(document, range.getEndOffset())));
    params.setTextDocument(identifier);
    FormattingOptions options = buildFormattingOptions(style);

    // The document text is passed inside the 'code' option
    options.putString("code", document.getText());
    params.setOptions(options);

    ClangFormatRangeRequest request = new ClangFormatRangeRequest(file.getUrl(), params);
    myRequestsPlanner.send(ClangFormatRangeRequest.createPromise(request));
    return request.getResponse();
  }

  @NotNull
  private CompletableFuture<List<ClangLineColReplace>> sendIndentRequest(
    @NotNull VirtualFile file,
    int lineStartOffset,
    @Nullable String style)
  {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) return CompletableFuture.completedFuture(null);
    TextDocumentIdentifier identifier = new TextDocumentIdentifier(vfs2fileUriTransform(myContext.getUrlConverter()::toUri, file.getUrl()));
    // Indenting is requested as on-type formatting, with a newline typed at the start of the line.
    DocumentOnTypeFormattingParams params = new DocumentOnTypeFormattingParams(
      offset2LspPos(document, lineStartOffset), "\n");
    params.setTextDocument(identifier);
    FormattingOptions options = buildFormattingOptions(style);

    // The document text is passed inside the 'code' option
    options.putString("code", document.getText());
    params.setOptions(options);

    ClangIndentRequest request = new ClangIndentRequest(file.getUrl(), params);
    myRequestsPlanner.send(ClangIndentRequest.createPromise(request));
    return request.getResponse();
  }

  @Nullable
  private ClangCompletionRequest sendRequestComplete(
    @NotNull VirtualFile file,
    int offset,
    @NotNull CompletionTriggerKind kind,
    boolean clangdOnlyMode)
  {
    // Returns null when the position cannot be resolved. The trigger kind is attached to the
    // params only after that check.
    CLionCompletionParams params = toCompletionParams(file, offset, clangdOnlyMode);
    if (params == null) return null;

    CompletionContext context = new CompletionContext();
    context.setTriggerKind(kind);
    params.setContext(context);

    ClangCompletionRequest request = new ClangCompletionRequest(file.getUrl(), params);
    myRequestsPlanner.send(ClangCompletionRequest.createPromise(myContext, request));
    return request;
  }

  /**
   * Converts a vfs url to an uri, mapping mock:// urls to the mock root.
   *
   * @param baseToUri transformation from url to uri
   * @param urlOrPath vfs url
   * @return uri (with file protocol prefix if a mock:// url is given)
   */
  @NonNls
  @NotNull
  public static String vfs2fileUriTransform(@NotNull Function<? super String, String> baseToUri, @NonNls @NotNull String urlOrPath) {
    if (urlOrPath.startsWith("mock://")) {
      if (urlOrPath.startsWith("mock:///")) {
        String replace = urlOrPath.replace("mock:///", getMockUriRootWithProtocolAndTailBackslash());
        return replace;
      }
      String replace = urlOrPath.replace("mock://", getMockUriRootWithProtocolAndTailBackslash());
      return replace;
    }
    String apply = baseToUri.apply(urlOrPath);
    return apply;
  }

  /**
   * On Windows a drive letter is put into the root so the result is a well-formed Windows file
   * URI.
   */
  @Contract(pure = true)
  @NlsSafe
  @NotNull
  private static String getMockUriRootWithProtocolAndTailBackslash() {
    return SystemInfo.isWindows ? "file:///X:/cidr_memory_mapped_mock/" : "file:///cidr_memory_mapped_mock/";
  }

  @Nullable
  private Pair<TextDocumentIdentifier, Position> textDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    // Pairs the file's URI with the line and column that findLine computes for the offset.
    return findLine(file, offset, (text, lineColumn) -> Pair.create(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file.getUrl())),
                                                                     new Position(lineColumn.line, lineColumn.column)));
  }

  /**
   * Fragment files measure the offset against the fragment text. Ordinary documents accept offsets
   * up to and including the text length. Lines and columns are zero-based; for example, offset 47
   * on a line starting at 40 gives column 7. No document means null.
   */
  private <R> R findLine(@NotNull VirtualFile file, int offset, @NotNull BiFunction<CharSequence, LineColumn, R> lineConsumer) {
    assert offset >= 0 : "Why offset < 0?";

    ApplicationManager.getApplication().assertReadAccessAllowed();
    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) return null;

    // check if this is OC fragment vfs
    if (file instanceof OCFragmentVirtualFile) {
      String fragmentText = myIdeFacade.getText(file, document);
      LineColumn lineColumn = StringUtil.offsetToLineColumn(fragmentText, offset);
      if (lineColumn == null) return null;

      return lineConsumer.apply(fragmentText, lineColumn);
    }
    else {
      if (offset > document.getTextLength()) return null;
      int line = document.getLineNumber(offset);
      int column = offset - document.getLineStartOffset(line);

      return lineConsumer.apply(document.getCharsSequence(), LineColumn.of(line, column));
    }
  }

  @Nullable
  private TextDocumentPositionParams toTextDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    // Builds standard LSP position params, or returns null when the position cannot be resolved.
    Pair<TextDocumentIdentifier, Position> params = textDocumentPositionParams(file, offset);
    if (params == null) return null;
    return new TextDocumentPositionParams(params.first, params.second);
  }

  @Nullable
  private CLionCompletionParams toCompletionParams(@NotNull VirtualFile file, int offset, boolean clangdOnlyMode) {
    // Same as toTextDocumentPositionParams, but it also carries the clangd-only flag for
    // completion.
    Pair<TextDocumentIdentifier, Position> params = textDocumentPositionParams(file, offset);
    if (params == null) return null;
    return new CLionCompletionParams(params.first, params.second, clangdOnlyMode);
  }

  private boolean isAcceptable(@NotNull VirtualFile file) {
    // Files with neither an ID nor the fragment type are accepted only in unit test mode. After
    // that, the URL and the file type must both be supported.
    if (!(file instanceof VirtualFileWithId) && !(file instanceof OCFragmentVirtualFile)) {
      if (!ApplicationManager.getApplication().isUnitTestMode()) {
        return false;
      }
    }
    if (!myContext.getUrlConverter().isAcceptable(file.getUrl())) return false;
    return OCLanguageUtils.isSupported(file.getFileType());
  }

  private void sendContent(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile virtFile) {
    // Sends nothing, and leaves the version unchanged, when the IDE has no text. Otherwise it
    // sends the full text as unsaved, under a new version.
    String fileText = myIdeFacade.getText(virtFile);
    if (fileText != null) {
      int nextVersion = wf.nextChange();
      TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
      changeEvent.setText(fileText);

      VersionedTextDocumentIdentifier id = new VersionedTextDocumentIdentifier();
      id.setUri(myContext.getUrlConverter().toUri(wf.getUrl()));
      id.setVersion(nextVersion);
      myRequestsPlanner.send(ClangChangeNotification.createPromise(
          myContext,
          wf.getUrl(),
          nextVersion,
          new DidChangeTextDocumentParams(id, Collections.singletonList(changeEvent)),
          false
      ));
    }
  }

  /**
   * The parse version is part of equality and the hash, so entries from older parses of the same
   * file never match a new lookup.
   */
  private static final class GotoDefinitionKey {
    @NotNull
    private final String myUrl;

    private final int myFileVersion;

    private final int myOffset;

    private GotoDefinitionKey(@NotNull ClangParseResponse file, int offset) {
      myUrl = file.getUrl();
      myFileVersion = file.getVersion();
      myOffset = offset;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      GotoDefinitionKey key = (GotoDefinitionKey)o;
      return Objects.equals(myUrl, key.myUrl) &&
             myOffset == key.myOffset &&
             myFileVersion == key.myFileVersion;
    }

    @Override
    public int hashCode() {
      return Objects.hash(myUrl, myFileVersion, myOffset);
    }
  }

  /**
   * Maps each live usage ID to its creation stack, which is null when debug tracking is off.
   * nextID only ever increases, so IDs are never reused for the same object.
   */
  private static class UsagesInfo {
    @NotNull
    final Map<Integer, Exception> id2Stack = new HashMap<>(12);
    int nextID = 0;
  }
}
