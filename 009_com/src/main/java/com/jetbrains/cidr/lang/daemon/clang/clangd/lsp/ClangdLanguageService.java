/*
 * Connects IDE editor events and feature requests to a clangd-style language server. Open, change,
 * close, save and move notifications advance per-file versions in the local workspace and are
 * queued through the requests planner. AST-based features such as goto definition, completion and
 * the dumps first reuse or trigger a parse of the current version, then send their own request.
 * Parse responses and AST requests are reference-counted through a UsagesInfo object kept in their
 * user data, and freeing the last usage may cancel a stale parse or an unfinished request on the
 * server. Per-file open-request counters decide when the server sees the first open and the final
 * close. Heavy reparse sends receive a ClangHeavyRequestBuilder, whose runDeferred is called only
 * after the workspace callback has returned.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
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
import com.intellij.util.Producer;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangCrashReport;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultConsumer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ThrowableFunction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ProcessServerConnectionProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPerFileMemoryUsage;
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionType;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOpenNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangParseCommandLineRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangPreprocessRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRemoteWorkspace;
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

import org.eclipse.lsp4j.CompletionContext;
import org.eclipse.lsp4j.CompletionParams;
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
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.Endpoint;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as the workspace's pending-parse listener in the constructor, so the workspace can
 * call back into onOverflow once this object exists.
 */
