package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.ProfileChangeAdapter;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.messages.MessageBus;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultConsumer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.CachingSupplier;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.memory.ClangMemoryUsageWatchDogImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionTestRunLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCompletionRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangGotoDefinitionRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangGotoTypeDeclarationRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdInlayHintData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClionHoverInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.PendingParseListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.usages.ClangFoundUsage;
import com.jetbrains.cidr.lang.highlighting.ClangBracketMatchResult;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import org.eclipse.lsp4j.CompletionTriggerKind;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCheckPreprocessedCaseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPerFileMemoryUsage;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCompletionParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionDocumentRangeFormattingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionModuleMappingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionWorkspaceSymbolParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReferencesParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangChangeNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDumpASTRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDumpTokensRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangFormatConfigurationRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangFormatRangeRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangIndentRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromise;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.navigationLight.ClangLightIndexRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.navigationLight.ClangLightSymbolInfoResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;
import java.util.function.BiFunction;
import org.eclipse.lsp4j.CompletionContext;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import java.util.Objects;

/**
 * Language-service facade over a clangd server for one daemon context. Most queries wait for the
 * file to be parsed and then send a request through the requests planner; the resulting future is
 * handed to the caller's consumer.
 */
public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {
  // Stack traces of tracked usages, keyed by usage id
  /**
   * Per-holder bookkeeping for debug tracking of request usages. Each tracked usage gets an id
   * from nextID, and id2Stack keeps the stack captured at that point.
   */
  private static class UsagesInfo {
    @NotNull final Map<Integer, Exception> id2Stack = new HashMap<>(12);
    /**
     * Next id to hand out.
     */
    int nextID = 0;
  }

  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());
  private static final int DEFAULT_CDB_BATCH_SIZE = 2048;
  /**
   * Per-file map from open request to an Integer, created lazily as an empty HashMap the first
   * time a workspace file needs it.
   */
  private static final WorkspaceFile.Key<Map<OpenRequestId, Integer>> OPEN_REQUESTS = new WorkspaceFile.Key<>("OpenRequests", () -> new HashMap<>());
  private static final Key<UsagesInfo> USAGES_MAP = new Key<>("UsagesMap");
  private static final Key<Object> CANCELED_FLAG = new Key<>("CanceledFlag");

  @NotNull private final ClangDaemonContext myContext;
  @NotNull protected final Project myProject;
  @NotNull private final ClangLocalWorkspace myWorkspace;
  @NotNull private final ClangIdeFacade myIdeFacade;
  @NotNull protected final ClangdRequestsPlanner myRequestsPlanner;
  @NotNull private final ClangMemoryUsageWatchDog myMemoryUsageWatchDog;
  /**
   * Identity-based and synchronized, so holders are told apart by reference rather than equals,
   * and may be added from several threads.
   */
  @NotNull private final Set<UserDataHolder> myDebugUsagesSet = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

  /**
   * Cleared whenever the PSI modification count changes, so its entries never outlive a
   * modification of the PSI.
   */
  @NotNull private final ClangdContentDependentCaches myContentDependentCache = new ClangdContentDependentCaches();


  /**
   * Bumped on every inspection profile change, which lets consumers notice that results computed
   * under an older profile are stale.
   */
  @NotNull private final AtomicLong myProfileModificationCounter = new AtomicLong(0);
  @NotNull private final AtomicLong myNumOfPendingDuplicatedReparseNotifications = new AtomicLong(0); //nested reparses
  @NotNull private final AtomicLong myNumOfWaitingDefferedRequestBuilders = new AtomicLong(0);
  /**
   * Bounded to 4*1024 = 4096 entries each; the least recently used are evicted beyond that.
   */
  @NotNull private final Cache<GotoDefinitionKey, ClangGotoDefinitionRequest> myGotoDefinitionCache = CacheBuilder.newBuilder().maximumSize(4*1024).build();
  private final Cache<GotoDefinitionKey, ClangGotoTypeDeclarationRequest> myGotoTypeDeclarationCache =
    CacheBuilder.newBuilder().maximumSize(4*1024).build();

  public ClangdLanguageService(@NotNull ClangDaemonContext context) {
    myContext = context;
    myProject = context.getProject();
    myWorkspace = context.getLocalWorkspace();
    myIdeFacade = context.getIdeFacade();

    // The planner must exist before the no-op interaction below is sent, because that interaction
    // goes through it.
    myRequestsPlanner = new ClangdRequestsPlanner(context.getDescriptor(), context.getServerAccessorProvider().createServerAccessor(context));

    // Registering here lets onOverflow cancel parses once the response storage fills up.
    myWorkspace.addPendingParseListener(this);
    // The watchdog receives this instance while the constructor is still running, so it must not
    // rely on fields that are assigned after this line.
    myMemoryUsageWatchDog = new ClangMemoryUsageWatchDogImpl(context, this);

    // Both bus connections are tied to the context as their disposable, so the subscriptions end
    // when the context is disposed.
    context.getProject().getMessageBus().connect(context).subscribe(PsiModificationTracker.TOPIC, this);

    // When this flag is false, the server starts only when the first real request is sent.
    if (context.shouldStartServerImmediately()) {
      // a no-op interaction; sending it starts the server
      ClangInteraction interaction = ClangInteraction.createSimple("Misc", server -> {
      }, true);
      myRequestsPlanner.sendImmediately(interaction);
    }
    context.getProject().getMessageBus().connect(context).subscribe(ProfileChangeAdapter.TOPIC, new ProfileChangeAdapter() {
      @Override
      public void profileChanged(final @NotNull InspectionProfile profile) {
        myProfileModificationCounter.incrementAndGet();
      }
    });
  }

  @Override
  public void onOverflow(@NotNull ClangParseResponse oldest) {
    // The cancel is sent inside modify so it runs under the workspace's lock for that URL, in
    // order with other changes to the same file.
    myWorkspace.modify(oldest.getUrl(), wf -> sendCancelParse("overflow", oldest));
    LOG.warn("Overflow in responses storage! Removing " + oldest.getUrl() + " of version " + oldest.getVersion() + "\n" + ClangParseResponse.showAnswerStates(oldest));
  }

  @Override
  public void modificationCountChanged() {
    // Every PSI change drops all content-dependent entries. This includes changes to files that do
    // not affect them.
    myContentDependentCache.clear();
  }

  @NotNull
  @Override
  public ClangDaemonContext getContext() {
    return myContext;
  }

  @Override
  public @NotNull Disposable getAssociatedDisposable() {
    return myContext;
  }

  @NotNull
  @Override
  public String getDescriptor() {
    return myContext.getDescriptor();
  }

  @NotNull
  @Override
  public String getWslMsId() {
    return myContext.getUrlConverter().getWslMsId();
  }

  @NotNull
  @Override
  public MessageBus getMessageBus() {
    return myContext.getMessageBus();
  }

  @NotNull
  @Override
  public ClangIdeFacade getClangIdeFacade() {
    return myIdeFacade;
  }

  @NotNull
  @Override
  public ClangUrlConverter getUrlConverter() {
    return myContext.getUrlConverter();
  }

  @Override
  public boolean isActive() {
    // Goes inactive once the context is stopped. Nothing here ever restarts it.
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


  @Override
  public <E extends Throwable> void gotoDefinition(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<List<ClangSym>, E> consumer) throws E {
    ClangResultImpl<List<ClangSym>> result = computeWithParsedInternal("gotoDefinition", file, (wf, response) ->
      sendGotoDefinition(wf, response, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void findUsages(@NotNull VirtualFile file,
                                               int offset,
                                               @NotNull ClangResultConsumer<List<ClangFoundUsage>, E> consumer) throws E {
    // The identity hash of the consumer is part of the id, so concurrent searches on the same file
    // get separate open requests and do not close each other's.
    SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "findUsages for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");

    // The document is opened before the parse wait and closed in finally, so it is closed even
    // when the request or the consumer throws.
    try {
      notifyDocumentOpened(file, openRequestId);
      ClangResultImpl<List<ClangFoundUsage>> result = computeWithParsedInternal("findUsages", file, (wf, resp) ->
        sendFindUsages(wf, file, offset));
      applyConsumer(consumer, result);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  @Override
  public <E extends Throwable> void getLocalVariables(@NotNull VirtualFile file, int line, @NotNull ClangResultConsumer<List<String>, E> consumer) throws E {
    SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "getLocalVariables for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");

    try {
      notifyDocumentOpened(file, openRequestId);
      ClangResultImpl<List<String>> result = computeWithParsedInternal("getLocalVariables", file, (wf, resp) ->
        sendGetLocalVariables(wf, file, line));
      applyConsumer(consumer, result);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  @Override
  public <E extends Throwable> void matchAngleBracket(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<ClangBracketMatchResult, E> consumer) throws E {
    ClangResultImpl<ClangBracketMatchResult> result = computeWithParsedInternal("matchAngleBracket", file, (wf, response) ->
      sendMatchAngleBracket(wf, response, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void matchPP(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<List<Range>, E> consumer) throws E {
    ClangResultImpl<List<Range>> result = computeWithParsedInternal("clionMatchPP", file, (wf, response) ->
      sendMatchPP(wf, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void gotoTypeDeclaration(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<List<ClangSym>, E> consumer) throws E {
    ClangResultImpl<List<ClangSym>> result = computeWithParsedInternal("clionTypeDeclaration", file, (wf, response) ->
      sendGotoTypeDeclaration(wf, response, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getCLionHoverInfo(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<ClionHoverInfo, E> consumer) throws E {
    // Unlike the plain computeWithParsed queries, hover needs the file opened as well as parsed.
    ClangResultImpl<ClionHoverInfo> result = computeWithOpenedAndParsedInternal("clionHoverInfo", file, (wf, response) ->
      sendClionHoverInfo(wf, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getHover(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<Hover, E> consumer) throws E {
    ClangResultImpl<Hover> result = computeWithOpenedAndParsedInternal("getHover", file, (wf, response) ->
      sendHoverRequest(wf, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void dumpAST(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<String, E> consumer) throws E {
    ClangResultImpl<String> result = computeWithParsedInternal("dumpAST", file, (wf, response) ->
      sendDumpAST(wf, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void dumpTokens(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<String, E> consumer) throws E {
    ClangResultImpl<String> result = computeWithParsedInternal("dumpTokens", file, (wf, response) ->
      sendDumpTokens(wf, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void complete(@NotNull VirtualFile file, int line, int column, @NotNull String fileText, @NotNull CompletionTriggerKind kind, @NotNull int completionKind, Pair<Integer, ArrayList<String>> postfixTemplates,
                                             @NotNull ClangResultConsumer<Either<List<CLionCompletionItem>, CLionCompletionList>, E> consumer) throws E {
    // The work runs under a workspace read. Completion is sent only for files that are already
    // open and is never opened here on demand.
    ClangCompletionRequest request = myWorkspace.applyWithRead(file.getUrl(), wf -> {
      if (!wf.isOpened()) {
        return null;
      }
      return sendRequestComplete(wf, file, line, column, fileText, kind, completionKind, postfixTemplates);
    });

    // A file that is not open still reaches the consumer, as a result already completed with null
    // rather than an exception.
    if (request == null) {
      applyConsumer(consumer, new ClangResultImpl<>("complete", CompletableFuture.completedFuture(null)));
      return;
    }

    // The usage stays tracked until the result's release callback frees it under the same id.
    // Forgetting to release would leave the entry in the debug tracking.
    int reqUsageID = trackRequestUsage(request);
    ClangResultImpl<Either<List<CLionCompletionItem>, CLionCompletionList>> result = new ClangResultImpl<>("complete", request.getResponse(), () -> freeRequestUsage(request, reqUsageID));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getFastLineMarkers(@NotNull VirtualFile file, int fromOffset, int toOffset, @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer) throws E {
    // The last argument selects fast markers (true) or slow markers (false). Both go through the
    // same request.
    ClangResultImpl<List<ClionLineMarker>> result = computeWithParsedInternal("getFastLineMarkers", file, (wf, response) -> sendClionLineMarkers(wf, file, fromOffset, toOffset, true));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getSlowLineMarkers(@NotNull VirtualFile file, int fromOffset, int toOffset, @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer) throws E {
    ClangResultImpl<List<ClionLineMarker>> result = computeWithParsedInternal("getSlowLineMarkers", file, (wf, response) -> sendClionLineMarkers(wf, file, fromOffset, toOffset, false));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getTestLineMarkers(@NotNull VirtualFile file, @NotNull List<String> enabledTestFrameworksNames,
                                                       @NotNull ClangResultConsumer<List<ClionTestRunLineMarker>, E> consumer) throws E {
    ClangResultImpl<List<ClionTestRunLineMarker>> result = computeWithParsedInternal("getTestRunLineMarkers", file, (wf, response) -> sendClionTestLineMarkers(wf, file, enabledTestFrameworksNames));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getInlayHints(@NotNull VirtualFile file,
                                                  @Nullable ClionClangNamehintConfigParams parameterConfig,
                                                  @Nullable ClionClangTypehintConfigParams typeConfig,
                                                  @NotNull ClangResultConsumer<CachingSupplier<ClangdInlayHintData>, E> consumer)
    throws E {
    ClangResultImpl<CachingSupplier<ClangdInlayHintData>> result = computeWithOpenedAndParsedInternal("getInlayHints", file, (wf, response) -> sendInlayHints(wf, file, parameterConfig, typeConfig));
    applyConsumer(consumer, result);
  }

  @Nullable
  private ClangDumpASTRequest sendDumpAST(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, final int offset) {
    final TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    // A null result means the file has no text or no line and column for the offset, and no
    // request is sent.
    if (params == null) return null;
    final ClangDumpASTRequest request = new ClangDumpASTRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);
    return request;
  }

  @NotNull
  private CompletableFuture<String> sendRequestClangFormatConfiguration(@NotNull VirtualFile file) {
    // Offset 0 only gives the request a valid position; the configuration depends on the file, not
    // on where the caret is.
    final TextDocumentPositionParams params = toTextDocumentPositionParams(file, 0);
    // Without a position for the file the future completes with null, not with an exception.
    if (params == null) return CompletableFuture.completedFuture(null);
    final ClangFormatConfigurationRequest request = new ClangFormatConfigurationRequest(file.getUrl(), params);
    myRequestsPlanner.send(request);
    final CompletableFuture<String> future = request.getResponse();
    return future;
  }

  @Nullable
  private ClangDumpTokensRequest sendDumpTokens(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, final int offset) {
    final TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;
    final ClangDumpTokensRequest request = new ClangDumpTokensRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);
    return request;
  }

  @NotNull
  private static FormattingOptions buildFormattingOptions(@Nullable String clangFormatStyle) {
    // Defaults are a tab size of 4 with spaces instead of tabs; a style, when given, is passed as
    // inline YAML after a "#yaml" line.
    final FormattingOptions options = new FormattingOptions(4, true);
    if (clangFormatStyle != null) {
      options.putString("style", "#yaml\n" + clangFormatStyle);
    }
    return options;
  }

  @NotNull
  private CompletableFuture<List<ClangLineColReplace>> sendFormatRangeRequest(@NotNull VirtualFile file,
                                                                              @NotNull TextRange range,
                                                                              @Nullable String clangFormatStyle,
                                                                              int cursorOffset) {
    // Offsets are turned into line and column against the live document, which needs read access
    // to stay consistent for the whole conversion.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    Document document = myContext.getIdeFacade().getDocument(file);
    // No document for the file yields a future already completed with null rather than a failed
    // future, so callers must check the result for null.
    if (document == null) {
      return CompletableFuture.completedFuture(null);
    }

    final TextDocumentIdentifier doc = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    final FormattingOptions options = buildFormattingOptions(clangFormatStyle);
    // The current document text is sent along with the request, so the server formats this text
    // even when it differs from what it last received.
    options.putString("code", document.getText());
    // a negative offset means there is no cursor to keep track of
    final Position cursor = cursorOffset < 0 ? new Position(-1, -1) : ClangLanguageServiceUtils.offset2LspPos(document, cursorOffset);
    final CLionDocumentRangeFormattingParams params = new CLionDocumentRangeFormattingParams(
      doc,
      options,
      new Range(ClangLanguageServiceUtils.offset2LspPos(document, range.getStartOffset()),
                ClangLanguageServiceUtils.offset2LspPos(document, range.getEndOffset())),
      cursor);
    final ClangFormatRangeRequest request = new ClangFormatRangeRequest(file.getUrl(), params);
    myRequestsPlanner.send(request);
    final CompletableFuture<List<ClangLineColReplace>> future = request.getResponse();
    return future;
  }

  @NotNull
  private CompletableFuture<List<ClangLightSymbolInfoResponse>> sendClionLightIndex(@NotNull final VirtualFile file) {
    final ClangLightIndexRequest request = new ClangLightIndexRequest(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)));
    myRequestsPlanner.send(request);
    final CompletableFuture<List<ClangLightSymbolInfoResponse>> future = request.getResponse();
    return future;
  }

  @NotNull
  private CompletableFuture<List<ClangLineColReplace>> sendIndentRequest(@NotNull final VirtualFile file,
                                                                         int lineStartOffset, @Nullable String clangFormatStyle) {
    // Read access is required for the same reason as range formatting: the line start offset and
    // the text must come from one unchanging document.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) {
      return CompletableFuture.completedFuture(null);
    }

    final TextDocumentIdentifier doc = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    DocumentOnTypeFormattingParams params =
      new DocumentOnTypeFormattingParams(ClangLanguageServiceUtils.offset2LspPos(document, lineStartOffset), "\n");
    params.setTextDocument(doc);
    final FormattingOptions options = buildFormattingOptions(clangFormatStyle);
    options.putString("code", document.getText());
    params.setOptions(options);
    final ClangIndentRequest request = new ClangIndentRequest(file.getUrl(), params);
    myRequestsPlanner.send(request);
    final CompletableFuture<List<ClangLineColReplace>> future = request.getResponse();
    return future;
  }

  @NotNull
  private ClangCompletionRequest sendRequestComplete(@NotNull LocalWorkspaceFile wf,
                                                     @NotNull VirtualFile file,
                                                     final int line,
                                                     final int column,
                                                     @NotNull String fileText,
                                                     @NotNull CompletionTriggerKind triggerKind,
                                                     int completionKind,
                                                     Pair<Integer, ArrayList<String>> postfixTemplates) {
    // Line and column come straight from the caller and are not checked against the file text.
    CLionCompletionParams params = toCompletionParams(file, line, column, fileText, completionKind, postfixTemplates);

    CompletionContext context = new CompletionContext();
    context.setTriggerKind(triggerKind);
    params.setContext(context);

    final ClangCompletionRequest request = new ClangCompletionRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);
    return request;
  }

  @Nullable
  private Pair<TextDocumentIdentifier, Position> textDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    return findLine(file, offset, (__, rc) -> {
      final TextDocumentIdentifier id = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      return Pair.create(id, new Position(rc.line, rc.column));
    });
  }

  /**
   * Returns null when the file has no facade, no text, or no line and column for the offset; the
   * consumer is called only when both text and position exist.
   */
  private <R> R findLine(@NotNull VirtualFile file, int offset,
                         @NotNull BiFunction<CharSequence, LineColumn, R> lineConsumer) {
    final ClangFileFacade helper = myIdeFacade.getFileFacade(file);
    final LineColumn rc = helper != null ? helper.getLineColumn(offset) : null;
    final CharSequence contents = helper != null ? helper.getText() : null;
    // Both values must exist before the consumer runs, so consumers never see a null text or
    // position.
    if (contents == null || rc == null) return null;
    return lineConsumer.apply(contents, rc);
  }

  private static <T> void cacheGotoRequest(@NotNull Cache<GotoDefinitionKey, T> cache,
                                           @NotNull GotoDefinitionKey cacheKey,
                                           @NotNull T response,
                                           @NotNull ClangParseResponse parseResponse,
                                           @Nullable TextRange offsetParam) {
    // Goto answers are cached only once the parse answers are complete; a partial response stays
    // out of the cache so a later lookup asks the server again.
    if (!ClangParseResponse.areAnswersCompleted(parseResponse)) return;

    // with a known identifier range, the response is cached for every offset inside it
    if (offsetParam != null) {
      // The range is half-open: an identifier spanning offsets 10 to 13 stores the response under
      // offsets 10, 11 and 12, each keyed with this parse response, and the passed cacheKey goes
      // unused.
      for (int offset = offsetParam.getStartOffset(); offset < offsetParam.getEndOffset(); offset++) {
        cache.put(new GotoDefinitionKey(parseResponse, offset), response);
      }
    }
    else
      cache.put(cacheKey, response);
  }

  @Nullable
  private Pair<TextDocumentPositionParams, TextRange> getParamsAndRange(@NotNull VirtualFile file, int offset) {
    return findLine(file, offset, (text, rc) -> {
      final TextDocumentIdentifier doc = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      final TextDocumentPositionParams params = new TextDocumentPositionParams(doc, new Position(rc.line, rc.column));
      // The identifier range found around the offset can be null; the goto cache then falls back
      // to one entry for the exact key.
      return Pair.create(params, ClangUtils.findIdentifierRange(text, offset));
    });
  }

  @Nullable
  private TextDocumentPositionParams toTextDocumentPositionParams(@NotNull VirtualFile file, final int offset) {
    Pair<TextDocumentIdentifier, Position> p = textDocumentPositionParams(file, offset);
    if (p == null) return null;

    return new TextDocumentPositionParams(p.first, p.second);
  }

  @NotNull
  private CLionCompletionParams toCompletionParams(@NotNull VirtualFile file, int line, int column, @NotNull String fileText,
                                                   @NotNull int completionKind,
                                                   Pair<Integer, ArrayList<String>> postfixTemplates) {
    Pair<TextDocumentIdentifier, Position> p = Pair.create(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)),
                                                           new Position(line, column));

    // postfixTemplates must not be null, since both of its parts are read here.
    return new CLionCompletionParams(p.first, p.second, fileText, completionKind, postfixTemplates.first, postfixTemplates.second);
  }

  private void sendContent(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile v) {
    final ClangFileFacade helper = myIdeFacade.getFileFacade(v);
    final CharSequence chars = helper != null ? helper.getText() : null;
    if (chars != null) {
      // The preamble state is updated before the version is taken, so the change sent next already
      // belongs to the preamble just recorded.
      wf.preambleChanged(ClangUtils.skipPreamble(chars));
      // Each call draws a fresh version from the workspace file, so successive full-text changes
      // carry increasing versions for the same URL.
      final int version = wf.nextChange();

      TextDocumentContentChangeEvent change = new TextDocumentContentChangeEvent();
      // The whole file text goes as one change event with no range, which replaces the server's
      // copy of the document outright.
      change.setText(chars.toString());

      VersionedTextDocumentIdentifier doc = new VersionedTextDocumentIdentifier();
      doc.setUri(myContext.getUrlConverter().toUri(v));
      doc.setVersion(version);
      // The notification is built with false as its last argument; the name marks it as a change
      // that survives in the planner's queue.
      final ClangChangeNotification survivingChange =
        ClangChangeNotification.create(myContext, wf.getUrl(), version,
                                       new DidChangeTextDocumentParams(doc, Collections.singletonList(change)),
                                       false);
      myRequestsPlanner.send(survivingChange);
    }
  }

  private boolean isAcceptable(@NotNull VirtualFile v) {
    // The URL converter must accept the file and the project must support it as a clang source;
    // both have to hold.
    return myContext.getUrlConverter().isAcceptable(v.getUrl()) && ClangdBridge.isSupported(myProject, v);
  }

  private static void shutdownAndExit(ClangServer server) {
    // Shutdown is sent before exit, as the language server protocol expects: exit without a prior
    // shutdown asks the server to end with an error status.
    server.shutdown();
    server.exit();
  }

  private void collectMemoryStat(CompletableFuture answer, ClangServer remote) {
    remote.clionDebugDumpMemoryStat().whenComplete((r, ex) -> {
      if (ex != null) {
        // A failed memory query fails the caller's future and publishes nothing.
        answer.completeExceptionally(ex);
        return;
      }

      ClangMemoryUsageInfo info =
        new ClangMemoryUsageInfo(r.getWorkingSet(), r.getDrafts(), r.getUnsaved(),
                                 ContainerUtil.map(r.getPerFile(), ClangdLanguageService::toPerFileMemory));
      // The caller's future is completed before the message is scheduled, so waiting code does not
      // depend on the listener broadcast.
      answer.complete(info);
      myIdeFacade.sendMessageLater(() -> {
        // The broadcast runs later on the IDE side and is skipped once the context can no longer
        // publish messages.
        if (!myContext.canPublishMessage()) {
          return;
        }

        ClangServerListener listener =
          myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC);
        listener.onMemoryUsageInfoReceived(info);
      });
    });
  }

  private static ClangMemoryUsageInfo.PerFile toPerFileMemory(CLionClangPerFileMemoryUsage x) {
    return new ClangMemoryUsageInfo.PerFile(x.getPath(), x.getKb());
  }

  private static void dumpServerState(ClangServer remote) {
    remote.clionDumpServerState();
  }

  private static void completeStartUp(CompletableFuture it, ClangServer remote) {
    // The server argument is unused; reaching this point is taken as a finished start-up.
    it.complete(true);
  }

  private static void applyCpp20ModuleMapping(CLionModuleMappingParams mapping, ClangRemoteWorkspace it) {
    it.setCpp20ModuleMapping(mapping);
  }

  private TextDocumentIdentifier pathToDocument(String path) {
    return convertPathToDoc(path);
  }

  private static CompletableFuture interactionOf(ClangInteractionPromise it) {
    return it.getInteraction();
  }

  private static void tiePreprocessedCase(CompletableFuture result, CLionCheckPreprocessedCaseParams params, ClangServer remote) {
    ClangUtils.tie(result, remote.clionCheckPreprocessedCase(params));
  }

  private static void tieReferences(CompletableFuture result, String symbol, boolean onlyStatic, ClangServer remote) {
    ClangUtils.tie(result, remote.clionReferences(new ClionReferencesParams(symbol, onlyStatic)));
  }

  private static void tieWorkspaceSymbols(CompletableFuture result, String query, boolean onlyStatic, ClangServer remote) {
    ClangUtils.tie(result, remote.clionWorkspaceSymbol(new CLionWorkspaceSymbolParams(query, onlyStatic)));
  }

  private void requestTimings(VirtualFile source, CompletableFuture result, ClangServer it) {
    it.clionRequestTimingsStat(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(source))).whenComplete((r, ex) -> {
      // The timings future is completed with the result even when the call failed; the error is
      // dropped and the result is then null.
      result.complete(r);
    });
  }

  private static void ignoreServer(ClangServer remote) {
  }

  // Cache key for go-to-definition results: file url, file version and offset
  private static final class GotoDefinitionKey {
    /**
     * Copies url and version out of the response at construction, so the key keeps them even if
     * the response is later replaced.
     */
    private GotoDefinitionKey(@NotNull ClangParseResponse file, int offset) {
      myUrl = file.getUrl();
      myFileVersion = file.getVersion();
      myOffset = offset;
    }

    @NotNull
    private final String myUrl;
    private final int myFileVersion;
    private final int myOffset;

    /**
     * Two keys are equal only when url, file version and offset all match, so an edit that bumps
     * the version makes cached results for the old version unreachable.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      GotoDefinitionKey key = (GotoDefinitionKey)o;
      return Objects.equals(myUrl, key.myUrl) && myOffset == key.myOffset && myFileVersion == key.myFileVersion;
    }

    @Override
    public int hashCode() {
      // Hashes the same three fields that equals compares, as HashMap lookups require.
      return Objects.hash(myUrl, myFileVersion, myOffset);
    }
  }
}
