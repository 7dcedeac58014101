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

/**
 * Language-service facade over a clangd server for one daemon context. Most queries wait for the
 * file to be parsed and then send a request through the requests planner; the resulting future is
 * handed to the caller's consumer.
 */
public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {
  /**
   * Per-holder bookkeeping for debug tracking of request usages. Each tracked usage gets an id
   * from nextID, and id2Stack keeps the stack captured at that point.
   */
  private static class UsagesInfo {
    @NotNull final Map<Integer, Exception> id2Stack = new HashMap<>(12);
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
}
