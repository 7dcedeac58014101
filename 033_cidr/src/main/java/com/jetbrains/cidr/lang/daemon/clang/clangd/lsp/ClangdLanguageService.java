/*
 * Connects the IDE's editors and PSI to a clangd language server. It keeps a local workspace
 * record for each source file and for its companion macros file, and turns opens, edits, closes,
 * moves and saves into versioned notifications. It also turns IDE queries into requests that go
 * out through a requests planner. Before most queries it takes the file's last parse response and
 * reuses it unless its version, cancel flag, failure state, PSI counter or inspection-profile
 * counter shows it is stale; otherwise it starts a reparse. Parse responses and AST read requests
 * carry a usage count in their user data, and releasing the last usage cancels any unfinished
 * server work for that object. Workspace state is read and changed only inside the workspace's
 * apply/modify callbacks, and heavy work deferred there runs after the callback returns.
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
import com.intellij.profile.ProfileChangeAdapter;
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionModuleMappingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionSymbolInformation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionWorkspaceSymbolParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionLineMarker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMatchAngleBracketRequest;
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClionHoverInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.PendingParseListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.usages.ClangFoundUsage;
import com.jetbrains.cidr.lang.highlighting.ClangBracketMatchResult;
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

/**
 * Besides serving queries, the class listens to the workspace for pending-parse overflow and to
 * the project message bus for PSI modification count changes. The constructor also subscribes an
 * anonymous listener for inspection profile changes.
 */
