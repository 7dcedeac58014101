/*
 * Bridges IDE requests and document events to a clangd-based server. Each query finds the file's
 * workspace entry, reuses or schedules a parse of the current version, sends a request through the
 * requests planner, and gives the consumer a result whose release frees the usages it holds. Parse
 * responses and requests keep usage counters in their user data. When the last usage is freed, an
 * outdated, incomplete parse or an unfinished request is cancelled at the server. Open, change,
 * close, move and save events advance per-file versions and send matching notifications; open
 * requests are counted per id, so a file closes only when its last opener leaves.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.ControlFlowException;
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
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.util.Consumer;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ThrowableConsumer;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ThrowableFunction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionSymbolInformation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangASTReadRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangAbstractRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangHeavyRequestBuilder;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangPreprocessRequest;
import java.util.logging.Level;
import org.eclipse.lsp4j.SignatureHelp;
import org.jetbrains.annotations.NonNls;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCloseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLine;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLineArgument;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDeleteNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangFolderChangeNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangParseCommandLineRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReparseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangSaveRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangVisibility;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.ExecutionException;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import com.intellij.openapi.application.Application;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.ui.EDT;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReloadIndexParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionServerDumpStateResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangIndexPartFinishedNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOpenNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReloadGraphNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReloadIndexNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangSetCDBNotification;
import java.io.File;
import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Function;
import org.eclipse.lsp4j.jsonrpc.Endpoint;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.Producer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangPreprocessedReport;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdCanceledException;
import com.jetbrains.cidr.lang.daemon.clang.clangd.FullCompilationInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCancelParseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromiseImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangProperty;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdFatalError;
import java.util.function.Supplier;
import org.jetbrains.annotations.TestOnly;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionFindUsagesParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClionHoverInfoRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClionLineMarkersRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangFindUsagesRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangGetLocalVariablesRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangHoverRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInlayHintsRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMatchAngleBracketRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMatchPPRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangSignatureHelpRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangTestLineMarkersRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import org.eclipse.lsp4j.HoverParams;

/**
 * Registered in the constructor as a pending-parse listener on the local workspace, so an overflow
 * of stored responses cancels the oldest parse. It is also a PSI modification listener, so every
 * PSI change clears the content-dependent caches that the hover, line marker, signature help, test
 * marker and inlay hint senders fill.
 */
