/*
 * Counts, per document URI, how often the clangd server failed while a reparse of that file was
 * still outstanding. When the registry flag is on, a file counts as banned after two such
 * failures, and each count expires five minutes after it was last written. The client and server
 * are wrapped in spies. The server spy records each reparse as pending, and the client spy clears
 * the pending entry once the expected diagnostics arrive. On server failure, every still-pending
 * URI has its count raised, the pending set is emptied, usage events are logged, and newly banned
 * files are announced. The server spy also tracks some request futures so that
 * completePendingFutures can complete them with null.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.internal.statistic.service.fus.collectors.FUCounterUsageLogger;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.ClangClient;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.ClangClientAdapter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishNamehintParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishTidyDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.jetbrains.annotations.NotNull;

public class ClangBlackList implements ClangServerListener {
  private static final Logger LOG = Logger.getInstance(ClangBlackList.class);

  /**
   * A URI is banned once its failure count reaches this value.
   */
  private static final int FAILURES_THRESHOLD = 2;
  /**
   * When this many futures are tracked, the whole tracking set is dropped before the next one is
   * added.
   */
  private static final int PENDING_FUTURES_THRESHOLD = 2048;

  @NotNull private final Project myProject;

  /**
   * Identity-based so that futures are matched by reference. The Boolean value is only a
   * placeholder, which makes the map act as a set.
   */
  @NotNull private final IdentityHashMap<CompletableFuture<?>, Boolean/*dummy*/> myPendingFutures = new IdentityHashMap<>();
  /**
   * Insertion-ordered. Because clionReparse removes and re-puts each URI, the most recently
   * reparsed files appear last in the crash log.
   */
  @NotNull private final Map<String, PendingReparse> myPendingRequests = new LinkedHashMap<>();
  /**
   * Each entry expires five minutes after its last write. Every new failure rewrites the entry,
   * which restarts that window.
   */
  @NotNull private final Cache<String, Integer> myTrackedFailures = CacheBuilder.newBuilder().
                                                                                expireAfterWrite(5, TimeUnit.MINUTES).
                                                                                build();

  public ClangBlackList(@NotNull Project project, @NotNull ClangFilesRegistry filesRegistry) {
    myProject = project;
    // The connection is tied to the project, so the subscription ends when the project is
    // disposed.
    project.getMessageBus().connect(project).subscribe(ClangServerListener.TOPIC, this);
  }


  /* PUBLIC METHODS */

  public boolean isBanned(@NotNull String uri) {
    // When the flag is off, nothing is reported as banned, even though onServerFailure keeps
    // counting.
    if (isBlacklistEnabled()) {
      Integer numOfFailures = myTrackedFailures.getIfPresent(uri);
      return numOfFailures != null && numOfFailures >= FAILURES_THRESHOLD;
    } else {
      return false;
    }
  }

  private static boolean isBlacklistEnabled() {
    return Registry.is("clion.clang.clangd.blacklist");
  }

  @Override
  public void onServerFailure() {
    List<String> newBannedFiles = new ArrayList<>();
    List<PendingReparse> pendingFiles;
    // Every URI still pending at crash time gets one more failure. The first failure stores 1, and
    // the second stores 2, which equals the threshold, so the URI is announced. A third failure
    // stores 3 and is not announced again.
    synchronized (myPendingRequests) {
      for (Map.Entry<String, PendingReparse> entry : myPendingRequests.entrySet()) {
        String uri = entry.getKey();

        Integer numOfFailures = myTrackedFailures.getIfPresent(uri);
        if (numOfFailures == null)
          numOfFailures = 1;
        else
          numOfFailures += 1;

        myTrackedFailures.put(uri, numOfFailures);
        if (numOfFailures == FAILURES_THRESHOLD) {
          newBannedFiles.add(uri);
        }
      }

      // The snapshot is taken and the map cleared inside the lock, so that logging and notifying
      // run without holding it.
      pendingFiles = new ArrayList<>(myPendingRequests.values());
      myPendingRequests.clear();
    }

    if (!pendingFiles.isEmpty()) {
      FUCounterUsageLogger.getInstance().logEvent("oc.clangd.crash", "total");
      // Extra crash events record whether any pending file was still waiting for clang-tidy or for
      // name hints.
      if (pendingFiles.stream().anyMatch((r) -> r.isWaitingForClangTidy())) {
        FUCounterUsageLogger.getInstance().logEvent("oc.clangd.crash", "tidy");
      }
      if (pendingFiles.stream().anyMatch((r) -> r.isWaitingForClangNamehints())) {
        FUCounterUsageLogger.getInstance().logEvent("oc.clangd.crash", "namehints");
      }

      // The error with the list of suspect files is logged only in internal mode.
      if (ApplicationManager.getApplication().isInternal()) {
        LOG.error("clangd seems to crash. Files that might cause failure:\n" +
                  pendingFiles.stream().map(r -> r.displayText()).collect(Collectors.joining("\n")));
      }
    }

    // Notifies only when the flag is on and the debug level is warn or higher.
    if (!newBannedFiles.isEmpty() && isBlacklistEnabled()) {
      if (ClangDebugLevel.isWarnOrMore()) {
        Notifications.Bus.notify(new BannedNotification(newBannedFiles), myProject);
      }
    }
  }

  public void completePendingFutures() {
    List<CompletableFuture<?>> pendingFutures;
    synchronized (myPendingFutures) {
      // Work on a copy, because completing a future runs the removal callback from trackFuture,
      // which would otherwise modify the map during iteration.
      pendingFutures = new ArrayList<>(myPendingFutures.keySet());
      myPendingFutures.clear();
    }
    for (CompletableFuture<?> future : pendingFutures) {
      // Has no effect on futures that are already completed. Waiting futures receive null.
      future.complete(null);
    }
  }

  @NotNull
  public ClangClient spyOn(@NotNull ClangClient client) {
    return new ClangClientSpy(client);
  }

  @NotNull
  public ClangServer spyOn(@NotNull ClangServer server) {
    return new ClangServerSpy(server);
  }


  /* INNER CLASSES */

  private class ClangServerSpy extends ClangServerAdapter {
    @NotNull private final TextDocumentServiceSpy myTextDocumentService;

    ClangServerSpy(@NotNull ClangServer delegate) {
      super(delegate);
      myTextDocumentService = new TextDocumentServiceSpy(delegate.getTextDocumentService());
    }

    @Override
    public void clionReparse(ClionReparseTextDocumentParams params) {
      synchronized (myPendingRequests) {
        String uri = params.getTextDocument().getUri();
        int version = params.getTextDocument().getVersion();

        // A newer reparse replaces the older entry with fresh flags. Removing first moves the URI
        // to the end of the insertion order.
        myPendingRequests.remove(uri);
        myPendingRequests.put(uri, new PendingReparse(
          uri,
          version,
          params.getClangTidyOptions() != null,
          params.getClangNamehintOptions() != null
        ));
      }
      super.clionReparse(params);
    }

    @Override
    public CompletableFuture<List<? extends SymbolInformation>> clionDefinition(TextDocumentPositionParams position) {
      // Only these definition, AST-dump and clang-format requests, plus rangeFormatting, are
      // tracked for completePendingFutures.
      return trackFuture(super.clionDefinition(position));
    }

    @Override
    public CompletableFuture<String> clionDumpAST(TextDocumentPositionParams position) {
      return trackFuture(super.clionDumpAST(position));
    }

    @Override
    public CompletableFuture<String> clionClangFormatConfiguration(TextDocumentPositionParams document) {
      return trackFuture(super.clionClangFormatConfiguration(document));
    }

    @Override
    public TextDocumentService getTextDocumentService() {
      return myTextDocumentService;
    }

    private class TextDocumentServiceSpy extends TextDocumentServiceAdapter {
      private TextDocumentServiceSpy(@NotNull TextDocumentService delegate) {
        super(delegate);
      }

      @Override
      public CompletableFuture<List<? extends TextEdit>> rangeFormatting(DocumentRangeFormattingParams params) {
        return trackFuture(super.rangeFormatting(params));
      }
    }

    private <T> CompletableFuture<T> trackFuture(@NotNull CompletableFuture<T> response) {
      boolean warnThresholdExceeded = false;
      synchronized (myPendingFutures) {
        // Reaching the cap stops tracking every earlier future without completing it, so
        // completePendingFutures will no longer reach them.
        if (myPendingFutures.size() >= PENDING_FUTURES_THRESHOLD) {
          warnThresholdExceeded = true;
          myPendingFutures.clear();
        }
        myPendingFutures.put(response, true);
      }
      // Runs on any completion, normal or exceptional, so finished futures stop being tracked.
      response.whenComplete((res, err) -> {
        synchronized (myPendingFutures) {
          myPendingFutures.remove(response);
        }
      });
      // The warning is logged after leaving the lock.
      if (warnThresholdExceeded) {
        LOG.warn("Exceeded amount of tracked requests (" + PENDING_FUTURES_THRESHOLD + "), clearing pending requests");
      }
      return response;
    }
  }

  private class ClangClientSpy extends ClangClientAdapter {
    ClangClientSpy(@NotNull ClangClient delegate) {
      super(delegate);
    }

    @Override
    public void clionPublishDiagnostics(@NotNull ClionPublishDiagnosticsParams diagnostics) {
      synchronized (myPendingRequests) {
        PendingReparse request = myPendingRequests.get(diagnostics.getUri());
        // Diagnostics for an older version than the pending reparse are ignored. For example, with
        // version 5 pending, version 4 is skipped, while 5 or 6 is accepted.
        if (request != null && request.version <= diagnostics.getVersion()) {
          request.setCompilerDiagsArrived(true);
          // Having just set the compiler flag, this check is false only when no tidy options were
          // sent, so only then does the compiler result end the entry. Name hints are not
          // considered here.
          if (!request.isWaitingForClangTidy()) {
            myPendingRequests.remove(diagnostics.getUri());
          }
        }
      }
      super.clionPublishDiagnostics(diagnostics);
    }

    @Override
    public void clionPublishOurTidyDiagnostics(@NotNull ClionPublishTidyDiagnosticsParams diagnostics) {
      synchronized (myPendingRequests) {
        PendingReparse request = myPendingRequests.get(diagnostics.getUri());
        if (request != null && request.version <= diagnostics.getVersion()) {
          // Records the arrival but keeps the entry, so it is still counted if the server fails
          // before clang-tidy results arrive.
          request.setClionTidyArrived(true);
        }
      }
      super.clionPublishOurTidyDiagnostics(diagnostics);
    }

    @Override
    public void clionPublishTidyDiagnostics(@NotNull ClionPublishTidyDiagnosticsParams diagnostics) {
      synchronized (myPendingRequests) {
        PendingReparse request = myPendingRequests.get(diagnostics.getUri());
        if (request != null && request.version <= diagnostics.getVersion()) {
          request.setClangTidyArrived(true);
          // Clang-tidy diagnostics for a current version always end the pending entry.
          myPendingRequests.remove(diagnostics.getUri());
        }
      }
      super.clionPublishTidyDiagnostics(diagnostics);
    }


    @Override
    public void clionPublishNamehints(@NotNull ClionPublishNamehintParams nameHints) {
      synchronized (myPendingRequests) {
        PendingReparse request = myPendingRequests.get(nameHints.getUri());
        if (request != null && request.version <= nameHints.getVersion()) {
          request.setClangNamehintArrived(true);
          // Name hints for a current version also end the pending entry, whatever other results
          // are still outstanding.
          myPendingRequests.remove(nameHints.getUri());
        }
      }
      super.clionPublishNamehints(nameHints);
    }
  }

  private static class BannedNotification extends Notification {
    private BannedNotification(@NotNull List<String> banned) {
      // The banned list is appended using List.toString, which gives a bracketed, comma-separated
      // list.
      super("System Messages", "Clang daemon black list",
            "The following files were banned because most likely one of them cause server crash.\n" + banned, NotificationType.INFORMATION);
    }
  }

  /**
   * State of one outstanding reparse. The wait flags come from whether the request carried tidy or
   * name-hint options, and the arrival flags are set by the client spy.
   */
  private static class PendingReparse {
    @NotNull
    public final String url;
    public final int version;
    public final boolean waitForClangTidy;
    public final boolean waitForClangNamehints;
    public boolean myCompilerDiagsArrived = false;
    public boolean myClionTidyArrived = false;
    public boolean myClangTidyArrived = false;
    public boolean myClangNamehintArrived = false;

    PendingReparse(@NotNull String url, int version, boolean waitForClangTidy, boolean waitForClangNamehints) {
      this.url = url;
      this.version = version;
      this.waitForClangTidy = waitForClangTidy;
      this.waitForClangNamehints = waitForClangNamehints;
    }

    public boolean isWaitingForClangTidy() {
      // True once compiler diagnostics have arrived for a request that asked for clang-tidy. It
      // does not check myClangTidyArrived, because that arrival removes the entry from the pending
      // map.
      return waitForClangTidy && myCompilerDiagsArrived;
    }

    /**
     * True while namehints have not yet arrived for a request that expects them.
     */
    public boolean isWaitingForClangNamehints() {
      return waitForClangNamehints && !myClangNamehintArrived;
    }

    public void setCompilerDiagsArrived(boolean compilerDiagsArrived) {
      myCompilerDiagsArrived = compilerDiagsArrived;
    }

    public void setClionTidyArrived(boolean clionTidyArrived) {
      myClionTidyArrived = clionTidyArrived;
    }

    public void setClangTidyArrived(boolean clangTidyArrived) {
      myClangTidyArrived = clangTidyArrived;
    }

    public void setClangNamehintArrived(boolean clangNamehintArrived) {
      myClangNamehintArrived = clangNamehintArrived;
    }

    /**
     * Used in the crash log to show which results each suspect file had already received.
     */
    public String displayText() {
      return url +
             ", compilerDiagsArrived=" + myCompilerDiagsArrived +
             ", clionTidyArrived=" + myClionTidyArrived +
             ", clangTidyArrived=" + myClangTidyArrived +
             ", clangNamehintArrived=" + myClangNamehintArrived;
    }
  }
}