public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {
  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());
  /** Set of existing editors for file. It lives as user data inside the file into 'workspace' */
  private static final WorkspaceFile.Key<Map<OpenRequestId, Integer>> OPEN_REQUESTS = new WorkspaceFile.Key<>("OpenRequests", HashMap::new);
  /** Mapping of state of usages of the specific 'object'. It lives as userdata of the object */
  private static final Key<UsagesInfo> USAGES_MAP = new Key<>("UsagesMap");
  /** Flag that object was canceled in clangd. It lives as userdata of the object */
  private static final Key<Object> CANCELED_FLAG = new Key<>("CanceledFlag");

  /**
   * Supplies the project, workspace, IDE facade, URL converter and message bus used throughout. It
   * is also the Disposable that parents the bus connections made in the constructor, so disposing
   * it in stop() disconnects them.
   */
  @NotNull private final ClangDaemonContext myContext;
  @NotNull protected final Project myProject;
  @NotNull private final ClangLocalWorkspace myWorkspace;
  @NotNull private final ClangIdeFacade myIdeFacade;

  /**
   * All outgoing traffic passes through this planner. Document notifications and parse-bound
   * requests use send, while control, debug and startup interactions use sendImmediately. The
   * symbol and preprocessed-case queries bypass both and post directly on the planner's server
   * accessor.
   */
  @NotNull protected final ClangdRequestsPlanner myRequestsPlanner;
  @NotNull private final ClangMemoryUsageWatchDog myMemoryUsageWatchDog;

  // for crash-debugging only:
  @NotNull private final Set<UserDataHolder> myDebugUsagesSet = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

  /**
   * Answer caches for hover, line markers, test line markers, inlay hints and signature help. They
   * are keyed by URL and position or settings but not by parse version, so
   * modificationCountChanged empties them on every PSI modification count change.
   */
  @NotNull private final ClangdContentDependentCaches myContentDependentCache = new ClangdContentDependentCaches();
  /**
   * Raised on every inspection profile change. Each new parse response is stamped with the current
   * value, so getOrParse can see that the profile changed after that parse and reparse the file.
   */
  @NotNull private final AtomicLong myProfileModificationCounter = new AtomicLong(0L);

  /**
   * Go-to-definition requests keyed by URL, parse version and offset, with at most 4096 entries
   * under size-based eviction. Because the parse version is part of the key, entries from an older
   * parse can no longer be hit and simply age out.
   */
  @NotNull
  private final Cache<GotoDefinitionKey, ClangGotoDefinitionRequest> myGotoDefinitionCache =
      CacheBuilder.newBuilder().maximumSize(4096).build();

  /**
   * Uses the same key scheme and limit as the definition cache but is kept separate. Otherwise a
   * type-declaration lookup could be answered with a definition request cached for the same
   * position.
   */
  private final Cache<GotoDefinitionKey, ClangGotoTypeDeclarationRequest> myGotoTypeDeclarationCache =
      CacheBuilder.newBuilder().maximumSize(4096).build();

  /**
   * The planner gets a server accessor created from the context, and the workspace is told to
   * report parse overflow to onOverflow. The watchdog is built with this instance. Both bus
   * connections use the context as parent, so they live exactly as long as the context.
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

    // The interaction sent here has an empty action, so it carries no work of its own. Any effect
    // comes only from the planner dispatching it as soon as the service is built.
    if (context.shouldStartServerImmediately()) {
      myRequestsPlanner.sendImmediately(ClangInteraction.createSimple("Misc", server -> {}, true));
    }

    // A profile change only bumps the counter; cached parses stay in place. Staleness is checked
    // lazily, when getOrParse next compares the counter with the value stamped on the file's last
    // parse.
    context.getProject().getMessageBus().connect(context).subscribe(ProfileChangeAdapter.TOPIC, new ProfileChangeAdapter() {
      @Override
      public void profileChanged(@NotNull InspectionProfile profile) {
        myProfileModificationCounter.incrementAndGet();
      }
    });
  }

  /**
   * The workspace calls this when pending parses overflow. The oldest one goes straight to
   * sendCancelParse, so unlike cancelParse it ignores usage counts, file version and completion.
   * It skips only a response already flagged as canceled.
   */
  @Override
  public void onOverflow(@NotNull ClangParseResponse oldest) {
    myWorkspace.modify(oldest.getUrl(), wf -> sendCancelParse(wf, oldest));
  }

  /**
   * The content-dependent caches are keyed without a parse version, so they are emptied whenever
   * the PSI modification count changes, which keeps answers for old content from being reused. The
   * goto caches are left alone because their keys already include the parse version.
   */
  @Override
  public void modificationCountChanged() {
    myContentDependentCache.clear();
  }

  @Override
  public @NotNull ClangDaemonContext getContext() {
    return myContext;
  }

  @Override
  public boolean isDummy() {
    return false;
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

  @Override
  public @NotNull ClangMemoryUsageWatchDog getMemoryUsageWatchDog() {
    return myMemoryUsageWatchDog;
  }

  /**
   * Goes through computeWithParsedInternal, so the file is parsed or reparsed first, and the
   * request may be reused from the definition cache. applyConsumer releases the result right after
   * consumer returns, which drops its usages and can cancel the request if it is still running.
   */
  @Override
  public <E extends Throwable> void gotoDefinition(@NotNull VirtualFile file,
                                                   int offset,
                                                   @NotNull ClangResultConsumer<List<ClangSym>, E> consumer) throws E {
    var res = computeWithParsedInternal("gotoDefinition", file, (wf, response) -> sendGotoDefinition(wf, response, file, offset));
    applyConsumer(consumer, res);
  }

  /**
   * Unlike gotoDefinition, this keeps the document open for the whole call under its own
   * open-request id. A file that no editor has open is therefore opened on the server, parsed,
   * queried and closed again once the consumer finishes. The consumer's identity hash varies the
   * id between concurrent callers.
   */
  @Override
  public <E extends Throwable> void findUsages(@NotNull VirtualFile file,
                                               int offset,
                                               @NotNull ClangResultConsumer<List<ClangFoundUsage>, E> consumer) throws E {
    var openRequestId =
      new SimpleOpenRequestId(getClass(), "findUsages for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      var res = computeWithParsedInternal("findUsages", file, (wf, resp) -> sendFindUsages(wf, file, offset));
      applyConsumer(consumer, res);
    }
    finally {
      // Closing in finally keeps the open-request count balanced even when parsing or the consumer
      // throws. A leftover entry would keep notifyDocumentClosed from ever sending the close,
      // because close is only sent once the map is empty.
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * Follows the same open, parse, query and close pattern as findUsages. The query position is
   * column 0 of the given line, which is an LSP line index and therefore zero-based.
   */
  @Override
  public <E extends Throwable> void getLocalVariables(@NotNull VirtualFile file,
                                                      int line,
                                                      @NotNull ClangResultConsumer<List<String>, E> consumer) throws E {
    var openRequestId = new SimpleOpenRequestId(getClass(), "getLocalVariables for " +
                                                            file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      var res = computeWithParsedInternal("getLocalVariables", file, (wf, resp) -> sendGetLocalVariables(wf, file, line));

      applyConsumer(consumer, res);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * The request is built against the current parse and released after the consumer runs.
   * sendMatchAngleBracket returns null when the file has no text facade, and that gives a result
   * already completed with null.
   */
  @Override
  public <E extends Throwable> void matchAngleBracket(@NotNull VirtualFile file,
                                                      int offset,
                                                      @NotNull ClangResultConsumer<ClangBracketMatchResult, E> consumer) throws E {
    var res = computeWithParsedInternal("matchAngleBracket", file, (wf, response) -> sendMatchAngleBracket(wf, response, file, offset));
    applyConsumer(consumer, res);
  }

  @Override
  public <E extends Throwable> void gotoTypeDeclaration(@NotNull VirtualFile file,
                                                        int offset,
                                                        @NotNull ClangResultConsumer<List<ClangSym>, E> consumer) throws E {
    var res = computeWithParsedInternal("clionTypeDeclaration", file, (wf, response) -> sendGotoTypeDeclaration(wf, response, file, offset));
    applyConsumer(consumer, res);
  }

  /**
   * Opens the document only while the hover request is being built.
   * computeWithOpenedAndParsedInternal closes it before applyConsumer runs, so the consumer reads
   * the answer after the open-request id has been removed again.
   */
  @Override
  public <E extends Throwable> void getHoverInfo(@NotNull VirtualFile file,
                                                 int offset,
                                                 @NotNull ClangResultConsumer<ClionHoverInfo, E> consumer) throws E {
    var res =
      computeWithOpenedAndParsedInternal("clionHoverInfo", file, (wf, response) -> sendClionHoverInfo(wf, file, offset));
    applyConsumer(consumer, res);
  }

  @Override
  public <E extends Throwable> void dumpAST(@NotNull VirtualFile file,
                                            int offset,
                                            @NotNull ClangResultConsumer<String, E> consumer) throws E {
    var res = computeWithParsedInternal("dumpAST", file, (wf, response) -> sendDumpAST(wf, file, offset));
    applyConsumer(consumer, res);
  }

  @Override
  public <E extends Throwable> void dumpTokens(@NotNull VirtualFile file, int offset, @NotNull ClangResultConsumer<String, E> consumer)
    throws E {
    var res = computeWithParsedInternal("dumpTokens", file, (wf, response) -> sendDumpTokens(wf, file, offset));
    applyConsumer(consumer, res);
  }

  /**
   * Completion does not wait for a parse. The file must already be open (withOpenedFile otherwise
   * yields a future completed with null), and the caller-supplied text and position are sent as
   * they are. The result's release action is empty because no usage was tracked.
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
    CompletableFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> future = withOpenedFile(file, (wf) -> sendRequestComplete(
      wf, file, line, column, fileText, kind, completionKind, postfixTemplates));
    var result = new ClangResultImpl<Either<List<CLionCompletionItem>, CLionCompletionList>>(
      "complete",
      future,
      () -> {
      });
    applyConsumer(consumer, result);
  }

  /**
   * The offsets are turned into an LSP range against the IDE document. Requests are cached per
   * URL, range and the fast flag, so this call and getSlowLineMarkers for the same range never
   * share an entry.
   */
  @Override
  public <E extends Throwable> void getFastLineMarkers(@NotNull VirtualFile file,
                                                       int fromOffset,
                                                       int toOffset,
                                                       @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer)
    throws E {
    var res = computeWithParsedInternal("getFastLineMarkers", file,
                                        (wf, response) -> sendClionLineMarkers(wf,
                                                                                           file,
                                                                                           fromOffset,
                                                                                           toOffset,
                                                                                           true));
    applyConsumer(consumer, res);
  }

  /**
   * Identical to getFastLineMarkers except that the flag is false, which asks the server for the
   * slower marker set and gives a separate cache key.
   */
  @Override
  public <E extends Throwable> void getSlowLineMarkers(@NotNull VirtualFile file,
                                                       int fromOffset,
                                                       int toOffset,
                                                       @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer)
    throws E {
    var res = computeWithParsedInternal("getSlowLineMarkers", file,
                                        (wf, response) -> sendClionLineMarkers(wf,
                                                                                           file,
                                                                                           fromOffset,
                                                                                           toOffset,
                                                                                           false));
    applyConsumer(consumer, res);
  }

  /**
   * Requests are cached by URL together with the list of enabled framework names. A different
   * list, or the same names in another order, therefore misses the cache if the list's equality is
   * order-sensitive.
   */
  @Override
  public <E extends Throwable> void getTestLineMarkers(@NotNull VirtualFile file,
                                                       @NotNull List<String> enabledTestFrameworksNames,
                                                       @NotNull ClangResultConsumer<List<ClionTestRunLineMarker>, E> consumer)
    throws E {
    var res = computeWithParsedInternal("getTestRunLineMarkers", file,
                                        (wf, response) -> sendClionTestLineMarkers(wf, file,
                                                                                           enabledTestFrameworksNames));
    applyConsumer(consumer, res);
  }

  /**
   * Opens the file while the request is built. Answers are cached per URL and both hint
   * configurations, except for LightVirtualFile instances, which always get a fresh request.
   */
  @Override
  public <E extends Throwable> void getInlayHints(@NotNull VirtualFile file,
                                                  @Nullable ClionClangNamehintConfigParams parameterConfig,
                                                  @Nullable ClionClangTypehintConfigParams typeConfig,
                                                  @NotNull ClangResultConsumer<CachingSupplier<ClangdInlayHintData>, E> consumer)
    throws E {
    var res = computeWithOpenedAndParsedInternal("getInlayHints", file,
                                                 (wf, response) -> sendInlayHints(wf,
                                                                                          file,
                                                                                          parameterConfig,
                                                                                          typeConfig));
    applyConsumer(consumer, res);
  }

  /**
   * Cached by URL and offset in the content-dependent cache. The result is null when the file has
   * no text facade to map the offset to a line and column.
   */
  @Override
  public <E extends Throwable> void getSignatureHelp(@NotNull VirtualFile file,
                                                     int offset,
                                                     @NotNull ClangResultConsumer<SignatureHelp, E> consumer)
    throws E {
    var res = computeWithParsedInternal("getSignatureHelp", file,
                                        (wf, response) -> sendSignatureHelp(wf, file, offset));
    applyConsumer(consumer, res);
  }

  /**
   * Asks the server directly, without the workspace or any parse. The returned future is never
   * completed exceptionally here: a failed server call passes a null result to whenComplete, and
   * skipped or rejected interactions also complete it with null.
   */
  @Override
  public @NotNull CompletableFuture<ClionFileStats> requestTimingStats(@NotNull VirtualFile file) {
    var result = new CompletableFuture<ClionFileStats>();
    myRequestsPlanner.sendImmediately(
      ClangInteraction
        .newInteraction("RequestTimingsStat")
        .action((Consumer<ClangServer>)server -> server
          .clionRequestTimingsStat(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)))
          .whenComplete((res, ex) -> result.complete(res)))
        .onSkipped(() -> result.complete(null))
        .onRejected(() -> result.complete(null))
        .requiresRecover()
        .create());
    return result;
  }

  /**
   * Runs under read access for the workspace file and sends the preprocess request through the
   * normal queue. The request's own response future is returned directly, so this future completes
   * only when the request's does.
   */
  @Override
  public @NotNull CompletableFuture<String> preprocess(@NotNull VirtualFile file) {
    return myWorkspace.applyWithRead(file.getUrl(), wf -> {
      TextDocumentIdentifier doc = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      ClangPreprocessRequest request = new ClangPreprocessRequest(wf.getUrl(), doc);
      myRequestsPlanner.send(request);
      return request.getResponse();
    });
  }

  /**
   * Only open files are served; for any other file the future is already completed with null.
   */
  @Override
  public @NotNull CompletableFuture<String> requestClangFormatConfiguration(@NotNull VirtualFile file) {
    return withOpenedFile(file, wf -> sendRequestClangFormatConfiguration(file));
  }

  /**
   * Does not require the file to be open, because the whole document text travels inside the
   * formatting options. It does need an IDE document; without one the future completes with null.
   */
  @Override
  public @NotNull CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull VirtualFile file,
                                                                           @NotNull TextRange range,
                                                                           @Nullable String style,
                                                                           int cursorOffset) {
    return myWorkspace.applyWithRead(file.getUrl(), wf -> sendFormatRangeRequest(file, range, style, cursorOffset));
  }

  @Override
  public @NotNull CompletableFuture<List<ClangLineColReplace>> indentLine(@NotNull VirtualFile file,
                                                                          int lineStartOffset,
                                                                          @Nullable String style) {
    // A file that fails isAcceptable gets a future already completed with null, and the server is
    // never contacted.
    return myWorkspace
      .applyWithRead(file.getUrl(), wf -> isAcceptable(file)
                                          ? sendIndentRequest(file, lineStartOffset, style)
                                          : CompletableFuture.completedFuture(null));
  }

  /**
   * Locks the file and its macros file under read access but passes no deferrer to getOrParse, so
   * it never starts a reparse. It returns the last parse only while that is current, and null for
   * stale, canceled, failed, closed or unacceptable files. No usage is tracked, so nothing here
   * holds the returned response back from cancellation.
   */
  @Override
  public @Nullable ClangParseResponse getParsed(@NotNull VirtualFile file) {
    String url = file.getUrl();
    if (!myContext.getUrlConverter().isAcceptable(url)) return null;
    String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
    // Both records are taken together because getOrParse, and the reparse it can start, need the
    // macros file next to the source file.
    return myWorkspace.applyWithRead(Arrays.asList(url, macrosUrl), files -> {
      LocalWorkspaceFile wf = files.get(url);
      assert wf != null: "requested file must not be null!";
      LocalWorkspaceFile macrosWf = files.get(macrosUrl);
      assert macrosWf != null: "requested macros file must not be null!";
      return getOrParse(file, wf, macrosWf, null);
    });
  }

  /**
   * Posted directly on the server accessor rather than through the planner's queues. A skipped or
   * rejected interaction completes the future with an empty list instead of null.
   */
  @NotNull
  @Override
  public CompletableFuture<List<CLionSymbolInformation>> getSymbols(@NotNull String query, boolean onlyStatic) {
    final var result = new CompletableFuture<List<CLionSymbolInformation>>();
    myRequestsPlanner.getServerAccessor().post(
      ClangInteraction.newInteraction("workspace/symbol")
        .requiresRecover()
        .action((Consumer<ClangServer>)server ->
                  ClangUtils.tie(result, server.clionWorkspaceSymbol(
                    new CLionWorkspaceSymbolParams(query, onlyStatic))))
        .onSkipped(() -> result.complete(Collections.emptyList()))
        .onRejected(() -> result.complete(Collections.emptyList()))
        .create());
    return result;
  }

  @Override
  public <E extends Throwable> void runWithParsed(@NotNull VirtualFile file, @NotNull ThrowableConsumer<ClangParseResponse, E> consumer)
    throws E {
    // Wraps the consumer as a function that returns null, so the parse lookup, usage tracking and
    // release all come from computeWithParsed.
    computeWithParsed(file, response -> {consumer.consume(response); return null;});
  }

  /**
   * Gets or starts a parse under read access and a workspace modify on both the file and its
   * macros file, and records a usage so the parse cannot be cancelled while the consumer runs. The
   * consumer gets null when the URL is not acceptable, the file is closed or no parse could be
   * started.
   */
  @Override
  public <T, E extends Throwable> T computeWithParsed(@NotNull VirtualFile file,
                                                      @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer) throws E {
    // These Refs carry the response and the usage id out of the read-action lambda. That lets the
    // finally block release the usage after the consumer, which runs outside the read action.
    Ref<ClangParseResponse> response = Ref.create();
    Ref<Integer> usageID = Ref.create();
    try {
      ReadAction.run(() -> {
        String url = file.getUrl();
        // For an unacceptable URL the lambda returns early and leaves both Refs empty, so the
        // consumer receives null and the finally block frees nothing.
        if (!myContext.getUrlConverter().isAcceptable(url)) return;
        String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
        // Collects heavy reparse work that getOrParse may schedule. runDeferred in the finally
        // runs it after workspace modify has returned, outside the workspace callback but still
        // inside the read action.
        var deferrer = new ClangHeavyRequestBuilder();
        try {
          myWorkspace.modify(Arrays.asList(url, macrosUrl), files -> {
            LocalWorkspaceFile wf = files.get(url);
            assert wf != null: "requested file must not be null!";
            LocalWorkspaceFile macrosWf = files.get(macrosUrl);
            assert macrosWf != null: "requested macros file must not be null!";
            // Parsing a closed file is only logged, once and with a stack trace, when the debug
            // level is warn or higher. getOrParse still returns null for closed files, so the
            // consumer sees null.
            if (!wf.isOpened() && ClangDebugLevel.isWarnOrMore()) {
              CidrLogService.logOnce(Level.WARNING, "Trying to parse closed file: " + wf.getUrl(), new Exception());
            }
            // The usage is taken in the same workspace callback that produced the response. No
            // other caller's release can therefore cancel the parse between the lookup and the
            // tracking.
            response.set(getOrParse(file, wf, macrosWf, deferrer));
            usageID.set(trackParseUsage(wf, response.get()));
          });
        } finally {
          deferrer.runDeferred();
        }
      });
      // The consumer runs after the read action has ended, so any waiting it does on the parse's
      // answers happens without read access held.
      return consumer.apply(response.get());
    } finally {
      //noinspection ConstantConditions
      if (!response.isNull() && !usageID.isNull()) {
        // If this was the last usage, releasing it may send a cancel-parse, but only when the
        // workspace already has a newer version and the parse's answers are not complete.
        freeParseUsage(response.get(), usageID.get());
      }
    }
  }

  /**
   * Keeps the document open under a unique open-request id for the whole call, including the
   * consumer, then closes it in finally so that a file with no editors returns to the closed
   * state.
   */
  @Override
  public <T, E extends Throwable> T computeWithOpenedAndParsed(@NotNull VirtualFile file,
                                                               @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer) throws E {
    var openRequestId =
      new SimpleOpenRequestId(getClass(), "computeWithOpenedAndParsed for " +
                                          file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsed(file, consumer);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * Same open-for-the-call pattern as computeWithOpenedAndParsed, but it delegates to
   * runWithParsed for consumers with no result.
   */
  @Override
  public <E extends Throwable> void runWithOpenedAndParsed(@NotNull VirtualFile file,
                                                           @NotNull ThrowableConsumer<ClangParseResponse, E> consumer) throws E {
    var openRequestId =
      new SimpleOpenRequestId(getClass(), "runWithOpenedAndParsed for " +
                                          file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      runWithParsed(file, consumer);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * Works under read access and a workspace apply on the file and its macros file. It gets or
   * starts a parse, lets consumer build an AST read request against it, and wraps the request's
   * future in a ClangResultImpl whose release frees the request usage and then the parse usage.
   * Every other path frees the parse usage itself and returns a result already completed with
   * null, so the usage counts stay balanced.
   */
  @NotNull
  private <T> ClangResultImpl<T> computeWithParsedInternal(@NotNull @NonNls String title,
                                                           @NotNull VirtualFile file,
                                                           @NotNull BiFunction<LocalWorkspaceFile, ClangParseResponse,
                                                             ClangASTReadRequest<?, T>> consumer) {
    return ReadAction.compute(() -> {
      String url = file.getUrl();
      // An unacceptable URL gives a result completed with null that has no release action, since
      // nothing was tracked.
      if (!myContext.getUrlConverter().isAcceptable(url)) return new ClangResultImpl<>(title, CompletableFuture.completedFuture(null));
      String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);

      var deferrer = new ClangHeavyRequestBuilder();
      try {
        return myWorkspace.apply(Arrays.asList(url, macrosUrl), files -> {
          LocalWorkspaceFile wf = files.get(url);

          assert wf != null: "requested file must not be null!";
          LocalWorkspaceFile macrosWf = files.get(macrosUrl);
          assert macrosWf != null: "requested macros file must not be null!";

          // With a deferrer present, getOrParse may start a reparse here. A null response means
          // the file is closed or the reparse was refused by notifyReparseRequiredImpl's guards.
          ClangParseResponse response = getOrParse(file, wf, macrosWf, deferrer);
          if (response != null) {
            int parseUsageID = trackParseUsage(wf, response);
            try {
              ClangASTReadRequest<?, T> request = consumer.apply(wf, response);
              if (request != null) {
                int reqUsageID = trackRequestUsage(wf, request);
                // The release action runs once, from applyConsumer's finally. It drops the request
                // usage before the parse usage, so a still-running request is cancelled ahead of
                // any cancel for its parse.
                return new ClangResultImpl<>(title, request.getResponse(), () -> {
                  freeRequestUsage(request, reqUsageID);
                  freeParseUsage(response, parseUsageID);
                });
              }
            }
            catch (Throwable e) {
              // Control-flow exceptions, such as process cancellation, are rethrown after freeing
              // the parse usage and are not logged. Any other throwable is logged and ends in the
              // null result below.
              if (e instanceof ControlFlowException) {
                freeParseUsage(response, parseUsageID);
                ExceptionUtil.rethrow(e);
              }
              LOG.warn("Failed to build " + title + " request", e);
            }
            // Reached when the consumer returned no request or threw a non-control-flow exception.
            // The parse usage taken above is released here because no result owns it.
            freeParseUsage(response, parseUsageID);
          }

          return new ClangResultImpl<>(title, CompletableFuture.completedFuture(null));
        });
      }
      finally {
        // Deferred reparse work runs after the workspace apply has returned, even when building
        // the request threw.
        deferrer.runDeferred();
      }
    });
  }

  /**
   * The document is opened only while the request is built and closed again before this method
   * returns. The caller consumes the answer after the open-request id has already been removed.
   */
  private <T> ClangResultImpl<T> computeWithOpenedAndParsedInternal(@NotNull @NonNls String title,
                                                                    @NotNull VirtualFile file,
                                                                    @NotNull BiFunction<LocalWorkspaceFile, ClangParseResponse,
                                                                      ClangASTReadRequest<?, T>> consumer) {
    SimpleOpenRequestId openRequestId =
      new SimpleOpenRequestId(getClass(), title +
                                          " for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");
    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsedInternal(title, file, consumer);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * Release always runs after the consumer, even when it throws, so results have to be read inside
   * the consumer. Release drops the usages and may cancel the underlying request and parse.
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
   * Registers one more user of the response and returns its id. Ids are counted per object and
   * start at 1, so the first two users of a fresh response get 1 and 2. A null response yields -1
   * and records nothing. The usage map has no locking of its own, and callers invoke this inside a
   * workspace callback for wf.
   */
  private int trackParseUsage(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
    if (response == null) return -1;

    UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, UsagesInfo::new);
    int ID = ++usages.nextID;
    usages.id2Stack.put(ID, debugTrackUsage(response));
    return ID;
  }

  /**
   * Re-enters the workspace for the response's URL before touching the map. When the map becomes
   * empty, cancelParse decides whether a cancel goes out; a current or finished parse is left
   * alone. An id that is not present is ignored, but an empty map still leads to the cancel check.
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
   * The assertion ties the request to the workspace file it was built for. freeRequestUsage later
   * re-enters the workspace through the request's AST file URL, so both must name the same file.
   */
  private int trackRequestUsage(@NotNull LocalWorkspaceFile wf, @NotNull ClangASTReadRequest<?, ?> request) {
    assert wf.getUrl().contentEquals(request.getAstFileUrl());
    UsagesInfo usages = computeIfAbsent(request, USAGES_MAP, UsagesInfo::new);
    int ID = ++usages.nextID;
    usages.id2Stack.put(ID, debugTrackUsage(request));
    return ID;
  }

  /**
   * Mirrors freeParseUsage for requests. Dropping the last usage leads to cancelRequest, which
   * sends the cancel only if the request is unfinished and not flagged yet.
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
   * With the cancellation-debug registry flag on, the object is added to the debug set and a new
   * Exception captures the caller's stack for debugDumpUsages. Otherwise null is stored, and dumps
   * then report that no stack trace is available.
   */
  @Nullable
  private Exception debugTrackUsage(@NotNull UserDataHolder usedObject) {
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      myDebugUsagesSet.add(usedObject);
      return new Exception();
    }
    else {
      return null;
    }
  }

  /**
   * Only in debug mode: asserts that the usage map really is empty and removes the object from the
   * debug set, so dumps list only objects still in use.
   */
  private void debugFreeUsage(@NotNull UserDataHolder usedObject) {
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      // assert everything is ok
      UsagesInfo usages = usedObject.getUserData(USAGES_MAP);
      assert usages != null && usages.id2Stack.isEmpty();
      myDebugUsagesSet.remove(usedObject);
    }
  }

  /**
   * The flag is the presence of user data under CANCELED_FLAG. This class sets it once and never
   * clears it, so a canceled object stays canceled.
   */
  private static boolean isCanceled(@NotNull UserDataHolder something) {
    return something.getUserData(CANCELED_FLAG) != null;
  }

  private static void setCanceled(@NotNull UserDataHolder something) {
    something.putUserData(CANCELED_FLAG, true);
  }

  /**
   * Used when a new parse replaces prevResponse. It cancels only when nobody holds a usage; a
   * parse still in use is left for freeParseUsage to cancel when its last user releases it.
   */
  private void cancelParseGently(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
    if (response == null) return;
    UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, UsagesInfo::new);
    if (usages.id2Stack.isEmpty()) {
      cancelParse(wf, response);
    }
  }

  /**
   * Cancels only when the response is cancellable, the workspace version is newer and its answers
   * are not all complete. For example, a parse of version 4 while the file is still at version 4
   * stays alive; once the file reaches version 5 it is cancelled unless it already finished.
   */
  private void cancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
    if (response.isCancellable() &&
        wf.getVersion() > response.getVersion() && // wait if the same version is parsing
        !ClangParseResponse.areAnswersCompleted(response) // cancel only uncompleted requests
    ) {
      sendCancelParse(wf, response);
    }
  }

  private void cancelRequest(@NotNull ClangAbstractRequest<?, ?> request) {
    // The flag guard makes the cancel go out at most once per request, and requests whose response
    // is already done are never cancelled. The cancel uses sendImmediately, unlike document
    // traffic.
    if (!isCanceled(request) && !request.getResponse().isDone()) {
      myRequestsPlanner.sendImmediately(request.cancel());
      setCanceled(request);
    }
  }

  /**
   * Completing the answers exceptionally gives anyone waiting on this parse a
   * CancellationException instead of an endless wait. The flag blocks a second notification and
   * makes getOrParse treat the response as unusable.
   */
  private void sendCancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
    if (!isCanceled(response)) {
      myRequestsPlanner.send(new ClangCancelParseNotification(myContext, response));
      setCanceled(response);
      ClangParseResponse.completeAnswersExceptionally(response, new CancellationException());
    }
  }

  /**
   * Returns the existing user data or stores the producer's value, which must not be null. The get
   * and put are not atomic, so callers rely on running inside workspace callbacks for the object's
   * file.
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
  public String getClangdModulesPath() {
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

  /**
   * For each URL, asks the server to preprocess the file with the compile command stored in the
   * remote workspace, then collects the outputs into one report. The future completes with null
   * when the interaction is skipped or rejected, when collecting fails, or when a future cannot be
   * read.
   */
  @Override
  public @NotNull CompletableFuture<ClangPreprocessedReport> generatePreprocessedReport(@NotNull List<String> urls) {
    CompletableFuture<ClangPreprocessedReport> result = new CompletableFuture<>();
    myRequestsPlanner.sendImmediately(ClangInteraction
                                        .newInteraction("CrashReport")
                                        .action((BiConsumer<ClangServer, ClangRemoteWorkspace>)(server, ws) -> {
                                          // One future per URL that has reparse parameters in the
                                          // remote workspace. URLs without them are skipped with a
                                          // warning, so the report can cover fewer files than were
                                          // asked for.
                                          List<CompletableFuture<ClangPreprocessedReport.PreprocessedFile>> crashReportFutures =
                                            new ArrayList<>();
                                          for (String url : urls) {
                                            String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
                                            ClionReparseTextDocumentParams cc = ws.getReparseParams(url);
                                            String macros = StringUtil.notNullize(ws.getContent(macrosUrl));
                                            if (cc != null) {
                                              // The last local parse is looked up only so its
                                              // diagnostics can go into the report; it may be null
                                              // for a file never parsed locally.
                                              ClangParseResponse lastParseResponse =
                                                myContext.getLocalWorkspace().apply(url, wf -> wf.getLastParseResponse());
                                              // Both the success and the failure branch map to a
                                              // PreprocessedFile, so one failed preprocess becomes
                                              // an entry holding the exception text rather than
                                              // failing the allOf below.
                                              crashReportFutures.add(
                                                server.clionPreprocessFile(cc.getCompilationCommand())
                                                  .thenApply(res -> createPreprocessedFile(myContext.getUrlConverter().fromUrl(url), cc, macros, lastParseResponse, res, null))
                                                  .exceptionally(ex -> createPreprocessedFile(myContext.getUrlConverter().fromUrl(url), cc, macros, lastParseResponse, null, ex))
                                              );
                                            } else {
                                              LOG.warn("Failed to get compilation command for previously parsed file " + url);
                                            }
                                          }
                                          CompletableFuture
                                            .allOf(crashReportFutures.toArray(new CompletableFuture[0]))
                                            .whenComplete((res, ex) -> {
                                              // This branch only sees failures that escape the
                                              // per-file handlers, for example an exception thrown
                                              // inside createPreprocessedFile; the whole report is
                                              // then null.
                                              if (ex != null) {
                                                LOG.warn("Failed to generate crash reports!", ex);
                                                result.complete(null);
                                                return;
                                              }
                                              // Every future has finished by now, so get() does
                                              // not block. Entries for which
                                              // createPreprocessedFile returned null are dropped
                                              // from the report.
                                              try {
                                                List<ClangPreprocessedReport.PreprocessedFile> crashReports = new ArrayList<>();
                                                for (CompletableFuture<ClangPreprocessedReport.PreprocessedFile> reportFuture : crashReportFutures) {
                                                  assert reportFuture.isDone();
                                                  ClangPreprocessedReport.PreprocessedFile file = reportFuture.get();
                                                  if (file != null) crashReports.add(file);
                                                }
                                                result.complete(new ClangPreprocessedReport(crashReports));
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

  /**
   * Builds one report entry from the compile parameters, the macros text, the last diagnostics and
   * either the preprocess result or the failure.
   */
  @Nullable
  private static ClangPreprocessedReport.PreprocessedFile createPreprocessedFile(@NotNull String path,
                                                                                 @NotNull ClionReparseTextDocumentParams cc,
                                                                                 @NotNull String macros,
                                                                                 @Nullable ClangParseResponse lastParseReponse,
                                                                                 @Nullable CLionClangPreprocessResult ppRes,
                                                                                 @Nullable Throwable ex) {
    // Returns null only when there is neither a result nor an exception; such entries are dropped
    // from the report.
    if (ppRes == null && ex == null) return null;
    String lastDiags = null;
    if (lastParseReponse != null) {
      // Diagnostics are included only when the last parse's diagnostics future completed normally,
      // one toString per line. A pending or failed future leaves lastDiags null.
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
    // Missing tidy or clazy options become empty strings, and a missing unused-includes mode
    // becomes Off, so the entry never holds null for them.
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
    UnusedIncludesInspectionMode uiMode =
      cc.getUnusedIncludesInspectionMode() != null
      ? cc.getUnusedIncludesInspectionMode()
      : UnusedIncludesInspectionMode.Off;
    // On failure the diagnostics field is empty and the output field holds the exception's full
    // text in place of preprocessed output.
    return new ClangPreprocessedReport.PreprocessedFile(path,
                                                        lastDiags,
                                                        cc.getCompilationCommand().getCommandLine(),
                                                        clangTidyConfig, clionClangTidyConfig,
                                                        clazyConfig,
                                                        cc.getDFAOptions(),
                                                        uiMode,
                                                        ppRes != null ? ppRes.getDiags() : "",
                                                        ppRes != null ? ppRes.getPpOutput() : ExceptionUtil.getThrowableText(ex),
                                                        macros);
  }

  /**
   * Logs workspace and crash-handler statistics, then disposes the context before stopping the
   * planner. Disposal disconnects the bus subscriptions, so no PSI or profile events reach this
   * instance while it stops.
   */
  @NotNull
  @Override
  public ClangStopData stop() {
    ClangUtils.warnClangd(LOG, "Stopping " + getClass().getSimpleName() + "\n" + myContext.getLocalWorkspace().printStats("  ")
        + myContext.getCrashHandler().printStats("  Blacklist: "));

    Disposer.dispose(myContext);
    ClangStopData data = myRequestsPlanner.stop();
    return data;
  }

  @Override
  public int getVersion(@NotNull VirtualFile file) {
    // Reads the version the workspace holds for the URL. It is raised on open, change, close and
    // delete, so it rises with every notification sent for the file.
    return myWorkspace.apply(file.getUrl(), LocalWorkspaceFile::getVersion);
  }

  /**
   * Builds reparse parameters for a standalone preprocessed case, with document version 1 and
   * diagnostics requested, and posts them straight on the server accessor. Rejected or skipped
   * interactions complete the future with null.
   */
  @Override
  public @NotNull CompletableFuture<ClionPublishDiagnosticsParams> checkPreprocessedCase(@NotNull File crashCase,
                                                                                         @NotNull FullCompilationInfo ccInfo) {
    ClangUrlConverter conv = myContext.getUrlConverter();
    String crashCaseUri = conv.toUri(crashCase, false);
    CLionCheckPreprocessedCaseParams params =
      new CLionCheckPreprocessedCaseParams(
        crashCaseUri,
        new ClionReparseTextDocumentParams(
          new VersionedTextDocumentIdentifier(crashCaseUri, 1),
          new ClionCompileCommandParams(conv.toUri(new File(ccInfo.targetFile), false),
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
          0
        )
      );
    CompletableFuture<ClionPublishDiagnosticsParams> result = new CompletableFuture<>();
    myRequestsPlanner.getServerAccessor().post(ClangInteraction.newInteraction("checkPreprocessedCase")
                                                   .requiresRecover()
                                                   .action((Consumer<ClangServer>)server ->
                                                             ClangUtils.tie(result, server.clionCheckPreprocessedCase(params)))
                                                   .onRejected(() -> result.complete(null))
                                                   .onSkipped(() -> result.complete(null))
                                                   .create());
    return result;
  }

  @Override
  public boolean hadCrashes() {
    return myContext.getCrashHandler().hadCrashes();
  }

  /**
   * Needs read access, which it asserts. Returns false for unacceptable files without recording
   * anything. Otherwise it records the open request every time, but only the first open computes
   * the preamble from the IDE document and sends an open notification with the next version.
   */
  @Override
  public boolean notifyDocumentOpened(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    return myWorkspace.applyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) return false;
      addOpenRequest(wf, openRequestId);
      if (!wf.isOpened()) {
        Document document = myContext.getIdeFacade().getDocument(file);
        wf.preambleChanged(ClangUtils.skipPreamble(document));

        int nextVersion = wf.nextOpen();
        myRequestsPlanner.send(ClangOpenNotification.create(myContext, file, nextVersion));
      }
      return true;
    });
  }

  /**
   * Counts open requests per id. An id that asks to ignore repeats stays at 1 however often it is
   * added, while other ids count up: opening the same id three times gives either 1 or 3.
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

  /**
   * Unacceptable or already closed files are ignored. The close is sent only when
   * removeOpenRequest reports that the last open request is gone, and then the macros file is
   * deleted on the server as well.
   */
  @Override
  public void notifyDocumentClosed(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    String url = file.getUrl();
    if (!myContext.getUrlConverter().isAcceptable(url)) return;
    String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
    myWorkspace.modifyWithRead(Arrays.asList(url, macrosUrl), files -> {
      LocalWorkspaceFile wf = files.get(url);
      assert wf != null: "requested file must not be null!";
      LocalWorkspaceFile macrosWf = files.get(macrosUrl);
      assert macrosWf != null: "requested macros file must not be null!";

      if (!isAcceptable(file)) return;
      if (!wf.isOpened()) {
        return;
      }

      if (removeOpenRequest(wf, openRequestId)) {
        // The close carries the current text and whether the file is unmodified in the IDE.
        // Without a file facade the text is empty.
        boolean isSaved = !myIdeFacade.isModified(file);

        ClangFileFacade helper = myIdeFacade.getFileFacade(file);
        final String content = helper != null ? helper.getText().toString() : "";
        wf.preambleChanged(wf.getPreambleBounds());

        int nextVersion = wf.nextClose();
        myRequestsPlanner.send(ClangCloseNotification.create(myContext, wf.getUrl(), nextVersion, content, isSaved));

        // Macros file is deleted together with its closed source file.
        if (macrosWf.getVersion() >= 0) {
          // The delete is skipped when the macros record has a negative version.
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, macrosWf.getUrl(), macrosWf.nextDelete()));
        }
      }
    });
  }

  @NotNull
  private static CharSequence notNullize(@Nullable CharSequence seq) {
    if (seq == null) return "";
    return seq;
  }

  /**
   * Decrements the count for id. The remapping returns null at zero, which removes the entry. For
   * example, a count of 2 becomes 1 and returns false, while a count of 1 removes the id and
   * returns true only if no other ids remain. An unknown id changes nothing and returns false.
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
   * Every accepted edit raises the version and sends the change notification with the saved state.
   * The preamble is recomputed only when the edit touches it.
   */
  @Override
  public void notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event) {
    myWorkspace.modifyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) return;
      int editLine = event.getDocument().getLineNumber(event.getOffset());
      if (editLine <= wf.getPreambleBounds()) {
        wf.preambleChanged(ClangUtils.skipPreamble(event.getDocument()));
      }

      int nextVersion = wf.nextChange();
      DidChangeTextDocumentParams params = prepareChangeParams(event, file, nextVersion);
      boolean isSaved = !myIdeFacade.isModified(file);
      myRequestsPlanner.send(ClangChangeNotification.create(myContext, wf.getUrl(), nextVersion, params, isSaved));
    });
  }

  /**
   * Replaces the whole content of a file known only by URL. The preamble is always recomputed
   * because no edit position is given, and the change is always sent as unsaved.
   */
  @Override
  public void notifyDocumentChanged(@NotNull String url, @NotNull String content) {
    myWorkspace.modifyWithRead(url, wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!myContext.getUrlConverter().isAcceptable(url)) return;
      wf.preambleChanged(ClangUtils.skipPreamble(content));

      int nextVersion = wf.nextChange();
      DidChangeTextDocumentParams params = new DidChangeTextDocumentParams(
        new VersionedTextDocumentIdentifier(myContext.getUrlConverter().toUriFromUrl(url), nextVersion),
        Collections.singletonList(new TextDocumentContentChangeEvent(content)));
      myRequestsPlanner.send(ClangChangeNotification.create(myContext, wf.getUrl(), nextVersion, params, false));
    });
  }

  /**
   * Builds a single change event carrying the whole text. The sync kind only picks where the text
   * comes from.
   */
  @NotNull
  private DidChangeTextDocumentParams prepareChangeParams(@NotNull DocumentEvent event,
                                                          @NotNull VirtualFile file,
                                                          int version) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Before the server reports capabilities the kind stays None, which sends the document text.
    TextDocumentSyncKind syncKind = TextDocumentSyncKind.None;
    var serverCapabilities = myRequestsPlanner.getServerAccessor().getCapabilities();
    if (serverCapabilities != null) {
      // The LSP capability is an Either: the left side is the sync kind itself, and the right side
      // is an options object whose change field holds the kind.
      if (serverCapabilities.getTextDocumentSync().isLeft()) {
        syncKind = serverCapabilities.getTextDocumentSync().getLeft();
      }
      else {
        syncKind = serverCapabilities.getTextDocumentSync().getRight().getChange();
      }
    }
    Document document = event.getDocument();

    TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
    // All three sync kinds set the full text and no range. Incremental takes it from the file
    // facade for this document, with null read as an empty string; None and Full take it from the
    // document.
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

  /**
   * Locks the file and its macros file, starts a reparse through notifyReparseRequiredImpl, and
   * runs the deferred heavy work in finally once the workspace callback has returned.
   */
  @Override
  public void notifyReparseRequired(@NotNull VirtualFile file) {
    var deferrer = new ClangHeavyRequestBuilder();
    try {
      String url = file.getUrl();
      if (!myContext.getUrlConverter().isAcceptable(url)) return;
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
   * Returns the new parse response, or null when the project is disposed, the file is unacceptable
   * or the file is not open locally; each refusal is logged.
   */
  @Nullable
  private ClangParseResponse notifyReparseRequiredImpl(@NotNull VirtualFile file,
                                                       @NotNull LocalWorkspaceFile workspaceFile,
                                                       @NotNull LocalWorkspaceFile macrosWorkspaceFile,
                                                       @NotNull ClangHeavyRequestBuilder deferrer) {
    if (myContext.getProject().isDisposed()) {
      ClangUtils.warnClangd(LOG, "Will not reparse file " + file.getName() +
          " because project is already disposed.");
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
    // The previous response is captured before nextParse replaces the file's last parse, so it can
    // be offered for cancellation afterwards.
    ClangParseResponse prevResponse = workspaceFile.getLastParseResponse();
    ClangParseResponse response = workspaceFile.nextParse(file, true);
    // The PSI and profile counters are stamped on the new response so getOrParse can later detect
    // changes made after this parse started.
    response.putUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER, myIdeFacade.getPsiModificationCounter(myProject));
    response.putUserData(ClangParseResponse.PROFILE_MODIFICATION_COUNTER, myProfileModificationCounter.get());

    // The replaced parse is cancelled only if nobody holds a usage; otherwise its last user's
    // release cancels it.
    cancelParseGently(workspaceFile, prevResponse);

    String macrosUrl = macrosWorkspaceFile.getUrl();
    File macrosPath = new File(myContext.getUrlConverter().fromUrl(macrosUrl));
    // Each reparse also raises the macros file's version, and its URL, path and new version travel
    // with the reparse notification.
    int macrosVersion = macrosWorkspaceFile.nextChange();
    myRequestsPlanner.send(
      ClangReparseNotification.createPromise(deferrer, myContext, file, response, macrosUrl, macrosPath, macrosVersion));
    return response;
  }

  /**
   * Unacceptable files are ignored; for others only the save request is sent, and no version is
   * raised.
   */
  @Override
  public void notifyDocumentSaved(@NotNull VirtualFile file) {
    myWorkspace.modifyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) return;
      myRequestsPlanner.send(new ClangSaveRequest(myContext, wf.getUrl()));
    });
  }

  /**
   * Encodes the include and exclude flag sets as bit fields and sends the parse request
   * immediately. Its response future is returned directly.
   */
  @Override
  @NotNull
  public CompletableFuture<List<? extends ClangCommandLineArgument>> parseCommandLine(@NotNull List<String> switches,
                                                                                      @Nullable EnumSet<ClangOptionsFlags> flagsToInclude,
                                                                                      @Nullable EnumSet<ClangOptionsFlags> flagsToExclude) {
    final ClangCommandLine commandLine = new ClangCommandLine(switches,
                                                              flagsEnumSetToBitField(flagsToInclude),
                                                              flagsEnumSetToBitField(flagsToExclude));
    final var request = new ClangParseCommandLineRequest(commandLine);
    myRequestsPlanner.sendImmediately(request);
    final var response = request.getResponse();

    return response;
  }

  /**
   * ORs together the flag values; null gives 0. For example, flags with values 1 and 4 give 5.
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

  /**
   * Must run on the dispatch thread and does nothing when the URLs are equal. The old file's
   * acceptability comes from its workspace version being above 0, because only its URL is
   * available, while the new file is checked with isAcceptable.
   */
  @Override
  public void notifyDocumentMoved(@NotNull VirtualFile newFile, @NotNull String oldUrl, @NotNull String newUrl) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    assert newUrl.contentEquals(newFile.getUrl());
    if (oldUrl.contentEquals(newUrl)) return;
    String oldMacrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, oldUrl);

    myWorkspace.modifyWithRead(Arrays.asList(oldUrl, newUrl, oldMacrosUrl), mapOfFiles -> {
      LocalWorkspaceFile oldWf = mapOfFiles.get(oldUrl);
      LocalWorkspaceFile oldMacrosWf = mapOfFiles.get(oldMacrosUrl);
      LocalWorkspaceFile newWf = mapOfFiles.get(newUrl);

      ApplicationManager.getApplication().assertReadAccessAllowed();
      boolean oldIsAcceptable = oldWf.getVersion() > 0;
      boolean oldIsOpened = oldWf.isOpened();
      boolean newIsAcceptable = isAcceptable(newFile);

      // Both sides accepted and the old file open: its open-request counts are summed into the new
      // file's, the old file and old macros file are deleted, and the new file is opened. If the
      // old file was not open, it is deleted and the new file's text is pushed as a change.
      if (oldIsAcceptable && newIsAcceptable) {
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
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          sendContent(newWf, newFile);
        }
      }
      else if (oldIsAcceptable) {
        // The file left the accepted set: its open requests are dropped without close
        // notifications, the old file is deleted, and its macros file is deleted only if the file
        // was open.
        Map<OpenRequestId, Integer> oldEditors = oldWf.getOrDefault(OPEN_REQUESTS);
        oldEditors.clear();
        myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldWf.getUrl(), oldWf.nextDelete()));
        if (oldIsOpened) {
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldMacrosWf.getUrl(), oldMacrosWf.nextDelete()));
        }
      }
      else if (newIsAcceptable) {
        // The file became accepted: it is reopened for each open request the IDE reports. If it is
        // still not open and has unsaved edits, its text is pushed so the server sees the current
        // content.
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

  /**
   * Files without a compile command are skipped. The three lists are filled together, so index i
   * in each belongs to the same file.
   */
  @Override
  public void notifySetCDB(@NotNull Collection<VirtualFile> forFiles) {
    List<ClionCompileCommandParams> commands = new ArrayList<>();
    List<String> macrosPaths = new ArrayList<>();
    List<String> macrosContents = new ArrayList<>();
    final var cpp20ModulesContext = Cpp20ModulesContext.create(myContext);
    // Each file's macros path is computed from its URL, and the compile command is fetched under
    // read access with the shared C++20 modules context.
    for (VirtualFile file : forFiles) {
      ClangUrlConverter urlConv = myContext.getUrlConverter();
      var macrosPath = ClangRequestsHelper.getMacrosFilePath(myContext, file.getUrl()).getPath();
      var command = ReadAction
        .compute(() -> myIdeFacade.getCompilationCommand(urlConv, myProject, file, macrosPath, cpp20ModulesContext));
      if (command != null) {
        commands.add(command.ccParams);
        macrosPaths.add(macrosPath);
        macrosContents.add(command.ppDefines);
      }
    }

    final var newCDB = new ClionSetCDBParams(commands, macrosPaths, macrosContents);
    myRequestsPlanner.sendImmediately(new ClangSetCDBNotification(newCDB));
  }

  @NotNull
  private TextDocumentIdentifier convertPathToDoc(@NotNull String path) {
    return new TextDocumentIdentifier(myContext.getUrlConverter().toUri(new File(path), false));
  }

  /**
   * The deleted paths and the symbols directory are turned into document identifiers by file path,
   * and one reload notification goes out immediately.
   */
  @Override
  public void notifyLoadIndex(@NotNull List<String> deletedPaths, @NotNull String symbolsDirPath) {
    List<TextDocumentIdentifier> deletedPathsDocs = ContainerUtil.map(deletedPaths, path -> convertPathToDoc(path));
    TextDocumentIdentifier dirPath = convertPathToDoc(symbolsDirPath);
    final var NotifParams = new ClionReloadIndexParams(deletedPathsDocs, dirPath);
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
   * Inside the interaction the mapping is sent to the server and stored in the remote workspace
   * from the same object, so both see the same mapping.
   */
  @Override
  public void notifyModuleMappingChanged(@NotNull List<String> moduleNames,
                                         @NotNull List<ClionCompileCommandParams> moduleCompileCommands,
                                         @NotNull List<String> modulePPDefines) {
    myRequestsPlanner.sendImmediately(ClangInteraction
                                        .newInteraction("ModuleMappingsChanged")
                                        .action((BiConsumer<ClangServer, ClangRemoteWorkspace>)(server, ws) -> {
                                          final CLionModuleMappingParams mapping =
                                            new CLionModuleMappingParams(moduleNames, moduleCompileCommands, modulePPDefines);
                                          server.clionModuleMappingsChanged(mapping);
                                          ws.setCpp20ModuleMapping(mapping);
                                        })
                                        .create());
  }

  /**
   * Both accessors return null while no server connection exists.
   */
  @Nullable
  public Endpoint remoteEndpoint() {
    return myRequestsPlanner.getServerAccessor().getRemoteEndpoint();
  }

  @Nullable
  public ServerConnection serverConnection() {
    return myRequestsPlanner.getServerAccessor().getServerConnection();
  }

  /**
   * Completes with true at once if a connection is active. Otherwise it sends an interaction that
   * completes with true when its action runs on a server, and with false when skipped or rejected.
   */
  @Override
  @NotNull
  public CompletableFuture<Boolean> startUpServer() {
    CompletableFuture<Boolean> result = new CompletableFuture<>();
    ServerConnection connection = myRequestsPlanner.getServerAccessor().getServerConnection();
    if (connection != null && connection.isActive()) {
      result.complete(true);
    }
    else {
      myRequestsPlanner.sendImmediately(
        ClangInteraction.newInteraction("startUpServer")
          .requiresRecover()
          .action((Consumer<ClangServer>)server ->
                    result.complete(true))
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
    // A URL is banned when the helper's guard does not allow it.
    return !ClangRequestsHelper.isAllowedByGuard(myContext, url);
  }

  @Override
  public void debugDumpServerState() {
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("DumpServerState").action(
      (Consumer<ClangServer>)ClangServer::clionDumpServerState)
                                        .create());
  }

  /**
   * Only works with the cancellation-debug registry flag on, because only then does the debug set
   * hold objects and stacks. Otherwise it returns a hint string.
   */
  @Override
  public String debugDumpUsages(@NotNull String url) {
    if (!Registry.is("clion.clang.clangd.debug.cancellation")) return "Did you forgot to turn on 'clion.clang.clangd.debug.cancellation'?\n";

    BiConsumer<StringBuilder, UserDataHolder> usagesDumper = (@NotNull StringBuilder sb, @NotNull UserDataHolder usedObject) -> {
      UsagesInfo usages = usedObject.getUserData(USAGES_MAP);
      sb.append("usage counter = ").append(usages != null ? usages.id2Stack.size() : 0).append("\n");
      if (usages != null && !usages.id2Stack.isEmpty()) {
        usages.id2Stack.values().forEach(ex -> {
          sb.append("=== Usage:");
          if (ex != null) {
            StackTraceElement[] stackTrace = ex.getStackTrace();
            // At most 20 frames are printed for each usage, to keep the dump short.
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

    // The dump lists every object in the debug set, read under the set's monitor, not only those
    // for the given URL.
    return myWorkspace.apply(url, wf -> {
      StringBuilder sb = new StringBuilder();
      synchronized (myDebugUsagesSet) {
        for (UserDataHolder holder : myDebugUsagesSet) {
          if (holder instanceof ClangParseResponse) {
            ClangParseResponse response = (ClangParseResponse)holder;
            sb.append("Parse ").append(response.getVersion()).append(": ")
              .append(isCanceled(response) ? "canceled" : "not canceled").append(", ")
              .append(response.isCancellable() ? "cancellable" : "not cancellable").append(", ")
              .append(ClangParseResponse.areAnswersCompleted(response) ? "completed" : "not completed").append(", ");
            usagesDumper.accept(sb, response);
          }
          else if (holder instanceof ClangASTReadRequest) {
            ClangASTReadRequest<?, ?> request = (ClangASTReadRequest<?, ?>)holder;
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
   * Converts the server's memory statistics into the IDE type and completes the future. A server
   * error completes it exceptionally, while skip or reject gives null.
   */
  @Override
  public @NotNull CompletableFuture<ClangMemoryUsageInfo> debugDumpMemoryStat() {
    CompletableFuture<ClangMemoryUsageInfo> answer = new CompletableFuture<>();
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("DumpMemoryStat").action((Consumer<ClangServer>)server -> {
      server.clionDebugDumpMemoryStat().whenComplete((ClionMemoryUsageInfo info, Throwable ex) -> {
        if (ex != null) {
          answer.completeExceptionally(ex);
        }
        else {
          ClangMemoryUsageInfo memoryUsageInfo = new ClangMemoryUsageInfo(
            info.getWorkingSet(),
            info.getDrafts(),
            info.getUnsaved(),
            ContainerUtil.map(info.getPerFile(),
                              perFile -> new ClangMemoryUsageInfo.PerFile(perFile.getPath(), perFile.getKb())));
          answer.complete(memoryUsageInfo);
          // The result is published on the message bus later, and only if the context can still
          // publish at that time.
          myIdeFacade.sendMessageLater(() -> {
            if (myContext.canPublishMessage()) {
              myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onMemoryUsageInfoReceived(memoryUsageInfo);
            }
          });
        }
      });
    }).onSkipped(() -> answer.complete(null)).onRejected(() -> answer.complete(null)).create());
    return answer;
  }

  /**
   * Sends shutdown and then exit to the server immediately, without the planner's usual stop
   * handling.
   */
  @Override
  public void debugCrashServer() {
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("CrashServer").action((Consumer<ClangServer>)server -> {
      server.shutdown();
      server.exit();
    }).create());
  }

  @Override
  public void waitUntilTasksFinished() {
    // On a stopped service this returns at once instead of waiting.
    if (isActive()) myRequestsPlanner.waitUntilTasksFinished();
  }

  @Override
  public int getServerPid() {
    return ClangLanguageServiceUtils.getServerPid(serverConnection());
  }

  @NonNls
  @NotNull
  @Override
  public String getNativeStacktrace() {
    return ClangLanguageServiceUtils.getNativeStacktrace(serverConnection());
  }

  /**
   * Runs the function under read access for the workspace file only when it is open; otherwise the
   * future is already completed with null.
   */
  @NotNull
  private <T> CompletableFuture<T> withOpenedFile(@NotNull VirtualFile file,
                                                  @NotNull Function<LocalWorkspaceFile, CompletableFuture<T>> openedFileConsumer) {
    return myWorkspace.applyWithRead(file.getUrl(), wf -> {
      if (!wf.isOpened()) return CompletableFuture.completedFuture(null);
      return openedFileConsumer.apply(wf);
    });
  }

  /**
   * Returns the last parse if still usable, otherwise starts a reparse when a deferrer is given.
   * Closed files always give null.
   */
  @Nullable
  private ClangParseResponse getOrParse(@NotNull VirtualFile file,
                                        @NotNull LocalWorkspaceFile workspaceFile,
                                        @NotNull LocalWorkspaceFile macrosWorkspaceFile,
                                        @Nullable ClangHeavyRequestBuilder deferrer) {
    if (!workspaceFile.isOpened()) return null;
    ClangParseResponse reparsedFile = workspaceFile.getLastParseResponse();
    if (reparsedFile != null) {
      // A parse is discarded when it is for an older version, flagged canceled or in a failed
      // state. For example, a parse of version 5 while the file is at version 6 forces a reparse.
      if (reparsedFile.getVersion() < workspaceFile.getVersion()) {
        // old file: update
        reparsedFile = null;
      } else if (isCanceled(reparsedFile)) {
        // canceled or soon be canceled
        reparsedFile = null;
      } else if (ClangParseResponse.isInFailedState(reparsedFile)) {
        // canceled or crashed
        reparsedFile = null;
      } else {
        Long lastReparsedAtCounter = reparsedFile.getUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER);
        final Long currentCounter = myIdeFacade.getPsiModificationCounter(myProject);
        // Counters are compared only when both are known. A parse stamped at PSI count 100 is
        // stale once the count reaches 101.
        if (currentCounter != null && lastReparsedAtCounter != null && currentCounter > lastReparsedAtCounter) {
          // stale file - need to reparse
          reparsedFile = null;
        } else {
          // A parse stamped before the latest profile change is discarded; a parse with no stamp
          // is kept.
          Long lastReparsedProfileCounter = reparsedFile.getUserData(ClangParseResponse.PROFILE_MODIFICATION_COUNTER);
          long curProfileModCounter = myProfileModificationCounter.get();
          if (lastReparsedProfileCounter != null && curProfileModCounter > lastReparsedProfileCounter) {
            // old inspection profile - need to reparse
            reparsedFile = null;
          }
        }
      }
    }
    // Without a deferrer, as in getParsed, a stale or missing parse is reported as null and no
    // reparse starts.
    if (reparsedFile == null && deferrer != null) {
      reparsedFile = notifyReparseRequiredImpl(file, workspaceFile, macrosWorkspaceFile, deferrer);
    }
    return reparsedFile;
  }

  /**
   * Reuses a cached request for the same parse and offset unless it was canceled. Otherwise it
   * builds and sends a new request and caches it for every offset of the identifier under the
   * cursor.
   */
  @Nullable
  private ClangGotoDefinitionRequest sendGotoDefinition(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse reparse,
                                                        @NotNull VirtualFile file,
                                                        int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    GotoDefinitionKey requestCacheKey = new GotoDefinitionKey(reparse, offset);
    ClangGotoDefinitionRequest cachedAnswer = myGotoDefinitionCache.getIfPresent(requestCacheKey);
    // A canceled cached request is never handed out again; it is replaced by the new one cached
    // below.
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;

    // Null when the file has no text facade or no line and column for the offset, and then no
    // request is sent.
    Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    ClangGotoDefinitionRequest gotoRequest = new ClangGotoDefinitionRequest(myContext, wf, paramsAndRange.getFirst());
    myRequestsPlanner.send(gotoRequest);
    cacheGotoRequest(myGotoDefinitionCache, requestCacheKey, gotoRequest, reparse, paramsAndRange.getSecond());
    return gotoRequest;
  }

  /**
   * Same flow as sendGotoDefinition but with its own cache, so type-declaration answers stay apart
   * from definition answers.
   */
  @Nullable
  private ClangGotoTypeDeclarationRequest sendGotoTypeDeclaration(@NotNull LocalWorkspaceFile wf,
                                                                  @NotNull ClangParseResponse reparse,
                                                                  @NotNull VirtualFile file, int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    GotoDefinitionKey requestCacheKey = new GotoDefinitionKey(reparse, offset);
    ClangGotoTypeDeclarationRequest cachedAnswer = myGotoTypeDeclarationCache.getIfPresent(requestCacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;

    Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    ClangGotoTypeDeclarationRequest gotoRequest = new ClangGotoTypeDeclarationRequest(myContext, wf, paramsAndRange.getFirst());
    myRequestsPlanner.send(gotoRequest);
    cacheGotoRequest(myGotoTypeDeclarationCache, requestCacheKey, gotoRequest, reparse, paramsAndRange.getSecond());
    return gotoRequest;
  }

  /**
   * Cached by URL and offset in the content-dependent cache, which is cleared on PSI changes, so
   * cache hits always come from the current content.
   */
  @Nullable
  private ClangClionHoverInfoRequest sendClionHoverInfo(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    HoverInfoKey hoverInfoKey = new HoverInfoKey(file.getUrl(), offset);
    ClangClionHoverInfoRequest cachedAnswer = myContentDependentCache.getHoverInfoCache().get(hoverInfoKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;

    Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    final ClangClionHoverInfoRequest hoverInfoRequest =
      new ClangClionHoverInfoRequest(wf.getUrl(), paramsAndRange.getFirst());
    myRequestsPlanner.send(hoverInfoRequest);
    myContentDependentCache.getHoverInfoCache().put(hoverInfoKey, hoverInfoRequest);
    return hoverInfoRequest;
  }

  /**
   * Requires an IDE document to convert the offsets to an LSP range; without one it returns null.
   * Requests are cached per URL, range and the fast flag.
   */
  @Nullable
  private ClangClionLineMarkersRequest sendClionLineMarkers(@NotNull LocalWorkspaceFile wf,
                                                                    @NotNull VirtualFile file,
                                                                    int fromOffset,
                                                                    int toOffset, boolean fast) {
    LineMarkersKey lineMarkersCacheKey = new LineMarkersKey(file.getUrl(), fromOffset, toOffset, fast);
    ClangClionLineMarkersRequest cachedAnswer =
      myContentDependentCache.getLineMarkersCache().get(lineMarkersCacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;

    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) return null;
    TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    Range lspRange = ClangLanguageServiceUtils.offsets2Range(document, fromOffset, toOffset);
    ClangClionLineMarkersRequest request =
      new ClangClionLineMarkersRequest(wf.getUrl(), docIdent, lspRange, fast);
    myRequestsPlanner.send(request);
    myContentDependentCache.getLineMarkersCache().put(lineMarkersCacheKey, request);
    return request;
  }

  /**
   * Requires an IDE document even though only the URI and framework names are sent, and returns
   * null without one.
   */
  @Nullable
  private ClangTestLineMarkersRequest sendClionTestLineMarkers(@NotNull LocalWorkspaceFile wf,
                                                               @NotNull VirtualFile file,
                                                               @NotNull List<String> enabledFrameworkNames) {
    TestLineMarkersKey cacheKey = new TestLineMarkersKey(file.getUrl(), enabledFrameworkNames);
    ClangTestLineMarkersRequest cachedAnswer =
      myContentDependentCache.getTestLineMarkersCache().get(cacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;

    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) return null;

    TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    ClangTestLineMarkersRequest request =
      new ClangTestLineMarkersRequest(wf.getUrl(), docIdent, enabledFrameworkNames);
    myRequestsPlanner.send(request);
    myContentDependentCache.getTestLineMarkersCache().put(cacheKey, request);
    return request;
  }

  /**
   * Never returns null. LightVirtualFile instances skip both the cache lookup and the cache store,
   * so every call for them sends a new request.
   */
  @NotNull
  private ClangInlayHintsRequest sendInlayHints(@NotNull LocalWorkspaceFile wf,
                                                @NotNull VirtualFile file,
                                                @Nullable ClionClangNamehintConfigParams parameterConfig,
                                                @Nullable ClionClangTypehintConfigParams typeConfig) {
    boolean isLightVirtualFile = file instanceof LightVirtualFile;
    InlayHintsKey cacheKey = new InlayHintsKey(file.getUrl(), parameterConfig, typeConfig);
    if (!isLightVirtualFile) {
      ClangInlayHintsRequest cachedAnswer =
        myContentDependentCache.getInlayHintsCache().get(cacheKey);
      if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
        return cachedAnswer;
      }
    }

    TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    ClangInlayHintsRequest request=
      new ClangInlayHintsRequest(myContext, wf.getUrl(), file, docIdent, parameterConfig, typeConfig);
    myRequestsPlanner.send(request);
    if (!isLightVirtualFile) {
      myContentDependentCache.getInlayHintsCache().put(cacheKey, request);
    }
    return request;
  }

  @Nullable
  private ClangSignatureHelpRequest sendSignatureHelp(@NotNull LocalWorkspaceFile wf,
                                                      @NotNull VirtualFile file,
                                                      int offset) {
    SignatureHelpKey cacheKey = new SignatureHelpKey(file.getUrl(), offset);
    ClangSignatureHelpRequest cachedAnswer = myContentDependentCache.getSignatureHelpCache().get(cacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;
    // The position comes from the file facade; without it no request is sent and null is returned.
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
        if (params == null) return null;
    ClangSignatureHelpRequest request =
        new ClangSignatureHelpRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);
    myContentDependentCache.getSignatureHelpCache().put(cacheKey, request);
    return request;
  }

  /**
   * Not cached: every call sends a new find-usages request for the position under the offset.
   */
  @Nullable
  private ClangFindUsagesRequest sendFindUsages(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
    Pair<TextDocumentPositionParams, TextRange> paramsAndRange = findLine(file, offset, (text, lineColumn) -> {
      TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      Position position = new Position(lineColumn.line, lineColumn.column);
      TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);
      return Pair.create(params, ClangUtils.findIdentifierRange(text, offset));
    });
    if (paramsAndRange == null) return null;

    ClangFindUsagesRequest request = new ClangFindUsagesRequest(wf, paramsAndRange.getFirst());
    myRequestsPlanner.send(request);
    return request;
  }

  /**
   * Asks for the variables visible at column 0 of the given line; no document or facade is needed.
   */
  @Nullable
  private ClangGetLocalVariablesRequest sendGetLocalVariables(@NotNull LocalWorkspaceFile wf,
                                                              @NotNull VirtualFile file,
                                                              int line) {
    TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    Position position = new Position(line, 0);
    TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);

    ClangGetLocalVariablesRequest request = new ClangGetLocalVariablesRequest(myContext, wf, params);
    // The promise wrapper is what gets sent, but the inner request is returned, so the caller's
    // usage tracking and result refer to the inner request.
    myRequestsPlanner.send(ClangGetLocalVariablesRequest.createPromise(myContext, request));
    return request;
  }

  /**
   * Like sendGetLocalVariables, it sends the promise wrapper and returns the inner request; it is
   * not cached.
   */
  @Nullable
  private ClangMatchAngleBracketRequest sendMatchAngleBracket(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse reparse,
                                                              @NotNull VirtualFile file,
                                                              int offset) {
    Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    ClangMatchAngleBracketRequest matchRequest = new ClangMatchAngleBracketRequest(myContext, wf, paramsAndRange.getFirst());
    myRequestsPlanner.send(ClangMatchAngleBracketRequest.createPromise(myContext, matchRequest));
    return matchRequest;
  }

  /**
   * Not cached; returns null when the offset cannot be mapped to a line and column.
   */
  @Nullable
  private ClangDumpASTRequest sendDumpAST(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;

    ClangDumpASTRequest dumpASTRequest = new ClangDumpASTRequest(wf.getUrl(), params);
    myRequestsPlanner.send(dumpASTRequest);
    return dumpASTRequest;
  }

  /**
   * Offset 0 is used only to build the document identifier through the file facade. Without a
   * facade the future completes with null.
   */
  @NotNull
  private CompletableFuture<String> sendRequestClangFormatConfiguration(@NotNull VirtualFile file) {
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, 0);
    if (params == null) return CompletableFuture.completedFuture(null);
    ClangFormatConfigurationRequest formatConfigurationRequest = new ClangFormatConfigurationRequest(file.getUrl(), params);
    myRequestsPlanner.send(formatConfigurationRequest);
    return formatConfigurationRequest.getResponse();
  }

  @Nullable
  private ClangDumpTokensRequest sendDumpTokens(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;

    ClangDumpTokensRequest request = new ClangDumpTokensRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);
    return request;
  }

  /**
   * Uses a tab size of 4 with spaces. A given style is sent under the style key with a YAML marker
   * line in front of it; without a style the key is absent.
   */
  @NotNull
  private static FormattingOptions buildFormattingOptions(@Nullable String style) {
    final FormattingOptions options = new FormattingOptions(4, true);
    if (style != null) {
      options.putString("style", "#yaml\n" + style); // marks the style as YAML
    }
    return options;
  }

  /**
   * Needs read access, which it asserts, and an IDE document. The whole text is sent under the
   * code option together with the range and cursor converted to LSP positions.
   */
  @NotNull
  private CompletableFuture<List<ClangLineColReplace>> sendFormatRangeRequest(@NotNull VirtualFile file,
                                                                              @NotNull TextRange range,
                                                                              @Nullable String style,
                                                                              int cursorOffset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) return CompletableFuture.completedFuture(null);
    TextDocumentIdentifier identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    FormattingOptions options = buildFormattingOptions(style);
    options.putString("code", document.getText());
    // A negative cursor offset is sent as position (-1, -1) rather than converted.
    Position cursorPosition = cursorOffset < 0
                              ? new Position(-1, -1)
                              : ClangLanguageServiceUtils.offset2LspPos(document, cursorOffset);
    CLionDocumentRangeFormattingParams params = new CLionDocumentRangeFormattingParams(
      identifier, options,
      new Range(
        ClangLanguageServiceUtils.offset2LspPos(document, range.getStartOffset()),
        ClangLanguageServiceUtils.offset2LspPos(document, range.getEndOffset())
      ), cursorPosition);
    ClangFormatRangeRequest request = new ClangFormatRangeRequest(file.getUrl(), params);
    myRequestsPlanner.send(request);
    return request.getResponse();
  }

  /**
   * Sent as on-type formatting at the line start with a newline as the trigger character, carrying
   * the full document text like formatRange.
   */
  @NotNull
  private CompletableFuture<List<ClangLineColReplace>> sendIndentRequest(@NotNull VirtualFile file,
                                                                         int lineStartOffset,
                                                                         @Nullable String style) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) return CompletableFuture.completedFuture(null);
    TextDocumentIdentifier identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    DocumentOnTypeFormattingParams params =
      new DocumentOnTypeFormattingParams(ClangLanguageServiceUtils.offset2LspPos(document, lineStartOffset), "\n");
    params.setTextDocument(identifier);
    FormattingOptions options = buildFormattingOptions(style);
    options.putString("code", document.getText());
    params.setOptions(options);
    ClangIndentRequest request = new ClangIndentRequest(file.getUrl(), params);
    myRequestsPlanner.send(request);
    return request.getResponse();
  }

  /**
   * Builds completion parameters from the explicit line, column and text, attaches the trigger
   * kind, and returns the request's response future directly.
   */
  @NotNull
  private CompletableFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> sendRequestComplete(@NotNull LocalWorkspaceFile wf,
                                                                                                        @NotNull VirtualFile file,
                                                                                                        int line,
                                                                                                        int column,
                                                                                                        @NotNull String fileText,
                                                                                                        @NotNull CompletionTriggerKind kind,
                                                                                                        @NotNull CLionCompletionKind completionKind,
                                                                                                        Pair<Integer, ArrayList<String>> postfixTemplates) {
    CLionCompletionParams params = toCompletionParams(file, line, column, fileText, completionKind, postfixTemplates);
    CompletionContext context = new CompletionContext();
    context.setTriggerKind(kind);
    params.setContext(
      context
    );
    ClangCompletionRequest request = new ClangCompletionRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);
    return request.getResponse();
  }

  /**
   * Maps an offset to a document identifier and LSP position through the file facade, or returns
   * null without one.
   */
  @Nullable
  private Pair<TextDocumentIdentifier, Position> textDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    return findLine(file, offset, (text, lineColumn) -> Pair.create(
      new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)),
      new Position(lineColumn.line, lineColumn.column)));
  }

  /**
   * Gives the consumer the facade's text and the line and column of the offset. It returns null
   * without calling the consumer when there is no facade, no text or no line and column.
   */
  private <R> R findLine(@NotNull VirtualFile file, int offset, @NotNull BiFunction<CharSequence, LineColumn, R> lineConsumer) {
    ClangFileFacade helper = myIdeFacade.getFileFacade(file);
    LineColumn lineColumn = helper != null ? helper.getLineColumn(offset) : null;
    CharSequence content = helper != null ? helper.getText() : null;

    if (content == null || lineColumn == null) return null;
    return lineConsumer.apply(content, lineColumn);
  }

  /**
   * Stores the request under every offset of the identifier range so a later lookup anywhere in
   * the same identifier hits. For a range from 10 to 15 the keys are offsets 10 to 14. Without a
   * range only the requested offset is stored.
   */
  private static <T> void cacheGotoRequest(@NotNull Cache<GotoDefinitionKey, T> cache, @NotNull GotoDefinitionKey requestCacheKey,
                                           @NotNull T gotoRequest, @NotNull ClangParseResponse reparse, @Nullable TextRange range) {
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
   * Returns the LSP position for the offset together with the identifier range around it in the
   * facade's text, which is used for caching.
   */
  @Nullable
  private Pair<TextDocumentPositionParams, TextRange> getParamsAndRange(@NotNull VirtualFile file, int offset) {
    return findLine(file, offset, (text, lineColumn) -> {
      TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      Position position = new Position(lineColumn.line, lineColumn.column);
      TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);
      return Pair.create(params, ClangUtils.findIdentifierRange(text, offset));
    });
  }

  /**
   * Unwraps the identifier and position pair into LSP position parameters, keeping null for files
   * without a facade.
   */
  @Nullable
  private TextDocumentPositionParams toTextDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    Pair<TextDocumentIdentifier, Position> params = textDocumentPositionParams(file, offset);
    if (params == null) return null;
    return new TextDocumentPositionParams(params.first, params.second);
  }

  /**
   * The position is used as given, not derived from an offset. postfixTemplates must be non-null,
   * because both of its fields are read directly.
   */
  @NotNull
  private CLionCompletionParams toCompletionParams(@NotNull VirtualFile file,
                                                   int line,
                                                   int column,
                                                   @NotNull String fileText,
                                                   @NotNull CLionCompletionKind completionKind,
                                                   Pair<Integer, ArrayList<String>> postfixTemplates) {
    Pair<TextDocumentIdentifier, Position> params = Pair.create(
      new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)),
      new Position(line, column));
    return new CLionCompletionParams(
      params.first, params.second, fileText, completionKind,
      postfixTemplates.first, postfixTemplates.second);
  }

  /**
   * Pushes the facade's full text as a change with a new version, marked unsaved, and recomputes
   * the preamble from that text. Nothing is sent when the facade has no text.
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
      myRequestsPlanner.send(ClangChangeNotification.create(myContext, wf.getUrl(), nextVersion,
                                                            new DidChangeTextDocumentParams(id, Collections.singletonList(changeEvent)),
                                                            false));
    }
  }

  private boolean isAcceptable(@NotNull VirtualFile file) {
    // A file must pass both the URL converter's check and the bridge's support check.
    return myContext.getUrlConverter().isAcceptable(file.getUrl()) && ClangdBridge.isSupported(myProject, file);
  }

  /**
   * Cache key for the two goto caches. Equality and hashing use the URL, parse version and offset,
   * so a new parse version never matches older entries.
   */
  private static final class GotoDefinitionKey {

    @NotNull private final String myUrl;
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
   * Per-object usage record stored in user data. id2Stack maps each live usage id to its debug
   * stack or null, and nextID only grows, so ids are never reused for the same object.
   */
  private static class UsagesInfo {
    @NotNull final Map<Integer, Exception> id2Stack = new HashMap<>(12);
    int nextID = 0;
  }
}