public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {
  // Stack traces of tracked usages, keyed by usage id
  private static class UsagesInfo {
    /**
     * Keys are the ids handed out by the track methods. Values are stack traces only while the
     * cancellation debug registry flag is on, and null otherwise. The map's size is the live usage
     * count: an empty map means the owning parse response or request has no users and may be
     * cancelled.
     */
    @NotNull final Map<Integer, Exception> id2Stack = new HashMap<>(12);
    /**
     * Pre-incremented before each use, so the first id is 1 and ids are not reused for the same
     * object. This also keeps them apart from the -1 that trackParseUsage returns for a null
     * response.
     */
    int nextID = 0;
  }

  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());
  private static final int DEFAULT_CDB_BATCH_SIZE = 2048;
  /**
   * Stored per workspace file; maps each open request id to how many times it currently holds the
   * file open. The file is closed at the server only when this map becomes empty (see
   * removeOpenRequest), so several callers can keep one file open together.
   */
  private static final WorkspaceFile.Key<Map<OpenRequestId, Integer>> OPEN_REQUESTS = new WorkspaceFile.Key<>("OpenRequests", () -> new HashMap<>());
  /**
   * Attached to parse responses and requests; holds their UsagesInfo, created lazily by
   * computeIfAbsent.
   */
  private static final Key<UsagesInfo> USAGES_MAP = new Key<>("UsagesMap");
  /**
   * Only the presence of a value matters: setCanceled stores it, and isCanceled checks it for
   * non-null. It marks parses and requests whose cancellation was already sent, so it is not sent
   * twice.
   */
  private static final Key<Object> CANCELED_FLAG = new Key<>("CanceledFlag");

  @NotNull private final ClangDaemonContext myContext;
  @NotNull protected final Project myProject;
  @NotNull private final ClangLocalWorkspace myWorkspace;
  @NotNull private final ClangIdeFacade myIdeFacade;
  @NotNull protected final ClangdRequestsPlanner myRequestsPlanner;
  @NotNull private final ClangMemoryUsageWatchDog myMemoryUsageWatchDog;
  /**
   * Identity-based, so distinct responses or requests that compare equal are still tracked apart.
   * It is filled only while the cancellation debug flag is on, and is read by debugDumpUsages,
   * which copies it under the set's own monitor before iterating.
   */
  @NotNull private final Set<UserDataHolder> myDebugUsagesSet = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

  /**
   * Holds requests keyed by url and offsets, without a file version, so it must be cleared on
   * every PSI modification (see modificationCountChanged) to keep stale answers from being reused.
   */
  @NotNull private final ClangdContentDependentCaches myContentDependentCache = new ClangdContentDependentCaches();


  /**
   * Bumped by the profile change listener and stamped onto every new parse response. getOrParse
   * treats a response stamped with a lower value as stale and reparses, so changing an inspection
   * profile forces fresh diagnostics.
   */
  @NotNull private final AtomicLong myProfileModificationCounter = new AtomicLong(0);
  /**
   * Incremented when a duplicated reparse notification is sent and decremented when its
   * interaction completes in any way. It is read only by printStats.
   */
  @NotNull private final AtomicLong myNumOfPendingDuplicatedReparseNotifications = new AtomicLong(0); //nested reparses
  /**
   * Counts deferred builders that are currently blocked waiting for earlier reparse notifications
   * in scheduleDuplicatedReparse; reported by printStats.
   */
  @NotNull private final AtomicLong myNumOfWaitingDefferedRequestBuilders = new AtomicLong(0);
  /**
   * Bounded to 4096 entries. The key includes the parse version, so entries from older versions
   * are never matched again and simply age out under the size limit.
   */
  @NotNull private final Cache<GotoDefinitionKey, ClangGotoDefinitionRequest> myGotoDefinitionCache = CacheBuilder.newBuilder().maximumSize(4*1024).build();
  private final Cache<GotoDefinitionKey, ClangGotoTypeDeclarationRequest> myGotoTypeDeclarationCache =
    CacheBuilder.newBuilder().maximumSize(4*1024).build();

  /**
   * Wires the service to its daemon context. Both message bus connections are tied to the context,
   * so they are disconnected when the context is disposed, for example by stop().
   */
  public ClangdLanguageService(@NotNull ClangDaemonContext context) {
    myContext = context;
    myProject = context.getProject();
    myWorkspace = context.getLocalWorkspace();
    myIdeFacade = context.getIdeFacade();

    // The planner gets the server accessor made for this context; every request and notification
    // below goes through it.
    myRequestsPlanner = new ClangdRequestsPlanner(context.getDescriptor(), context.getServerAccessorProvider().createServerAccessor(context));

    // Registered before any parse can be scheduled, so overflow callbacks for this workspace
    // always reach onOverflow.
    myWorkspace.addPendingParseListener(this);
    myMemoryUsageWatchDog = new ClangMemoryUsageWatchDogImpl(context, this);

    // Any PSI change then calls modificationCountChanged, which drops the content-dependent
    // caches.
    context.getProject().getMessageBus().connect(context).subscribe(PsiModificationTracker.TOPIC, this);

    // When the context asks for an eager start, an empty interaction is sent right away to bring
    // the server up before the first real request.
    if (context.shouldStartServerImmediately()) {
      // a no-op interaction; sending it starts the server
      ClangInteraction interaction = ClangInteraction.createSimple("Misc", server -> {
      }, true);
      myRequestsPlanner.sendImmediately(interaction);
    }
    // The listener only bumps the counter. Stale parses are detected lazily in getOrParse, by
    // comparing this counter with the value stamped on each response.
    context.getProject().getMessageBus().connect(context).subscribe(ProfileChangeAdapter.TOPIC, new ProfileChangeAdapter() {
      @Override
      public void profileChanged(final @NotNull InspectionProfile profile) {
        myProfileModificationCounter.incrementAndGet();
      }
    });
  }

  @Override
  public void onOverflow(@NotNull ClangParseResponse oldest) {
    myWorkspace.modify(oldest.getUrl(), wf -> sendCancelParse("overflow", oldest));
    LOG.warn("Overflow in responses storage! Removing " + oldest.getUrl() + " of version " + oldest.getVersion() + "\n" + ClangParseResponse.showAnswerStates(oldest));
  }

  @Override
  public void modificationCountChanged() {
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
    // The id text includes the consumer's identity hash, so concurrent calls with different
    // consumers get separate ids and are counted separately in the open request map.
    SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "findUsages for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");

    try {
      // Opening first makes sure the server knows the file before the parse is scheduled. The
      // finally block undoes this open even if the consumer throws.
      notifyDocumentOpened(file, openRequestId);
      ClangResultImpl<List<ClangFoundUsage>> result = computeWithParsedInternal("findUsages", file, (wf, resp) ->
        sendFindUsages(wf, file, offset));
      applyConsumer(consumer, result);
    } finally {
      // Closing only removes this call's open request; the file really closes only if no other
      // opener holds it.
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
    // Uses the opening variant, so hover info works even for files not open in an editor; the file
    // is closed again once the consumer has run.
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
    // Completion does not wait for or track a parse. It is sent only for files already opened at
    // the server, and the full file text travels inside the request.
    ClangCompletionRequest request = myWorkspace.applyWithRead(file.getUrl(), wf -> {
      if (!wf.isOpened()) {
        return null;
      }
      return sendRequestComplete(wf, file, line, column, fileText, kind, completionKind, postfixTemplates);
    });

    // A closed file yields an immediately completed null result, so the consumer still runs
    // exactly once.
    if (request == null) {
      applyConsumer(consumer, new ClangResultImpl<>("complete", CompletableFuture.completedFuture(null)));
      return;
    }

    // Only a request usage is tracked here. When the consumer releases the result, the request is
    // cancelled at the server if it has not finished yet.
    int reqUsageID = trackRequestUsage(request);
    ClangResultImpl<Either<List<CLionCompletionItem>, CLionCompletionList>> result = new ClangResultImpl<>("complete", request.getResponse(), () -> freeRequestUsage(request, reqUsageID));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getFastLineMarkers(@NotNull VirtualFile file, int fromOffset, int toOffset, @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer) throws E {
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
    // Inlay hints need the file open at the server, so this uses the opening variant; the request
    // itself may come from the content-dependent cache (see sendInlayHints).
    ClangResultImpl<CachingSupplier<ClangdInlayHintData>> result = computeWithOpenedAndParsedInternal("getInlayHints", file, (wf, response) -> sendInlayHints(wf, file, parameterConfig, typeConfig));
    applyConsumer(consumer, result);
  }

  @Nullable
  private ClangDumpASTRequest sendDumpAST(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, final int offset) {
    final TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;
    final ClangDumpASTRequest request = new ClangDumpASTRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);
    return request;
  }

  @NotNull
  private CompletableFuture<String> sendRequestClangFormatConfiguration(@NotNull VirtualFile file) {
    final TextDocumentPositionParams params = toTextDocumentPositionParams(file, 0);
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
    // Reading the document text and converting offsets needs read access; the caller formatRange
    // runs this inside the workspace's read-locked apply.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Without a document there is no text to format, so an already completed null future is
    // returned instead of a request.
    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) {
      return CompletableFuture.completedFuture(null);
    }

    final TextDocumentIdentifier doc = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    final FormattingOptions options = buildFormattingOptions(clangFormatStyle);
    // The whole current document text is sent as the "code" option, so the server formats what the
    // editor holds, not what it last saw.
    options.putString("code", document.getText());
    // a negative offset means there is no cursor to keep track of
    final Position cursor = cursorOffset < 0 ? new Position(-1, -1) : ClangLanguageServiceUtils.offset2LspPos(document, cursorOffset);
    // The range ends are converted from document offsets to zero-based LSP line and character
    // positions through the same document, so they match the text sent above.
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
    // Unlike most senders, this builds the request from the URI alone and does not check whether
    // the file is opened.
    final ClangLightIndexRequest request = new ClangLightIndexRequest(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)));
    myRequestsPlanner.send(request);
    final CompletableFuture<List<ClangLightSymbolInfoResponse>> future = request.getResponse();
    return future;
  }

  @NotNull
  private CompletableFuture<List<ClangLineColReplace>> sendIndentRequest(@NotNull final VirtualFile file,
                                                                         int lineStartOffset, @Nullable String clangFormatStyle) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) {
      return CompletableFuture.completedFuture(null);
    }

    final TextDocumentIdentifier doc = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    // Sent as an on-type formatting request for a newline typed at the line start, which asks the
    // server to indent that line.
    DocumentOnTypeFormattingParams params =
      new DocumentOnTypeFormattingParams(ClangLanguageServiceUtils.offset2LspPos(document, lineStartOffset), "\n");
    params.setTextDocument(doc);
    final FormattingOptions options = buildFormattingOptions(clangFormatStyle);
    // As with range formatting, the document text is sent along, so indentation follows the
    // unsaved editor content.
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
    // postfixTemplates is dereferenced for both of its parts, so callers must pass a non-null
    // pair.
    CLionCompletionParams params = toCompletionParams(file, line, column, fileText, completionKind, postfixTemplates);

    // The trigger kind tells the server whether completion was invoked explicitly or triggered by
    // a typed character.
    CompletionContext context = new CompletionContext();
    context.setTriggerKind(triggerKind);
    params.setContext(context);

    final ClangCompletionRequest request = new ClangCompletionRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);
    return request;
  }

  @Nullable
  private Pair<TextDocumentIdentifier, Position> textDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    // Shares findLine's null cases: a missing file facade or an offset it cannot resolve gives
    // null.
    return findLine(file, offset, (__, rc) -> {
      final TextDocumentIdentifier id = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      return Pair.create(id, new Position(rc.line, rc.column));
    });
  }

  private <R> R findLine(@NotNull VirtualFile file, int offset,
                         @NotNull BiFunction<CharSequence, LineColumn, R> lineConsumer) {
    // Both the line/column and the text come from the same file facade, so the lambda sees a
    // consistent view. A missing facade or unresolved offset returns null without calling the
    // lambda.
    final ClangFileFacade helper = myIdeFacade.getFileFacade(file);
    final LineColumn rc = helper != null ? helper.getLineColumn(offset) : null;
    final CharSequence contents = helper != null ? helper.getText() : null;
    if (contents == null || rc == null) return null;
    return lineConsumer.apply(contents, rc);
  }

  private static <T> void cacheGotoRequest(@NotNull Cache<GotoDefinitionKey, T> cache,
                                           @NotNull GotoDefinitionKey cacheKey,
                                           @NotNull T response,
                                           @NotNull ClangParseResponse parseResponse,
                                           @Nullable TextRange offsetParam) {
    // Only requests built on a fully answered parse are cached. A request tied to a parse that may
    // still be cancelled or fail would otherwise be reused for later queries.
    if (!ClangParseResponse.areAnswersCompleted(parseResponse)) return;

    // with a known identifier range, the response is cached for every offset inside it
    if (offsetParam != null) {
      // Every offset of the identifier gets an entry. For an identifier range [10, 15), keys for
      // offsets 10 through 14 all map to this one request, so clicking anywhere on the name reuses
      // it.
      for (int offset = offsetParam.getStartOffset(); offset < offsetParam.getEndOffset(); offset++) {
        cache.put(new GotoDefinitionKey(parseResponse, offset), response);
      }
    }
    else
      cache.put(cacheKey, response);
  }

  @Nullable
  private Pair<TextDocumentPositionParams, TextRange> getParamsAndRange(@NotNull VirtualFile file, int offset) {
    // Returns the LSP position together with the identifier range around the offset. The range
    // feeds cacheGotoRequest, which may be null when the offset is not on an identifier.
    return findLine(file, offset, (text, rc) -> {
      final TextDocumentIdentifier doc = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      final TextDocumentPositionParams params = new TextDocumentPositionParams(doc, new Position(rc.line, rc.column));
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
    // Line and column are used as given, with no conversion from offsets, so callers must already
    // pass zero-based LSP coordinates.
    Pair<TextDocumentIdentifier, Position> p = Pair.create(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)),
                                                           new Position(line, column));

    return new CLionCompletionParams(p.first, p.second, fileText, completionKind, postfixTemplates.first, postfixTemplates.second);
  }

  /**
   * Pushes the whole current text as a versioned change. The preamble bounds are recomputed first,
   * and the version is advanced, so the server receives a fresh version number.
   */
  private void sendContent(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile v) {
    final ClangFileFacade helper = myIdeFacade.getFileFacade(v);
    final CharSequence chars = helper != null ? helper.getText() : null;
    if (chars != null) {
      // Preamble bounds are recorded before the version bump; notifyDocumentChanged later compares
      // edit lines against them to decide whether they need recomputing.
      wf.preambleChanged(ClangUtils.skipPreamble(chars));
      final int version = wf.nextChange();

      TextDocumentContentChangeEvent change = new TextDocumentContentChangeEvent();
      change.setText(chars.toString());

      VersionedTextDocumentIdentifier doc = new VersionedTextDocumentIdentifier();
      doc.setUri(myContext.getUrlConverter().toUri(v));
      doc.setVersion(version);
      final ClangChangeNotification survivingChange =
        ClangChangeNotification.create(myContext, wf.getUrl(), version,
                                       new DidChangeTextDocumentParams(doc, Collections.singletonList(change)),
                                       false);
      myRequestsPlanner.send(survivingChange);
    }
  }

  /**
   * A file qualifies only if the url converter accepts its url and the bridge supports it for this
   * project; both checks are required.
   */
  private boolean isAcceptable(@NotNull VirtualFile v) {
    return myContext.getUrlConverter().isAcceptable(v.getUrl()) && ClangdBridge.isSupported(myProject, v);
  }

  private static void shutdownAndExit(ClangServer server) {
    // LSP orders these steps: the shutdown request comes first, then the exit notification ends
    // the server process.
    server.shutdown();
    server.exit();
  }

  /**
   * Completes the answer exceptionally when the memory dump fails. Otherwise it converts the
   * per-file entries, completes the answer, and later publishes the info on the server listener
   * topic.
   */
  private void collectMemoryStat(CompletableFuture answer, ClangServer remote) {
    remote.clionDebugDumpMemoryStat().whenComplete((r, ex) -> {
      if (ex != null) {
        answer.completeExceptionally(ex);
        return;
      }

      ClangMemoryUsageInfo info =
        new ClangMemoryUsageInfo(r.getWorkingSet(), r.getDrafts(), r.getUnsaved(),
                                 ContainerUtil.map(r.getPerFile(), ClangdLanguageService::toPerFileMemory));
      answer.complete(info);
      myIdeFacade.sendMessageLater(() -> {
        // The publish is skipped if the context can no longer publish messages, for example after
        // it was stopped.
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
      result.complete(r);
    });
  }

  private static void ignoreServer(ClangServer remote) {
  }

  // Cache key for go-to-definition results: file url, file version and offset
  private static final class GotoDefinitionKey {
    /**
     * The version is taken from the parse response rather than the workspace file, so a key always
     * names the exact parsed snapshot its request was built on.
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

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      GotoDefinitionKey key = (GotoDefinitionKey)o;
      // All three fields must match, so the same offset in a newer version misses the cache.
      return Objects.equals(myUrl, key.myUrl) && myOffset == key.myOffset && myFileVersion == key.myFileVersion;
    }

    @Override
    public int hashCode() {
      return Objects.hash(myUrl, myFileVersion, myOffset);
    }
  }

  @Override
  public <E extends Throwable> void getSignatureHelp(
      @NotNull final VirtualFile file, final int offset,
      @NotNull ClangResultConsumer<SignatureHelp, E> consumer
  ) throws E {
    // The request is built only after a parse exists. sendSignatureHelp may return a cached
    // request from the content-dependent cache instead of sending a new one.
    ClangResultImpl<SignatureHelp> result = computeWithParsedInternal("getSignatureHelp", file,
        new BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, SignatureHelp>>() {
      @Override
      public ClangASTReadRequest<?, SignatureHelp> apply(LocalWorkspaceFile wf, ClangParseResponse response) {
        return sendSignatureHelp(wf, file, offset);
      }
    });
    applyConsumer(consumer, result);
  }

  @Override
  @NotNull
  public CompletableFuture<ClionFileStats> requestTimingStats(@NotNull final VirtualFile file) {
    // Skipped or rejected interactions complete the future with null, so callers waiting on it are
    // never left hanging.
    final CompletableFuture<ClionFileStats> result = new CompletableFuture<ClionFileStats>();
    myRequestsPlanner.sendImmediately(
      ClangInteraction.newInteraction("RequestTimingsStat")
              .action((Consumer<ClangServer>)server -> runRequestTimingStats(file, result, server))
              .onSkipped(() -> result.complete(null))
              .onRejected(() -> result.complete(null))
              .requiresRecover()
              .create()
    );
    return result;
  }

  @Override
  public <E extends Throwable> void preprocess(
      @NotNull final VirtualFile file,
      @NotNull ClangResultConsumer<CLionClangPreprocessResult, E> consumer
  ) throws E {
    // Preprocessing needs the file open and parsed first; the request is sent fresh each time,
    // with no caching.
    ClangResultImpl<CLionClangPreprocessResult> result = computeWithOpenedAndParsedInternal("preprocess", file,
        new BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, CLionClangPreprocessResult>>() {
      @Override
      public ClangASTReadRequest<?, CLionClangPreprocessResult> apply(LocalWorkspaceFile wf, ClangParseResponse response) {
        TextDocumentIdentifier identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
        ClangPreprocessRequest request = new ClangPreprocessRequest(wf.getUrl(), identifier);
        myRequestsPlanner.send(request);
        return request;
      }
    });
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void preprocessSubstitution(
      @NotNull final VirtualFile file, final int offset, final int depth,
      @NotNull ClangResultConsumer<CLionClangPreprocessResult, E> consumer
  ) throws E {
    ClangResultImpl<CLionClangPreprocessResult> result = computeWithOpenedAndParsedInternal("preprocessSubstitution", file,
        new BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, CLionClangPreprocessResult>>() {
      @Override
      public ClangASTReadRequest<?, CLionClangPreprocessResult> apply(LocalWorkspaceFile wf, ClangParseResponse response) {

        // A missing document gives a null request, which the caller turns into a null result after
        // freeing the parse usage.
        final Document document = myContext.getIdeFacade().getDocument(file);
        if (document == null) {
          return null;
        }
        final Position lspPos = ClangLanguageServiceUtils.offset2LspPos(document, offset);

        final String uri = myContext.getUrlConverter().toUri(file);
        final TextDocumentIdentifier identifier = new TextDocumentIdentifier(uri);
        // The depth is passed through unchanged, together with the LSP position of the offset, to
        // the preprocess request.
        final ClangPreprocessRequest request = new ClangPreprocessRequest(wf.getUrl(), identifier, lspPos, depth);
        myRequestsPlanner.send(request);
        return request;
      }
    });
    applyConsumer(consumer, result);
  }

  @Override
  @NotNull
  public CompletableFuture<String> requestClangFormatConfiguration(@NotNull final VirtualFile file) {
    // Closed files get a completed null future, and no request is sent.
    return ifOpened(file, wf -> sendRequestClangFormatConfiguration(file));
  }

  @Override
  @NotNull
  public CompletableFuture<List<ClangLineColReplace>> formatRange(
      @NotNull final VirtualFile file, @NotNull final TextRange range, @Nullable final String style, final int cursorOffset
  ) {
    // No opened check here, unlike the configuration request. The workspace read-locked apply
    // gives sendFormatRangeRequest the read access it asserts.
    return myWorkspace.applyWithRead(file.getUrl(), wf -> sendFormatRangeRequest(file, range, style, cursorOffset));
  }

  @Override
  @NotNull
  public CompletableFuture<List<ClangLightSymbolInfoResponse>> clionLightIndex(@NotNull final VirtualFile file) {
    return myWorkspace.applyWithRead(file.getUrl(), wf -> sendClionLightIndex(file));
  }

  @Override
  @NotNull
  public CompletableFuture<List<ClangLineColReplace>> indentLine(
      @NotNull final VirtualFile file, final int lineStartOffset, @Nullable final String style
  ) {
    return myWorkspace.applyWithRead(file.getUrl(),
      wf -> {
          // Unacceptable files get a completed null future instead of an indent request.
          if (isAcceptable(file)) return sendIndentRequest(file, lineStartOffset, style);
          return CompletableFuture.completedFuture(null);
      }
  );
  }

  @Nullable
  @Override
  public ClangParseResponse getParsed(@NotNull final VirtualFile file) {
    String url = file.getUrl();
    // No deferrer is passed, so this never schedules a parse. It returns the last response only if
    // getOrParse still finds it valid and up to date, and null otherwise.
    if (!myContext.getUrlConverter().isAcceptable(url)) return null;
    return myWorkspace.applyWithRead(url, wf -> getOrParse(file, wf, null, null));
  }

  @NotNull
  @Override
  public CompletableFuture<List<CLionSymbolInformation>> getSymbols(@NotNull final String query, final boolean onlyStatic) {
    final CompletableFuture<List<CLionSymbolInformation>> result = new CompletableFuture<List<CLionSymbolInformation>>();
    // Skipped or rejected interactions complete with an empty list rather than null, so callers
    // can iterate the result directly.
    myRequestsPlanner.getServerAccessor().post(ClangInteraction
            .newInteraction("workspace/symbol").requiresRecover()
            .action((Consumer<ClangServer>)server -> runGetSymbols(result, query, onlyStatic, server))
            .onSkipped(() -> result.complete(Collections.<CLionSymbolInformation>emptyList()))
            .onRejected(() -> result.complete(Collections.<CLionSymbolInformation>emptyList()))
            .create());
    return result;
  }

  @NotNull
  @Override
  public CompletableFuture<List<ClangFoundUsage>> getReferences(@NotNull final String symID, final boolean onlyStatic) {
    final CompletableFuture<List<ClangFoundUsage>> result = new CompletableFuture<List<ClangFoundUsage>>();
    myRequestsPlanner.getServerAccessor().post(ClangInteraction
        .newInteraction("clionReferences").requiresRecover()
        .action((Consumer<ClangServer>)server -> runGetReferences(result, symID, onlyStatic, server))
        .onSkipped(() -> result.complete(Collections.<ClangFoundUsage>emptyList()))
        .onRejected(() -> result.complete(Collections.<ClangFoundUsage>emptyList()))
        .create());
    return result;
  }

  @Override
  public <E extends Throwable> void runWithParsed(
    @NotNull final VirtualFile file,
    @NotNull final ThrowableConsumer<ClangParseResponse, E> consumer
  ) throws E {
    // Adapts the consumer to a function returning null, so running and computing share one parse
    // and one usage-tracking path.
    computeWithParsed(file, new ThrowableFunction<ClangParseResponse, Object, E>() {
      @Override
      public Object apply(ClangParseResponse clangParseResponse) throws E {
        consumer.consume(clangParseResponse);
        return null;
      }
    });
  }

  @Override
  public <T, E extends Throwable> T computeWithParsed(
    @NotNull final VirtualFile file,
    @NotNull final ThrowableFunction<ClangParseResponse, T, E> consumer
  ) throws E {
    return computeWithCustomParsed(file, null, consumer);
  }

  @Override
  public <T, E extends Throwable> T computeWithCustomParsed(
      @NotNull final VirtualFile file,
      @Nullable final ParsingParamsTransformer transform,
      @NotNull final ThrowableFunction<ClangParseResponse, T, E> consumer
  ) throws E {
    // Refs carry the response and usage id out of the read action, so the finally block can free
    // the usage after the consumer has run outside the lock.
    final Ref<ClangParseResponse> response = Ref.create();
    final Ref<Integer> usageID = Ref.create();
    try {
      // The parse is obtained under a read action and the workspace lock, but the consumer runs
      // after both are released, which keeps long consumers from holding either.
      ReadAction.run(() -> {
          String url = file.getUrl();
          if (!myContext.getUrlConverter().isAcceptable(url)) return;
          final ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
          try {
            // A closed file is still passed to getOrParse, which returns null for it; the warning
            // is logged once to make such calls visible.
            myWorkspace.modify(url, workspaceFile -> {
                if (!workspaceFile.isOpened() && ClangDebugLevel.isWarnOrMore()) {
                  CidrLogService.logOnce(Level.WARNING, "Trying to parse closed file: " + workspaceFile.getUrl(), new Exception());
                }
                response.set(getOrParse(file, workspaceFile, transform, deferrer));
                // Tracking happens while the lock is still held, so no other thread can cancel
                // this response between its creation and the usage being recorded.
                usageID.set(trackParseUsage(workspaceFile, response.get()));
            });
          } finally {
            // Deferred heavy work, such as building a reparse notification, runs after the
            // workspace lock is released but still inside the read action.
            deferrer.runDeferred();
          }
      });

      // The consumer may receive null when the url is unacceptable or the file is not opened.
      return consumer.apply(response.get());
    } finally {
      // The usage is freed only if both were set. freeParseUsage may cancel the parse at the
      // server if this was its last user and it is already outdated.
      if (!response.isNull() && !usageID.isNull()) {
        freeParseUsage(response.get(), usageID.get());
      }
    }
  }

  @Override
  public <T, E extends Throwable> T computeWithOpenedAndCustomParsed(
      @NotNull final VirtualFile file,
      @Nullable final ParsingParamsTransformer transform,
      @NotNull final ThrowableFunction<ClangParseResponse, T, E> consumer
  ) throws E {
    // The opening variants all follow the same order: open under a distinct id, compute, then
    // close in finally, so the file does not stay open after a failed consumer.
    final SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "computeWithOpenedAndCustomParsed for " + file.getPath()
                                                                                  + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithCustomParsed(file, transform, consumer);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  @Override
  public <T, E extends Throwable> T computeWithOpenedAndParsed(
    @NotNull final VirtualFile file,
    @NotNull final ThrowableFunction<ClangParseResponse, T, E> consumer
  ) throws E {
    final SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "computeWithOpenedAndParsed for " + file.getPath()
                                                                                  + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsed(file, consumer);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  @Override
  public <E extends Throwable> void runWithOpenedAndParsed(
    @NotNull final VirtualFile file,
    @NotNull final ThrowableConsumer<ClangParseResponse, E> consumer
  ) throws E {
    final SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "runWithOpenedAndParsed for " + file.getPath()
                                                                                  + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      runWithParsed(file, consumer);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * @return a result builder for @a consumer or immediate ClangResult with `null` value if a processing has not been started.
   */
  @NotNull
  private <T> ClangResultImpl<T> computeWithParsedInternal(
    @NonNls @NotNull final String title,
    @NotNull final VirtualFile file,
    @NotNull final BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, T>> consumer
  )
  {
    // Runs entirely inside one read action. The returned result carries a release callback that
    // frees both the request usage and the parse usage, in that order.
    final ClangResultImpl res = ReadAction.compute(() -> {
        String url = file.getUrl();
        // Unacceptable urls produce a completed null result, without touching the workspace or
        // scheduling a parse.
        if (!myContext.getUrlConverter().isAcceptable(url)) {
          return new ClangResultImpl<T>(title, CompletableFuture.<T>completedFuture(null));
        }
        // The deferrer collects heavy steps queued by getOrParse; they run in the finally block
        // after the workspace lock is released.
        final ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
        ClangResultImpl<T> result = null;
        try {
          // The result is also stored in a local, so that a failure in the deferred work below can
          // release the usages it already holds.
          return result = myWorkspace.apply(url, workspaceFile -> {
              ClangParseResponse response = getOrParse(file, workspaceFile, null, deferrer);
              if (response != null) {
                // Tracked before the consumer runs, so the parse cannot be cancelled as unused
                // while its request is being built.
                int parseUsageID = trackParseUsage(workspaceFile, response);
                try {
                  final ClangASTReadRequest<?, T> request = consumer.apply(workspaceFile, response);
                  if (request != null) {
                    // From this point the result owns both usages. The parse usage is not freed
                    // here, but only through the release callback.
                    int reqUsageID = trackRequestUsage(request);
                    return new ClangResultImpl<T>(title, request.getResponse(), () -> {
                        freeRequestUsage(request, reqUsageID);   // Free request and response (after the requests's response completed or canceled).
                        freeParseUsage(response, parseUsageID); // Free parse response - do it after the request data processing.
                    });
                  }
                } catch (Throwable thr) {
                  // Control-flow exceptions such as cancellation must propagate, so the parse
                  // usage is freed before rethrowing. Other failures are only logged, and a null
                  // result follows.
                  if (thr instanceof ControlFlowException) {
                    freeParseUsage(response, parseUsageID);
                    ExceptionUtil.rethrow(thr);
                  }
                  LOG.warn("Failed to build " + title + " request", thr);
                }
                // Reached when the consumer returned null or failed, so nothing else will free the
                // parse usage.
                freeParseUsage(response, parseUsageID);
              }
              return new ClangResultImpl<T>(title, CompletableFuture.<T>completedFuture(null));
          });
        }
        finally {
          // If the deferred work fails after a result was built, that result is released so its
          // usages do not leak, and then the failure is rethrown.
          try {
            deferrer.runDeferred();
          }
          catch (Throwable thr) {
            if (result != null) result.release();
            ExceptionUtil.rethrow(thr);
          }
        }
    });
    return res;
  }

  /**
   * @return a result builder for @a consumer or immediate ClangResult with `null` value if a processing has not been started.
   */
  private <T> ClangResultImpl<T> computeWithOpenedAndParsedInternal(
    @NonNls @NotNull final String title,
    @NotNull final VirtualFile file,
    @NotNull final BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, T>> consumer
  )
  {
    // The file is closed in finally right after the request is built. Whether the server still
    // needs it open while the request runs depends on the request, not on this method.
    final SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), title + " for " + file.getPath()
                                                                                  + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsedInternal(title, file, consumer);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }


  protected static <T, E extends Throwable> void applyConsumer(
    @NotNull ClangResultConsumer<T, E> consumer, @NotNull ClangResultImpl<T> res
  ) throws E {
    // Release runs even when the consumer throws. Consumers therefore must finish using the result
    // inside consume; afterwards the underlying request may be cancelled.
    try {
      consumer.consume(res);
    }
    finally {
      res.release();
    }
  }
  
  /**
   * This func should be called under lock for the workspace file.
   */
  private int trackParseUsage(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
    // A null response gets the id -1. Callers free a parse usage only when a response exists, so
    // -1 is never passed to freeParseUsage.
    if (response == null) return -1;
    assert wf.getUrl().contentEquals(response.getUrl());
    // Called under the workspace file lock, which is what makes this unsynchronized
    // read-modify-write of the user data safe among parse usages.
    UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, () -> new UsagesInfo());
    int ID = ++usages.nextID;
    usages.id2Stack.put(ID, debugTrackUsage(response));
    return ID;
  }

  private void freeParseUsage(@NotNull ClangParseResponse response, final int usageID) {
    // Takes the workspace lock for the response's url, the same lock used when tracking.
    // computeIfAbsent here tolerates a response that was never tracked.
    myWorkspace.modify(response.getUrl(), workspaceFile -> {
        UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, () -> new UsagesInfo());
        usages.id2Stack.remove(usageID);
        if (usages.id2Stack.isEmpty()) {
          debugFreeUsage(response);
          // cancelParse still checks that the parse is outdated, cancellable and unfinished, so
          // freeing the last user of the current parse keeps it alive for reuse.
          cancelParse(workspaceFile, response);
        }
    });
  }

  /**
   * Requests are not guarded by a workspace lock, so the request object's monitor serialises
   * tracking and freeing across threads.
   */
  private int trackRequestUsage(@NotNull ClangAbstractRequest<?, ?> request) {
    // The usages of a request are guarded by the request itself.
    synchronized (request) {
      UsagesInfo usages = computeIfAbsent(request, USAGES_MAP, () -> new UsagesInfo());
      int ID = ++usages.nextID;
      usages.id2Stack.put(ID, debugTrackUsage(request));
      return ID;
    }
  }

  private void freeRequestUsage(@NotNull ClangAbstractRequest<?, ?> request, int usageID) {
    // The usages of a request are guarded by the request itself.
    synchronized (request) {
      UsagesInfo usages = computeIfAbsent(request, USAGES_MAP, () -> new UsagesInfo());
      usages.id2Stack.remove(usageID);
      if (usages.id2Stack.isEmpty()) {
        debugFreeUsage(request);
        // An unfinished request with no remaining users is cancelled at the server; finished or
        // already cancelled requests are left as they are.
        cancelRequest(request);
      }
    }
  }

  @Nullable
  private Exception debugTrackUsage(@NotNull UserDataHolder usedObject) {
    // Capturing a stack trace for each usage is costly, so it happens only under the debug
    // registry flag; otherwise the usage map stores null.
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      myDebugUsagesSet.add(usedObject);
      return new Exception();
    }
    return null;
  }

  private void debugFreeUsage(@NotNull UserDataHolder usedObject) {
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      UsagesInfo usages = usedObject.getUserData(USAGES_MAP);
      // Called only when the map just became empty, so with the flag on this assertion checks that
      // the map was not refilled in between.
      assert usages != null && usages.id2Stack.isEmpty();
      myDebugUsagesSet.remove(usedObject);
    }
  }

  /**
   * Only the presence of the flag is checked, never its value.
   */
  private static boolean isCanceled(@NotNull UserDataHolder something) { return something.getUserData(CANCELED_FLAG) != null; }

  /**
   * For ids that ignore repeats, opening twice still counts 1. Other ids are summed, so two opens
   * give 2 and two closes are needed before the file closes.
   */
  private static void addOpenRequest(@NotNull LocalWorkspaceFile wf, @NotNull OpenRequestId id) {
    Map<OpenRequestId, Integer> openRequests = wf.getOrDefault(OPEN_REQUESTS);
    if (id.ignoreSame()) {
      openRequests.putIfAbsent(id, 1);
    }
    else {
      openRequests.merge(id, 1, Integer::sum);
    }
  }

  @Override
  public void notifyDocumentClosed(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    // Unacceptable urls are ignored entirely, which mirrors notifyDocumentOpened refusing them.
    String url = file.getUrl();
    if (!myContext.getUrlConverter().isAcceptable(url)) {
      return;
    }
    String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
    // The file and its companion macros file are locked together, so closing one and deleting the
    // other happen as one step.
    myWorkspace.modifyWithRead(Arrays.asList(new String[]{url, macrosUrl}), files -> {
      LocalWorkspaceFile workspaceFile = files.get(url);
      assert workspaceFile != null : "requested file must not be null!";
      LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
      assert macrosWorkspaceFile != null : "requested macros file must not be null!";

      // Checked after the lock is taken, since support for the file can change while waiting for
      // the lock.
      if (!isAcceptable(file)) {
        return;
      }
      if (!workspaceFile.isOpened()) {
        return;
      }
      // Only the closing of the last open request sends anything to the server; earlier closes
      // only decrement counts.
      if (removeOpenRequest(workspaceFile, openRequestId)) {
        boolean isSaved = !myIdeFacade.isModified(file);
        ClangFileFacade helper = myIdeFacade.getFileFacade(file);
        // A missing file facade sends empty content. The saved flag tells the server whether the
        // content matches the disk.
        String content = helper != null ? helper.getText().toString() : "";
        // The current preamble bounds are re-recorded as they are, just before the close version
        // is taken.
        workspaceFile.preambleChanged(workspaceFile.getPreambleBounds());
        int nextVersion = workspaceFile.nextClose();
        myRequestsPlanner.send(
            ClangCloseNotification.create(myContext, workspaceFile.getUrl(), nextVersion, content, isSaved));
        // Parses still pending for this file can no longer complete at the server, so they are
        // failed locally.
        workspaceFile.cancelPendingParses("File " + workspaceFile.getUrl() + " was closed at the server");
        // The macros file is deleted only if it has a non-negative version, meaning it was sent to
        // the server earlier.
        if (macrosWorkspaceFile.getVersion() >= 0) {
          myRequestsPlanner.send(
              new ClangDeleteNotification(myContext, macrosWorkspaceFile.getUrl(), macrosWorkspaceFile.nextDelete()));
        }
      }

    });
  }

  @NotNull
  private static CharSequence notNullize(@Nullable CharSequence seq) {
    return seq != null ? seq : "";
  }

  /**
   * The remapping function returns null when the count would fall to zero, which removes the key.
   * For example, a count of 2 becomes 1 and returns false, while a count of 1 is removed and
   * returns true if no other ids remain. Unknown ids return false and change nothing.
   */
  private static boolean removeOpenRequest(@NotNull LocalWorkspaceFile wf, @NotNull OpenRequestId id) {
    Map<OpenRequestId, Integer> openRequests = wf.get(OPEN_REQUESTS);
    if (openRequests.containsKey(id)) {
      openRequests.merge(id, -1, (oldV, newV) -> oldV + newV > 0 ? oldV + newV : null);
      return openRequests.isEmpty();
    }
    return false;
  }

  @Override
  public void notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event) {
    // Runs under the workspace lock with read access, so the version bump and the change
    // notification are sent in the same order as the edits.
    myWorkspace.modifyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) {
        return;
      }

      int editLine = event.getDocument().getLineNumber(event.getOffset());
      // The preamble is re-scanned only when the edit falls on or above its last line; edits
      // further down keep the recorded bounds.
      if (editLine <= wf.getPreambleBounds()) {
        wf.preambleChanged(ClangUtils.skipPreamble(event.getDocument()));
      }

      // Each change gets a new version, and parses stamped with an older version become stale for
      // getOrParse and cancellable by cancelParse.
      int nextVersion = wf.nextChange();
      DidChangeTextDocumentParams params = prepareChangeParams(event, file, nextVersion);
      boolean isSaved = !myIdeFacade.isModified(file);
      myRequestsPlanner.send(ClangChangeNotification.create(myContext, wf.getUrl(), nextVersion, params, isSaved));
    });
  }

  @Override
  public void notifyDocumentChanged(@NotNull String url, @NotNull String content) {
    myWorkspace.modifyWithRead(url, wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!myContext.getUrlConverter().isAcceptable(url)) {
        return;
      }

      wf.preambleChanged(ClangUtils.skipPreamble(content));

      int nextVersion = wf.nextChange();
      DidChangeTextDocumentParams params = new DidChangeTextDocumentParams(
          new VersionedTextDocumentIdentifier(myContext.getUrlConverter().toUriFromUrl(url), nextVersion),
          Collections.singletonList(new TextDocumentContentChangeEvent(content))
      );
      myRequestsPlanner.send(ClangChangeNotification.create(myContext, wf.getUrl(), nextVersion, params, false));
    });
  }

  @Override
  public void notifyFolderChanged(@NotNull String oldUrl, @NotNull String newUrl) {
    myRequestsPlanner.send(new ClangFolderChangeNotification(myContext, oldUrl, newUrl));
  }

  @NotNull
  private DidChangeTextDocumentParams prepareChangeParams(@NotNull DocumentEvent event, @NotNull VirtualFile file, int version) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Defaults to None when the server has not reported capabilities. The capability may be a bare
    // kind or an options object, and both forms are read.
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

    // Each branch sends whole text, never a ranged edit. Incremental takes it from the file facade
    // built on this document, while None and Full take it from the document itself.
    switch (syncKind) {
      case Incremental:
        changeEvent.setText(notNullize(myIdeFacade.getFileFacade(file, document).getText()).toString());
        break;
      case None:
      case Full:
        changeEvent.setText(document.getText());
        break;
    }

    VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
    docId.setUri(myContext.getUrlConverter().toUri(file));
    docId.setVersion(version);

    return new DidChangeTextDocumentParams(docId, Collections.singletonList(changeEvent));
  }

  @Override
  public void notifyReparseRequired(@NotNull VirtualFile file) {
    // Deferred reparse work must run outside the workspace lock, so it is executed in finally
    // after modifyWithRead returns, even when the url is rejected early.
    ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
    try {
      String url = file.getUrl();
      if (!myContext.getUrlConverter().isAcceptable(url)) {
        return;
      }
      myWorkspace.modifyWithRead(url, wf -> scheduleReparse(file, wf, null, deferrer, false));
    }
    finally {
      deferrer.runDeferred();
    }
  }

  @Nullable
  private ClangParseResponse scheduleReparse(@NotNull VirtualFile file,
                                             @NotNull LocalWorkspaceFile workspaceFile,
                                             @Nullable ParsingParamsTransformer transform,
                                             @NotNull ClangHeavyRequestBuilder deferrer,
                                             boolean prepareOnly) {
    // Each refusal is logged and returns null, and callers then treat the file as having no parse.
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

    // The previous response is read before nextParse replaces it, so it can be offered for
    // cancellation below.
    ClangParseResponse prevResponse = workspaceFile.getLastParseResponse();
    ClangParseResponse response = workspaceFile.nextParse(file, true);
    // The PSI and profile counters stamped here let getOrParse later find that the response
    // predates a PSI or profile change.
    response.putUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER, myIdeFacade.getPsiModificationCounter(myProject));
    response.putUserData(ClangParseResponse.PROFILE_MODIFICATION_COUNTER, myProfileModificationCounter.get());
    if (transform != null) {
      response.putUserData(ClangParseResponse.PARSING_PARAMS_TRANSFORM, transform);
    }

    // The old parse is cancelled only if it has no users. A parse a caller still reads is left to
    // finish and is cancelled when its last usage is freed.
    cancelParseGently(workspaceFile, prevResponse);

    ClangInteractionPromise promise = ClangReparseNotification.createPromise(deferrer, myContext, file, response, prepareOnly);
    // In prepare-only mode, the response is marked as fake and its answers are completed at once,
    // so nothing waits for diagnostics from a real parse.
    if (prepareOnly) {
      response.nextOpState(ClangParseResponse.OpState.Fake);
      ClangParseResponse.completeAnswers(response);
    }
    response.attachReparseNotification(promise);
    myRequestsPlanner.send(promise);
    addLoggingForParseNotification(response, promise);

    return response;
  }

  private boolean scheduleDuplicatedReparse(@NotNull ClangParseResponse response,
                                            @NotNull VirtualFile file,
                                            @NotNull ClangHeavyRequestBuilder deferrer) {
    // Tries to attach another reparse notification to a response whose first notification exists
    // but has not run. A null attachment list means the response refuses duplicates, and the
    // method returns false.
    final ClangInteractionPromise newReparsePromise = ClangReparseNotification.createPromise(deferrer, myContext, file, response, false);
    List<ClangInteractionPromise> attached = response.attachReparseNotification(newReparsePromise);
    if (attached != null) {
      myNumOfPendingDuplicatedReparseNotifications.incrementAndGet();
      assert !attached.isEmpty() : "First reparse notification must already be attached";
      // Runs before other deferred work. It blocks until every earlier notification settles, then
      // decides whether this duplicate is still needed.
      deferrer.laterFirst(() -> {
        myNumOfWaitingDefferedRequestBuilders.incrementAndGet();
        boolean needCancel = true;
        try {
          final CompletableFuture<Void> allPreviouslyAttachedAreReady = CompletableFuture.allOf(
            attached.stream().map(ClangInteractionPromise::getInteraction).toArray(CompletableFuture[]::new));
          CidrConcurrentUtilsKt.waitCancelAndWriteActionAware(allPreviouslyAttachedAreReady, "ClangHeavyRequestBuilder: prevReparseFailed");
          // An earlier notification that completed normally already parsed this version, so the
          // return leaves needCancel true and the duplicate is cancelled.
          for (ClangInteractionPromise promise : attached) {
            if (CidrConcurrentUtilsKt.isCompletedNormally(promise.getInteraction())) {
              // an earlier reparse already succeeded, so the duplicate is cancelled
              return;
            }
          }
          needCancel = false;
        }
        catch (ExecutionException ignored) {
        }
        finally {
          myNumOfWaitingDefferedRequestBuilders.decrementAndGet();
          // Cancellation also happens when waiting ended with an ExecutionException, since
          // needCancel is then still true.
          if (needCancel) {
            newReparsePromise.getInteraction().cancel(false);
          }
        }
      });

      // Sent immediately; the deferred check above may cancel its interaction before it does any
      // real work.
      myRequestsPlanner.send(newReparsePromise);
      newReparsePromise.getInteraction()
        .whenComplete((res, ex) -> myNumOfPendingDuplicatedReparseNotifications.decrementAndGet());
      addLoggingForParseNotification(response, newReparsePromise);
      return true;
    }
    return false;
  }

  @Override
  public void notifyDocumentSaved(@NotNull VirtualFile file) {
    myWorkspace.modifyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) {
        return;
      }
      // Only acceptable files send a save notification; unacceptable ones return without effect.
      myRequestsPlanner.send(new ClangSaveRequest(myContext, wf.getUrl()));
    });
  }

  @NotNull
  @Override
  public CompletableFuture<List<? extends ClangCommandLineArgument>> parseCommandLine(@NotNull List<String> switches,
                                                                                      @Nullable EnumSet<ClangOptionsFlags> flagsToInclude,
                                                                                      @Nullable EnumSet<ClangOptionsFlags> flagsToExclude,
                                                                                      @NotNull EnumSet<ClangVisibility> visibilityMask) {
    // Option flag sets are turned into bit fields, with null include or exclude sets becoming 0,
    // so the server gets plain integers.
    ClangCommandLine commandLine = new ClangCommandLine(
        switches,
        flagsEnumSetToBitField(flagsToInclude),
        flagsEnumSetToBitField(flagsToExclude),
        visibilityEnumSetToBitField(visibilityMask)
    );
    ClangParseCommandLineRequest request = new ClangParseCommandLineRequest(commandLine);
    myRequestsPlanner.sendImmediately(request);
    return request.getResponse();
  }

  /**
   * Each flag's value is ORed into the field; for example, flags with values 1 and 4 give 5, and
   * an empty set gives 0.
   */
  private static int flagsEnumSetToBitField(@Nullable EnumSet<ClangOptionsFlags> flags) {
    if (flags == null) {
      return 0;
    }
    int bitField = 0;
    for (ClangOptionsFlags flag : flags) {
      bitField |= flag.getValue();
    }
    return bitField;
  }

  private static int visibilityEnumSetToBitField(@NotNull EnumSet<ClangVisibility> flags) {
    int bitField = 0;
    for (ClangVisibility flag : flags) {
      bitField |= flag.getValue();
    }
    return bitField;
  }


  @Override
  public void notifyDocumentMoved(@NotNull VirtualFile newFile, @NotNull String oldUrl, @NotNull String newUrl) {
    // Must run on the event dispatch thread; the url pair is checked first, and a move to the same
    // url does nothing.
    ThreadingAssertions.assertEventDispatchThread();

    assert newUrl.contentEquals(newFile.getUrl());
    if (oldUrl.contentEquals(newUrl)) return;

    final String oldMacrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, oldUrl);
    // The old file, its macros file and the new file are locked together, so the server sees the
    // delete and open for one move in order.
    myWorkspace.modifyWithRead(Arrays.asList(oldUrl, newUrl, oldMacrosUrl), (mapOfFiles) -> {
      final LocalWorkspaceFile oldWf = mapOfFiles.get(oldUrl);
      final LocalWorkspaceFile oldMacrosWf = mapOfFiles.get(oldMacrosUrl);
      final LocalWorkspaceFile newWf = mapOfFiles.get(newUrl);

      ApplicationManager.getApplication().assertReadAccessAllowed();

      // The old file counts as known only if its version is positive, meaning something was sent
      // to the server for it.
      final boolean oldIsAcceptable = oldWf.getVersion() > 0;
      final boolean oldIsOpened = oldWf.isOpened();
      final boolean newIsAcceptable = isAcceptable(newFile);

      if (oldIsAcceptable && newIsAcceptable) {
        if (oldIsOpened) {
          // The open request counts move from the old file to the new one, so existing openers can
          // later close the new file and balance their counts.
          final Map<OpenRequestId, Integer> newOpenRequests = newWf.getOrDefault(OPEN_REQUESTS);
          final Map<OpenRequestId, Integer> oldOpenRequests = oldWf.getOrDefault(OPEN_REQUESTS);
          oldOpenRequests.forEach((id, counter) -> newOpenRequests.merge(id, counter, Integer::sum));
          oldOpenRequests.clear();

          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          oldWf.cancelPendingParses("File " + oldWf.getUrl() + " was deleted at the server");

          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldMacrosWf.getUrl(), oldMacrosWf.nextDelete()));

          // The old file and macros file are deleted and pending parses failed before the new file
          // is opened, so the server never holds both at once.
          myRequestsPlanner.send(ClangOpenNotification.create(myContext, newFile, newWf.nextOpen()));
        }
        else {
          // An unopened old file is deleted and the new file's current text is sent as a change,
          // without opening it.
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          sendContent(newWf, newFile);
        }
      }
      else if (oldIsAcceptable) {
        final Map<OpenRequestId, Integer> oldEditors = oldWf.getOrDefault(OPEN_REQUESTS);
        oldEditors.clear();
        myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldWf.getUrl(), oldWf.nextDelete()));
        oldWf.cancelPendingParses("File " + oldWf.getUrl() + " was deleted at the server");

        if(oldIsOpened) {
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldMacrosWf.getUrl(), oldMacrosWf.nextDelete()));
        }
      }
      else if (newIsAcceptable) {
        // A file newly moved into support is opened once for each open request the IDE reports.
        // Modified text is pushed only if none of those requests opened it.
        final List<OpenRequestId> openRequests = myIdeFacade.getOpenRequests(myProject, newFile);
        for (OpenRequestId openRequest : openRequests) {
          notifyDocumentOpened(newFile, openRequest);
        }
        if (!newWf.isOpened() && myIdeFacade.isModified(newFile)) {
          sendContent(newWf, newFile);
        }
      }
    });
  }

  // This function must be called with no write or read locks
  // and should not run from EDT (except in tests).
  @Override
  public void notifySetCDB(@NotNull Collection<VirtualFile> forFiles) {
    // Blocking waits for compilation commands happen below, so this must not run on the EDT or
    // under a read lock, except on the EDT in unit tests.
    Application app = ApplicationManager.getApplication();
    assert app.isUnitTestMode() && EDT.isCurrentThreadEdt() ||
           !app.isReadAccessAllowed() && !EDT.isCurrentThreadEdt() :
      "notifySetCDB() should be called either from background thread without read access, or from EDT in tests";

    List<ClionCompileCommandParams> commands = new ArrayList<>();
    List<String> macrosPaths = new ArrayList<>();
    List<String> macrosContents = new ArrayList<>();
    Cpp20ModulesContext cpp20ModulesContext = Cpp20ModulesContext.create(myContext);

    // A project-level user data value overrides the batch size of 2048.
    Integer userBatchSize = myContext.getProject().<Integer>getUserData(ClangDaemonContext.CDB_BATCH_SIZE);
    int batchSize = userBatchSize != null ? userBatchSize : 2048;
    int counter = 0;
    for (VirtualFile file : forFiles) {
      final ClangUrlConverter urlConv = myContext.getUrlConverter();
      String macrosPath = ClangRequestsHelper.getMacrosFilePath(myContext, file.getUrl()).getPath();
      ClangdCompilationCommand command;

      // Waits for each file's compilation command in turn. A failed lookup is logged and skips
      // that file instead of aborting the whole database.
      try {
        command = CidrConcurrentUtilsKt.waitCancelAware(
          myIdeFacade.getCompilationCommandAsync(urlConv, myProject, file, macrosPath, cpp20ModulesContext),
          "compilation command");
      } catch (ExecutionException ex) {
        ClangUtils.LOG.error(ex);
        command = null;
      }

      if ((command != null)) {
        // A batch is sent just before adding a file whose counter is a multiple of the batch size,
        // once commands exist. With a batch size of 2048, file 0 starts the batch and file 2048
        // sends files 0 through 2047 first.
        if (counter++ % batchSize == 0 && !commands.isEmpty()) {
          ClionSetCDBParams batch = new ClionSetCDBParams(new ArrayList<>(commands), new ArrayList<>(macrosPaths),
                                                          new ArrayList<>(macrosContents), false);

          myRequestsPlanner.sendImmediately(new ClangSetCDBNotification(batch));
          commands.clear();
          macrosPaths.clear();
          macrosContents.clear();
        }

        commands.add(command.ccParams);
        macrosPaths.add(macrosPath);
        macrosContents.add(command.ppDefines);
      }
    }

    // sending the last batch
    ClionSetCDBParams lastBatch = new ClionSetCDBParams(commands, macrosPaths, macrosContents, true);
    // The last batch is sent even when empty, and its true flag marks the end of the database
    // update.
    myRequestsPlanner.sendImmediately(new ClangSetCDBNotification(lastBatch));

  }

  @NotNull
  private TextDocumentIdentifier convertPathToDoc(@NotNull String path) {
    return new TextDocumentIdentifier(myContext.getUrlConverter().toUri(new File(path), false));
  }

  @Override
  public void notifyLoadIndex(@NotNull List<String> deletedPaths, @NotNull String symbolsDirPath) {
    // Each deleted path and the symbols directory are turned into document identifiers through the
    // url converter.
    List<TextDocumentIdentifier> deletedPathsDocs = ContainerUtil.map(deletedPaths, deletedPath -> convertPathToDoc((String) deletedPath));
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

  @Override
  public void notifyModuleMappingChanged(@NotNull List<String> moduleNames,
                                         @NotNull List<ClionCompileCommandParams> moduleCompileCommands,
                                         @NotNull List<String> modulePPDefines) {
    final CLionModuleMappingParams mapping = new CLionModuleMappingParams(moduleNames, moduleCompileCommands, modulePPDefines);

    // When the interaction is skipped, the remote workspace still records the mapping, so later
    // requests use the new module mapping even though the server was not told.
    myRequestsPlanner.sendImmediately(
      ClangInteraction
        .newInteraction("ModuleMappingsChanged")
        .action((BiConsumer<ClangServer, ClangRemoteWorkspace>)(server, ws) -> {
          server.clionModuleMappingsChanged(mapping);

          ws.setCpp20ModuleMapping(mapping);
        })
        .onSkipped((Consumer)ws -> {
          ((ClangRemoteWorkspace)ws).setCpp20ModuleMapping(mapping);
        })
        .create());
  }

  @Nullable
  public Endpoint remoteEndpoint() {
    return myRequestsPlanner.getServerAccessor().getRemoteEndpoint();
  }

  public @Nullable ServerConnection serverConnection() {
    return myRequestsPlanner.getServerAccessor().getServerConnection();
  }

  @Override
  public @NotNull CompletableFuture<Boolean> startUpServer() {

    // An already active connection answers true at once. Otherwise an interaction that requires
    // recovery starts the server and answers true when it runs, or false if it is rejected or
    // skipped.
    CompletableFuture<Boolean> result = new CompletableFuture<>();
    ServerConnection connection = myRequestsPlanner.getServerAccessor().getServerConnection();

    if (connection != null && connection.isActive()) {
      result.complete(true);
    }
    else {
      myRequestsPlanner.sendImmediately(
        ClangInteraction
          .newInteraction("startUpServer")
          .requiresRecover()
          .action(server -> result.complete(true))
          .onRejected(() -> result.complete(false))
          .onSkipped(() -> result.complete(false))
          .create());
    }

    return result;
  }

  @Override
  public @NotNull ClangStopData shutDownServer() {
    return myRequestsPlanner.getServerAccessor().shutDown();
  }

  @Override
  public boolean isFileBanned(@NotNull String url) {
    return !ClangRequestsHelper.isAllowedByGuard(myContext, url);
  }

  @Override
  public void printServerState() {
    // Blocks inside the interaction until the server state arrives; it is only written to the
    // debug log, and only when a response came back.
    myRequestsPlanner.sendImmediately(
      ClangInteraction
        .newInteraction("DumpServerState")
        .action((ClangServer server) -> {
          ClionServerDumpStateResponse response = CidrConcurrentUtilsKt.waitCancelAwareAndGet(server.clionServerState(), "CLion server state");

          if (response != null) {
            LOG.debug("CLion Server state = [" + response.clionServerState + "]");
          }
        })
        .requiresRecover()
        .create());
  }

  @Override
  public String debugDumpUsages(@NotNull String url) {
    // Without the debug flag no usages are recorded, so a hint is returned instead of an empty
    // dump.
    if (!Registry.is("clion.clang.clangd.debug.cancellation")) {
      return "Did you forget to turn on 'clion.clang.clangd.debug.cancellation'?\n";
    }
    BiConsumer<StringBuilder, UserDataHolder> usagesDumper = (@NotNull StringBuilder builder, @NotNull UserDataHolder usedObject) -> {
      final UsagesInfo usages = usedObject.<UsagesInfo>getUserData(USAGES_MAP);
      builder.append("usage counter = ").append(usages != null ? usages.id2Stack.size() : 0).append("\n");
      if (usages != null && !usages.id2Stack.isEmpty()) {
        usages.id2Stack.values().forEach((Exception ex) -> {
          builder.append("=== Usage:");
          if (ex != null) {
            StackTraceElement[] stackTrace = ex.getStackTrace();
            // At most 20 frames of each recorded stack are printed, to keep the dump readable.
            for (int i = 0; i < Math.min(stackTrace.length, 20); i++) {
              StackTraceElement elem = stackTrace[i];
              builder.append("  ").append(elem.toString()).append("\n");
            }
          }
          else {
            builder.append(" stack trace is not available. Did you forget to turn on 'clion.clang.clangd.debug.cancellation'?\n");
          }
        });
      }
    };
    StringBuilder sb = new StringBuilder();
    Set<UserDataHolder> copyOfUsagesSet = Collections.newSetFromMap(new IdentityHashMap<UserDataHolder, Boolean>());
    // The synchronized set must be copied under its own monitor; iterating it directly could race
    // with tracking on other threads.
    synchronized (myDebugUsagesSet) {
      copyOfUsagesSet.addAll(myDebugUsagesSet);
    }
    for (UserDataHolder holder : copyOfUsagesSet) {
      if (holder instanceof ClangParseResponse) {
        ClangParseResponse response = (ClangParseResponse)holder;
        // Parse responses are read under their workspace lock and requests under their own
        // monitor, matching the locks used when their usages change.
        myWorkspace.modify(response.getUrl(), wf -> {
          sb.append("Parse ").append(response.getVersion()).append(": ").append(isCanceled(response) ? "canceled" : "not canceled")
            .append(", ").append(response.isCancellable() ? "cancellable" : "not cancellable")
            .append(", ").append(ClangParseResponse.areAnswersCompleted(response) ? "completed" : "not completed").append(", ");
          usagesDumper.accept(sb, response);
        });
      }
      else if(holder instanceof ClangAbstractRequest<?, ?>) {
        ClangAbstractRequest<?, ?> request = (ClangAbstractRequest<?, ?>)holder;
        synchronized (request) {
          sb.append(request.getClass().getSimpleName()).append(": ").append(isCanceled(request) ? "canceled" : "not canceled")
            .append(", ").append(request.getResponse().isDone() ? "completed" : "not completed").append(", ");
          usagesDumper.accept(sb, request);
        }
      }
    }
    return sb.toString();
  }

  @Override
  public @NotNull CompletableFuture<ClangMemoryUsageInfo> getMemoryStat() {

    CompletableFuture<ClangMemoryUsageInfo> answer = new CompletableFuture<>();

    // The memory statistics call result is passed straight to the answer. Skipped or rejected
    // interactions complete it with null.
    myRequestsPlanner.sendImmediately(
      ClangInteraction
        .newInteraction("DumpMemoryStat")
        .action(server -> answer.complete(server.clionMemStat()))
        .onSkipped(() -> answer.complete(null))
        .onRejected(() -> answer.complete(null))
        .create());

    return answer;
  }

  @Override
  public void debugCrashServer() {
    myRequestsPlanner.sendImmediately(
      ClangInteraction
        .newInteraction("CrashServer")
        .action(ClangServer::clionServerCrash)
        .create());
  }

  @Override
  public void waitUntilTasksFinished() {
    // Waiting is skipped once the context is stopped, so a stopped service never blocks here.
    if (isActive()) {
      myRequestsPlanner.waitUntilTasksFinished();
    }
  }

  @Override
  public int getServerPid() {
    return ClangLanguageServiceUtils.getServerPid(serverConnection());
  }

  @Override
  public @NonNls @NotNull String getNativeStacktrace() {
    return ClangLanguageServiceUtils.getNativeStacktrace(serverConnection());
  }

  private <T> @NotNull CompletableFuture<T> ifOpened(
    @NotNull VirtualFile file,
    @NotNull Function<LocalWorkspaceFile, CompletableFuture<T>> consumer) {

    // Closed files get a completed null future, and the consumer is not called.
    CompletableFuture<T> future = myWorkspace.applyWithRead(file.getUrl(), wf -> {
      if (!wf.isOpened()) {
        return CompletableFuture.completedFuture(null);
      }
      else {
        return consumer.apply(wf);
      }
    });

    return future;
  }




  private static void addLoggingForParseNotification(@NotNull ClangParseResponse response,
                                                     @NotNull ClangInteractionPromise parsePromise) {
    // Logging happens only at warn level or above. The completion callback labels the end as
    // cancelled, failed or completed, and attaches the exception only to real failures.
    if (ClangDebugLevel.isWarnOrMore()) {
      final String duplicated = response.isFirstReparseNotification(parsePromise) ? "" : "duplicated ";
      LOG.warn("Scheduled " + duplicated + "reparse notification for file " + response.getUrl() + " of version " + response.getVersion());

      parsePromise.getInteraction().whenComplete((res, ex) -> {
        final boolean isCanceled = CidrConcurrentUtilsKt.isCompletedByCancel(parsePromise.getInteraction());

        final String op = isCanceled ? "Cancelled " : (ex != null) ? "Failed " : "Completed ";

        final String message = op + duplicated + "reparse notification for file " + response.getUrl() + " of version " + response.getVersion();

        if (ex != null && !isCanceled) {
          LOG.warn(message, ex);
        }
        else {
          LOG.warn(message);
        }
      });
    }
  }

	private static void setCanceled(@NotNull UserDataHolder something) {
		if (something == null) {
			$$$reportNull$$$0(93);
		}

		// Callers set this right after sending the cancel, so repeated cancellation attempts see
		// the flag and send nothing.
		something.putUserData(CANCELED_FLAG, true);
	}

	// Cancels the parse only when nothing uses its response any more.
	private void cancelParseGently(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
		if (wf == null) {
			$$$reportNull$$$0(94);
		}

		// A null previous response does nothing. A response with users is left alone and is
		// cancelled later through freeParseUsage.
		if (response != null) {
			ClangdLanguageService.UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, () -> {
				return new ClangdLanguageService.UsagesInfo();
			});

			if (usages.id2Stack.isEmpty()) {
				cancelParse(wf, response);
			}

		}
	}

	private void cancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
		if (wf == null) {
			$$$reportNull$$$0(95);
		}

		if (response == null) {
			$$$reportNull$$$0(96);
		}

		// All three conditions must hold: the parse can be cancelled, the workspace has moved to a
		// newer version, and the answers are still pending. A current or finished parse is never
		// cancelled here.
		if (response.isCancellable() && wf.getVersion() > response.getVersion() && !ClangParseResponse.areAnswersCompleted(response)) {
			this.sendCancelParse("cancelParse", response);
		}

	}

	private void cancelRequest(@NotNull ClangAbstractRequest<?, ?> request) {
		if (request == null) {
			$$$reportNull$$$0(97);
		}

		// Cancels at most once, and only while the response is pending; the cancel message goes
		// out immediately, bypassing normal planning.
		if (!isCanceled(request)) {
			if (!request.getResponse().isDone()) {
				this.myRequestsPlanner.sendImmediately(request.cancel());
				setCanceled(request);
			}

		}
	}

	private void sendCancelParse(@NotNull String reason, @NotNull ClangParseResponse response) {
		if (reason == null) {
			$$$reportNull$$$0(98);
		}

		if (response == null) {
			$$$reportNull$$$0(99);
		}

		// Marking failed and completing answers exceptionally with the reason makes local waiters
		// fail fast instead of waiting for a server reply to the cancel.
		if (!isCanceled(response)) {
			this.myRequestsPlanner.send(new ClangCancelParseNotification(this.myContext, response));
			setCanceled(response);
			response.nextOpState(ClangParseResponse.OpState.Failed);
			ClangParseResponse.completeAnswersExceptionally(response, new ClangdCanceledException(reason));
		}

	}

	@NotNull
	private static <T> T computeIfAbsent(@NotNull UserDataHolder holder, @NotNull Key<T> key, @NotNull Producer<? extends T> producer) {
		T data;
		if (holder == null) {
			$$$reportNull$$$0(100);
		}

		if (key == null) {
			$$$reportNull$$$0(101);
		}

		if (producer == null) {
			$$$reportNull$$$0(102);
		}

		// Not atomic by itself. Callers hold the workspace lock for parse responses or the
		// request's monitor for requests, so concurrent callers see one shared value.
		data = holder.getUserData(key);
		if (data == null) {
			data = producer.produce();

			assert data != null;

			holder.putUserData(key, data);
		}

		Object value = data;
		if (value == null) {
			$$$reportNull$$$0(103);
		}

		return (T) value;
	}

	@Override
	@NotNull
	public String getClangdModulesPath() {
		String clangdModulesPath = this.myContext.getClangdModulesPath();
		if (clangdModulesPath == null) {
			$$$reportNull$$$0(104);
		}

		return clangdModulesPath;
	}

	@Override
	@NotNull
	public String getCpp20ModulesPath() {
		String cpp20ModulesPath = this.myContext.getCpp20ModulesPath();
		if (cpp20ModulesPath == null) {
			$$$reportNull$$$0(105);
		}

		return cpp20ModulesPath;
	}

	@Override
	public boolean isIndexer() {
		return this.myContext.isIndexer();
	}

	@Override
	@NotNull
	public CompletableFuture<ClangPreprocessedReport> generatePreprocessedReport(@NotNull List<String> urls, boolean allowOpeningFiles) {
		if (urls == null) {
			$$$reportNull$$$0(106);
		}

		// Each url adds one future to the list, except urls skipped because no file was found
		// while opening was allowed. The combined future completes only after all of them settle.
		final CompletableFuture<ClangPreprocessedReport> result = new CompletableFuture();
		final List<CompletableFuture<ClangPreprocessedReport.PreprocessedFile>> crashReportFutures = new ArrayList();
		// Reads module map contents from the remote workspace when the url is processed. The
		// interaction itself reads reparse params and macros when it runs, so they reflect the
		// server-side state.
		java.util.function.Consumer<String> processUrl = targetUrl -> {
			final CompletableFuture<ClangPreprocessedReport.PreprocessedFile> crashReportFuture = new CompletableFuture();
			crashReportFutures.add(crashReportFuture);
			ClangRemoteWorkspace ws = this.getContext().getRemoteWorkspace();
			String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(this.myContext, targetUrl);
			final String cpp20ModuleMapUrl = VirtualFileManager.constructUrl("file", this.getContext().getCpp20ModuleMapPath());
			final String stdModuleMapUrl = VirtualFileManager.constructUrl("file", this.getContext().getModuleMapPath());
			final String cpp20ModuleMap = StringUtil.notNullize(ws.getContent(cpp20ModuleMapUrl));
			final String stdModuleMap = StringUtil.notNullize(ws.getContent(stdModuleMapUrl));
			// Preprocesses with the stored compilation command and builds a report entry from
			// either the output or the failure, so a preprocessing error still yields an entry.
			ClangInteraction preprocessRequest = ClangInteraction.newInteraction("CrashReport").action((BiConsumer<ClangServer, ClangRemoteWorkspace>) (server, _ws) -> {
				ClionReparseTextDocumentParams cc = _ws.getReparseParams(targetUrl);
				String macros = StringUtil.notNullize(_ws.getContent(macrosUrl));
				ClangParseResponse lastParseResponse = this.myContext.getLocalWorkspace().apply(targetUrl, (wf) -> {
					return wf.getLastParseResponse();
				});
				ClangUtils.tie(crashReportFuture,
						server.clionPreprocessFile(new CLionClangPreprocessParams(cc.getCompilationCommand(), null, null, null, null))
								.thenApply((res) -> createPreprocessedFile(this.myContext.getUrlConverter().fromUrl(targetUrl), cc, macros, cpp20ModuleMap, stdModuleMap, lastParseResponse, res, (Throwable) null))
								.exceptionally((ex) -> createPreprocessedFile(this.myContext.getUrlConverter().fromUrl(targetUrl), cc, macros, cpp20ModuleMap, stdModuleMap, lastParseResponse, (CLionClangPreprocessResult) null, ex)));
			}).requiresRecover().onSkipped((Runnable) () -> {
				// Skipped or rejected interactions complete with null, which the final step treats
				// as no entry.
				crashReportFuture.complete(null);
			}).onRejected(() -> {
				crashReportFuture.complete(null);
			}).create();
			// The declared property accesses let the planner order this interaction against others
			// touching the same macros content and the target's content and AST.
			ClangInteractionPromise preprocessPromise = new ClangInteractionPromiseImpl.Builder<>(preprocessRequest)
					.addReadAccessedProperties(macrosUrl, ClangProperty.Content)
					.addWriteAccessedProperties(macrosUrl, ClangProperty.Content)
					.addReadAccessedProperties(targetUrl, ClangProperty.Content)
					.addReadAccessedProperties(targetUrl, ClangProperty.Ast).create();
			// With stored reparse params, the server already knows how to compile the file, so the
			// interaction is sent directly.
			if (ws.getReparseParams(targetUrl) != null) {
				this.myRequestsPlanner.send(preprocessPromise);
			} else if (allowOpeningFiles) {
				ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
				this.myContext.getLocalWorkspace().modifyWithRead(targetUrl, (wf) -> {
					VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(targetUrl);
					if (file != null) {
						// A prepare-only reparse registers the compile parameters without waiting
						// for a real parse, then the preprocessing interaction follows it.
						this.scheduleReparse(file, wf, null, deferrer, true);
						this.myRequestsPlanner.send(preprocessPromise);
					} else {
						crashReportFuture.complete(null);
					}

				});
				deferrer.runDeferred();
			} else {
				// Here the future is completed with null, so this url adds nothing to the combined
				// result.
				LOG.warn("Failed to get compilation command for previously parsed file " + targetUrl);
				crashReportFuture.complete(null);
			}

		};

		// When opening is allowed, each file is opened just for the duration of processing and
		// closed in finally. Urls with no virtual file are skipped entirely.
		for (String url : urls) {
			if (allowOpeningFiles) {
				VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(url);
				if (file != null) {
					SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(this.getClass(), "generatePreprocessedReport for " + file.getPath() + "[" + System.identityHashCode(processUrl) + "]");

					try {
						this.notifyDocumentOpened(file, openRequestId);
						processUrl.accept(url);
					} finally {
						this.notifyDocumentClosed(file, openRequestId);
					}
				}
			} else {
				processUrl.accept(url);
			}
		}

		// A failure of any future gives a null report. Otherwise only non-null entries are kept,
		// so an empty list is a valid report.
		CompletableFuture.allOf((CompletableFuture[]) crashReportFutures.toArray(new CompletableFuture[0])).whenComplete((res, ex) -> {
			if (ex != null) {
				LOG.warn("Failed to generate crash reports!", ex);
				result.complete(null);
			} else {
				try {
					List<ClangPreprocessedReport.PreprocessedFile> crashReports = new ArrayList();

					for (CompletableFuture<ClangPreprocessedReport.PreprocessedFile> reportFuture : crashReportFutures) {

						assert reportFuture.isDone();

						// All futures are done at this point, so get does not block.
						ClangPreprocessedReport.PreprocessedFile file = reportFuture.get();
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
		if (result == null) {
			$$$reportNull$$$0(107);
		}

		return result;
	}

	private static ClangPreprocessedReport.@Nullable PreprocessedFile createPreprocessedFile(@NotNull String path, @NotNull ClionReparseTextDocumentParams cc, @NotNull String macros, @NotNull String cpp20ModuleMap, @NotNull String stdModuleMap, @Nullable ClangParseResponse lastParseReponse, @Nullable CLionClangPreprocessResult ppRes, @Nullable Throwable ex) {
		if (path == null) {
			$$$reportNull$$$0(108);
		}

		if (cc == null) {
			$$$reportNull$$$0(109);
		}

		if (macros == null) {
			$$$reportNull$$$0(110);
		}

		if (cpp20ModuleMap == null) {
			$$$reportNull$$$0(111);
		}

		if (stdModuleMap == null) {
			$$$reportNull$$$0(112);
		}

		// Null is returned only when there is neither a preprocessing result nor an error.
		// Otherwise the entry holds the output or the error text, plus the compile settings.
		if (ppRes == null && ex == null) {
			return null;
		} else {
			String lastDiags = null;
			if (lastParseReponse != null) {
				// Diagnostics of the last parse are included only if they completed normally; each
				// is rendered with toString on its own line.
				Supplier<List<ClangDiagnostic>> lastDiagsSupplier = CidrConcurrentUtilsKt.getIfCompletedNormally(lastParseReponse.getDiagnostics());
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
			if (cc.getClangTidyOptions() != null) {
				clangTidyConfig = StringUtil.notNullize(cc.getClangTidyOptions().getConfig());
				clionClangTidyConfig = StringUtil.notNullize(cc.getClangTidyOptions().getClionConfig());
			}

			String clazyConfig = "";
			if (cc.getClazyOptions() != null) {
				clazyConfig = StringUtil.notNullize(cc.getClazyOptions().getConfig());
			}

			// A missing unused-includes mode is reported as Off, and missing tidy or clazy configs
			// as empty strings.
			UnusedIncludesInspectionMode uiMode = cc.getUnusedIncludesInspectionMode() != null ? cc.getUnusedIncludesInspectionMode() : UnusedIncludesInspectionMode.Off;
			String diags = ex != null ? ExceptionUtil.getThrowableText(ex) : "";
			String ppBody = ppRes != null ? ppRes.getOutput() : "";
			return new ClangPreprocessedReport.PreprocessedFile(path, lastDiags, cc.getCompilationCommand().getCommandLine(), clangTidyConfig, clionClangTidyConfig, clazyConfig, cc.getDFAOptions(), uiMode, diags, ppBody, macros, cpp20ModuleMap, stdModuleMap);
		}
	}

	@Override
	@NotNull
	public String printStats(@NotNull String linePrefix) {
		if (linePrefix == null) {
			$$$reportNull$$$0(113);
		}

		// Combines workspace stats, both counters of this service and the crash handler's stats,
		// each line starting with the given prefix.
		String s = this.myContext.getLocalWorkspace().printStats(linePrefix) + linePrefix + "Num of pending duplicated reparse notifications = " + this.myNumOfPendingDuplicatedReparseNotifications.get() + "\n" + linePrefix + "Num of waiting deferred builders = " + this.myNumOfWaitingDefferedRequestBuilders.get() + "\n" + this.myContext.getCrashHandler().printStats(linePrefix + "Blacklist: ");
		if (s == null) {
			$$$reportNull$$$0(114);
		}

		return s;
	}

	@Override
	@NotNull
	public ClangStopData stop() {
		// Stats are logged before disposal, since disposing the context disconnects the listeners;
		// the planner is stopped last and its stop data returned.
		ClangUtils.warnClangd(LOG, this.printStats("  "));
		Disposer.dispose(this.myContext);
		ClangStopData data = this.myRequestsPlanner.stop();
		if (data == null) {
			$$$reportNull$$$0(115);
		}

		return data;
	}

	@Override
	public int getVersion(@NotNull VirtualFile file) {
		if (file == null) {
			$$$reportNull$$$0(116);
		}

		// Reads the workspace version, the same number that parses are compared against to decide
		// staleness.
		return (Integer) this.myWorkspace.apply(file.getUrl(), (wf) -> {
			return wf.getVersion();
		});
	}

	@Override
	@TestOnly
	@NotNull
	public CompletableFuture<ClionPublishDiagnosticsParams> checkPreprocessedCase(@NotNull File crashCase, @NotNull FullCompilationInfo ccInfo) {
		if (crashCase == null) {
			$$$reportNull$$$0(117);
		}

		if (ccInfo == null) {
			$$$reportNull$$$0(118);
		}

		ClangUrlConverter conv = this.myContext.getUrlConverter();
		String crashCaseUri = conv.toUri(crashCase, false);
		// Builds reparse params for the crash case file at version 1 from the given compilation
		// info, with diagnostics requested.
		CLionCheckPreprocessedCaseParams params = new CLionCheckPreprocessedCaseParams(crashCaseUri, new ClionReparseTextDocumentParams(new VersionedTextDocumentIdentifier(crashCaseUri, 1), new ClionCompileCommandParams(conv.toUri(new File(ccInfo.targetFile), false), conv.toUri(new File(ccInfo.entryFile), false), (new File(ccInfo.entryFile)).getParent(), ccInfo.compilationCommand, "/dev/null", ccInfo.usePredefines), new ClionClangTidyConfigParams(ccInfo.ourClangTidyConfig, ccInfo.clangTidyConfig, false), ccInfo.unusedMode, new CLionClazyConfigParams(ccInfo.clazyConfig), ClionWantDiagnostics.Yes, ccInfo.dfaOptions, 0));
		CompletableFuture<ClionPublishDiagnosticsParams> result = new CompletableFuture();
		// Rejected or skipped interactions complete the result with null so the caller is not left
		// waiting.
		this.myRequestsPlanner.getServerAccessor().post(ClangInteraction.newInteraction("checkPreprocessedCase").requiresRecover().action((Consumer) server -> _lambda$checkPreprocessedCase$59(result, params, (ClangServer) server)).onRejected(() -> {
			result.complete(null);
		}).onSkipped((Runnable) () -> {
			result.complete(null);
		}).create());
		if (result == null) {
			$$$reportNull$$$0(119);
		}

		return result;
	}

	@Override
	@TestOnly
	public boolean hadCrashes() {
		return this.myContext.getCrashHandler().hadCrashes();
	}

	@Override
	@Nullable
	public ClangdFatalError getFatalError() {
		return this.myRequestsPlanner.getServerAccessor().getFatalError();
	}

	@Override
	public boolean notifyDocumentOpened(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
		if (file == null) {
			$$$reportNull$$$0(120);
		}

		if (openRequestId == null) {
			$$$reportNull$$$0(121);
		}

		// Returns false only for unacceptable files. Acceptable files are counted as opened by
		// this id, even when another id had already opened them.
		return (Boolean) this.myWorkspace.applyWithRead(file.getUrl(), (wf) -> {
			ApplicationManager.getApplication().assertReadAccessAllowed();
			if (!this.isAcceptable(file)) {
				return false;
			} else {
				addOpenRequest(wf, openRequestId);
				// Only the first opener sends the open notification; later ones only add to the
				// count.
				if (!wf.isOpened()) {
					Document document = this.myContext.getIdeFacade().getDocument(file);
					// The preamble bounds are recorded before the open version is taken, so later
					// edits can be checked against them.
					wf.preambleChanged(ClangUtils.skipPreamble(document));
					int nextVersion = wf.nextOpen();
					this.myRequestsPlanner.send(ClangOpenNotification.create(this.myContext, file, nextVersion));
				}

				return true;
			}
		});
	}

    @Nullable
    private ClangParseResponse getOrParse(@NotNull VirtualFile file,
                                          @NotNull LocalWorkspaceFile workspaceFile,
                                          @Nullable ParsingParamsTransformer transformer,
                                          @Nullable ClangHeavyRequestBuilder deferredRequests) {
        // Returns the last parse if it is still usable, otherwise null. With a deferrer it also
        // schedules a new parse. Without one, it never starts a parse.
        if (!workspaceFile.isOpened()) return null;
        ClangParseResponse reparsedFile = workspaceFile.getLastParseResponse();

        // drop the last response if it is outdated or was produced with transformed parsing params
        if (reparsedFile != null) {
            // A caller-supplied transform always forces a new parse, and a response made with a
            // transform is never reused for plain callers.
            if (transformer != null) {
                reparsedFile = null;
            }
            else if (reparsedFile.getUserData(ClangParseResponse.PARSING_PARAMS_TRANSFORM) != null) {
                reparsedFile = null;
            }
            else if (reparsedFile.getVersion() < workspaceFile.getVersion()) {
                reparsedFile = null;
            }
            else if (isCanceled(reparsedFile)) {
                reparsedFile = null;
            }
            else if (!reparsedFile.getOpState().isValid()) {
                // only valid responses are suitable
                reparsedFile = null;
            }
            else {
                // A response is stale if PSI changed after it was scheduled. Both counters must be
                // present for this check to drop it.
                final Long lastReparsedAtCounter = reparsedFile.getUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER);
                final Long currentCounter = myIdeFacade.getPsiModificationCounter(myProject);

                if (currentCounter != null && lastReparsedAtCounter != null && currentCounter > lastReparsedAtCounter) {
                    reparsedFile = null;
                }
                else {
                    // check whether the profile has been modified since the last reparse
                    final Long lastReparsedProfileCounter = reparsedFile.getUserData(ClangParseResponse.PROFILE_MODIFICATION_COUNTER);
                    final long curProfileModCounter = myProfileModificationCounter.get();

                    // Same check for inspection profile changes, using the counter that the
                    // profile listener bumps.
                    if (lastReparsedProfileCounter != null && curProfileModCounter > lastReparsedProfileCounter) {
                        reparsedFile = null;
                    }
                }
            }
        }

        if (deferredRequests != null) {
            // A valid response whose first notification has not run yet gets a duplicate
            // notification. If that is refused, queued deferred work is cleared and a fresh
            // reparse is scheduled instead.
            if (reparsedFile != null
                    && reparsedFile.getOpState() == ClangParseResponse.OpState.None
                    && !scheduleDuplicatedReparse(reparsedFile, file, deferredRequests)) {
                deferredRequests.clear();
                reparsedFile = null;
            }
            // Reached when nothing reusable was found; scheduleReparse may still return null for
            // disposed projects, unacceptable files or closed files.
            if (reparsedFile == null) {
                reparsedFile = scheduleReparse(file, workspaceFile, transformer, deferredRequests, false);
            }
        }

        return reparsedFile;
    }

    @Nullable
    private ClangGotoDefinitionRequest sendGotoDefinition(@NotNull LocalWorkspaceFile wf,
                                                          @NotNull ClangParseResponse reparse,
                                                          @NotNull VirtualFile file, int offset) {
        // The cache key uses the parse's version, so a request is reused only for the same
        // snapshot and offset.
        ApplicationManager.getApplication().assertReadAccessAllowed();

        GotoDefinitionKey requestCacheKey = new GotoDefinitionKey(reparse, offset);
        ClangGotoDefinitionRequest cachedAnswer = myGotoDefinitionCache.getIfPresent(requestCacheKey);
        // A pending cached request is reused as is. A finished one is reused only if it produced a
        // non-empty symbol list, so empty or failed answers trigger a new request.
        if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
            if (!cachedAnswer.getResponse().isDone()) {
                return cachedAnswer;
            }
            if (!cachedAnswer.getResponse().isCompletedExceptionally()) {
                try {
                    List<ClangSym> answer = cachedAnswer.getResponse().get();
                    if (answer != null && !answer.isEmpty()) {
                        return cachedAnswer;
                    }
                }
                catch (Throwable ignore) {

                }
            }
        }

        // A null here means the offset could not be located, and no request is sent.
        final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
        if (paramsAndRange == null) return null;

        final ClangGotoDefinitionRequest gotoRequest = new ClangGotoDefinitionRequest(myContext, wf, paramsAndRange.first);
        myRequestsPlanner.send(gotoRequest);

        // Caching is skipped unless the parse answers are complete. With an identifier range, the
        // request is cached for every offset of the identifier.
        cacheGotoRequest(myGotoDefinitionCache, requestCacheKey, gotoRequest, reparse, paramsAndRange.second);

        return gotoRequest;
    }

    @Nullable
    private ClangGotoTypeDeclarationRequest sendGotoTypeDeclaration(@NotNull LocalWorkspaceFile wf,
                                                          @NotNull ClangParseResponse reparse,
                                                          @NotNull VirtualFile file, int offset) {
        ApplicationManager.getApplication().assertReadAccessAllowed();

        GotoDefinitionKey requestCacheKey = new GotoDefinitionKey(reparse, offset);
        ClangGotoTypeDeclarationRequest cachedAnswer = myGotoTypeDeclarationCache.getIfPresent(requestCacheKey);
        // Unlike go-to-definition, any non-cancelled cached request is reused, including finished
        // ones with empty or failed answers.
        if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
            return cachedAnswer;
        }

        final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
        if (paramsAndRange == null) return null;

        final ClangGotoTypeDeclarationRequest gotoRequest = new ClangGotoTypeDeclarationRequest(myContext, wf, paramsAndRange.first);
        myRequestsPlanner.send(gotoRequest);

        cacheGotoRequest(myGotoTypeDeclarationCache, requestCacheKey, gotoRequest, reparse, paramsAndRange.second);

        return gotoRequest;
    }

    @Nullable
    private ClangClionHoverInfoRequest sendClionHoverInfo(@NotNull LocalWorkspaceFile wf,
                                                          @NotNull VirtualFile file, int offset) {
        ApplicationManager.getApplication().assertReadAccessAllowed();

        // The key has no file version. Correctness relies on the content-dependent cache being
        // cleared on each PSI change.
        HoverInfoKey hoverInfoKey = new HoverInfoKey(file.getUrl(), offset);

        ClangClionHoverInfoRequest cachedAnswer = myContentDependentCache.getHoverInfoCache().get(hoverInfoKey);
        if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
            return cachedAnswer;
        }
        final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
        if (paramsAndRange == null) return null;

        final ClangClionHoverInfoRequest hoverInfoRequest
                = new ClangClionHoverInfoRequest(wf.getUrl(), paramsAndRange.first);
        myRequestsPlanner.send(hoverInfoRequest);

        myContentDependentCache.getHoverInfoCache().put(hoverInfoKey, hoverInfoRequest);

        return hoverInfoRequest;
    }

    @Nullable
    private ClangHoverRequest sendHoverRequest(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
        // Full hover requests use their own cache map, separate from the hover info cache, though
        // the key shape is the same.
        HoverInfoKey hoverKey = new HoverInfoKey(file.getUrl(), offset);
        ClangHoverRequest cachedAnswer = myContentDependentCache.getFullHoverInfoCache().get(hoverKey);
        if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
            return cachedAnswer;
        }
        final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
        if (paramsAndRange == null) return null;

        final ClangHoverRequest hoverRequest = new ClangHoverRequest(wf.getUrl(), new HoverParams(
                paramsAndRange.first.getTextDocument(),
                paramsAndRange.first.getPosition()
        ));
        myRequestsPlanner.send(hoverRequest);

        myContentDependentCache.getFullHoverInfoCache().put(hoverKey, hoverRequest);

        return hoverRequest;
    }

    @Nullable
    private ClangClionLineMarkersRequest sendClionLineMarkers(@NotNull LocalWorkspaceFile wf,
                                                       @NotNull VirtualFile file, int fromOffset, int toOffset, boolean fast) {
        // The fast flag is part of the key, so fast and slow marker requests for the same range
        // never replace each other.
        LineMarkersKey lineMarkersCacheKey = new LineMarkersKey(file.getUrl(), fromOffset, toOffset, fast);

        ClangClionLineMarkersRequest cachedAnswer = myContentDependentCache.getLineMarkersCache().get(lineMarkersCacheKey);
        if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
            return cachedAnswer;
        }

        final Document document = myContext.getIdeFacade().getDocument(file);
        if (document == null) return null;

        final TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
        // Document offsets are turned into an LSP range with the same document the file is read
        // from.
        final Range lspRange = ClangLanguageServiceUtils.offsets2Range(document, fromOffset, toOffset);

        final ClangClionLineMarkersRequest request =
                new ClangClionLineMarkersRequest(wf.getUrl(), docIdent, lspRange, fast);
        myRequestsPlanner.send(request);

        myContentDependentCache.getLineMarkersCache().put(lineMarkersCacheKey, request);
        return request;
    }

    @Nullable
    private ClangSignatureHelpRequest sendSignatureHelp(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
        // Keyed by url and offset only; cleared together with the other content-dependent caches
        // on PSI changes.
        SignatureHelpKey cacheKey = new SignatureHelpKey(file.getUrl(), offset);

        ClangSignatureHelpRequest cachedAnswer = myContentDependentCache.getSignatureHelpCache().get(cacheKey);

        if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;

        final TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
        if (params == null) return null;

        final ClangSignatureHelpRequest request = new ClangSignatureHelpRequest(wf.getUrl(), params);
        myRequestsPlanner.send(request);

        myContentDependentCache.getSignatureHelpCache().put(cacheKey, request);

        return request;
    }

    @Nullable
    private ClangFindUsagesRequest sendFindUsages(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
        final var lineInfo = findLine(file, offset, (text, lineColumn) -> {
            final TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
            final Position position = new Position(lineColumn.line, lineColumn.column);
            final TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);
            return Pair.create(params, ClangUtils.findIdentifierRange(text, offset));
        });
        if (lineInfo == null) return null;

        final CLionFindUsagesParams params = new CLionFindUsagesParams(lineInfo.first);
        // The static-only setting is read from project settings on every call, so the request
        // follows the current setting without caching.
        params.setOnlyStatic(ClangdSettings.getInstance(myProject).getIndexerStaticOnly());

        final ClangFindUsagesRequest request = new ClangFindUsagesRequest(wf, params);
        myRequestsPlanner.send(request);

        return request;
    }

    @Nullable
    private ClangGetLocalVariablesRequest sendGetLocalVariables(@NotNull LocalWorkspaceFile wf,
                                                                @NotNull VirtualFile file,
                                                                int line) {
        final TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
        // Only the line matters for local variables, so the column is fixed at 0.
        final Position position = new Position(line, 0);
        final TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);

        final ClangGetLocalVariablesRequest request = new ClangGetLocalVariablesRequest(myContext, wf, params);
        // The request is sent wrapped in a promise built by its own factory, while the bare
        // request is returned so the caller can read its response.
        myRequestsPlanner.send(ClangGetLocalVariablesRequest.createPromise(myContext, request));

        return request;
    }


    @Nullable
    private ClangMatchAngleBracketRequest sendMatchAngleBracket(@NotNull LocalWorkspaceFile wf,
                                                    @NotNull ClangParseResponse reparse,
                                                    @NotNull VirtualFile file,
                                                    int offset) {
        final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
        if (paramsAndRange == null) return null;

        final ClangMatchAngleBracketRequest matchRequest = new ClangMatchAngleBracketRequest(wf, paramsAndRange.first);
        // Sent as a promise built by the request itself; the returned request is what the result
        // reads its answer from.
        myRequestsPlanner.send(matchRequest.createPromise());

        return matchRequest;
    }

    @Nullable
    private ClangTestLineMarkersRequest
    sendClionTestLineMarkers(@NotNull LocalWorkspaceFile wf,
                             @NotNull VirtualFile file,
                             @NotNull List<String> enabledFrameworkNames) {
        final TestLineMarkersKey key = new TestLineMarkersKey(file.getUrl(), enabledFrameworkNames);

        ClangTestLineMarkersRequest cachedAnswer = myContentDependentCache.getTestLineMarkersCache().get(key);
        if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
            return cachedAnswer;
        }

        final Document document = myContext.getIdeFacade().getDocument(file);
        if (document == null) return null;

        final TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
        final ClangTestLineMarkersRequest request
                = new ClangTestLineMarkersRequest(wf.getUrl(), docIdent, enabledFrameworkNames);
        myRequestsPlanner.send(request);

        myContentDependentCache.getTestLineMarkersCache().put(key, request);
        return request;
    }

    @NotNull
    private ClangInlayHintsRequest
    sendInlayHints(@NotNull LocalWorkspaceFile wf,
                   @NotNull VirtualFile file,
                   @Nullable ClionClangNamehintConfigParams parameterConfig,
                   @Nullable ClionClangTypehintConfigParams typeConfig) {

        // requests for light virtual files are neither looked up in nor stored to the cache
        boolean isLightVirtualFile = file instanceof LightVirtualFile;

        // The key includes both hint configs, so changing a hint setting misses the cache instead
        // of returning hints built with the old settings.
        InlayHintsKey cacheKey = new InlayHintsKey(file.getUrl(), parameterConfig, typeConfig);
        if (!isLightVirtualFile) {
            final var inlayHintsCache = myContentDependentCache.getInlayHintsCache();
            ClangInlayHintsRequest cachedAnswer = inlayHintsCache.get(cacheKey);

            if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
                return cachedAnswer;
            }
        }

        final TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
        final ClangInlayHintsRequest request =
                new ClangInlayHintsRequest(myContext, wf.getUrl(), file, docIdent, parameterConfig, typeConfig);
        myRequestsPlanner.send(request);

        if (!isLightVirtualFile) {
            myContentDependentCache.getInlayHintsCache().put(cacheKey, request);
        }

        return request;
    }

    @Nullable
    private ClangMatchPPRequest
    sendMatchPP(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
        final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
        if (paramsAndRange == null) return null;

        final ClangMatchPPRequest matchPPRequest = new ClangMatchPPRequest(wf.getUrl(), paramsAndRange.first);
        // Like the angle bracket match, the request is sent through its own promise, and the
        // request object is returned for its response.
        myRequestsPlanner.send(matchPPRequest.createPromise());

        return matchPPRequest;
    }
}
