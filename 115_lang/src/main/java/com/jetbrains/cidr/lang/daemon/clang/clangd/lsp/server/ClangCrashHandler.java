/*
 * Watches traffic to and from a clangd language server so that, when the server dies, the files
 * and features that were in flight can be blamed. spyOn wraps the server and client: outgoing
 * reparses and requests are recorded in PendingInteractions under increasing cookies, and
 * published results or completed futures drop them again. onServerFailure snapshots and clears
 * that record, then passes the same lists to reportCrash and to updatedCrashTracker. reportCrash
 * sends a simple or a preprocessed-file report on a shared single-thread executor and counts crash
 * reasons per feature; updatedCrashTracker counts failures per file. A file with two failures
 * inside the cache's five-minute write window is reported as banned by isBanned, and a feature
 * whose crash count reaches its limit is switched off with an undo notification.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.util.BackgroundTaskUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.PathUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangPreprocessedReport;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ThrowableFunction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContextImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Obfuscator;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.ClangClient;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.ClangClientAdapter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCheckPreprocessedCaseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCompletionCacheReadyParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionDocumentRangeFormattingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionSymbolInformation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionWorkspaceSymbolParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangdInlayHint;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCancelParseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDFAInputsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishHighlightingsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishTidyDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.InlayHintsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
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
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.cidr.lang.daemon.ClangdBundle.message;

/**
 * This class tracks pending interactions with the clangd server to be able to
 * determine the problematic files and ban them from processing
 * to avoid clangd crashing.
 */
public class ClangCrashHandler {

  /**
   * Lets a project supply its own reporter through user data; getCrashReporter falls back to the
   * default reporter, which writes to the log, when this key holds nothing.
   */
  public static Key<ClangCrashReporter> CRASH_REPORTER_KEY = Key.create("CLANG_CRASH_REPORTER");

  private static final Logger LOG = Logger.getInstance(ClangCrashHandler.class);

  // Failures N limit before banning a file:
  private static final int FAILURES_THRESHOLD = 2;

  // Pending futures limit memory taken by messages for pending requests to be
  // deallocated properly.
  private static final int PENDING_FUTURES_THRESHOLD = 4096;
  /**
   * After a feature is switched off, further crashes blamed on it within this window (300000 ms)
   * skip the disabling step, so the user is not notified again right away.
   */
  private static final long DONT_NOTIFY_CRASH_INTERVAL_MS = 5L * 60 * 1000; // 5 min
  /**
   * Time of the last successful disabling per feature, read by processCrashReason to enforce
   * DONT_NOTIFY_CRASH_INTERVAL_MS.
   */
  @NotNull
  private final Map<ActionType, Long> myCrashReport2Timestamp = new HashMap<>();
  /**
   * Crash count per feature since its last disabling; reset to 0 whenever a disabler actually
   * turns the feature off.
   */
  @NotNull
  private final Map<ActionType, Integer> myCrashReason2Counter = new HashMap<>();

  @NotNull
  private final ClangDaemonContext myContext;
  /**
   * Used when the project carries no reporter under CRASH_REPORTER_KEY.
   */
  @NotNull
  private final ClangCrashReporter myReporter = new DefaultClangCrashReporter();

  @NotNull
  private final PendingInteractions myPendingInteractions = new PendingInteractions();

  /**
   * Failure count per file URI. Each write restarts the five-minute expiry of that entry, so a
   * count keeps growing only while crashes for the file come less than five minutes apart; once it
   * lapses the file is no longer banned.
   */
  @NotNull
  private final Cache<String, Integer> myTrackedFailures = CacheBuilder
    .newBuilder()
    .expireAfterWrite(5, TimeUnit.MINUTES).build();

  /**
   * Shared by both spies so each tracked parse and request gets a strictly increasing cookie,
   * which AbstractPending.before uses to find the earliest one.
   */
  @NotNull
  private final AtomicInteger myCookieGenerator = new AtomicInteger(0);
  /**
   * Set by onServerFailure and not cleared anywhere in this class, so hadCrashes stays true after
   * the first failure.
   */
  @NotNull
  private final AtomicBoolean myHadCrashes = new AtomicBoolean(false);

  public ClangCrashHandler(@NotNull ClangDaemonContext context) { myContext = context; }

  /**
   * Server crash handler specific API
   */
  public boolean hadCrashes() {
    return myHadCrashes.get();
  }

  /**
   * A file counts as banned only when the registry flag is on, the URL converter accepts the URL,
   * and its converted URI has reached FAILURES_THRESHOLD failures; an unknown URI or an expired
   * count gives false.
   */
  public boolean isBanned(@NotNull String url) {
    if (isBlacklistEnabled() && myContext.getUrlConverter().isAcceptable(url)) {
      final String uri = myContext.getUrlConverter().toUriFromUrl(url);
      final Integer numOfFailures = myTrackedFailures.getIfPresent(uri);
      // Uses >= rather than == so that a third or later failure inside the window keeps the file
      // banned.
      return numOfFailures != null && numOfFailures >= FAILURES_THRESHOLD;
    } else {
      return false;
    }
  }

  private static boolean isBlacklistEnabled() {
    // The same flag also gates the banned-files notification in onServerFailure; failures are
    // still counted per file while it is off.
    return Registry.is("clion.clang.clangd.blacklist");
  }

  public boolean hasPendingInteractions() {
    // True while either a request future or a pending parse is still tracked.
    return !myPendingInteractions.empty();
  }

  public void onServerFailure() {
    myHadCrashes.set(true);
    // In the following `runAndClear` the storage has been cleared.
    // Building new collections with the collected data (not to keep locks
    // while computing reports and adjusting internal counters):
    List<PendingParse> pendingParses = new ArrayList<>();
    List<PendingRequest> pendingRequests = new ArrayList<>();

    // The consumer runs under the storage lock and only copies data into the two lists; by the
    // time the lists are used below, every tracked request future has already been completed with
    // null.
    myPendingInteractions.runAndClear((parsesMapping, requestsMapping) -> {
      // only the oldest pending parse of each file is reported as a crash-cause:
      parsesMapping.forEach((uriAndParses, parses) -> {
        if (!parses.isEmpty()) {
          // The per-file map is sorted by version, so the first value is the parse with the lowest
          // pending version.
          pendingParses.add(parses.values().iterator().next());
        }
      });
      // For requests, keep a single representative for each file: the earliest pending one.
      final Map<String, PendingRequest> uriToFirstRequest = new HashMap<>();
      requestsMapping.values().forEach(request -> {
        // computeIfAbsent keeps the first request seen for a URI, and a later one replaces it only
        // when its cookie is smaller; for example, cookies 7 then 3 for the same file leave cookie
        // 3. Requests with a null uri all share the null key, so only one of them survives.
        final PendingRequest first = uriToFirstRequest.computeIfAbsent(request.uri, u -> request);
        if (first != request && request.before(first)) {
          // found older request for the same file
          uriToFirstRequest.put(request.uri, request);
        }
      });
      pendingRequests.addAll(uriToFirstRequest.values());
    });

    // Reporting runs first and may continue asynchronously on the reporter thread, while failure
    // counting below happens synchronously on the calling thread with the same lists.
    reportCrash(pendingParses, pendingRequests);
    List<String> newBannedFiles = updatedCrashTracker(pendingParses, pendingRequests);
    // Only files that reached the threshold on this very failure are announced, so each file is
    // announced once per ban.
    if(!newBannedFiles.isEmpty() && isBlacklistEnabled() && ClangDebugLevel.isWarnOrMore()) {
      Notifications.Bus.notify(new BannedNotification(newBannedFiles), myContext.getProject());
    }
  }

