/*
 * Watches traffic to and from a clangd language server to find which files were being processed
 * when it crashed, counts those crashes per file and, once the count reaches a threshold, reports
 * the file as banned through isBanned while the blacklist registry flag is on. spyOn wraps the
 * server and the client: the server wrapper records each reparse and each request in a shared
 * PendingInteractions store, tagged with an increasing cookie. The client wrapper marks reparse
 * results as arrived, and a parse whose results are all in leaves the store. When onServerFailure
 * is called, the store is drained and the earliest pending parse and request per file become crash
 * candidates. Failure counts are then raised and a crash report is logged, optionally with
 * preprocessed sources.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.internal.statistic.service.fus.collectors.FUCounterUsageLogger;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.util.BackgroundTaskUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.PathUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangCrashReport;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.ClangClient;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.ClangClientAdapter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCancelParseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDFAInputsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishHighlightingsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishNamehintParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishTidyDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams;
import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Detect if clangd crashes while handling some reparse, then stop sending the troubling files
@SuppressWarnings("DuplicatedCode")
public class ClangBlackList {
  private static final Logger LOG = Logger.getInstance(ClangBlackList.class);

  /**
   * Number of crashes within the cache expiry window at which a file becomes banned; with 2, the
   * first crash blamed on a file only records it and the second bans it.
   */
  private static final int FAILURES_THRESHOLD = 2;
  /**
   * Upper bound on tracked request futures; once the store holds this many, trackFuture forgets
   * all of them before adding the next one.
   */
  private static final int PENDING_FUTURES_THRESHOLD = 4096;

  @NotNull private final ClangDaemonContext myContext;
  @NotNull private final PendingInteractions myPendingInteractions = new PendingInteractions();
  /**
   * Crash count per document URI. Entries expire five minutes after their last write, so a banned
   * file becomes usable again five minutes after the last crash blamed on it, and its count then
   * restarts from one.
   */
  @NotNull private final Cache<String, Integer> myTrackedFailures = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();
  /**
   * Crash reports are awaited one at a time on this single background thread, so onServerFailure
   * itself does not block on the server.
   */
  @NotNull private final ExecutorService myCrashReporterService = ConcurrencyUtil.newSingleThreadExecutor("Clang crash reporter");
  /**
   * One counter shared by parses and requests, so cookie order is the global send order that
   * AbstractPending.before compares.
   */
  @NotNull private final AtomicInteger myCookieGenerator = new AtomicInteger(0);

  public ClangBlackList(@NotNull ClangDaemonContext context) {
    myContext = context;
  }

  /**
   * Keys in the failure cache are URIs taken from protocol parameters, so the incoming URL is
   * converted first; with the registry flag off this answers false, though failures are still
   * counted.
   */
  public boolean isBanned(@NotNull String url) {
    if (isBlacklistEnabled()) {
      String uri = myContext.getUrlConverter().toUri(url);
      Integer numOfFailures = myTrackedFailures.getIfPresent(uri);
      return numOfFailures != null && numOfFailures >= FAILURES_THRESHOLD;
    }
    return false;
  }

  private static boolean isBlacklistEnabled() {
    return Registry.is("clion.clang.clangd.blacklist");
  }

  //noinspection ThrowableNotThrown
  public void onServerFailure() {
    // Filled inside the locked callback and used afterwards, so the slower reporting work runs
    // outside the store's lock.
    List<PendingParse> pendingParses = new ArrayList<>();
    List<PendingRequest> pendingRequests = new ArrayList<>();

    // Snapshots and empties the store in one locked step; runAndClear then completes every drained
    // request future with null, so callers waiting on the crashed server get a null result instead
    // of waiting on.
    myPendingInteractions.runAndClear((parsesMapping, requestsMapping) -> {
      for (Map.Entry<String, SortedMap<Integer, PendingParse>> uriAndParses : parsesMapping.entrySet()) {
        SortedMap<Integer, PendingParse> parses = uriAndParses.getValue();
        // Inner maps stay behind empty after their parses finish, hence the check; they are sorted
        // by document version, so the first value is the lowest pending version of that file.
        if (!parses.isEmpty()) {
          // the earliest pending parse for the given file
          pendingParses.add(parses.values().iterator().next());
        }
      }

      // first request for the given file
      Map<String, PendingRequest> uriToFirstRequest = new HashMap<>();
      // Keeps, per URI, the request with the smallest cookie. Requests without a URI all share the
      // null key, which HashMap accepts. Example: requests for one file with cookies 7 then 3
      // leave the one with cookie 3.
      for (PendingRequest request : requestsMapping.values()) {
        PendingRequest existing = uriToFirstRequest.computeIfAbsent(request.uri, u -> request);
        if (existing != request && request.before(existing)) {
          uriToFirstRequest.put(request.uri, request);
        }
      }
      pendingRequests.addAll(uriToFirstRequest.values());
    });

    // Counts are raised before reporting so the notification below can name files that just
    // reached the threshold.
    final List<String> newBannedFiles = updatedCrashTracker(pendingParses, pendingRequests);

    FUCounterUsageLogger.getInstance().logEvent("oc.clangd.crash", "total");
    // With nothing pending no report is written. The advanced report needs at least one candidate
    // file to preprocess and the crash-report registry flag; otherwise only a text message is
    // logged.
    if (!pendingParses.isEmpty() || !pendingRequests.isEmpty()) {
      Set<String> filesCausedCrash = getCandidatesCausedCrash(pendingParses, pendingRequests);
      if (!filesCausedCrash.isEmpty() && Registry.is("clion.clang.clangd.crash_reports")) {
        doAdvancedCrashReport(filesCausedCrash, pendingParses, pendingRequests);
      }
      else {
        doSimpleCrashReport(pendingParses, pendingRequests);
      }
    }

    // Only files that have just reached the threshold are listed, so a file crashing a third time
    // does not notify again.
    if (!newBannedFiles.isEmpty() && isBlacklistEnabled() && ClangDebugLevel.isWarnOrMore()) {
      Notifications.Bus.notify(new BannedNotification(newBannedFiles), myContext.getProject());
    }
  }

  @NotNull
  private List<String> updatedCrashTracker(@NotNull List<PendingParse> pendingParses, @NotNull List<PendingRequest> pendingRequests) {
    // Track failures
    Set<String> filesCausedCrash = getCandidatesCausedCrash(pendingParses, pendingRequests);
    // An empty candidate set implies there were no pending parses, because every pending parse
    // adds its URI to the set.
    if (filesCausedCrash.isEmpty()) {
      assert pendingParses.isEmpty() : "Why there are no affected files, if there are pending parses?";
      // we've counted pending requests, but without banning any scary request we'll probably get a crash again
      for (PendingRequest pendingRequest : pendingRequests) {
        if (pendingRequest.uri != null) {
          filesCausedCrash.add(pendingRequest.uri);
        }
      }
    }

    final List<String> newBannedFiles = new ArrayList<>();
    // Locked so the read, increment and write of a count cannot interleave with another failure
    // handled at the same time; isBanned reads without this lock.
    synchronized (myTrackedFailures) {
      for (String uri : filesCausedCrash) {
        Integer numOfFailures = myTrackedFailures.getIfPresent(uri);
        numOfFailures = numOfFailures != null ? numOfFailures + 1 : 1;
        myTrackedFailures.put(uri, numOfFailures);

        // Equality rather than >= lists a file only on the crash that bans it. Example: counts go
        // 1, 2, 3 across three crashes; only the step to 2 adds the file.
        if (numOfFailures == FAILURES_THRESHOLD) {
          newBannedFiles.add(uri);
        }
      }
    }
    return newBannedFiles;
  }

  @SuppressWarnings("unused")
  public void onServerStop() {
    // Drops all tracking without blaming anything, and completes pending request futures with null
    // just as runAndClear does.
    myPendingInteractions.clear();
  }

  private void doAdvancedCrashReport(@NotNull Set<String> filesCausedCrash,
                                     @NotNull List<PendingParse> pendingParses,
                                     @NotNull List<PendingRequest> pendingRequests) {
    assert !filesCausedCrash.isEmpty() : "Why generating advanced report if there are no candidates to preprocess?";

    // The message lists the same pending parses and requests as the simple report, under a title
    // asking for the attachments.
    String advancedCrashMessage = getCrashMessage("clangd crashed. PLEASE, CONSIDER ADDING PREPROCESSED FILES INTO THE REPORT.\n" +
                                                  "By default they are not attached and not sent.", pendingParses, pendingRequests);
    // The crash-report service takes URLs, so candidate URIs are converted back.
    List<String> urls = ContainerUtil.map(filesCausedCrash, uri -> myContext.getUrlConverter().fromUriToUrl(uri));
    ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(myContext.getProject());
    // The report is requested on the calling thread and only awaited on the reporter thread.
    CompletableFuture<ClangCrashReport> reportFuture = service.generateCrashReport(urls);
    myCrashReporterService.execute(
      () -> BackgroundTaskUtil.runUnderDisposeAwareIndicator(myContext, () -> {
      try {
        ClangCrashReport report = ClangUtils.waitCancelAware(reportFuture, "crash report");
        // With no report, or below with no crashed files, the plain text message is logged instead
        // so the crash is still recorded.
        if (report == null) {
          doSimpleCrashReport(pendingParses, pendingRequests);
          return;
        }

        List<Attachment> attachments = new ArrayList<>();
        StringBuilder compilationInfoBuilder = new StringBuilder();

        // Builds one text block per crashed file, separated by blank lines, and one attachment per
        // file holding its preprocessed content or a placeholder when preprocessing gave nothing.
        for (ClangCrashReport.CrashedFile crashedFile : report.getCrashedFiles()) {
          if (compilationInfoBuilder.length() > 0) compilationInfoBuilder.append("\n\n\n");
          compilationInfoBuilder.append("Target file: ").append(crashedFile.url).append("\n");
          compilationInfoBuilder.append("Compilation command: ").append(crashedFile.commandLine).append("\n");
          compilationInfoBuilder.append("Clang-tidy config: ").append(crashedFile.clangTidyConfig).append("\n");
          compilationInfoBuilder.append("CLion clang-tidy config: ").append(crashedFile.clionClangTidyConfig).append("\n");
          compilationInfoBuilder.append("Namehints: ").append(crashedFile.namehintsEnabled).append("\n");
          compilationInfoBuilder.append("DFA Input: ").append(crashedFile.dfaInputEnabled).append("\n");
          compilationInfoBuilder.append("UnusedIncludesInspection: ").append(crashedFile.unusedIncludesMode).append("\n");
          compilationInfoBuilder.append("PP Diagnostics: ").append(crashedFile.diags).append("\n");

          attachments.add(new Attachment("preprocessed-" + PathUtilRt.getFileName(crashedFile.url),
                                         StringUtil.notNullize(crashedFile.content, "<failed to preprocess>")));
        }

        if (attachments.isEmpty()) {
          doSimpleCrashReport(pendingParses, pendingRequests);
          return;
        }

        // The compilation info goes first, ahead of the per-file sources, and the whole set is
        // logged at error level so the attachments go with the message.
        attachments.add(0, new Attachment("compilation-info.txt", compilationInfoBuilder.toString()));
        LOG.error(advancedCrashMessage, attachments.toArray(Attachment.EMPTY_ARRAY));
      }
      catch (Throwable ex) {
        // Control-flow exceptions such as cancellation end the task quietly; anything else is
        // logged as a warning and the thread goes on to the next report.
        if (!(ex instanceof ControlFlowException)) {
          LOG.warn(ex);
        }
      }
    }));
  }

  /**
   * Internal builds log at error level so the crash is visible; other builds only warn.
   */
  private static void doSimpleCrashReport(@NotNull List<PendingParse> pendingParses, @NotNull List<PendingRequest> pendingRequests) {
    String crashMessage = getCrashMessage("clangd seems to crash.", pendingParses, pendingRequests);
    if (ApplicationManager.getApplication().isInternal()) {
      LOG.error(crashMessage);
    }
    else {
      LOG.warn(crashMessage);
    }
  }

  private static String getCrashMessage(@NotNull String title,
                                        @NotNull List<PendingParse> pendingParses,
                                        @NotNull List<PendingRequest> pendingRequests) {
    // Produces the title, then a parses section ending in a newline, then a requests section; an
    // empty list contributes no text at all.
    String pendingParsesText = !pendingParses.isEmpty()
                               ? "Parses that might cause failure:\n" +
                                 pendingParses.stream().map(r -> r.displayText()).collect(Collectors.joining("\n")) + "\n"
                               : "";
    String pendingRequestsText = !pendingRequests.isEmpty()
                                 ? "Requests that might cause failure:\n" +
                                   pendingRequests.stream().map(r -> r.displayText()).collect(Collectors.joining("\n"))
                                 : "";
    return title + "\n" + pendingParsesText + pendingRequestsText;
  }

  @NotNull
  private static Set<String> getCandidatesCausedCrash(@NotNull List<PendingParse> pendingParses,
                                                      @NotNull List<PendingRequest> pendingRequests) {
    // A pending parse always counts; a pending request counts only if it has a URI and its type is
    // dangerous, which among the request types here is only COMPLETION.
    Set<String> candidates = new HashSet<>();
    for (PendingParse pendingParse : pendingParses) {
      candidates.add(pendingParse.uri);
    }
    for (PendingRequest pendingRequest : pendingRequests) {
      if (pendingRequest.uri != null && pendingRequest.type.isDangerous()) {
        candidates.add(pendingRequest.uri);
      }
    }
    return candidates;
  }

  @NotNull
  public ClangClient spyOn(@NotNull ClangClient client) {
      // Client callbacks pass through the wrapper, which marks pending parse results as arrived
      // before forwarding them.
      return new ClangClientSpy(client);
  }

  @NotNull
  public ClangServer spyOn(@NotNull ClangServer server) {
      // The returned server must be used in place of the original, or reparses and requests go
      // untracked.
      return new ClangServerSpy(server);
  }

  @NotNull
  public String printStats(@NotNull String linePrefix) {
    return myPendingInteractions.printStats(linePrefix);
  }

  /**
   * Whether a request kind can be blamed for a crash by itself; the others become candidates only
   * through the fallback in updatedCrashTracker.
   */
  private enum RequestType {
    COMPLETION(true),
    DEFINITION(false),
    DUMP_AST(false),
    DUMP_TOKENS(false),
    PARSE_COMMAND_LINE(false),
    CLANGFORMAT_CONFIG(false),
    REQUEST_TIMINGS(false),
    PREPROCESS(false),
    RANGE_FORMAT(false),
    ON_TYPE_FORMAT(false)
    ;

    final boolean myIsDangerous;

    RequestType(boolean isDangerous) {
      myIsDangerous = isDangerous;
    }

    boolean isDangerous() {
      return myIsDangerous;
    }
  }

  /**
   * Completion requests also keep their position, so crash messages point at the exact place in
   * the file.
   */
  private static class PendingCompletionRequest extends PendingRequest {
    @NotNull private final CompletionParams myCompletionParams;

    PendingCompletionRequest(int cookie, @NotNull CompletionParams params) {
      super(cookie, RequestType.COMPLETION, params.getTextDocument().getUri());
      myCompletionParams = params;
    }

    @Override
    @NotNull
    String displayText() {
      return uri + ":" + myCompletionParams.getPosition().getLine() + ":" + myCompletionParams.getPosition().getCharacter() + ", " + type.name();
    }
  }

  /**
   * The uri is null for requests not about a document, such as command-line parsing; such requests
   * are never crash candidates.
   */
  private static class PendingRequest extends AbstractPending {
    @NotNull public final RequestType type;
    @Nullable public final String uri;

    PendingRequest(int cookie, @NotNull RequestType type, @Nullable String uri) {
      super(cookie);
      this.type = type;
      this.uri = uri;
    }

    @NotNull
    String displayText() {
      return uri + ", " + type.name();
    }

    @Override
    public String toString() {
      return "PendingRequest{" +
             "type=" + type +
             ", uri='" + uri + '\'' +
             '}';
    }
  }

  /**
   * One reparse of one document version, waiting for up to six kinds of results. Each future
   * completes with ARRIVED from the client wrapper or, when the reparse did not ask for that
   * result, with NOT_REQUESTED at construction; once all six are done the parse removes itself
   * from the store.
   */
  private static class PendingParse extends AbstractPending {
    @NotNull public final String uri;
    public final int version;

    @NotNull public final CompletableFuture<ResultState> compilerDiagsState = new CompletableFuture<>();
    @NotNull public final CompletableFuture<ResultState> highlightingsState = new CompletableFuture<>();
    @NotNull public final CompletableFuture<ResultState> DFAInputState = new CompletableFuture<>();
    @NotNull public final CompletableFuture<ResultState> namehintsState = new CompletableFuture<>();
    @NotNull public final CompletableFuture<ResultState> CLionClangTidyState = new CompletableFuture<>();
    @NotNull public final CompletableFuture<ResultState> clangTidyState = new CompletableFuture<>();

    /**
     * Called from addPendingParse while its lock is held; if every result is NOT_REQUESTED, the
     * removal callback at the end runs at once on this thread and re-enters that lock.
     */
    PendingParse(int cookie, @NotNull PendingInteractions parses, @NotNull ClionReparseTextDocumentParams params) {
      super(cookie);

      uri = params.getTextDocument().getUri();
      version = params.getTextDocument().getVersion();

      if (!waitForCompilerDiags(params)) {
        compilerDiagsState.complete(ResultState.NOT_REQUESTED);
      }

      if (!waitForHighlightings(params)) {
        highlightingsState.complete(ResultState.NOT_REQUESTED);
      }

      if (!waitForDFAInputState(params)) {
        DFAInputState.complete(ResultState.NOT_REQUESTED);
      }

      if (!waitForNamehintsState(params)) {
        namehintsState.complete(ResultState.NOT_REQUESTED);
      }

      if (!waitForCLionClangTidyState(params)) {
        CLionClangTidyState.complete(ResultState.NOT_REQUESTED);
      }

      if (!waitForClangTidyState(params)) {
        clangTidyState.complete(ResultState.NOT_REQUESTED);
      }

      // allOf finishes once every future does; whenComplete then removes the entry by uri and
      // version, whether the futures succeeded or failed.
      CompletableFuture.allOf(compilerDiagsState, highlightingsState, DFAInputState, namehintsState, CLionClangTidyState, clangTidyState)
        .whenComplete((res, ex) -> parses.removePendingParse(uri, version));
    }

    @NotNull
    String displayText() {
      return uri +
             ", compilerDiags=" + stateText(compilerDiagsState) +
             ", highlightings=" + stateText(highlightingsState) +
             ", DFAInput=" + stateText(DFAInputState) +
             ", Namehints=" + stateText(namehintsState) +
             ", CLion-clang-tidy=" + stateText(CLionClangTidyState) +
             ", clang-tidy=" + stateText(clangTidyState);
    }

    @NotNull
    String stateText(@NotNull CompletableFuture<ResultState> state) {
      // Checking isDone first keeps get from blocking, so a crash message can be built while
      // results are still outstanding.
      if (!state.isDone()) return "WAITING";

      try {
        return state.get().name();
      }
      catch (Throwable e) {
        return "EXCEPTION?";
      }
    }

    /**
     * Compiler diagnostics and highlightings are expected whenever the reparse asks for
     * diagnostics at all.
     */
    private static boolean waitForCompilerDiags(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics();
    }

    private static boolean waitForHighlightings(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics();
    }

    /**
     * The remaining results need diagnostics plus their own switch in the params: DFA enabled,
     * name hints enabled, or a clang-tidy config of the matching kind present.
     */
    private static boolean waitForDFAInputState(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics() && params.getEnableDFA();
    }

    private static boolean waitForNamehintsState(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics() &&
             params.getClangNamehintOptions() != null && params.getClangNamehintOptions().isEnableNamehints();
    }

    private static boolean waitForCLionClangTidyState(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics() && params.getClangTidyOptions() != null
             && params.getClangTidyOptions().getClionConfig() != null;
    }

    private static boolean waitForClangTidyState(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics() && params.getClangTidyOptions() != null
             && params.getClangTidyOptions().getConfig() != null;
    }

    enum ResultState {
      ARRIVED,
      NOT_REQUESTED
    }
  }

  /**
   * Base for everything tracked; the cookie comes from the shared generator, so a smaller cookie
   * means sent earlier.
   */
  private static class AbstractPending {
    public final int cookie;

    private AbstractPending(int cookie) {
      this.cookie = cookie;
    }

    boolean before(@NotNull AbstractPending other) {
      return cookie < other.cookie;
    }
  }

  /**
   * Shared record of reparses and requests sent to the server and not yet answered. All maps are
   * guarded by myLock, while futures are completed outside that lock.
   */
  private static class PendingInteractions {
    private static final int MAX_PENDING_SIZE = 1024;

    @NotNull private final Object myLock = new Object();
    /**
     * Per document URI, parses keyed by version in ascending order. Inner maps are kept, even when
     * empty, until the next clear.
     */
    @NotNull private final Map<String, SortedMap<Integer, PendingParse>> myPendingParses = new HashMap<>();
    /**
     * Keyed by the identity of each response future rather than by equals.
     */
    @NotNull private final IdentityHashMap<CompletableFuture<?>, PendingRequest> myPendingRequests = new IdentityHashMap<>();

    /**
     * High-water marks shown by printStats; clear and runAndClear do not reset them.
     */
    private int myMaxPendingParsesNumber = 0;
    private int myMaxPendingRequestsNumber = 0;

    void addPendingParse(int cookie, @NotNull ClionReparseTextDocumentParams params) {
      String uri = params.getTextDocument().getUri();
      int version = params.getTextDocument().getVersion();

      synchronized (myLock) {
        Map<Integer, PendingParse> subMap = myPendingParses.computeIfAbsent(uri, u -> new TreeMap<>());
        // Strictly greater, so a file holds at most 1025 versions: with 1024 stored the new one is
        // added, and the next reparse finds 1025 and clears them all first.
        if (subMap.size() > MAX_PENDING_SIZE) {
          LOG.warn("Blacklist: too many pending parses to track, clearing now.\nThe first request: " +
                   subMap.values().iterator().next().displayText());
          subMap.clear();
        }

        // A reparse of a version already tracked replaces the earlier entry. The new PendingParse
        // may complete at once inside its constructor, before it is stored, so it is dropped here.
        PendingParse parse = new PendingParse(cookie, this, params);
        subMap.put(version, parse);
        myMaxPendingParsesNumber = Math.max(myMaxPendingParsesNumber, subMap.size());
        // Example: a reparse that wants no diagnostics completes all six futures as NOT_REQUESTED
        // in its constructor, so this check finds it done and takes it straight out.
        if (CompletableFuture.allOf(parse.compilerDiagsState, parse.highlightingsState, parse.DFAInputState,
                                    parse.namehintsState, parse.CLionClangTidyState, parse.clangTidyState).isDone()) {
          subMap.remove(version);
        }
      }
    }

    /**
     * Called when all results of a parse are in, and on cancellation; an unknown uri or version is
     * ignored.
     */
    void removePendingParse(@NotNull String uri, int version) {
      synchronized (myLock) {
        Map<Integer, PendingParse> subMap = myPendingParses.get(uri);
        if (subMap != null) {
          subMap.remove(version);
        }
      }
    }

    @Nullable
    PendingParse findPendingParse(@NotNull String uri, int version) {
      synchronized (myLock) {
        Map<Integer, PendingParse> subMap = myPendingParses.get(uri);
        return subMap != null ? subMap.get(version) : null;
      }
    }

    /**
     * The consumer sees the live maps while the lock is held, so it must copy what it needs before
     * returning; both maps are emptied right after.
     */
    void runAndClear(@NotNull BiConsumer<Map<String, SortedMap<Integer, PendingParse>>,
                                         Map<CompletableFuture<?>, PendingRequest>> consumer) {
      List<CompletableFuture<?>> pendingFutures;
      synchronized (myLock) {
        pendingFutures = new ArrayList<>(myPendingRequests.keySet());

        consumer.accept(myPendingParses, myPendingRequests);

        myPendingParses.clear();
        myPendingRequests.clear();
      }

      // complete(null) has no effect on futures already done; for the others, their removal
      // callbacks then find nothing left to remove.
      for (CompletableFuture<?> future : pendingFutures) {
        future.complete(null);
      }
    }

    void clear() {
      List<CompletableFuture<?>> pendingFutures;
      synchronized (myLock) {
        pendingFutures = new ArrayList<>(myPendingRequests.keySet());

        myPendingParses.clear();
        myPendingRequests.clear();
      }

      for (CompletableFuture<?> future : pendingFutures) {
        future.complete(null);
      }
    }

    <T> CompletableFuture<T> trackFuture(@NotNull CompletableFuture<T> response, @NotNull PendingRequest request) {
      boolean warnThresholdExceeded = false;

      synchronized (myLock) {
        // Clearing forgets the tracked futures without completing them; their callers still get
        // whatever the server returns, and the later removal callbacks find nothing.
        if (myPendingRequests.size() >= PENDING_FUTURES_THRESHOLD) {
          warnThresholdExceeded = true;
          myPendingRequests.clear();
        }

        myPendingRequests.put(response, request);
        myMaxPendingRequestsNumber = Math.max(myMaxPendingRequestsNumber, myPendingRequests.size());
      }

      // Registered outside the lock: if the future is already done, the callback runs right here
      // and takes the lock itself.
      response.whenComplete((res, ex) -> {
        synchronized (myLock) {
          myPendingRequests.remove(response);
        }
      });

      if (warnThresholdExceeded) {
        LOG.warn("Exceeded amount of tracked requests (" + PENDING_FUTURES_THRESHOLD + "), clearing pending requests");
      }
      // Returns the same future it was given, so wrappers pass the delegate's result straight
      // through.
      return response;
    }

    @NotNull
    String printStats(@NotNull String linePrefix) {
      synchronized (myLock) {
        // Seen files counts every URI tracked since the last clear, including ones now without
        // pending versions; pending files counts only the non-empty ones.
        return  linePrefix + "seen files number = " + myPendingParses.size() + "\n" +
                linePrefix + "pending files number = " + myPendingParses.values().stream().filter(versions -> !versions.isEmpty()).count() + "\n" +
                linePrefix + "max pending versions number = " + myMaxPendingParsesNumber + "\n" +
                linePrefix + "pending requests number = " + myPendingRequests.size() + "\n" +
                linePrefix + "max pending requests number = " + myMaxPendingRequestsNumber + "\n";
      }
    }
  }

  /**
   * Informational notice naming the newly banned URIs through the message bundle.
   */
  private static class BannedNotification extends Notification {
    private BannedNotification(@NotNull List<String> banned) {
      super("System Messages",
            ClangdBundle.message("language.cpp.clangd.blacklist.title"),
            ClangdBundle.message("language.cpp.clangd.blacklist.description", banned),
            NotificationType.INFORMATION);
    }
  }

    /**
     * Each publish callback marks the matching result of the pending parse for that uri and
     * version as arrived, then forwards the params to the delegate unchanged.
     */
    private class ClangClientSpy extends ClangClientAdapter {
        ClangClientSpy(@NotNull ClangClient delegate) {
            super(delegate);
        }

        @Override
        public void clionPublishDiagnostics(@NotNull ClionPublishDiagnosticsParams diagnostics) {
            PendingParse pendingParse = myPendingInteractions.findPendingParse(diagnostics.getUri(), diagnostics.getVersion());
            if (pendingParse != null) {
                // complete acts only once per future, so a repeated publish for the same version
                // has no further effect.
                pendingParse.compilerDiagsState.complete(PendingParse.ResultState.ARRIVED);
            }
            super.clionPublishDiagnostics(diagnostics);
        }

        @Override
        public void clionPublishHighlightings(@NotNull ClionPublishHighlightingsParams highlightings) {
            PendingParse pendingParse = myPendingInteractions.findPendingParse(highlightings.getUri(), highlightings.getVersion());
            if (pendingParse != null) {
                pendingParse.highlightingsState.complete(PendingParse.ResultState.ARRIVED);
            }
            super.clionPublishHighlightings(highlightings);
        }

        @Override
        public void clionPublishDFAInput(@NotNull ClionPublishDFAInputsParams input) {
            PendingParse pendingParse = myPendingInteractions.findPendingParse(input.getUri(), input.getVersion());
            if (pendingParse != null) {
                pendingParse.DFAInputState.complete(PendingParse.ResultState.ARRIVED);
            }
            super.clionPublishDFAInput(input);
        }

        @Override
        public void clionPublishNamehints(@NotNull ClionPublishNamehintParams nameHints) {
            PendingParse pendingParse = myPendingInteractions.findPendingParse(nameHints.getUri(), nameHints.getVersion());
            if (pendingParse != null) {
                pendingParse.namehintsState.complete(PendingParse.ResultState.ARRIVED);
            }
            super.clionPublishNamehints(nameHints);
        }

        @Override
        public void clionPublishOurTidyDiagnostics(@NotNull ClionPublishTidyDiagnosticsParams diagnostics) {
            // This callback feeds CLionClangTidyState, while clionPublishTidyDiagnostics below
            // feeds clangTidyState.
            PendingParse pendingParse = myPendingInteractions.findPendingParse(diagnostics.getUri(), diagnostics.getVersion());
            if (pendingParse != null) {
                pendingParse.CLionClangTidyState.complete(PendingParse.ResultState.ARRIVED);
            }
            super.clionPublishOurTidyDiagnostics(diagnostics);
        }

        @Override
        public void clionPublishTidyDiagnostics(@NotNull ClionPublishTidyDiagnosticsParams diagnostics) {
            PendingParse pendingParse = myPendingInteractions.findPendingParse(diagnostics.getUri(), diagnostics.getVersion());
            if (pendingParse != null) {
                pendingParse.clangTidyState.complete(PendingParse.ResultState.ARRIVED);
            }
            super.clionPublishTidyDiagnostics(diagnostics);
        }
    }

    /**
     * Reparses are recorded before they are forwarded, cancellations are untracked, and each
     * request's response future is registered with trackFuture under a fresh cookie.
     */
    private class ClangServerSpy extends ClangServerAdapter {
      @NotNull private final TextDocumentServiceSpy myTextDocumentService;

        ClangServerSpy(@NotNull ClangServer delegate) {
          super(delegate);
          // The delegate's text document service is wrapped once, so getTextDocumentService
          // returns the same tracking instance every time.
          myTextDocumentService = new TextDocumentServiceSpy(delegate.getTextDocumentService());
        }

        @Override
        public void clionReparse(ClionReparseTextDocumentParams params) {
            // Recording before forwarding means results that come back quickly already find their
            // PendingParse.
            myPendingInteractions.addPendingParse(myCookieGenerator.incrementAndGet(), params);
            super.clionReparse(params);
        }

        @Override
        public void clionCancelParse(ClionCancelParseParams params) {
            assert params != null;
            String uri = params.getUri();
            int version = params.getVersion();

            // A cancelled parse is untracked here so it is not blamed in a later crash while its
            // results are still awaited.
            myPendingInteractions.removePendingParse(uri, version);
            super.clionCancelParse(params);
        }

        @Override
        @NotNull
        public CompletableFuture<List<? extends SymbolInformation>> clionDefinition(@NotNull TextDocumentPositionParams position) {
            return myPendingInteractions.trackFuture(super.clionDefinition(position),
                                                     new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.DEFINITION,
                                                                        position.getTextDocument().getUri()));
        }

        @Override
        @NotNull
        public CompletableFuture<String> clionDumpAST(@NotNull TextDocumentPositionParams position) {
            return myPendingInteractions.trackFuture(super.clionDumpAST(position),
                                                     new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.DUMP_AST,
                                                                        position.getTextDocument().getUri()));
        }

        @Override
        @NotNull
        public CompletableFuture<String> clionDumpTokens(@NotNull TextDocumentPositionParams position) {
            return myPendingInteractions.trackFuture(super.clionDumpTokens(position),
                                                     new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.DUMP_TOKENS,
                                                                        position.getTextDocument().getUri()));
        }

        @Override
        @NotNull
        public CompletableFuture<String> clionClangFormatConfiguration(TextDocumentPositionParams document) {
            return myPendingInteractions.trackFuture(super.clionClangFormatConfiguration(document),
                                                     new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.CLANGFORMAT_CONFIG,
                                                                        document.getTextDocument().getUri()));
        }

        @Override
        @NotNull
        public CompletableFuture<ClionFileStats> clionRequestTimingsStat(TextDocumentIdentifier document) {
            return myPendingInteractions.trackFuture(super.clionRequestTimingsStat(document),
                                                     new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.REQUEST_TIMINGS,
                                                                        document.getUri()));
        }

        @Override
        @NotNull
        public CompletableFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> clionCompletion(CompletionParams position) {
            return myPendingInteractions.trackFuture(super.clionCompletion(position),
                                                     new PendingCompletionRequest(myCookieGenerator.incrementAndGet(), position));
        }

        @Override
        @NotNull
        public CompletableFuture<List<ClangCommandLineArgument>> clionParseCommandLine(ClangCommandLine commandLine) {
            // Command-line parsing has no document, so its request carries a null uri and is never
            // a crash candidate.
            return myPendingInteractions.trackFuture(super.clionParseCommandLine(commandLine),
                                                     new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.PARSE_COMMAND_LINE,
                                                                        null));

        }

        @Override
        @NotNull
        public CompletableFuture<CLionClangPreprocessResult> clionPreprocessFile(@NotNull ClionCompileCommandParams commandLine) {
            return myPendingInteractions.trackFuture(super.clionPreprocessFile(commandLine),
                                                     new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.PREPROCESS,
                                                                        commandLine.getUri()));

        }

      @Override
      @NotNull
      public TextDocumentService getTextDocumentService() {
        return myTextDocumentService;
      }

      // Tracks formatting requests of the text document service as well
      private class TextDocumentServiceSpy extends TextDocumentServiceAdapter {
        private TextDocumentServiceSpy(@NotNull TextDocumentService delegate) {
          super(delegate);
        }

        @Override
        public CompletableFuture<List<? extends TextEdit>> rangeFormatting(DocumentRangeFormattingParams params) {
          // Formatting requests are tracked but not dangerous, so they are blamed only when no
          // parse or completion request is pending.
          return myPendingInteractions.trackFuture(super.rangeFormatting(params),
                                                   new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.RANGE_FORMAT,
                                                                      params.getTextDocument().getUri()));
        }

        @Override
        public CompletableFuture<List<? extends TextEdit>> onTypeFormatting(DocumentOnTypeFormattingParams params) {
          return myPendingInteractions.trackFuture(super.onTypeFormatting(params),
                                                   new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.ON_TYPE_FORMAT,
                                                                      params.getTextDocument().getUri()));
        }
      }
    }
}