public class ClangdLanguageService implements ClangLanguageService, PendingParseListener {
  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());

  @NotNull private final ClangDaemonContext myContext;
  @NotNull private final Project myProject;
  @NotNull private final ClangLocalWorkspace myWorkspace;
  @NotNull private final ClangIdeFacade myIdeFacade;
  @NotNull private final ClangdRequestsPlanner myRequestsPlanner;
  /**
   * Identity-based, synchronized set of parse responses and requests that still have live usages.
   * It is filled only while the debug cancellation registry key is on, and debugDumpUsages reads
   * it.
   */
  @NotNull private final Set<UserDataHolder> myDebugUsagesSet = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
  /**
   * Maps a parse-response identity plus an offset to the goto-definition request sent for it, so a
   * repeated lookup on the same parse reuses the pending or finished request. Guava evicts entries
   * once the size bound is exceeded.
   */
  @NotNull private final Cache<GotoDefinitionKey, ClangGotoDefinitionRequest> myGotoDefinitionCache = CacheBuilder.newBuilder()
    .maximumSize(4096)
    .build();

  /**
   * Per workspace file, maps each open request id to how many times it is currently held. Entries
   * are removed when their count drops to zero, and the file is closed on the server when the map
   * becomes empty.
   */
  @SuppressWarnings("rawtypes")
  private static final WorkspaceFile.Key<Map<OpenRequestId, Integer>> OPEN_REQUESTS = new WorkspaceFile.Key<>("OpenRequests", HashMap::new);
  /**
   * User-data key holding the UsagesInfo of a parse response or an AST request.
   */
  private static final Key<UsagesInfo> USAGES_MAP = Key.create("UsagesMap");
  /**
   * Only the presence of this user data matters: it marks a holder whose cancellation has already
   * been sent, so it is not sent twice.
   */
  private static final Key<Object> CANCELED_FLAG = Key.create("CanceledFlag");

  @NotNull
  public static ClangdLanguageService create(@NotNull ClangDaemonContext context) {
    final ClangServerAccessor accessor = context.getServerAccessorProvider().createServerAccessor(context);
    if (context.shouldStartServerImmediately()) {
      accessor.post(ClangInteraction.createSimple(ClangInteractionType.Misc, server -> {}, true));
    }
    return new ClangdLanguageService(context, accessor);
  }

  /**
   * Caches the context's collaborators and wraps the accessor in a requests planner. Registering
   * as a listener last means overflow callbacks only reach a fully initialised object.
   */
  private ClangdLanguageService(@NotNull final ClangDaemonContext context, @NotNull ClangServerAccessor serverAccessor) {
    this.myContext = context;
    this.myProject = context.getProject();
    this.myWorkspace = context.getLocalWorkspace();
    this.myIdeFacade = context.getIdeFacade();
    this.myRequestsPlanner = new ClangdRequestsPlanner(serverAccessor);
    this.myWorkspace.addPendingParseListener(this);
  }

  @Override
  public void onOverflow(@NotNull ClangParseResponse oldest) {
    myWorkspace.modify(oldest.getUrl(), wf -> sendCancelParse(wf, oldest));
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
    return myContext.getMemoryUsageWatchDog();
  }

  @Override
  public <E extends Throwable> void gotoDefinition(@NotNull final VirtualFile file,
                                                   final int offset,
                                                   @NotNull final ClangResultConsumer<List<ClangSym>, E> consumer) throws E {
    // The parse and the request are obtained inside a read action. The consumer then sees the
    // result, and applyConsumer frees the tracked usages afterwards.
    final ClangResultImpl<List<ClangSym>> result =
      computeWithParsedInternal("gotoDefinition", file, (modifier, response) -> sendGotoDefinition(response, file, offset));

    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void dumpAST(@NotNull final VirtualFile file,
                                            final int offset,
                                            @NotNull final ClangResultConsumer<String, E> consumer) throws E {

    // Follows the same path as gotoDefinition: parse or reuse the parse, send the dump request,
    // pass the result to the consumer, then release.
    final ClangResultImpl<String> result =
      computeWithParsedInternal("dumpAST", file, (modifier, response) -> sendDumpAST(response, file, offset));

    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void dumpTokens(@NotNull final VirtualFile file,
                                               final int offset,
                                               @NotNull final ClangResultConsumer<String, E> consumer) throws E {

    // Same flow as dumpAST, but the server answers with the token dump at the offset.
    final ClangResultImpl<String> result =
      computeWithParsedInternal("dumpTokens", file, (modifier, response) -> sendDumpTokens(response, file, offset));

    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void complete(@NotNull final VirtualFile file,
                                             final int offset,
                                             @NotNull final CompletionTriggerKind kind,
                                             @NotNull final ClangResultConsumer<Either<List<CLionCompletionItem>, CLionCompletionList>, E> consumer)
    throws E {
    // The lambda ignores the workspace file and the parse, but it is only invoked when a parse
    // exists. The parse is therefore held, through its usage, for as long as the completion result
    // is alive.
    final ClangResultImpl<Either<List<CLionCompletionItem>, CLionCompletionList>> result =
      computeWithParsedInternal("complete", file, (wf, response) -> sendRequestComplete(file, offset, kind));

    applyConsumer(consumer, result);
  }

  @NotNull
  @Override
  public CompletableFuture<ClionFileStats> requestTimingStats(@NotNull VirtualFile file) {
    // The returned future is completed in every path that is shown. It takes the server's answer,
    // which is null when that call completed exceptionally, or null when the interaction is
    // skipped or rejected.
    final CompletableFuture<ClionFileStats> result = new CompletableFuture<>();
    myRequestsPlanner.sendImmediately(
      ClangInteraction.newInteraction(ClangInteractionType.RequestTimingsStat)
        .action(rawServer -> {
          ClangServer server = (ClangServer)rawServer;
          server.clionRequestTimingsStat(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file.getUrl()))).whenComplete(
            (res, ex) -> result.complete(res));
        })
        .onSkipped(() -> result.complete(null))
        .onRejected(() -> result.complete(null))
        .requiresRecover()
        .create());

    return result;
  }

  @Override
  @NotNull
  public CompletableFuture<String> preprocess(@NotNull final VirtualFile file) {
    // Unlike the AST-based features, this does not require the file to be opened or parsed. The
    // request is built under a read of the workspace file, and its response future is returned
    // directly.
    return myWorkspace.applyWithRead(file.getUrl(), (wf) -> {
      final TextDocumentIdentifier identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(wf.getUrl()));
      final ClangPreprocessRequest request = new ClangPreprocessRequest(file.getUrl(), identifier);
      myRequestsPlanner.send(ClangPreprocessRequest.createPromise(myContext, request));
      return request.getResponse();
    });
  }

  @Override
  @NotNull
  public CompletableFuture<String> requestClangFormatConfiguration(@NotNull final VirtualFile file) {
    // Files not opened on the server get a future already completed with null instead of a
    // request.
    return withOpenedFile(file, wf -> sendRequestClangFormatConfiguration(file));
  }

  @Override
  @NotNull
  public CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull final VirtualFile file,
                                                                  @NotNull final TextRange range,
                                                                  @Nullable final String style) {
    // No acceptability check happens here. sendFormatRangeRequest still returns a null future when
    // the IDE has no document for the file.
    return myWorkspace.applyWithRead(file.getUrl(), (wf) -> sendFormatRangeRequest(file, range, style));
  }

  @Override
  @NotNull
  public CompletableFuture<List<ClangLineColReplace>> indentLine(@NotNull final VirtualFile file,
                                                                 final int lineStartOffset,
                                                                 @Nullable final String style) {
    // Files rejected by isAcceptable get a future already completed with null, so no indent
    // request is sent for them.
    return myWorkspace
      .applyWithRead(file.getUrl(),
                     wf -> isAcceptable(file)
                           ? sendIndentRequest(file, lineStartOffset, style)
                           : CompletableFuture.completedFuture(null));
  }

  @Override
  @Nullable
  public ClangParseResponse getParsed(@NotNull VirtualFile file) {
    // Passes no deferrer, so this never triggers a reparse. It returns only a last parse that is
    // current, not cancelled and not failed, or null, and it does not track a usage.
    return myWorkspace.applyWithRead(file.getUrl(), (wf) -> getOrParse(wf, file, null));
  }

  @Override
  public <E extends Throwable> void runWithParsed(@NotNull VirtualFile file, @NotNull ThrowableConsumer<ClangParseResponse, E> consumer)
    throws E {
    computeWithParsed(file, response -> {
      consumer.consume(response);
      return null;
    });
  }

  @Override
  public <T, E extends Throwable> T computeWithParsed(@NotNull VirtualFile file,
                                                      @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer) throws E {
    // Refs carry the parse and its usage id out of the lambdas. The parse is obtained and tracked
    // inside a read action under the workspace lock, the consumer runs after the read action ends,
    // and the usage is freed in finally.
    final Ref<ClangParseResponse> response = Ref.create();
    final Ref<Integer> usageID = Ref.create();
    try {
      ReadAction.run(() -> {
        final ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
        try {
          myWorkspace.modify(file.getUrl(), (wf) -> {
            // Only a warning: getOrParse returns null for a closed file, so the consumer then
            // receives null.
            if (!wf.isOpened()) {
              ClangUtils.warnClangd(LOG, "Trying to parse closed file");
            }
            response.set(getOrParse(wf, file, deferrer));
            usageID.set(trackParseUsage(wf, response.get()));
          });
        }
        finally {
          // Runs in finally so reparse sends queued on the builder still go out if getOrParse or
          // the tracking throws.
          deferrer.runDeferred();
        }
      });
      return consumer.apply(response.get());
    }
    finally {
      // Both values are checked because an exception before tracking leaves nothing to free. A
      // null response also leaves the -1 id unused.
      if (!response.isNull() && !usageID.isNull()) {
        freeParseUsage(response.get(), usageID.get());
      }
    }
  }

  @Override
  public <T, E extends Throwable> T computeWithOpenedAndParsed(@NotNull VirtualFile file,
                                                               @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer) throws E {
    // The id text includes the consumer's identity hash, so concurrent calls for the same file get
    // distinct ids. The open in try and the close in finally keep the file opened on the server
    // for the duration. The server close happens only if this held the last open request.
    SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "computeWithOpenedAndParsed for " +
                                                                            file.getPath() + "[" +
                                                                            System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsed(file, consumer);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  @Override
  public <E extends Throwable> void runWithOpenedAndParsed(@NotNull VirtualFile file, @NotNull ThrowableConsumer<ClangParseResponse, E> consumer)
    throws E {
    // Same open, work, close bracket as computeWithOpenedAndParsed, for a consumer that returns
    // nothing.
    SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "runWithOpenedAndParsed for " +
                                                                            file.getPath() + "[" +
                                                                            System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      runWithParsed(file, consumer);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * Gets or reparses the file and tracks a parse usage, then lets the consumer build a request. If
   * a request comes back, its usage is tracked too, and the returned result's release callback
   * frees the request usage and then the parse usage. Without a request, or if building it throws,
   * the parse usage is freed at once and a result with an already completed null future is
   * returned.
   */
  @NotNull
  private <T>
  ClangResultImpl<T> computeWithParsedInternal(@NotNull final String title,
                                               @NotNull final VirtualFile file,
                                               @NotNull final BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTBasedRequest<?, T>> consumer) {
    return ReadAction.compute(() -> {
      final ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
      try {
        return myWorkspace.apply(file.getUrl(), wf -> {
          final ClangParseResponse response = getOrParse(wf, file, deferrer);
          if (response != null) {
            final int parseUsageID = trackParseUsage(wf, response);
            try {
              // The consumer may return null, for example when no position can be computed for the
              // offset.
              final ClangASTBasedRequest<?, T> request = consumer.apply(wf, response);
              if (request != null) {
                final int reqUsageID = trackRequestUsage(wf, request);
                return new ClangResultImpl<>(title, request.getResponse(),
                                             () -> {
                                               freeRequestUsage(request, reqUsageID);
                                               freeParseUsage(response, parseUsageID);
                                             });
              }
              freeParseUsage(response, parseUsageID);
            }
            catch (Throwable thr) {
              // The failure is logged rather than thrown, so the caller still gets a result it can
              // release.
              LOG.warn("Failed to build " + title + " request", thr);
              freeParseUsage(response, parseUsageID);
            }
          }
          // Reached when there is no parse, when the consumer returned null, or when building the
          // request failed.
          return new ClangResultImpl<>(title, CompletableFuture.completedFuture(null));
        });
      }
      finally {
        // Deferred reparse sends run after the workspace callback returns but still inside the
        // read action.
        deferrer.runDeferred();
      }
    });
  }

  /**
   * Release runs in finally. If it were skipped, the usage counts would never reach zero and the
   * stale parse or request would never be cancelled.
   */
  private static <T, E extends Throwable>
  void applyConsumer(@NotNull final ClangResultConsumer<T, E> consumer, @NotNull final ClangResultImpl<T> res) throws E {
    try {
      consumer.consume(res);
    }
    finally {
      res.release();
    }
  }

  /**
   * Returns -1 for a null response. Otherwise it issues the next id for that holder, starting at
   * 1, and stores the debug stack or null under it. For example, two users get ids 1 and 2,
   * freeing 1 leaves one entry, and freeing 2 empties the map and triggers cancellation.
   */
  private int trackParseUsage(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
    if (response == null) {
      return -1;
    }

    final UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, UsagesInfo::new);
    final int ID = ++usages.nextID;
    usages.id2Stack.put(ID, debugTrackUsage(response));
    return ID;
  }

  /**
   * Runs under a modify of the response's file so it cannot interleave with tracking on the same
   * file. Once the last usage is gone, cancelParse decides whether the parse is stale enough to
   * cancel.
   */
  private void freeParseUsage(@NotNull ClangParseResponse response, int usageID) {
    myWorkspace.modify(response.getUrl(), wf -> {
      final UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, UsagesInfo::new);
      usages.id2Stack.remove(usageID);
      if (usages.id2Stack.isEmpty()) {
        debugFreeUsage(response);
        cancelParse(wf, response);
      }
    });
  }

  /**
   * The assertion requires that the request targets the AST of this workspace file, because
   * freeRequestUsage later locks the entry by the request's AST url.
   */
  private int trackRequestUsage(@NotNull LocalWorkspaceFile wf, @NotNull ClangASTBasedRequest<?, ?> request) {
    assert (wf.getUrl().contentEquals(request.getAstFileUrl()));

    final UsagesInfo usages = computeIfAbsent(request, USAGES_MAP, UsagesInfo::new);
    final int ID = ++usages.nextID;
    usages.id2Stack.put(ID, debugTrackUsage(request));
    return ID;
  }

  /**
   * When the last usage of the request is freed, cancelRequest sends a cancellation if the
   * response has not completed yet.
   */
  private void freeRequestUsage(@NotNull ClangASTBasedRequest<?, ?> request, int usageID) {
    myWorkspace.modify(request.getAstFileUrl(), wf -> {
      final UsagesInfo usages = computeIfAbsent(request, USAGES_MAP, UsagesInfo::new);
      usages.id2Stack.remove(usageID);
      if (usages.id2Stack.isEmpty()) {
        debugFreeUsage(request);
        cancelRequest(request);
      }
    });
  }

  @Nullable
  private Exception debugTrackUsage(@NotNull final UserDataHolder usedObject) {
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      myDebugUsagesSet.add(usedObject);
      return new Exception();
    }
    return null;
  }

  /**
   * In debug mode, asserts that no usages remain before the holder is dropped from the debug set.
   */
  private void debugFreeUsage(@NotNull final UserDataHolder usedObject) {
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      final UsagesInfo usages = usedObject.getUserData(USAGES_MAP);
      assert (usages != null && usages.id2Stack.isEmpty());
      myDebugUsagesSet.remove(usedObject);
    }
  }

  private static boolean isCanceled(@NotNull final UserDataHolder something) {
    return (something.getUserData(CANCELED_FLAG) != null);
  }

  private static void setCanceled(@NotNull final UserDataHolder something) {
    something.putUserData(CANCELED_FLAG, true);
  }

  /**
   * Used when a newer parse supersedes this one. The parse is cancelled only if nobody holds it;
   * otherwise the last freeParseUsage call will try again.
   */
  private void cancelParseGently(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
    if (response != null) {
      final UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, UsagesInfo::new);
      if (usages.id2Stack.isEmpty()) {
        cancelParse(wf, response);
      }
    }
  }

  /**
   * Cancels only when all three conditions hold: the parse is cancellable, the workspace has moved
   * past its version, and its answers are not complete. For example, a parse of version 5 with the
   * workspace at version 7 is cancelled, while a parse of the current version keeps running so
   * getOrParse can reuse it.
   */
  private void cancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
    if (response.isCancellable() && wf.getVersion() > response.getVersion() && !ClangParseResponse.areAnswersCompleted(response)) {
      sendCancelParse(wf, response);
    }
  }

  /**
   * Sends the cancellation at most once per request, and only while its response is still pending.
   * The flag is set after sending, so later frees skip it.
   */
  private void cancelRequest(@NotNull final ClangAbstractRequest<?, ?> request) {
    if (!isCanceled(request) && !request.getResponse().isDone()) {
      myRequestsPlanner.sendImmediately(request.cancel());
      setCanceled(request);
    }
  }

  /**
   * Queues the cancel notification, marks the parse, and completes its pending answers with
   * CancellationException so any waiter stops. The flag is set before the answers complete, so
   * getOrParse will not reuse this parse.
   */
  private void sendCancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
    if (!isCanceled(response)) {
      myRequestsPlanner.send(ClangCancelParseNotification.createPromise(myContext, response));
      setCanceled(response);
      ClangParseResponse.completeAnswersExceptionally(response, new CancellationException());
    }
  }

  @NotNull
  private static <T> T computeIfAbsent(@NotNull UserDataHolder holder, @NotNull Key<T> key, @NotNull Producer<T> producer) {
    T data = holder.getUserData(key);
    if (data == null) {
      data = producer.produce();
      assert (data != null);
      holder.putUserData(key, data);
    }
    return data;
  }

  @Nullable
  @Override
  public ClangLocalWorkspace getLocalWorkspace() {
    return myWorkspace;
  }

  @NotNull
  @Override
  public CompletableFuture<ClangCrashReport> generateCrashReport(@NotNull List<String> urls) {
    final CompletableFuture<ClangCrashReport> result = new CompletableFuture<>();
    myRequestsPlanner.sendImmediately(
      ClangInteraction.newInteraction(ClangInteractionType.CrashReport)
        .action((BiConsumer<ClangServer, ClangRemoteWorkspace>)(server, ws) -> {
          final List<CompletableFuture<ClangCrashReport.CrashedFile>> crashReportFutures = new ArrayList<>();
          for (final String url : urls) {
            // Urls without stored parameters are logged and left out of the report.
            final ClionReparseTextDocumentParams cc = ws.getReparseParams(url);
            if (cc != null) {
              crashReportFutures.add(
                server.clionPreprocessFile(cc.getCompilationCommand()).thenApply((res) -> {
                  if (res == null) {
                    return null;
                  }
                  // When clang-tidy options are missing, both configs stay empty strings. Name
                  // hints default to off and the unused-includes mode defaults to Off.
                  String clangTidyConfig = "";
                  String clionClangTidyConfig = "";
                  if (cc.getClangTidyOptions() != null) {
                    clangTidyConfig = StringUtil.notNullize(cc.getClangTidyOptions().getConfig());
                    clionClangTidyConfig = StringUtil.notNullize(cc.getClangTidyOptions().getClionConfig());
                  }
                  final boolean namehintsEnabled = cc.getClangNamehintOptions() != null && cc.getClangNamehintOptions().isEnableNamehints();
                  final UnusedIncludesInspectionMode uiMode =
                    cc.getUnusedIncludesInspectionMode() != null ? cc.getUnusedIncludesInspectionMode() : UnusedIncludesInspectionMode.Off;
                  return new ClangCrashReport.CrashedFile(url,
                                                          StringUtil.join(cc.getCompilationCommand().getCommandLine(), " "),
                                                          clangTidyConfig,
                                                          clionClangTidyConfig,
                                                          namehintsEnabled,
                                                          cc.getEnableDFA(),
                                                          uiMode,
                                                          res.getDiags(),
                                                          res.getPpOutput());
                }));
            } else {
              LOG.warn("Failed to get compilation command for previously parsed file " + url);
            }
          }
          // The whenComplete callback runs only after every preprocess future has finished, so the
          // result is completed once.
          CompletableFuture.allOf(crashReportFutures.toArray(new CompletableFuture[0])).whenComplete((res, ex) -> {
            if (ex != null) {
              LOG.warn("Failed to generate crash reports!", ex);
              result.complete(null);
              return;
            }
            try {
              final List<ClangCrashReport.CrashedFile> crashReports = new ArrayList<>();
              for (CompletableFuture<ClangCrashReport.CrashedFile> reportFuture : crashReportFutures) {
                assert (reportFuture.isDone());
                // get does not block here because allOf completed without an exception.
                final ClangCrashReport.CrashedFile file = reportFuture.get();
                if (file != null) {
                  crashReports.add(file);
                }
              }
              result.complete(new ClangCrashReport(crashReports));
            } catch (ExecutionException | InterruptedException ee) {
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

  @NotNull
  @Override
  public CompletableFuture<Integer> stop() {
    // Logs the workspace and guard statistics before the context is disposed. The planner's stop
    // future is what callers wait on.
    ClangUtils.warnClangd(LOG, "Stopping " + getClass().getSimpleName() + "\n" +
                               myContext.getLocalWorkspace().printStats("  ") +
                               myContext.getGuard().printStats("  Blacklist: "));
    Disposer.dispose(myContext);
    return myRequestsPlanner.stop();
  }

  @Override
  public int getVersion(@NotNull final VirtualFile file) {
    // Reads the version under the workspace lock for the file.
    return myWorkspace.apply(file.getUrl(), wf -> wf.getVersion());
  }

  @Override
  public boolean notifyDocumentOpened(@NotNull VirtualFile file, @NotNull final OpenRequestId openRequestId) {
    return myWorkspace.applyWithRead(file.getUrl(), (wf) -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) {
        return false;
      }
      addOpenRequest(wf, openRequestId);
      if (!wf.isOpened()) {
        int nextVersion = wf.nextOpen();
        myRequestsPlanner.send(ClangOpenNotification.createPromise(myContext, file, nextVersion));
      }
      return true;
    });
  }

  @SuppressWarnings("unchecked")
  private static void addOpenRequest(@NotNull final LocalWorkspaceFile wf, @NotNull final OpenRequestId id) {
    final Map<OpenRequestId, Integer> openRequests = wf.getOrDefault(OPEN_REQUESTS);
    if (id.ignoreSame()) {
      openRequests.putIfAbsent(id, 1);
    }
    else {
      openRequests.merge(id, 1, Integer::sum);
    }
  }

  @Override
  public void notifyDocumentClosed(@NotNull VirtualFile file, @NotNull final OpenRequestId openRequestId) {
    myWorkspace.modifyWithRead(file.getUrl(), (wf) -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) {
        return;
      }
      if (!wf.isOpened()) {
        return;
      }
      if (removeOpenRequest(wf, openRequestId)) {
        boolean isSaved = !myIdeFacade.isModified(file);
        String content = StringUtil.notNullize(myIdeFacade.getText(file));
        final int nextVersion = wf.nextClose();
        myRequestsPlanner.send(ClangCloseNotification.createPromise(myContext, wf.getUrl(), nextVersion, content, isSaved));
        myRequestsPlanner.send(ClangDeleteNotification.createPromise(ClangRequestsHelper.deleteMacrosFile(myContext, wf.getUrl())));
      }
    });
  }

  @SuppressWarnings("unchecked")
  private static boolean removeOpenRequest(@NotNull final LocalWorkspaceFile wf, @NotNull final OpenRequestId id) {
    final Map<OpenRequestId, Integer> openRequests = wf.get(OPEN_REQUESTS);
    if (openRequests.containsKey(id)) {
      openRequests.merge(id, -1, (oldV, newV) -> oldV + newV > 0 ? oldV + newV : null);
      return openRequests.isEmpty();
    }
    return false;
  }

  @Override
  public void notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event) {
    myWorkspace.modifyWithRead(file.getUrl(), (wf) -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) {
        return;
      }
      final int nextVersion = wf.nextChange();
      DidChangeTextDocumentParams params = prepareChangeParams(wf.getUrl(), nextVersion, event, file);
      boolean isSaved = !myIdeFacade.isModified(file);
      myRequestsPlanner.send(ClangChangeNotification.createPromise(myContext, wf.getUrl(), nextVersion, params, isSaved));
    });
  }

  @NotNull
  private DidChangeTextDocumentParams prepareChangeParams(@NotNull String url,
                                                          int version,
                                                          @NotNull DocumentEvent event,
                                                          @NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    TextDocumentSyncKind syncKind = TextDocumentSyncKind.None;

    ServerCapabilities serverCapabilities = myRequestsPlanner.getServerAccessor().getCapabilities();
    if (serverCapabilities != null) {
      if (serverCapabilities.getTextDocumentSync().isLeft()) {
        syncKind = serverCapabilities.getTextDocumentSync().getLeft();
      }
      else {
        syncKind = serverCapabilities.getTextDocumentSync().getRight().getChange();
      }
    }

    final Document document = event.getDocument();

    TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
    switch (syncKind) {
      case None:
      case Full:
        changeEvent.setText(document.getText());
        break;
      case Incremental:
        changeEvent.setText(myIdeFacade.getText(file, document));
        break;
    }
    VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
    docId.setUri(myContext.getUrlConverter().toUri(url));
    docId.setVersion(version);
    return new DidChangeTextDocumentParams(docId, Collections.singletonList(changeEvent));
  }

  @Override
  public void notifyReparseRequired(@NotNull VirtualFile file) {
    final ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
    try {
      notifyReparseRequiredImpl(file, true, deferrer);
    }
    finally {
      deferrer.runDeferred();
    }
  }

  @Nullable
  private ClangParseResponse notifyReparseRequiredImpl(@NotNull VirtualFile file, boolean cancellable, @NotNull ClangHeavyRequestBuilder deferrer) {
    return myWorkspace.applyWithRead(file.getUrl(), (wf) -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) {
        ClangUtils.warnClangd(LOG, "Cannot reparse because file " + file.getName() + " is not acceptable.");
        return null;
      }
      if (!wf.isOpened()) {
        ClangUtils.warnClangd(LOG, "Cannot reparse because file " + file.getName() + " is not opened locally.");
        return null;
      }
      // Captured before nextParse so the previous parse can still be offered for cancellation
      // afterwards.
      final ClangParseResponse prevResponse = wf.getLastParseResponse();
      final ClangParseResponse response = wf.nextParse(file, cancellable);
      response.putUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER, myIdeFacade.getPsiModificationCounter(myProject));
      cancelParseGently(wf, prevResponse);
      myRequestsPlanner.send(ClangReparseNotification.createPromise(deferrer, myContext, file, response));
      return response;
    });
  }

  @Override
  public void notifyDocumentSaved(@NotNull VirtualFile file) {
    myWorkspace.modifyWithRead(file.getUrl(), (wf) -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) {
        return;
      }
      myRequestsPlanner.send(ClangSaveRequest.createPromise(myContext, wf.getUrl()));
    });
  }

  @Override
  @NotNull
  public CompletableFuture<List<? extends ClangCommandLineArgument>> parseCommandLine(@NotNull List<String> switches,
                                                       @Nullable EnumSet<ClangOptionsFlags> flagsToInclude,
                                                       @Nullable EnumSet<ClangOptionsFlags> flagsToExclude) {
    final ClangCommandLine commandLine = new ClangCommandLine(switches,
                                                              flagsEnumSetToBitField(flagsToInclude),
                                                              flagsEnumSetToBitField(flagsToExclude));
    final ClangParseCommandLineRequest request = new ClangParseCommandLineRequest(commandLine);
    myRequestsPlanner.send(ClangParseCommandLineRequest.Companion.createPromise(request));
    return request.getResponse();
  }

  /**
   * ORs the flag values together. Null and empty sets give 0, and flags with values 1 and 4 give
   * 5.
   */
  private static int flagsEnumSetToBitField(@Nullable EnumSet<ClangOptionsFlags> flags) {
    if (flags == null) {
      return 0;
    }

    int bitField = 0;
    for (final ClangOptionsFlags flag : flags) {
      bitField |= flag.getValue();
    }
    return bitField;
  }

  @Override
  public void notifyDocumentMoved(@NotNull VirtualFile newFile, @NotNull String oldUrl, @NotNull String newUrl) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    assert newUrl.contentEquals(newFile.getUrl());

    // A move onto the same url changes nothing on the server.
    if (oldUrl.contentEquals(newUrl)) {
      return;
    }

    myWorkspace.modifyWithRead(Arrays.asList(oldUrl, newUrl), mapOfFiles -> {
      final LocalWorkspaceFile oldWf = mapOfFiles.get(oldUrl);
      final LocalWorkspaceFile newWf = mapOfFiles.get(newUrl);
      ApplicationManager.getApplication().assertReadAccessAllowed();

      // The old file's acceptability is inferred from its workspace version being above zero, not
      // from a file object.
      boolean oldIsAcceptable = oldWf.getVersion() > 0;
      boolean oldIsOpened = oldWf.isOpened();
      boolean newIsAcceptable = isAcceptable(newFile);

      if (oldIsAcceptable && newIsAcceptable) {
        if (oldIsOpened) {
          final Map<OpenRequestId, Integer> newOpenRequests = newWf.getOrDefault(OPEN_REQUESTS);
          final Map<OpenRequestId, Integer> oldOpenRequests = oldWf.getOrDefault(OPEN_REQUESTS);
          // Counters add up, so an id already held on the new url ends up with the sum of both
          // counts.
          oldOpenRequests.forEach((id, counter) -> newOpenRequests.merge(id, counter, Integer::sum));
          oldOpenRequests.clear();

          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          myRequestsPlanner.send(ClangDeleteNotification.createPromise(ClangRequestsHelper.deleteMacrosFile(myContext, oldWf.getUrl())));
          myRequestsPlanner.send(ClangOpenNotification.createPromise(myContext, newFile, newWf.nextOpen()));
        }
        else {
          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          // The moved file was not opened, so its current IDE text is pushed as a change under the
          // new url.
          sendContent(newWf, newFile);
        }
      }
      else if (oldIsAcceptable) {
        // Clearing the counters makes the old entry count as having no open requests before it is
        // deleted.
        final Map<OpenRequestId, Integer> oldEditors = oldWf.getOrDefault(OPEN_REQUESTS);
        oldEditors.clear();
        myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, oldWf.getUrl(), oldWf.nextDelete()));
        if (oldIsOpened) {
          myRequestsPlanner.send(ClangDeleteNotification.createPromise(ClangRequestsHelper.deleteMacrosFile(myContext, oldWf.getUrl())));
        }
      }
      else if (newIsAcceptable) {
        // Replays every open request the IDE reports for the new file. notifyDocumentOpened sends
        // the open notification for the first one.
        List<OpenRequestId> openRequests = myIdeFacade.getOpenRequests(myProject, newFile);
        for (OpenRequestId openRequest : openRequests) {
          notifyDocumentOpened(newFile, openRequest);
        }
        // If no open request was replayed but the IDE holds unsaved edits, the edited text is
        // still pushed to the server.
        if (!newWf.isOpened() && myIdeFacade.isModified(newFile)) {
          sendContent(newWf, newFile);
        }
      }
    });
  }

  @Nullable
  public Endpoint remoteEndpoint() {
    // Returns null when the accessor has no remote endpoint.
    return myRequestsPlanner.getServerAccessor().getRemoteEndpoint();
  }

  @Nullable
  public ServerConnection serverConnection() {
    return myRequestsPlanner.getServerAccessor().getServerConnection();
  }

  @Override
  public CompletableFuture<Integer> shutDownServer() {
    return myRequestsPlanner.getServerAccessor().shutDown();
  }

  @Override
  public boolean isFileBanned(@NotNull final String url) {
    return !ClangRequestsHelper.isAllowedByGuard(myContext, url);
  }

  @Override
  public void debugDumpCompilationDatabase() {
    // A server-side debug dump that is sent immediately. Nothing waits for its result.
    myRequestsPlanner.sendImmediately(
      ClangInteraction.newInteraction(ClangInteractionType.DumpCompilationDatabase)
        .action(rawServer -> {
          ClangServer server = (ClangServer)rawServer;
          server.clionDebugDumpCompilationDatabase();
        }).create());
  }

  @Override
  public void debugDumpUnsavedFiles() {
    myRequestsPlanner.sendImmediately(
      ClangInteraction.newInteraction(ClangInteractionType.DumpUnsavedFiles)
        .action(rawServer -> {
          ClangServer server = (ClangServer)rawServer;
          server.clionDebugDumpUnsavedFiles();
        }).create());
  }

  @Override
  public String debugDumpUsages(@NotNull String url) {
    if (!Registry.is("clion.clang.clangd.debug.cancellation")) {
      return "Did you forgot to turn on 'clion.clang.clangd.debug.cancellation'?\n";
    }

    final BiConsumer<StringBuilder, UserDataHolder> usagesDumper = (sb, usedObject) -> {
      final UsagesInfo usages = usedObject.getUserData(USAGES_MAP);
      sb.append("usage counter = ").append(usages != null ? usages.id2Stack.size() : 0).append("\n");
      if (usages != null && !usages.id2Stack.isEmpty()) {
        usages.id2Stack.values().forEach(ex -> {
          sb.append("=== Usage:");
          if (ex != null) {
            final StackTraceElement[] stackTrace = ex.getStackTrace();
            // Up to 20 frames are printed per usage.
            for (int i = 0; i < Math.min(stackTrace.length, 20); ++i) {
              final StackTraceElement trace = stackTrace[i];
              sb.append("  ").append(trace.toString()).append("\n");
            }
          }
          else {
            sb.append(" stack trace is not available. Did you forgot to turn on 'clion.clang.clangd.debug.cancellation'?\n");
          }
        });
      }
    };

    return myWorkspace.apply(url, wf -> {
      final StringBuilder sb = new StringBuilder();
      // Iterating a synchronized set requires holding its lock, or concurrent tracking could break
      // the iteration.
      synchronized (myDebugUsagesSet) {
        for (UserDataHolder holder : myDebugUsagesSet) {
          if (holder instanceof ClangParseResponse) {
            final ClangParseResponse response = (ClangParseResponse)holder;
            sb.append("Parse ").append(response.getVersion()).append(
              ": ").append(isCanceled(response) ? "canceled" : "not canceled").append(", ")
              .append(response.isCancellable() ? "cancellable" : "not cancellable").append(", ")
              .append(ClangParseResponse.areAnswersCompleted(response) ? "completed" : "not completed").append(", ");
            usagesDumper.accept(sb, response);
            continue;
          }
          if (holder instanceof ClangASTBasedRequest) {
            final ClangASTBasedRequest<?, ?> request = (ClangASTBasedRequest<?, ?>)holder;
            sb.append(request.getClass().getSimpleName()).append(
              ": ").append(isCanceled(request) ? "canceled" : "not canceled").append(", ")
              .append(request.getResponse().isDone() ? "completed" : "not completed")
              .append(", ");
            usagesDumper.accept(sb, request);
          }
        }
      }

      return sb.toString();
    });
  }

  @Override
  public void debugDumpMemoryStat() {
    myRequestsPlanner.sendImmediately(
      ClangInteraction.newInteraction(ClangInteractionType.DumpMemoryStat)
        .action(rawServer -> {
          ClangServer server = (ClangServer)rawServer;
          server.clionDebugDumpMemoryStat().thenAccept(info -> {
            ClangMemoryUsageInfo memoryUsageInfo =
              new ClangMemoryUsageInfo(info.getWorkingSet(), info.getDrafts(), info.getUnsaved(), ContainerUtil.map(
                info.getPerFile(), perFile -> {
                  final CLionClangPerFileMemoryUsage p = (CLionClangPerFileMemoryUsage)perFile;
                  return new ClangMemoryUsageInfo.PerFile(p.getPath(), p.getKb());
                }));
            ApplicationManager.getApplication().invokeLater(() -> {
              Project project = myContext.getProject();
              if (!project.isDisposed()) {
                project.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onMemoryUsageInfoReceived(memoryUsageInfo);
              }
            });
          });
        }).create());
  }

  @Override
  public void debugCrashServer() {
    myRequestsPlanner.sendImmediately(
      ClangInteraction.newInteraction(ClangInteractionType.CrashServer)
        .action(rawServer -> {
          ClangServer server = (ClangServer)rawServer;
          server.shutdown();
          server.exit();
        }).create());
  }

  @Override
  public void waitUntilTasksFinished() {
    if (isActive()) {
      myRequestsPlanner.waitUntilTasksFinished();
    }
  }

  @Override
  public int getServerPid() {
    final ServerConnection connection = serverConnection();
    if (!(connection instanceof ProcessServerConnectionProvider.ProcessServerConnection)) {
      return -1;
    }
    final Process serverProcess = ((ProcessServerConnectionProvider.ProcessServerConnection)connection).getProcess();
    return OSProcessUtil.getProcessID(serverProcess);
  }

  @NotNull
  private <T> CompletableFuture<T> withOpenedFile(@NotNull final VirtualFile file,
                                                  @NotNull final Function<LocalWorkspaceFile, CompletableFuture<T>> consumer) {
    return myWorkspace.applyWithRead(file.getUrl(), (wf) -> {
      if (!wf.isOpened()) {
        return CompletableFuture.completedFuture(null);
      }
      else {
        return consumer.apply(wf);
      }
    });
  }

  @Nullable
  private ClangParseResponse getOrParse(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, @Nullable ClangHeavyRequestBuilder deferrer) {
    if (!wf.isOpened()) {
      return null;
    }

    ClangParseResponse reparsedFile = wf.getLastParseResponse();
    if (reparsedFile != null) {
      if (reparsedFile.getVersion() < wf.getVersion()) {
        reparsedFile = null;
      }
      else if (isCanceled(reparsedFile)) {
        reparsedFile = null;
      }
      else if (ClangParseResponse.isInFailedState(reparsedFile)) {
        reparsedFile = null;
      }
      else {
        final Long lastReparsedAtCounter = reparsedFile.getUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER);
        final Long currentCounter = myIdeFacade.getPsiModificationCounter(myProject);
        if (currentCounter != null && lastReparsedAtCounter != null && currentCounter > lastReparsedAtCounter) {
          reparsedFile = null;
        }
      }
    }

    if (reparsedFile == null && deferrer != null) {
      reparsedFile = notifyReparseRequiredImpl(file, true, deferrer);
    }
    return reparsedFile;
  }

  @Nullable
  private ClangGotoDefinitionRequest sendGotoDefinition(@NotNull ClangParseResponse reparse, @NotNull VirtualFile file, int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final GotoDefinitionKey requestCacheKey = new GotoDefinitionKey(reparse, offset);
    final ClangGotoDefinitionRequest cachedAnswer = myGotoDefinitionCache.getIfPresent(requestCacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      return cachedAnswer;
    }

    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) {
      return null;
    }
    final ClangGotoDefinitionRequest gotoRequest = new ClangGotoDefinitionRequest(myContext, params);
    myRequestsPlanner.send(ClangGotoDefinitionRequest.createPromise(myContext, gotoRequest));
    myGotoDefinitionCache.put(requestCacheKey, gotoRequest);
    return gotoRequest;
  }

  @Nullable
  private ClangDumpASTRequest sendDumpAST(@NotNull ClangParseResponse reparse, @NotNull VirtualFile file, int offset) {
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) {
      return null;
    }
    final ClangDumpASTRequest dumpASTRequest = new ClangDumpASTRequest(reparse.getUrl(), params);
    myRequestsPlanner.send(ClangDumpASTRequest.create(myContext, dumpASTRequest));
    return dumpASTRequest;
  }

  @NotNull
  private CompletableFuture<String> sendRequestClangFormatConfiguration(@NotNull VirtualFile file) {
    final TextDocumentPositionParams params = toTextDocumentPositionParams(file, 0);
    if (params == null) {
      return CompletableFuture.completedFuture(null);
    }
    final ClangFormatConfigurationRequest formatConfigurationRequest =
      new ClangFormatConfigurationRequest(file.getUrl(), params);
    myRequestsPlanner.send(ClangFormatConfigurationRequest.createPromise(formatConfigurationRequest));
    return formatConfigurationRequest.getResponse();
  }

  @Nullable
  private ClangDumpTokensRequest sendDumpTokens(@NotNull ClangParseResponse reparse, @NotNull VirtualFile file, int offset) {
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) {
      return null;
    }
    final ClangDumpTokensRequest request = new ClangDumpTokensRequest(reparse.getUrl(), params);
    myRequestsPlanner.send(ClangDumpTokensRequest.createPromise(myContext, request));
    return request;
  }

  @NotNull
  private static FormattingOptions buildFormattingOptions(@Nullable final String style) {
    final FormattingOptions options = new FormattingOptions(4, true);
    if (style != null) {
      options.putString("style", "#yaml\n" + style); //NON-NLS
    }
    return options;
  }

  @NotNull
  private CompletableFuture<List<ClangLineColReplace>> sendFormatRangeRequest(@NotNull VirtualFile file,
                                                                              @NotNull TextRange range,
                                                                              @Nullable final String style) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) {
      return CompletableFuture.completedFuture(null);
    }
    final TextDocumentIdentifier identifier =
      new TextDocumentIdentifier(vfs2fileUriTransform(myContext.getUrlConverter()::toUri, file.getUrl()));
    final DocumentRangeFormattingParams params = new DocumentRangeFormattingParams(
      new Range(ClangLanguageServiceUtils.offset2LspPos(document, range.getStartOffset()),
                ClangLanguageServiceUtils.offset2LspPos(document, range.getEndOffset())));
    params.setTextDocument(identifier);
    final FormattingOptions options = buildFormattingOptions(style);
    options.putString("code", document.getText()); //NON-NLS
    params.setOptions(options);
    final ClangFormatRangeRequest request = new ClangFormatRangeRequest(file.getUrl(), params);
    myRequestsPlanner.send(ClangFormatRangeRequest.createPromise(request));
    return request.getResponse();
  }

  @NotNull
  private CompletableFuture<List<ClangLineColReplace>> sendIndentRequest(@NotNull VirtualFile file,
                                                                         int lineStartOffset,
                                                                         @Nullable final String style) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) {
      return CompletableFuture.completedFuture(null);
    }
    final TextDocumentIdentifier identifier =
      new TextDocumentIdentifier(vfs2fileUriTransform(myContext.getUrlConverter()::toUri, file.getUrl()));
    final DocumentOnTypeFormattingParams params =
      new DocumentOnTypeFormattingParams(ClangLanguageServiceUtils.offset2LspPos(document, lineStartOffset), "\n");
    params.setTextDocument(identifier);
    final FormattingOptions options = buildFormattingOptions(style);
    options.putString("code", document.getText()); //NON-NLS
    params.setOptions(options);
    final ClangIndentRequest request = new ClangIndentRequest(file.getUrl(), params);
    myRequestsPlanner.send(ClangIndentRequest.createPromise(request));
    return request.getResponse();
  }

  @Nullable
  private ClangCompletionRequest sendRequestComplete(@NotNull VirtualFile file, int offset, @NotNull CompletionTriggerKind kind) {
    final CompletionParams params = toCompletionParams(file, offset);
    if (params == null) {
      return null;
    }
    CompletionContext context = new CompletionContext();
    context.setTriggerKind(kind);
    params.setContext(context);
    final ClangCompletionRequest request = new ClangCompletionRequest(file.getUrl(), params);
    myRequestsPlanner.send(ClangCompletionRequest.createPromise(myContext, request));
    return request;
  }

  @NotNull
  public static String vfs2fileUriTransform(@NotNull Function<? super String, String> baseToUri, @NotNull String urlOrPath) {
    if (urlOrPath.startsWith("mock://")) {
      if (urlOrPath.startsWith("mock:///")) {
        return urlOrPath.replace("mock:///", getMockUriRootWithProtocolAndTailBackslash());
      }

      return urlOrPath.replace("mock://", getMockUriRootWithProtocolAndTailBackslash());
    }

    return baseToUri.apply(urlOrPath);
  }

  @NotNull
  @Contract(pure = true)
  private static String getMockUriRootWithProtocolAndTailBackslash() {
    // On Windows the root carries a drive letter so it still forms an absolute file uri.
    return SystemInfo.isWindows ? "file:///X:/cidr_memory_mapped_mock/" : "file:///cidr_memory_mapped_mock/";
  }

  @Nullable
  private Pair<TextDocumentIdentifier, Position> textDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) {
      return null;
    }
    TextDocumentIdentifier identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file.getUrl()));
    if (file instanceof OCFragmentVirtualFile) {
      LineColumn lineColumn = StringUtil.offsetToLineColumn(myIdeFacade.getText(file, document), offset);
      if (lineColumn == null) {
        return null;
      }
      return new Pair<>(identifier, new Position(lineColumn.line, lineColumn.column));
    }

    if (offset > document.getTextLength()) {
      return null;
    }

    int line = 0;
    int column = 0;
    if (offset >= 0) {
      line = document.getLineNumber(offset);
      column = offset - document.getLineStartOffset(line);
    }
    return new Pair<>(identifier, new Position(line, column));
  }

  @Nullable
  private TextDocumentPositionParams toTextDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    final Pair<TextDocumentIdentifier, Position> params = textDocumentPositionParams(file, offset);
    if (params == null) {
      return null;
    }
    return new TextDocumentPositionParams(params.first, params.second);
  }

  @Nullable
  private CompletionParams toCompletionParams(@NotNull VirtualFile file, int offset) {
    final Pair<TextDocumentIdentifier, Position> params = textDocumentPositionParams(file, offset);
    if (params == null) {
      return null;
    }
    return new CompletionParams(params.first, params.second);
  }

  /**
   * A file is accepted only if it passes three checks: it has a file id (waived in unit-test
   * mode), the url converter accepts its url, and its file type is a supported language.
   */
  private boolean isAcceptable(@NotNull VirtualFile file) {
    if (!(file instanceof VirtualFileWithId) && !ApplicationManager.getApplication().isUnitTestMode()) {
      // we don't support files without id
      // but unit test mode is exception
      return false;
    }
    if (!myContext.getUrlConverter().isAcceptable(file.getUrl())) {
      return false;
    }
    FileType fileType = FileTypeManager.getInstance().getFileTypeByFile(file);
    return OCLanguageUtils.isSupported(fileType);
  }

  /**
   * Pushes the IDE's full text as a change marked unsaved. When the facade has no text, nothing is
   * sent and the version is not advanced.
   */
  private void sendContent(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile virtFile) {
    String fileText = myIdeFacade.getText(virtFile);
    if (fileText != null) {
      int nextVersion = wf.nextChange();
      TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
      changeEvent.setText(fileText);
      VersionedTextDocumentIdentifier id = new VersionedTextDocumentIdentifier();
      id.setUri(myContext.getUrlConverter().toUri(wf.getUrl()));
      id.setVersion(nextVersion);
      myRequestsPlanner.send(
        ClangChangeNotification.createPromise(myContext, wf.getUrl(), nextVersion, new DidChangeTextDocumentParams(id, Collections.singletonList(changeEvent)), false));
    }
  }

  /**
   * Cache key that compares parse responses by identity rather than by equals. hashCode uses the
   * identity hash to stay consistent with that.
   */
  private static final class GotoDefinitionKey {
    @NotNull private final ClangParseResponse myFile;
    private final int offset;

    private GotoDefinitionKey(@NotNull ClangParseResponse file, int offset) {
      myFile = file;
      this.offset = offset;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      GotoDefinitionKey key = (GotoDefinitionKey)o;
      return offset == key.offset &&
             myFile == key.myFile;
    }

    @Override
    public int hashCode() {
      return Objects.hash(System.identityHashCode(myFile), offset);
    }
  }

  /**
   * id2Stack holds one entry per live usage: the key is its id and the value is a debug stack or
   * null. nextID is the last id issued and only grows, so ids are not reused on one holder.
   */
  private static class UsagesInfo {
    @NotNull
    final Map<Integer, Exception> id2Stack = new HashMap<>(12);
    int nextID = 0;
  }
}
