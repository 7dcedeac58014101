/*
 * Keeps track of what an IDE-side clangd connection has sent but not yet seen answered, so that
 * after the server dies it can guess which files and features caused the crash. Two spy wrappers
 * sit around the server and client: outgoing reparses and requests are recorded in one shared
 * PendingInteractions store, and incoming publish messages mark each stage of a reparse as
 * arrived. When the server fails, onServerFailure takes a snapshot of that store and empties it,
 * then hands the snapshot to a single-threaded background reporter and to a per-file failure
 * counter. The counter drives the ban check in isBanned. The reporter tries a detailed report by
 * starting a separate throwaway clangd, falls back to a plain log message, and may switch off a
 * feature that keeps crashing.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.internal.statistic.service.fus.collectors.FUCounterUsageLogger;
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
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsSafe;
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ThrowableFunction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionItem;
import com.jetbrains.cidr.lang.daemon.clang.clangd.completion.CLionCompletionList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContextImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Obfuscator;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.ClangClient;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.ClangClientAdapter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCancelParseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDFAInputsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishHighlightingsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishNamehintParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishTidyDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;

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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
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
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangCrashHandler {
  private static final Logger LOG = Logger.getInstance(ClangCrashHandler.class);

  // If we observed _FAILURES_THRESHOLD_ number of failures(which caused crash of clangd during processing of
  // the file with some uri), we put this uri to the blacklist.
  private static final int FAILURES_THRESHOLD = 2;
  // Maximum number of tracked pending requests; tracking is reset once it is reached.
  private static final int PENDING_FUTURES_THRESHOLD = 4096;

  // While any crash reporting is running, we shouldn't run any other reporting with potential heavy load on
  // resources.
  @NotNull
  private static final AtomicBoolean ourCrashReporterRunning = new AtomicBoolean(false);
  /**
   * Has a single worker thread, so at most one report runs at a time; the flag above also drops
   * new reports while one is still queued or running.
   */
  @NotNull
  private static final ExecutorService ourCrashReporterService = ConcurrencyUtil.newSingleThreadExecutor("Clang crash reporter");

  /**
   * The project-level daemon context; it supplies the URL converter, the remote workspace state
   * copied for crash reports, the project for notifications and the disposable the report task is
   * bound to.
   */
  @NotNull private final ClangDaemonContext myContext;
  /**
   * Shared by both spies and by onServerFailure; every read and write goes through its own lock.
   */
  @NotNull private final PendingInteractions myPendingInteractions;
  /**
   * Maps a file uri to how many crashes it was a candidate for. The cache drops an entry five
   * minutes after it was last written, so each new failure restarts that window for the file.
   */
  @NotNull private final Cache<String, Integer> myTrackedFailures;
  /**
   * The source of the increasing cookies stamped on every parse and request, which give their
   * relative order across both kinds.
   */
  @NotNull private final AtomicInteger myCookieGenerator;

  /**
   * The cookie counter starts at 0 and incrementAndGet is used, so the first cookie handed out is
   * 1.
   */
  public ClangCrashHandler(@NotNull ClangDaemonContext context) {
    myPendingInteractions = new PendingInteractions();
    myTrackedFailures = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();
    myCookieGenerator = new AtomicInteger(0);
    myContext = context;
  }

  // Returns true if processing of this file recently crashed clangd at least FAILURES_THRESHOLD times
  public boolean isBanned(@NotNull String url) {
    // URLs the converter does not accept are never reported as banned, even if their uri has a
    // count.
    if (isBlacklistEnabled() && myContext.getUrlConverter().isAcceptable(url)) {
      String uri = myContext.getUrlConverter().toUri(url);
      Integer numOfFailures = myTrackedFailures.getIfPresent(uri);
      // With a threshold of 2, a file counted once is still allowed; after a second crash within
      // the cache window it is banned until the entry expires.
      return numOfFailures != null && numOfFailures >= FAILURES_THRESHOLD;
    }

    return false;
  }

  /**
   * Read on every call instead of being cached, so switching the registry key takes effect at once
   * for both banning and the ban notification.
   */
  private static boolean isBlacklistEnabled() {
    return Registry.is("clion.clang.clangd.blacklist");
  }

  /**
   * True while any tracked request or any tracked reparse is still waiting for an answer.
   */
  public boolean hasPendingInteractions() {
    return !myPendingInteractions.empty();
  }

  // 1) Figures out, what could crash clangd.
  // 2) Tracks possibly crashing files, may be bans some files.
  public void onServerFailure() {
    // These lists are filled inside the store's lock and then read by the background reporter and
    // the failure tracker; nothing changes them after the snapshot is taken.
    List<PendingParse> pendingParses = new ArrayList<>();
    List<PendingRequest> pendingRequests = new ArrayList<>();
    // runAndClear passes in the live maps under the lock and then empties them, so interactions
    // recorded after this call start a fresh record.
    myPendingInteractions.runAndClear((parsesMapping, requestsMapping) -> {
      // Most probable reason for crash is an unanswered parse, so let's take only the earliest version for each
      // file.
      for (Map.Entry<String, SortedMap<Integer, PendingParse>> uriAndParses : parsesMapping.entrySet()) {
        SortedMap<Integer, PendingParse> parses = uriAndParses.getValue();
        if (!parses.isEmpty()) {
          // The inner TreeMap is keyed by document version, so the first value is the oldest
          // pending version of that file.
          pendingParses.add(parses.values().iterator().next());
        }
      }

      // Take only the earliest pending request for each file.
      Map<String /* uri */, PendingRequest> uriToFirstRequest = new HashMap<>();
      for (PendingRequest request : requestsMapping.values()) {
        // For example, requests with cookies 7 and 3 on the same uri keep cookie 3. Requests whose
        // uri is null are grouped together under the null key.
        PendingRequest existing = uriToFirstRequest.computeIfAbsent(request.uri, u -> request);
        if (existing != request) {
          if (request.before(existing)) {
            uriToFirstRequest.put(request.uri, request);
          }
        }
      }
      pendingRequests.addAll(uriToFirstRequest.values());
    });

    // This only queues the report and returns; the counters below are updated at once on the
    // caller's thread.
    reportCrash(pendingParses, pendingRequests);

    // The failure counts are updated even when a report is skipped because another one is still
    // running.
    List<String> newBannedFiles = updatedCrashTracker(pendingParses, pendingRequests);

    // The notification lists only the files that reached the threshold on this very failure, not
    // files that were banned earlier.
    if (!newBannedFiles.isEmpty() && isBlacklistEnabled() && ClangDebugLevel.isWarnOrMore()) {
      Notifications.Bus.notify(new BannedNotification(newBannedFiles), myContext.getProject());
    }
  }

  /**
   * Only one report may be generated at a time. The total crash counter is logged for every call,
   * even when the report itself is skipped.
   */
  void reportCrash(@NotNull List<PendingParse> pendingParses, @NotNull List<PendingRequest> pendingRequests) {
    FUCounterUsageLogger.getInstance().logEvent("oc.clangd.crash", "total");
    // Atomically claims the single reporting slot; a caller that finds it taken returns at once
    // with no report.
    if (!ourCrashReporterRunning.compareAndSet(false, true)) {
      // Another crash report is still being generated, skip this one.
      return;
    }

    try {
      // Crash reports are generated on a separate thread
      ourCrashReporterService.execute(() -> {
        try {
          // The work is bound to the daemon context, so it stops if that context is disposed while
          // the report is running.
          BackgroundTaskUtil.runUnderDisposeAwareIndicator(myContext, () -> {
            // With nothing pending, no report is written and no feature is blamed.
            if (!pendingParses.isEmpty() || !pendingRequests.isEmpty()) {
              Set<String> filesCausedCrash = getCandidatesCausedCrash(pendingParses, pendingRequests);
              // The detailed report needs at least one candidate file and the registry switch;
              // otherwise a plain text report is logged.
              if (!filesCausedCrash.isEmpty() && Registry.is("clion.clang.clangd.crash_reports")) {
                doAdvancedCrashReport(filesCausedCrash, pendingParses, pendingRequests);
              }
              else {
                doSimpleCrashReport(pendingParses, pendingRequests);
              }
              // Runs after the report is written so that reporting a crash and possibly disabling
              // a feature both use the same snapshot.
              investigateCrash(pendingParses, pendingRequests);
            }
          });
        }
        finally {
          // Releases the slot only when the task ends, normally or not, so the next failure can be
          // reported.
          ourCrashReporterRunning.set(false);
        }
      });
    }
    catch (Throwable thr) {
      // If the task could not even be submitted, the slot is released here; otherwise no further
      // crash would ever be reported.
      ourCrashReporterRunning.set(false);
    }
  }

  /**
   * Works out one feature to blame across all pending parses, counts crashes per feature, and may
   * turn off clang-tidy or suggest disabling the feature.
   */
  private void investigateCrash(@NotNull List<PendingParse> pendingParses, @NotNull List<PendingRequest> pendingRequests) {
    // Stays null when there are no pending parses, when every parse has all its results, or when
    // the parses blame different stages.
    PendingParse.ActionType whatCrashed = null;
    for (PendingParse parse : pendingParses) {
      // The crash reason is known only if all pending parses blame the same action.
      PendingParse.ActionType crashReason = parse.getWhomToBlame();
      // A parse that blames nothing is skipped rather than clearing the result. For example,
      // blames of NAMEHINTS, null, NAMEHINTS give NAMEHINTS, while NAMEHINTS and CLANG_TIDY give
      // null.
      if (whatCrashed == null) {
        whatCrashed = crashReason;
      }
      else if (crashReason != null && whatCrashed != crashReason) {
        // Once two parses disagree, no single feature is blamed and the loop stops.
        whatCrashed = null;
        break;
      }
    }

    // Only COMPLETION is marked dangerous, so any unanswered completion stops a feature from being
    // blamed.
    boolean hasDangerousRequests = pendingRequests.stream().anyMatch(r -> r.type.isDangerous());
    if (whatCrashed != null && !hasDangerousRequests) {
      // If there were a dangerous request, it's probable that it could be the answer
      // which caused clangd crash
      int crashCounter = myCrashReason2Counter.merge(whatCrashed, 1, Integer::sum);

      // Only the tidy and name-hint reasons get their own usage event; the other reasons are only
      // counted.
      switch (whatCrashed) {
        case CLANG_TIDY:
        case CLION_CLANG_TIDY:
          FUCounterUsageLogger.getInstance().logEvent("oc.clangd.crash", "tidy");
          break;
        case NAMEHINTS:
          FUCounterUsageLogger.getInstance().logEvent("oc.clangd.crash", "namehints");
          break;
      }

      // If we have repeating crashes with the same reason, consider to disable some feature
      Long lastReportTs = myCrashReport2Timestamp.get(whatCrashed);
      long currentTs = System.currentTimeMillis();
      // A reason never reported before counts as infinitely long ago, so its first report is never
      // held back by the interval.
      long timeSinceLastReport = lastReportTs != null ? currentTs - lastReportTs : Long.MAX_VALUE;
      // Inside the five-minute quiet window nothing is shown, but the counter above has still been
      // increased.
      if (timeSinceLastReport < DONT_NOTIFY_CRASH_INTERVAL_MS) {
        return;
      }

      // Clang-tidy is switched off after the first blamed crash, not the second, and only if it is
      // currently running through clangd.
      if (whatCrashed == PendingParse.ActionType.CLANG_TIDY || whatCrashed == PendingParse.ActionType.CLION_CLANG_TIDY) {
        if (ClangUtils.isClangTidyViaClangdOn(myContext.getProject())) {
          ClangdSettings.getInstance(myContext.getProject()).setClangTidyViaClangd(false);
          // The rollback action in the notification turns clang-tidy through clangd back on for
          // this project.
          notifyDisabled(ClangdBundle.message(whatCrashed.nameKey), () -> ClangdSettings.getInstance(myContext.getProject()).setClangTidyViaClangd(true));

          // Recording the time and resetting the count starts the quiet window and makes the next
          // decision start from zero.
          myCrashReport2Timestamp.put(whatCrashed, currentTs);
          myCrashReason2Counter.put(whatCrashed, 0);
        }
      }
      else if (whatCrashed.canDisable) {
        // Features other than clang-tidy only get a hint, shown on the second blamed crash counted
        // since the last hint. PARSING and HIGHLIGHTINGS can never be disabled, so they only
        // count.
        if (crashCounter > 1) {
          Notifications.Bus.notify(new Notification("System Messages",
                                                    ClangdBundle.message("language.cpp.clangd.hint.disable.title", ClangdBundle.message(whatCrashed.nameKey)),
                                                    ClangdBundle.message("language.cpp.clangd.hint.disable.message"),
                                                    NotificationType.INFORMATION),
                                   myContext.getProject());
          myCrashReport2Timestamp.put(whatCrashed, currentTs);
          myCrashReason2Counter.put(whatCrashed, 0);
        }
      }
    }
  }

  /**
   * Shows a notification that a feature was disabled, with two actions: keep it disabled, or undo.
   * Both expire the notification; only the undo action runs the rollback.
   */
  private static void notifyDisabled(@Nls @NotNull String what, @NotNull Runnable rollback) {
    NotificationAction keepDisabledAction = new NotificationAction(ClangdBundle.message("language.cpp.clangd.disable.keep")) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        notification.expire();
      }
    };
    NotificationAction rollbackAction = new NotificationAction(ClangdBundle.message("language.cpp.clangd.disable.rollback")) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        notification.expire();
        rollback.run();
      }
    };
    // It is posted without a project, unlike the other notifications in this class.
    Notification notification = new Notification("System Messages",
                                                 ClangdBundle.message("language.cpp.clangd.disable.title", what),
                                                 ClangdBundle.message("language.cpp.clangd.disable.message", what),
                                                 NotificationType.INFORMATION);
    notification.addAction(keepDisabledAction);
    notification.addAction(rollbackAction);
    Notifications.Bus.notify(notification);
  }

  /** @return uris whose number of tracked failures has just reached {@link #FAILURES_THRESHOLD} */
  @NotNull
  private List<String> updatedCrashTracker(@NotNull List<PendingParse> pendingParses, @NotNull List<PendingRequest> pendingRequests) {
    // Returns a new set, so adding request uris to it below does not affect anything else.
    Set<String> filesCausedCrash = getCandidatesCausedCrash(pendingParses, pendingRequests);

    // Candidates can only be empty when there are no pending parses and no dangerous request with
    // a uri, which is what the assertion checks.
    if (filesCausedCrash.isEmpty()) {
      assert pendingParses.isEmpty() : "Why there are no affected files, if there are pending parses?";
      // Fall back to the uris of all pending requests
      for (PendingRequest pendingRequest : pendingRequests) {
        // Requests that carry no file, such as the memory statistics dump and command-line
        // parsing, cannot be counted against a file.
        if (pendingRequest.uri != null) {
          filesCausedCrash.add(pendingRequest.uri);
        }
      }
    }

    List<String> newBannedFiles = new ArrayList<>();
    // Locked because getting the count and putting the new value back is not atomic on the cache.
    synchronized (myTrackedFailures) {
      for (String uri : filesCausedCrash) {
        Integer numOfFailures = myTrackedFailures.getIfPresent(uri);
        // A uri absent from the cache, never seen or already expired, starts again at 1.
        numOfFailures = numOfFailures != null ? numOfFailures + 1 : 1;
        myTrackedFailures.put(uri, numOfFailures);
        // Uses equality so a file is reported as newly banned only once, when it crosses the
        // threshold; later failures raise the count without repeating the notification.
        if (numOfFailures == FAILURES_THRESHOLD) {
          newBannedFiles.add(uri);
        }
      }
    }

    return newBannedFiles;
  }

  public void onServerStop() {
    // Unlike a failure, a normal stop drops everything tracked without counting or reporting it,
    // and still releases the waiting futures.
    myPendingInteractions.clear();
  }

  /**
   * Starts a separate clangd for the candidate files, asks it for their preprocessed content and
   * compile setup, and logs an error with those attachments. Any failure along the way falls back
   * to the plain report.
   */
  private void doAdvancedCrashReport(@NotNull Set<String> filesCausedCrash, @NotNull List<PendingParse> pendingParses, @NotNull List<PendingRequest> pendingRequests) {
    assert !filesCausedCrash.isEmpty() : "Why generating advanced report if there are no candidates to preprocess?";
    // The message text is built now, from the same snapshot used for the attachments.
    String advancedCrashMessage = ClangCrashHandler.getCrashMessage(ClangdBundle.message("language.cpp.clangd.crash.message"), pendingParses, pendingRequests);

    // The crash service is given URLs, while the tracker stores uris, so each candidate is
    // converted back first.
    List<String> urls = ContainerUtil.map(filesCausedCrash, uri -> myContext.getUrlConverter().fromUriToUrl(uri));
    // The lambda returns false when there is nothing worth attaching, and that leads to the plain
    // report below.
    boolean success = withCrashLanguageService(urls, (crashService) -> {
      long startTime = System.nanoTime();
      // Try to get preprocessed version of crashed file, including flags
      CompletableFuture<ClangCrashReport> reportFuture = crashService.generateCrashReport(urls);
      // Returns null when the wait ends without a report, which also leads to the fallback.
      ClangCrashReport report = ClangUtils.waitCancelAware(reportFuture, "crash report");
      if (report == null) {
        return false;
      }

      long reportTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
      LOG.warn("Making crash report took " + reportTime + "ms");

      List<Attachment> attachments = new ArrayList<>();
      StringBuilder compilationInfoBuilder = new StringBuilder();
      for (ClangCrashReport.CrashedFile crashedFile : report.getCrashedFiles()) {
        if (compilationInfoBuilder.length() > 0) {
          compilationInfoBuilder.append("\n\n\n");
        }

        // A new helper is made for each file; content that failed to preprocess is replaced by a
        // placeholder text instead of being left out.
        Obfuscator obfuscator = myContext.createObfuscator();
        String content = (crashedFile.content != null) ? obfuscator.obfuscate(crashedFile.content) : "<failed to preprocess>";
        String targetPath = obfuscator.obfuscatePath(myContext.getUrlConverter().fromUri(crashedFile.url));
        List<String> commandLine = obfuscator.obfuscateCommandLine(crashedFile.commandLine);

        compilationInfoBuilder.append("Target file: ").append(targetPath).append("\n");
        compilationInfoBuilder.append("Compilation command: ").append(StringUtil.join(commandLine, " ")).append("\n");
        compilationInfoBuilder.append("Clang-tidy config: ").append(crashedFile.clangTidyConfig).append("\n");
        compilationInfoBuilder.append("CLion clang-tidy config: ").append(crashedFile.clionClangTidyConfig).append("\n");
        compilationInfoBuilder.append("Namehints: ").append(crashedFile.namehintsEnabled).append("\n");
        compilationInfoBuilder.append("DFA Input: ").append(crashedFile.dfaInputEnabled).append("\n");
        compilationInfoBuilder.append("UnusedIncludesInspection: ").append(crashedFile.unusedIncludesMode).append("\n");
        compilationInfoBuilder.append("PP Diagnostics: ").append(crashedFile.diags).append("\n");

        // The attachment is named after the processed path's file name, so two files with the same
        // name give attachments with the same name.
        attachments.add(new Attachment("preprocessed-" + PathUtilRt.getFileName(targetPath), content));
      }

      // An empty crashed-file list means there is nothing to attach, so the plain report is used
      // instead.
      if (attachments.isEmpty()) {
        return false;
      }

      // Placed at index 0 so that the combined compilation info comes before the per-file
      // preprocessed sources.
      attachments.add(0, new Attachment("compilation-info.txt", compilationInfoBuilder.toString()));
      // Logged as an error so that the attachments travel with the report.
      LOG.error(advancedCrashMessage, attachments.toArray(Attachment.EMPTY_ARRAY));
      return true;
    });
    // Also reached when the crash service threw, since withCrashLanguageService returns false
    // then.
    if (!success) {
      doSimpleCrashReport(pendingParses, pendingRequests);
    }
  }

  /**
   * Builds a temporary daemon context named "crash", copies into it the state of the crashed files
   * and the content of every unsaved file, starts a clangd service on it, runs the callback, and
   * always shuts the service or context down. Exceptions are turned into false.
   */
  private boolean withCrashLanguageService(@NotNull List<String> urls, @NotNull ThrowableFunction<ClangLanguageService, Boolean, Exception> crashServiceConsumer) {
    // A set gives constant-time lookups for each registered URL in the loop below.
    Set<String> crashedUrls = new HashSet<>(urls);

    ClangDaemonContextImpl crashContext = null;
    ClangLanguageService service = null;
    try {
      // A separate context keeps the reproduction off the live server's workspace.
      crashContext = new ClangDaemonContextImpl.Builder("crash", myContext.getProject()).create();

      ClangRemoteWorkspace crashRemoteWorkspace = crashContext.getRemoteWorkspace();
      List<String> allRegisteredUrls = myContext.getRemoteWorkspace().getRegisteredUrls();
      // Every registered URL is visited, not just the crashed ones, because unsaved files may be
      // included by the crashed ones.
      myContext.getRemoteWorkspace().modify(allRegisteredUrls, (mapOfFiles) -> {
        mapOfFiles.forEach((url, rf) -> {
          if (crashedUrls.contains(url)) {
            crashRemoteWorkspace.modify(url, crf -> {
              // Version 0 starts the copy afresh in the new workspace, whatever version the file
              // had on the live server.
              crf.put(RemoteWorkspaceFile.VERSION, 0);
              crf.put(RemoteWorkspaceFile.IS_OPENED, rf.isOpened());
              crf.put(RemoteWorkspaceFile.REMOTE_RECOVERED_COMPILATION_COMMAND, rf.getReparseParams());
              crf.put(RemoteWorkspaceFile.IS_SAVED, rf.isSaved());
              crf.put(RemoteWorkspaceFile.CONTENT, rf.getContent());
            });
          }
          else if (!rf.isSaved()) {
            // restore unsaved files' content for all, to handle include directives
            crashRemoteWorkspace.modify(url, crf -> {
              crf.put(RemoteWorkspaceFile.VERSION, 0);
              crf.put(RemoteWorkspaceFile.IS_SAVED, false);
              crf.put(RemoteWorkspaceFile.CONTENT, rf.getContent());
            });
          }
        });
      });

      // The service is created only after the workspace copy is complete, so it starts with all
      // files already in place.
      service = ClangdLanguageService.create(crashContext);
      boolean success = crashServiceConsumer.apply(service);
      return success;
    }
    catch (Throwable thr) {
      // ControlFlowException is used for control flow such as cancellation, so it is swallowed
      // without an error log; either way the result is false.
      if (!(thr instanceof ControlFlowException)) {
        LOG.error(thr);
      }
      return false;
    }
    finally {
      // Once a service exists it is stopped rather than the context disposed directly; the context
      // is disposed only when creating the service failed.
      if (service != null) {
        stopService(service);
      }
      else if (crashContext != null) {
        Disposer.dispose(crashContext);
      }
    }
  }

  /**
   * Asks the service to stop and waits up to 450 ms for its exit code; if it has not exited by
   * then the kill action is run. Interrupts and failures are only logged, and no kill follows
   * them.
   */
  private static void stopService(@NotNull ClangLanguageService service) {
    ClangStopData stopData = service.stop();
    try {
      stopData.exitCode.get(450, TimeUnit.MILLISECONDS);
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
   * Logs the text summary as an error in internal mode, so it surfaces as a reported error there,
   * and only as a warning for everyone else.
   */
  private static void doSimpleCrashReport(@NotNull List<PendingParse> pendingParses, @NotNull List<PendingRequest> pendingRequests) {
    String crashMessage = ClangCrashHandler.getCrashMessage("clangd seems to crash.", pendingParses, pendingRequests);
    if (ApplicationManager.getApplication().isInternal()) {
      LOG.error(crashMessage);
    }
    else {
      LOG.warn(crashMessage);
    }
  }

  /**
   * Builds a title line followed by an optional section of pending parses and an optional section
   * of requests, one entry per line. For example, with no parses and one request the result is the
   * title, a newline, then the requests section.
   */
  private static String getCrashMessage(@NotNull String title,
                                        @NotNull List<PendingParse> pendingParses,
                                        @NotNull List<PendingRequest> pendingRequests) {
    String pendingParsesText = !pendingParses.isEmpty()
                               ? ClangdBundle.message("language.cpp.clangd.crash.parses.message", pendingParses.stream().map(r -> r.displayText()).collect(Collectors.joining("\n"))) + "\n"
                               : "";
    String pendingRequestsText = !pendingRequests.isEmpty()
                                 ? ClangdBundle.message("language.cpp.clangd.crash.requests.message", pendingRequests.stream().map(r -> r.displayText()).collect(Collectors.joining("\n")))
                                 : "";
    return title + "\n" + pendingParsesText + pendingRequestsText;
  }

  /**
   * Candidates are the uris of all earliest pending parses plus the uris of dangerous requests, so
   * a set with duplicates removed.
   */
  @NotNull
  private static Set<String> getCandidatesCausedCrash(@NotNull List<PendingParse> pendingParses, @NotNull List<PendingRequest> pendingRequests) {
    // Candidates are files with pending parses and files of pending dangerous requests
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

  /**
   * Returns a wrapper that marks reparse stages as arrived when the server publishes their
   * results, then passes every call on unchanged.
   */
  @NotNull
  public ClangClient spyOn(@NotNull ClangClient client) {
    return new ClangClientSpy(client);
  }

  /**
   * Returns a wrapper that records each reparse and tracked request in the shared store before
   * forwarding it to the real server.
   */
  @NotNull
  public ClangServer spyOn(@NotNull ClangServer server) {
    return new ClangServerSpy(server);
  }

  @NonNls
  @NotNull
  public String printStats(@NonNls @NotNull String linePrefix) {
    // Only reports the store's counters; it changes nothing.
    return myPendingInteractions.printStats(linePrefix);
  }

  /**
   * Forwards every call to the wrapped server. Methods overridden here first take a cookie and
   * record the interaction, so anything still pending after a crash can be blamed.
   */
  private class ClangServerSpy extends ClangServerAdapter {
    @NotNull private final ClangCrashHandler.ClangServerSpy.TextDocumentServiceSpy myTextDocumentService;

    ClangServerSpy(@NotNull ClangServer delegate) {
      super(delegate);
      myTextDocumentService = new TextDocumentServiceSpy(delegate.getTextDocumentService());
    }

    @Override
    public void clionReparse(final ClionReparseTextDocumentParams params) {
      // Recorded before it is sent, so a crash while the server handles this reparse still finds
      // it pending.
      myPendingInteractions.addPendingParse(myCookieGenerator.incrementAndGet(), params);
      super.clionReparse(params);
    }

    @Override
    public void clionCancelParse(ClionCancelParseParams params) {
      assert (params != null);
      String uri = params.getUri();
      int version = params.getVersion();
      // A cancelled parse will produce no more results, so it is dropped from the store before the
      // cancel is sent.
      myPendingInteractions.removePendingParse(uri, version);
      super.clionCancelParse(params);
    }

    @NotNull
    @Override
    public CompletableFuture<List<? extends SymbolInformation>> clionDefinition(@NotNull TextDocumentPositionParams position) {
      // trackFuture hands back the same future the server returned and removes the record once it
      // completes in any way.
      return myPendingInteractions.trackFuture(super.clionDefinition(position),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(),
                                                                  RequestType.DEFINITION,
                                                                  position.getTextDocument().getUri()));
    }

    @NotNull
    @Override
    public CompletableFuture<String> clionDumpAST(@NotNull TextDocumentPositionParams position) {
      return myPendingInteractions.trackFuture(super.clionDumpAST(position),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(),
                                                                  RequestType.DUMP_AST,
                                                                  position.getTextDocument().getUri()));
    }

    @NotNull
    @Override
    public CompletableFuture<String> clionDumpTokens(@NotNull TextDocumentPositionParams position) {
      return myPendingInteractions.trackFuture(super.clionDumpTokens(position),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(),
                                                                  RequestType.DUMP_TOKENS,
                                                                  position.getTextDocument().getUri()));
    }

    @NotNull
    @Override
    public CompletableFuture<ClionMemoryUsageInfo> clionDebugDumpMemoryStat() {
      // Requests that concern no document record a null uri; they appear in reports but never
      // count against a file.
      return myPendingInteractions.trackFuture(super.clionDebugDumpMemoryStat(),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.DUMP_MEMORY_STAT, null));
    }

    @NotNull
    @Override
    public CompletableFuture<String> clionClangFormatConfiguration(TextDocumentPositionParams document) {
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
    public CompletableFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> clionCompletion(final CompletionParams position) {
      // Completion uses a subclass that also keeps the cursor position, so reports show the exact
      // line and column.
      return myPendingInteractions.trackFuture(super.clionCompletion(position),
                                               new PendingCompletionRequest(myCookieGenerator.incrementAndGet(), position));
    }

    @NotNull
    @Override
    public CompletableFuture<List<ClangCommandLineArgument>> clionParseCommandLine(final ClangCommandLine commandLine) {
      return myPendingInteractions.trackFuture(super.clionParseCommandLine(commandLine),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.PARSE_COMMAND_LINE, null));
    }

    @NotNull
    @Override
    public CompletableFuture<CLionClangPreprocessResult> clionPreprocessFile(@NotNull ClionCompileCommandParams commandLine) {
      return myPendingInteractions.trackFuture(super.clionPreprocessFile(commandLine),
                                               new PendingRequest(myCookieGenerator.incrementAndGet(), RequestType.PREPROCESS, commandLine.getUri()));
    }

    @NotNull
    @Override
    public TextDocumentService getTextDocumentService() {
      // The document service is wrapped too, so formatting requests made through it are tracked
      // like the requests above.
      return myTextDocumentService;
    }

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
   * Forwards every publish message to the wrapped client after marking the matching stage of the
   * pending parse, found by uri and version, as arrived.
   */
  private class ClangClientSpy extends ClangClientAdapter {
    ClangClientSpy(@NotNull ClangClient delegate) {
      super(delegate);
    }

    @Override
    public void clionPublishDiagnostics(@NotNull ClionPublishDiagnosticsParams diagnostics) {
      // A message for a version that is not tracked, because it was never recorded or was already
      // dropped, is just passed on.
      PendingParse pendingParse = myPendingInteractions.findPendingParse(diagnostics.getUri(), diagnostics.getVersion());
      if (pendingParse != null) {
        // Completing the last outstanding stage fires the parse's combined future, which removes
        // it from the store.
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
   * The list of banned uris is passed as a message argument and rendered inside the description.
   */
  private static final class BannedNotification extends Notification {
    private BannedNotification(@NotNull List<String> banned) {
      super("System Messages",
            ClangdBundle.message("language.cpp.clangd.blacklist.title"),
            ClangdBundle.message("language.cpp.clangd.blacklist.description", banned),
            NotificationType.INFORMATION);
    }
  }

  /**
   * Shared store of pending reparses, grouped by uri and version, and of pending request futures;
   * one lock guards all the maps and counters.
   */
  private static class PendingInteractions {
    /**
     * A per-file limit on pending versions; past it that file's versions are dropped.
     */
    private static final int MAX_PENDING_SIZE = 1024;

    @NotNull private final Object myLock;
    /**
     * Submaps are not removed when they become empty, so the number of keys grows to every file
     * ever reparsed until the store is cleared.
     */
    @NotNull private final Map<String, SortedMap<Integer, PendingParse>> myPendingParses;
    /**
     * Keyed by identity, so two futures that compare equal are still tracked as separate requests.
     */
    @NotNull private final IdentityHashMap<CompletableFuture<?>, PendingRequest> myPendingRequests;

    /**
     * These two maxima only feed printStats and are never reset, not even by clear.
     */
    private int myMaxPendingParsesNumber = 0;
    private int myMaxPendingRequestsNumber = 0;
    /**
     * The total of pending parses over all files, kept in step with the maps so that empty does
     * not have to walk them.
     */
    private int myPendingParsesNumber = 0;

    PendingInteractions() {
      myLock = new Object();
      myPendingParses = new HashMap<>();
      myPendingRequests = new IdentityHashMap<>();
    }

    /**
     * Records a reparse under its uri and version and updates the counters. The new PendingParse
     * may remove itself at once, through the same reentrant lock, if none of its results were
     * requested.
     */
    void addPendingParse(int cookie, @NotNull ClionReparseTextDocumentParams params) {
      String uri = params.getTextDocument().getUri();
      int version = params.getTextDocument().getVersion();
      synchronized (myLock) {
        SortedMap<Integer, PendingParse> subMap = myPendingParses.computeIfAbsent(uri, u -> new TreeMap<>());
        // Checked before the new parse is added, so a file is cleared when it already holds 1025
        // versions.
        if (subMap.size() > MAX_PENDING_SIZE) {
          // If some parses are never answered, the map of pending parses would grow without limit,
          // so it is cleared here. The earliest pending parse is logged as the most interesting one.
          LOG.warn("Blacklist: too many pending parses to track, clearing now.\nThe first request: " +
                   subMap.values().iterator().next().displayText());
          subMap.clear();
          // Clearing one file changes the total by an amount not known here, so the total is
          // counted again over all files.
          myPendingParsesNumber =
            myPendingParses.values().stream().map((versions) -> versions.size()).reduce(0, Integer::sum);
        }
        PendingParse parse = new PendingParse(cookie, this, params);
        // A parse whose stages are all done already, because none was requested, is not tracked.
        // Replacing an existing version does not change the count.
        if (parse.getWhomToBlame() != null && subMap.put(version, parse) == null) {
          myPendingParsesNumber++;
        }

        // Measures the largest number of versions seen for one file, not the total.
        myMaxPendingParsesNumber = Math.max(myMaxPendingParsesNumber, subMap.size());
      }
    }

    void removePendingParse(@NotNull String uri, int version) {
      synchronized (myLock) {
        Map<Integer, PendingParse> subMap = myPendingParses.get(uri);
        // The count drops only when an entry was really there, so removing the same version twice
        // is harmless.
        if (subMap != null && subMap.remove(version) != null) {
          myPendingParsesNumber--;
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

    boolean empty() {
      synchronized (myLock) {
        // A negative total would mean more removals than adds were counted.
        assert(myPendingParsesNumber >= 0) : "Pending parses number < 0?";
        return myPendingRequests.isEmpty() && myPendingParsesNumber == 0;
      }
    }

    /**
     * Hands the live maps to the consumer under the lock and then empties them, so the consumer
     * sees one consistent snapshot. The consumer must not keep the maps, since they are cleared
     * right after it returns.
     */
    void runAndClear(@NotNull BiConsumer<Map<String, SortedMap<Integer, PendingParse>>, Map<CompletableFuture<?>, PendingRequest>> consumer) {
      List<CompletableFuture<?>> pendingFutures;
      synchronized (myLock) {
        // The futures are copied first because the map is cleared before they are completed.
        pendingFutures = new ArrayList<>(myPendingRequests.keySet());
        consumer.accept(myPendingParses, myPendingRequests);
        myPendingParses.clear();
        myPendingRequests.clear();
        myPendingParsesNumber = 0;
      }

      // Completed with null outside the lock, which releases anyone still waiting on them; their
      // removal callbacks then find nothing left to remove.
      for (CompletableFuture<?> future: pendingFutures) {
        future.complete(null);
      }
    }

    /**
     * Same clearing as runAndClear, but nobody looks at what was pending.
     */
    void clear() {
      List<CompletableFuture<?>> pendingFutures;
      synchronized (myLock) {
        pendingFutures = new ArrayList<>(myPendingRequests.keySet());
        myPendingParses.clear();
        myPendingRequests.clear();
        myPendingParsesNumber = 0;
      }

      for (CompletableFuture<?> future: pendingFutures) {
        future.complete(null);
      }
    }

    <T> CompletableFuture<T> trackFuture(@NotNull CompletableFuture<T> response, @NotNull PendingRequest request) {
      boolean warnThresholdExceeded = false;
      synchronized (myLock) {
        // Once 4096 requests are tracked, the whole map is emptied before the new one is added,
        // leaving a size of 1. The dropped futures are not completed here.
        if (myPendingRequests.size() >= PENDING_FUTURES_THRESHOLD) {
          // Too many requests are tracked, drop them to avoid a leak.
          warnThresholdExceeded = true;
          myPendingRequests.clear();
        }
        // Stored before the completion callback is attached; a future that is already done then
        // runs the callback at once and removes itself again.
        myPendingRequests.put(response, request);
        myMaxPendingRequestsNumber = Math.max(myMaxPendingRequestsNumber, myPendingRequests.size());
      }

      // Runs on success, on failure and when runAndClear or clear completes the future with null.
      response.whenComplete((res, ex) -> {
        synchronized (myLock) {
          myPendingRequests.remove(response);
        }
      });

      // The warning is written after the lock is released, so logging never holds up other
      // threads.
      if (warnThresholdExceeded) {
        LOG.warn("Exceeded amount of tracked requests (" + PENDING_FUTURES_THRESHOLD + "), clearing pending requests");
      }

      return response;
    }

    @NonNls
    @NotNull
    String printStats(@NonNls @NotNull String linePrefix) {
      String s;
      synchronized (myLock) {
        // Seen files counts every uri ever keyed, while pending files counts only uris with a
        // version still waiting.
        s = linePrefix + "seen files number = " + myPendingParses.size() + "\n" +
            linePrefix + "pending files number = " + myPendingParses.values()
              .stream()
              .filter((versions) -> !versions.isEmpty())
              .count() +
            "\n" +
            linePrefix + "max pending versions number = " + myMaxPendingParsesNumber + "\n" +
            linePrefix + "pending requests number = " + myPendingRequests.size() + "\n" +
            linePrefix + "max pending requests number = " + myMaxPendingRequestsNumber + "\n";
      }
      return s;
    }

  }

  /**
   * Pending objects are tracked by identity; ordering between them is given by the cookie.
   */
  private static class AbstractPending {
    /**
     * Cookies come from the handler's incrementAndGet, so later interactions have larger values,
     * shared across parses and requests.
     */
    public final int cookie;

    private AbstractPending(int cookie) {this.cookie = cookie;}

    /**
     * Strict comparison: an interaction is never before itself.
     */
    boolean before(@NotNull AbstractPending other) {
      return this.cookie < other.cookie;
    }
  }

  /**
   * One reparse of one document version, holding a future per result stage. Stages that were not
   * requested are completed at creation, and the store entry is removed once all six are done.
   */
  private static class PendingParse extends AbstractPending {
    @NotNull public final String uri;
    public final int version;

    /**
     * Each state completes with ARRIVED when the client spy sees the matching publish message, or
     * with NOT_REQUESTED at construction.
     */
    @NotNull public final CompletableFuture<ResultState> compilerDiagsState = new CompletableFuture<>();
    @NotNull public final CompletableFuture<ResultState> highlightingsState = new CompletableFuture<>();
    @NotNull public final CompletableFuture<ResultState> DFAInputState = new CompletableFuture<>();
    @NotNull public final CompletableFuture<ResultState> namehintsState = new CompletableFuture<>();
    @NotNull public final CompletableFuture<ResultState> CLionClangTidyState = new CompletableFuture<>();
    @NotNull public final CompletableFuture<ResultState> clangTidyState = new CompletableFuture<>();

    /**
     * The store is passed in so the combined completion below can remove this parse by uri and
     * version.
     */
    PendingParse(int cookie, @NotNull PendingInteractions parses, @NotNull ClionReparseTextDocumentParams params) {
      super(cookie);

      uri = params.getTextDocument().getUri();
      version = params.getTextDocument().getVersion();

      // Results that weren't requested will never arrive.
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

      // If every stage was already completed above, this callback runs at once, before the caller
      // has stored the parse.
      CompletableFuture.allOf(
        compilerDiagsState,
        highlightingsState,
        DFAInputState,
        namehintsState,
        CLionClangTidyState,
        clangTidyState
      ).whenComplete((res, ex) -> parses.removePendingParse(uri, version));
    }

    /**
     * Either value counts as done; only an incomplete future means the result is still awaited.
     */
    enum ResultState {
      ARRIVED,
      NOT_REQUESTED
    }

    /** Returns the first action whose result hasn't arrived yet, or null if all are done */
    @Nullable
    ActionType getWhomToBlame() {
      // Stages are checked in a fixed order and the first one not done is blamed. For example, if
      // diagnostics and highlightings are done but DFA input is not, the result is DFA_INPUT.
      ActionType guilty = ActionType.PARSING;
      if (compilerDiagsState.isDone()) {
        guilty = ActionType.HIGHLIGHTINGS;
        if (highlightingsState.isDone()) {
          guilty = ActionType.DFA_INPUT;
          if (DFAInputState.isDone()) {
            guilty = ActionType.NAMEHINTS;
            if (namehintsState.isDone()) {
              guilty = ActionType.CLION_CLANG_TIDY;
              if (CLionClangTidyState.isDone()) {
                guilty = ActionType.CLANG_TIDY;
                if (clangTidyState.isDone()) {
                  guilty = null;
                }
              }
            }
          }
        }
      }

      return guilty;
    }

    /**
     * Listed in the order getWhomToBlame checks them; nameKey is a message key for the
     * user-visible name, and canDisable says whether a crash hint may be shown.
     */
    enum ActionType {
      PARSING("clangd.crash.reason.parsing", false),
      HIGHLIGHTINGS("clangd.crash.reason.highlightings", false),
      DFA_INPUT("clangd.crash.reason.dfa", true),
      NAMEHINTS("clangd.crash.reason.namehints", true),
      CLION_CLANG_TIDY("clangd.crash.reason.clion.clang.tidy", true),
      CLANG_TIDY("clangd.crash.reason.clang.tidy", true);

      @NonNls @NotNull final String nameKey;
      final boolean canDisable;

      ActionType(@NotNull @NonNls String nameKey, boolean canDisable) {
        this.nameKey = nameKey;
        this.canDisable = canDisable;
      }
    }

    @NlsSafe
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

    @NlsSafe
    @NotNull
    String stateText(@NotNull CompletableFuture<ResultState> state) {
      // Gives WAITING, the completed state's name, or EXCEPTION? if reading the value failed.
      if (!state.isDone()) {
        return "WAITING";
      }
      else {
        try {
          String name = state.get().name();
          return name;
        }
        catch (Throwable e) {
          return "EXCEPTION?";
        }
      }
    }

    /**
     * Diagnostics and highlightings are awaited unless the reparse asked for no diagnostics at
     * all; each later stage also needs its own option switched on.
     */
    private static boolean waitForCompilerDiags(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics();
    }

    private static boolean waitForHighlightings(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics();
    }

    private static boolean waitForDFAInputState(@NotNull ClionReparseTextDocumentParams params) {
      // The DFA stage also needs DFA enabled in the request.
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics() &&
             params.getEnableDFA();
    }

    private static boolean waitForNamehintsState(@NotNull ClionReparseTextDocumentParams params) {
      // Name hints also need their options present and enabled.
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics()
             && params.getClangNamehintOptions() != null
             && params.getClangNamehintOptions().isEnableNamehints();
    }

    private static boolean waitForCLionClangTidyState(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics()
             && params.getClangTidyOptions() != null
             && params.getClangTidyOptions().getClionConfig() != null;
    }

    private static boolean waitForClangTidyState(@NotNull ClionReparseTextDocumentParams params) {
      return ClionWantDiagnostics.No.value != params.getWantDiagnostics()
             && params.getClangTidyOptions() != null
             && params.getClangTidyOptions().getConfig() != null;
    }
  }

  /**
   * The kind of each tracked request. The flag marks kinds whose unanswered request counts against
   * its file and stops a feature from being blamed.
   */
  private enum RequestType {
    /**
     * Completion is the only kind marked dangerous.
     */
    COMPLETION(true),
    DEFINITION(false),
    DUMP_AST(false),
    DUMP_TOKENS(false),
    PARSE_COMMAND_LINE(false),
    CLANGFORMAT_CONFIG(false),
    REQUEST_TIMINGS(false),
    PREPROCESS(false),
    RANGE_FORMAT(false),
    ON_TYPE_FORMAT(false),
    DUMP_MEMORY_STAT(false);

    final boolean myIsDangerous;

    RequestType(boolean isDangerous) {
      myIsDangerous = isDangerous;
    }

    boolean isDangerous() {
      return myIsDangerous;
    }
  }

  /**
   * One tracked server request, identified by its future in the store and ordered against other
   * requests by cookie.
   */
  private static class PendingRequest extends AbstractPending {
    @NotNull public final RequestType type;
    /**
     * Null for requests that concern no document.
     */
    @Nullable public final String uri;

    PendingRequest(int cookie, @NotNull RequestType type, @Nullable String uri) {
      super(cookie);

      this.type = type;
      this.uri = uri;
    }

    @NotNull
    String displayText() {
      // A null uri is printed as the text null.
      return uri + ", " + type.name();
    }

    @NonNls
    @Override
    public String toString() {
      return "PendingRequest{" +
             "type=" + type +
             ", uri='" + uri + '\'' +
             '}';
    }
  }

  /**
   * A completion request that also keeps its parameters so the report can show the cursor
   * position.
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
      return uri +
             ":" + myCompletionParams.getPosition().getLine() +
             ":" + myCompletionParams.getPosition().getCharacter() +
             ", " + type.name();
    }
  }

  /**
   * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
   */
  private static final long DONT_NOTIFY_CRASH_INTERVAL_MS = 5*60*1000L;
  /**
   * When each reason last caused a notification or a disabled feature. It is only used from the
   * single reporting thread, through investigateCrash.
   */
  @NotNull private final Map</*crash report*/PendingParse.ActionType, /*timestamp*/Long> myCrashReport2Timestamp = new HashMap<>();
  /**
   * Crashes blamed on each reason since its last notification; reset to 0 whenever the reason is
   * acted on.
   */
  @NotNull private final Map</*crash report*/PendingParse.ActionType, Integer> myCrashReason2Counter = new HashMap<>();
}
