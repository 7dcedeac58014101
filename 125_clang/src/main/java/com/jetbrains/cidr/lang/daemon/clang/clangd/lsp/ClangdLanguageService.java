/*
 * Routes the IDE's C/C++ code-insight queries and document lifecycle events to a language server
 * through a requests planner, using a local workspace of per-file versions. A query such as goto,
 * hover, inlay hints, line markers or signature help first finds a still-valid parse of the file
 * or starts a new one. It then builds an LSP request, sends it and returns its future wrapped in a
 * result. Open, change, close, move, save and reparse events bump workspace versions, keep
 * preamble bounds and open-request counters, and send matching notifications. Parse responses and
 * AST read requests count their users in user data, so an outdated parse or unfinished request is
 * cancelled once its last user releases it. Several caches reuse in-flight requests until the file
 * version or the PSI modification count moves on.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.codeInspection.InspectionProfile;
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
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.profile.ProfileChangeAdapter;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.testFramework.LightVirtualFile;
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.CachingSupplier;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.memory.ClangMemoryUsageWatchDogImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCheckPreprocessedCaseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCompletionParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionDocumentRangeFormattingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionFindUsagesParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionModuleMappingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionSymbolInformation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionWorkspaceSymbolParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReferencesParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReloadIndexParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionTestRunLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangASTReadRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangAbstractRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCancelParseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangChangeNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClionHoverInfoRequest;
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangGetLocalVariablesRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangGotoDefinitionRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangGotoTypeDeclarationRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangHeavyRequestBuilder;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangIndentRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangIndexPartFinishedNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInlayHintsRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromiseImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMatchAngleBracketRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMatchPPRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOpenNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangParseCommandLineRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangPreprocessRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangProperty;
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdFatalError;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdInlayHintData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClionHoverInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.PendingParseListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.daemon.clang.usages.ClangFoundUsage;
import com.jetbrains.cidr.lang.highlighting.ClangBracketMatchResult;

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
import java.util.concurrent.atomic.AtomicLong;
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

import static com.jetbrains.cidr.lang.daemon.clang.ClangUtils.skipPreamble;
import static com.jetbrains.cidr.lang.daemon.clang.ClangUtils.tie;
import static com.jetbrains.cidr.lang.daemon.clang.ClangUtils.warnClangd;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils.offset2LspPos;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils.offsets2Range;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse.areAnswersCompleted;
import static com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse.isInFailedState;
import static com.jetbrains.cidr.util.CidrConcurrentUtilsKt.getIfCompletedNormally;

public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {
  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());
  /**
   * Used by notifySetCDB when the project has no CDB_BATCH_SIZE user data. With 2048, the 2049th
   * accepted command triggers sending the first 2048 as one batch.
   */
  private static final int DEFAULT_CDB_BATCH_SIZE = 2048;

  /**
   * Per workspace-file map from open-request id to a count. The file stays opened by this service
   * until the map is empty again, which is what removeOpenRequest reports.
   */
  private static final WorkspaceFile.Key<Map<OpenRequestId, Integer>> OPEN_REQUESTS = new WorkspaceFile.Key<>("OpenRequests", () -> new HashMap<>());

  /**
   * User-data key for the UsagesInfo kept on parse responses and AST read requests. An empty id
   * map means nobody holds the object any more, and it may then be cancelled.
   */
  private static final Key<UsagesInfo> USAGES_MAP = new Key<>("UsagesMap");
  /**
   * Any non-null value under this key marks a response or request as already cancelled. The cancel
   * is then sent at most once, and the request caches skip the object.
   */
  private static final Key<Object> CANCELED_FLAG = new Key<>("CanceledFlag");

  private final @NotNull ClangDaemonContext myContext;
  protected final @NotNull Project myProject;
  private final @NotNull ClangLocalWorkspace myWorkspace;
  private final @NotNull ClangIdeFacade myIdeFacade;
  protected final @NotNull ClangdRequestsPlanner myRequestsPlanner;
  private final @NotNull ClangMemoryUsageWatchDog myMemoryUsageWatchDog;
  /**
   * Identity set of objects given a tracked usage while the cancellation-debug registry flag is
   * on. debugDumpUsages iterates it inside a synchronized block on the set itself, which iterating
   * a synchronized set requires.
   */
  private final @NotNull Set<UserDataHolder> myDebugUsagesSet = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
  private final @NotNull ClangdContentDependentCaches myContentDependentCache = new ClangdContentDependentCaches();
  /**
   * Incremented on every inspection profile change. Each new parse response is stamped with the
   * current value, and getOrParse discards a parse whose stamp is lower than the counter.
   */
  private final @NotNull AtomicLong myProfileModificationCounter = new AtomicLong(0);
  /**
   * Keyed by URL, file version and offset, and capped at 4096 entries. One request may be stored
   * under every offset of the identifier it was asked for, so any position inside that identifier
   * reuses it.
   */
  private final @NotNull Cache<GotoDefinitionKey, ClangGotoDefinitionRequest> myGotoDefinitionCache = CacheBuilder.newBuilder()
    .maximumSize(4096).build();
  /**
   * Same keying and size cap as the goto-definition cache. Entries are reused without checking
   * their answer, unlike in sendGotoDefinition.
   */
  private final Cache<GotoDefinitionKey, ClangGotoTypeDeclarationRequest> myGotoTypeDeclarationCache = CacheBuilder.newBuilder()
    .maximumSize(4096).build();

  /**
   * Wires the service into the context. Its message-bus subscriptions are connected to the
   * context, so disposing the context (as stop does) also ends the PSI and profile listeners. The
   * service also registers itself for the workspace's pending-parse overflow callback.
   */
  public ClangdLanguageService(@NotNull ClangDaemonContext context) {
    myContext = context;
    myProject = context.getProject();
    myWorkspace = context.getLocalWorkspace();
    myIdeFacade = context.getIdeFacade();
    myRequestsPlanner = new ClangdRequestsPlanner(context.getDescriptor(), context.getServerAccessorProvider().createServerAccessor(context));
    myWorkspace.addPendingParseListener(this);
    myMemoryUsageWatchDog = new ClangMemoryUsageWatchDogImpl(context, this);
    context.getProject().getMessageBus().connect(context).subscribe(PsiModificationTracker.TOPIC, this);

    if (context.shouldStartServerImmediately()) {
      // A no-op interaction is sent at once when the context asks for the server to start
      // immediately, instead of waiting for the first real request.
      myRequestsPlanner.sendImmediately(ClangInteraction.createSimple("Misc", server -> {}, true));
    }

    context.getProject().getMessageBus().connect(context).subscribe(ProfileChangeAdapter.TOPIC, new ProfileChangeAdapter() {
      @Override
      public void profileChanged(@NotNull InspectionProfile profile) {
        myProfileModificationCounter.incrementAndGet();
      }
    });
  }

  @Override
  public void onOverflow(@NotNull ClangParseResponse oldest) {
    myWorkspace.modify(oldest.getUrl(), wf -> sendCancelParse(wf, oldest));
  }

  @Override
  public void modificationCountChanged() {
    myContentDependentCache.clear();
  }

  @Override
  public @NotNull ClangDaemonContext getContext() {
    return myContext;
  }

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

  @Override
  public <E extends Throwable> void gotoDefinition(
    @NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<List<ClangSym>, E> consumer
  ) throws E {
    // The request is built under a parse usage. applyConsumer hands the result to the consumer and
    // then releases it, which frees the request and parse usages.
    ClangResultImpl<List<ClangSym>> result =
      computeWithParsedInternal("gotoDefinition", file, (wf, response) -> sendGotoDefinition(wf, response, file, offset)
      );
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void findUsages(
    @NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<List<ClangFoundUsage>, E> consumer
  ) throws E {
    // The file is registered as opened only for this call. The consumer's identity hash makes the
    // id description different per call, and the finally block closes the file even if the
    // consumer throws.
    var openRequestId = new SimpleOpenRequestId(this.getClass(), "findUsages for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      ClangResultImpl<List<ClangFoundUsage>> result = computeWithParsedInternal("findUsages", file, (wf, resp) -> sendFindUsages(wf, file, offset));
      applyConsumer(consumer, result);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  @Override
  public <E extends Throwable> void getLocalVariables(
    @NotNull VirtualFile file, int line, @NotNull ClangResultConsumer<List<String>, E> consumer
  ) throws E {
    var openRequestId = new SimpleOpenRequestId(this.getClass(), "getLocalVariables for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      ClangResultImpl<List<String>> result = computeWithParsedInternal("getLocalVariables", file, (wf, resp) -> sendGetLocalVariables(wf, file, line));
      applyConsumer(consumer, result);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  @Override
  public <E extends Throwable> void matchAngleBracket(
    @NotNull VirtualFile file,
    int offset,
    @NotNull ClangResultConsumer<ClangBracketMatchResult, E> consumer
  ) throws E {
    // The bracket request is built from the identifier position at the offset; a null result
    // reaches the consumer when the offset cannot be mapped.
    ClangResultImpl<ClangBracketMatchResult> result =
      computeWithParsedInternal("matchAngleBracket", file, (wf, response) -> sendMatchAngleBracket(wf, response, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void matchPP(
    @NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<List<Range>, E> consumer
  ) throws E {
    // Unlike gotoDefinition, no cached request is reused here: each call sends a new
    // preprocessor-match request.
    ClangResultImpl<List<Range>> result =
      computeWithParsedInternal("clionMatchPP", file, (wf, response) -> sendMatchPP(wf, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void gotoTypeDeclaration(
    @NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<List<ClangSym>, E> consumer
  ) throws E {
    // Shares the goto key and range caching with gotoDefinition but reads from the
    // type-declaration cache.
    ClangResultImpl<List<ClangSym>> result =
      computeWithParsedInternal("clionTypeDeclaration", file, (wf, response) -> sendGotoTypeDeclaration(wf, response, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getHoverInfo(
    @NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<ClionHoverInfo, E> consumer
  ) throws E {
    // The temporary open covers only building the request. The consumer runs after
    // computeWithOpenedAndParsedInternal has already closed the file again.
    ClangResultImpl<ClionHoverInfo> result =
      computeWithOpenedAndParsedInternal("clionHoverInfo", file, (wf, response) -> sendClionHoverInfo(wf, file, offset));
    applyConsumer(consumer, result);
  }


  @Override
  public <E extends Throwable> void dumpAST(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<String, E> consumer) throws E {
    // A new AST dump request is sent on each call; nothing is cached.
    ClangResultImpl<String> result = computeWithParsedInternal("dumpAST", file, (wf, response) -> sendDumpAST(wf, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void dumpTokens(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<String, E> consumer) throws E {
    ClangResultImpl<String> result = computeWithParsedInternal("dumpTokens", file, (wf, response) -> sendDumpTokens(wf, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void complete(
    @NotNull VirtualFile file, int line, int column, @NotNull String fileText,
    @NotNull CompletionTriggerKind kind, @NotNull int completionKind, Pair<Integer, ArrayList<String>> postfixTemplates,
    @NotNull ClangResultConsumer<Either<List<CLionCompletionItem>, CLionCompletionList>, E> consumer
  ) throws E {
    // No parse is requested: completion runs only on a file already opened on the server,
    // otherwise the future is completed with null. The result's release callback is empty because
    // no usage is tracked.
    var future = ifOpened(file, wf -> sendRequestComplete(wf, file, line, column, fileText, kind, completionKind, postfixTemplates));
    var result = new ClangResultImpl<Either<List<CLionCompletionItem>, CLionCompletionList>>("complete", future, () -> {});
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getFastLineMarkers(
    @NotNull VirtualFile file,
    int fromOffset,
    int toOffset,
    @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer
  ) throws E {
    ClangResultImpl<List<ClionLineMarker>> result =
      computeWithParsedInternal("getFastLineMarkers", file,
                                (wf, response) -> sendClionLineMarkers(wf, file, fromOffset, toOffset, true));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getSlowLineMarkers(
    @NotNull VirtualFile file,
    int fromOffset,
    int toOffset,
    @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer
  ) throws E {
    ClangResultImpl<List<ClionLineMarker>> result =
      computeWithParsedInternal("getSlowLineMarkers", file,
                                (wf, response) -> sendClionLineMarkers(wf, file, fromOffset, toOffset, false));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getTestLineMarkers(
    @NotNull VirtualFile file,
    @NotNull List<String> enabledTestFrameworksNames,
    @NotNull ClangResultConsumer<List<ClionTestRunLineMarker>, E> consumer
  ) throws E {
    // Test markers are cached per URL and list of enabled framework names, so changing the enabled
    // frameworks misses the cache.
    ClangResultImpl<List<ClionTestRunLineMarker>> result =
      computeWithParsedInternal("getTestRunLineMarkers", file,
                                (wf, response) -> sendClionTestLineMarkers(wf, file, enabledTestFrameworksNames));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getInlayHints(
    @NotNull VirtualFile file,
    @Nullable ClionClangNamehintConfigParams parameterConfig,
    @Nullable ClionClangTypehintConfigParams typeConfig,
    @NotNull ClangResultConsumer<CachingSupplier<ClangdInlayHintData>, E> consumer
  ) throws E {
    // Opened temporarily like hover. The cache key includes both hint configurations, so a
    // different configuration sends a new request.
    ClangResultImpl<CachingSupplier<ClangdInlayHintData>> result =
      computeWithOpenedAndParsedInternal("getInlayHints", file, (wf, response) -> sendInlayHints(wf, file, parameterConfig, typeConfig));
    applyConsumer(consumer, result);
  }

  @Override
  public <E extends Throwable> void getSignatureHelp(
    @NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<SignatureHelp, E> consumer
  ) throws E {
    ClangResultImpl<SignatureHelp> result =
      computeWithParsedInternal("getSignatureHelp", file, (wf, response) -> sendSignatureHelp(wf, file, offset));
    applyConsumer(consumer, result);
  }

  @Override
  public @NotNull CompletableFuture<ClionFileStats> requestTimingStats(@NotNull VirtualFile file) {
    // The future is completed with the server's result inside whenComplete, so a failed call
    // yields null instead of an exceptional future. A skipped or rejected interaction also yields
    // null.
    var result = new CompletableFuture<ClionFileStats>();

    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("RequestTimingsStat")
                                        .action(
                                          server ->
                                            server.clionRequestTimingsStat(
                                              new TextDocumentIdentifier(
                                                myContext.getUrlConverter().toUri(file)))
                                              .whenComplete((res, ex) -> {
                                                result.complete(res);
                                              })
                                        )
                                        .onSkipped(() -> result.complete(null))
                                        .onRejected(() -> result.complete(null))
                                        .requiresRecover()
                                        .create());
    return result;
  }

  @Override
  public @NotNull CompletableFuture<String> preprocess(@NotNull VirtualFile file) {
    // Sent through the normal planner queue without checking whether the file is opened; the
    // returned future is the request's own response.
    return myWorkspace.applyWithRead(file.getUrl(),wf -> {
      var identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      var request = new ClangPreprocessRequest(wf.getUrl(), identifier);
      myRequestsPlanner.send(request);
      return request.getResponse();
    });
  }

  @Override
  public @NotNull CompletableFuture<String> requestClangFormatConfiguration(@NotNull VirtualFile file) {
    return ifOpened(file, wf -> sendRequestClangFormatConfiguration(file));
  }

  @Override
  public @NotNull CompletableFuture<List<ClangLineColReplace>> formatRange(
    @NotNull VirtualFile file,
    @NotNull TextRange range,
    @Nullable String style,
    int cursorOffset
  ) {
    return myWorkspace.applyWithRead(file.getUrl(),wf -> sendFormatRangeRequest(file, range, style, cursorOffset));
  }

  @Override
  public @NotNull CompletableFuture<List<ClangLineColReplace>> indentLine(
    @NotNull VirtualFile file, int lineStartOffset, @Nullable String style
  ) {
    // Files that fail the URL or clangd-support check get a future already completed with null
    // instead of a request.
    return myWorkspace.applyWithRead(file.getUrl(),wf -> {
      if(isAcceptable(file)) {
        return sendIndentRequest(file, lineStartOffset, style);
      }

      return CompletableFuture.completedFuture(null);
    });
  }

  @Override
  public @Nullable ClangParseResponse getParsed(@NotNull VirtualFile file) {
    // A null deferrer means getOrParse never starts a new parse here. The caller gets the current
    // valid parse or null, including for a closed, unacceptable or outdated file.
    var url = file.getUrl();
    if (!myContext.getUrlConverter().isAcceptable(url)) return null;
    var macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);

    return myWorkspace.applyWithRead(Arrays.asList(url, macrosUrl),files -> {
      var workspaceFile = files.get(url);
      assert workspaceFile != null: "requested file must not be null!";

      var macrosWorkspaceFile = files.get(macrosUrl);
      assert macrosWorkspaceFile != null : "requested macros file must not be null!";

      return getOrParse(file, workspaceFile, macrosWorkspaceFile, null);
    });
  }

  /**
   * Posted straight to the server accessor instead of the planner queue. tie links the returned
   * future to the server call, and skip or rejection completes it with an empty list.
   */
  @Override
  public @NotNull CompletableFuture<List<CLionSymbolInformation>> getSymbols(@NotNull String query, boolean onlyStatic) {
    var result = new CompletableFuture<List<CLionSymbolInformation>>();
    myRequestsPlanner.getServerAccessor()
      .post(ClangInteraction.newInteraction("workspace/symbol")
              .requiresRecover()
              .action(server -> {
                ClangUtils.tie(
                  result,
                  server.clionWorkspaceSymbol(new CLionWorkspaceSymbolParams(query, onlyStatic))
                );
              })
              .onSkipped(() -> result.complete(Collections.emptyList()))
              .onRejected(() -> result.complete(Collections.emptyList()))
              .create()
      );
    return result;
  }

  @Override
  public @NotNull CompletableFuture<List<ClangFoundUsage>> getReferences(@NotNull String symID, boolean onlyStatic) {
    // Same pattern as getSymbols: a direct post, tied to the server future, and an empty list when
    // the interaction does not run.
    var result = new CompletableFuture<List<ClangFoundUsage>>();
    myRequestsPlanner.getServerAccessor()
      .post(ClangInteraction.newInteraction("clionReferences")
              .requiresRecover()
              .action(server -> {
                ClangUtils.tie(
                  result,
                  server.clionReferences(new ClionReferencesParams(symID, onlyStatic))
                );
              })
              .onSkipped(() -> result.complete(Collections.emptyList()))
              .onRejected(() -> result.complete(Collections.emptyList()))
              .create()
      );
    return result;
  }

  @Override
  public <E extends Throwable> void runWithParsed(@NotNull VirtualFile file, @NotNull ThrowableConsumer<ClangParseResponse, E> consumer)
    throws E {
    // Adapts a consumer to computeWithParsed by returning null, so the same usage tracking and
    // release apply.
    computeWithParsed(file, response -> {
      consumer.consume(response);
      return null;
    });
  }

  @Override
  public <T, E extends Throwable> T computeWithParsed(
    @NotNull VirtualFile file,
    @NotNull ThrowableFunction<@Nullable ClangParseResponse, T, E> consumer
  ) throws E {
    // Refs carry the response and usage id out of the lambdas, which cannot assign locals. The
    // parse is found or started under a read action, and deferred heavy requests run once
    // workspace access ends. The consumer then runs outside the read action, possibly with null.
    // Freeing the usage in the finally block may cancel an outdated parse.
    Ref<ClangParseResponse> response = Ref.create();
    Ref<Integer> usageID = Ref.create();

    try {
      ReadAction.run(() -> {
        final var url = file.getUrl();
        if (!myContext.getUrlConverter().isAcceptable(url)) return;
        final var macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);

        final var deferrer = new ClangHeavyRequestBuilder();
        try {
          myWorkspace.modify(Arrays.asList(url, macrosUrl), files -> {
            final var workspaceFile = files.get(url);
            assert workspaceFile != null : "requested file must not be null!";

            final var macrosWorkspaceFile = files.get(macrosUrl);
            assert macrosWorkspaceFile != null : "requested macros file must not be null!";

            // getOrParse returns null for a closed file, so this warning, logged once, is the only
            // trace of such a call.
            if (!workspaceFile.isOpened() && ClangDebugLevel.isWarnOrMore()) {
              CidrLogService.logOnce(Level.WARNING, "Trying to parse closed file: " + workspaceFile.getUrl(), new Exception());
            }

            response.set(getOrParse(file, workspaceFile, macrosWorkspaceFile, deferrer));
            usageID.set(trackParseUsage(workspaceFile, response.get()));
          });
        } finally {
          // Runs even when modify throws, so reparse work queued by getOrParse is still sent.
          deferrer.runDeferred();
        }
      });

      return consumer.apply(response.get());
    } finally {
      // Both refs are null when the URL was rejected or the file was closed, and then there is no
      // usage to free.
      if (!response.isNull() && !usageID.isNull()) {
        freeParseUsage(response.get(), usageID.get());
      }
    }
  }

  @Override
  public <T, E extends Throwable> T computeWithOpenedAndParsed(
    @NotNull VirtualFile file,
    @NotNull ThrowableFunction<@Nullable ClangParseResponse, T, E> consumer
  ) throws E {
    // Keeps the file opened on the server for the whole parse and consumer call, then closes it in
    // the finally block.
    var openRequestId = new SimpleOpenRequestId(this.getClass(), "computeWithOpenedAndParsed for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsed(file, consumer);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  @Override
  public <E extends Throwable> void runWithOpenedAndParsed(
    @NotNull VirtualFile file,
    @NotNull ThrowableConsumer<@Nullable ClangParseResponse, E> consumer
  ) throws E {
    // Same open-then-close wrapper as computeWithOpenedAndParsed, delegating to runWithParsed.
    var openRequestId = new SimpleOpenRequestId(this.getClass(), "runWithOpenedAndParsed for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      runWithParsed(file, consumer);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * Returns a result whose release frees both the request usage and the parse usage. It returns a
   * result over a completed null future when the URL is rejected, there is no parse, the builder
   * returns null, or building fails with a non-control-flow throwable; in those paths the parse
   * usage is freed at once.
   */
  private @NotNull <T> ClangResultImpl<T> computeWithParsedInternal(
    @NonNls @NotNull String title,
    @NotNull VirtualFile file,
    @NotNull BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, T>> consumer
  ) {
    return ReadAction.compute(() -> {
      String url = file.getUrl();
      if (!myContext.getUrlConverter().isAcceptable(url)) {
        return new ClangResultImpl<>(title, CompletableFuture.completedFuture(null));
      }
      String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);

      var deferrer = new ClangHeavyRequestBuilder();

      ClangResultImpl<T> result = null;
      try {
        result = myWorkspace.apply(Arrays.asList(url, macrosUrl), files -> {
          LocalWorkspaceFile workspaceFile = files.get(url);
          assert workspaceFile != null : "requested file must not be null!";

          LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
          assert macrosWorkspaceFile != null : "requested macros file must not be null!";

          ClangParseResponse response = getOrParse(file, workspaceFile, macrosWorkspaceFile, deferrer);
          if (response != null) {
            int parseUsageID = trackParseUsage(workspaceFile, response);
            // Any throwable from building the request but cancellation is swallowed. Control falls
            // through so the parse usage is still freed and a null-future result is returned.
            try {
              ClangASTReadRequest<?, T> request = consumer.apply(workspaceFile, response);
              if (request != null) {
                int reqUsageID = trackRequestUsage(workspaceFile, request);
                return new ClangResultImpl<>(title, request.getResponse(), () -> {
                  freeRequestUsage(request, reqUsageID);
                  freeParseUsage(response, parseUsageID);
                });
              }
            }
            catch (Throwable t) {
              // Control-flow exceptions keep propagating. The parse usage is freed first because
              // no result will be returned to release it later.
              if (t instanceof ControlFlowException) {
                freeParseUsage(response, parseUsageID);
                ExceptionUtil.rethrow(t);
              }
              LOG.warn("Failed to build " + title + " request", t);
            }

            // Reached when the builder returned null or failed, so the parse usage taken above is
            // released before the null result is returned.
            freeParseUsage(response, parseUsageID);
          }

          return new ClangResultImpl<>(title, CompletableFuture.completedFuture(null));
        });

        return result;
      } finally {
        try {
          // If sending the deferred heavy requests throws, the result already built is released so
          // its usages do not stay counted, and the throwable is rethrown.
          deferrer.runDeferred();
        }
        catch (Throwable t) {
          if (result != null) {
            result.release();
          }
          ExceptionUtil.rethrow(t);
        }
      }
    });
  }

  private <T> ClangResultImpl<T> computeWithOpenedAndParsedInternal(
    @NonNls @NotNull String title,
    @NotNull VirtualFile file,
    @NotNull BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, T>> consumer
  ) {
    // The open request is closed when this method returns, before the caller consumes the result.
    var openRequestId = new SimpleOpenRequestId(this.getClass(), title + " for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsedInternal(title, file, consumer);
    } finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * The result is released even if the consumer throws. A consumer must not keep using the
   * result's futures after consume returns.
   */
  private static <T, E extends Throwable> void applyConsumer(
    @NotNull ClangResultConsumer<T, E> consumer,
    @NotNull ClangResultImpl<T> res
  ) throws E {
    try {
      consumer.consume(res);
    }
    finally {
      res.release();
    }
  }

  /**
   * Ids are per object and start at 1: the first user gets 1, the second 2, and ids are not
   * reused. A null response yields -1 and records nothing, matching computeWithParsed, which then
   * skips the free.
   */
  private int trackParseUsage(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
    if (response == null) return -1;

    var usages = computeIfAbsent(response, USAGES_MAP, UsagesInfo::new);
    int ID = ++usages.nextID;
    usages.id2Stack.put(ID, debugTrackUsage(response));

    return ID;
  }

  /**
   * Works through the workspace entry of the response's URL. When the last usage is removed,
   * cancelParse sends a cancel only if the parse is cancellable, outdated and unfinished.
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

  private int trackRequestUsage(@NotNull LocalWorkspaceFile wf, @NotNull ClangASTReadRequest<?, ?> request) {
    // The request must target the same file as the workspace entry it is tracked under, because
    // freeRequestUsage looks the entry up by the request's AST file URL.
    assert wf.getUrl().contentEquals(request.getAstFileUrl());

    var usages = computeIfAbsent(request, USAGES_MAP, UsagesInfo::new);
    int ID = ++usages.nextID;
    usages.id2Stack.put(ID, debugTrackUsage(request));

    return ID;
  }

  /**
   * When the last usage goes, an unfinished request is cancelled; an already completed one is left
   * alone by cancelRequest.
   */
  private void freeRequestUsage(@NotNull ClangASTReadRequest<?, ?> request, int usageID) {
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
   * With the registry flag on, the new Exception records the caller's stack for debugDumpUsages.
   * Otherwise null is stored and only the count is kept.
   */
  private @Nullable Exception debugTrackUsage(@NotNull UserDataHolder usedObject) {
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      myDebugUsagesSet.add(usedObject);
      return new Exception();
    } else {
      return null;
    }
  }

  /**
   * With the debug flag on, asserts the usages are fully released and stops listing the object in
   * debug dumps.
   */
  private void debugFreeUsage(@NotNull UserDataHolder usedObject) {
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      UsagesInfo usages = usedObject.getUserData(USAGES_MAP);
      assert usages != null && usages.id2Stack.isEmpty();
      myDebugUsagesSet.remove(usedObject);
    }
  }

  private static boolean isCanceled(@NotNull UserDataHolder something) {
    return something.getUserData(CANCELED_FLAG) != null;
  }

  private static void setCanceled(@NotNull UserDataHolder something) {
    something.putUserData(CANCELED_FLAG, true);
  }

  /**
   * Used before replacing the last parse. The previous response is cancelled only if no usage is
   * registered; a parse still held by someone is left to be cancelled when its last usage is
   * freed.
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
   * Example: a cancellable parse of version 5 for a file now at version 6, with answers not
   * complete, is cancelled. If the file is still at version 5 the parse is current and is kept.
   */
  private void cancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
    if (response.isCancellable() // response can be canceled
        && wf.getVersion() > response.getVersion() // file has been changed after opening this request
        && !areAnswersCompleted(response)) // there's no point in canceling a completed parse
    {
      sendCancelParse(wf, response);
    }
  }

  private void cancelRequest(@NotNull ClangAbstractRequest<?, ?> request) {
    // The flag check makes repeated frees send at most one cancel, and a finished response needs
    // none.
    if (!isCanceled(request) && !request.getResponse().isDone()) {
      myRequestsPlanner.sendImmediately(request.cancel());
      setCanceled(request);
    }
  }

  private void sendCancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
    // The cancel notification goes through the normal queue. The answers are failed with
    // CancellationException right away, so waiters stop at once and getOrParse treats the parse as
    // unusable.
    if (!isCanceled(response)) {
      myRequestsPlanner.send(new ClangCancelParseNotification(myContext, response));
      setCanceled(response);
      ClangParseResponse.completeAnswersExceptionally(response, new CancellationException());
    }
  }

  /**
   * Returns the user data stored under the key, creating and storing it first if absent.
   */
  private static @NotNull <T> T computeIfAbsent(@NotNull UserDataHolder holder, @NotNull Key<T> key, @NotNull Producer<? extends T> producer) {
    T data = holder.getUserData(key);
    if (data == null) {
      data = producer.produce();
      assert data != null;
      holder.putUserData(key, data);
    }

    //noinspection ConstantConditions
    return data;
  }

  @Override
  public @NotNull String getClangdModulesPath() {
    return myContext.getClangdModulesPath();
  }

  @Override
  public @NotNull String getCpp20ModulesPath() {
    return myContext.getCpp20ModulesPath();
  }

  @Override
  public boolean isIndexer() {
    return myContext.isIndexer();
  }

  @Override
  public @NotNull CompletableFuture<ClangPreprocessedReport> generatePreprocessedReport(@NotNull List<String> urls, boolean allowOpeningFiles) {
    // Each URL gets a future that is filled with a preprocessed-file entry by a server interaction
    // or completed with null. All futures are then joined, and nulls are dropped from the final
    // report.
    CompletableFuture<ClangPreprocessedReport> result = new CompletableFuture<>();
    List<CompletableFuture<ClangPreprocessedReport.PreprocessedFile>> crashReportFutures = new ArrayList<>();
    java.util.function.Consumer<String> processUrl = fileUrl -> {
        CompletableFuture<ClangPreprocessedReport.PreprocessedFile> crashReportFuture = new CompletableFuture<>();
        crashReportFutures.add(crashReportFuture);

        // The module map contents are read once per URL from the remote workspace, with an empty
        // string when absent.
        ClangRemoteWorkspace ws = getContext().getRemoteWorkspace();
        String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, fileUrl);
        String cpp20ModuleMapUrl = VirtualFileManager.constructUrl("file", getContext().getCpp20ModuleMapPath());
        String stdModuleMapUrl = VirtualFileManager.constructUrl("file", getContext().getModuleMapPath());
        String cpp20ModuleMap = StringUtil.notNullize(ws.getContent(cpp20ModuleMapUrl));
        String stdModuleMap = StringUtil.notNullize(ws.getContent(stdModuleMapUrl));

        final var preprocessRequest = ClangInteraction.newInteraction("CrashReport")
          .action((server, remoteWs) -> {
            ClionReparseTextDocumentParams cc = remoteWs.getReparseParams(fileUrl);
            String macros = StringUtil.notNullize(remoteWs.getContent(macrosUrl));
            // The last parse is read inside the action, so its diagnostics as of send time go into
            // the report.
            ClangParseResponse lastParseResponse = myContext.getLocalWorkspace().apply(fileUrl, wf -> wf.getLastParseResponse());
           // Both success and failure map to a PreprocessedFile: on failure the exception text
           // becomes the body, so a crashing preprocess still produces an entry.
           tie(
             crashReportFuture,
             server.clionPreprocessFile(cc.getCompilationCommand())
               .thenApply(
                 res ->
                   createPreprocessedFile(
                     myContext.getUrlConverter().fromUrl(fileUrl), cc, macros, cpp20ModuleMap, stdModuleMap, lastParseResponse, res, null
                   )
               )
               .exceptionally(
                 ex ->
                   createPreprocessedFile(
                     myContext.getUrlConverter().fromUrl(fileUrl), cc, macros,
                     cpp20ModuleMap, stdModuleMap, lastParseResponse, null, ex
                   )
               )
           );
         })
          .requiresRecover()
          .onSkipped(() -> crashReportFuture.complete(null))
          .onRejected(() -> crashReportFuture.complete(null))
          .create();

        // Declares the properties this interaction reads and writes: the file's content and AST,
        // and the macros file's content, which is declared as both read and written.
        final var preprocessPromise = new ClangInteractionPromiseImpl.Builder<>(preprocessRequest)
          .addReadAccessedProperties(macrosUrl, ClangProperty.Content)
          .addWriteAccessedProperties(macrosUrl, ClangProperty.Content)

          .addReadAccessedProperties(fileUrl, ClangProperty.Content)
          .addReadAccessedProperties(fileUrl, ClangProperty.Ast)
          .create();

        // With reparse params already on the remote workspace the preprocess can run as is.
        // Otherwise, if opening is allowed, a prepare-only reparse is queued first so the params
        // exist; else the entry is null.
        if (ws.getReparseParams(fileUrl) != null) {
          myRequestsPlanner.send(preprocessPromise);
        } else if(allowOpeningFiles) {
          var deferrer = new ClangHeavyRequestBuilder();
          myContext.getLocalWorkspace().modifyWithRead(Arrays.asList(fileUrl, macrosUrl), files -> {
            var file = VirtualFileManager.getInstance().findFileByUrl(fileUrl);
            if (file != null) {
              LocalWorkspaceFile wf = files.get(fileUrl);
              assert wf != null : "requested file must not be null!";

              final var macrosWf = files.get(macrosUrl);
              assert macrosWf != null : "requested macros file must not be null!";

              notifyReparseRequiredImpl(file, wf, macrosWf, deferrer, true);
              myRequestsPlanner.send(preprocessPromise);
            } else {
              crashReportFuture.complete(null);
            }
          });

          // Runs after workspace access so the reparse queued in notifyReparseRequiredImpl is
          // actually sent.
          deferrer.runDeferred();
        } else {
          LOG.warn("Failed to get compilation command for previously parsed file " + fileUrl);
          crashReportFuture.complete(null);
        }
    };

    // With opening allowed, each file is opened only around its own processing, and URLs that do
    // not resolve to a file are skipped without adding a future. Without it, every URL is
    // processed as is.
    for (String url : urls) {
      if (allowOpeningFiles) {
        VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(url);
        if (file != null) {
          var openRequestId = new SimpleOpenRequestId(this.getClass(), "generatePreprocessedReport for " + file.getPath() + "[" + System.identityHashCode(processUrl) + "]");
          try {
            notifyDocumentOpened(file, openRequestId);
            processUrl.accept(url);
          } finally {
            notifyDocumentClosed(file, openRequestId);
          }
        }
      } else {
        processUrl.accept(url);
      }
    }

    // With an empty list allOf completes at once and the report is empty. An exceptional join
    // yields null instead of a report.
    CompletableFuture.allOf(crashReportFutures.toArray(new CompletableFuture[0])).whenComplete((res, ex) -> {
        if (ex != null) {
          LOG.warn("Failed to generate crash reports!", ex);
          result.complete(null);
          return;
        }

        try {
          List<ClangPreprocessedReport.PreprocessedFile> crashReports = new ArrayList<>();

          for (var reportFuture : crashReportFutures) {
            assert reportFuture.isDone();
            var file = reportFuture.get();
            if (file != null) {
              crashReports.add(file);
            }
          }

          result.complete(new ClangPreprocessedReport(crashReports));
        }
        catch (ExecutionException | InterruptedException ee) {
          LOG.warn(ee);
          result.complete(null);
        }
      });

    return result;
  }

  private static ClangPreprocessedReport.@Nullable PreprocessedFile createPreprocessedFile(@NotNull String path,
                                                                   @NotNull ClionReparseTextDocumentParams cc,
                                                                   @NotNull String macros,
                                                                   @NotNull String cpp20ModuleMap,
                                                                   @NotNull String stdModuleMap,
                                                                   @Nullable ClangParseResponse lastParseReponse,
                                                                   @Nullable CLionClangPreprocessResult ppRes,
                                                                   @Nullable Throwable ex) {
      // Returns null only when there is neither a preprocess result nor an error.
      if (ppRes == null && ex == null) return null;

      String lastDiags = null;
      if (lastParseReponse != null) {
        // Diagnostics of the previous parse are included only if they completed normally;
        // otherwise lastDiags stays null.
        Supplier<List<ClangDiagnostic>> lastDiagsSupplier = getIfCompletedNormally(lastParseReponse.getDiagnostics());
        if (lastDiagsSupplier != null) {
          List<ClangDiagnostic> lastDiagsList = lastDiagsSupplier.get();

          if (lastDiagsList != null) {
            StringBuilder lastDiagsBuilder = new StringBuilder();
            for (var lastDiag : lastDiagsList) {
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

      // A missing unused-includes mode is reported as Off.
      UnusedIncludesInspectionMode uiMode =
        cc.getUnusedIncludesInspectionMode() != null ? cc.getUnusedIncludesInspectionMode() : UnusedIncludesInspectionMode.Off;
      // On failure the diagnostics text is empty and the exception text stands in for the
      // preprocessed body.
      String diags = ppRes != null ? ppRes.getDiags() : "";
      String ppBody = ppRes != null ? ppRes.getPpOutput() : ExceptionUtil.getThrowableText(ex);

      return new ClangPreprocessedReport.PreprocessedFile(path, lastDiags, cc.getCompilationCommand().getCommandLine(),
                                                          clangTidyConfig, clionClangTidyConfig, clazyConfig, cc.getDFAOptions(),
                                                          uiMode, diags, ppBody, macros, cpp20ModuleMap, stdModuleMap);
  }

  @Override
  public @NotNull ClangStopData stop() {
    // Logs workspace and crash-handler statistics, disposes the context, which also ends the
    // message-bus subscriptions tied to it, and returns the planner's stop data.
    warnClangd(LOG, "Stopping " + this.getClass().getSimpleName() + "\n"
                    + myContext.getLocalWorkspace().printStats("  ")
                    + myContext.getCrashHandler().printStats("  Blacklist: "));

    Disposer.dispose(myContext);
    return myRequestsPlanner.stop();
  }

  @Override
  public int getVersion(@NotNull VirtualFile file) {
    return myWorkspace.apply(file.getUrl(), wf -> wf.getVersion());
  }

  @Override
  public @NotNull CompletableFuture<ClionPublishDiagnosticsParams> checkPreprocessedCase(
    @NotNull File crashCase, @NotNull FullCompilationInfo ccInfo
  ) {
    // Builds reparse params for the crash case at document version 1 with diagnostics wanted,
    // using "/dev/null" where the macros file path goes, and posts them directly to the server
    // accessor. The future gets null on skip or rejection.
    var conv = myContext.getUrlConverter();
    var crashCaseUri = conv.toUri(crashCase, false);

    var params = new CLionCheckPreprocessedCaseParams(
      crashCaseUri,
      new ClionReparseTextDocumentParams(
        new VersionedTextDocumentIdentifier(crashCaseUri, 1),
        new ClionCompileCommandParams(
          conv.toUri(new File(ccInfo.targetFile), false),
          conv.toUri(new File(ccInfo.entryFile), false),
          new File(ccInfo.entryFile).getParent(),
          ccInfo.compilationCommand,
          "/dev/null",
          ccInfo.usePredefines
        ),
        new ClionClangTidyConfigParams(ccInfo.ourClangTidyConfig, ccInfo.clangTidyConfig, false),
        ccInfo.unusedMode,
        new CLionClazyConfigParams(ccInfo.clazyConfig),
        ClionWantDiagnostics.Yes,
        ccInfo.dfaOptions,
        0
      )
    );

    var result = new CompletableFuture<ClionPublishDiagnosticsParams>();

    myRequestsPlanner.getServerAccessor()
      .post(ClangInteraction.newInteraction("checkPreprocessedCase")
              .requiresRecover()
              .action(server -> {
                ClangUtils.tie(result, server.clionCheckPreprocessedCase(params));
              })
              .onRejected(() -> result.complete(null))
              .onSkipped(() -> result.complete(null))
              .create()
      );
      return result;
  }

  @Override
  public boolean hadCrashes() {
    return myContext.getCrashHandler().hadCrashes();
  }

  @Override
  public @Nullable ClangdFatalError getFatalError() {
    return myRequestsPlanner.getServerAccessor().getFatalError();
  }

  @Override
  public boolean notifyDocumentOpened(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    return myWorkspace.applyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) return false;

      addOpenRequest(wf, openRequestId);

      if (!wf.isOpened()) {
        Document document = myContext.getIdeFacade().getDocument(file);

        wf.preambleChanged(skipPreamble(document));

        var nextVersion = wf.nextOpen();
        myRequestsPlanner.send(ClangOpenNotification.create(myContext, file, nextVersion));
      }

      return true;
    });
  }

  /**
   * Ids with ignoreSame count once, so opening twice needs one close. Other ids count each open:
   * opening twice gives 2 and needs two closes.
   */
  private static void addOpenRequest(@NotNull LocalWorkspaceFile wf, @NotNull OpenRequestId id) {
    Map<OpenRequestId, Integer> openRequests = wf.getOrDefault(OPEN_REQUESTS);

    if (id.ignoreSame()) {
      openRequests.putIfAbsent(id, 1);
    } else {
      openRequests.merge(id, 1, Integer::sum);
    }
  }


  @Override
  public void notifyDocumentClosed(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    final var url = file.getUrl();
    if (!myContext.getUrlConverter().isAcceptable(url)) return;

    final var macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);

    myWorkspace.modifyWithRead(Arrays.asList(url, macrosUrl), files -> {
      final var workspaceFile = files.get(url);
      assert workspaceFile != null: "requested file must not be null!";

      final var macrosWorkspaceFile = files.get(macrosUrl);
      assert macrosWorkspaceFile != null : "requested macros file must not be null!";

      // These early returns leave the server state untouched for unacceptable or unopened files
      // and for ids that still have open users.
      if(!isAcceptable(file)) return;
      if(!workspaceFile.isOpened()) return;
      if(!removeOpenRequest(workspaceFile, openRequestId)) return;
      final boolean isSaved = ! myIdeFacade.isModified(file);
      var helper = myIdeFacade.getFileFacade(file);
      var content = helper != null ? helper.getText().toString() : "";

      workspaceFile.preambleChanged(workspaceFile.getPreambleBounds());

      var nextVersion = workspaceFile.nextClose();
      myRequestsPlanner.send(ClangCloseNotification.create(
        myContext,
        workspaceFile.getUrl(),
        nextVersion,
        content,
        isSaved
      ));

      if (macrosWorkspaceFile.getVersion() >= 0) {
        myRequestsPlanner.send(new ClangDeleteNotification(myContext, macrosWorkspaceFile.getUrl(), macrosWorkspaceFile.nextDelete()));
      }
    });
  }

  private static @NotNull CharSequence notNullize(@Nullable CharSequence seq) {
    return seq != null ? seq : "";
  }
  /**
   * Remove open request with specific id from workspace file.
   *
   * @param wf workspace file with remaining open requests
   * @param id request id to remove (close)
   * @return true if all requests was removed and file is closed
   */
  private static boolean removeOpenRequest(@NotNull LocalWorkspaceFile wf, @NotNull OpenRequestId id) {
    // An id that was never added returns false and leaves the map unchanged.
    Map<OpenRequestId, Integer> openRequests = wf.get(OPEN_REQUESTS);

    if(openRequests.containsKey(id)) {

      // The remapping returns null at zero, which removes the entry: a count of 2 becomes 1 and
      // the method returns false, while a count of 1 is removed and the method returns true if no
      // other id remains.
      openRequests.merge(id, -1, (oldV, newV) -> oldV + newV > 0 ? oldV + newV : null);

      return openRequests.isEmpty();
    }

    return false;
  }

  @Override
  public void notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event) {
    myWorkspace.modifyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) return;

      final int editLine = event.getDocument().getLineNumber(event.getOffset());
      if (editLine <= wf.getPreambleBounds()) {
        wf.preambleChanged(skipPreamble(event.getDocument()));
      }

      var nextVersion = wf.nextChange();
      DidChangeTextDocumentParams params = prepareChangeParams(event, file, nextVersion);
      var isSaved = ! myIdeFacade.isModified(file);
      myRequestsPlanner.send(ClangChangeNotification.create(myContext, wf.getUrl(), nextVersion, params, isSaved));
    });
  }

  @Override
  public void notifyDocumentChanged(@NotNull String url, @NotNull String content) {
    myWorkspace.modifyWithRead(url, wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!myContext.getUrlConverter().isAcceptable(url)) return;

      wf.preambleChanged(skipPreamble(content));

      var nextVersion = wf.nextChange();
      DidChangeTextDocumentParams params = new DidChangeTextDocumentParams(
        new VersionedTextDocumentIdentifier(myContext.getUrlConverter().toUriFromUrl(url), nextVersion),
        Collections.singletonList(new TextDocumentContentChangeEvent(content))
      );
      myRequestsPlanner.send(ClangChangeNotification.create(myContext, wf.getUrl(), nextVersion, params, false));
    });
  }

  /**
   * The sync kind comes from the server capabilities and is None while they are unknown. Every
   * branch sends whole text as a single change: Incremental takes the file facade's text, with an
   * empty string for null, while Full and None take the document text.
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
      case Full:
      case None:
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
    // The deferrer runs in finally, so queued reparse work is sent even if workspace access
    // throws; on the early return it is still empty.
    var deferrer = new ClangHeavyRequestBuilder();

    try {
      final var url = file.getUrl();
      if (!myContext.getUrlConverter().isAcceptable(url)) return;
      final var macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);

      myWorkspace.modifyWithRead(Arrays.asList(url, macrosUrl), files -> {
        final var wf = files.get(url);
        assert wf != null: "requested file must not be null!";

        final var macrosWf = files.get(macrosUrl);
        assert macrosWf != null : "requested macros file must not be null!";

        notifyReparseRequiredImpl(file, wf, macrosWf, deferrer, false);
      });
    } finally {
      deferrer.runDeferred();
    }
  }

  /**
   * Returns null and logs when the project is disposed or the file is unacceptable or not opened.
   * Otherwise it creates the next parse response, stamped with the PSI and profile counters
   * getOrParse compares later. It then bumps the macros version and queues a reparse promise on
   * the deferrer, so the caller must run the deferrer afterwards.
   */
  private @Nullable ClangParseResponse notifyReparseRequiredImpl(@NotNull VirtualFile file,
                                                                 @NotNull LocalWorkspaceFile workspaceFile,
                                                                 @NotNull LocalWorkspaceFile macrosWorkspaceFile,
                                                                 @NotNull ClangHeavyRequestBuilder deferrer,
                                                                 boolean prepareOnly) {
    if (myContext.getProject().isDisposed()) {
      warnClangd(LOG, "Will not reparse file " + file.getName() + " because project is already disposed.");

      return null;
    }
    if (!isAcceptable(file)) {
      warnClangd(LOG, "Cannot reparse because file " + file.getName() + " is not acceptable.");

      return null;
    }

    if (!workspaceFile.isOpened()) {
      warnClangd(LOG, "Cannot reparse because file " + file.getName() + " is not opened locally.");

      return null;
    }

    var prevResponse = workspaceFile.getLastParseResponse();

    var response = workspaceFile.nextParse(file, true);
    response.putUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER, myIdeFacade.getPsiModificationCounter(myProject));
    response.putUserData(ClangParseResponse.PROFILE_MODIFICATION_COUNTER, myProfileModificationCounter.get());

    // the previous parse is cancelled only if nobody uses it anymore
    cancelParseGently(workspaceFile, prevResponse);

    final var macrosUrl = macrosWorkspaceFile.getUrl();
    final var macrosPath = new File(myContext.getUrlConverter().fromUrl(macrosUrl));
    // The macros file gets a new version with every reparse, and that version goes into the
    // reparse notification.
    final var macrosVersion = macrosWorkspaceFile.nextChange();

    myRequestsPlanner.send(ClangReparseNotification.createPromise(deferrer,
                                                                  myContext,
                                                                  file,
                                                                  response,
                                                                  macrosUrl,
                                                                  macrosPath,
                                                                  macrosVersion,
                                                                  prepareOnly));

    return response;
  }

  @Override
  public void notifyDocumentSaved(@NotNull VirtualFile file) {
    // Sends a save request only for acceptable files; versions are not changed.
    myWorkspace.modifyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) return;
      myRequestsPlanner.send(new ClangSaveRequest(myContext, wf.getUrl()));
    });
  }

  @Override
  public @NotNull CompletableFuture<List<? extends ClangCommandLineArgument>> parseCommandLine(
    @NotNull List<String> switches,
    @Nullable EnumSet<ClangOptionsFlags> flagsToInclude,
    @Nullable EnumSet<ClangOptionsFlags> flagsToExclude
  ) {
    var commandLine = new ClangCommandLine(
      switches,
      flagsEnumSetToBitField(flagsToInclude),
      flagsEnumSetToBitField(flagsToExclude)
    );
    var request = new ClangParseCommandLineRequest(commandLine);
    // Sent immediately instead of queued behind file requests.
    myRequestsPlanner.sendImmediately(request);

    return request.getResponse();
  }

  /**
   * ORs the flag values together; null gives 0. Flags with values 1 and 4 give 5.
   */
  private static int flagsEnumSetToBitField(@Nullable EnumSet<ClangOptionsFlags> flags) {
    if (flags == null) return 0;
    int bitField = 0;
    for (var flag: flags) {
      bitField |= flag.getValue();
    }
    return bitField;
  }

  @Override
  public void notifyDocumentMoved(@NotNull VirtualFile newFile, @NotNull String oldUrl, @NotNull String newUrl) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    assert newUrl.contentEquals(newFile.getUrl());
    if (oldUrl.contentEquals(newUrl)) return;

    final var oldMacrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, oldUrl);
    myWorkspace.modifyWithRead(Arrays.asList(oldUrl, newUrl, oldMacrosUrl), mapOfFiles -> {
      final var oldWf = mapOfFiles.get(oldUrl);
      final var oldMacrosWf = mapOfFiles.get(oldMacrosUrl);
      final var newWf = mapOfFiles.get(newUrl);

      ApplicationManager.getApplication().assertReadAccessAllowed();
      final var oldIsAcceptable = oldWf.getVersion() > 0;
      final var oldIsOpened = oldWf.isOpened();
      final var newIsAcceptable = isAcceptable(newFile);

      if (oldIsAcceptable && newIsAcceptable) {
        // An opened file keeps its open counters, summed into the new entry. Then the old file and
        // its macros file are deleted on the server and the new file is opened with its next
        // version.
        if (oldIsOpened) {
          Map<OpenRequestId, Integer> newOpenRequests = newWf.getOrDefault(OPEN_REQUESTS);
          Map<OpenRequestId, Integer> oldOpenRequests = oldWf.getOrDefault(OPEN_REQUESTS);
          oldOpenRequests.forEach((id, counter) -> newOpenRequests.merge(id, counter, Integer::sum));

          oldOpenRequests.clear();

          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldMacrosWf.getUrl(), oldMacrosWf.nextDelete()));
          myRequestsPlanner.send(ClangOpenNotification.create(myContext, newFile, newWf.nextOpen()));
        }
        else {
          // A file that was not opened only has its old entry deleted and its current text pushed
          // under the new URL.
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          sendContent(newWf, newFile);
        }
      }
      else if (oldIsAcceptable) {
        // The file became unacceptable: its open counters are dropped and the old entry is
        // deleted; the macros file is deleted only if the file was opened.
        Map<OpenRequestId, Integer> oldEditors = oldWf.getOrDefault(OPEN_REQUESTS);
        oldEditors.clear();

        myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldWf.getUrl(), oldWf.nextDelete()));
        if(oldIsOpened) {
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldMacrosWf.getUrl(), oldMacrosWf.nextDelete()));
        }
      }
      else if (newIsAcceptable) {
        // A newly acceptable file replays every IDE open request for it. If none of them opened it
        // and it has unsaved changes, its text is sent as a change.
        List<OpenRequestId> openRequests = myIdeFacade.getOpenRequests(myProject, newFile);
        for (OpenRequestId openRequest : openRequests) {
          notifyDocumentOpened(newFile, openRequest);
        }

        if (!newWf.isOpened() && myIdeFacade.isModified(newFile)) {
          sendContent(newWf, newFile);
        }
      }
    });
  }

  @Override
  public void notifySetCDB(@NotNull Collection<VirtualFile> forFiles) {
    var commands = new ArrayList<ClionCompileCommandParams>();
    var macrosPaths = new ArrayList<String>();
    var macrosContents = new ArrayList<String>();
    var cpp20ModulesContext = Cpp20ModulesContext.create(myContext);

    var userBatchSize = myContext.getProject().getUserData(ClangDaemonContext.CDB_BATCH_SIZE);
    var batchSize = userBatchSize != null ? userBatchSize : DEFAULT_CDB_BATCH_SIZE;
    var counter = 0;

    for (var file : forFiles) {
      var urlConv = myContext.getUrlConverter();
      var macrosPath = ClangRequestsHelper.getMacrosFilePath(myContext, file.getUrl()).getPath();

      // Each compilation command is computed in its own short read action.
      final var command = ReadAction.compute(() ->
        myIdeFacade.getCompilationCommand(urlConv, myProject, file, macrosPath, cpp20ModulesContext));

      if (command != null) {
        if (counter++ % batchSize == 0 && !commands.isEmpty()) {
          // The lists are copied because they are cleared right after the batch is handed to the
          // notification.
          var batch = new ClionSetCDBParams(new ArrayList<>(commands), new ArrayList<>(macrosPaths), new ArrayList<>(macrosContents), false);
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

    var lastBatch = new ClionSetCDBParams(commands, macrosPaths, macrosContents, true);
    myRequestsPlanner.sendImmediately(new ClangSetCDBNotification(lastBatch));
  }

  /**
   * Turns a file path into a document identifier using the URL converter.
   */
  private @NotNull TextDocumentIdentifier convertPathToDoc(@NotNull String path) {
    return new TextDocumentIdentifier(myContext.getUrlConverter().toUri(new File(path), false));
  }

  @Override
  public void notifyLoadIndex(@NotNull List<String> deletedPaths, @NotNull String symbolsDirPath) {
    // Each deleted path and the symbols directory become document identifiers before one
    // reload-index notification is sent.
    var deletedPathsDocs = ContainerUtil.map(deletedPaths, path -> convertPathToDoc(path));
    var dirPath = convertPathToDoc(symbolsDirPath);

    var NotifParams = new ClionReloadIndexParams(deletedPathsDocs, dirPath);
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
  public void notifyModuleMappingChanged(
    @NotNull List<String> moduleNames,
    @NotNull List<ClionCompileCommandParams> moduleCompileCommands,
    @NotNull List<String> modulePPDefines
  ) {
    // The mapping is stored on the remote workspace whether the interaction runs or is skipped, so
    // the workspace keeps it in both cases.
    var mapping =
      new CLionModuleMappingParams(moduleNames, moduleCompileCommands, modulePPDefines);

    myRequestsPlanner.sendImmediately(
      ClangInteraction
        .newInteraction("ModuleMappingsChanged")
        .action((server, ws) -> {
                  server.clionModuleMappingsChanged(mapping);
                  ws.setCpp20ModuleMapping(mapping);
                }

        )
        .onSkipped(ws -> ws.setCpp20ModuleMapping(mapping))
        .create()
    );
  }

  @Nullable
  public Endpoint remoteEndpoint() {
    return myRequestsPlanner.getServerAccessor().getRemoteEndpoint();
  }

  @Nullable
  public ServerConnection serverConnection() {
    return myRequestsPlanner.getServerAccessor().getServerConnection();
  }

  @NotNull
  @Override
  public CompletableFuture<Boolean> startUpServer() {
    // Completes with true at once when a connection is already active. Otherwise it sends an
    // interaction that requires recovery, completing with true when the action runs and false when
    // it is rejected or skipped.
    final var result = new CompletableFuture<Boolean>();

    final var connection = myRequestsPlanner.getServerAccessor().getServerConnection();

    if(connection != null && connection.isActive()) {
      result.complete(true);
    } else {
      myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("startUpServer")
                                          .requiresRecover()
                                          .action(server -> result.complete(true))
                                          .onRejected(() -> result.complete(false))
                                          .onSkipped(() -> result.complete(false))
                                          .create());
    }

    return result;
  }

  @NotNull
  @Override
  public ClangStopData shutDownServer() {
    return myRequestsPlanner.getServerAccessor().shutDown();
  }

  @Override
  public boolean isFileBanned(@NotNull String url) {
    return !ClangRequestsHelper.isAllowedByGuard(myContext, url);
  }

  @Override
  public void debugDumpServerState() {
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("DumpServerState")
                                        .action(server -> server.clionDumpServerState())
                                        .create());
  }

  @Override
  public String debugDumpUsages(@NotNull String url) {
    if (!Registry.is("clion.clang.clangd.debug.cancellation")) {
      return "Did you forgot to turn on 'clion.clang.clangd.debug.cancellation'?\n";
    }

    BiConsumer<@NotNull StringBuilder, @NotNull UserDataHolder> usagesDumper = (sb, usedObject) -> {
      UsagesInfo usages = usedObject.getUserData(USAGES_MAP);
      sb
        .append("usage counter = ").append(usages != null ? usages.id2Stack.size() : 0).append("\n");
      if (usages != null) {
        if (!usages.id2Stack.isEmpty()) {
          usages.id2Stack.values().forEach(ex -> {
            sb.append("=== Usage:");
            if (ex != null) {
              StackTraceElement[] stackTrace = ex.getStackTrace();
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
      }
    };

    return myWorkspace.apply(url, wf -> {
      var sb = new StringBuilder();

      // Iterating a synchronized set requires holding its own lock.
      synchronized (myDebugUsagesSet) { // lock by itself
        for (UserDataHolder holder: myDebugUsagesSet) {
          if (holder instanceof ClangParseResponse response) {
            sb.append("Parse ").append(response.getVersion()).append(": ")
              .append(isCanceled(response) ? "canceled" : "not canceled").append(", ")
              .append(response.isCancellable() ? "cancellable" : "not cancellable").append(", ")
              .append(areAnswersCompleted(response) ? "completed" : "not completed").append(", ")
            ;
            usagesDumper.accept(sb, response);
          } else if (holder instanceof ClangASTReadRequest<?, ?> request) {
            sb.append(request.getClass().getSimpleName()).append(": ")
              .append(isCanceled(request) ? "canceled" : "not canceled").append(", ")
              .append(request.getResponse().isDone() ? "completed" : "not completed").append(", ")
            ;
            usagesDumper.accept(sb, request);
          }
        }
      }

      return sb.toString();
    });
  }

  @Override
  public @NotNull CompletableFuture<ClangMemoryUsageInfo> debugDumpMemoryStat() {
    // Server failures complete the answer exceptionally, and skip or rejection completes it with
    // null. After a success the converted info is also published later on the message bus, but
    // only if the context still allows publishing.
    final var answer = new CompletableFuture<ClangMemoryUsageInfo>();

    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("DumpMemoryStat")
                                        .action(server ->
                                                  server.clionDebugDumpMemoryStat().whenComplete((info, ex) -> {
                                                    if (ex != null) {
                                                      answer.completeExceptionally(ex);
                                                      return;
                                                    }
                                                    final var memoryUsageInfo = new ClangMemoryUsageInfo(
                                                      info.getWorkingSet(),
                                                      info.getDrafts(),
                                                      info.getUnsaved(),
                                                      ContainerUtil.map(
                                                        info.getPerFile(),
                                                        perFile -> new ClangMemoryUsageInfo.PerFile(perFile.getPath(), perFile.getKb())
                                                      )
                                                    );
                                                    answer.complete(memoryUsageInfo);
                                                    myIdeFacade.sendMessageLater(() -> {
                                                      if (myContext.canPublishMessage()) {
                                                        myContext.getMessageBus()
                                                          .syncPublisher(ClangServerListener.TOPIC)
                                                          .onMemoryUsageInfoReceived(memoryUsageInfo);
                                                      }
                                                    });
                                                  })
                                        )
                                        .onSkipped(() -> answer.complete(null))
                                        .onRejected(() -> answer.complete(null))
                                        .create());

    return answer;
  }

  @Override
  public void debugCrashServer() {
    // Shuts down and exits the server object through its ClangServer type.
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("CrashServer")
                                        .action(serverObject -> {
                                                  var server = (ClangServer)serverObject;
                                                  server.shutdown();
                                                  server.exit();
                                                }
                                        )
                                        .create());
  }

  @Override
  public void waitUntilTasksFinished() {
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

  /**
   * The consumer runs only for a file opened on the server; otherwise the future is completed with
   * null.
   */
  private <T> @NotNull CompletableFuture<T> ifOpened(
    @NotNull VirtualFile file, @NotNull Function<LocalWorkspaceFile, CompletableFuture<T>> consumer
  ) {
    var future = myWorkspace.applyWithRead(file.getUrl(), wf -> {
      if (!wf.isOpened()) return CompletableFuture.completedFuture(null);
      return consumer.apply(wf);
    });

    return future;
  }

  /**
   * Equality covers URL, file version and offset, so any edit that bumps the version misses all
   * older entries.
   */
  private static final class GotoDefinitionKey {
    private final @NotNull String myUrl;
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
      return Objects.equals(myUrl, key.myUrl) && myOffset == key.myOffset && myFileVersion == key.myFileVersion;
    }

    @Override
    public int hashCode() {
      return Objects.hash(myUrl, myFileVersion, myOffset);
    }
  }

  /**
   * Returns null for a closed file. The last parse is reused unless it is older than the file
   * version, cancelled, failed, or stamped with a lower PSI or profile counter than now. For
   * example, a parse stamped at PSI count 100 is discarded once the count is 103, while a missing
   * stamp skips that check.
   */
  private @Nullable ClangParseResponse getOrParse(
    @NotNull VirtualFile file,
    @NotNull LocalWorkspaceFile workspaceFile,
    @NotNull LocalWorkspaceFile macrosWorkspaceFile,
    @Nullable ClangHeavyRequestBuilder deferrer
  ) {
    if (!workspaceFile.isOpened()) return null;

    var reparsedFile = workspaceFile.getLastParseResponse();

    if (reparsedFile != null) {
      // outdated after changes
      if (reparsedFile.getVersion() < workspaceFile.getVersion() ||
          // invalid because of cancellation
          isCanceled(reparsedFile) ||
          // already failed
          isInFailedState(reparsedFile)) {
        reparsedFile = null;
      }
      else {
        Long lastReparsedAtCounter = reparsedFile.getUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER);
        Long currentCounter = myIdeFacade.getPsiModificationCounter(myProject);

        if (currentCounter != null && lastReparsedAtCounter != null && currentCounter > lastReparsedAtCounter) {
          reparsedFile = null;
        }
        else {
          Long lastReparsedProfileCounter = reparsedFile.getUserData(ClangParseResponse.PROFILE_MODIFICATION_COUNTER);
          long curProfileModCounter = myProfileModificationCounter.get();

          if (lastReparsedProfileCounter != null && curProfileModCounter > lastReparsedProfileCounter) {
            reparsedFile = null;
          }
        }
      }
    }

    // A new parse is started only when a deferrer is given; getParsed passes null and so never
    // triggers one.
    if (reparsedFile == null && deferrer != null) {
      reparsedFile = notifyReparseRequiredImpl(file, workspaceFile, macrosWorkspaceFile, deferrer, false);
    }
    return reparsedFile;
  }

  /**
   * A cached request is reused if it is not cancelled and is either still running or finished
   * normally with a non-empty answer. Empty, failed or cancelled answers cause a new request to be
   * sent.
   */
  private @Nullable ClangGotoDefinitionRequest sendGotoDefinition(
    @NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse reparse, @NotNull VirtualFile file, int offset
  ) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    var requestCacheKey = new GotoDefinitionKey(reparse, offset);
    var cachedAnswer = myGotoDefinitionCache.getIfPresent(requestCacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      if (!cachedAnswer.getResponse().isDone()) return cachedAnswer; // request is running
      if (!cachedAnswer.getResponse().isCompletedExceptionally()) {
        try {
          var answer = cachedAnswer.getResponse().get();
          if (answer != null && !answer.isEmpty()) {
            return cachedAnswer; // request is done. It has result
          }
        } catch (Throwable ignored) {
          // ignore any failure and send a new request
        }
      }
    }

    var paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    var gotoRequest = new ClangGotoDefinitionRequest(myContext, wf, paramsAndRange.first);
    myRequestsPlanner.send(gotoRequest);
    // Stored for every offset of the identifier, but only once the parse's answers are complete.
    cacheGotoRequest(myGotoDefinitionCache, requestCacheKey, gotoRequest, reparse, paramsAndRange.second);

    return gotoRequest;
  }

  private @Nullable ClangGotoTypeDeclarationRequest sendGotoTypeDeclaration(
    @NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse reparse, @NotNull VirtualFile file, int offset
  ) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    var requestCacheKey = new GotoDefinitionKey(reparse, offset);
    var cachedAnswer = myGotoTypeDeclarationCache.getIfPresent(requestCacheKey);
    // Any non-cancelled cached request is returned, including one that finished empty or failed.
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;

    var paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    var gotoRequest = new ClangGotoTypeDeclarationRequest(myContext, wf, paramsAndRange.first);
    myRequestsPlanner.send(gotoRequest);
    cacheGotoRequest(myGotoTypeDeclarationCache, requestCacheKey, gotoRequest, reparse, paramsAndRange.second);

    return gotoRequest;
  }

  @NotNull
  private ClangInlayHintsRequest sendInlayHints(
    @NotNull LocalWorkspaceFile wf,
    @NotNull VirtualFile file,
    @Nullable ClionClangNamehintConfigParams parameterConfig,
    @Nullable ClionClangTypehintConfigParams typeConfig
  ) {
    // Light virtual files neither read nor fill the cache, so each query on them sends a new
    // request.
    final var isLightVirtualFile = file instanceof LightVirtualFile;
    final var cacheKey = new InlayHintsKey(file.getUrl(), parameterConfig, typeConfig);

    if (!isLightVirtualFile) {
      final var cachedAnswer = (ClangInlayHintsRequest) myContentDependentCache.getInlayHintsCache().get(cacheKey);
      if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;
    }

    var docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    var request = new ClangInlayHintsRequest(myContext, wf.getUrl(), file, docIdent, parameterConfig, typeConfig);
    myRequestsPlanner.send(request);

    if (!isLightVirtualFile) {
      myContentDependentCache.getInlayHintsCache().put(cacheKey, request);
    }

    return request;
  }

  private @Nullable ClangClionHoverInfoRequest sendClionHoverInfo(
    @NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset
  ) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Cached by URL and offset until the next PSI change clears the content-dependent caches.
    HoverInfoKey hoverInfoKey = new HoverInfoKey(file.getUrl(), offset);
    ClangClionHoverInfoRequest cachedAnswer = myContentDependentCache.getHoverInfoCache().get(hoverInfoKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;

    var paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    var hoverInfoRequest = new ClangClionHoverInfoRequest(wf.getUrl(), paramsAndRange.first);

    myRequestsPlanner.send(hoverInfoRequest);
    myContentDependentCache.getHoverInfoCache().put(hoverInfoKey, hoverInfoRequest);

    return hoverInfoRequest;
  }

  private @Nullable ClangClionLineMarkersRequest sendClionLineMarkers(
    @NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file,
    int fromOffset, int toOffset, boolean fast
  ) {
    // The fast flag is part of the key. Without a document no request is sent and null is
    // returned.
    LineMarkersKey lineMarkersCacheKey = new LineMarkersKey(file.getUrl(), fromOffset, toOffset, fast);
    ClangClionLineMarkersRequest cachedAnswer = myContentDependentCache.getLineMarkersCache().get(lineMarkersCacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;

    var document = myContext.getIdeFacade().getDocument(file);
    if (document == null) return null;

    var docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    var lspRange = offsets2Range(document, fromOffset, toOffset);
    var request = new ClangClionLineMarkersRequest(wf.getUrl(), docIdent, lspRange, fast);

    myRequestsPlanner.send(request);
    myContentDependentCache.getLineMarkersCache().put(lineMarkersCacheKey, request);

    return request;
  }

  private @Nullable ClangTestLineMarkersRequest sendClionTestLineMarkers(
    @NotNull LocalWorkspaceFile wf,
    @NotNull VirtualFile file,
    @NotNull List<String> enabledFrameworkNames
  ) {
    TestLineMarkersKey cacheKey = new TestLineMarkersKey(file.getUrl(), enabledFrameworkNames);
    ClangTestLineMarkersRequest cachedAnswer = myContentDependentCache.getTestLineMarkersCache().get(cacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;

    var document = myContext.getIdeFacade().getDocument(file);
    if (document == null) return null;

    var docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    var request = new ClangTestLineMarkersRequest(wf.getUrl(), docIdent, enabledFrameworkNames);

    myRequestsPlanner.send(request);
    myContentDependentCache.getTestLineMarkersCache().put(cacheKey, request);

    return request;
  }

  private @Nullable ClangSignatureHelpRequest sendSignatureHelp(
    @NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset
  ) {
    // Cached by URL and offset; null is returned when the offset cannot be turned into a line and
    // column.
    SignatureHelpKey cacheKey = new SignatureHelpKey(file.getUrl(), offset);
    ClangSignatureHelpRequest cachedAnswer = myContentDependentCache.getSignatureHelpCache().get(cacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;

    var params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;

    var request = new ClangSignatureHelpRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);
    myContentDependentCache.getSignatureHelpCache().put(cacheKey, request);

    return request;
  }

  private @Nullable ClangFindUsagesRequest sendFindUsages(
    @NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset
  ) {
    // Not cached: every call sends a new request, with the static-only option taken from the
    // project's clangd settings.
    var posAndRange = findLine(file, offset, (text, lineColumn) -> {
      TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      Position position = new Position(lineColumn.line, lineColumn.column);
      TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);
      return Pair.create(params, ClangUtils.findIdentifierRange(text, offset));
    });
    if (posAndRange == null) return null;

    var params = new CLionFindUsagesParams(posAndRange.first);
    params.setOnlyStatic(ClangdSettings.getInstance(myProject).getIndexerStaticOnly());
    var request = new ClangFindUsagesRequest(wf, params);

    myRequestsPlanner.send(request);

    return request;
  }

  private @Nullable ClangGetLocalVariablesRequest sendGetLocalVariables(
    @NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int line
  ) {
    TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    // The position is column 0 of the given line. The planner receives a promise wrapping the
    // request, and the request itself is returned for its response.
    Position position = new Position(line, 0);
    var params = new TextDocumentPositionParams(textDocIdent, position);

    var request = new ClangGetLocalVariablesRequest(myContext, wf, params);
    myRequestsPlanner.send(ClangGetLocalVariablesRequest.createPromise(myContext, request));

    return request;
  }

  private @Nullable ClangMatchAngleBracketRequest sendMatchAngleBracket(
    @NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse reparse, @NotNull VirtualFile file, int offset
  ) {
    // Sent as the request's own promise; the parse argument is not needed to build it.
    var paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    var matchRequest = new ClangMatchAngleBracketRequest(wf, paramsAndRange.first);
    myRequestsPlanner.send(matchRequest.createPromise());

    return matchRequest;
  }

  private @Nullable ClangMatchPPRequest sendMatchPP(
    @NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset
  ) {
    var paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    var matchPPRequest = new ClangMatchPPRequest(wf.getUrl(), paramsAndRange.first);
    myRequestsPlanner.send(matchPPRequest.createPromise());

    return matchPPRequest;
  }


  private @Nullable ClangDumpASTRequest sendDumpAST(
    @NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset
  ) {
    var params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;

    var dumpASTRequest = new ClangDumpASTRequest(wf.getUrl(), params);
    myRequestsPlanner.send(dumpASTRequest);

    return dumpASTRequest;
  }

  private @NotNull CompletableFuture<String> sendRequestClangFormatConfiguration(@NotNull VirtualFile file) {
    // Only the document identifier matters here, so the position is taken at offset 0, which fails
    // only when the file facade is missing.
    var params = toTextDocumentPositionParams(file, 0);
    if (params == null) return CompletableFuture.completedFuture(null);

    var formatConfigurationRequest = new ClangFormatConfigurationRequest(file.getUrl(), params);
    myRequestsPlanner.send(formatConfigurationRequest);

    return formatConfigurationRequest.getResponse();
  }

  private @Nullable ClangDumpTokensRequest sendDumpTokens(
    @NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset
  ) {
    var params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;

    var request = new ClangDumpTokensRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);

    return request;
  }

  private static @NotNull FormattingOptions buildFormattingOptions(@Nullable String style) {
    // Tab size 4 with spaces; these are the fixed base options for both formatting and indenting.
    FormattingOptions options = new FormattingOptions(4, true);
    if(style != null) {
      // the style is passed as a plain YAML string
      options.putString("style", "#yaml\n" + style);
    }

    return options;
  }


  /**
   * The whole document text travels in the options under "code". A negative cursor offset is sent
   * as position -1, -1; otherwise it is converted like the range ends.
   */
  private @NotNull CompletableFuture<List<ClangLineColReplace>> sendFormatRangeRequest(
    @NotNull VirtualFile file, @NotNull TextRange range, @Nullable String style, int cursorOffset
  ) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    var document = myContext.getIdeFacade().getDocument(file);
    if (document == null) return CompletableFuture.completedFuture(null);

    var identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    var options = buildFormattingOptions(style);
    options.putString("code", document.getText());

    Position cursorPosition;
    if (cursorOffset < 0) {
      cursorPosition = new Position(-1, -1);
    } else {
      cursorPosition = offset2LspPos(document, cursorOffset);
    }

    var params = new CLionDocumentRangeFormattingParams(identifier, options,
                                                        new Range(
                                                          offset2LspPos(document, range.getStartOffset()),
                                                          offset2LspPos(document, range.getEndOffset())
                                                        ),
                                                        cursorPosition);
    var request = new ClangFormatRangeRequest(file.getUrl(), params);
    myRequestsPlanner.send(request);

    return request.getResponse();
  }

  private @NotNull CompletableFuture<List<ClangLineColReplace>> sendIndentRequest(
    @NotNull VirtualFile file, int lineStartOffset, @Nullable String style
  ) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    var document = myContext.getIdeFacade().getDocument(file);
    if (document == null) return CompletableFuture.completedFuture(null);

    var identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    // Indentation is asked as on-type formatting with a newline typed at the line start, with the
    // full text and style in the options.
    var params = new DocumentOnTypeFormattingParams(offset2LspPos(document, lineStartOffset), "\n");
    params.setTextDocument(identifier);
    var options = buildFormattingOptions(style);
    options.putString("code", document.getText());
    params.setOptions(options);

    var request = new ClangIndentRequest(file.getUrl(), params);
    myRequestsPlanner.send(request);

    return request.getResponse();
  }

  private @NotNull CompletableFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> sendRequestComplete(
    @NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int line, int column, @NotNull String fileText,
    @NotNull CompletionTriggerKind kind, @NotNull int completionKind, Pair<Integer, ArrayList<String>> postfixTemplates
  ) {
    // The trigger kind goes into the completion context of the params.
    var params = toCompletionParams(file, line, column, fileText, completionKind, postfixTemplates);

    final var context = new CompletionContext();
    context.setTriggerKind(kind);
    params.setContext(context);

    var request = new ClangCompletionRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);

    return request.getResponse();
  }

  private @Nullable Pair<TextDocumentIdentifier, Position> textDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    return findLine(file, offset, (text, lineColumn) -> {
      TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      Position position = new Position(lineColumn.line, lineColumn.column);
      return Pair.create(textDocIdent, position);
    });
  }

  /**
   * Returns null when the file has no facade or the offset cannot be mapped to a line and column;
   * otherwise it applies the callback to the text and that position.
   */
  private <R> R findLine(
    @NotNull VirtualFile file, int offset, @NotNull BiFunction<CharSequence, LineColumn, R> lineConsumer
  ) {
    var helper = myIdeFacade.getFileFacade(file);
    var lineColumn = helper != null ? helper.getLineColumn(offset) : null;
    var content = helper != null ? helper.getText() : null;
    if (content == null || lineColumn == null) return null;

    return lineConsumer.apply(content, lineColumn);
  }

  /**
   * Nothing is cached while the parse's answers are incomplete. With a range, every offset in
   * [start, end) gets a key: a range of 10 to 14 stores keys 10, 11, 12 and 13 for the same
   * request. Without a range only the requested key is stored.
   */
  private static <T> void cacheGotoRequest(
    @NotNull Cache<GotoDefinitionKey, T> cache,
    @NotNull GotoDefinitionKey requestCacheKey,
    @NotNull T gotoRequest,
    @NotNull ClangParseResponse reparse,
    @Nullable TextRange range
  ) {
    if (!areAnswersCompleted(reparse)) return;

    if (range != null) {
      for (int cacheOffset = range.getStartOffset(); cacheOffset < range.getEndOffset(); cacheOffset++) {
        GotoDefinitionKey key = new GotoDefinitionKey(reparse, cacheOffset);
        cache.put(key, gotoRequest);
      }
    } else {
      cache.put(requestCacheKey, gotoRequest);
    }
  }

  /**
   * Pairs the LSP position with the identifier range around the offset; the range drives
   * cacheGotoRequest.
   */
  private @Nullable Pair<TextDocumentPositionParams, TextRange> getParamsAndRange(@NotNull VirtualFile file, int offset) {
    return findLine(file, offset, (text, lineColumn) -> {
      TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      Position position = new Position(lineColumn.line, lineColumn.column);
      TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);
      return Pair.create(params, ClangUtils.findIdentifierRange(text, offset));
    });
  }

  private @Nullable TextDocumentPositionParams toTextDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    Pair<TextDocumentIdentifier, Position> params = textDocumentPositionParams(file, offset);
    if (params == null) return null;

    return new TextDocumentPositionParams(params.first, params.second);
  }

  /**
   * postfixTemplates is dereferenced, so callers must pass a non-null pair.
   */
  private @NotNull CLionCompletionParams toCompletionParams(
    @NotNull VirtualFile file, int line, int column,
    @NotNull String fileText,
    @NotNull int completionKind,
    Pair<Integer, ArrayList<String>> postfixTemplates
  ) {
    Pair<TextDocumentIdentifier, Position> params =
      Pair.create(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)), new Position(line,column));

    return new CLionCompletionParams(params.first, params.second, fileText, completionKind, postfixTemplates.first, postfixTemplates.second);
  }

  /**
   * Does nothing when the file facade gives no text. Otherwise it updates the preamble, bumps the
   * version and sends the full text as a single change marked not saved.
   */
  private void sendContent(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile virtFile) {
    var helper = myIdeFacade.getFileFacade(virtFile);

    var fileText = helper != null ? helper.getText() : null;
    if(fileText != null) {
      wf.preambleChanged(skipPreamble(fileText));

      var nextVersion = wf.nextChange();

      final var changeEvent = new TextDocumentContentChangeEvent();
      changeEvent.setText(notNullize(fileText).toString());

      final var id = new VersionedTextDocumentIdentifier();
      id.setUri(myContext.getUrlConverter().toUri(virtFile));
      id.setVersion(nextVersion);

      myRequestsPlanner.send(
        ClangChangeNotification.create(
          myContext,
          wf.getUrl(),
          nextVersion,
          new DidChangeTextDocumentParams(id, Collections.singletonList(changeEvent)),
          false
        )
      );
    }
  }

  /**
   * Both the URL converter and the clangd bridge must accept the file.
   */
  private boolean isAcceptable(@NotNull  VirtualFile file) {
    return myContext.getUrlConverter().isAcceptable(file.getUrl()) && ClangdBridge.isSupported(myProject, file);
  }

  /**
   * nextID only grows, so ids are never reused within one object, even after all usages are freed.
   */
  private static class UsagesInfo {
    // usage id -> stack trace of the place that took the usage (null unless cancellation debugging is on)
    final @NotNull Map<Integer, Exception> id2Stack = new HashMap<>(12);
    int nextID = 0;
  }
}
