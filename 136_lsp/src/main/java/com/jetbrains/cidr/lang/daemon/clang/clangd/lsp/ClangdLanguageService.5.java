package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.Consumer;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.EDT;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionModuleMappingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReloadIndexParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionServerDumpStateResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangAbstractRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDeleteNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangIndexPartFinishedNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromise;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOpenNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReloadGraphNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReloadIndexNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangSetCDBNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.PendingParseListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFile;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Function;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.Endpoint;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {

  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());

  /**
   * The map counts open requests for each requester id. It is created empty on first access for
   * each workspace file.
   */
  private static final WorkspaceFile.Key<Map<OpenRequestId, Integer>> OPEN_REQUESTS =
    new WorkspaceFile.Key<>("OpenRequests", HashMap::new);

  private static final Key<UsagesInfo> USAGES_MAP = new Key<>("UsagesMap");

  /**
   * This is debug bookkeeping: every live usage id maps to the stack captured when it was taken.
   */
  private static class UsagesInfo {
    @NotNull final Map<Integer, Exception> id2Stack = new HashMap<>(12);
    int nextID = 0;
  }

  @NotNull private final ClangDaemonContext myContext;
  @NotNull protected final Project myProject;
  @NotNull private final ClangLocalWorkspace myWorkspace;
  @NotNull private final ClangIdeFacade myIdeFacade;
  @NotNull
  protected final ClangdRequestsPlanner myRequestsPlanner;
  @NotNull
  private final Set<UserDataHolder> myDebugUsagesSet;


  @Override
  public void notifyDocumentMoved(@NotNull VirtualFile newFile, @NotNull String oldUrl, @NotNull String newUrl) {
    ThreadingAssertions.assertEventDispatchThread();

    assert newUrl.contentEquals(newFile.getUrl());
    // A move within the same URL needs no server traffic.
    if (oldUrl.contentEquals(newUrl)) return;

    final String oldMacrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, oldUrl);
    // All three files are locked together so that the open counts and versions stay consistent
    // while they are transferred.
    myWorkspace.modifyWithRead(Arrays.asList(oldUrl, newUrl, oldMacrosUrl), (mapOfFiles) -> {
      final LocalWorkspaceFile oldWf = mapOfFiles.get(oldUrl);
      final LocalWorkspaceFile oldMacrosWf = mapOfFiles.get(oldMacrosUrl);
      final LocalWorkspaceFile newWf = mapOfFiles.get(newUrl);

      ApplicationManager.getApplication().assertReadAccessAllowed();

      // A version above zero means the old URL was already known to the server. Only then do
      // delete notifications make sense for it.
      final boolean oldIsAcceptable = oldWf.getVersion() > 0;
      final boolean oldIsOpened = oldWf.isOpened();
      final boolean newIsAcceptable = isAcceptable(newFile);

      if (oldIsAcceptable && newIsAcceptable) {
        if (oldIsOpened) {
          // Open counts are merged into the new file's map rather than replacing it, so open
          // requests already recorded for the new URL are kept. For example, counts of 1 and 2 for
          // the same id become 3.
          final Map<OpenRequestId, Integer> newOpenRequests = newWf.getOrDefault(OPEN_REQUESTS);
          final Map<OpenRequestId, Integer> oldOpenRequests = oldWf.getOrDefault(OPEN_REQUESTS);
          oldOpenRequests.forEach((id, counter) -> newOpenRequests.merge(id, counter, Integer::sum));
          // The old map is emptied after the merge so the same editors are not counted under both
          // URLs.
          oldOpenRequests.clear();

          // While the old file is open, the server holds both the file and its macros companion,
          // so both are deleted before the new URL is opened.
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          oldWf.cancelPendingParses("File " + oldWf.getUrl() + " was deleted at the server");

          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldMacrosWf.getUrl(), oldMacrosWf.nextDelete()));

          myRequestsPlanner.send(ClangOpenNotification.create(myContext, newFile, newWf.nextOpen()));
        }
        else {
          // When the file is not open, only its content is resent under the new URL. No open
          // notification is sent.
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldWf.getUrl(), oldWf.nextDelete()));
          sendContent(newWf, newFile);
        }
      }
      else if (oldIsAcceptable) {
        final Map<OpenRequestId, Integer> oldEditors = oldWf.getOrDefault(OPEN_REQUESTS);
        oldEditors.clear();
        myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldWf.getUrl(), oldWf.nextDelete()));
        oldWf.cancelPendingParses("File " + oldWf.getUrl() + " was deleted at the server");

        // The macros file is deleted only when the file was open. Otherwise it is assumed never to
        // have been sent.
        if(oldIsOpened) {
          myRequestsPlanner.send(new ClangDeleteNotification(myContext, oldMacrosWf.getUrl(), oldMacrosWf.nextDelete()));
        }
      }
      else if (newIsAcceptable) {
        // The new URL only now became acceptable, so every editor that already shows the file is
        // replayed as an open.
        final List<OpenRequestId> openRequests = myIdeFacade.getOpenRequests(myProject, newFile);
        for (OpenRequestId openRequest : openRequests) {
          notifyDocumentOpened(newFile, openRequest);
        }
        // A closed but modified file still needs its unsaved content on the server.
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
    Application app = ApplicationManager.getApplication();
    // This blocks for each compilation command, so it must not hold the read lock or the EDT.
    // Tests are the exception and may run on the EDT.
    assert app.isUnitTestMode() && EDT.isCurrentThreadEdt() ||
           !app.isReadAccessAllowed() && !EDT.isCurrentThreadEdt() :
      "notifySetCDB() should be called either from background thread without read access, or from EDT in tests";

    List<ClionCompileCommandParams> commands = new ArrayList<>();
    List<String> macrosPaths = new ArrayList<>();
    List<String> macrosContents = new ArrayList<>();
    Cpp20ModulesContext cpp20ModulesContext = Cpp20ModulesContext.create(myContext);

    Integer userBatchSize = myContext.getProject().<Integer>getUserData(ClangDaemonContext.CDB_BATCH_SIZE);
    // When the project sets no batch size, 2048 commands are sent per notification.
    int batchSize = userBatchSize != null ? userBatchSize : 2048;
    int counter = 0;
    for (VirtualFile file : forFiles) {
      final ClangUrlConverter urlConv = myContext.getUrlConverter();
      String macrosPath = ClangRequestsHelper.getMacrosFilePath(myContext, file.getUrl()).getPath();
      ClangdCompilationCommand command;

      try {
        command = CidrConcurrentUtilsKt.waitCancelAware(
          myIdeFacade.getCompilationCommandAsync(urlConv, myProject, file, macrosPath, cpp20ModulesContext),
          "compilation command");
      } catch (ExecutionException ex) {
        // A failed command is logged and its file is left out of the CDB, and the remaining files
        // still proceed.
        ClangUtils.LOG.error(ex);
        command = null;
      }

      if ((command != null)) {
        // The batch is flushed before the new command is added, so the first command never
        // triggers a flush and each batch other than the last holds batchSize commands. For
        // example, with batchSize 2 and five commands, batches of 2, 2 and 1 are sent, and the
        // last one is flagged as final.
        if (counter++ % batchSize == 0 && !commands.isEmpty()) {
          // The lists are copied because they are cleared right after sending, and the
          // notification must not see them emptied.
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
    myRequestsPlanner.sendImmediately(new ClangSetCDBNotification(lastBatch));

  }

  @NotNull
  private TextDocumentIdentifier convertPathToDoc(@NotNull String path) {
    return new TextDocumentIdentifier(myContext.getUrlConverter().toUri(new File(path), false));
  }

  @Override
  public void notifyLoadIndex(@NotNull List<String> deletedPaths, @NotNull String symbolsDirPath) {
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

    // The future completes with false when the interaction is rejected or skipped, so callers
    // never hang waiting on it.
    CompletableFuture<Boolean> result = new CompletableFuture<>();
    ServerConnection connection = myRequestsPlanner.getServerAccessor().getServerConnection();

    // An already active connection completes the future immediately, without scheduling an
    // interaction.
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
    myRequestsPlanner.sendImmediately(
      ClangInteraction
        .newInteraction("DumpServerState")
        .action((ClangServer server) -> {
          // This blocks inside the interaction until the server answers. A null response is simply
          // not logged.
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
    // Usages are recorded only while this registry flag is on, so the dump would be empty without
    // it.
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
            // At most 20 frames are printed per usage to keep the dump readable.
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
    // The set is compared by identity and copied under the lock. This keeps the lock short and
    // avoids holding it while taking workspace or request locks below.
    Set<UserDataHolder> copyOfUsagesSet = Collections.newSetFromMap(new IdentityHashMap<UserDataHolder, Boolean>());
    synchronized (myDebugUsagesSet) {
      copyOfUsagesSet.addAll(myDebugUsagesSet);
    }
    for (UserDataHolder holder : copyOfUsagesSet) {
      if (holder instanceof ClangParseResponse) {
        ClangParseResponse response = (ClangParseResponse)holder;
        // The response is read inside the workspace modify lock so that its cancel and completion
        // state is consistent.
        myWorkspace.modify(response.getUrl(), wf -> {
          sb.append("Parse ").append(response.getVersion()).append(": ").append(isCanceled(response) ? "canceled" : "not canceled")
            .append(", ").append(response.isCancellable() ? "cancellable" : "not cancellable")
            .append(", ").append(ClangParseResponse.areAnswersCompleted(response) ? "completed" : "not completed").append(", ");
          usagesDumper.accept(sb, response);
        });
      }
      else if(holder instanceof ClangAbstractRequest<?, ?>) {
        ClangAbstractRequest<?, ?> request = (ClangAbstractRequest<?, ?>)holder;
        // The request is read under its own monitor, so its cancel and done flags are read
        // together.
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
    // Waiting is skipped when the service is inactive, since no tasks would complete.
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
   * For a file that is not open, this returns an already completed future holding null, and the
   * consumer is never called.
   */
  private <T> @NotNull CompletableFuture<T> ifOpened(
    @NotNull VirtualFile file,
    @NotNull Function<LocalWorkspaceFile, CompletableFuture<T>> consumer) {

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
    if (ClangDebugLevel.isWarnOrMore()) {
      // Later notifications for the same response are labelled duplicated in the log.
      final String duplicated = response.isFirstReparseNotification(parsePromise) ? "" : "duplicated ";
      LOG.warn("Scheduled " + duplicated + "reparse notification for file " + response.getUrl() + " of version " + response.getVersion());

      parsePromise.getInteraction().whenComplete((res, ex) -> {
        // A cancellation arrives as an exceptional completion, so it is checked first. This keeps
        // it from being logged as a failure with a stack trace.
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
}