  /**
   * Every call logs the total-crash statistic. An indexer context skips the report and blames
   * INDEXER directly; after two such crashes this can turn off modules in the indexer. Otherwise
   * reporting is handed to the shared single-thread executor.
   */
  void reportCrash(@NotNull List<PendingParse> pendingParses, @NotNull List<PendingRequest> pendingRequests) {
    CLangdCrashCollector.TOTAL.log();
    if (myContext.isIndexer()) {
      processCrashReason(ActionType.INDEXER); // For indexer it is a one and the only reason, regardless what was in-air.
      return;
    }

    // The flag is static, so while any handler's report is running, crashes from all handlers skip
    // both reporting and crash-reason counting. The flag is released in the task's finally block,
    // or in the catch below if submission throws.
    if (!ourCrashReporterRunning.compareAndSet(false, true)) return;
    try {
      ourCrashReporterService.execute(() -> {
        try {
          // Runs under a progress indicator tied to the context's lifetime, so disposing the
          // context can cancel the work.
          BackgroundTaskUtil.runUnderDisposeAwareIndicator(myContext, () -> {
            // When both lists are empty, neither branch runs and nothing is reported or counted.
            if (myContext.isIndexer()) {
              doSimpleCrashReport(myContext, getCrashReporter(), pendingParses, pendingRequests);
            } else if (!pendingParses.isEmpty() || !pendingRequests.isEmpty()) {
              // this crash has client to blame.
              final Set<String> filesCausedCrash = getCandidatesCausedCrash(pendingParses, pendingRequests);
              // The preprocessed report also requires its registry flag; with no candidate file,
              // or with the flag off, the plain text report is sent instead.
              if (!filesCausedCrash.isEmpty() && Registry.is("clion.clang.clangd.crash_reports")) {
                doAdvancedCrashReport(filesCausedCrash, pendingParses, pendingRequests);
              } else {
                doSimpleCrashReport(myContext, getCrashReporter(), pendingParses, pendingRequests);
              }
              // Crash reasons are counted after the report is sent, still on the reporter thread.
              investigateCrash(pendingParses, pendingRequests);
            }
          });
        } finally {
          ourCrashReporterRunning.set(false);
        }
      });
    } catch (Throwable thr) {
      // launching it didn't happen.
      ourCrashReporterRunning.set(false);
    }
  }

  /**
   * Collects the distinct features to blame: for each pending parse, the first stage still
   * waiting; for each dangerous request, the feature its type maps to, which only INLAY_HINTS has.
   * The EnumSet means a feature blamed by several files counts once per crash.
   */
  private void investigateCrash(@NotNull List<PendingParse> pendingParses, @NotNull List<PendingRequest> pendingRequests) {
    final Set<ActionType> crashReasons = EnumSet.noneOf(ActionType.class);

    // The crash was on parsing-completion-whatever cycle
    for (PendingParse parse : pendingParses) {
      final ActionType crashReason = parse.getWhomToBlame();
      if (crashReason != null) {
        crashReasons.add(crashReason);
      }
    }

    for (PendingRequest pendingReq : pendingRequests) {
      if (pendingReq.type.isDangerous() && pendingReq.type.myActionType != null) {
        crashReasons.add(pendingReq.type.myActionType);
      }
    }
    for (ActionType whatCrashed : crashReasons) {
      // Consider disabling the feature
      processCrashReason(whatCrashed);
    }
  }

  /**
   * Counts crashes per feature, logs statistics for tidy and inlay-hint crashes, then may switch
   * the feature off. For INLAY_HINTS with limit 2, the first crash gives count 1 and nothing
   * happens. On the second, count 2, parameter hints that are on get turned off, the user is
   * notified, the time is stored and the count is reset to 0.
   */
  private void processCrashReason(@NotNull ActionType whatCrashed) {
    final Integer crashCounter = myCrashReason2Counter.merge(whatCrashed, 1, Integer::sum);
    switch (whatCrashed) {
      case CLANG_TIDY:
      case CLION_CLANG_TIDY:
        CLangdCrashCollector.TIDY.log();
        break;
      case INLAY_HINTS:
        CLangdCrashCollector.NAME_HINTS.log();
        break;
    }

    final Long lastReportTs = myCrashReport2Timestamp.get(whatCrashed);
    final long currentTs = System.currentTimeMillis();
    // With no earlier disabling, the gap is Long.MAX_VALUE, which always passes the window check.
    final long timeSinceLastReport = lastReportTs != null ? currentTs - lastReportTs : Long.MAX_VALUE;
    // Returns only after the counter was incremented above, so crashes during the window still add
    // to it.
    if (timeSinceLastReport < DONT_NOTIFY_CRASH_INTERVAL_MS) {
      // the feature was disabled recently
      return;
    }

    // Features with a null supplier (parsing, highlightings, completion cache, DFA input) are
    // counted but never disabled, and their limit is Integer.MAX_VALUE as well.
    if (crashCounter >= whatCrashed.beforeDisableCrashCount && whatCrashed.disablerSupplier != null) {
      final ActionDisabler disabler = whatCrashed.disablerSupplier.get();
      // disable returns false when the feature was already off; then nothing is stored or reset,
      // and the next crash for it tries again.
      if (disabler.disable(myContext.getProject())) {
        notifyDisabled(message(whatCrashed.nameKey), () -> disabler.enableBack(myContext.getProject()));
        myCrashReport2Timestamp.put(whatCrashed, currentTs);
        myCrashReason2Counter.put(whatCrashed, 0);
      }
    }
  }

  @NotNull
  private ClangCrashReporter getCrashReporter() {
    // Looked up on every call, so a reporter set on the project later is picked up by the next
    // report.
    ClangCrashReporter crashReporter = myContext.getProject().getUserData(CRASH_REPORTER_KEY);
    return crashReporter != null ? crashReporter : myReporter;
  }

