/*
 * Bridges IDE editor events and feature queries to a clangd language server through a request
 * planner, keeping a per-file local workspace of versions, open-request counts and parse responses
 * in step. Document open, change, save, close, move and reparse events bump the workspace file's
 * version and queue the matching notification. Feature calls such as goto definition or completion
 * first obtain a current parse, reusing the last one or starting a new one, and then send an
 * AST-based request tied to that parse. Parses and requests carry usage counters in their user
 * data, and when the last user releases one the service asks the server to cancel it if it is
 * still pending and outdated. Several per-offset and per-content caches reuse in-flight requests,
 * and the content caches are cleared whenever the PSI modification count changes.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.Consumer;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.Producer;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBus;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangPreprocessedReport;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultConsumer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.FullCompilationInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ThrowableFunction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionKind;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.CachingSupplier;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.memory.ClangMemoryUsageWatchDogImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCheckPreprocessedCaseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCompletionParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionDocumentRangeFormattingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionSymbolInformation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionWorkspaceSymbolParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReloadIndexParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionTestRunLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangASTBasedRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangAbstractRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCancelParseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangChangeNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClionLineMarkersRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCloseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLine;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLineArgument;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCompletionRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDeleteNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDumpASTRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDumpTokensRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangFindUsagesRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangFormatConfigurationRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangFormatRangeRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangGotoDefinitionRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangGotoTypeDeclarationRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangHeavyRequestBuilder;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangIndentRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangIndexPartFinishedNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInlayHintsRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromise;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOpenNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangParseCommandLineRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangPreprocessRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReloadGraphNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReloadIndexNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReparseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangSaveRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangSetCDBNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangSignatureHelpRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangTestLineMarkersRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdInlayHintData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.PendingParseListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.usages.ClangFoundUsage;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import java.util.function.Supplier;
import java.util.logging.Level;

import org.eclipse.lsp4j.CompletionContext;
import org.eclipse.lsp4j.CompletionTriggerKind;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.Endpoint;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {
  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());

  /**
   * Per workspace file map from open request id to how many times that id currently holds the file
   * open; the close notification is sent only when removing a hold empties this map.
   */
  private static final WorkspaceFile.Key<Map<OpenRequestId, Integer>> OPEN_REQUESTS = new WorkspaceFile.Key<>("OpenRequests", HashMap::new);
  /**
   * User-data key for the usage record attached to a parse response or an AST-based request; the
   * object becomes a candidate for cancellation when its record has no live usage IDs left.
   */
  private static final Key<UsagesInfo> USAGES_MAP = new Key<>("UsagesMap");
  /**
   * Marker key where only presence matters: it is set once a cancel has been sent, so no second
   * cancel goes out for the same parse or request, and getOrParse refuses to reuse a flagged
   * parse.
   */
  private static final Key<Object> CANCELED_FLAG = new Key<>("CanceledFlag");

  @NotNull private final ClangDaemonContext myContext;
  @NotNull protected final Project myProject;
  @NotNull private final ClangLocalWorkspace myWorkspace;
  @NotNull private final ClangIdeFacade myIdeFacade;
  @NotNull protected final ClangdRequestsPlanner myRequestsPlanner;

  @NotNull private final ClangMemoryUsageWatchDog myMemoryUsageWatchDog;
  /**
   * Identity-based set of the parses and requests currently being tracked; it is filled only while
   * the debug cancellation registry key is on, and debugDumpUsages reads it while holding its
   * monitor.
   */
  @NotNull private final Set<UserDataHolder> myDebugUsagesSet = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
  /**
   * Caches for line markers, test markers, inlay hints and signature help, keyed by URL and query
   * arguments rather than by file version, which is why they are dropped wholesale in
   * modificationCountChanged.
   */
  @NotNull private final ClangdContentDependentCaches myContentDependentCache = new ClangdContentDependentCaches();
  /**
   * Goto caches key on URL, parse version and offset, so a new parse never hits an entry made for
   * an older one; the size is capped at 4096 keys, and one request can fill many keys through
   * cacheGotoRequest.
   */
  @NotNull private final Cache<GotoDefinitionKey, ClangGotoDefinitionRequest> myGotoDefinitionCache = CacheBuilder.newBuilder()
    .maximumSize(4096)
    .build();

  /**
   * Same keying and the same 4096-key cap as the goto definition cache, holding type-declaration
   * requests instead.
   */
  private final Cache<GotoDefinitionKey, ClangGotoTypeDeclarationRequest> myGotoTypeDeclarationCache = CacheBuilder.newBuilder()
    .maximumSize(4096)
    .build();

  /**
   * Wires the planner to a server accessor built for this context and registers for pending-parse
   * and PSI change events. The message bus connection is tied to the context as its disposable, so
   * disposing the context in stop also ends the PSI subscription.
   */
  public ClangdLanguageService(@NotNull ClangDaemonContext context) {
    myContext = context;
    myProject = context.getProject();
    myWorkspace = context.getLocalWorkspace();
    myIdeFacade = context.getIdeFacade();

    myRequestsPlanner = new ClangdRequestsPlanner(
      context.getDescriptor(),
      context.getServerAccessorProvider().createServerAccessor(context)
    );

    // Registers this service as the workspace's pending-parse listener, which is how onOverflow
    // gets called.
    myWorkspace.addPendingParseListener(this);
    myMemoryUsageWatchDog = new ClangMemoryUsageWatchDogImpl(context, this);

    context.getProject().getMessageBus().connect(context).subscribe(PsiModificationTracker.TOPIC, this);

    // When the context asks for an eager start, an interaction whose action does nothing is sent
    // at once, so its only effect is whatever the planner does in order to serve it.
    if (context.shouldStartServerImmediately()) {
      myRequestsPlanner.sendImmediately(
        ClangInteraction.createSimple("Misc", s -> {
                                      }, true)
      );
    }
  }

  /**
   * Cancels the reported oldest parse inside a workspace modify for its URL; sendCancelParse skips
   * responses already flagged, so repeated reports for the same response send a single cancel.
   */
  @Override
  public void onOverflow(@NotNull ClangParseResponse oldest) {
    myWorkspace.modify(oldest.getUrl(), wf -> sendCancelParse(wf, oldest));
  }

  /**
   * Any PSI change can make URL-keyed answers stale, so all content-dependent caches are emptied;
   * the goto caches are keyed by parse version and are left as they are.
   */
  @Override
  public void modificationCountChanged() {
    myContentDependentCache.clear();
  }

  @Override
  public boolean isDummy() {
    return false;
  }

  // ClangLanguageService

  @Override
  public @NotNull Disposable getAssociatedDisposable() {
    return myContext;
  }

  @Override
  public @NotNull String getDescriptor() {
    return myContext.getDescriptor();
  }

  @Override
  public @NotNull String getWslMsId() {
    return myContext.getUrlConverter().getWslMsId();
  }

  @Override
  public @NotNull MessageBus getMessageBus() {
    return myContext.getMessageBus();
  }

  @Override
  public @NotNull ClangIdeFacade getClangIdeFacade() {
    return myIdeFacade;
  }

  @Override
  public @NotNull ClangUrlConverter getUrlConverter() {
    return myContext.getUrlConverter();
  }

  @Override
  public boolean isActive() {
    return !myContext.isStopped();
  }

  @Override
  public @NotNull ClangTelemetry getTelemetry() {
    return myContext.getTelemetry();
  }

  @Override
  public @NotNull ClangMemoryUsageWatchDog getMemoryUsageWatchDog() {
    return myMemoryUsageWatchDog;
  }


  /**
   * Resolves the parse for file and sends or reuses a goto definition request for offset;
   * applyConsumer hands the result to consumer and then releases the parse and request usages,
   * which may cancel them if nobody else holds them.
   */
  @Override
  public <E extends Throwable> void gotoDefinition(@NotNull VirtualFile file, int offset,
                                                   @NotNull ClangResultConsumer<List<ClangSym>, E> consumer)
    throws E {
    final ClangResultImpl<List<ClangSym>> result = computeWithParsedInternal(
      "gotoDefinition",
      file,
      (wf, response) -> sendGotoDefinition(wf, response, file, offset)
    );

    applyConsumer(consumer, result);
  }

  /**
   * Unlike gotoDefinition, the file is held open for the whole call under a request id made
   * distinct per consumer instance by its identity hash, so the close in finally drops only this
   * call's hold. The request built by sendFindUsages is never cached.
   */
  @Override
  public <E extends Throwable> void findUsages(@NotNull VirtualFile file, int offset,
                                               @NotNull ClangResultConsumer<List<ClangFoundUsage>, E> consumer)
    throws E {
    SimpleOpenRequestId openRequestId =
      new SimpleOpenRequestId(getClass(), "findUsages for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);

      final ClangResultImpl<List<ClangFoundUsage>> result = computeWithParsedInternal(
        "findUsages",
        file,
        (wf, resp) -> sendFindUsages(wf, file, offset)
      );
      applyConsumer(consumer, result);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * Same flow as gotoDefinition but through the type-declaration cache and request type; the title
   * only labels the result and the warning logged if building the request fails.
   */
  @Override
  public <E extends Throwable> void gotoTypeDeclaration(@NotNull VirtualFile file, int offset,
                                                        @NotNull ClangResultConsumer<List<ClangSym>, E> consumer) throws E {
    final ClangResultImpl<List<ClangSym>> result = computeWithParsedInternal(
      "clionTypeDeclaration",
      file,
      (wf, response) -> sendGotoTypeDeclaration(wf, response, file, offset)
    );
    applyConsumer(consumer, result);
  }

  /**
   * Sends an AST dump request for the position at offset; when the file facade cannot map offset
   * to a line and column, no request is built and the consumer gets a result already completed
   * with null.
   */
  @Override
  public <E extends Throwable> void dumpAST(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<String, E> consumer)
    throws E {
    final ClangResultImpl<String> result = computeWithParsedInternal(
      "dumpAST",
      file,
      (wf, response) -> sendDumpAST(wf, file, offset)
    );
    applyConsumer(consumer, result);
  }

  /**
   * Same flow as dumpAST, sending a token dump request for the position at offset.
   */
  @Override
  public <E extends Throwable> void dumpTokens(@NotNull VirtualFile file, int offset,
                                               @NotNull ClangResultConsumer<String, E> consumer) throws E {
    final ClangResultImpl<String> result = computeWithParsedInternal(
      "dumpTokens",
      file,
      (wf, response) -> sendDumpTokens(wf, file, offset)
    );
    applyConsumer(consumer, result);
  }

  /**
   * Completion takes the caller's line, column and text directly instead of mapping an offset;
   * postfixTemplates must not be null, since toCompletionParams reads both of its halves.
   */
  @Override
  public <E extends Throwable> void complete(@NotNull VirtualFile file,
                                             int line,
                                             int column,
                                             @NotNull String fileText,
                                             @NotNull CompletionTriggerKind kind,
                                             @NotNull CLionCompletionKind completionKind,
                                             Pair<Integer, ArrayList<String>> postfixTemplates,
                                             @NotNull ClangResultConsumer<Either<List<CLionCompletionItem>, CLionCompletionList>, E> consumer)
    throws E {
    final ClangResultImpl<Either<List<CLionCompletionItem>, CLionCompletionList>> result = computeWithParsedInternal(
      "complete",
      file,
      (wf, response) -> sendRequestComplete(wf, file, line, column, fileText, kind, completionKind, postfixTemplates)
    );
    applyConsumer(consumer, result);
  }

  /**
   * Fast and slow markers share one path and differ only in the flag passed to the request; the
   * flag is also part of the cache key, so both kinds for the same range are cached apart.
   */
  @Override
  public <E extends Throwable> void getFastLineMarkers(@NotNull VirtualFile file, int fromOffset, int toOffset,
                                                       @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer) throws E {
    final ClangResultImpl<List<ClionLineMarker>> result = computeWithParsedInternal(
      "getFastLineMarkers",
      file,
      (wf, response) -> sendClionLineMarkers(wf, file, fromOffset, toOffset, true)
    );
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getSlowLineMarkers(@NotNull VirtualFile file, int fromOffset, int toOffset,
                                                       @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer) throws E {
    final ClangResultImpl<List<ClionLineMarker>> result = computeWithParsedInternal(
      "getSlowLineMarkers",
      file,
      (wf, response) -> sendClionLineMarkers(wf, file, fromOffset, toOffset, false)
    );
    applyConsumer(consumer, result);
  }

  /**
   * Cached by URL together with the list of enabled framework names, so changing the enabled
   * frameworks makes a fresh request even without an edit.
   */
  @Override
  public <E extends Throwable> void getTestLineMarkers(@NotNull VirtualFile file, @NotNull List<String> enabledTestFrameworksNames,
                                                       @NotNull ClangResultConsumer<List<ClionTestRunLineMarker>, E> consumer) throws E {
    final ClangResultImpl<List<ClionTestRunLineMarker>> result = computeWithParsedInternal(
      "getTestRunLineMarkers",
      file,
      (wf, response) -> sendClionTestLineMarkers(wf, file, enabledTestFrameworksNames)
    );
    applyConsumer(consumer, result);
  }

  /**
   * Uses the opened variant so the file is held open while the request is built; both config
   * objects may be null and both are part of the cache key.
   */
  @Override
  public <E extends Throwable> void getInlayHints(@NotNull VirtualFile file,
                                                  @Nullable ClionClangNamehintConfigParams parameterConfig,
                                                  @Nullable ClionClangTypehintConfigParams typeConfig,
                                                  @NotNull ClangResultConsumer<CachingSupplier<ClangdInlayHintData>, E> consumer)
    throws E {
    final ClangResultImpl<CachingSupplier<ClangdInlayHintData>> result = computeWithOpenedAndParsedInternal(
      "getInlayHints",
      file,
      (wf, response) -> sendInlayHints(wf, file, parameterConfig, typeConfig)
    );
    applyConsumer(consumer, result);
  }

  /**
   * Signature help for the position at offset, reused from the content cache while the PSI is
   * unchanged.
   */
  @Override
  public <E extends Throwable> void getSignatureHelp(@NotNull VirtualFile file, int offset,
                                                     @NotNull ClangResultConsumer<SignatureHelp, E> consumer) throws E {
    final ClangResultImpl<SignatureHelp> result = computeWithParsedInternal(
      "getSignatureHelp",
      file,
      (wf, response) -> sendSignatureHelp(wf, file, offset)
    );
    applyConsumer(consumer, result);
  }

  /**
   * Sent ahead of queued work; the future completes with whatever value the server call yields and
   * the exception argument is dropped, so callers may see null on failure as well as on skip or
   * rejection.
   */
  @Override
  public @NotNull CompletableFuture<ClionFileStats> requestTimingStats(@NotNull VirtualFile file) {
    CompletableFuture<ClionFileStats> result = new CompletableFuture<>();
    myRequestsPlanner.sendImmediately(
      ClangInteraction.newInteraction("RequestTimingsStat")
        .action((Consumer<ClangServer>)server ->
             server.clionRequestTimingsStat(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file))).whenComplete((res,ex) ->
                 result.complete(res))
        )
        .onSkipped(()->result.complete(null))
        .onRejected(()->result.complete(null))
        .requiresRecover()
        .create()
    );
    return result;
  }

  /**
   * Builds the preprocess request inside read-guarded workspace access for file and returns the
   * request's own future, which completes once the planner has run the interaction.
   */
  @Override
  public @NotNull CompletableFuture<String> preprocess(@NotNull VirtualFile file) {
    final CompletableFuture<String> future = myWorkspace.
      applyWithRead(file.getUrl(), wf -> {
        final TextDocumentIdentifier textDocumentIdentifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
        final ClangPreprocessRequest request = new ClangPreprocessRequest(wf.getUrl(), textDocumentIdentifier);
        myRequestsPlanner.send(ClangPreprocessRequest.createPromise(myContext, request));
        return request.getResponse();
      });
    return future;
  }

  /**
   * Yields a future already holding null when the workspace file is not open; otherwise asks for
   * the format configuration, using the start of the file as position.
   */
  @Override
  public @NotNull CompletableFuture<String> requestClangFormatConfiguration(@NotNull VirtualFile file) {
    return withOpenedFile(file, wf -> sendRequestClangFormatConfiguration(file));
  }

  /**
   * Unlike indentLine, no acceptability check is made here; the request carries the whole document
   * text, the LSP range and the cursor position.
   */
  @Override
  public @NotNull CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull VirtualFile file,
                                                                           @NotNull TextRange range,
                                                                           @Nullable String style,
                                                                           int cursorOffset) {
    return myWorkspace.applyWithRead(
      file.getUrl(),
      wf -> {
        return sendFormatRangeRequest(file, range, style, cursorOffset);
      }
    );
  }

  /**
   * Files rejected by isAcceptable get a future already completed with null instead of a request.
   */
  @Override
  public @NotNull CompletableFuture<List<ClangLineColReplace>> indentLine(@NotNull VirtualFile file,
                                                                          int lineStartOffset,
                                                                          @Nullable String style) {
    return myWorkspace.applyWithRead(file.getUrl(), wf -> {
      if (isAcceptable(file)) {
        return sendIndentRequest(file, lineStartOffset, style);
      }
      return CompletableFuture.completedFuture(null);
    });
  }

  /**
   * Passes no deferrer to getOrParse, so this returns the current valid parse and never starts
   * one; null for unacceptable URLs, closed files and stale, canceled or failed parses. No usage
   * is registered, so the returned parse can still be canceled when its tracked holders release
   * it.
   */
  @Override
  public @Nullable ClangParseResponse getParsed(@NotNull VirtualFile file) {
    String url = file.getUrl();
    if (!myContext.getUrlConverter().isAcceptable(url)) {
      return null;
    }
    // The source file is always accessed together with its macros companion file, so getOrParse
    // has both at hand and a reparse can bump the macros version in the same access.
    String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
    return myWorkspace.applyWithRead(Arrays.asList(url, macrosUrl), files -> {
      LocalWorkspaceFile workspaceFile = files.get(url);
      assert workspaceFile != null: "requested file must not be null!";
      LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
      assert macrosWorkspaceFile != null: "requested macros file must not be null!";
      return getOrParse(file, workspaceFile, macrosWorkspaceFile, null);
    });
  }

  @Override
  public @NotNull CompletableFuture<List<CLionSymbolInformation>> getSymbols(@NotNull String query, boolean onlyStatic) {
    CompletableFuture<List<CLionSymbolInformation>> result = new CompletableFuture<>();
    myRequestsPlanner.getServerAccessor().post(
      ClangInteraction.newInteraction("workspace/symbol")
        .requiresRecover()
        .action((Consumer<ClangServer>)server -> ClangUtils.tie(result, server.clionWorkspaceSymbol(new CLionWorkspaceSymbolParams(query, onlyStatic))))
        .onSkipped(()->result.complete(Collections.emptyList()))
        .onRejected(()->result.complete(Collections.emptyList()))
        .create()
    );
    return result;
  }

  /**
   * Adapter over computeWithParsed that discards the consumer's result.
   */
  @Override
  public <E extends Throwable> void runWithParsed(@NotNull VirtualFile file, @NotNull ThrowableConsumer<ClangParseResponse, E> consumer)
    throws E {
    computeWithParsed(file, r -> {
      consumer.consume(r);
      return null;
    });
  }

  /**
   * Obtains the parse inside a read action and a workspace modify, registering a usage on it, then
   * runs consumer after the read action; the usage is freed in finally, which may cancel the parse
   * if it is outdated and otherwise unused. The consumer gets null when the URL is not acceptable
   * or the file is closed.
   */
  @Override
  public <T, E extends Throwable> T computeWithParsed(@NotNull VirtualFile file, @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer)
    throws E {
    final Ref<ClangParseResponse> response = Ref.create();
    final Ref<Integer> usageID = Ref.create();
    try {
      ReadAction.run(() -> {
        String url = file.getUrl();
        if (!myContext.getUrlConverter().isAcceptable(url)) {
          return;
        }
        String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
        // Heavy work queued by a reparse is collected here and run only after the workspace modify
        // returns, though still inside the read action.
        ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
        try {
          myWorkspace.modify(Arrays.asList(url, macrosUrl), files -> {
            LocalWorkspaceFile workspaceFile = files.get(url);
            assert workspaceFile != null: "requested file must not be null!";
            LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
            assert macrosWorkspaceFile != null: "requested macros file must not be null!";
            // A closed file is only logged here; getOrParse then returns null and the consumer
            // receives null.
            if (!workspaceFile.isOpened() && ClangDebugLevel.isWarnOrMore()) {
              CidrLogService.logOnce(Level.WARNING, "Trying to parse closed file: " + workspaceFile.getUrl(), new Exception());
            }
            response.set(getOrParse(file, workspaceFile, macrosWorkspaceFile, deferrer));
            // trackParseUsage returns -1 for a null response; finally frees only when the response
            // is non-null, so that -1 is never passed to freeParseUsage.
            usageID.set(trackParseUsage(workspaceFile, response.get()));
          });
        }
        finally {
          deferrer.runDeferred();
        }
      });

      // The consumer runs after the read action has ended; the parse it receives stays pinned by
      // the usage until finally frees it.
      return consumer.apply(response.get());
    }
    finally {
      if (!response.isNull() && !usageID.isNull()) {
        freeParseUsage(response.get(), usageID.get());
      }
    }
  }

  /**
   * Brackets computeWithParsed with an open and a close under a per-consumer id; if the file was
   * not yet open, the open notification goes out first, so getOrParse no longer returns null for a
   * closed file.
   */
  @Override
  public <T, E extends Throwable> T computeWithOpenedAndParsed(@NotNull VirtualFile file,
                                                               @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer)
    throws E {
    SimpleOpenRequestId openRequestId =
      new SimpleOpenRequestId(getClass(), "computeWithOpenedAndParsed for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsed(file, consumer);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * Same open-and-close bracketing as computeWithOpenedAndParsed, around runWithParsed.
   */
  @Override
  public <E extends Throwable> void runWithOpenedAndParsed(@NotNull VirtualFile file,
                                                           @NotNull ThrowableConsumer<ClangParseResponse, E> consumer) throws E {
    SimpleOpenRequestId openRequestId =
      new SimpleOpenRequestId(getClass(), "runWithOpenedAndParsed for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      runWithParsed(file, consumer);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  // ClangdLanguageService specific

  private @NotNull <T> ClangResultImpl<T> computeWithParsedInternal(@NonNls @NotNull String title, @NotNull VirtualFile file,
                                                                    @NotNull BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTBasedRequest<?, T>> consumer) {
    // Core of the AST-based features: inside one read action it obtains or starts a parse,
    // registers a usage on it, lets consumer build a request and registers a usage on that
    // request. The returned result owns both usages and frees them on release. Every path without
    // a request (unacceptable URL, no parse, null request, failed build) yields a result already
    // completed with null and leaves no usage behind.
    return ReadAction.compute(() -> {
      final String url = file.getUrl();
      if (!myContext.getUrlConverter().isAcceptable(url)) {
        return new ClangResultImpl<>(title, CompletableFuture.completedFuture(null));
      }
      final String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
      final ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
      try {
        return myWorkspace.apply(Arrays.asList(url, macrosUrl), files -> {
          LocalWorkspaceFile workspaceFile = files.get(url);
          assert workspaceFile != null: "requested file must not be null!";
          LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
          assert macrosWorkspaceFile != null: "requested macros file must not be null!";

          ClangParseResponse response = getOrParse(file, workspaceFile, macrosWorkspaceFile, deferrer);
          // A null response means getOrParse found the file closed; no usage is taken and the
          // empty result below is returned.
          if (response != null) {
            final int parseUsageID = trackParseUsage(workspaceFile, response);
            try {
              final ClangASTBasedRequest<?, T> request = consumer.apply(workspaceFile, response);
              // A null request, as when the offset cannot be mapped to a position, falls through
              // to the free below.
              if (request != null) {
                final int reqUsageID = trackRequestUsage(workspaceFile, request);
                // These usages are released only through this callback, which applyConsumer runs
                // after the consumer; the request is freed before the parse.
                return new ClangResultImpl<>(title, request.getResponse(), () -> {
                  freeRequestUsage(request, reqUsageID);
                  freeParseUsage(response, parseUsageID);
                });
              }
            }
            catch (Throwable e) {
              // Control-flow exceptions such as cancellation must propagate, so the usage is freed
              // before the rethrow; other failures are logged and end in the empty result after
              // the parse usage is freed.
              if (e instanceof ControlFlowException) {
                freeParseUsage(response, parseUsageID);
                ExceptionUtil.rethrow(e);
              }
              LOG.warn("Failed to build " + title + " request", e);
            }
            freeParseUsage(response, parseUsageID);
          }
          return new ClangResultImpl<>(title, CompletableFuture.completedFuture(null));
        });
      }
      finally {
        // Deferred heavy work runs even if building the request threw.
        deferrer.runDeferred();
      }
    });
  }

  /**
   * Holds the file open only while the request is built; the close in finally runs before the
   * caller hands the result to its consumer, and it sends a close only if this was the last hold.
   */
  private <T> ClangResultImpl<T> computeWithOpenedAndParsedInternal(@NonNls @NotNull String title, @NotNull VirtualFile file,
                                                                    @NotNull BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTBasedRequest<?, T>> consumer) {
    SimpleOpenRequestId openRequestId =
      new SimpleOpenRequestId(getClass(), title + " for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsedInternal(title, file, consumer);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * release runs even when the consumer throws, so a failing consumer still gives back the parse
   * and request usages taken by computeWithParsedInternal.
   */
  private static <T, E extends Throwable> void applyConsumer(@NotNull ClangResultConsumer<T, E> consumer, @NotNull ClangResultImpl<T> res)
    throws E {
    try {
      consumer.consume(res);
    }
    finally {
      res.release();
    }
  }

  /**
   * IDs come from the response's own UsagesInfo counter, pre-incremented so the first is 1; the
   * stored stack is recorded only in debug mode and is null otherwise. Example: two concurrent
   * callers get IDs 1 and 2, and the parse is considered for cancellation only after both are
   * removed.
   */
  private int trackParseUsage(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
    if (response == null) {
      return -1;
    }
    UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, UsagesInfo::new);
    int ID = ++usages.nextID;
    usages.id2Stack.put(ID, debugTrackUsage(response));
    return ID;
  }

  /**
   * Runs inside a workspace modify for the parse's URL; once the last usage is removed,
   * cancelParse decides whether a cancel is actually sent.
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
   * Same counting as trackParseUsage but on the request; the assertion ties the request to the
   * workspace file whose AST it was built against.
   */
  private int trackRequestUsage(@NotNull LocalWorkspaceFile wf, @NotNull ClangASTBasedRequest<?, ?> request) {
    assert wf.getUrl().contentEquals(request.getAstFileUrl());
    UsagesInfo usages = computeIfAbsent(request, USAGES_MAP, UsagesInfo::new);
    int ID = ++usages.nextID;
    usages.id2Stack.put(ID, debugTrackUsage(request));
    return ID;
  }

  /**
   * When the last usage goes, cancelRequest sends a cancel unless the request already finished or
   * was canceled before.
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
   * The returned exception is never thrown; it only captures the caller's stack for
   * debugDumpUsages. With the registry key off, nothing is added to the debug set and null is
   * stored.
   */
  private @Nullable Exception debugTrackUsage(@NotNull UserDataHolder usedObject) {
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      myDebugUsagesSet.add(usedObject);
      return new Exception();
    }
    return null;
  }

  /**
   * The assertion fails if the object is dropped from the debug set while its usage record is
   * missing or still has entries.
   */
  private void debugFreeUsage(@NotNull UserDataHolder usedObject) {
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      UsagesInfo usages = usedObject.getUserData(USAGES_MAP);
      assert usages != null && usages.id2Stack.isEmpty();
      myDebugUsagesSet.remove(usedObject);
    }
  }

  /**
   * A response or request counts as canceled once the marker key has any value.
   */
  private static boolean isCanceled(@NotNull UserDataHolder something) {
    return something.getUserData(CANCELED_FLAG) != null;
  }

  private static void setCanceled(@NotNull UserDataHolder something) {
    something.putUserData(CANCELED_FLAG, true);
  }

  /**
   * Used when a newer parse replaces response: it is canceled only if no caller holds a usage on
   * it; a held parse is left for freeParseUsage to handle when its last usage goes.
   */
  private void cancelParseGently(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
    if (response != null) {
      UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, UsagesInfo::new);
      if (usages.id2Stack.isEmpty()) {
        cancelParse(wf, response);
      }
    }
  }

  /**
   * All three conditions must hold: the response allows cancelling, the file's version has moved
   * past the parsed version, and the answers are not yet complete. Example: a response at version
   * 5 with the file at version 6 is canceled; with the file still at version 5 it is kept, since
   * getOrParse would still reuse it.
   */
  private void cancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
    if (response.isCancellable() && wf.getVersion() > response.getVersion() && !ClangParseResponse.areAnswersCompleted(response)) {
      sendCancelParse(wf, response);
    }
  }

  /**
   * The cancel goes through sendImmediately, ahead of queued work, and the flag stops a later free
   * from sending a second cancel.
   */
  private void cancelRequest(@NotNull ClangAbstractRequest<?, ?> request) {
    if (!isCanceled(request) && !request.getResponse().isDone()) {
      myRequestsPlanner.sendImmediately(request.cancel());
      setCanceled(request);
    }
  }

  /**
   * Besides notifying the server, it completes the parse's answers exceptionally with
   * CancellationException, so anyone waiting on them is released at once; the flag then makes
   * getOrParse treat this parse as unusable.
   */
  private void sendCancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
    if (!isCanceled(response)) {
      myRequestsPlanner.send(ClangCancelParseNotification.createPromise(myContext, response));
      setCanceled(response);
      ClangParseResponse.completeAnswersExceptionally(response, new CancellationException());
    }
  }

  /**
   * Lazily creates user data on holder in two steps, a read followed by a put; the callers in this
   * class reach it from inside workspace access for the holder's URL.
   */
  private static @NotNull <T> T computeIfAbsent(@NotNull UserDataHolder holder, @NotNull Key<T> key, @NotNull Producer<T> producer) {
    //noinspection unchecked
    T data = (T)holder.getUserData(key);
    if (data == null) {
      data = producer.produce();
      assert data != null;
      holder.putUserData(key, data);
    }
    return data;
  }

  // Advanced

  @Override
  public @NotNull ClangLocalWorkspace getLocalWorkspace() {
    return myWorkspace;
  }

  @Override
  public @NotNull String getClangdModulesPath() {
    return myContext.getClangdModulesPath();
  }

  @Override
  public boolean isIndexer() {
    return myContext.isIndexer();
  }

  /**
   * Runs as one immediate interaction with access to the remote workspace: each URL that still has
   * reparse parameters gets its compilation command preprocessed, and a failed preprocess becomes
   * a report entry holding the exception text. URLs without parameters are logged and left out,
   * and an empty URL list yields a report with no files.
   */
  @Override
  public @NotNull CompletableFuture<ClangPreprocessedReport> generatePreprocessedReport(@NotNull List<String> urls) {
    CompletableFuture<ClangPreprocessedReport> result = new CompletableFuture<>();
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("CrashReport")
                                        .action((BiConsumer<ClangServer, ClangRemoteWorkspace>)(server, ws) -> {
        List<CompletableFuture<ClangPreprocessedReport.PreprocessedFile>> crashReportFutures = new ArrayList<>();
        for (String url : urls) {
          String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
          ClionReparseTextDocumentParams cc = ws.getReparseParams(url);
          String macros = StringUtil.notNullize(ws.getContent(macrosUrl));
          if (cc != null) {
            // The last local parse for the URL is attached so its diagnostics, if already
            // complete, go into the report.
            final ClangParseResponse lastParseResponse =
              myContext.getLocalWorkspace().apply(url, wf -> wf.getLastParseResponse());
            crashReportFutures.add(
              server.clionPreprocessFile(cc.getCompilationCommand())
                .thenApply(res -> createPreprocessedFile(myContext.getUrlConverter().fromUrl(url), cc, macros, lastParseResponse, res, null))
                .exceptionally(ex -> createPreprocessedFile(myContext.getUrlConverter().fromUrl(url), cc, macros, lastParseResponse, null, ex))
            );
          }
          else {
            LOG.warn("Failed to get compilation command for previously parsed file " + url);
          }
        }

        // Each future already maps failures through exceptionally, so allOf normally succeeds; if
        // it still fails, the whole report is null rather than partial.
        CompletableFuture.allOf(crashReportFutures.toArray(new CompletableFuture[0]))
          .whenComplete((res,ex) -> {
           if (ex != null) {
             LOG.warn("Failed to generate crash reports!", ex);
             result.complete(null);
           } else {
             try {
               List<ClangPreprocessedReport.PreprocessedFile> crashReports = new ArrayList<>();
               for (CompletableFuture<ClangPreprocessedReport.PreprocessedFile> reportFuture : crashReportFutures) {
                 assert reportFuture.isDone();
                 ClangPreprocessedReport.PreprocessedFile file = reportFuture.get();
                 // createPreprocessedFile returns null only when neither a result nor an exception
                 // was seen, and such entries are dropped.
                 if (file != null) {
                   crashReports.add(file);
                 }
               }
               result.complete(new ClangPreprocessedReport(crashReports));
             } catch (ExecutionException | InterruptedException ee) {
               LOG.warn(ee);
               result.complete(null);
             }
           }
        });
      }).requiresRecover().onSkipped(()->result.complete(null)).onRejected(()->result.complete(null)).create());
    return result;
  }

  /**
   * Collects what is needed to reproduce a parse: command line, tidy, clazy and DFA settings,
   * unused-includes mode, server diagnostics, the preprocessed body and the macros text. Missing
   * tidy or clazy configs become empty strings and the unused-includes mode falls back to Off.
   */
  private static ClangPreprocessedReport.@Nullable PreprocessedFile createPreprocessedFile(@NotNull String path,
                                                                   @NotNull ClionReparseTextDocumentParams cc,
                                                                   @NotNull String macros,
                                                                   @Nullable ClangParseResponse lastParseReponse,
                                                                   @Nullable CLionClangPreprocessResult ppRes,
                                                                   @Nullable Throwable ex) {
    if(ppRes == null && ex == null)
      return null;
    String lastDiags = null;
    // Previous diagnostics are included only if that parse's diagnostics future already completed
    // normally; each one is rendered with toString on its own line.
    if (lastParseReponse != null) {
      Supplier<List<ClangDiagnostic>> lastDiagsSupplier =
        CidrConcurrentUtilsKt.getIfCompletedNormally(lastParseReponse.getDiagnostics());
      if (lastDiagsSupplier != null) {
        List<ClangDiagnostic> lastDiagsList = lastDiagsSupplier.get();
        if (lastDiagsList != null) {
          StringBuilder lastDiagsBuilder = new StringBuilder();
          for (ClangDiagnostic lastDiag : lastDiagsList) {
            lastDiagsBuilder.append(lastDiag.toString()).append("\n");
          }
          lastDiags = lastDiagsBuilder.toString();
        }
      }
    }
    String clangTidyConfig = "";
    String clionClangTidyConfig = "";
    if(cc.getClangTidyOptions() != null) {
      clangTidyConfig = StringUtil.notNullize(cc.getClangTidyOptions().getConfig());
      clionClangTidyConfig = StringUtil.notNullize(cc.getClangTidyOptions().getClionConfig());
    }
    String clazyConfig = "";
    if(cc.getClazyOptions() != null) {
      clazyConfig = StringUtil.notNullize(cc.getClazyOptions().getConfig());
    }

    UnusedIncludesInspectionMode uiMode = cc.getUnusedIncludesInspectionMode() != null ?
                                            cc.getUnusedIncludesInspectionMode() : UnusedIncludesInspectionMode.Off;

    String diags = ppRes != null ? ppRes.getDiags() : "";
    // On failure the body holds the exception's stack text and the diagnostics are empty, so the
    // entry still records why preprocessing failed.
    String ppBody = ppRes != null ? ppRes.getPpOutput() : ExceptionUtil.getThrowableText(ex);

    return new ClangPreprocessedReport.PreprocessedFile(path, lastDiags, cc.getCompilationCommand().getCommandLine(),
                                                           clangTidyConfig, clionClangTidyConfig,
                                                           clazyConfig, cc.getDFAOptions(), uiMode,
                                                           diags, ppBody, macros);
  }

  /**
   * Logs workspace and crash-handler statistics first, then disposes the context, which also ends
   * its message bus subscriptions, and only then stops the planner and returns its stop data.
   */
  @Override
  public @NotNull ClangStopData stop() {
    ClangUtils.warnClangd(LOG, "Stopping " + getClass().getSimpleName() + "\n"
                    + myContext.getLocalWorkspace().printStats("  ")
                    + myContext.getCrashHandler().printStats("  Blacklist: "));
    Disposer.dispose(myContext);
    return myRequestsPlanner.stop();
  }


  /**
   * Current local version of the workspace file, read inside workspace access.
   */
  @Override
  public int getVersion(@NotNull VirtualFile file) {
    return myWorkspace.apply(file.getUrl(), wf -> wf.getVersion());
  }

  /**
   * Replays a stored preprocessed case: the case file is sent as document version 1 with a compile
   * command rebuilt from ccInfo, its target and entry URIs, the entry file's parent directory and
   * a fixed path, and with diagnostics requested. The future is tied to the server's answer and
   * completes with null if the interaction is skipped or rejected.
   */
  @Override
  public @NotNull CompletableFuture<ClionPublishDiagnosticsParams> checkPreprocessedCase(@NotNull File crashCase,
                                                                                         @NotNull FullCompilationInfo ccInfo) {
    ClangUrlConverter conv = myContext.getUrlConverter();

    String crashCaseUri = conv.toUri(crashCase, false);
    CLionCheckPreprocessedCaseParams params = new CLionCheckPreprocessedCaseParams(
                                               crashCaseUri,
                                               new ClionReparseTextDocumentParams(
                                                 new VersionedTextDocumentIdentifier(crashCaseUri, 1),
                                                 new ClionCompileCommandParams(
                                                   conv.toUri(new File(ccInfo.targetFile), false),
                                                   conv.toUri(new File(ccInfo.entryFile), false),
                                                   new File(ccInfo.entryFile).getParent(),
                                                   ccInfo.compilationCommand,
                                                   "/dev/null",
                                                   ccInfo.usePredefines),
                                                 new ClionClangTidyConfigParams(ccInfo.ourClangTidyConfig, ccInfo.clangTidyConfig, false),
                                                 ccInfo.unusedMode,
                                                 new CLionClazyConfigParams(ccInfo.clazyConfig),
                                                 ClionWantDiagnostics.Yes,
                                                 ccInfo.dfaOptions,
                                                 ccInfo.globalCompletionCacheParams,
                                                 0));
    CompletableFuture<ClionPublishDiagnosticsParams> result = new CompletableFuture<>();
    myRequestsPlanner.getServerAccessor().post(
      ClangInteraction.newInteraction("checkPreprocessedCase")
        .requiresRecover()
        .action((Consumer<ClangServer>)server -> ClangUtils.tie(result,server.clionCheckPreprocessedCase(params)))
        .onRejected(()->result.complete(null))
        .onSkipped(()->result.complete(null))
        .create()
    );
    return result;
  }

  @Override
  public boolean hadCrashes() {
    return myContext.getCrashHandler().hadCrashes();
  }

  /**
   * Registers openRequestId on the file; the open notification is sent only while the workspace
   * file is not yet open, after recomputing the preamble bounds from the current document. Returns
   * false without registering for unacceptable files, and callers still pair it with
   * notifyDocumentClosed, which ignores such files.
   */
  @Override
  public boolean notifyDocumentOpened(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    return myWorkspace.applyWithRead(
      file.getUrl(),
      wf -> {
        ApplicationManager.getApplication().assertReadAccessAllowed();
        if (!isAcceptable(file)) {
          return false;
        }
        addOpenRequest(wf, openRequestId);
        if (!wf.isOpened()) {
          Document document = myContext.getIdeFacade().getDocument(file);
          wf.preambleChanged(ClangUtils.skipPreamble(document));
          int nextVersion = wf.nextOpen();
          myRequestsPlanner.send(ClangOpenNotification.createPromise(myContext, file, nextVersion));
        }
        return true;
      });
  }

  /**
   * Ids that ignore duplicates keep their first entry and count once however often they open;
   * other ids are reference-counted. Example: an ordinary id opened twice holds a count of 2 and
   * needs two closes before its entry disappears.
   */
  private static void addOpenRequest(@NotNull LocalWorkspaceFile wf, @NotNull OpenRequestId id) {
    Map<OpenRequestId, Integer> openRequests = wf.getOrDefault(OPEN_REQUESTS);
    if (id.ignoreSame()) {
      //- preserve first
      openRequests.putIfAbsent(id, 1);
    }
    else {
      openRequests.merge(id, 1, Integer::sum);
    }
  }

  /**
   * Drops one hold of openRequestId; only when no hold remains is the close sent with the current
   * text and saved flag, and the macros companion is deleted if it has a version of 0 or more.
   */
  @Override
  public void notifyDocumentClosed(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    String url = file.getUrl();
    if (!myContext.getUrlConverter().isAcceptable(url)) {
      return;
    }
    String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
    myWorkspace.modifyWithRead(Arrays.asList(url, macrosUrl), files -> {
      LocalWorkspaceFile workspaceFile = files.get(url);
      assert workspaceFile != null: "requested file must not be null!";
      LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
      assert macrosWorkspaceFile != null: "requested macros file must not be null!";

      if (!isAcceptable(file)) {
        return;
      }
      if (!workspaceFile.isOpened()) {
        //- file was accepted, but never opened, no need to close that
        return;
      }
      if (removeOpenRequest(workspaceFile, openRequestId)) {
        boolean isSaved = !myIdeFacade.isModified(file);
        ClangFileFacade helper = myIdeFacade.getFileFacade(file);
        // A missing file facade makes the close carry empty text.
        String content = helper != null ? helper.getText().toString() : "";
        workspaceFile.preambleChanged(workspaceFile.getPreambleBounds());
        int nextVersion = workspaceFile.nextClose();
        myRequestsPlanner.send(ClangCloseNotification.createPromise(myContext, workspaceFile.getUrl(), nextVersion, content, isSaved));
        if (macrosWorkspaceFile.getVersion() >= 0) {
          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, macrosWorkspaceFile.getUrl(),
                                                                       macrosWorkspaceFile.nextDelete()));
        }
      }
    });
  }

  private static @NotNull CharSequence notNullize(@Nullable CharSequence seq) {
    return seq != null ? seq : "";
  }

  /**
   * Decrements the id's count; the merge function returns null at zero, which removes the entry.
   * Returns true only when that removal empties the map. Example: with counts {A:2, B:1}, closing
   * A leaves {A:1, B:1} and returns false. An id not in the map changes nothing and returns false.
   */
  private static boolean removeOpenRequest(@NotNull LocalWorkspaceFile wf, @NotNull OpenRequestId id) {
    Map<OpenRequestId, Integer> openRequests = wf.get(OPEN_REQUESTS);
    if (openRequests.containsKey(id)) {
      openRequests.merge(id, -1, (oldV, newV) -> oldV + newV > 0 ? oldV + newV : null);
      return openRequests.isEmpty();
    }
    return false;
  }

  /**
   * Each edit takes the next version and sends the full current text; the saved flag reflects
   * whether the IDE still reports the file as modified.
   */
  @Override
  public void notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event) {
    myWorkspace.modifyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) {
        return;
      }
      int editLine = event.getDocument().getLineNumber(event.getOffset());
      if (editLine <= wf.getPreambleBounds()) {
        //-This is an edit in preamble. Invalidate it.
        wf.preambleChanged(ClangUtils.skipPreamble(event.getDocument()));
      }
      int nextVersion = wf.nextChange();
      DidChangeTextDocumentParams params = prepareChangeParams(event, file, nextVersion);
      boolean isSaved = !myIdeFacade.isModified(file);
      myRequestsPlanner.send(ClangChangeNotification.createPromise(myContext, wf.getUrl(), nextVersion, params, isSaved));
    });
  }

  /**
   * Reads the server's sync kind from either form of the textDocumentSync capability and falls
   * back to None before capabilities are known. In each handled case the event carries the whole
   * text with no range: Incremental takes it from the file facade, empty if null, while None and
   * Full take it from the document.
   */
  private @NotNull DidChangeTextDocumentParams prepareChangeParams(@NotNull DocumentEvent event, @NotNull VirtualFile file, int version) {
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

    Document document = event.getDocument();
    TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();

    switch (syncKind) {
      case Incremental:
        changeEvent.setText(notNullize(myIdeFacade.getFileFacade(file, document).getText()).toString());
        break;
      case None:
      case Full:
        changeEvent.setText(document.getText());
        break;
      // Any other sync kind leaves the event's text unset.
      default:
        break;
    }

    VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
    docId.setUri(myContext.getUrlConverter().toUri(file));
    docId.setVersion(version);
    return new DidChangeTextDocumentParams(docId, Collections.singletonList(changeEvent));
  }

  /**
   * Public entry for a forced reparse: accesses the file and its macros companion together and
   * runs any heavy work queued by the reparse after workspace access returns.
   */
  @Override
  public void notifyReparseRequired(@NotNull VirtualFile file) {
    ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
    try {
      String url = file.getUrl();
      if (!myContext.getUrlConverter().isAcceptable(url)) {
        return;
      }
      String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
      myWorkspace.modifyWithRead(Arrays.asList(url, macrosUrl), files -> {
        LocalWorkspaceFile wf = files.get(url);
        assert wf != null: "requested file must not be null!";
        LocalWorkspaceFile macrosWf = files.get(macrosUrl);
        assert macrosWf != null: "requested macros file must not be null!";
        notifyReparseRequiredImpl(file, wf, macrosWf, deferrer);
      });
    }
    finally {
      deferrer.runDeferred();
    }
  }

  /**
   * Returns null without sending anything when the project is disposed or the file is not
   * acceptable or not open. Otherwise creates the next parse response, stamps it with the current
   * PSI modification counter for getOrParse's staleness check, gently cancels the previous parse,
   * bumps the macros version and queues the reparse through the deferrer.
   */
  @Nullable
  private ClangParseResponse notifyReparseRequiredImpl(@NotNull VirtualFile file,
                                        @NotNull LocalWorkspaceFile workspaceFile,
                                        @NotNull LocalWorkspaceFile macrosWorkspaceFile,
                                        @NotNull ClangHeavyRequestBuilder deferrer) {
    if (myContext.getProject().isDisposed()) {
      ClangUtils.warnClangd(LOG, "Will not reparse file " + file.getName() + " because project is already disposed.");
      return null;
    }
    if (!isAcceptable(file)) {
      ClangUtils.warnClangd(LOG, "Cannot reparse because file " + file.getName() + " is not acceptable.");
      return null;
    }
    if (!workspaceFile.isOpened()) {
      ClangUtils.warnClangd(LOG, "Cannot reparse because file " + file.getName() + " is not opened locally.");
      return null;
    }
    ClangParseResponse prevResponse = workspaceFile.getLastParseResponse();
    ClangParseResponse response = workspaceFile.nextParse(file, true);
    response.putUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER, myIdeFacade.getPsiModificationCounter(myProject));
    // Only a previous parse with no usages is canceled here; one that is still held is left to
    // freeParseUsage.
    cancelParseGently(workspaceFile, prevResponse);

    String macrosUrl = macrosWorkspaceFile.getUrl();
    File macrosPath = new File(myContext.getUrlConverter().fromUrl(macrosUrl));
    int macrosVersion = macrosWorkspaceFile.nextChange();

    myRequestsPlanner.send(
      ClangReparseNotification.createPromise(deferrer, myContext, file, response, macrosUrl, macrosPath, macrosVersion));
    return response;
  }

  /**
   * Queues a save request for acceptable files inside read-guarded workspace access.
   */
  @Override
  public void notifyDocumentSaved(@NotNull VirtualFile file) {
    myWorkspace.modifyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) {
        return;
      }
      myRequestsPlanner.send(ClangSaveRequest.createPromise(myContext, wf.getUrl()));
    });
  }

  /**
   * Flag sets are turned into bit fields, null meaning no flags, and the request's own future is
   * returned.
   */
  @Override
  public @NotNull CompletableFuture<List<? extends ClangCommandLineArgument>> parseCommandLine(@NotNull List<String> switches,
                                                                                               @Nullable EnumSet<ClangOptionsFlags> flagsToInclude,
                                                                                               @Nullable EnumSet<ClangOptionsFlags> flagsToExclude) {
    ClangCommandLine commandLine = new ClangCommandLine(switches, flagsEnumSetToBitField(flagsToInclude), flagsEnumSetToBitField(flagsToExclude));
    ClangParseCommandLineRequest request = new ClangParseCommandLineRequest(commandLine);
    myRequestsPlanner.send(ClangParseCommandLineRequest.Companion.createPromise(request));
    return request.getResponse();
  }

  /**
   * ORs together each flag's value. Example: flags with values 1 and 4 give 5; a null or empty set
   * gives 0.
   */
  private static int flagsEnumSetToBitField(@Nullable EnumSet<ClangOptionsFlags> flags) {
    if (flags == null) {
      return 0;
    }
    int bitField = 0;
    for (ClangOptionsFlags flag: flags) {
      bitField |= flag.getValue();
    }
    return bitField;
  }

  /**
   * Must run on the event dispatch thread, and a move to the same URL is ignored. The old file,
   * its macros companion and the new file are accessed together and one of three cases applies
   * depending on which side is acceptable; when neither side is, nothing is sent.
   */
  @Override
  public void notifyDocumentMoved(@NotNull VirtualFile newFile, @NotNull String oldUrl, @NotNull String newUrl) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    assert newUrl.contentEquals(newFile.getUrl());
    if (oldUrl.contentEquals(newUrl)) {
      return;
    }
    String oldMacrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, oldUrl);
    myWorkspace.modifyWithRead(Arrays.asList(oldUrl, newUrl, oldMacrosUrl), mapOfFiles -> {
      LocalWorkspaceFile oldWf = mapOfFiles.get(oldUrl);
      LocalWorkspaceFile oldMacrosWf = mapOfFiles.get(oldMacrosUrl);
      LocalWorkspaceFile newWf = mapOfFiles.get(newUrl);
      ApplicationManager.getApplication().assertReadAccessAllowed();

      // A positive old version stands for an accepted old file, while the new side is checked
      // directly with isAcceptable.
      boolean oldIsAcceptable = oldWf.getVersion() > 0;
      boolean oldIsOpened = oldWf.isOpened();
      boolean newIsAcceptable = isAcceptable(newFile);

      if (oldIsAcceptable && newIsAcceptable) {
        // Open holds move to the new file with counts summed; the old file and its macros
        // companion are deleted on the server and the new file is opened.
        if (oldIsOpened) {
          Map<OpenRequestId, Integer> newOpenRequests = newWf.getOrDefault(OPEN_REQUESTS);
          Map<OpenRequestId, Integer> oldOpenRequests = oldWf.getOrDefault(OPEN_REQUESTS);
          oldOpenRequests.forEach((id, counter) -> newOpenRequests.merge(id, counter, Integer::sum));
          oldOpenRequests.clear();
          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, oldMacrosWf.getUrl(), oldMacrosWf.nextDelete()));
          myRequestsPlanner.send(ClangOpenNotification.createPromise(myContext, newFile, newWf.nextOpen()));
        }
        else {
          // The old file was never opened, so it is only deleted and the new file receives its
          // text as a change without an open.
          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          sendContent(newWf, newFile);
        }
      }
      else if (oldIsAcceptable) {
        //- new file is unacceptable: just close an old one
        Map<OpenRequestId, Integer> oldEditors = oldWf.getOrDefault(OPEN_REQUESTS);
        // Holds on the old file are discarded rather than moved, and its macros companion is
        // deleted only when the old file was open.
        oldEditors.clear();
        myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, oldWf.getUrl(), oldWf.nextDelete()));
        if (oldIsOpened) {
          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, oldMacrosWf.getUrl(), oldMacrosWf.nextDelete()));
        }
      }
      else if (newIsAcceptable) {
        //- old file is unacceptable: need to open a new one
        List<OpenRequestId> openRequests = myIdeFacade.getOpenRequests(myProject, newFile);
        // Reopens the new file once per open request the IDE reports for it; if none of them led
        // to an open but the file has unsaved edits, its text is sent as a change so the server
        // still sees it.
        for (OpenRequestId openRequest : openRequests) {
          notifyDocumentOpened(newFile, openRequest);
        }
        if (!newWf.isOpened() && myIdeFacade.isModified(newFile)) {
          sendContent(newWf, newFile);
        }
      }
    });
  }

  /**
   * Builds three lists kept aligned by index, one entry per file whose compilation command is
   * found; files without a command are skipped in all three. The command is computed in a read
   * action per file, and the whole database is sent immediately.
   */
  @Override
  public void notifySetCDB(@NotNull Collection<VirtualFile> forFiles) {
    List<ClionCompileCommandParams> commands = new ArrayList<>();
    List<String> macrosPaths = new ArrayList<>();
    List<String> macrosContents = new ArrayList<>();
    for (VirtualFile file : forFiles) {
      ClangUrlConverter urlConv = myContext.getUrlConverter();
      String macrosPath = ClangRequestsHelper.getMacrosFilePath(myContext, file.getUrl()).getPath();
      ClangdCompilationCommand command = ReadAction.compute(() -> myIdeFacade.getCompilationCommand(urlConv, myProject, file, macrosPath));
      if (command != null) {
        commands.add(command.ccParams);
        macrosPaths.add(macrosPath);
        macrosContents.add(command.ppDefines);
      }
    }
    ClionSetCDBParams newCDB = new ClionSetCDBParams(commands, macrosPaths, macrosContents);
    myRequestsPlanner.sendImmediately(new ClangSetCDBNotification(newCDB));
  }

  /**
   * Shared by the index and graph notifications to turn a filesystem path into a document
   * identifier through the URL converter.
   */
  private @NotNull TextDocumentIdentifier convertPathToDoc(@NotNull String path) {
    return new TextDocumentIdentifier(myContext.getUrlConverter().toUri(new File(path), false));
  }

  /**
   * Converts every deleted path and the symbols directory into document identifiers and sends the
   * reload at once.
   */
  @Override
  public void notifyLoadIndex(@NotNull List<String> deletedPaths, @NotNull String symbolsDirPath) {
    List<TextDocumentIdentifier> deletedPathsDocs = ContainerUtil.map(deletedPaths, path -> convertPathToDoc(path));
    TextDocumentIdentifier dirPath = convertPathToDoc(symbolsDirPath);
    ClionReloadIndexParams NotifParams = new ClionReloadIndexParams(deletedPathsDocs, dirPath);
    myRequestsPlanner.sendImmediately(new ClangReloadIndexNotification(NotifParams));
  }

  @Override
  public void notifyLoadGraph(@NotNull String path) {
    myRequestsPlanner.sendImmediately(new ClangReloadGraphNotification(convertPathToDoc(path)));
  }

  @Override
  public void notifyIndexPartFinished(@NotNull String path) {
    myRequestsPlanner.sendImmediately(new ClangIndexPartFinishedNotification(convertPathToDoc(path)));
  }

  /**
   * Exposes the accessor's remote endpoint, which may be null.
   */
  public @Nullable Endpoint remoteEndpoint() {
    return myRequestsPlanner.getServerAccessor().getRemoteEndpoint();
  }

  /**
   * Exposes the accessor's server connection, which may be null; getServerPid and
   * getNativeStacktrace read it.
   */
  public @Nullable ServerConnection serverConnection() {
    return myRequestsPlanner.getServerAccessor().getServerConnection();
  }

  /**
   * Completes true at once when an active connection exists; otherwise sends an interaction
   * needing recovery whose action completes true once it runs with a server, and false if the
   * planner skips or rejects it.
   */
  @Override
  public @NotNull CompletableFuture<Boolean> startUpServer() {
    CompletableFuture<Boolean> result = new CompletableFuture<>();
    ServerConnection connection = myRequestsPlanner.getServerAccessor().getServerConnection();
    if (connection != null && connection.isActive()) {
      result.complete(true);
    } else {
      myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("startUpServer").requiresRecover().action((Consumer<ClangServer>)server -> {
        result.complete(true);
      }).onRejected(()->result.complete(false)).onSkipped(()->result.complete(false)).create());
    }
    return result;
  }

  /**
   * Shuts the server down through the accessor directly and, unlike stop, leaves the context
   * undisposed.
   */
  @Override
  public @NotNull ClangStopData shutDownServer() {
    return myRequestsPlanner.getServerAccessor().shutDown();
  }

  /**
   * A file is banned when the helper's guard does not allow its URL.
   */
  @Override
  public boolean isFileBanned(@NotNull String url) {
    return !ClangRequestsHelper.isAllowedByGuard(myContext, url);
  }

  @Override
  public void debugDumpServerState() {
    // The server call's result is not awaited.
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("DumpServerState")
                                        .action((Consumer<ClangServer>)server -> {
                                          server.clionDumpServerState();
                                        }).create()
    );
  }

  /**
   * Lists every tracked parse and request with its cancel and completion state and the stacks of
   * its outstanding usages. The url only picks the workspace file the dump runs under, while the
   * listing covers all tracked objects. It needs the debug registry key, since the set is filled
   * only while it is on.
   */
  @Override
  public String debugDumpUsages(@NotNull String url) {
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
            // Caps each trace at 20 frames; shorter traces are printed whole.
            for (int i = 0; i < Math.min(stackTrace.length, 20); i++) {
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
    return myWorkspace.apply(url, wf -> {
      StringBuilder sb = new StringBuilder();
      // Iterating a synchronized set requires holding its monitor, which also keeps concurrent
      // adds out while the dump is built.
      synchronized (myDebugUsagesSet) {
        for (UserDataHolder holder : myDebugUsagesSet) {
          if (holder instanceof ClangParseResponse) {
            final ClangParseResponse response = (ClangParseResponse)holder;
            sb.append("Parse ").append(response.getVersion()).append(": ")
              .append(isCanceled(response) ? "canceled" : "not canceled").append(", ")
              .append(response.isCancellable() ? "cancellable" : "not cancellable").append(", ")
              .append(ClangParseResponse.areAnswersCompleted(response) ? "completed" : "not completed").append(", ");
            usagesDumper.accept(sb, response);
          }
          else if (holder instanceof ClangASTBasedRequest) {
            final ClangASTBasedRequest<?, ?> request = (ClangASTBasedRequest<?, ?>)holder;
            sb.append(request.getClass().getSimpleName()).append(": ")
              .append(isCanceled(request) ? "canceled" : "not canceled").append(", ")
              .append(request.getResponse().isDone() ? "completed" : "not completed").append(", ");
            usagesDumper.accept(sb, request);
          }
        }
      }
      return sb.toString();
    });
  }

  /**
   * Converts the server's statistics, completes the future and then publishes the info on the
   * message bus later, only if the context still allows publishing. Server errors fail the future;
   * skip or rejection completes it with null.
   */
  @Override
  public @NotNull CompletableFuture<ClangMemoryUsageInfo> debugDumpMemoryStat() {
    CompletableFuture<ClangMemoryUsageInfo> answer = new CompletableFuture<>();
    myRequestsPlanner.sendImmediately(
      ClangInteraction.newInteraction("DumpMemoryStat")
        .action((Consumer<ClangServer>)server ->
           server.clionDebugDumpMemoryStat().whenComplete((info,ex) -> {
             if (ex != null) {
               answer.completeExceptionally(ex);
             } else {
               ClangMemoryUsageInfo memoryUsageInfo =
                 new ClangMemoryUsageInfo(info.getWorkingSet(), info.getDrafts(), info.getUnsaved(),
                                          ContainerUtil.map(info.getPerFile(), perFile -> new ClangMemoryUsageInfo.PerFile(perFile.getPath(),
                                                                                                             perFile.getKb())));
               answer.complete(memoryUsageInfo);
               myIdeFacade.sendMessageLater(() -> {
                 if (myContext.canPublishMessage()) {
                   myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onMemoryUsageInfoReceived(memoryUsageInfo);
                 }
               });
             }
           }))
        .onSkipped(()->answer.complete(null))
        .onRejected(()->answer.complete(null))
        .create()
    );
    return answer;
  }

  @Override
  public void debugCrashServer() {
    // Asks the server to shut down and exit within a single interaction.
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("CrashServer").action((Consumer<ClangServer>)server -> {
      server.shutdown();
      server.exit();
    }).create());
  }

  @Override
  public void waitUntilTasksFinished() {
    // Returns at once when the context is stopped.
    if (isActive()) {
      myRequestsPlanner.waitUntilTasksFinished();
    }
  }

  @Override
  public int getServerPid() {
    // Reads the process id through the current server connection, which may be null.
    return ClangLanguageServiceUtils.getServerPid(serverConnection());
  }

  @Override
  public @NonNls @NotNull String getNativeStacktrace() {
    return ClangLanguageServiceUtils.getNativeStacktrace(serverConnection());
  }


  /**
   * Runs consumer only for a file that is open in the workspace; otherwise returns a future
   * already holding null.
   */
  private @NotNull <T> CompletableFuture<T> withOpenedFile(@NotNull VirtualFile file,
                                                           @NotNull Function<LocalWorkspaceFile, CompletableFuture<T>> consumer) {
    return myWorkspace.applyWithRead(file.getUrl(), wf -> {
      if (!wf.isOpened()) {
        return CompletableFuture.completedFuture(null);
      }
      return consumer.apply(wf);
    });
  }

  /**
   * Reuses the last parse unless it is older than the file's version, already canceled, in a
   * failed state, or stamped with a PSI counter below the current one. When nothing reusable
   * remains, a reparse starts only if a deferrer is given. Example: a last parse at version 4
   * while the file is at 5 is dropped and, with a deferrer, replaced by a new parse.
   */
  private @Nullable ClangParseResponse getOrParse(@NotNull VirtualFile file,
                                                  @NotNull LocalWorkspaceFile workspaceFile,
                                                  @NotNull LocalWorkspaceFile macrosWorkspaceFile,
                                                  @Nullable ClangHeavyRequestBuilder deferrer) {
    if (!workspaceFile.isOpened()) {
      return null;
    }
    ClangParseResponse reparsedFile = workspaceFile.getLastParseResponse();
    if (reparsedFile != null) {
      if (reparsedFile.getVersion() < workspaceFile.getVersion()) {
        reparsedFile = null;
      }
      else if (isCanceled(reparsedFile)) {
        reparsedFile = null;
      }
      else if (ClangParseResponse.isInFailedState(reparsedFile)) {
        reparsedFile = null;
      }
      else {
        // If either counter is null, the stamp check is skipped and the parse is kept.
        final Long lastReparsedAtCounter = reparsedFile.getUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER);
        final Long currentCounter = myIdeFacade.getPsiModificationCounter(myProject);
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

  /**
   * Returns the cached request for this parse version and offset unless it was canceled; otherwise
   * maps offset to a position, sends a new request and caches it for every offset of the
   * identifier there. Returns null if the offset cannot be mapped.
   */
  private @Nullable ClangGotoDefinitionRequest sendGotoDefinition(@NotNull LocalWorkspaceFile wf,
                                                                  @NotNull ClangParseResponse reparse,
                                                                  @NotNull VirtualFile file,
                                                                  int offset) {

    ApplicationManager.getApplication().assertReadAccessAllowed();

    //- check for cached answer
    GotoDefinitionKey requestCacheKey = new GotoDefinitionKey(reparse, offset);
    ClangGotoDefinitionRequest cachedAnswer = myGotoDefinitionCache.getIfPresent(requestCacheKey);
    // A canceled entry may remain in the cache but is bypassed here.
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      return cachedAnswer;
    }

    Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    //- fire a new request
    ClangGotoDefinitionRequest gotoRequest = new ClangGotoDefinitionRequest(myContext, wf, paramsAndRange.first);
    myRequestsPlanner.send(ClangGotoDefinitionRequest.createPromise(myContext, gotoRequest));
    cacheGotoRequest(myGotoDefinitionCache, requestCacheKey, gotoRequest, reparse, paramsAndRange.second);
    return gotoRequest;
  }

  /**
   * Same caching and sending as sendGotoDefinition, using the type-declaration cache and request
   * type.
   */
  private @Nullable ClangGotoTypeDeclarationRequest sendGotoTypeDeclaration(@NotNull LocalWorkspaceFile wf,
                                                                            @NotNull ClangParseResponse reparse,
                                                                            @NotNull VirtualFile file,
                                                                            int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    //- check for cached answer
    final GotoDefinitionKey requestCacheKey = new GotoDefinitionKey(reparse, offset);
    final ClangGotoTypeDeclarationRequest cachedAnswer = myGotoTypeDeclarationCache.getIfPresent(requestCacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      return cachedAnswer;
    }

    final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    //- fire a new request
    final ClangGotoTypeDeclarationRequest gotoRequest = new ClangGotoTypeDeclarationRequest(myContext, wf, paramsAndRange.first);
    myRequestsPlanner.send(ClangGotoTypeDeclarationRequest.createPromise(myContext, gotoRequest));
    cacheGotoRequest(myGotoTypeDeclarationCache, requestCacheKey, gotoRequest, reparse, paramsAndRange.second);
    return gotoRequest;
  }

  /**
   * Cached by URL, offsets and the fast flag; a file with no document gets no request. The code
   * asserts the promise's interaction has already completed normally, so the request object is at
   * hand before it is queued and cached.
   */
  private @Nullable ClangClionLineMarkersRequest sendClionLineMarkers(@NotNull LocalWorkspaceFile wf,
                                                                      @NotNull VirtualFile file,
                                                                      int fromOffset,
                                                                      int toOffset,
                                                                      boolean fast) {
    LineMarkersKey lineMarkersCacheKey = new LineMarkersKey(file.getUrl(), fromOffset, toOffset, fast);
    final ClangClionLineMarkersRequest cachedAnswer = myContentDependentCache.getLineMarkersCache().get(lineMarkersCacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      return cachedAnswer;
    }

    final Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) {
      return null;
    }

    TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    Range lspRange = ClangLanguageServiceUtils.offsets2Range(document, fromOffset, toOffset);
    ClangInteractionPromise<ClangClionLineMarkersRequest> promise = ClangClionLineMarkersRequest.createPromise(myContext, wf, docIdent, lspRange, fast);
    ClangClionLineMarkersRequest request = CidrConcurrentUtilsKt.getIfCompletedNormally(promise.getInteraction());
    assert request != null;
    myRequestsPlanner.send(promise);
    myContentDependentCache.getLineMarkersCache().put(lineMarkersCacheKey, request);
    return request;
  }

  /**
   * Cached by URL and framework names; otherwise the same flow as sendClionLineMarkers, without a
   * range.
   */
  private @Nullable ClangTestLineMarkersRequest sendClionTestLineMarkers(@NotNull LocalWorkspaceFile wf,
                                                                         @NotNull VirtualFile file,
                                                                         @NotNull List<String> enabledFrameworkNames) {
    TestLineMarkersKey cacheKey = new TestLineMarkersKey(file.getUrl(), enabledFrameworkNames);
    final ClangTestLineMarkersRequest cachedAnswer = myContentDependentCache.getTestLineMarkersCache().get(cacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      return cachedAnswer;
    }

    final Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) {
      return null;
    }

    TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));

    ClangInteractionPromise<ClangTestLineMarkersRequest> promise = ClangTestLineMarkersRequest.createPromise(myContext, wf, docIdent, enabledFrameworkNames);
    ClangTestLineMarkersRequest request = CidrConcurrentUtilsKt.getIfCompletedNormally(promise.getInteraction());
    assert request != null;
    myRequestsPlanner.send(promise);
    myContentDependentCache.getTestLineMarkersCache().put(cacheKey, request);
    return request;
  }

  /**
   * LightVirtualFile instances skip both the lookup and the store, so each call for them makes a
   * new request; other files reuse an uncanceled cached request for the same URL and configs.
   */
  private @NotNull ClangInlayHintsRequest sendInlayHints(@NotNull LocalWorkspaceFile wf,
                                                         @NotNull VirtualFile file,
                                                         @Nullable ClionClangNamehintConfigParams parameterConfig,
                                                         @Nullable ClionClangTypehintConfigParams typeConfig) {
    // requests for light virtual files are not cached
    boolean isLightVirtualFile = file instanceof LightVirtualFile;

    InlayHintsKey cacheKey = new InlayHintsKey(file.getUrl(), parameterConfig, typeConfig);
    if (!isLightVirtualFile) {
      final ClangInlayHintsRequest cachedAnswer = myContentDependentCache.getInlayHintsCache().get(cacheKey);
      if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
        return cachedAnswer;
      }
    }

    TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    ClangInteractionPromise<ClangInlayHintsRequest> promise =
      ClangInlayHintsRequest.createPromise(myContext, wf, file, docIdent, parameterConfig, typeConfig);
    ClangInlayHintsRequest request = CidrConcurrentUtilsKt.getIfCompletedNormally(promise.getInteraction());
    assert request != null;
    myRequestsPlanner.send(promise);
    if (!isLightVirtualFile) {
      myContentDependentCache.getInlayHintsCache().put(cacheKey, request);
    }

    return request;
  }

  /**
   * Cached per URL and offset until the next PSI change clears the content caches; null when the
   * offset cannot be mapped to a position.
   */
  private @Nullable ClangSignatureHelpRequest sendSignatureHelp(@NotNull LocalWorkspaceFile wf,
                                                                @NotNull VirtualFile file,
                                                                int offset) {
    SignatureHelpKey cacheKey = new SignatureHelpKey(file.getUrl(), offset);
    final ClangSignatureHelpRequest cachedAnswer = myContentDependentCache.getSignatureHelpCache().get(cacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      return cachedAnswer;
    }

    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;

    ClangInteractionPromise<ClangSignatureHelpRequest> promise = ClangSignatureHelpRequest.createPromise(myContext, wf, params);
    ClangSignatureHelpRequest request = CidrConcurrentUtilsKt.getIfCompletedNormally(promise.getInteraction());
    myRequestsPlanner.send(promise);
    myContentDependentCache.getSignatureHelpCache().put(cacheKey, request);
    return request;
  }

  /**
   * Builds a fresh request each time, without caching, for the position at offset; null when the
   * offset cannot be mapped.
   */
  private @Nullable ClangFindUsagesRequest sendFindUsages(@NotNull LocalWorkspaceFile wf,
                                                          @NotNull VirtualFile file,
                                                          int offset) {
    final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = findLine(file, offset, (text, lineColumn) -> {
      TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      Position position = new Position(lineColumn.line, lineColumn.column);
      TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);
      return Pair.create(params, ClangUtils.findIdentifierRange(text, offset));
    });
    if (paramsAndRange == null) return null;

    //- fire a new request
    ClangFindUsagesRequest request = new ClangFindUsagesRequest(myContext, wf, paramsAndRange.first);
    myRequestsPlanner.send(ClangFindUsagesRequest.createPromise(myContext, request));
    return request;
  }

  /**
   * The request is keyed to the workspace file's URL and carries the position at offset; null when
   * that cannot be mapped.
   */
  private @Nullable ClangDumpASTRequest sendDumpAST(@NotNull LocalWorkspaceFile wf,
                                                    @NotNull VirtualFile file,
                                                    int offset) {
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;

    ClangDumpASTRequest dumpASTRequest = new ClangDumpASTRequest(wf.getUrl(), params);
    myRequestsPlanner.send(ClangDumpASTRequest.create(myContext, dumpASTRequest));
    return dumpASTRequest;
  }

  /**
   * The position of offset 0 only identifies the document; the future holds null when it cannot be
   * mapped.
   */
  private @NotNull CompletableFuture<String> sendRequestClangFormatConfiguration(@NotNull VirtualFile file) {
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, 0);
    if (params == null) return CompletableFuture.completedFuture(null);

    ClangFormatConfigurationRequest formatConfigurationRequest = new ClangFormatConfigurationRequest(file.getUrl(), params);
    myRequestsPlanner.send(ClangFormatConfigurationRequest.createPromise(formatConfigurationRequest));
    return formatConfigurationRequest.getResponse();
  }

  /**
   * Same shape as sendDumpAST, for a token dump.
   */
  private @Nullable ClangDumpTokensRequest sendDumpTokens(@NotNull LocalWorkspaceFile wf,
                                                          @NotNull VirtualFile file,
                                                          int offset) {
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;

    ClangDumpTokensRequest request = new ClangDumpTokensRequest(wf.getUrl(), params);
    myRequestsPlanner.send(ClangDumpTokensRequest.createPromise(myContext, request));
    return request;
  }

  /**
   * Starts from tab size 4 with spaces; a given style is passed inline, prefixed with a #yaml
   * line.
   */
  private static @NotNull FormattingOptions buildFormattingOptions(@Nullable String style) {
    FormattingOptions options = new FormattingOptions(4, true);
    if (style != null) {
      options.putString("style", "#yaml\n" + style);
    }
    return options;
  }

  /**
   * Sends the whole current document text in the options along with the LSP range and cursor; a
   * negative cursorOffset is sent as position (-1, -1). A missing document gives a future already
   * holding null.
   */
  private @NotNull CompletableFuture<List<ClangLineColReplace>> sendFormatRangeRequest(@NotNull VirtualFile file,
                                                                                      @NotNull TextRange range,
                                                                                      @Nullable String style,
                                                                                      int cursorOffset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) {
      return CompletableFuture.completedFuture(null);
    }

    TextDocumentIdentifier identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    FormattingOptions options = buildFormattingOptions(style);
    options.putString("code", document.getText());

    Position cursorPosition = cursorOffset < 0
                              ? new Position(-1, -1)
                              : ClangLanguageServiceUtils.offset2LspPos(document, cursorOffset);
    CLionDocumentRangeFormattingParams params =
      new CLionDocumentRangeFormattingParams(identifier, options,
                                             new Range(ClangLanguageServiceUtils.offset2LspPos(document, range.getStartOffset()),
                                                       ClangLanguageServiceUtils.offset2LspPos(document, range.getEndOffset())), cursorPosition);

    ClangFormatRangeRequest request = new ClangFormatRangeRequest(file.getUrl(), params);
    myRequestsPlanner.send(ClangFormatRangeRequest.createPromise(request));
    return request.getResponse();
  }

  /**
   * Expressed as on-type formatting triggered by a newline at the line start, with the whole text
   * attached as in range formatting.
   */
  private @NotNull CompletableFuture<List<ClangLineColReplace>> sendIndentRequest(@NotNull VirtualFile file,
                                                                                  int lineStartOffset,
                                                                                  @Nullable String style) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) {
      return CompletableFuture.completedFuture(null);
    }

    TextDocumentIdentifier identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));

    DocumentOnTypeFormattingParams params =
      new DocumentOnTypeFormattingParams(ClangLanguageServiceUtils.offset2LspPos(document, lineStartOffset), "\n");
    params.setTextDocument(identifier);

    FormattingOptions options = buildFormattingOptions(style);
    options.putString("code", document.getText());
    params.setOptions(options);

    ClangIndentRequest request = new ClangIndentRequest(file.getUrl(), params);
    myRequestsPlanner.send(ClangIndentRequest.createPromise(request));
    return request.getResponse();
  }

  /**
   * Completion requests are not cached: each call sends a new one carrying the trigger kind.
   */
  private @NotNull
  ClangCompletionRequest sendRequestComplete(@NotNull LocalWorkspaceFile wf,
                                             @NotNull VirtualFile file,
                                             int line,
                                             int column,
                                             @NotNull String fileText,
                                             @NotNull CompletionTriggerKind kind,
                                             @NotNull CLionCompletionKind completionKind, Pair<Integer, ArrayList<String>> postfixTemplates) {
    CLionCompletionParams params = toCompletionParams(file, line, column, fileText, completionKind, postfixTemplates);
    CompletionContext context = new CompletionContext();
    context.setTriggerKind(kind);
    params.setContext(context);

    ClangCompletionRequest request = new ClangCompletionRequest(wf.getUrl(), params);
    myRequestsPlanner.send(ClangCompletionRequest.createPromise(myContext, request));
    return request;
  }

  /**
   * Pairs the document identifier with the LSP position of offset, or null when findLine cannot
   * map it.
   */
  private @Nullable Pair<TextDocumentIdentifier, Position> textDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    return findLine(
      file,
      offset,
      (text, lineColumn) -> Pair
        .create(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)), new Position(lineColumn.line, lineColumn.column)));
  }

  /**
   * Maps offset through the file facade; returns null without calling lineConsumer when there is
   * no facade, or when it yields no text or no line and column.
   */
  private <R> R findLine(@NotNull VirtualFile file, int offset, @NotNull BiFunction<CharSequence, LineColumn, R> lineConsumer) {
    ClangFileFacade helper = myIdeFacade.getFileFacade(file);
    final LineColumn lineColumn = helper != null ? helper.getLineColumn(offset) : null;
    final CharSequence content = helper != null ? helper.getText() : null;
    return content != null && lineColumn != null ?
           lineConsumer.apply(content, lineColumn) :
           null;
  }

  /**
   * Stores one request under every offset of the identifier range [start, end), so a later query
   * anywhere on that identifier in the same parse version hits it. Example: a range from 10 to 14
   * adds keys for offsets 10, 11, 12 and 13. With no range only the queried key is stored, and an
   * empty range stores nothing.
   */
  private static <T> void cacheGotoRequest(@NotNull Cache<GotoDefinitionKey, T> cache,
                                           @NotNull GotoDefinitionKey requestCacheKey,
                                           @NotNull T gotoRequest,
                                           @NotNull ClangParseResponse reparse,
                                           @Nullable TextRange range) {

    if (range != null) {
      for (int cacheOffset = range.getStartOffset(); cacheOffset < range.getEndOffset(); cacheOffset++) {
        cache.put(new GotoDefinitionKey(reparse, cacheOffset), gotoRequest);
      }
    }
    else {
      cache.put(requestCacheKey, gotoRequest);
    }
  }

  /**
   * Returns the LSP position of offset together with the identifier range around it, which
   * cacheGotoRequest uses to fill the cache.
   */
  private @Nullable Pair<TextDocumentPositionParams, TextRange> getParamsAndRange(@NotNull VirtualFile file, int offset) {
    return findLine(file, offset, (text, lineColumn) -> {
      TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      Position position = new Position(lineColumn.line, lineColumn.column);
      TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);
      return Pair.create(params, ClangUtils.findIdentifierRange(text, offset));
    });
  }

  /**
   * Unwraps textDocumentPositionParams into an LSP params object, keeping null when the offset
   * cannot be mapped.
   */
  private @Nullable TextDocumentPositionParams toTextDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    Pair<TextDocumentIdentifier, Position> params = textDocumentPositionParams(file, offset);
    if (params == null) {
      return null;
    }
    return new TextDocumentPositionParams(params.first, params.second);
  }

  /**
   * Line and column are used as given, and offsetAndTemplates is read directly, so it must be
   * non-null.
   */
  private @NotNull
  CLionCompletionParams toCompletionParams(@NotNull VirtualFile file,
                                           int line,
                                           int column,
                                           @NotNull String fileText,
                                           @NotNull CLionCompletionKind completionKind,
                                           Pair<Integer, ArrayList<String>> offsetAndTemplates) {
    Pair<TextDocumentIdentifier, Position> params =
      Pair.create(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)), new Position(line, column));
    return new CLionCompletionParams(params.first, params.second, fileText, completionKind, offsetAndTemplates.first,
                                     offsetAndTemplates.second);
  }

  /**
   * Identifies a goto query by URL, the version of the parse it ran against and offset; all three
   * take part in equals and hashCode, so a new parse version never matches older entries.
   */
  private static final class GotoDefinitionKey {
    private @NotNull final String myUrl;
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
   * Pushes the full current text as a change with the next version and the saved flag false, after
   * recomputing the preamble bounds from that text; nothing is sent when the file facade has no
   * text.
   */
  private void sendContent(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile virtFile) {
    ClangFileFacade helper = myIdeFacade.getFileFacade(virtFile);
    CharSequence fileText = helper != null ? helper.getText() : null;
    if (fileText != null) {
      wf.preambleChanged(ClangUtils.skipPreamble(fileText));
      int nextVersion = wf.nextChange();
      TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
      changeEvent.setText(fileText.toString());
      VersionedTextDocumentIdentifier id = new VersionedTextDocumentIdentifier();
      id.setUri(myContext.getUrlConverter().toUri(virtFile));
      id.setVersion(nextVersion);
      myRequestsPlanner
        .send(ClangChangeNotification.createPromise(myContext, wf.getUrl(), nextVersion, new DidChangeTextDocumentParams(id, Collections
          .singletonList(changeEvent)), false));
    }
  }

  /**
   * Both the URL converter and ClangdBridge must accept the file.
   */
  private boolean isAcceptable(@NotNull VirtualFile file) {
    return myContext.getUrlConverter().isAcceptable(file.getUrl()) && ClangdBridge.isSupported(myProject, file);
  }

  /**
   * Usage record kept in user data: the keys of id2Stack are live usage IDs and the values are
   * debug stacks or null. nextID only grows, so an ID is not reused on the same object.
   */
  private static class UsagesInfo {
    final @NotNull Map<Integer, Exception> id2Stack = new HashMap<>(12);
    int nextID = 0;
  }
}
