/*
 * Bridges IDE code-insight requests (navigation, usages, hover, completion, line markers, inlay
 * hints, formatting, preprocessing reports) to a C/C++ language server, and forwards document
 * lifecycle events (open, change, save, close, move, reparse) as versioned notifications through a
 * requests planner. Most AST queries run through computeWithParsedInternal. Under a read action it
 * locks the file together with its macros companion file in the local workspace, reuses or starts
 * a parse through getOrParse, builds one request and wraps it in a ClangResultImpl whose release
 * frees its usage counts. Parse responses and requests carry a UsagesInfo in their user data; when
 * the last usage is freed and the work is stale or unfinished, a cancellation is sent. Each
 * workspace file keeps a count of open requests, so the server is sent an open on the first one
 * and a close after the last one. Per-request caches either include the parse version in their key
 * or are cleared on every PSI modification.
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromise;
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

/**
 * Also receives pending-parse overflow callbacks from the local workspace and PSI modification
 * events from the project message bus. Both are registered in the constructor.
 */
public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {
  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());

  /**
   * Per workspace file, maps each open-request id to how many times it is held. The file counts as
   * opened for the server while this map is non-empty, and getOrDefault creates an empty HashMap
   * on first access.
   */
  private static final WorkspaceFile.Key<Map<OpenRequestId, Integer>> OPEN_REQUESTS = new WorkspaceFile.Key<>("OpenRequests", HashMap::new);

  /**
   * User-data key that attaches a UsagesInfo to a parse response or an AST read request. It
   * records which callers still hold that object, so cancellation waits until nobody needs the
   * result.
   */
  private static final Key<UsagesInfo> USAGES_MAP = new Key<>("UsagesMap");

  /**
   * User-data key that marks a parse response or request for which a cancel has already been sent.
   * Only the presence of a value is checked, so the stored value does not matter.
   */
  private static final Key<Object> CANCELED_FLAG = new Key<>("CanceledFlag");

  @NotNull
  private final ClangDaemonContext myContext;

  @NotNull
  protected final Project myProject;

  @NotNull
  private final ClangLocalWorkspace myWorkspace;

  @NotNull
  private final ClangIdeFacade myIdeFacade;

  @NotNull
  protected final ClangdRequestsPlanner myRequestsPlanner;

  @NotNull
  private final ClangMemoryUsageWatchDog myMemoryUsageWatchDog;

  /**
   * Objects that currently have tracked usages, compared by identity rather than equals. It is
   * filled only while the debug cancellation registry flag is on, and debugDumpUsages reads it.
   * Iteration must hold the set's own monitor, as required for a synchronized set.
   */
  @NotNull
  private final Set<UserDataHolder> myDebugUsagesSet = Collections
    .synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

  /**
   * Holds the hover, line-marker, test-marker, inlay-hint and signature-help request caches. Their
   * keys carry only URL, offsets or config and no file version, so modificationCountChanged clears
   * the whole structure on every PSI modification to keep stale answers out.
   */
  @NotNull
  private final ClangdContentDependentCaches myContentDependentCache = new ClangdContentDependentCaches();

  /**
   * Incremented on every inspection profile change. Each new parse response is stamped with its
   * value, and getOrParse drops a response stamped with a lower value, so a profile change forces
   * a reparse.
   */
  @NotNull
  private final AtomicLong myProfileModificationCounter = new AtomicLong(0);

  /**
   * Goto-definition requests keyed by URL, parse version and offset, so a new parse version
   * naturally misses the cache. It is bounded to 4096 entries, and one request may fill many
   * entries, one per offset of the identifier it was asked for.
   */
  @NotNull
  private final Cache<GotoDefinitionKey, ClangGotoDefinitionRequest> myGotoDefinitionCache = CacheBuilder.newBuilder()
    .maximumSize(4096).build();

  /**
   * Same bounded, version-keyed cache as the goto-definition one, but for type-declaration
   * requests. The reuse rules in sendGotoTypeDeclaration differ: any uncancelled entry is
   * returned.
   */
  private final Cache<GotoDefinitionKey, ClangGotoTypeDeclarationRequest> myGotoTypeDeclarationCache = CacheBuilder.newBuilder()
    .maximumSize(4096).build();

  /**
   * The message-bus connections use the context as their parent disposable, so disposing the
   * context in stop ends both subscriptions. The workspace listener and memory watchdog are wired
   * here once per service instance.
   */
  public ClangdLanguageService(@NotNull ClangDaemonContext context) {
    myContext = context;
    myProject = context.getProject();
    myWorkspace = context.getLocalWorkspace();
    myIdeFacade = context.getIdeFacade();
    // The planner receives a server accessor built from the context, and every send and
    // sendImmediately call in this class goes through it.
    myRequestsPlanner = new ClangdRequestsPlanner(context.getDescriptor(), context.getServerAccessorProvider().createServerAccessor(context));
    myWorkspace.addPendingParseListener(this);
    myMemoryUsageWatchDog = new ClangMemoryUsageWatchDogImpl(context, this);

    context.getProject().getMessageBus().connect(context).subscribe(PsiModificationTracker.TOPIC, this);

    // The sent interaction has an empty action, so its only effect is whatever the planner does to
    // dispatch an interaction at all. It runs only when the context asks for the server to start
    // right away.
    if (context.shouldStartServerImmediately()) {
      myRequestsPlanner.sendImmediately(ClangInteraction.createSimple("Misc", s -> {
      }, true));
    }

    context.getProject().getMessageBus().connect(context).subscribe(ProfileChangeAdapter.TOPIC, new ProfileChangeAdapter() {
      @Override
      public void profileChanged(@NotNull InspectionProfile profile) {
        // Only the counter changes here. Existing parse responses are not touched; getOrParse
        // compares their stamped value against this counter the next time they are requested.
        myProfileModificationCounter.incrementAndGet();
      }
    });
  }

  /**
   * Called when too many parses are pending. The oldest one is cancelled under the workspace lock
   * of its own URL, and sendCancelParse skips the notification if that response was already
   * cancelled.
   */
  @Override
  public void onOverflow(@NotNull ClangParseResponse oldest) {
    myWorkspace.modify(oldest.getUrl(), wf -> sendCancelParse(wf, oldest));
  }

  /**
   * Any PSI modification anywhere in the project invalidates every content-dependent cache,
   * because their keys cannot tell one document version from another.
   */
  @Override
  public void modificationCountChanged() {
    myContentDependentCache.clear();
  }

  @Override
  @NotNull
  public ClangDaemonContext getContext() {
    return myContext;
  }

  @Override
  public boolean isDummy() {
    return false;
  }

  @Override
  @NotNull
  public Disposable getAssociatedDisposable() {
    return myContext;
  }

  @Override
  @NotNull
  public String getDescriptor() {
    return myContext.getDescriptor();
  }

  @Override
  @NotNull
  public String getWslMsId() {
    return myContext.getUrlConverter().getWslMsId();
  }

  @Override
  @NotNull
  public MessageBus getMessageBus() {
    return myContext.getMessageBus();
  }

  @Override
  @NotNull
  public ClangIdeFacade getClangIdeFacade() {
    return myIdeFacade;
  }

  @Override
  @NotNull
  public ClangUrlConverter getUrlConverter() {
    return myContext.getUrlConverter();
  }

  @Override
  public boolean isActive() {
    // Stays true until the context reports it is stopped. waitUntilTasksFinished checks this
    // before blocking on the planner.
    return !myContext.isStopped();
  }


  @Override
  @NotNull
  public ClangTelemetry getTelemetry() {
    return myContext.getTelemetry();
  }

  @Override
  @NotNull
  public ClangMemoryUsageWatchDog getMemoryUsageWatchDog() {
    return myMemoryUsageWatchDog;
  }

  /**
   * Typical AST-query shape: computeWithParsedInternal obtains a valid parse, builds the request
   * and tracks both usages, then applyConsumer hands the result to the consumer and releases it
   * afterwards, which may cancel work nobody still needs.
   */
  @Override
  public <E extends Throwable> void gotoDefinition(@NotNull VirtualFile file,
                                                   int offset,
                                                   @NotNull ClangResultConsumer<List<ClangSym>, E> consumer) throws E {
    ClangResultImpl<List<ClangSym>> result = computeWithParsedInternal("gotoDefinition", file, (wf, response) -> sendGotoDefinition(wf, response, file, offset));
    applyConsumer(consumer, result);
  }

  /**
   * Wraps the query in a temporary open request so the server has the file open while the parse
   * and request are set up. The id mixes the path with the consumer's identity hash, so concurrent
   * calls for the same file count separately. The file is closed in finally even when the consumer
   * throws.
   */
  @Override
  public <E extends Throwable> void findUsages(@NotNull VirtualFile file,
                                               int offset,
                                               @NotNull ClangResultConsumer<List<ClangFoundUsage>, E> consumer) throws E {
    OpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "findUsages for "+file.getPath()+"["+System.identityHashCode(consumer)+"]");

    try {
      notifyDocumentOpened(file, openRequestId);

      ClangResultImpl<List<ClangFoundUsage>> result = computeWithParsedInternal("findUsages", file, (wf, resp) -> sendFindUsages(wf, file, offset));
      applyConsumer(consumer, result);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * Same open, compute and close bracket as findUsages, but the position is a line number, and the
   * request later asks for column 0 of that line.
   */
  @Override
  public <E extends Throwable> void getLocalVariables(@NotNull VirtualFile file,
                                                      int line,
                                                      @NotNull ClangResultConsumer<List<String>, E> consumer) throws E {
    OpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "getLocalVariables for "+file.getPath()+"["+System.identityHashCode(consumer)+"]");

    try {
      notifyDocumentOpened(file, openRequestId);

      ClangResultImpl<List<String>> result = computeWithParsedInternal("getLocalVariables", file, (wf, resp) -> sendGetLocalVariables(wf, file, line));
      applyConsumer(consumer, result);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * Uses the plain parsed path without forcing the file open, so it yields a null-completed result
   * when the file is not already opened on the server.
   */
  @Override
  public <E extends Throwable> void matchAngleBracket(@NotNull VirtualFile file,
                                                      int offset,
                                                      @NotNull ClangResultConsumer<ClangBracketMatchResult, E> consumer) throws E {
    ClangResultImpl<ClangBracketMatchResult> result = computeWithParsedInternal("matchAngleBracket", file, (wf, response) -> sendMatchAngleBracket(wf, response, file, offset));
    applyConsumer(consumer, result);
  }

  /**
   * Uses the plain parsed path, so the file must already be open for a non-null answer.
   */
  @Override
  public <E extends Throwable> void matchPP(@NotNull VirtualFile file,
                                            int offset,
                                            @NotNull ClangResultConsumer<List<Range>, E> consumer) throws E {
    ClangResultImpl<List<Range>> result =
      computeWithParsedInternal("clionMatchPP", file, (wf, response) -> sendMatchPP(wf, file, offset));
    applyConsumer(consumer, result);
  }

  /**
   * Like gotoDefinition, but the type-declaration cache reuses any uncancelled request whatever
   * its outcome.
   */
  @Override
  public <E extends Throwable> void gotoTypeDeclaration(@NotNull VirtualFile file,
                                                        int offset,
                                                        @NotNull ClangResultConsumer<List<ClangSym>, E> consumer) throws E {
    ClangResultImpl<List<ClangSym>> result =
      computeWithParsedInternal("clionTypeDeclaration", file, (wf, response) -> sendGotoTypeDeclaration(wf, response, file, offset));
    applyConsumer(consumer, result);
  }

  /**
   * Uses the opened-and-parsed variant, so hover works even when no editor currently holds the
   * file open.
   */
  @Override
  public <E extends Throwable> void getHoverInfo(@NotNull VirtualFile file,
                                                 int offset,
                                                 @NotNull ClangResultConsumer<ClionHoverInfo, E> consumer) throws E {
    ClangResultImpl<ClionHoverInfo> result = computeWithOpenedAndParsedInternal("clionHoverInfo", file, (wf, response) -> sendClionHoverInfo(wf, file, offset));
    applyConsumer(consumer, result);
  }

  /**
   * Debug query that returns the server's textual AST dump at the offset. It yields null when the
   * file is not opened or its position cannot be computed.
   */
  @Override
  public <E extends Throwable> void dumpAST(@NotNull VirtualFile file,
                                            int offset,
                                            @NotNull ClangResultConsumer<String, E> consumer) throws E {
    ClangResultImpl<String> result = computeWithParsedInternal("dumpAST", file, (wf, response) -> sendDumpAST(wf, file, offset));
    applyConsumer(consumer, result);
  }

  /**
   * Debug query for the token dump at the offset. It follows the same null rules as dumpAST.
   */
  @Override
  public <E extends Throwable> void dumpTokens(@NotNull VirtualFile file,
                                               int offset,
                                               @NotNull ClangResultConsumer<String, E> consumer) throws E {
    ClangResultImpl<String> result = computeWithParsedInternal("dumpTokens", file, (wf, response) -> sendDumpTokens(wf, file, offset));
    applyConsumer(consumer, result);
  }

  /**
   * Completion does not wait for a parse. It is sent only if the file is already opened, otherwise
   * the future completes with null, and the result gets an empty release action because no usages
   * are tracked for it.
   */
  @Override
  public <E extends Throwable> void complete(@NotNull VirtualFile file,
                                             int line,
                                             int column,
                                             @NotNull String fileText,
                                             @NotNull CompletionTriggerKind kind,
                                             @NotNull CLionCompletionKind completionKind,
                                             Pair<Integer, ArrayList<String>> postfixTemplates,
                                             @NotNull ClangResultConsumer<Either<List<CLionCompletionItem>, CLionCompletionList>, E> consumer) throws E {
    var future = ifOpened(file, x -> sendRequestComplete(x, file, line, column, fileText, kind, completionKind, postfixTemplates));
    var result = new ClangResultImpl<Either<List<CLionCompletionItem>, CLionCompletionList>>("complete", future, () -> {});

    applyConsumer(consumer, result);
  }

  /**
   * Fast and slow markers send the same request type with a different flag. The flag is part of
   * the cache key, so the two kinds never share a cached request.
   */
  @Override
  public <E extends Throwable> void getFastLineMarkers(@NotNull VirtualFile file,
                                                       int fromOffset,
                                                       int toOffset,
                                                       @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer) throws E {
    ClangResultImpl<List<ClionLineMarker>> result = computeWithParsedInternal("getFastLineMarkers", file,
                                                             (wf, response) -> sendClionLineMarkers(wf, file, fromOffset, toOffset, true));
    applyConsumer(consumer, result);
  }

  /**
   * Same as getFastLineMarkers with the fast flag false.
   */
  @Override
  public <E extends Throwable> void getSlowLineMarkers(@NotNull VirtualFile file,
                                                       int fromOffset,
                                                       int toOffset,
                                                       @NotNull ClangResultConsumer<List<ClionLineMarker>, E> consumer) throws E {
    ClangResultImpl<List<ClionLineMarker>> result = computeWithParsedInternal("getSlowLineMarkers", file,
                                                             (wf, response) -> sendClionLineMarkers(wf, file, fromOffset, toOffset, false));
    applyConsumer(consumer, result);
  }

  /**
   * The enabled framework names are part of the cache key, so changing the set of enabled
   * frameworks sends a new request.
   */
  @Override
  public <E extends Throwable> void getTestLineMarkers(@NotNull VirtualFile file,
                                                       @NotNull List<String> enabledTestFrameworksNames,
                                                       @NotNull ClangResultConsumer<List<ClionTestRunLineMarker>, E> consumer) throws E {
    ClangResultImpl<List<ClionTestRunLineMarker>> result = computeWithParsedInternal("getTestRunLineMarkers", file,
                                                             (wf, response) -> sendClionTestLineMarkers(wf, file, enabledTestFrameworksNames));
    applyConsumer(consumer, result);
  }

  /**
   * Opens the file around the computation. The cache is skipped for LightVirtualFile inputs, see
   * sendInlayHints.
   */
  @Override
  public <E extends Throwable> void getInlayHints(@NotNull VirtualFile file,
                                                  @Nullable ClionClangNamehintConfigParams parameterConfig,
                                                  @Nullable ClionClangTypehintConfigParams typeConfig,
                                                  @NotNull ClangResultConsumer<CachingSupplier<ClangdInlayHintData>, E> consumer)
    throws E {
    ClangResultImpl<CachingSupplier<ClangdInlayHintData>> result =
      computeWithOpenedAndParsedInternal("getInlayHints", file, (wf, response) -> sendInlayHints(wf, file, parameterConfig, typeConfig));
    applyConsumer(consumer, result);
  }

  /**
   * Signature-help requests are cached per URL and offset until the next PSI modification.
   */
  @Override
  public <E extends Throwable> void getSignatureHelp(@NotNull VirtualFile file,
                                                     int offset,
                                                     @NotNull ClangResultConsumer<SignatureHelp, E> consumer)
    throws E {
    ClangResultImpl<SignatureHelp> result = computeWithParsedInternal("getSignatureHelp", file, (wf, response) -> sendSignatureHelp(wf, file, offset));
    applyConsumer(consumer, result);
  }

  /**
   * Errors are not propagated: whenComplete completes the result with the server value, which is
   * null when the call failed. A skipped or rejected interaction also yields null.
   */
  @Override
  @NotNull
  public CompletableFuture<ClionFileStats> requestTimingStats(@NotNull VirtualFile file) {
    CompletableFuture<ClionFileStats> result = new CompletableFuture<>();
    myRequestsPlanner.sendImmediately(ClangInteraction
                                        .newInteraction("RequestTimingsStat")
                                        .action(server -> server
                                          .clionRequestTimingsStat(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)))
                                          .whenComplete((res, ex) -> result.complete(res)))
                                        .onSkipped(() -> result.complete(null))
                                        .onRejected(() -> result.complete(null))
                                        .requiresRecover()
                                        .create());

    return result;
  }

  /**
   * Takes only the workspace read section for the URL. The file is neither opened nor parsed here,
   * and the future is the request's own response.
   */
  @Override
  @NotNull
  public CompletableFuture<String> preprocess(@NotNull VirtualFile file) {
    return myWorkspace.applyWithRead(file.getUrl(), wf -> {
      TextDocumentIdentifier identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      ClangPreprocessRequest request = new ClangPreprocessRequest(wf.getUrl(), identifier);
      myRequestsPlanner.send(request);
      return request.getResponse();
    });
  }

  /**
   * Returns a null-completed future unless the file is currently opened in the workspace.
   */
  @Override
  @NotNull
  public CompletableFuture<String> requestClangFormatConfiguration(@NotNull VirtualFile file) {
    return ifOpened(file, wf ->
      sendRequestClangFormatConfiguration(file)
    );
  }

  /**
   * No open check is done: the document text travels inside the formatting options, so the server
   * does not need the file opened.
   */
  @Override
  @NotNull
  public CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull VirtualFile file,
                                                                  @NotNull TextRange range,
                                                                  @Nullable String style,
                                                                  int cursorOffset) {
    return myWorkspace.applyWithRead(file.getUrl(), wf ->
      sendFormatRangeRequest(file, range, style, cursorOffset)
    );
  }

  /**
   * Files that fail isAcceptable get a future already completed with null instead of a request.
   */
  @Override
  @NotNull
  public CompletableFuture<List<ClangLineColReplace>> indentLine(@NotNull VirtualFile file,
                                                                 int lineStartOffset,
                                                                 @Nullable String style) {
    return myWorkspace.applyWithRead(file.getUrl(), wf -> !isAcceptable(file) ?
                                                          CompletableFuture.completedFuture(null) :
                                                          sendIndentRequest(file, lineStartOffset, style));
  }

  /**
   * Peeks without side effects: passing a null deferrer makes getOrParse return the last response
   * only if it is still valid and never start a new parse. Unacceptable URLs return null.
   */
  @Override
  @Nullable
  public ClangParseResponse getParsed(@NotNull VirtualFile file) {
    String url = file.getUrl();
    if (!myContext.getUrlConverter().isAcceptable(url)) {
      return null;
    }

    String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);

    // The file and its macros companion are always locked together because getOrParse may need
    // both of them.
    return myWorkspace.applyWithRead(Arrays.asList(url, macrosUrl), files -> {
      LocalWorkspaceFile workspaceFile = files.get(url);
      assert workspaceFile != null : "requested file must not be null!";
      LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
      assert macrosWorkspaceFile != null : "requested macros file must not be null!";
      return getOrParse(file, workspaceFile, macrosWorkspaceFile, null);
    });
  }

  /**
   * Posted straight to the server accessor rather than through the planner's send methods. Skipped
   * or rejected interactions give an empty list instead of null.
   */
  @Override
  @NotNull
  public CompletableFuture<List<CLionSymbolInformation>> getSymbols(@NotNull String query, boolean onlyStatic) {
    CompletableFuture<List<CLionSymbolInformation>> result = new CompletableFuture<>();

    myRequestsPlanner.getServerAccessor().post(ClangInteraction.newInteraction("workspace/symbol")
                                                 .requiresRecover()
                                                 .action(server -> ClangUtils.tie(result, server.clionWorkspaceSymbol(
                                                   new CLionWorkspaceSymbolParams(query, onlyStatic))))
                                                 .onSkipped(() -> result.complete(Collections.emptyList()))
                                                 .onRejected(() -> result.complete(Collections.emptyList()))
                                                 .create());

    return result;
  }

  /**
   * Same direct-post pattern as getSymbols, with an empty list on skip or reject.
   */
  @Override
  @NotNull
  public CompletableFuture<List<ClangFoundUsage>> getReferences(@NotNull String symID, boolean onlyStatic) {
    CompletableFuture<List<ClangFoundUsage>> result = new CompletableFuture<>();

    myRequestsPlanner.getServerAccessor().post(ClangInteraction.newInteraction("clionReferences")
                                                 .requiresRecover()
                                                 .action(server -> ClangUtils.tie(result, server.clionReferences(
                                                   new ClionReferencesParams(symID, onlyStatic))))
                                                 .onSkipped(() -> result.complete(Collections.emptyList()))
                                                 .onRejected(() -> result.complete(Collections.emptyList()))
                                                 .create());

    return result;
  }

  /**
   * Adapts the consumer to the function form by returning null, so parse tracking and release
   * logic live only in computeWithParsed.
   */
  @Override
  public <E extends Throwable> void runWithParsed(@NotNull VirtualFile file,
                                                  @NotNull ThrowableConsumer<ClangParseResponse, E> consumer) throws E {
    computeWithParsed(file, response -> {
      consumer.consume(response);
      return null;
    });
  }

  /**
   * Synchronous variant. The parse is obtained under a read action and the workspace modify
   * section, then the consumer runs outside the read action. The response stays tracked until the
   * finally block frees it. The consumer receives null when the URL is unacceptable or the file is
   * not opened.
   */
  @Override
  public <T, E extends Throwable> T computeWithParsed(@NotNull VirtualFile file,
                                                      @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer) throws E {
    Ref<ClangParseResponse> response = Ref.create();
    Ref<Integer> usageID = Ref.create();
    try {
      ReadAction.run(() -> {
        String url = file.getUrl();
        if (!myContext.getUrlConverter().isAcceptable(url)) {
          return;
        }
        String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
        // Heavy request work produced while the workspace section is held is collected in the
        // deferrer and run once that section ends.
        ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
        try {
          myWorkspace.modify(Arrays.asList(url, macrosUrl), files -> {
            LocalWorkspaceFile workspaceFile = files.get(url);
            assert workspaceFile != null : "requested file must not be null!";
            LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
            assert macrosWorkspaceFile != null : "requested macros file must not be null!";

            // getOrParse returns null for a closed file, so this only logs the suspicious call
            // once. It does not prevent it.
            if (!workspaceFile.isOpened() && ClangDebugLevel.isWarnOrMore()) {
              CidrLogService.logOnce(Level.WARNING, "Trying to parse closed file: " + workspaceFile.getUrl(), new Exception());
            }

            response.set(getOrParse(file, workspaceFile, macrosWorkspaceFile, deferrer));
            // trackParseUsage returns -1 for a null response and then tracks nothing.
            usageID.set(trackParseUsage(workspaceFile, response.get()));
          });
        }
        finally {
          // Runs in finally, so deferred work is still flushed when the workspace section throws,
          // while the read action is still held.
          deferrer.runDeferred();
        }
      });

      return consumer.apply(response.get());
    }
    finally {
      // Nothing is freed when no response was obtained, for example for an unacceptable URL or a
      // closed file, since then no usage was tracked.
      if (!(response.isNull() || usageID.isNull())) {
        freeParseUsage(response.get(), usageID.get());
      }
    }
  }

  @Override
  public <T, E extends Throwable> T computeWithOpenedAndParsed(@NotNull VirtualFile file,
                                                               @NotNull ThrowableFunction<ClangParseResponse, T, E> consumer)
    throws E {
    // The identity hash of the consumer keeps two concurrent calls for the same file from sharing
    // one open-request id and closing each other's hold.
    OpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "computeWithOpenedAndParsed for "+file.getPath()+"["+System.identityHashCode(consumer)+"]");

    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsed(file, consumer);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  @Override
  public <E extends Throwable> void runWithOpenedAndParsed(@NotNull VirtualFile file,
                                                           @NotNull ThrowableConsumer<ClangParseResponse, E> consumer) throws E {
    OpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "runWithOpenedAndParsed for "+file.getPath()+"["+System.identityHashCode(consumer)+"]");

    try {
      notifyDocumentOpened(file, openRequestId);
      runWithParsed(file, consumer);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * Returns a result whose release frees both the request and the parse usage. Failures in
   * building the request degrade to a null-completed result, except control-flow exceptions, which
   * propagate. Callers must eventually call release, as applyConsumer does.
   */
  @NotNull
  private <T> ClangResultImpl<T> computeWithParsedInternal(@NonNls @NotNull String title,
                                                           @NotNull VirtualFile file,
                                                           @NotNull BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, T>> consumer) {
    //noinspection unchecked,RedundantCast
    return (ClangResultImpl<T>)ReadAction.compute(() -> {
      String url = file.getUrl();
      if (!myContext.getUrlConverter().isAcceptable(url)) {
        // Unacceptable URLs get a result with no release action, since nothing was tracked.
        return new ClangResultImpl<T>(title, CompletableFuture.completedFuture(null));
      }
      String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
      ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
      ClangResultImpl<T> result = null;
      try {
        // The assignment sits inside the return so the finally block can still release this result
        // if the deferred work throws afterwards.
        return result = myWorkspace.apply(Arrays.asList(url, macrosUrl), files -> {
          LocalWorkspaceFile workspaceFile = files.get(url);
          assert workspaceFile != null : "requested file must not be null!";
          LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
          assert macrosWorkspaceFile != null : "requested macros file must not be null!";

          ClangParseResponse response = getOrParse(file, workspaceFile, macrosWorkspaceFile, deferrer);
          // A null response means the file is not opened; the call falls through to the
          // null-completed result without tracking anything.
          if (response != null) {
            // The parse is tracked before the request is built so that, if building fails, the
            // matching free below can still cancel an unneeded fresh parse.
            int parseUsageID = trackParseUsage(workspaceFile, response);
            try {
              ClangASTReadRequest<?, T> request = consumer.apply(workspaceFile, response);
              if (request != null) {
                int reqUsageID = trackRequestUsage(workspaceFile, request);
                // The release action frees the request usage first and then the parse usage. Each
                // free may send a cancel when it drops the last holder of a still-pending object.
                return new ClangResultImpl<>(title, request.getResponse(), () -> {
                  freeRequestUsage(request, reqUsageID);
                  freeParseUsage(response, parseUsageID);
                });
              }
            }
            catch (Throwable e) {
              // Control-flow exceptions must reach the caller unchanged, so the parse usage is
              // freed first and the exception is rethrown. Every other Throwable is logged and
              // becomes a null answer.
              if (e instanceof ControlFlowException) {
                freeParseUsage(response, parseUsageID);
                ExceptionUtil.rethrow(e);
              }
              LOG.warn("Failed to build " + title + " request", e);
            }
            // Reached when the builder returned null or failed. Freeing the only usage lets
            // cancelParse abandon a parse nobody will read.
            freeParseUsage(response, parseUsageID);
          }
          return new ClangResultImpl<>(title, CompletableFuture.completedFuture(null));
        });
      }
      finally {
        // If flushing deferred work throws, the already built result is released so its usages do
        // not leak, and the original throwable is then rethrown.
        try {
          deferrer.runDeferred();
        }
        catch (Throwable thr) {
          if (result != null) {
            result.release();
          }
          ExceptionUtil.rethrow(thr);
        }
      }
    });
  }

  /**
   * The close in finally happens once the request has been built and sent, not after the answer
   * arrives.
   */
  private <T> ClangResultImpl<T> computeWithOpenedAndParsedInternal(@NonNls @NotNull String title,
                                                                    @NotNull VirtualFile file,
                                                                    @NotNull BiFunction<LocalWorkspaceFile, ClangParseResponse, ClangASTReadRequest<?, T>> consumer) {
    OpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), title+ " for " + file.getPath() + "[" + System.identityHashCode(consumer) + "]");

    try {
      notifyDocumentOpened(file, openRequestId);
      return computeWithParsedInternal(title, file, consumer);
    }
    finally {
      notifyDocumentClosed(file, openRequestId);
    }
  }

  /**
   * Release always runs, even when the consumer throws. Consumers must therefore finish with the
   * result during this call and not keep it for later.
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
   * IDs start at 1 for each object. For example, two callers get IDs 1 and 2; freeing 1 leaves
   * {2}, and freeing 2 empties the map and triggers the cancel check. -1 is the sentinel for no
   * response.
   */
  private int trackParseUsage(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
    if (response == null) {
      return -1;
    }
    UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, () -> new UsagesInfo());

    int ID = ++usages.nextID;
    // The stored value is a captured call-site Exception only in debug mode; otherwise it is null,
    // and only the presence of the key counts.
    usages.id2Stack.put(ID, debugTrackUsage(response));

    return ID;
  }

  /**
   * Takes the modify section of the response's URL because usage maps are changed under that
   * file's workspace lock. The last free triggers cancelParse, which still sends nothing for a
   * current or finished parse.
   */
  private void freeParseUsage(@NotNull ClangParseResponse response, int usageID) {
    myWorkspace.modify(response.getUrl(), wf -> {
      UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, () -> new UsagesInfo());
      usages.id2Stack.remove(usageID);
      if (usages.id2Stack.isEmpty()) {
        debugFreeUsage(response);
        cancelParse(wf, response);
      }
    });
  }

  /**
   * The assertion ties the request to the same workspace file whose lock freeRequestUsage later
   * takes, through getAstFileUrl.
   */
  private int trackRequestUsage(@NotNull LocalWorkspaceFile wf, @NotNull ClangASTReadRequest<?, ?> request) {
    assert wf.getUrl().contentEquals(request.getAstFileUrl());

    UsagesInfo usages = computeIfAbsent(request, USAGES_MAP, () -> new UsagesInfo());

    int ID = ++usages.nextID;
    usages.id2Stack.put(ID, debugTrackUsage(request));

    return ID;
  }

  /**
   * When the final usage goes away, cancelRequest stops the server work unless the response
   * already arrived.
   */
  private void freeRequestUsage(@NotNull ClangASTReadRequest<?, ?> request, int usageID) {
    myWorkspace.modify(request.getAstFileUrl(), wf -> {
      UsagesInfo usages = computeIfAbsent(request, USAGES_MAP, () -> new UsagesInfo());

      usages.id2Stack.remove(usageID);
      if (usages.id2Stack.isEmpty()) {
        debugFreeUsage(request);
        cancelRequest(request);
      }
    });
  }

  /**
   * The registry flag is read on each call. Turning it on mid-session only records stacks for
   * usages tracked after that point.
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
   * In debug mode, checks that the object really has no usages left before dropping it from the
   * debug set.
   */
  private void debugFreeUsage(@NotNull UserDataHolder usedObject) {
    if (Registry.is("clion.clang.clangd.debug.cancellation")) {
      UsagesInfo usages = usedObject.getUserData(USAGES_MAP);
      assert usages != null && usages.id2Stack.isEmpty();
      myDebugUsagesSet.remove(usedObject);
    }
  }

  /**
   * Only the flag's presence matters, see CANCELED_FLAG.
   */
  private static boolean isCanceled(@NotNull UserDataHolder something) {
    return something.getUserData(CANCELED_FLAG) != null;
  }

  private static void setCanceled(@NotNull UserDataHolder something) {
    something.putUserData(CANCELED_FLAG, true);
  }

  /**
   * Used when a newer parse supersedes an older one. The older parse is cancelled only if no
   * caller still holds it, and even then only under cancelParse's own conditions.
   */
  private void cancelParseGently(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
    if (response != null) {
      UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, () -> new UsagesInfo());
      if (usages.id2Stack.isEmpty()) {
        cancelParse(wf, response);
      }
    }
  }

  /**
   * All three conditions must hold. For example, a response for version 5 while the workspace is
   * at 5 is kept because getOrParse may still reuse it; once the workspace reaches 6 it is
   * cancelled, unless its answers already completed or it is not cancellable.
   */
  private void cancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
    if (response.isCancellable() && wf.getVersion() > response.getVersion() && !ClangParseResponse.areAnswersCompleted(response)) {
      sendCancelParse(wf, response);
    }
  }

  private void cancelRequest(@NotNull ClangAbstractRequest<?, ?> request) {
    // The flag and isDone checks make this a no-op for requests already cancelled or already
    // answered. The flag is set only after the cancel was handed to the planner.
    if (!isCanceled(request) && !request.getResponse().isDone()) {
      myRequestsPlanner.sendImmediately(request.cancel());
      setCanceled(request);
    }
  }

  /**
   * Completing pending answers with CancellationException unblocks anyone waiting on them. The
   * flag keeps the overflow path and the usage path from both sending a notification for the same
   * response.
   */
  private void sendCancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
    if (!isCanceled(response)) {
      myRequestsPlanner.send(new ClangCancelParseNotification(myContext, response));
      setCanceled(response);
      ClangParseResponse.completeAnswersExceptionally(response, new CancellationException());
    }
  }

  /**
   * Attaches the produced value on first access. The check and the put are not atomic by
   * themselves, and the producer must not return null.
   */
  @NotNull
  private static <T> T computeIfAbsent(@NotNull UserDataHolder holder, @NotNull Key<T> key, @NotNull Producer<? extends T> producer) {
    T data = holder.getUserData(key);
    if (data == null) {
      data = producer.produce();
      assert data != null;
      holder.putUserData(key, data);
    }
    return data;
  }

  @Override
  @NotNull
  public String getClangdModulesPath() {
    return myContext.getClangdModulesPath();
  }

  @Override
  @NotNull
  public String getCpp20ModulesPath() {
    return myContext.getCpp20ModulesPath();
  }

  @Override
  public boolean isIndexer() {
    return myContext.isIndexer();
  }

  /**
   * Builds one future per URL, each ending as a PreprocessedFile or null, then combines them. URLs
   * whose entry is null are left out of the report. The whole report is null only if collecting
   * the combined results fails.
   */
  @Override
  @NotNull
  public CompletableFuture<ClangPreprocessedReport> generatePreprocessedReport(@NotNull List<String> urls, boolean allowOpeningFiles) {
    CompletableFuture<ClangPreprocessedReport> result = new CompletableFuture<>();

    List<CompletableFuture<ClangPreprocessedReport.PreprocessedFile>> crashReportFutures = new ArrayList<>();

    // The future is registered before any branch runs, so every URL contributes exactly one entry
    // that the allOf below waits for.
    final java.util.function.Consumer<String> processUrl = url -> {
      final CompletableFuture<ClangPreprocessedReport.PreprocessedFile> crashReportFuture = new CompletableFuture<>();
      crashReportFutures.add(crashReportFuture);

      ClangRemoteWorkspace ws = getContext().getRemoteWorkspace();
      String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
      // Both module maps are read from the remote workspace when this runs, and a missing content
      // becomes an empty string.
      String cpp20ModuleMapUrl = VirtualFileManager.constructUrl("file", getContext().getCpp20ModuleMapPath());
      String stdModuleMapUrl = VirtualFileManager.constructUrl("file", getContext().getModuleMapPath());
      String cpp20ModuleMap = StringUtil.notNullize(ws.getContent(cpp20ModuleMapUrl));
      String stdModuleMap = StringUtil.notNullize(ws.getContent(stdModuleMapUrl));
      ClangInteraction preprocessRequest = ClangInteraction
        .newInteraction("CrashReport")
        .action((server, remote) -> {
          // Compile params and macros content are read when the interaction actually runs on the
          // server side, not when it is built.
          ClionReparseTextDocumentParams cc = remote.getReparseParams(url);
          String macros = StringUtil.notNullize(remote.getContent(macrosUrl));
          ClangParseResponse lastParseResponse = myContext.getLocalWorkspace().apply(url, LocalWorkspaceFile::getLastParseResponse);

          // Success and failure both map to a PreprocessedFile: a failed preprocessing call still
          // gives an entry whose body is the exception's stack trace text.
          ClangUtils.tie(crashReportFuture, server
            .clionPreprocessFile(cc.getCompilationCommand())
            .thenApply(
              res -> createPreprocessedFile(myContext.getUrlConverter().fromUrl(url), cc, macros, cpp20ModuleMap, stdModuleMap, lastParseResponse, res, null))
            .exceptionally(
              ex -> createPreprocessedFile(myContext.getUrlConverter().fromUrl(url), cc, macros, cpp20ModuleMap, stdModuleMap, lastParseResponse, null, ex)));
        })
        .requiresRecover()
        .onSkipped(() -> crashReportFuture.complete(null))
        .onRejected(() -> crashReportFuture.complete(null))
        .create();

      // Declares the content and AST of the file and the content of the macros file as read, and
      // the macros content as written, by this interaction.
      final ClangInteractionPromise preprocessPromise = new ClangInteractionPromiseImpl.Builder<>(preprocessRequest)
        .addReadAccessedProperties(macrosUrl, ClangProperty.Content)
        .addWriteAccessedProperties(macrosUrl, ClangProperty.Content)
        .addReadAccessedProperties(url, ClangProperty.Content)
        .addReadAccessedProperties(url, ClangProperty.Ast)
        .create();

      // If file has been parsed once, we can be sure that its CC has been set
      if (ws.getReparseParams(url) != null) {
        myRequestsPlanner.send(preprocessPromise);
      }
      else if (allowOpeningFiles) {
        ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
        myContext.getLocalWorkspace().modifyWithRead(Arrays.asList(url, macrosUrl), files -> {
          VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(url);
          if (file != null) {
            LocalWorkspaceFile wf = files.get(url);
            assert wf != null : "requested file must not be null!";
            LocalWorkspaceFile macrosWf = files.get(macrosUrl);
            assert macrosWf != null : "requested macros file must not be null!";

            // prepareOnly true lets the reparse be set up without asking for a full parse, and it
            // is sent before the preprocess promise within the same workspace section.
            notifyReparseRequiredImpl(file, wf, macrosWf, deferrer, true);
            myRequestsPlanner.send(preprocessPromise);
          }
          else {
            // A URL that no longer resolves to a file yields a null entry instead of failing the
            // report.
            crashReportFuture.complete(null);
          }
        });
        // Run after the workspace section closes, as in the other deferrer users.
        deferrer.runDeferred();
      }
      else {
        // The future for this url completes with null, so the entry is omitted from the report.
        LOG.warn("Failed to get compilation command for previously parsed file " + url);
        crashReportFuture.complete(null);
      }
    };

    for (String url : urls) {
      // When opening is allowed, each file is held open only while its interaction is being set up
      // and sent.
      if (allowOpeningFiles) {
        VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(url);
        if (file != null) {
          OpenRequestId openRequestId =
            new SimpleOpenRequestId(getClass(), "generatePreprocessedReport for " + file.getPath() + "[" + System.identityHashCode(processUrl) + "]");
          try {
            notifyDocumentOpened(file, openRequestId);
            processUrl.accept(url);
          } finally {
            notifyDocumentClosed(file, openRequestId);
          }
        }
      }
      else {
        processUrl.accept(url);
      }
    }

    // Futures completed with null, through skip, reject or missing commands, do not make the
    // combined future fail. Any exceptional entry turns the whole report into null.
    CompletableFuture.allOf(crashReportFutures.toArray(new CompletableFuture[0])).whenComplete((res, ex) -> {
      if (ex != null) {
        LOG.warn("Failed to generate crash reports!", ex);
        result.complete(null);
      }
      else {
        try {
          List<ClangPreprocessedReport.PreprocessedFile> crashReports = new ArrayList<>();
          // The entries are collected in the order of the input URLs. All futures are done once
          // allOf completes, so get returns without blocking.
          for (CompletableFuture<ClangPreprocessedReport.PreprocessedFile> reportFuture : crashReportFutures) {
            assert reportFuture.isDone();
            ClangPreprocessedReport.PreprocessedFile file = reportFuture.get();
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
      }
    });

    return result;
  }

  /**
   * Returns null only when there is neither a preprocess result nor an error. Missing tidy or
   * clazy configs become empty strings, and a missing unused-includes mode becomes Off.
   */
  private static ClangPreprocessedReport.@Nullable PreprocessedFile createPreprocessedFile(@NotNull String path,
                                                                                          @NotNull ClionReparseTextDocumentParams cc,
                                                                                          @NotNull String macros,
                                                                                          @NotNull String cpp20ModuleMap,
                                                                                          @NotNull String stdModuleMap,
                                                                                          @Nullable ClangParseResponse lastParseReponse,
                                                                                          @Nullable CLionClangPreprocessResult ppRes,
                                                                                          @Nullable Throwable ex) {
    if (ppRes == null && ex == null) {
      return null;
    }

    String lastDiags = null;
    if (lastParseReponse != null) {
      // Last-parse diagnostics are included only if that parse's diagnostics future completed
      // normally, written one diagnostic per line using toString.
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
    if (cc.getClangTidyOptions() != null) {
      clangTidyConfig = StringUtil.notNullize(cc.getClangTidyOptions().getConfig());
      clionClangTidyConfig = StringUtil.notNullize(cc.getClangTidyOptions().getClionConfig());
    }
    String clazyConfig = "";
    if (cc.getClazyOptions() != null) {
      clazyConfig = StringUtil.notNullize(cc.getClazyOptions().getConfig());
    }
    UnusedIncludesInspectionMode uiMode = cc.getUnusedIncludesInspectionMode() != null ? cc.getUnusedIncludesInspectionMode() : UnusedIncludesInspectionMode.Off;

    String diags = (ppRes != null) ? ppRes.getDiags() : "";
    // On failure the diagnostics field is empty and the body holds the throwable's text instead of
    // the preprocessor output.
    String ppBody = (ppRes != null) ? ppRes.getPpOutput() : ExceptionUtil.getThrowableText(ex);
    return new ClangPreprocessedReport.PreprocessedFile(path, lastDiags, cc.getCompilationCommand().getCommandLine(), clangTidyConfig, clionClangTidyConfig, clazyConfig,
                                                        cc.getDFAOptions(), uiMode, diags, ppBody, macros, cpp20ModuleMap, stdModuleMap);
  }

  @Override
  @NotNull
  public ClangStopData stop() {
    // Logs workspace and crash-handler statistics first, then disposes the context, which also
    // ends the message-bus subscriptions made in the constructor, and finally stops the planner
    // and returns its stop data.
    ClangUtils.warnClangd(LOG, "Stopping " + getClass().getSimpleName() + "\n" + myContext.getLocalWorkspace().printStats("  ") +
                    myContext.getCrashHandler().printStats("  Blacklist: "));
    Disposer.dispose(myContext);
    return myRequestsPlanner.stop();
  }

  @Override
  public int getVersion(@NotNull VirtualFile file) {
    // Reads the version under the workspace section for the file's URL.
    return myWorkspace.apply(file.getUrl(), LocalWorkspaceFile::getVersion);
  }

  /**
   * Builds a standalone reparse request for a preprocessed crash case at document version 1. The
   * working directory is the parent directory of the entry file, and diagnostics are explicitly
   * requested. The result is null when the interaction is skipped or rejected.
   */
  @Override
  @NotNull
  public CompletableFuture<ClionPublishDiagnosticsParams> checkPreprocessedCase(@NotNull File crashCase,
                                                                                @NotNull FullCompilationInfo ccInfo) {
    final ClangUrlConverter conv = myContext.getUrlConverter();
    final String crashCaseUri = conv.toUri(crashCase, false);
    final CLionCheckPreprocessedCaseParams params = new CLionCheckPreprocessedCaseParams(
      crashCaseUri,
      new ClionReparseTextDocumentParams(
        new VersionedTextDocumentIdentifier(crashCaseUri, 1),
        new ClionCompileCommandParams(
          conv.toUri(new File(ccInfo.targetFile), false), conv.toUri(new File(ccInfo.entryFile), false), new File(ccInfo.entryFile).getParent(),
          ccInfo.compilationCommand, "/dev/null", ccInfo.usePredefines),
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
                                                 .action(server -> ClangUtils.tie(result, server.clionCheckPreprocessedCase(params)))
                                                 .onRejected(() -> result.complete(null))
                                                 .onSkipped(() -> result.complete(null))
                                                 .create());
    return result;
  }

  @Override
  public boolean hadCrashes() {
    return myContext.getCrashHandler().hadCrashes();
  }

  @Override
  @Nullable
  public ClangdFatalError getFatalError() {
    return myRequestsPlanner.getServerAccessor().getFatalError();
  }

  /**
   * Returns false for unacceptable files and true otherwise. Every call adds an open request, but
   * only the first one, while the file is not yet opened, computes preamble bounds from the
   * document and sends an open notification with a new version.
   */
  @Override
  public boolean notifyDocumentOpened(@NotNull VirtualFile file,
                                      @NotNull OpenRequestId openRequestId) {
    return (Boolean)myWorkspace.applyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) {
        return false;
      }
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
   * Ids whose ignoreSame is true count at most once however often they are opened. Other ids
   * accumulate, so opening such an id twice stores 2 and needs two closes.
   */
  private static void addOpenRequest(@NotNull LocalWorkspaceFile wf, @NotNull OpenRequestId id) {
    Map<OpenRequestId, Integer> openRequests = wf.getOrDefault(OPEN_REQUESTS);
    if (id.ignoreSame()) {
      openRequests.putIfAbsent(id, 1);
    } else {
      openRequests.merge(id, 1, Integer::sum);
    }
  }

  /**
   * Sends a close only when the removed request was the last one. The close carries the current
   * text and whether the file is saved, and the macros companion is deleted on the server if its
   * version shows it was ever created.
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
      assert workspaceFile != null : "requested file must not be null!";
      LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
      assert macrosWorkspaceFile != null : "requested macros file must not be null!";

      // Checked only after both files were taken, so a file that became unacceptable while opened
      // keeps its open count unchanged here.
      if (!isAcceptable(file)) {
        return;
      }
      if (!workspaceFile.isOpened()) {
        return;
      }

      if (removeOpenRequest(workspaceFile, openRequestId)) {
        // workspace file is not opened anymore
        boolean isSaved = !myIdeFacade.isModified(file);
        ClangFileFacade helper = myIdeFacade.getFileFacade(file);
        // Without a file facade the close carries empty content.
        String content = helper != null ? helper.getText().toString() : "";
        workspaceFile.preambleChanged(workspaceFile.getPreambleBounds());
        int nextVersion = workspaceFile.nextClose();
        myRequestsPlanner.send(ClangCloseNotification.create(myContext, workspaceFile.getUrl(), nextVersion, content, isSaved));
        // A negative macros version is treated as never sent, so no delete is issued for it.
        if (macrosWorkspaceFile.getVersion() >= 0) {
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, macrosWorkspaceFile.getUrl(), macrosWorkspaceFile.nextDelete()));
        }
      }
    });
  }

  @NotNull
  private static CharSequence notNullize(@Nullable CharSequence seq) {
    return seq != null ? seq : "";
  }

  /**
   * merge with -1 decrements the count, and the remapper returns null at zero, which removes the
   * key. For example, 2 becomes 1 and the key stays; 1 is removed. The method returns true only
   * when that removal left no holders. Unknown ids change nothing and return false.
   */
  private static boolean removeOpenRequest(@NotNull LocalWorkspaceFile wf, @NotNull OpenRequestId id) {
    Map<OpenRequestId, Integer> openRequests = wf.get(OPEN_REQUESTS);
    if (openRequests.containsKey(id)) {
      openRequests.merge(id,-1, (oldV, newV) -> oldV + newV > 0 ? (oldV + newV) : null);
      return openRequests.isEmpty();
    }

    return false;
  }

  @Override
  public void notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event) {
    myWorkspace.modifyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) {
        return;
      }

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
   * Used for content that has no editor document: the preamble is always recomputed from the given
   * text, and the change is always reported as unsaved.
   */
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
        Collections.singletonList(new TextDocumentContentChangeEvent(content)));
      myRequestsPlanner.send(ClangChangeNotification.create(myContext, wf.getUrl(), nextVersion, params, false));
    });
  }

  /**
   * Picks the sync kind from the server capabilities, falling back to None when there are none. In
   * every case the change event carries a whole text and no range; only the source of that text
   * differs.
   */
  @NotNull
  private DidChangeTextDocumentParams prepareChangeParams(@NotNull DocumentEvent event,
                                                          @NotNull VirtualFile file,
                                                          int version) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    TextDocumentSyncKind syncKind = TextDocumentSyncKind.None;
    ServerCapabilities serverCapabilities = myRequestsPlanner.getServerAccessor().getCapabilities();
    if (serverCapabilities != null) {
      // Capabilities express sync either as a bare kind or as an options object, and Either holds
      // one of these two forms.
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
      case None:
      case Full:
        changeEvent.setText(document.getText());
        break;
      case Incremental:
        // Incremental sync takes the text from the file facade for this document, and a null text
        // becomes an empty string.
        ClangFileFacade helper = myIdeFacade.getFileFacade(file, document);
        changeEvent.setText(notNullize(helper.getText()).toString());
        break;
    }

    VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
    docId.setUri(myContext.getUrlConverter().toUri(file));
    docId.setVersion(version);
    return new DidChangeTextDocumentParams(docId, Collections.singletonList(changeEvent));
  }

  /**
   * The deferrer is flushed in finally, including on the early return for unacceptable URLs, where
   * it holds nothing.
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
        assert wf != null : "requested file must not be null!";

        LocalWorkspaceFile macrosWf = files.get(macrosUrl);
        assert macrosWf != null : "requested macros file must not be null!";

        notifyReparseRequiredImpl(file, wf, macrosWf, deferrer, false);
      });
    }
    finally {
      deferrer.runDeferred();
    }
  }

  /**
   * Returns null and sends nothing for a disposed project, an unacceptable file or a file not
   * opened locally. Otherwise it starts a new parse response, stamps it with the current PSI and
   * profile counters, cancels the previous response if nobody holds it, bumps the macros file
   * version and sends the reparse promise.
   */
  @Nullable
  private ClangParseResponse notifyReparseRequiredImpl(@NotNull VirtualFile file,
                                                       @NotNull LocalWorkspaceFile workspaceFile,
                                                       @NotNull LocalWorkspaceFile macrosWorkspaceFile,
                                                       @NotNull ClangHeavyRequestBuilder deferrer,
                                                       boolean prepareOnly) {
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
    // getOrParse compares these two stamps against the live counters to decide whether this
    // response is still usable.
    response.putUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER, myIdeFacade.getPsiModificationCounter(myProject));
    response.putUserData(ClangParseResponse.PROFILE_MODIFICATION_COUNTER, myProfileModificationCounter.get());
    // Runs after nextParse, so the workspace version is already newer than the previous response
    // and cancelParse treats it as stale.
    cancelParseGently(workspaceFile, prevResponse);


    String macrosUrl = macrosWorkspaceFile.getUrl();
    File macrosPath = new File(myContext.getUrlConverter().fromUrl(macrosUrl));
    // The macros file is given a new version with every reparse, and that version travels with the
    // reparse notification.
    int macrosVersion = macrosWorkspaceFile.nextChange();

    myRequestsPlanner.send(ClangReparseNotification.createPromise(deferrer, myContext, file, response,
                                                                  macrosUrl, macrosPath, macrosVersion, prepareOnly));
    return response;
  }

  /**
   * Sends a save request only for acceptable files, under the workspace section of the file's URL.
   */
  @Override
  public void notifyDocumentSaved(@NotNull VirtualFile file) {
    myWorkspace.modifyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) {
        return;
      }
      myRequestsPlanner.send(new ClangSaveRequest(myContext, wf.getUrl()));
    });
  }

  /**
   * Does not touch the workspace or any document. The switches go straight to the server, and null
   * flag sets become 0.
   */
  @Override
  @NotNull
  public CompletableFuture<List<? extends ClangCommandLineArgument>> parseCommandLine(@NotNull List<String> switches,
                                                                                      @Nullable EnumSet<ClangOptionsFlags> flagsToInclude,
                                                                                      @Nullable EnumSet<ClangOptionsFlags> flagsToExclude) {
    ClangCommandLine commandLine = new ClangCommandLine(switches, flagsEnumSetToBitField(flagsToInclude),
                                                        flagsEnumSetToBitField(flagsToExclude));
    ClangParseCommandLineRequest request = new ClangParseCommandLineRequest(commandLine);
    myRequestsPlanner.sendImmediately(request);
    return request.getResponse();
  }

  /**
   * ORs the values of the flags into one int. For example, two flags with values 1 and 4 give 5;
   * null or an empty set give 0.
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
   * Must run on the dispatch thread. The old URL, the new URL and the old macros URL are handled
   * in one workspace section; a call with equal URLs does nothing.
   */
  @Override
  public void notifyDocumentMoved(@NotNull VirtualFile newFile, @NotNull String oldUrl, @NotNull String newUrl) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    assert newUrl.contentEquals(newFile.getUrl());
    if (oldUrl.contentEquals(newUrl)) {
      return; // do nothing on the "second" call
    }

    String oldMacrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, oldUrl);

    myWorkspace.modifyWithRead(Arrays.asList(oldUrl, newUrl, oldMacrosUrl), mapOfFiles -> {
      LocalWorkspaceFile oldWf = mapOfFiles.get(oldUrl);
      LocalWorkspaceFile oldMacrosWf = mapOfFiles.get(oldMacrosUrl);
      LocalWorkspaceFile newWf = mapOfFiles.get(newUrl);
      ApplicationManager.getApplication().assertReadAccessAllowed();
      // The old side counts as acceptable when its workspace version is positive, rather than by
      // URL and support checks as for the new file.
      boolean oldIsAcceptable = oldWf.getVersion() > 0;
      boolean oldIsOpened = oldWf.isOpened();
      boolean newIsAcceptable = isAcceptable(newFile);

      if (oldIsAcceptable && newIsAcceptable) { // moved from one valid place to another valid place
        // Open counts move to the new file by summing per id. The server is sent deletes for the
        // old file and its macros, then an open for the new file with a new version.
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
          // The old file was never opened, so only it is deleted on the server, and the new file's
          // current text is pushed as a change.
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          sendContent(newWf, newFile);
        }
      }
      else if (oldIsAcceptable) { // moved from valid to invalid
        // Clearing the open counts makes the old workspace file stop counting as opened now that
        // its new location is not served.
        Map<OpenRequestId, Integer> oldEditors = oldWf.getOrDefault(OPEN_REQUESTS);
        oldEditors.clear();

        myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldWf.getUrl(), oldWf.nextDelete()));

        if (oldIsOpened) {
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldMacrosWf.getUrl(), oldMacrosWf.nextDelete()));
        }
      }
      else if (newIsAcceptable) { // moved from invalid to valid
        // The moved file inherits whatever open requests the IDE reports for it. If it still ends
        // up not opened but has unsaved edits, its text is sent as a change so the server sees
        // them.
        List<OpenRequestId> openRequests = myIdeFacade.getOpenRequests(myProject, newFile);
        for (OpenRequestId openRequest: openRequests) {
          notifyDocumentOpened(newFile, openRequest);
        }
        if (!newWf.isOpened() && myIdeFacade.isModified(newFile)) {
          sendContent(newWf, newFile);
        }
      }
    });
  }

  /**
   * Builds three parallel lists that share an index per file. Files without a compilation command
   * are left out of all three. The command is computed under a read action, and one modules
   * context is shared by every file.
   */
  @Override
  public void notifySetCDB(@NotNull Collection<VirtualFile> forFiles) {
    List<ClionCompileCommandParams> commands = new ArrayList<>();
    List<String> macrosPaths = new ArrayList<>();
    List<String> macrosContents = new ArrayList<>();
    Cpp20ModulesContext cpp20ModulesContext = Cpp20ModulesContext.create(myContext);
    for (VirtualFile file : forFiles) {
      ClangUrlConverter urlConv = myContext.getUrlConverter();
      String macrosPath = ClangRequestsHelper.getMacrosFilePath(myContext, file.getUrl()).getPath();
      ClangdCompilationCommand command = ReadAction.compute(() -> myIdeFacade.getCompilationCommand(urlConv, myProject, file, macrosPath, cpp20ModulesContext));
      if (command != null) {
        commands.add(command.ccParams);
        macrosPaths.add(macrosPath);
        macrosContents.add(command.ppDefines);
      }
    }
    final ClionSetCDBParams newCDB = new ClionSetCDBParams(commands, macrosPaths, macrosContents);
    myRequestsPlanner.sendImmediately(new ClangSetCDBNotification(newCDB));
  }

  @NotNull
  private TextDocumentIdentifier convertPathToDoc(@NotNull String path) {
    // Converts a plain file-system path, not a VFS URL, into a document identifier.
    return new TextDocumentIdentifier(myContext.getUrlConverter().toUri(new File(path), false));
  }

  /**
   * Both the deleted paths and the symbols directory are sent as document identifiers built from
   * file paths.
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
    // Sends the path as a document identifier through sendImmediately.
    myRequestsPlanner.sendImmediately(new ClangReloadGraphNotification(convertPathToDoc(path)));
  }

  @Override
  public void notifyIndexPartFinished(@NotNull String path) {
    // Same conversion and immediate send as notifyLoadGraph.
    myRequestsPlanner.sendImmediately(new ClangIndexPartFinishedNotification(convertPathToDoc(path)));
  }

  /**
   * The mapping is recorded in the workspace both when the interaction runs and when it is
   * skipped, so later work sees the latest mapping even if the server never received it.
   */
  @Override
  public void notifyModuleMappingChanged(@NotNull List<String> moduleNames,
                                         @NotNull List<ClionCompileCommandParams> moduleCompileCommands,
                                         @NotNull List<String> modulePPDefines) {
    final CLionModuleMappingParams mapping = new CLionModuleMappingParams(
      moduleNames, moduleCompileCommands, modulePPDefines);

    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("ModuleMappingsChanged")
                                        .action((server, ws) -> {
                                          server.clionModuleMappingsChanged(mapping);

                                          ws.setCpp20ModuleMapping(mapping);
                                        })
                                        .onSkipped(ws -> {
                                          // the mapping is still stored when the interaction is skipped
                                          ws.setCpp20ModuleMapping(mapping);
                                        })
                                        .create());
  }

  @Nullable
  public Endpoint remoteEndpoint() {
    // Null when the accessor has no remote endpoint.
    return myRequestsPlanner.getServerAccessor().getRemoteEndpoint();
  }

  @Nullable
  public ServerConnection serverConnection() {
    // Null when no server connection exists; getServerPid and getNativeStacktrace pass this value
    // on unchanged.
    return myRequestsPlanner.getServerAccessor().getServerConnection();
  }

  @Override
  @NotNull
  public CompletableFuture<Boolean> startUpServer() {
    // Completes true at once if a live connection exists. Otherwise it sends an interaction
    // requiring recovery and completes true when that action runs, or false when it is skipped or
    // rejected.
    CompletableFuture<Boolean> result = new CompletableFuture<>();
    ServerConnection connection = myRequestsPlanner.getServerAccessor().getServerConnection();
    if (connection != null && connection.isActive()) {
      result.complete(true);
    }
    else {
      myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("startUpServer")
                                          .requiresRecover()
                                          .action(server -> result.complete(true))
                                          .onRejected(() -> result.complete(false))
                                          .onSkipped(() -> result.complete(false))
                                          .create());
    }
    return result;
  }

  @Override
  @NotNull
  public ClangStopData shutDownServer() {
    // Goes straight to the server accessor's shutDown.
    return myRequestsPlanner.getServerAccessor().shutDown();
  }

  @Override
  public boolean isFileBanned(@NotNull String url) {
    // A file is banned when the guard does not allow its URL.
    return !ClangRequestsHelper.isAllowedByGuard(myContext, url);
  }

  @Override
  public void debugDumpServerState() {
    // The action ignores the server's answer; whatever the dump produces happens on the server
    // side.
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("DumpServerState")
                                        .action(server -> server.clionDumpServerState())
                                        .create());
  }

  /**
   * Requires the debug cancellation registry flag. Lists every tracked parse response and AST
   * request from the debug set, not just those for the given URL, with their cancel and completion
   * state and up to 20 frames of each recorded usage stack.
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
      // Iterating a synchronized set requires holding its monitor, otherwise concurrent tracking
      // could break the iteration.
      synchronized (myDebugUsagesSet) {
        for (UserDataHolder holder : myDebugUsagesSet) {
          if (holder instanceof ClangParseResponse) {
            ClangParseResponse response = (ClangParseResponse)holder;
            sb.append("Parse ")
              .append(response.getVersion()).append(": ")
              .append(isCanceled(response) ? "canceled" : "not canceled").append(", ")
              .append(response.isCancellable() ? "cancellable" : "not cancellable").append(", ")
              .append(ClangParseResponse.areAnswersCompleted(response) ? "completed" : "not completed").append(", ");
            usagesDumper.accept(sb, response);
          }
          else if (holder instanceof ClangASTReadRequest<?, ?>) {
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
   * A server error makes the future exceptional, and a skipped or rejected interaction yields
   * null. On success the info is converted, the future is completed, and then the info is
   * published to listeners later, only if the context still allows publishing.
   */
  @Override
  @NotNull
  public CompletableFuture<ClangMemoryUsageInfo> debugDumpMemoryStat() {
    CompletableFuture<ClangMemoryUsageInfo> answer = new CompletableFuture<>();
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("DumpMemoryStat")
                                        .action(server -> {
                          server.clionDebugDumpMemoryStat().whenComplete((info, ex) -> {
                            if (ex != null) {
                              answer.completeExceptionally(ex);
                            }
                            else {
                              ClangMemoryUsageInfo memoryUsageInfo = new ClangMemoryUsageInfo(
                                info.getWorkingSet(),
                                info.getDrafts(),
                                info.getUnsaved(),
                                ContainerUtil.map(info.getPerFile(), p -> new ClangMemoryUsageInfo.PerFile(p.getPath(), p.getKb())));
                              answer.complete(memoryUsageInfo);
                              myIdeFacade.sendMessageLater(() -> {
                                if (myContext.canPublishMessage()) {
                                  myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC)
                                    .onMemoryUsageInfoReceived(memoryUsageInfo);
                                }
                              });
                            }
                          });
                        })
                                        .onSkipped(() -> answer.complete(null))
                                        .onRejected(() -> answer.complete(null))
                                        .create());

    return answer;
  }

  @Override
  public void debugCrashServer() {
    // Sends shutdown and then exit as a debug action. The interaction has no skip or reject
    // handlers.
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("CrashServer")
                                        .action(server -> {
                                          server.shutdown();
                                          server.exit();
                                        })
                                        .create());
  }

  @Override
  public void waitUntilTasksFinished() {
    // Skipped after the context stopped, so callers do not block on a stopped planner.
    if (isActive()) {
      myRequestsPlanner.waitUntilTasksFinished();
    }
  }

  @Override
  public int getServerPid() {
    return ClangLanguageServiceUtils.getServerPid(serverConnection());
  }

  @Override
  @NonNls
  @NotNull
  public String getNativeStacktrace() {
    return ClangLanguageServiceUtils.getNativeStacktrace(serverConnection());
  }


  // Private stuff

  @NotNull
  private <T> CompletableFuture<T> ifOpened(@NotNull VirtualFile file, @NotNull Function<LocalWorkspaceFile, CompletableFuture<T>> consumer) {
    return myWorkspace.applyWithRead(file.getUrl(), wf -> {
      if (!wf.isOpened()) {
        return CompletableFuture.completedFuture(null);
      }
      return consumer.apply(wf);
    });
  }

  /**
   * Returns the last parse unless it is older than the workspace version, was cancelled, failed,
   * or was stamped before the current PSI or profile counter. For example, a response stamped with
   * PSI count 100 is dropped when the count is 101. With a deferrer a fresh parse is then started;
   * without one the result is null.
   */
  @Nullable
  private ClangParseResponse getOrParse(@NotNull VirtualFile file,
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
      } else {
        Long lastReparsedAtCounter = reparsedFile.getUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER);
        Long currentCounter = myIdeFacade.getPsiModificationCounter(myProject);
        // When either counter is absent, the PSI check is skipped and the response is kept.
        if (currentCounter != null && lastReparsedAtCounter != null && currentCounter > lastReparsedAtCounter) {
          // Force reparse if the PSI modification count changed since the last parse
          reparsedFile = null;
        } else {
          Long lastReparsedProfileCounter = reparsedFile.getUserData(ClangParseResponse.PROFILE_MODIFICATION_COUNTER);
          long curProfileModCounter = myProfileModificationCounter.get();

          if (lastReparsedProfileCounter != null && curProfileModCounter > lastReparsedProfileCounter) {
            reparsedFile = null;
          }
        }
      }
    }

    if (reparsedFile == null && deferrer != null) {
      reparsedFile = notifyReparseRequiredImpl(file, workspaceFile, macrosWorkspaceFile, deferrer, false);
    }

    return reparsedFile;
  }

  /**
   * A pending cached request is shared, and a completed one is reused only if it finished normally
   * with a non-empty answer. Empty, failed or cancelled answers lead to a new request, which is
   * cached only once the parse's answers are complete.
   */
  @Nullable
  private ClangGotoDefinitionRequest sendGotoDefinition(@NotNull LocalWorkspaceFile wf,
                                                        @NotNull ClangParseResponse reparse,
                                                        @NotNull VirtualFile file,
                                                        int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final GotoDefinitionKey requestCacheKey = new GotoDefinitionKey(reparse, offset);

    ClangGotoDefinitionRequest cachedAnswer = myGotoDefinitionCache.getIfPresent(requestCacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      if (!cachedAnswer.getResponse().isDone()) {
        return cachedAnswer;
      }
      if (!cachedAnswer.getResponse().isCompletedExceptionally()) {
        try {
          List<ClangSym> answer = cachedAnswer.getResponse().get();
          if (answer != null && !answer.isEmpty()) {
            // only completed non-empty answer can be reused
            return cachedAnswer;
          }
        }
        catch (Throwable e) {
          // fall through and re-request the definition
        }
      }
    }

    Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    final ClangGotoDefinitionRequest gotoRequest = new ClangGotoDefinitionRequest(myContext, wf, paramsAndRange.first);
    myRequestsPlanner.send(gotoRequest);

    cacheGotoRequest(myGotoDefinitionCache, requestCacheKey, gotoRequest, reparse, paramsAndRange.second);

    return gotoRequest;
  }

  /**
   * Unlike goto-definition, any uncancelled cached request is returned, whether it is pending,
   * empty or failed.
   */
  @Nullable
  private ClangGotoTypeDeclarationRequest sendGotoTypeDeclaration(@NotNull LocalWorkspaceFile wf,
                                                                   @NotNull ClangParseResponse reparse,
                                                                   @NotNull VirtualFile file,
                                                                   int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final GotoDefinitionKey requestCacheKey = new GotoDefinitionKey(reparse, offset);

    ClangGotoTypeDeclarationRequest cachedAnswer = myGotoTypeDeclarationCache.getIfPresent(requestCacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      return cachedAnswer;
    }

    Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    final ClangGotoTypeDeclarationRequest gotoRequest = new ClangGotoTypeDeclarationRequest(myContext, wf, paramsAndRange.first);
    myRequestsPlanner.send(gotoRequest);

    cacheGotoRequest(myGotoTypeDeclarationCache, requestCacheKey, gotoRequest, reparse, paramsAndRange.second);

    return gotoRequest;
  }

  @Nullable
  private ClangClionHoverInfoRequest sendClionHoverInfo(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // The key has no version. Stale entries are dropped only when a PSI modification clears the
    // content-dependent caches.
    final HoverInfoKey hoverInfoKey = new HoverInfoKey(file.getUrl(), offset); // unlike gotoTypeDecl + gotoDecl, here we have check just URI and offset
    ClangClionHoverInfoRequest cachedAnswer = myContentDependentCache.getHoverInfoCache().get(hoverInfoKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      return cachedAnswer;
    }

    Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    final ClangClionHoverInfoRequest hoverInfoRequest = new ClangClionHoverInfoRequest(wf.getUrl(), paramsAndRange.first);
    myRequestsPlanner.send(hoverInfoRequest);

    myContentDependentCache.getHoverInfoCache().put(hoverInfoKey, hoverInfoRequest);

    return hoverInfoRequest;
  }

  /**
   * Without a document there is nothing to convert offsets against, so null is returned and
   * nothing is cached. The fast flag is part of the key.
   */
  @Nullable
  private ClangClionLineMarkersRequest sendClionLineMarkers(@NotNull LocalWorkspaceFile wf,
                                                            @NotNull VirtualFile file,
                                                            int fromOffset,
                                                            int toOffset,
                                                            boolean fast) {
    final LineMarkersKey lineMarkersCacheKey = new LineMarkersKey(file.getUrl(), fromOffset, toOffset, fast);
    ClangClionLineMarkersRequest cachedAnswer = myContentDependentCache.getLineMarkersCache().get(lineMarkersCacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      return cachedAnswer;
    }

    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) return null;

    TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    Range lspRange = ClangLanguageServiceUtils.offsets2Range(document, fromOffset, toOffset);
    ClangClionLineMarkersRequest request = new ClangClionLineMarkersRequest(wf.getUrl(), docIdent, lspRange, fast);

    myRequestsPlanner.send(request);

    myContentDependentCache.getLineMarkersCache().put(lineMarkersCacheKey, request);

    return request;
  }

  /**
   * The key contains the framework name list, so changing it sends a new request. Null is returned
   * when the file has no document.
   */
  @Nullable
  private ClangTestLineMarkersRequest sendClionTestLineMarkers(@NotNull LocalWorkspaceFile wf,
                                                               @NotNull VirtualFile file,
                                                               @NotNull List<String> enabledFrameworkNames) {
    final TestLineMarkersKey cacheKey = new TestLineMarkersKey(file.getUrl(), enabledFrameworkNames);
    ClangTestLineMarkersRequest cachedAnswer = myContentDependentCache.getTestLineMarkersCache().get(cacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      return cachedAnswer;
    }

    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) return null;

    TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    final ClangTestLineMarkersRequest request = new ClangTestLineMarkersRequest(wf.getUrl(), docIdent, enabledFrameworkNames);
    myRequestsPlanner.send(request);

    myContentDependentCache.getTestLineMarkersCache().put(cacheKey, request);

    return request;
  }

  /**
   * Never returns null. LightVirtualFile inputs bypass the cache for both lookup and store, so
   * each call sends a new request.
   */
  @NotNull
  private ClangInlayHintsRequest sendInlayHints(@NotNull LocalWorkspaceFile wf,
                                                @NotNull VirtualFile file,
                                                @Nullable ClionClangNamehintConfigParams parameterConfig,
                                                @Nullable ClionClangTypehintConfigParams typeConfig) {
    boolean isLightVirtualFile = file instanceof LightVirtualFile;

    final InlayHintsKey cacheKey = new InlayHintsKey(file.getUrl(), parameterConfig, typeConfig);
    if (!isLightVirtualFile) {
      ClangInlayHintsRequest cachedAnswer = myContentDependentCache.getInlayHintsCache().get(cacheKey);
      if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
        return cachedAnswer;
      }
    }

    TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    final ClangInlayHintsRequest request = new ClangInlayHintsRequest(myContext, wf.getUrl(), file, docIdent, parameterConfig, typeConfig);
    myRequestsPlanner.send(request);

    if (!isLightVirtualFile) {
      myContentDependentCache.getInlayHintsCache().put(cacheKey, request);
    }

    return request;
  }

  /**
   * Cached by URL and offset until the next PSI modification. Null when the offset cannot be
   * mapped to a line and column.
   */
  @Nullable
  private ClangSignatureHelpRequest sendSignatureHelp(@NotNull LocalWorkspaceFile wf,
                                                      @NotNull VirtualFile file,
                                                      int offset) {

    final SignatureHelpKey cacheKey = new SignatureHelpKey(file.getUrl(), offset);
    ClangSignatureHelpRequest cachedAnswer = myContentDependentCache.getSignatureHelpCache().get(cacheKey);
    if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
      return cachedAnswer;
    }

    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;

    final ClangSignatureHelpRequest request = new ClangSignatureHelpRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);

    myContentDependentCache.getSignatureHelpCache().put(cacheKey, request);

    return request;
  }

  /**
   * The position comes from the offset's line and column. Whether only static results are wanted
   * is read from the project's indexer setting, and the request is not cached.
   */
  @Nullable
  private ClangFindUsagesRequest sendFindUsages(@NotNull LocalWorkspaceFile wf,
                                                @NotNull VirtualFile file,
                                                int offset) {
    Pair<TextDocumentPositionParams, TextRange> posAndRange = findLine(file, offset, (text, lineColumn) -> {
      TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      Position position = new Position(lineColumn.line, lineColumn.column);
      TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);
      return Pair.create(params, ClangUtils.findIdentifierRange(text, offset));
    });

    if (posAndRange == null) return null;

    CLionFindUsagesParams params = new CLionFindUsagesParams(posAndRange.first);
    params.setOnlyStatic(ClangdSettings.getInstance(myProject).getIndexerStaticOnly());

    ClangFindUsagesRequest request = new ClangFindUsagesRequest(wf, params);
    myRequestsPlanner.send(request);
    return request;
  }

  /**
   * Queries column 0 of the given line. The planner gets a promise wrapper, while the bare request
   * is returned so the caller tracks its response.
   */
  @Nullable
  private ClangGetLocalVariablesRequest sendGetLocalVariables(@NotNull LocalWorkspaceFile wf,
                                                              @NotNull VirtualFile file,
                                                              int line) {
    TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    Position position = new Position(line, 0);
    TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);
    ClangGetLocalVariablesRequest request = new ClangGetLocalVariablesRequest(myContext, wf, params);

    myRequestsPlanner.send(ClangGetLocalVariablesRequest.createPromise(myContext, request));

    return request;
  }

  /**
   * Sends the request's promise form but returns the request itself for usage tracking.
   */
  @Nullable
  private ClangMatchAngleBracketRequest sendMatchAngleBracket(@NotNull LocalWorkspaceFile wf,
                                                              @NotNull ClangParseResponse reparse,
                                                              @NotNull VirtualFile file,
                                                              int offset) {
    Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    ClangMatchAngleBracketRequest matchRequest = new ClangMatchAngleBracketRequest(wf, paramsAndRange.first);
    myRequestsPlanner.send(matchRequest.createPromise());

    return matchRequest;
  }

  /**
   * Sends the promise form and returns the request, as sendMatchAngleBracket does.
   */
  @Nullable
  private ClangMatchPPRequest sendMatchPP(@NotNull LocalWorkspaceFile wf,
                                          @NotNull VirtualFile file, int offset) {
    Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
    if (paramsAndRange == null) return null;

    ClangMatchPPRequest matchPPRequest = new ClangMatchPPRequest(wf.getUrl(), paramsAndRange.first);
    myRequestsPlanner.send(matchPPRequest.createPromise());

    return matchPPRequest;
  }

  /**
   * Null when the offset cannot be mapped to a position.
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
   * Builds position params for offset 0. The future is null-completed when the file facade cannot
   * supply them.
   */
  @NotNull
  private CompletableFuture<String> sendRequestClangFormatConfiguration(@NotNull VirtualFile file) {
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, 0);
    if (params == null) {
      return CompletableFuture.completedFuture(null);
    }
    ClangFormatConfigurationRequest formatConfigurationRequest = new ClangFormatConfigurationRequest(file.getUrl(), params);
    myRequestsPlanner.send(formatConfigurationRequest);
    return formatConfigurationRequest.getResponse();
  }

  /**
   * Not cached, so each call sends a new request.
   */
  @Nullable
  private ClangDumpTokensRequest sendDumpTokens(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) return null;

    ClangDumpTokensRequest request = new ClangDumpTokensRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);
    return request;
  }

  /**
   * Tab size 4 with spaces. A supplied style is passed under the key "style" with a "#yaml" line
   * prepended; without one the key is not set.
   */
  @NotNull
  private static FormattingOptions buildFormattingOptions(@Nullable String style) {
    FormattingOptions options = new FormattingOptions(4, true);
    if (style != null) {
      options.putString("style", "#yaml\n" + style);
    }
    return options;
  }

  /**
   * A negative cursor offset becomes the position (-1, -1). The document text goes inside the
   * options, so the server formats the text as it is now without any change notification, and no
   * document gives a null-completed future.
   */
  @NotNull
  private CompletableFuture<List<ClangLineColReplace>> sendFormatRangeRequest(@NotNull VirtualFile file,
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
    // Put the source code inside the options instead of sending a DidChangeTextDocument notification.
    options.putString("code", document.getText());

    Position cursorPosition = cursorOffset < 0 ? new Position(-1, -1) :
                              ClangLanguageServiceUtils.offset2LspPos(document, cursorOffset);
    CLionDocumentRangeFormattingParams params = new CLionDocumentRangeFormattingParams(identifier, options,
                                                                                       new Range(
                                                                                         ClangLanguageServiceUtils
                                                                                           .offset2LspPos(document,
                                                                                                          range.getStartOffset()),
                                                                                         ClangLanguageServiceUtils
                                                                                           .offset2LspPos(document,
                                                                                                          range.getEndOffset())),
                                                                                       cursorPosition);

    ClangFormatRangeRequest request = new ClangFormatRangeRequest(file.getUrl(), params);
    myRequestsPlanner.send(request);

    return request.getResponse();
  }

  /**
   * Asks for on-type formatting with a newline at the start of the line. The document text is sent
   * in the options as for range formatting.
   */
  @NotNull
  private CompletableFuture<List<ClangLineColReplace>> sendIndentRequest(@NotNull VirtualFile file,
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
    // See comment in sendFormatRangeRequest
    options.putString("code", document.getText());
    params.setOptions(options);

    ClangIndentRequest request = new ClangIndentRequest(file.getUrl(), params);
    myRequestsPlanner.send(request);

    return request.getResponse();
  }

  /**
   * The caller supplies line, column and text directly, so no document lookup happens. The trigger
   * kind travels in the completion context.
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
    params.setContext(context);

    ClangCompletionRequest request = new ClangCompletionRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);

    return request.getResponse();
  }

  @Nullable
  private Pair<TextDocumentIdentifier, Position> textDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    // Null when findLine cannot map the offset.
    return findLine(file, offset, (text, lineColumn) ->
      Pair.create(
        new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)),
        new Position(lineColumn.line, lineColumn.column)
      ));
  }

  /**
   * Returns null when there is no file facade or the facade has no text or line and column for the
   * offset; otherwise the result comes from the line consumer.
   */
  private <R> R findLine(@NotNull VirtualFile file,
                         int offset,
                         @NotNull BiFunction<CharSequence, LineColumn, R> lineConsumer) {
    ClangFileFacade helper = myIdeFacade.getFileFacade(file);
    LineColumn lineColumn = helper != null ? helper.getLineColumn(offset) : null;
    CharSequence content = helper != null ? helper.getText() : null;
    if (content != null && lineColumn != null) {
      return lineConsumer.apply(content, lineColumn);
    }

    return null;
  }

  /**
   * Nothing is cached while the parse's answers are incomplete. With an identifier range, every
   * offset in it maps to the same request: for an identifier at offsets 10 to 16, keys 10 through
   * 15 are stored, the end being exclusive.
   */
  private static <T> void cacheGotoRequest(@NotNull Cache<GotoDefinitionKey, T> cache,
                                           @NotNull GotoDefinitionKey requestCacheKey,
                                           @NotNull T gotoRequest,
                                           @NotNull ClangParseResponse reparse,
                                           @Nullable TextRange range) {
    if (!ClangParseResponse.areAnswersCompleted(reparse)) {
      return;
    }

    if (range != null) {
      // allow caching this action over the few adjacent offsets, for example:    vec|tor -> [here we get consistent result] vect|or
      for (int cacheOffset = range.getStartOffset(); cacheOffset < range.getEndOffset(); cacheOffset++) {
        cache.put(new GotoDefinitionKey(reparse, cacheOffset), gotoRequest);
      }
    }
    else {
      // Without a range only the exact requested offset is cached.
      cache.put(requestCacheKey, gotoRequest);
    }
  }

  @Nullable
  private Pair<TextDocumentPositionParams, TextRange> getParamsAndRange(@NotNull VirtualFile file, int offset) {
    // The identifier range around the offset may be null, in which case cacheGotoRequest stores
    // just one key.
    return findLine(file, offset, (text, lineColumn) -> {
      TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      Position position = new Position(lineColumn.line, lineColumn.column);
      TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);
      return Pair.create(params, ClangUtils.findIdentifierRange(text, offset));
    });
  }

  @Nullable
  private TextDocumentPositionParams toTextDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    Pair<TextDocumentIdentifier, Position> params = textDocumentPositionParams(file, offset);
    if (params == null) return null;
    return new TextDocumentPositionParams(params.first, params.second);
  }

  @NotNull
  private CLionCompletionParams toCompletionParams(@NotNull VirtualFile file,
                                                   int line,
                                                   int column,
                                                   @NotNull String fileText,
                                                   @NotNull CLionCompletionKind completionKind,
                                                   Pair<Integer, ArrayList<String>> postfixTemplates) {

    // Completion takes the position exactly as the caller gave it, with no offset conversion.
    Pair<TextDocumentIdentifier, Position> params = Pair.create(
      new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)),
      new Position(line, column)
    );
    return new CLionCompletionParams(params.first, params.second, fileText, completionKind,
                                     postfixTemplates.first, postfixTemplates.second);
  }

  /**
   * Pushes the whole current text as a change with a new version and a recomputed preamble, marked
   * unsaved. Nothing is sent when no text is available.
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
                                                             new DidChangeTextDocumentParams(id, Collections.singletonList(changeEvent)), false));
    }
  }

  /**
   * Both the URL converter's check and the support check for the project must pass.
   */
  private boolean isAcceptable(@NotNull VirtualFile file) {
    return myContext.getUrlConverter().isAcceptable(file.getUrl()) && ClangdBridge.isSupported(myProject, file);
  }

  /**
   * Equality covers URL, parse version and offset, so entries made for an older parse cannot match
   * a request made for a newer one.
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
   * id2Stack maps each live usage id to its debug stack, which is null when debug is off; an empty
   * map means nobody holds the object. nextID only grows, so ids are never reused for the same
   * object.
   */
  private static class UsagesInfo {
    @NotNull
    final Map<Integer, Exception> id2Stack = new HashMap<>(12);
    int nextID = 0;
  }
}