  /**
   * Shows one information notification with two actions: keeping the feature off just expires it,
   * while rolling back expires it and runs the supplied enableBack call.
   */
  private static void notifyDisabled(@Nls @NotNull String what, @NotNull Runnable rollback) {
    final NotificationAction keepDisabledAction = new NotificationAction(message("language.cpp.clangd.disable.keep")) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        notification.expire();
      }
    };
    final NotificationAction rollbackAction = new NotificationAction(message("language.cpp.clangd.disable.rollback")) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        notification.expire();
        rollback.run();
      }
    };
    final Notification notification =
      new Notification(
        "Clangd Crashed",
        message("language.cpp.clangd.disable.title", what),
        message("language.cpp.clangd.disable.message", what),
        NotificationType.INFORMATION
      );
    notification.addAction(keepDisabledAction);
    notification.addAction(rollbackAction);
    Notifications.Bus.notify(notification);
  }

  /**
   * @return may be empty.
   */
  @NotNull
  private List<String> updatedCrashTracker(@NotNull List<PendingParse> pendingParses, @NotNull List<PendingRequest> pendingRequests) {
    // The returned set is a fresh HashSet, so adding fallback URIs to it here is allowed.
    final Set<String> filesCausedCrash = getCandidatesCausedCrash(pendingParses, pendingRequests);
    if (filesCausedCrash.isEmpty()) {
      // no dangerous candidates: blame every file with a pending request.
      assert pendingParses.isEmpty() : "Why there are no affected files, if there are pending parses?";
      // In this fallback even harmless request types are blamed, but requests without a URI are
      // skipped.
      for (PendingRequest pendingRequest : pendingRequests) {
        if (pendingRequest.uri != null) {
          filesCausedCrash.add(pendingRequest.uri);
        }
      }
    }
    final List<String> newBannedFiles = new ArrayList<>();
    // Synchronized so two concurrent failures cannot both read the same count and lose an
    // increment.
    synchronized (myTrackedFailures) {
      for (String uri : filesCausedCrash) {
        Integer numOfFailures = myTrackedFailures.getIfPresent(uri);
        numOfFailures = numOfFailures != null ? numOfFailures + 1 : 1;
        myTrackedFailures.put(uri, numOfFailures);
        // The test is for exact equality, so a file is returned as newly banned once: at the
        // second failure in the window, not the third.
        if (numOfFailures == FAILURES_THRESHOLD) {
          newBannedFiles.add(uri);
        }
      }
    }
    return newBannedFiles;
  }

  /**
   * Drops all tracking and completes outstanding request futures with null, without reporting or
   * counting anything.
   */
  public void onServerStop() {
    myPendingInteractions.clear();
  }

  /**
   * Starts a separate clangd over a copy of the workspace, asks it for preprocessed versions of
   * the candidate files, and sends them as attachments. Any failure to get a usable report falls
   * back to the simple text report.
   */
  private void doAdvancedCrashReport(@NotNull Set<String> filesCausedCrash,
                                     @NotNull List<PendingParse> pendingParses,
                                     @NotNull List<PendingRequest> pendingRequests) {
    assert !filesCausedCrash.isEmpty() : "Why generating advanced report if there are no candidates to preprocess?";

    final String advancedCrashMessage = getCrashMessage(message("language.cpp.clangd.crash.message"), pendingParses, pendingRequests);

    // Candidates are URIs, while the crash service takes URLs, so each one is converted back.
    final List<String> urls = ContainerUtil.map(filesCausedCrash, uri -> myContext.getUrlConverter().fromUriToUrl(uri));

    boolean success = withCrashLanguageService(urls, crashService -> {
      long start = System.nanoTime();
      final CompletableFuture<ClangPreprocessedReport> reportFuture = crashService.generatePreprocessedReport(urls, false);

      // Waits in a cancellation-aware way; a null result is treated as failure and triggers the
      // fallback.
      final ClangPreprocessedReport report = CidrConcurrentUtilsKt.waitCancelAware(reportFuture, "crash report");
      if (report == null) {
        return false;
      } else {
        final long reportTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        LOG.warn("Making crash report took " + reportTime + "ms");

        List<Attachment> attachments = new ArrayList<>();
        StringBuilder compilationInfoBuilder = new StringBuilder();

        for (ClangPreprocessedReport.PreprocessedFile preprocessedFile : report.getPreprocessedFiles()) {
          if (compilationInfoBuilder.length() > 0) {
            // Three newlines leave two blank lines between the compilation infos of consecutive
            // files.
            compilationInfoBuilder.append("\n\n\n");
          }

          Obfuscator obfuscator = !PluginManagerCore.isRunningFromSources() && !ApplicationManager.getApplication().isUnitTestMode()
                                  ? ClangdBridge.getObfuscator() : null;

          compilationInfoBuilder.append(preprocessedFile.getCompilationInfoAsString(obfuscator));

          // The attachment name is "preprocessed-" plus the file-name part of the target path,
          // e.g. "preprocessed-main.cpp".
          attachments.add(new Attachment("preprocessed-" + PathUtilRt.getFileName(preprocessedFile.getTargetPath(obfuscator)),
                                         preprocessedFile.getContent(obfuscator)));
        }

        // A report that yields no files is treated as failure, so the fallback runs.
        if (attachments.isEmpty()) {
          return false;
        }
        // The combined compilation info is inserted at index 0, ahead of all per-file attachments.
        attachments.add(0, new Attachment("compilation-info.txt", compilationInfoBuilder.toString()));

        // Goes through the same reporter lookup as the simple path, so a project-supplied reporter
        // also receives the attachments.
        getCrashReporter().report(advancedCrashMessage,
                                  attachments);

        return true;
      }
    });

    if (!success) {
      // fall back to the simple report
      doSimpleCrashReport(myContext, getCrashReporter(), pendingParses, pendingRequests);
    }
  }

  /**
   * Builds a throwaway daemon context named "crash", copies every file registered in the current
   * workspace into it, starts a language service on it and passes that service to the callback.
   * Afterwards the service is stopped, or the context is disposed if the service was never
   * created, and any throwable yields false.
   */
  private boolean withCrashLanguageService(@NotNull List<String> urls, @NotNull ThrowableFunction<ClangLanguageService, Boolean, Exception> crashServiceConsumer) {
    final Set<String> files = new HashSet<>(urls);

    ClangDaemonContextImpl crashContext = null;
    ClangLanguageService service = null;
    try {
      crashContext = new ClangDaemonContextImpl.Builder("crash", myContext.getProject()).create();

      // copy all registered files into the crash context
      ClangRemoteWorkspace crashRemoteWorkspace = crashContext.getRemoteWorkspace();
      final List<String> allRegisteredUrls = myContext.getRemoteWorkspace().getRegisteredUrls();
      myContext.getRemoteWorkspace().modify(allRegisteredUrls, mapOfFiles -> {
        mapOfFiles.forEach((url, rf) -> {
          crashRemoteWorkspace.modify(url, crf -> {
            // Each copy starts at version 0 in the new workspace, while the opened and saved
            // flags, reparse parameters and content are taken from the live file.
            crf.put(RemoteWorkspaceFile.VERSION, 0);
            crf.put(RemoteWorkspaceFile.IS_OPENED, rf.isOpened());
            crf.put(RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND, rf.getReparseParams());
            crf.put(RemoteWorkspaceFile.IS_SAVED, rf.isSaved());
            crf.put(RemoteWorkspaceFile.CONTENT, rf.getContent());
          });
        });
      });

      service = new ClangdLanguageService(crashContext);

      return crashServiceConsumer.apply(service);
    } catch (Throwable thr) {
      // ControlFlowException marks exceptions used for control flow, such as cancellation, so
      // these yield false without an error being logged.
      if (!(thr instanceof ControlFlowException)) {
        LOG.error(thr);
      }
      return false;
    } finally {
      // Once the service exists, stopping it is the cleanup path; only when it was never created
      // is the context disposed directly.
      if (service != null) {
        stopService(service);
      } else {
        // Either initialization has failed to complete or bridging has failed
        // to take ownership for the lifecycle.
        if (crashContext != null) {
          // we should release "crash context" manually
          Disposer.dispose(crashContext);
        }
      }
    }
  }

  /**
   * Waits 1500 ms for the process exit code; on timeout the kill runnable ends the process, while
   * interruption or a failed exit future is only logged.
   */
  private static void stopService(@NotNull ClangLanguageService service) {
    // the service is killed if it doesn't stop in time
    ClangStopData stopData = service.stop();
    try {
      stopData.exitCode.get(1500L, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException | ExecutionException ex) {
      LOG.warn(ex);
    }
    catch (TimeoutException ex) {
      LOG.info(ex);
      stopData.killRunnable.run();
    }
  }

  /**
   * Sends the text message with no attachments; the title differs for indexer contexts.
   */
  private static void doSimpleCrashReport(@NotNull ClangDaemonContext ctx,
                                          @NotNull ClangCrashReporter reporter,
                                          @NotNull List<PendingParse> pendingParses,
                                          @NotNull List<PendingRequest> pendingRequests) {
    String title = ctx.isIndexer() ? message("language.cpp.clangd.indexer.crash.message.simple"): message("language.cpp.clangd.crash.message.simple");
    String crashMessage = getCrashMessage(title, pendingParses, pendingRequests);
    reporter.report(crashMessage, null);
  }

  /**
   * Builds the title line and then, for each non-empty list, a section with one displayText per
   * entry joined by newlines. With both lists empty, only the title and a newline remain.
   */
  @NotNull
  private static String getCrashMessage(@NotNull String title,
                                        @NotNull List<PendingParse> pendingParses,
                                        @NotNull List<PendingRequest> pendingRequests) {
    String pendingParsesText =
      !pendingParses.isEmpty()
      ? message("language.cpp.clangd.crash.parses.message",
                  pendingParses.stream().map(r -> r.displayText()).collect(Collectors.joining("\n")))+"\n"
      : "";
    String pendingRequestsText =
      !pendingRequests.isEmpty()
      ? message("language.cpp.clangd.crash.requests.message",
                pendingRequests.stream().map(r -> r.displayText()).collect(Collectors.joining("\n")))
      : "";
    return title + "\n" +
           pendingParsesText +
           pendingRequestsText;
  }

  /**
   * A file is a candidate when it has a pending parse, or a pending request of a dangerous type
   * that carries a URI.
   */
  @NotNull
  private static Set<String> getCandidatesCausedCrash(@NotNull List<PendingParse> pendingParses,
                                                      @NotNull List<PendingRequest> pendingRequests) {
    final Set<String> candidates = new HashSet<>();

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

  /**
   * Wraps the client so that published results mark the matching pending parse stages as arrived
   * before being forwarded.
   */
  @NotNull
  public ClangClient spyOn(@NotNull ClangClient client) {
    return new ClangClientSpy(client);
  }

  @NotNull
  public ClangServer spyOn(@NotNull ClangServer server) {
    return new ClangServerSpy(server);
  }

  @NonNls
  @NotNull
  public String printStats(@NonNls @NotNull String linePrefix) {
    // Delegates to the tracked-interaction statistics, one line per value, each with the given
    // prefix.
    return myPendingInteractions.printStats(linePrefix);
  }

  /**
   * Static, so one crash report at a time runs across all handlers in the process.
   */
  private static final AtomicBoolean ourCrashReporterRunning = new AtomicBoolean(false);
  /**
   * Single thread, shared by all handlers, on which reportCrash builds reports and counts crash
   * reasons.
   */
  @NotNull
  private static final ExecutorService ourCrashReporterService = ConcurrencyUtil.newSingleThreadExecutor("Clang crash reporter");

  // Records outgoing parses and requests so that a crash can be attributed to them.
  private class ClangServerSpy extends ClangServerAdapter {
    @NotNull
    private final TextDocumentServiceSpy myTextDocumentService;

    /**
     * The document service wrapper is built once, so getTextDocumentService returns the same spy
     * each time.
     */
    ClangServerSpy(@NotNull ClangServer delegate) {
      super(delegate);
      myTextDocumentService = new TextDocumentServiceSpy(delegate.getTextDocumentService());
    }

    @Override
    public void clionReparse(ClionReparseTextDocumentParams params) {
      // Recorded before forwarding so that results published in response can already find the
      // entry; the cookie is consumed even if the parse ends up untracked.
      myPendingInteractions.addPendingParse(myCookieGenerator.incrementAndGet(), params);
      super.clionReparse(params);
    }

    @Override
    public void clionCancelParse(ClionCancelParseParams params) {
      assert params != null;
      final String uri = params.getUri();
      final int version = params.getVersion();
      // A cancelled version is dropped from tracking so it is not blamed later; its stage futures
      // stay incomplete.
      myPendingInteractions.removePendingParse(uri, version);
      super.clionCancelParse(params);
    }

    @NotNull
    @Override
    public CompletableFuture<List<? extends SymbolInformation>> clionDefinition(@NotNull TextDocumentPositionParams position) {
      // Definition requests use a subclass whose display text includes the position. The type is
      // not dangerous, so it names a file only when nothing dangerous is pending.
      return myPendingInteractions.trackFuture(super.clionDefinition(position),
                                               new PendingDefinitionRequest(myCookieGenerator.incrementAndGet(), position));
    }

    @NotNull
    @Override
    public CompletableFuture<List<ClangdInlayHint>> clangdInlayHints(@NotNull InlayHintsParams params) {
      // Inlay hints are dangerous and map to the INLAY_HINTS feature, so a crash while one is
      // pending counts toward disabling parameter hints.
      return myPendingInteractions.trackFuture(super.clangdInlayHints(params),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.INLAY_HINTS, params.getTextDocument().getUri()));
    }

    @NotNull
    @Override
    public CompletableFuture<String> clionDumpAST(@NotNull TextDocumentPositionParams position) {
      return myPendingInteractions.trackFuture(super.clionDumpAST(position),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.DUMP_AST, position.getTextDocument().getUri()));
    }

    @NotNull
    @Override
    public CompletableFuture<List<CLionSymbolInformation>> clionWorkspaceSymbol(@Nullable CLionWorkspaceSymbolParams params) {
      // Workspace symbol requests carry no URI, so they can appear in reports but never cause a
      // ban.
      return myPendingInteractions.trackFuture(super.clionWorkspaceSymbol(params),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.CLION_SYMBOL, null));
    }

    @NotNull
    @Override
    public CompletableFuture<String> clionDumpTokens(@NotNull TextDocumentPositionParams position) {
      return myPendingInteractions.trackFuture(super.clionDumpTokens(position),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.DUMP_TOKENS, position.getTextDocument().getUri()));
    }

    @NotNull
    @Override
    public CompletableFuture<ClionMemoryUsageInfo> clionDebugDumpMemoryStat() {
      return myPendingInteractions.trackFuture(super.clionDebugDumpMemoryStat(),
                    new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.DUMP_MEMORY_STAT, null));
    }

    @NotNull
    @Override
    public CompletableFuture<ClionPublishDiagnosticsParams> clionCheckPreprocessedCase(@Nullable CLionCheckPreprocessedCaseParams params) {
      // Marked dangerous but without a URI, so it cannot add a file to the candidates.
      return myPendingInteractions.trackFuture(super.clionCheckPreprocessedCase(params),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.CHECK_CRASH, null));
    }

    @NotNull
    @Override
    public CompletableFuture<String> clionClangFormatConfiguration(TextDocumentPositionParams document) {
      // this request shouldn't harm
      return myPendingInteractions.trackFuture(super.clionClangFormatConfiguration(document),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.CLANGFORMAT_CONFIG, document.getTextDocument().getUri()));
    }

    @NotNull
    @Override
    public CompletableFuture<ClionFileStats> clionRequestTimingsStat(TextDocumentIdentifier document) {
      return myPendingInteractions.trackFuture(super.clionRequestTimingsStat(document),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.REQUEST_TIMINGS, document.getUri()));
    }

    @NotNull
    @Override
    public CompletableFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> clionCompletion(CompletionParams position) {
      // Completion is dangerous, so a pending completion makes its file a ban candidate.
      return myPendingInteractions.trackFuture(super.clionCompletion(position),
                                               new PendingCompletionRequest(myCookieGenerator.incrementAndGet(), position));
    }

    @NotNull
    @Override
    public CompletableFuture<List<? extends TextEdit>> clionRangeFormatting(@NotNull CLionDocumentRangeFormattingParams params) {
      return myPendingInteractions.trackFuture(super.clionRangeFormatting(params),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.RANGE_FORMAT, params.getTextDocument().getUri()));
    }

    @NotNull
    @Override
    public CompletableFuture<List<ClangCommandLineArgument>> clionParseCommandLine(ClangCommandLine commandLine) {
      return myPendingInteractions.trackFuture(super.clionParseCommandLine(commandLine),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.PARSE_COMMAND_LINE, null));
    }

    @NotNull
    @Override
    public CompletableFuture<CLionClangPreprocessResult> clionPreprocessFile(@NotNull ClionCompileCommandParams commandLine) {
      // Preprocessing takes its URI from the compile command parameters.
      return myPendingInteractions.trackFuture(super.clionPreprocessFile(commandLine),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.PREPROCESS, commandLine.getUri()));
    }

    @NotNull
    @Override
    public TextDocumentService getTextDocumentService() {
      return myTextDocumentService;
    }

    /**
     * Formatting requests sent through the standard text document service are tracked with the
     * same types as the custom ones: range formatting is dangerous, on-type formatting is not.
     */
    private final class TextDocumentServiceSpy extends TextDocumentServiceAdapter {
      private TextDocumentServiceSpy(@NotNull TextDocumentService delegate) {
        super(delegate);
      }

      @Override
      public CompletableFuture<List<? extends TextEdit>> rangeFormatting(DocumentRangeFormattingParams params) {
        return myPendingInteractions.trackFuture(super.rangeFormatting(params),
                                                 new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.RANGE_FORMAT, params.getTextDocument().getUri()));
      }

      @Override
      public CompletableFuture<List<? extends TextEdit>> onTypeFormatting(DocumentOnTypeFormattingParams params) {
        return myPendingInteractions.trackFuture(super.onTypeFormatting(params),
                                                 new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.ON_TYPE_FORMAT, params.getTextDocument().getUri()));
      }
    }
  }

  /**
   * Marks stages of tracked parses as arrived when the server publishes the matching result for
   * that URI and version, then forwards the notification. Completing a stage that was
   * NOT_REQUESTED or has already arrived has no effect, and when the last stage completes, the
   * parse removes itself from tracking.
   */
  private class ClangClientSpy extends ClangClientAdapter {
    ClangClientSpy(@NotNull ClangClient delegate) {
      super(delegate);
    }

    @Override
    public void clionPublishDiagnostics(@NotNull ClionPublishDiagnosticsParams diagnostics) {
      // The lookup is by URI and version, so results for an older or unknown version are forwarded
      // without touching tracking.
      final PendingParse pendingParse = myPendingInteractions.findPendingParse(diagnostics.getUri(), diagnostics.getVersion());
      // NOTE: the listener may come later than our cleaning routing has been finished.
      if (pendingParse != null) {
        pendingParse.compilerDiagsState.complete(PendingParse.ResultState.ARRIVED);
      }
      super.clionPublishDiagnostics(diagnostics);
    }

    @Override
    public void clionPublishHighlightings(@NotNull ClionPublishHighlightingsParams highlightings) {
      final PendingParse pendingParse = myPendingInteractions.findPendingParse(highlightings.getUri(), highlightings.getVersion());
      // NOTE: the listener may come later than our cleaning routing has been finished.
      if (pendingParse != null) {
        pendingParse.highlightingsState.complete(PendingParse.ResultState.ARRIVED);
      }
      super.clionPublishHighlightings(highlightings);
    }

    @Override
    public void clionPublishDFAInput(@NotNull ClionPublishDFAInputsParams input) {
      final PendingParse pendingParse = myPendingInteractions.findPendingParse(input.getUri(), input.getVersion());
      if (pendingParse != null) {
        pendingParse.DFAInputState.complete(PendingParse.ResultState.ARRIVED);
      }
      super.clionPublishDFAInput(input);
    }

    @Override
    public void clionPublishOurTidyDiagnostics(@NotNull ClionPublishTidyDiagnosticsParams diagnostics) {
      final PendingParse pendingParse = myPendingInteractions.findPendingParse(diagnostics.getUri(), diagnostics.getVersion());
      if (pendingParse != null) {
        pendingParse.CLionClangTidyState.complete(PendingParse.ResultState.ARRIVED);
      }
      super.clionPublishOurTidyDiagnostics(diagnostics);
    }

    @Override
    public void clionPublishTidyDiagnostics(@NotNull ClionPublishTidyDiagnosticsParams diagnostics) {
      final PendingParse pendingParse = myPendingInteractions.findPendingParse(diagnostics.getUri(), diagnostics.getVersion());
      if (pendingParse != null) {
        pendingParse.clangTidyState.complete(PendingParse.ResultState.ARRIVED);
      }
      super.clionPublishTidyDiagnostics(diagnostics);
    }

    @Override
    public void clionPublishClazyDiagnostics(@NotNull ClionPublishDiagnosticsParams diagnostics) {
      final PendingParse pendingParse = myPendingInteractions.findPendingParse(diagnostics.getUri(), diagnostics.getVersion());
      if (pendingParse != null) {
        pendingParse.clazyState.complete(PendingParse.ResultState.ARRIVED);
      }
      super.clionPublishClazyDiagnostics(diagnostics);
    }

    @Override
    public void clionCompletionCacheReady(@NotNull CLionCompletionCacheReadyParams params) {
      final PendingParse pendingParse = myPendingInteractions.findPendingParse(params.getUri(), params.getVersion());
      if (pendingParse != null) {
        // Completion cache readiness is the stage getWhomToBlame checks third, after
        // highlightings.
        pendingParse.completionCacheState.complete(PendingParse.ResultState.ARRIVED);
      }
      super.clionCompletionCacheReady(params);
    }
  }

  /**
   * Lists the newly banned URIs in an information notification under the "System Messages" group.
   */
  private final static class BannedNotification extends Notification {
    private BannedNotification(@NotNull List<String> banned) {
      super(
        "System Messages",
        message("language.cpp.clangd.blacklist.title"),
        message("language.cpp.clangd.blacklist.description", banned),
        NotificationType.INFORMATION
      );
    }
  }

  /**
   * Holds, under one lock, the reparses still awaiting results and the request futures still
   * outstanding. Parses are grouped by URI and sorted by version, and a running total lets empty()
   * answer without scanning.
   */
  private static class PendingInteractions {
    @NotNull
    private final Object myLock = new Object();
    @NotNull
    private final Map<String, SortedMap<Integer, PendingParse>> myPendingParses = new HashMap<>();
    @NotNull
    private final IdentityHashMap<CompletableFuture<?>, PendingRequest> myPendingRequests = new IdentityHashMap<>();
    /**
     * The largest number of versions seen pending for one file, not a total across files.
     */
    private int myMaxPendingParsesNumber = 0;
    private int myMaxPendingRequestsNumber = 0;
    /**
     * Per-file cap on tracked versions; exceeding it drops that file's entries.
     */
    private static final int MAX_PENDING_SIZE = 1024;
    private int myPendingParsesNumber = 0;

    void addPendingParse(int cookie, @NotNull ClionReparseTextDocumentParams params) {
      final String uri = params.getTextDocument().getUri();
      final int version = params.getTextDocument().getVersion();
      synchronized (myLock) {
        final SortedMap<Integer, PendingParse> subMap = myPendingParses.computeIfAbsent(uri, u -> new TreeMap<>());
        // Checked before inserting: with 1025 versions tracked, the next call clears them and the
        // new parse becomes the only one.
        if (subMap.size() > MAX_PENDING_SIZE) {
          LOG.warn("Blacklist: too many pending parses to track, clearing now.\nThe first request: " + subMap.values().iterator().next().displayText());
          subMap.clear();
          // The total is recounted from scratch because the cleared entries' own completion
          // callbacks will later find nothing to remove and so never decrement it.
          myPendingParsesNumber = myPendingParses.values().stream().map(versions -> versions.size()).reduce(0, Integer::sum);
        }
        // The constructor runs under this lock; if no stage was requested, its removal callback
        // fires at once and re-enters the lock, which Java monitors allow.
        final PendingParse parse = new PendingParse(cookie, this, params);
        // A parse whose stages are all done already, because none was requested, is not tracked.
        // put returns the previous value when the same version is reparsed, in which case the
        // count is not incremented.
        if (parse.getWhomToBlame() != null && subMap.put(version, parse) == null) {
          myPendingParsesNumber++;
        }
        myMaxPendingParsesNumber = Math.max(myMaxPendingParsesNumber, subMap.size());
      }
    }

    void removePendingParse(@NotNull String uri, int version) {
      synchronized (myLock) {
        final SortedMap<Integer, PendingParse> subMap = myPendingParses.get(uri);
        if (subMap != null) {
          // Only a real removal decrements the total, so repeated or late removals keep the count
          // right.
          if (subMap.remove(version) != null) {
            myPendingParsesNumber--;
          }
        }
      }
    }

    @Nullable
    PendingParse findPendingParse(@NotNull String uri, int version) {
      synchronized (myLock) {
        final SortedMap<Integer, PendingParse> subMap = myPendingParses.get(uri);
        return subMap != null ? subMap.get(version) : null;
      }
    }

    boolean empty() {
      synchronized (myLock) {
        assert myPendingParsesNumber >= 0 : "Pending parses number < 0?";
        return myPendingRequests.isEmpty() && myPendingParsesNumber == 0;
      }
    }

    /**
     * Gives the consumer the live maps while the lock is held, then clears them and resets the
     * total. Outstanding futures are copied first and completed with null after the lock is
     * released, so callers waiting on them receive null and their removal callbacks find nothing
     * left.
     */
    void runAndClear(@NotNull BiConsumer<Map<String, SortedMap<Integer, PendingParse>>, Map<CompletableFuture<?>, PendingRequest>> consumer) {
      List<CompletableFuture<?>> pendingFutures;
      synchronized (myLock) {
        pendingFutures = new ArrayList<>(myPendingRequests.keySet());
        consumer.accept(myPendingParses, myPendingRequests);
        myPendingParses.clear();
        myPendingRequests.clear();
        myPendingParsesNumber = 0;
      }
      for (CompletableFuture<?> pendingFuture : pendingFutures) {
        pendingFuture.complete(null);
      }
    }

    void clear() {
      List<CompletableFuture<?>> pendingFutures;
      synchronized (myLock) {
        pendingFutures = new ArrayList<>(myPendingRequests.keySet());
        myPendingParses.clear();
        myPendingRequests.clear();
        myPendingParsesNumber = 0;
      }
      // NOTE: `complete` should be called outside the synchronized block.
      //       There is no register of pending completion hook in those completing futures,
      //       so no races can be with the tracking bridge above. So either the completing future
      //       is added to the array above to be completed here, or completing hook will see it
      //       already in the cleared storage.
      for (CompletableFuture<?> pendingFuture : pendingFutures) {
        pendingFuture.complete(null);
      }
    }

    <T> CompletableFuture<T> trackFuture(@NotNull CompletableFuture<T> response, @NotNull PendingRequest request) {
      // Registers the response under the lock and returns the same future. Reaching 4096 entries
      // first drops all tracked requests without completing them, and the new one is added to the
      // emptied map.
      boolean warnThresholdExceeded = false;
      synchronized (myLock) {
        if (myPendingRequests.size() >= PENDING_FUTURES_THRESHOLD) {
          warnThresholdExceeded = true;
          myPendingRequests.clear();
        }
        myPendingRequests.put(response, request);
        myMaxPendingRequestsNumber = Math.max(myMaxPendingRequestsNumber, myPendingRequests.size());
      }
      // Removal is attached after the put, so a future that has already completed is removed at
      // once instead of lingering.
      response.whenComplete((res, ex) -> {
        synchronized (myLock) {
          myPendingRequests.remove(response);
        }
      });
      // Logging happens outside the lock.
      if (warnThresholdExceeded) {
        LOG.warn("Exceeded amount of tracked requests (" + PENDING_FUTURES_THRESHOLD + "), clearing pending requests");
      }
      return response;
    }

    @NonNls
    @NotNull
    String printStats(@NonNls @NotNull String linePrefix) {
      // "Seen files" counts every URI that ever got a map, since emptied maps stay in place;
      // "pending files" counts only those with versions left.
      synchronized (myLock) {
        return linePrefix + "seen files number = " + myPendingParses.size() + "\n" +
               linePrefix + "pending files number = " + myPendingParses.values().stream().filter(versions -> !versions.isEmpty()).count() + "\n" +
               linePrefix + "max pending versions number = " + myMaxPendingParsesNumber + "\n" +
               linePrefix + "pending requests number = " + myPendingRequests.size() + "\n" +
               linePrefix + "max pending requests number = " + myMaxPendingRequestsNumber + "\n";
      }
    }
  }

  /**
   * Orders pending interactions by the cookie they were created with.
   */
  private static class AbstractPending {
    /**
     * Taken from the shared generator when the interaction is created, so a smaller cookie means
     * an earlier interaction.
     */
    public final int cookie;

    private AbstractPending(int cookie) {
      this.cookie = cookie;
    }

    boolean before(@NotNull AbstractPending other) {
      return cookie < other.cookie;
    }
  }

  /**
   * Cumulative container for in-flight data carrying different state of
   * each particular parsing request sent to clangd via LSP.
   */
  private static class PendingParse extends AbstractPending {
    @NotNull
    public final String uri;
    public final int version;
    // several futures to track,
    //   ordering by number of computations leading to the state completion
    //   (indicator that failing stage belongs to that computation)
    @NotNull
    public final CompletableFuture<ResultState> compilerDiagsState = new CompletableFuture<>();
    @NotNull
    public final CompletableFuture<ResultState> highlightingsState = new CompletableFuture<>();
    @NotNull
    public final CompletableFuture<ResultState> DFAInputState = new CompletableFuture<>();
    @NotNull
    public final CompletableFuture<ResultState> CLionClangTidyState = new CompletableFuture<>();
    @NotNull
    public final CompletableFuture<ResultState> clazyState = new CompletableFuture<>();
    @NotNull
    public final CompletableFuture<ResultState> clangTidyState = new CompletableFuture<>();
    @NotNull
    public final CompletableFuture<ResultState> completionCacheState = new CompletableFuture<>();

    /**
     * Stages not requested by the reparse parameters are completed as NOT_REQUESTED at once; the
     * rest wait for the client spy. When all seven are done, in either state, the parse removes
     * its own URI and version from tracking. For example, with diagnostics wanted but no DFA,
     * Clazy or tidy options, only compiler diagnostics, highlightings and possibly the completion
     * cache stay waiting.
     */
    PendingParse(int cookie, @NotNull PendingInteractions parses, @NotNull ClionReparseTextDocumentParams params) {
      super(cookie);
      uri = params.getTextDocument().getUri();
      version = params.getTextDocument().getVersion();
      if (!waitForCompilerDiags(params)) compilerDiagsState.complete(ResultState.NOT_REQUESTED);
      if (!waitForHighlightings(params)) highlightingsState.complete(ResultState.NOT_REQUESTED);
      if (!waitForCompletionCache(params)) completionCacheState.complete(ResultState.NOT_REQUESTED);
      if (!waitForDFAInputState(params)) DFAInputState.complete(ResultState.NOT_REQUESTED);
      if (!waitForCLionClangTidyState(params)) CLionClangTidyState.complete(ResultState.NOT_REQUESTED);
      if (!waitForClazyState(params)) clazyState.complete(ResultState.NOT_REQUESTED);
      if (!waitForClangTidyState(params)) clangTidyState.complete(ResultState.NOT_REQUESTED);
      CompletableFuture
        .allOf(
          compilerDiagsState,
          highlightingsState,
          completionCacheState,
          DFAInputState,
          CLionClangTidyState,
          clazyState,
          clangTidyState
        )
        // This will be called for successful completion and for "parse was interrupted" completion.
        .whenComplete((res, ex) -> parses.removePendingParse(uri, version));
    }

    /**
     * Walks the stages in a fixed order and blames the first one not yet done; e.g. compiler
     * diagnostics and highlightings arrived but completion cache waiting gives COMPLETION_CACHE.
     * NOT_REQUESTED counts as done, and null means every stage is done, which addPendingParse uses
     * to skip tracking.
     */
    @Nullable
    ActionType getWhomToBlame() {
      // indicates possible crash reason
      ActionType guilty = ActionType.PARSING;
      if (compilerDiagsState.isDone()) {
        // as far as we've got compiler diag, parsing was not the breaker
        guilty = ActionType.HIGHLIGHTINGS;
        if (highlightingsState.isDone()) {
          guilty = ActionType.COMPLETION_CACHE;
          if (completionCacheState.isDone()) {
            guilty = ActionType.DFA_INPUT;
            if (DFAInputState.isDone()) {
              guilty = ActionType.CLION_CLANG_TIDY;
              if (CLionClangTidyState.isDone()) {
                guilty = ActionType.CLAZY;
                if (clazyState.isDone()) {
                  guilty = ActionType.CLANG_TIDY;
                  if (clangTidyState.isDone()) {
                    guilty = null;
                  }
                }
              }
            }
          }
        }
      }
      return guilty;
    }

    @NlsSafe
    @NotNull
    String displayText() {
      return uri +
             ", compilerDiags=" +
             stateText(compilerDiagsState) +
             ", highlightings=" +
             stateText(highlightingsState) +
             ", DFAInput=" +
             stateText(DFAInputState) +
             ", CLion-clang-tidy=" +
             stateText(CLionClangTidyState) +
             ", Clazy=" +
             stateText(clazyState) +
             ", clang-tidy=" +
             stateText(clangTidyState);
    }

    @NlsSafe
    @NotNull
    String stateText(@NotNull CompletableFuture<ResultState> state) {
      // The stage futures are completed by this class only with ResultState values, so the catch
      // branch is not reached through those completions.
      if (!state.isDone()) return "WAITING";
      try {
        return state.get().name();
      } catch (Throwable e) {
        // never happen,
        // if it does, the code above has internal issue.
        return "EXCEPTION?";
      }
    }

    private static boolean waitForCompilerDiags(@NotNull ClionReparseTextDocumentParams params) {
      // Diagnostics, highlightings and every other stage are awaited only when the request does
      // not carry the No value for wanted diagnostics.
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics();
    }

    private static boolean waitForHighlightings(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics();
    }

    private static boolean waitForCompletionCache(@NotNull ClionReparseTextDocumentParams params) {
      // The completion cache is also awaited when no global cache parameters are sent; only an
      // explicitly disabled setting skips it.
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics() &&
             (params.getGlobalCompletionCacheParams() == null || params.getGlobalCompletionCacheParams().getEnabled());
    }

    private static boolean waitForDFAInputState(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics() && params.getDFAOptions() != null;
    }

    private static boolean waitForClazyState(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics() && params.getClazyOptions() != null;
    }

    private static boolean waitForCLionClangTidyState(@NotNull ClionReparseTextDocumentParams params) {
      // CLion's own tidy stage needs tidy options with a CLion config, while the plain tidy stage
      // below needs tidy options with a regular config; both can be awaited at once.
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics() &&
             params.getClangTidyOptions() != null &&
             params.getClangTidyOptions().getClionConfig() != null;
    }

    private static boolean waitForClangTidyState(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics() &&
             params.getClangTidyOptions() != null &&
             params.getClangTidyOptions().getConfig() != null;
    }

    enum ResultState {
      ARRIVED, NOT_REQUESTED
    }
  }

  /**
   * The type of a tracked request future and its target file, if any.
   */
  private static class PendingRequest extends AbstractPending {
    @NotNull
    public final RequestType type;
    @Nullable
    public final String uri;

    PendingRequest(int cookie, @NotNull RequestType type, @Nullable String uri) {
      super(cookie);
      this.type = type;
      this.uri = uri;
    }

    @NotNull
    String displayText() {
      // A null uri prints as "null", e.g. "null, CLION_SYMBOL".
      return uri + ", " + type.name();
    }

    @Override
    @NonNls
    public String toString() {
      return "PendingRequest{" +
             "type=" + type +
             ", uri='" + uri + '\'' +
             '}';
    }
  }

  /**
   * Keeps the completion parameters so that the report can show the position.
   */
  private static class PendingCompletionRequest extends PendingRequest {
    @NotNull
    private final CompletionParams myCompletionParams;

    PendingCompletionRequest(int cookie, @NotNull CompletionParams params) {
      super(cookie, RequestType.COMPLETION, params.getTextDocument().getUri());
      myCompletionParams = params;
    }

    @Override
    @NotNull
    String displayText() {
      // Positions come from LSP parameters, which are zero-based, giving text such as "<uri>:10:4,
      // COMPLETION".
      return uri + ":" + myCompletionParams.getPosition().getLine() + ":" + myCompletionParams.getPosition().getCharacter() + ", " + type.name();
    }
  }

  private static final class PendingDefinitionRequest extends PendingRequest {
    @NotNull
    private final TextDocumentPositionParams myDocPosition;

    private PendingDefinitionRequest(int cookie, @NotNull TextDocumentPositionParams docPosition) {
      super(cookie, RequestType.DEFINITION, docPosition.getTextDocument().getUri());
      myDocPosition = docPosition;
    }

    @Override
    @NotNull
    String displayText() {
      return uri + ":" + myDocPosition.getPosition().getLine() + ":" + myDocPosition.getPosition().getCharacter() + ", " + type.name();
    }
  }

  /**
   * A dangerous type makes its file a ban candidate when the request is pending at a crash; an
   * optional ActionType lets investigateCrash count the crash toward disabling a feature.
   */
  private enum RequestType {
    // Those are the outgoing request types.
    COMPLETION(true),
    /**
     * The only request type linked to a feature.
     */
    INLAY_HINTS(true, ActionType.INLAY_HINTS),
    DEFINITION(false),
    DUMP_AST(false),
    DUMP_TOKENS(false),
    PARSE_COMMAND_LINE(false),
    CLANGFORMAT_CONFIG(false),
    REQUEST_TIMINGS(false),
    PREPROCESS(false),
    RANGE_FORMAT(true),
    ON_TYPE_FORMAT(false),
    DUMP_MEMORY_STAT(false),
    CHECK_CRASH(true),
    CLION_SYMBOL(false);

    final boolean myIsDangerous;
    @Nullable
    final ActionType myActionType;

    RequestType(boolean isDangerous) {
      myIsDangerous = isDangerous;
      myActionType = null;
    }

    RequestType(boolean isDangerous, @NotNull ActionType actionType) {
      myIsDangerous = isDangerous;
      myActionType = actionType;
    }

    boolean isDangerous() {
      return myIsDangerous;
    }
  }

  /**
   * disable returns true only when it actually changed a setting, which is what lets
   * processCrashReason record the time and reset the counter; enableBack is run by the
   * notification's rollback action.
   */
  interface ActionDisabler {
    boolean disable(@NotNull Project project);
    void enableBack(@NotNull Project project);
  }

  /**
   * Features that can be blamed for a crash, each with a bundle key for its display name, the
   * crash count that triggers disabling, and an optional disabler factory.
   */
  enum ActionType {
    // In the order of "attempts" to get crashing in the following `.complete`
    // chain.
    PARSING("clangd.crash.reason.parsing", Integer.MAX_VALUE, null),
    HIGHLIGHTINGS("clangd.crash.reason.highlightings", Integer.MAX_VALUE, null),
    COMPLETION_CACHE("clangd.crash.reason.completion.cache", Integer.MAX_VALUE, null),
    DFA_INPUT("clangd.crash.reason.dfa", Integer.MAX_VALUE, null),
    /**
     * After two counted crashes, parameter hints are turned off if they are on.
     */
    INLAY_HINTS("clangd.crash.reason.inlay_hints", 2, () -> new ActionDisabler() {
      @Override
      public boolean disable(@NotNull Project project) {
        if (ClangdBridge.getParameterHints(project)) {
          ClangdBridge.setParameterHints(project, false);
          return true;
        }
        return false;
      }

      @Override
      public void enableBack(@NotNull Project project) {
        ClangdBridge.setParameterHints(project, true);
      }
    }),
    /**
     * Reports success unconditionally, so a second counted Clazy crash outside the quiet window
     * always disables the inspection and notifies.
     */
    CLAZY("clangd.crash.reason.clazy", 2, () -> new ActionDisabler() {
      @Override
      public boolean disable(@NotNull Project project) {
        OCInspectionUtil.setInspectionEnabled(project, ClangdBridge.getClazyInspection(), false);
        return true;
      }

      @Override
      public void enableBack(@NotNull Project project) {
        OCInspectionUtil.setInspectionEnabled(project, ClangdBridge.getClazyInspection(), true);
      }
    }),
    /**
     * One crash is enough. It shares the clang-tidy-via-clangd setting with CLANG_TIDY, so
     * disabling either one turns both stages off.
     */
    CLION_CLANG_TIDY("clangd.crash.reason.clion.clang.tidy", 1, () -> new ActionDisabler() {
      @Override
      public boolean disable(@NotNull Project project) {
        if (ClangdSettings.getInstance(project).isClangTidyViaClangd()) {
          ClangdSettings.getInstance(project).setClangTidyViaClangd(false);
          return true;
        }
        return false;
      }

      @Override
      public void enableBack(@NotNull Project project) {
        ClangdSettings.getInstance(project).setClangTidyViaClangd(true);
      }
    }),
    CLANG_TIDY("clangd.crash.reason.clang.tidy", 1, () -> new ActionDisabler() {
      @Override
      public boolean disable(@NotNull Project project) {
        if (ClangdSettings.getInstance(project).isClangTidyViaClangd()) {
          ClangdSettings.getInstance(project).setClangTidyViaClangd(false);
          return true;
        }
        return false;
      }

      @Override
      public void enableBack(@NotNull Project project) {
        ClangdSettings.getInstance(project).setClangTidyViaClangd(true);
      }
    }),
    /**
     * Only reached from reportCrash for indexer contexts; two crashes turn off modules in the
     * indexer.
     */
    INDEXER("clangd.crash.reason.indexer.modules", 2, () -> new ActionDisabler() {
      @Override
      public boolean disable(@NotNull Project project) {
        if (ClangdSettings.getInstance(project).getIndexerUseModules()) {
          ClangdSettings.getInstance(project).setIndexerUseModules(false);
          return true;
        }
        return false;
      }

      @Override
      public void enableBack(@NotNull Project project) {
        ClangdSettings.getInstance(project).setIndexerUseModules(true);
      }
    });

    @NonNls
    @NotNull
    final String nameKey;
    /**
     * Compared with >= against the running counter, so Integer.MAX_VALUE in practice means the
     * feature is never disabled.
     */
    final int beforeDisableCrashCount;
    @Nullable
    final Supplier<ActionDisabler> disablerSupplier;

    ActionType(@NotNull String nameKey, int beforeDisableCrashCount, @Nullable Supplier<ActionDisabler> disablerSupplier) {
      this.nameKey = nameKey;
      this.beforeDisableCrashCount = beforeDisableCrashCount;
      this.disablerSupplier = disablerSupplier;
    }
  }

  /**
   * With attachments, the message is always logged as an error carrying them; plain messages are
   * errors only in internal mode and warnings otherwise.
   */
  private static final class DefaultClangCrashReporter implements ClangCrashReporter {
    @Override
    public void report(@NotNull String message, @Nullable List<Attachment> attachments) {
      if (attachments != null) {
        LOG.error(message, attachments.toArray(Attachment.EMPTY_ARRAY));
      } else {
        if (ApplicationManager.getApplication().isInternal()) {
          LOG.error(message);
        } else {
          LOG.warn(message);
        }
      }
    }
  }
}
