/*
 * Keeps a clangd language server in step with the IDE's editor documents and turns IDE queries
 * into LSP requests to it. Each open, change, close, save, move, reparse or cancel creates a new
 * file version in the shared files registry inside a registry block, and hands the matching
 * notification to the requests planner, which reaches the server through its accessor. Queries
 * such as go-to-definition, AST and token dumps and signature help first make sure the file is
 * open and currently reparsed, then send a request whose future the caller receives. A
 * heavy-request builder collects deferred work while a reparse is sent, and runs it only after the
 * registry block has returned. Where the code handles a skipped, rejected or failed request, the
 * caller gets null or an empty list instead of an exceptional future.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexQueryParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionModuleMappingParams;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCFileType;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangPreprocessedReport;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFileRemoteProperties;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCancelParseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangChangeNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCloseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDeleteNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDumpASTRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDumpTokensRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangFormatConfigurationRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangFormatRangeRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangGotoDefinitionRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangHeavyRequestBuilder;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOpenNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReparseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestType;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangSaveRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessor;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClionHoverInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangPreambleTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFileSharedData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Consumer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResult;
import com.jetbrains.cidr.lang.highlighting.ClangBracketMatchResult;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the language service on clangd. Every state change of a file goes through the
 * registry's modifier, so versions, shared data and the order of notifications stay tied together.
 * Server traffic goes through myRequestsPlanner, except for the startup request posted in create,
 * shutDownServer, getServerPid and remoteEndpoint, which use the accessor.
 */
public class ClangdLanguageService implements ClangLanguageService {
  /**
   * The signatures of the call at the offset (textDocument/signatureHelp); null when clangd gives
   * none or the request is dropped.
   */
  @NotNull
  public CompletableFuture<org.eclipse.lsp4j.SignatureHelp> signatureHelp(@NotNull VirtualFile file, int offset) {
    // A stale or failed parse is redone first. If the file is not open, not acceptable or cannot
    // be reparsed, the caller gets null and no request is sent.
    return withReparsedFile(file, (modifier, reparsedFile) -> {
      TextDocumentPositionParams position = toTextDocumentPositionParams(file, offset);
      // When the file has no document or the offset lies past its end, there is no position, so
      // nothing is sent.
      if (position == null) return CompletableFuture.completedFuture(null);
      // Completed only by the server's answer or by the skip callback. An error is dropped and
      // leaves help null, so this future never completes exceptionally.
      CompletableFuture<org.eclipse.lsp4j.SignatureHelp> result = new CompletableFuture<>();
      myRequestsPlanner.sendImmediately(ClangRequest.newRequest(ClangRequestType.Misc)
        .action(server -> server.getTextDocumentService()
          .signatureHelp(new org.eclipse.lsp4j.SignatureHelpParams(position.getTextDocument(), position.getPosition()))
          .whenComplete((help, error) -> result.complete(help)))
        .onSkipped(() -> result.complete(null))
        .create());
      return result;
    });
  }

  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());

  /**
   * Per-file set of editor open-request ids, kept in the file's shared data. The close
   * notification is sent only when this set becomes empty. The factory builds a HashMap-backed
   * set, so adding the same id twice counts it once.
   */
  private static final ClangFileSharedData.Key<Set<OpenRequestId>> OPEN_REQUESTS =
    new ClangFileSharedData.Key<>("OpenRequests", false, () -> Collections.newSetFromMap(new HashMap<>()));

  /**
   * Supplies the registry, IDE facade, URL converter, telemetry and remote workspace used below.
   * It is also the Disposable returned by getAssociatedDisposable and disposed in stop.
   */
  @NotNull
  private final ClangDaemonContext myContext;
  @NotNull
  protected final Project myProject;
  @NotNull
  private final ClangFilesRegistry myFilesRegistry;
  @NotNull
  private final ClangIdeFacade myIdeFacade;
  @NotNull
  protected final ClangdRequestsPlanner myRequestsPlanner;
  /**
   * Go-to-definition answers, keyed by the exact ClangFile object and the offset. Guava evicts
   * entries beyond 4096. The stored value is the pending future, so callers with the same key
   * share an answer still in flight.
   */
  @NotNull
  private final Cache<GotoDefinitionKey, CompletableFuture<List<ClangSym>>> myGotoDefinitionCache = CacheBuilder.newBuilder().maximumSize(4096).build();

  /**
   * clangd has no such request: the directives are matched in the file's text.
   */
  @Override
  public void matchPP(@NotNull VirtualFile file, int offset, @NotNull Consumer<? super ClangResult<List<Range>>> callback) {
    // The callback runs at once on the calling thread with a result that is already completed. A
    // file without text gives a null value inside the result, not a missing result.
    String text = myIdeFacade.getText(file);
    callback.accept(new ClangResult<>(CompletableFuture.completedFuture(text != null ? ClangTextMatcher.matchPP(text, offset) : null)));
  }

  /**
   * clangd has no such request: the brackets are matched in the file's text.
   */
  @Override
  public void matchAngleBracket(@NotNull VirtualFile file, int offset,
                                @NotNull Consumer<? super ClangResult<ClangBracketMatchResult>> callback) {
    // Same pattern as matchPP: synchronous callback, and null when the file has no text.
    String text = myIdeFacade.getText(file);
    ClangBracketMatchResult result = text != null ? new ClangBracketMatchResult(ClangTextMatcher.matchAngleBracket(text, offset)) : null;
    callback.accept(new ClangResult<>(CompletableFuture.completedFuture(result)));
  }

  /**
   * Builds the accessor from the context's provider. When the context asks for an early start, a
   * request with an empty action is posted to the accessor before the service is built; the
   * protected constructor never posts it.
   */
  @NotNull
  public static ClangdLanguageService create(@NotNull ClangDaemonContext context) {
    final ClangServerAccessor accessor = context.getServerAccessorProvider().createServerAccessor(context);
    if (context.shouldStartServerImmediately()) {
      accessor.post(ClangRequest.createSimple(ClangRequestType.Misc, server -> {}, true));
    }
    return new ClangdLanguageService(context, accessor);
  }

  private final ClangServerAccessor myServerAccessor;

  @Override
  public int getServerPid() {
    return myServerAccessor.getServerPid();
  }

  /**
   * The planner wraps the same accessor kept in myServerAccessor. It is also given the remote
   * workspace whose unsaved flags the change and save handlers update.
   */
  private ClangdLanguageService(@NotNull ClangDaemonContext context, @NotNull ClangServerAccessor serverAccessor) {
    myContext = context;
    myProject = context.getProject();
    myFilesRegistry = context.getFilesRegistry();
    myIdeFacade = context.getIdeFacade();
    myServerAccessor = serverAccessor;
    myRequestsPlanner = new ClangdRequestsPlanner(serverAccessor);
    myRequestsPlanner.setRemoteWorkspace(context.getRemoteWorkspace());
  }

  /**
   * For services built on this one (the indexer): the server accessor comes from the context.
   */
  protected ClangdLanguageService(@NotNull ClangDaemonContext context) {
    this(context, context.getServerAccessorProvider().createServerAccessor(context));
  }

  @Override
  public boolean isActive() {
    // The service stays active until the context reports it is stopped; waitUntilTasksFinished
    // checks this before waiting.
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
    return myContext.getMemoryUsageWatchDog();
  }

  @Override
  @NotNull
  public CompletableFuture<List<ClangSym>> gotoDefinition(@NotNull VirtualFile file, int offset) {
    // Reuses the last parse when it is still current and otherwise starts a reparse. The answer
    // may come from the go-to-definition cache.
    return withReparsedFile(file, (modifier, reparsedFile) -> sendGotoDefinition(reparsedFile, file, offset));
  }

  @Override
  @NotNull
  public CompletableFuture<String> dumpAST(@NotNull VirtualFile file, int offset) {
    return withReparsedFile(file, (modifier, reparsedFile) -> sendDumpAST(reparsedFile, file, offset));
  }

  @Override
  @NotNull
  public CompletableFuture<String> dumpTokens(@NotNull VirtualFile file, int offset) {
    return withReparsedFile(file, (modifier, reparsedFile) -> sendDumpTokens(reparsedFile, file, offset));
  }

  @Override
  @NotNull
  public CompletableFuture<String> requestClangFormatConfiguration(@NotNull VirtualFile file) {
    // Needs the file to be open but not reparsed. A closed or unacceptable file gives a null
    // value.
    return withOpenedFile(file, (modifier, openedFile) -> sendRequestClangFormatConfiguration(file));
  }

  @Override
  @NotNull
  public CompletableFuture<List<ClangLineColReplace>> formatRange(@NotNull VirtualFile file,
                                                                  @NotNull TextRange range,
                                                                  @Nullable String style) {
    // Formatting sends the document text with the request, so no open or reparse check is made
    // here.
    return myFilesRegistry.applyWithRead(modifier -> sendFormatRangeRequest(file, range, style));
  }

  @Override
  @Nullable
  public ClangFile getLastClangFile(@NotNull VirtualFile file) {
    // Returns any last version of the url, whether opened or not.
    return myFilesRegistry.getFile(file.getUrl());
  }

  @Override
  @Nullable
  public ClangFile getParsedClangFile(@NotNull VirtualFile file) {
    // Equivalent to allowing a reparse without cancelling a running parse.
    return getParsedClangFile(file, true, false);
  }

  @Override
  @Nullable
  public ClangFile getParsedClangFile(@NotNull VirtualFile file, boolean allowReparse, boolean cancelPrevious) {
    // With reparse allowed, a stale file starts a reparse, and its deferred work runs in finally,
    // after the registry block returns, even if that block threw. Without it, only a current parse
    // is returned, and null otherwise.
    if (allowReparse) {
      final ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
      try {
        return myFilesRegistry.applyWithRead(modifier -> getReparsed(file, cancelPrevious, deferrer));
      }
      finally {
        deferrer.runDeferred();
      }
    }
    else {
      return myFilesRegistry.applyWithRead(modifier -> getReparsed(file, false, null));
    }
  }

  /**
   * Asks clangd to preprocess each file with the compilation command of its last reparse; a file
   * that was not reparsed yet has no command and is left out of the report.
   */
  @Override
  @NotNull
  public CompletableFuture<ClangPreprocessedReport> generatePreprocessedReport(@NotNull List<String> urls) {
    // Holds one future per url that has a command, in the order of urls. An empty list completes
    // at once with an empty report.
    List<CompletableFuture<ClangPreprocessedReport.PreprocessedFile>> futures = new java.util.ArrayList<>();
    for (String url : urls) {
      // This command is stored in the file's shared data by an earlier reparse.
      ClionReparseTextDocumentParams cc = getRemoteProperty(url, ClangFileRemoteProperties.REMOTE_COMPILATION_COMMAND);
      if (cc == null || cc.getCompilationCommand() == null) {
        LOG.warn("Failed to get compilation command for previously parsed file " + url);
        continue;
      }
      String macros = StringUtil.notNullize(getRemoteProperty(url, ClangFileRemoteProperties.REMOTE_MACRO_DEFINITIONS));
      ClangFile lastFile = myFilesRegistry.getFile(url);
      // Round trip through a URI that turns the VFS url into the converter's path form.
      String path = myContext.getUrlConverter().fromUri(myContext.getUrlConverter().toUri(url));
      CompletableFuture<ClangPreprocessedReport.PreprocessedFile> future = new CompletableFuture<>();
      futures.add(future);
      // A reply and a failure both complete the future with a report entry; a skipped request
      // completes it with null.
      myRequestsPlanner.sendImmediately(ClangRequest.newRequest(ClangRequestType.Misc)
        .action(server -> server.clionPreprocessFile(cc.getCompilationCommand()).whenComplete(
          (result, error) -> future.complete(createPreprocessedFile(path, cc, macros, lastFile, result, error))))
        .onSkipped(() -> future.complete(null))
        .create());
    }
    // The report waits for every file. mapNotNull drops the null entries left by skipped requests,
    // and join cannot block here because allOf has already completed.
    return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
      .thenApply(unused -> new ClangPreprocessedReport(ContainerUtil.mapNotNull(futures, CompletableFuture::join)));
  }

  @Nullable
  private <T> T getRemoteProperty(@NotNull String url, @NotNull ClangFileRemoteProperties.Property<T> property) {
    // Read inside a registry block. The result is null when the url has no shared data, and
    // otherwise whatever that data holds for the property.
    return myFilesRegistry.apply(modifier -> {
      ClangFileSharedData data = modifier.getSharedData(url);
      return data != null ? data.get(property) : null;
    });
  }

  /**
   * The report of one file: the preprocessed text, or the error text when clangd failed; the
   * diagnostics of the last parse when it completed.
   */
  @NotNull
  private static ClangPreprocessedReport.PreprocessedFile createPreprocessedFile(@NotNull String path,
                                                                               @NotNull ClionReparseTextDocumentParams cc,
                                                                               @NotNull String macros,
                                                                               @Nullable ClangFile lastFile,
                                                                               @Nullable CLionClangPreprocessResult result,
                                                                               @Nullable Throwable error) {
    // Diagnostics are included only if the last version's diagnostics future finished normally
    // with a non-null supplier whose list is non-null, so the join here never blocks.
    String lastDiagnostics = null;
    CompletableFuture<java.util.function.Supplier<List<ClangDiagnostic>>> diagnostics = lastFile != null ? lastFile.getDiagnostics() : null;
    if (diagnostics != null && diagnostics.isDone() && !diagnostics.isCompletedExceptionally() && diagnostics.join() != null) {
      List<ClangDiagnostic> list = diagnostics.join().get();
      if (list != null) {
        StringBuilder builder = new StringBuilder();
        for (ClangDiagnostic diagnostic : list) {
          // Writes one diagnostic per line, using its toString form.
          builder.append(diagnostic).append('\n');
        }
        lastDiagnostics = builder.toString();
      }
    }
    ClionClangTidyConfigParams tidy = cc.getClangTidyOptions();
    ClionCompileCommandParams command = cc.getCompilationCommand();
    // A command that carries no mode is reported as Off.
    UnusedIncludesInspectionMode unusedIncludesMode = command.getUnusedIncludesInspectionMode() != null
                                                      ? command.getUnusedIncludesInspectionMode() : UnusedIncludesInspectionMode.Off;
    // Uses the preprocessed output when clangd answered. Otherwise it uses the error's stack-trace
    // text, and null when neither exists.
    String content = result != null ? result.getPpOutput() : error != null ? com.intellij.util.ExceptionUtil.getThrowableText(error) : null;
    // The caller has already checked that the command is non-null. Missing clang-tidy options
    // become empty strings, and so do missing clangd diagnostics.
    return new ClangPreprocessedReport.PreprocessedFile(path, lastDiagnostics, command.getCommandLine(),
                                                        tidy != null ? StringUtil.notNullize(tidy.getClangTidyConfig()) : "",
                                                        tidy != null ? StringUtil.notNullize(tidy.getOurClangTidyConfig()) : "",
                                                        "", null, unusedIncludesMode,
                                                        result != null ? StringUtil.notNullize(result.getDiags()) : "",
                                                        content, macros);
  }

  @NotNull
  @Override
  public ClangFilesRegistry getClangFilesRegistry() {
    return myFilesRegistry;
  }

  @Override
  public CompletableFuture<Integer> stop() {
    // Logs the registry statistics before the context is disposed.
    ClangUtils.warnClangd(LOG, "Stopping " + getClass().getSimpleName() + "\n" + myContext.getFilesRegistry().getStats("  "));

    // The context is disposed first and synchronously; the planner stops only after that.
    Disposer.dispose(myContext);
    // Preamble files are removed only after a normal stop. A failed stop, or a failure during the
    // cleanup, is logged and reported as exit code -1.
    return myRequestsPlanner
      .stop()
      .thenApply(exitCode -> {
        cleanupPreambleFiles();
        return exitCode;
      }).exceptionally(ex -> {
        LOG.warn("Failed to dispose " + getClass().getSimpleName(), ex);
        return -1;
      });
  }

  private void cleanupPreambleFiles() {
    // The paths come from the preamble telemetry, which collects them while the server runs.
    Collection<String> files = getTelemetry().getPreambleTelemetry().getPreambleFiles();
    if (ClangPreambleTelemetry.LOG.isDebugEnabled()) {
      ClangPreambleTelemetry.LOG.debug("Cleaning up possibly remaining preamble files: " + files.toString());
    }
    FileUtil.asyncDelete(ContainerUtil.map(files, path -> new File(path)));
  }

  @Override
  public int getVersion(@NotNull VirtualFile file) {
    // Returns -1 for a file that has no opened version.
    final ClangFile openedFile = myFilesRegistry.getOpenedFile(file.getUrl());
    if (openedFile == null) {
      return -1;
    }
    return openedFile.getVersion();
  }

  @Override
  @Nullable
  public ClangFile notifyDocumentOpened(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    // The open-request id is recorded even when the file is already open, so each editor's later
    // close can be matched. Only the first open creates an Open version and notifies the server.
    return myFilesRegistry.applyWithRead(modifier -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      // Files this service does not handle return null and record nothing.
      if (!isAcceptable(file)) {
        return null;
      }

      String url = file.getUrl();
      ClangFile openedFile = myFilesRegistry.getOpenedFile(url);
      boolean openAtServer = false;
      // With no opened version yet, an Open version is created now and sent once the id has been
      // recorded.
      if (openedFile == null) {
        openedFile = modifier.nextVersion(url, file, ClangFile.Operation.Open);
        openAtServer = true;
      }

      final ClangFileSharedData data = modifier.getSharedData(openedFile);
      final Set<OpenRequestId> openRequests = data.get(OPEN_REQUESTS);
      openRequests.add(openRequestId);

      if (openAtServer) {
        myRequestsPlanner.send(ClangOpenNotification.createPromise(myContext, openedFile));
      }
      return openedFile;
    });
  }

  @Override
  @Nullable
  public ClangFile notifyDocumentClosed(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    // Closing counts editors: each close removes its id, and only the last one creates a Close
    // version carrying the current text and saved flag. The return value is the version that was
    // open before this call, not the Close version.
    return myFilesRegistry.applyWithRead(modifier -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) {
        return null;
      }

      String url = file.getUrl();
      ClangFile openedFile = myFilesRegistry.getOpenedFile(url);

      // A file with no opened version has nothing to close, and null is returned.
      if (openedFile != null) {
        final ClangFileSharedData data = modifier.getSharedData(openedFile);
        final Set<OpenRequestId> openRequests = data.get(OPEN_REQUESTS);

        assert openRequests.size() > 0 : "Why no open requests registered for opened file?";
        // Removing an id that was never added changes nothing.
        openRequests.remove(openRequestId);

        if (openRequests.isEmpty()) {
          // Saved means the IDE reports no unsaved edits. Missing text is sent as an empty string.
          final boolean isSaved = !myIdeFacade.isModified(file);
          final String content = StringUtil.notNullize(myIdeFacade.getText(file));
          final ClangFile closedFile = modifier.nextVersion(url, file, ClangFile.Operation.Close);
          myRequestsPlanner.send(ClangCloseNotification.createPromise(myContext, closedFile, content, isSaved));
        }
      }
      return openedFile;
    });
  }

  @Override
  @Nullable
  public ClangFile notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event) {
    // Each accepted change creates a Change version and sends the whole text. The remote
    // workspace's unsaved flag for the url follows the IDE's modified state.
    return myFilesRegistry.applyWithRead(modifier -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();
      if (!isAcceptable(file)) {
        return null;
      }
      ClangFile nextFile = modifier.nextVersion(file.getUrl(), file, ClangFile.Operation.Change);
      // The version is created first so that its number can go into the change params.
      final DidChangeTextDocumentParams params = prepareChangeParams(nextFile.getUrl(), nextFile.getVersion(), event);
      boolean isSaved = !myIdeFacade.isModified(file);
      myContext.getRemoteWorkspace().setUnsaved(nextFile.getUrl(), !isSaved);
      myRequestsPlanner.send(ClangChangeNotification.createPromise(myContext, nextFile, params, isSaved));
      return nextFile;
    });
  }

  @NotNull
  private DidChangeTextDocumentParams prepareChangeParams(@NotNull String url, int version, @NotNull DocumentEvent event) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // The sync kind comes from the server's capabilities, which hold either a plain kind or an
    // options object. With no capabilities the kind stays None.
    TextDocumentSyncKind syncKind = TextDocumentSyncKind.None;
    final ServerCapabilities serverCapabilities = myRequestsPlanner.getServerAccessor().getCapabilities();
    if (serverCapabilities != null) {
      if (serverCapabilities.getTextDocumentSync().isLeft()) {
        syncKind = serverCapabilities.getTextDocumentSync().getLeft();
      }
      else {
        syncKind = serverCapabilities.getTextDocumentSync().getRight().getChange();
      }
    }

    final Document document = event.getDocument();
    final TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
    // Every handled kind sends the full document text as a single change event.
    switch (syncKind) {
      case Incremental:
        ClangUtils.warnClangd(LOG, "Please, implement incremental updates support!");
        // TODO: Implement incremental support.
        changeEvent.setText(document.getText());
        break;

      case None:
      case Full:
        changeEvent.setText(document.getText());
        break;
    }

    // The document is identified by the converter's URI and the registry's version number.
    final VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
    docId.setUri(myContext.getUrlConverter().toUri(url));
    docId.setVersion(version);
    return new DidChangeTextDocumentParams(docId, Collections.singletonList(changeEvent));
  }

  @Override
  @Nullable
  public ClangFile notifyReparseRequired(@NotNull VirtualFile file, boolean cancellable) {
    // Deferred work collected while the reparse is sent runs in finally, after the registry block
    // returns, whether or not it threw.
    final ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
    try {
      return notifyReparseRequiredImpl(file, cancellable, deferrer);
    }
    finally {
      deferrer.runDeferred();
    }
  }

  @Nullable
  private ClangFile notifyReparseRequiredImpl(@NotNull VirtualFile file,
                                              boolean cancellable,
                                              @NotNull ClangHeavyRequestBuilder deferrer) {
    // A reparse needs an acceptable file that is open locally. Otherwise a warning is logged and
    // null is returned without creating a version.
    return myFilesRegistry.applyWithRead(modifier -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) {
        ClangUtils.warnClangd(LOG, "Cannot reparse because file " + file.getName() + " is not acceptable.");
        return null;
      }

      String url = file.getUrl();
      if (!myFilesRegistry.isOpenedLocally(url)) {
        ClangUtils.warnClangd(LOG, "Cannot reparse because file " + file.getName() + " is not opened locally.");
        return null;
      }

      // A cancellable request gives Reparse and otherwise StrongReparse; getReparsed always asks
      // for the cancellable kind.
      ClangFile.Operation op = cancellable ? ClangFile.Operation.Reparse : ClangFile.Operation.StrongReparse;
      ClangFile nextFile = modifier.nextVersion(url, file, op);
      // Records the PSI modification counter at this moment, so getReparsed can later tell whether
      // the code changed since this reparse.
      nextFile.putUserData(ClangFile.PSI_GLOBAL_MODIFICATION_COUNTER, myIdeFacade.getPsiModificationCounter(myProject));
      myRequestsPlanner.send(ClangReparseNotification.createPromise(deferrer, myContext, nextFile));
      return nextFile;
    });
  }

  @Nullable
  @Override
  public ClangFile notifyCancelRequired(@NotNull VirtualFile file) {
    // Uses the same checks as a reparse, then creates a CancelParse version and sends the cancel
    // notification.
    return myFilesRegistry.applyWithRead(modifier -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) {
        ClangUtils.warnClangd(LOG, "Cannot cancel parse because file " + file.getName() + " is not acceptable.");
        return null;
      }

      String url = file.getUrl();
      if (!myFilesRegistry.isOpenedLocally(url)) {
        ClangUtils.warnClangd(LOG, "Cannot cancel parse because file " + file.getName() + " is not opened locally.");
        return null;
      }

      ClangFile nextFile = modifier.nextVersion(url, file, ClangFile.Operation.CancelParse);
      myRequestsPlanner.send(ClangCancelParseNotification.createPromise(myContext, nextFile));
      return nextFile;
    });
  }

  @Override
  public void notifyDocumentSaved(@NotNull VirtualFile file) {
    // Only urls the registry already has a version of are reported. The unsaved flag is cleared
    // before the save request is queued.
    myFilesRegistry.modifyWithRead(modifier -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) {
        return;
      }

      String url = file.getUrl();
      ClangFile clangFile = myFilesRegistry.getFile(url);
      if (clangFile != null) {
        myContext.getRemoteWorkspace().setUnsaved(url, false);
        myRequestsPlanner.send(ClangSaveRequest.createPromise(myContext, url));
      }
    });
  }

  @Override
  public void notifyDocumentMoved(@NotNull VirtualFile newFile, @NotNull String oldUrl, @NotNull String newUrl) {
    // Must run on the event dispatch thread. A move to the same URL does nothing.
    ApplicationManager.getApplication().assertIsDispatchThread();
    assert newUrl.contentEquals(newFile.getUrl());
    if (oldUrl.contentEquals(newUrl)) {
      return;
    }

    myFilesRegistry.modifyWithRead(modifier -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      // The old side is judged by whether the registry knows its url; the new side is judged by
      // isAcceptable. If neither side qualifies, nothing is sent.
      boolean oldIsAcceptable = myFilesRegistry.isRegistered(oldUrl);
      boolean oldIsOpened = myFilesRegistry.isOpenedLocally(oldUrl);
      boolean newIsAcceptable = isAcceptable(newFile);

      if (oldIsAcceptable && newIsAcceptable) {
        if (oldIsOpened) {
          // The old url gets a Delete version without a file, and the new url gets an Open
          // version.
          final ClangFile from = modifier.nextVersion(oldUrl, null, ClangFile.Operation.Delete);
          final ClangFile to = modifier.nextVersion(newUrl, newFile, ClangFile.Operation.Open);
          ClangFileSharedData oldFileData = modifier.getSharedData(from);
          ClangFileSharedData newFileData = modifier.getSharedData(to);

          // We steal editors from old file and send open request.
          Set<OpenRequestId> newOpenRequests = newFileData.get(OPEN_REQUESTS);
          Set<OpenRequestId> oldOpenRequests = oldFileData.get(OPEN_REQUESTS);
          // The editors' ids move to the new file, so their later close calls find them there and
          // close the new url.
          newOpenRequests.addAll(oldOpenRequests);
          oldOpenRequests.clear();

          // Delete is queued before Open, in the order the versions were created.
          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, from));
          myRequestsPlanner.send(ClangOpenNotification.createPromise(myContext, to));
        }
        else {
          // If the old file was not open locally, the new url gets a Change version carrying the
          // file's full text instead of an Open.
          final ClangFile from = modifier.nextVersion(oldUrl, null, ClangFile.Operation.Delete);
          final ClangFile to = modifier.nextVersion(newUrl, newFile, ClangFile.Operation.Change);

          myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, from));
          sendContent(to, newFile);
        }
      }
      else if (oldIsAcceptable) {
        // For a move out of the handled files, the old url is deleted and its editor ids are
        // dropped without close notifications.
        final ClangFile from = modifier.nextVersion(oldUrl, null, ClangFile.Operation.Delete);
        ClangFileSharedData oldFileData = modifier.getSharedData(from);
        final Set<OpenRequestId> oldEditors = oldFileData.get(OPEN_REQUESTS);
        oldEditors.clear(); // todo: Is it ok? Or we need to close the document?
        myRequestsPlanner.send(ClangDeleteNotification.createPromise(myContext, from));
      }
      else if (newIsAcceptable) {
        // For a move into the handled files, each editor already showing the file is replayed as
        // an open; the first one opens it at the server.
        List<OpenRequestId> openRequests = myIdeFacade.getOpenRequests(myProject, newFile);
        for (OpenRequestId openRequest : openRequests) {
          notifyDocumentOpened(newFile, openRequest);
        }

        // With no editor open, only unsaved edits are sent, as a Change version with the full
        // text.
        if (!myFilesRegistry.isOpenedLocally(newUrl)) {
          if (myIdeFacade.isModified(newFile)) {
            final ClangFile to = modifier.nextVersion(newUrl, newFile, ClangFile.Operation.Change);
            sendContent(to, newFile);
          }
        }
      }
    });
  }

  @Override
  public void shutDownServer() {
    // Calls the accessor directly instead of sending a request through the planner.
    myRequestsPlanner.getServerAccessor().shutDown();
  }

  @Override
  public void debugDumpCompilationDatabase() {
    myRequestsPlanner.sendImmediately(ClangRequest.createSimple(ClangRequestType.DumpCompilationDatabase,
                                                                server -> server.clionDebugDumpCompilationDatabase()));
  }

  @Override
  public void debugDumpUnsavedFiles() {
    myRequestsPlanner.sendImmediately(ClangRequest.createSimple(ClangRequestType.DumpUnsavedFiles,
                                                                server -> server.clionDebugDumpUnsavedFiles()));
  }

  @Override
  public void debugDumpMemoryStat() {
    // The reply is copied into ClangMemoryUsageInfo with one entry per file. It is then published
    // on the project's message bus from the event dispatch thread through invokeLater, unless the
    // project was disposed in the meantime.
    myRequestsPlanner.sendImmediately(ClangRequest.createSimple(ClangRequestType.DumpMemoryStat,
                                                                server -> server.clionDebugDumpMemoryStat().thenAccept(info -> {
                                                                  final ClangMemoryUsageInfo memoryUsageInfo =
                                                                    new ClangMemoryUsageInfo(info.getWorkingSet(),
                                                                                             info.getDrafts(),
                                                                                             info.getUnsaved(),
                                                                                             ContainerUtil
                                                                                               .map(info.getPerFile(),
                                                                                                    p ->
                                                                                                      new ClangMemoryUsageInfo.PerFile(
                                                                                                        p.getPath(), p.getKb())));

                                                                  ApplicationManager.getApplication().invokeLater(() -> {
                                                                    Project project = myContext.getProject();
                                                                    if (!project.isDisposed()) {
                                                                      project.getMessageBus().syncPublisher(ClangServerListener.TOPIC)
                                                                        .onMemoryUsageInfoReceived(memoryUsageInfo);
                                                                    }
                                                                  });
                                                                })));
  }

  @Override
  public void debugDumpServerState() {
    // Sent as a named interaction rather than a typed request; its reply is not used here.
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("DumpServerState")
                                        .action(server -> server.clionDumpServerState())
                                        .create());
  }

  @Override
  public void debugCrashServer() {
    // Sends the LSP shutdown and exit messages one after the other from the same action.
    myRequestsPlanner.sendImmediately(ClangRequest.createSimple(ClangRequestType.CrashServer,
                                                                server -> {
                                                                  server.shutdown();
                                                                  server.exit();
                                                                }));
  }

  @Override
  public void waitUntilTasksFinished() {
    // A stopped service has nothing to wait for and returns at once.
    if (isActive()) {
      myRequestsPlanner.waitUntilTasksFinished();
    }
  }

  @NotNull
  private <T> CompletableFuture<T> withOpenedFile(@NotNull VirtualFile file,
                                                  @NotNull BiFunction<ClangFilesRegistry.RegistryModifier, ClangFile, CompletableFuture<T>> consumer) {
    // The consumer runs inside the registry block with the opened version. When there is none, the
    // consumer is not called and the future holds null.
    return myFilesRegistry.applyWithRead(modifier -> {
      final ClangFile openedFile = getOpened(file);
      if (openedFile == null) {
        return CompletableFuture.completedFuture(null);
      }
      return consumer.apply(modifier, openedFile);
    });
  }

  @NotNull
  private <T> CompletableFuture<T> withReparsedFile(@NotNull VirtualFile file,
                                                    @NotNull BiFunction<ClangFilesRegistry.RegistryModifier, ClangFile, CompletableFuture<T>> consumer) {
    // A reparse started by getReparsed only queues its deferred work. That work runs in finally,
    // once the registry block, including the consumer, has returned.
    final ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
    try {
      return myFilesRegistry.applyWithRead(modifier -> {
        final ClangFile reparsedFile = getReparsed(file, false, deferrer);
        if (reparsedFile == null) {
          return CompletableFuture.completedFuture(null);
        }
        return consumer.apply(modifier, reparsedFile);
      });
    }
    finally {
      deferrer.runDeferred();
    }
  }

  @Nullable
  private ClangFile getOpened(@NotNull VirtualFile file) {
    // Read access is asserted because the file type and the registry are consulted.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    return isAcceptable(file) ? myFilesRegistry.getOpenedFile(file.getUrl()) : null;
  }

  @Nullable
  private ClangFile getReparsed(@NotNull VirtualFile file,
                                boolean cancelPrevious,
                                @Nullable ClangHeavyRequestBuilder deferrer) {
    // Reuses the last version only if it came from a reparse that has not failed and is still
    // current. Example: a version stamped with PSI counter 10 while the current counter is 12 is
    // stale. Equal counters, or a missing counter on either side, keep it.
    ClangFile openedFile = getOpened(file);
    if (openedFile == null) {
      return null;
    }

    ClangFile reparsedFile = null;
    if (openedFile.getOperation().isReparseEvent()) {
      reparsedFile = openedFile;
      if (ClangFile.isInFailedState(reparsedFile)) {
        // The last parse failed, so the file has to be parsed again.
        reparsedFile = null;
      }
      else {
        // File has already been parsed, but psi might have been changed.
        final Long lastReparsedAtCounter = openedFile.getUserData(ClangFile.PSI_GLOBAL_MODIFICATION_COUNTER);
        final Long currentCounter = myIdeFacade.getPsiModificationCounter(myProject);
        if (currentCounter != null &&
            lastReparsedAtCounter != null &&
            currentCounter > lastReparsedAtCounter) {
          reparsedFile = null;
        }
      }
    }

    // Without a deferrer nothing is started, so null means there is no current parse. With
    // cancelPrevious, a CancelParse version is created before the new Reparse version.
    if (reparsedFile == null && deferrer != null) {
      if (cancelPrevious) {
        notifyCancelRequired(file);
      }
      reparsedFile = notifyReparseRequiredImpl(file, true, deferrer);
    }

    return reparsedFile;
  }

  @NotNull
  public CompletableFuture<List<ClangSym>> sendGotoDefinition(@NotNull ClangFile reparse, @NotNull VirtualFile file, int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // The key holds the version object itself, so a new version misses the cache even at the same
    // offset.
    final GotoDefinitionKey requestCacheKey = new GotoDefinitionKey(reparse, offset);
    CompletableFuture<List<ClangSym>> cachedAnswer = myGotoDefinitionCache.getIfPresent(requestCacheKey);
    if (cachedAnswer != null) {
      return cachedAnswer;
    }

    final TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) {
      return CompletableFuture.completedFuture(null);
    }

    // The response future is cached right after the request is queued. A second call with the same
    // key gets that same pending future, whatever it later completes with.
    ClangGotoDefinitionRequest gotoRequest = new ClangGotoDefinitionRequest(myContext, reparse, params);
    myRequestsPlanner.send(ClangGotoDefinitionRequest.create(gotoRequest));
    myGotoDefinitionCache.put(requestCacheKey, gotoRequest.getResponse());
    return gotoRequest.getResponse();
  }

  @NotNull
  public CompletableFuture<String> sendDumpAST(@NotNull ClangFile reparse, @NotNull VirtualFile file, int offset) {
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) {
      return CompletableFuture.completedFuture(null);
    }
    // Uses the reparsed version passed in by withReparsedFile; unlike go-to-definition, the answer
    // is not cached.
    ClangDumpASTRequest dumpASTRequest = new ClangDumpASTRequest(myContext.getFilesRegistry(), reparse, params);
    myRequestsPlanner.send(ClangDumpASTRequest.create(dumpASTRequest));
    return dumpASTRequest.getResponse();
  }

  @NotNull
  public CompletableFuture<String> sendRequestClangFormatConfiguration(@NotNull VirtualFile file) {
    // Offset 0 serves only to obtain the document identifier. A file without a document gives
    // null.
    final TextDocumentPositionParams params = toTextDocumentPositionParams(file, 0);
    if (params == null) {
      return CompletableFuture.completedFuture(null);
    }

    ClangFormatConfigurationRequest formatConfigurationRequest = new ClangFormatConfigurationRequest(file.getUrl(), params);
    myRequestsPlanner.send(ClangFormatConfigurationRequest.createPromise(formatConfigurationRequest));
    return formatConfigurationRequest.getResponse();
  }

  @NotNull
  public CompletableFuture<String> sendDumpTokens(@NotNull ClangFile reparse, @NotNull VirtualFile file, int offset) {
    TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    if (params == null) {
      return CompletableFuture.completedFuture(null);
    }
    ClangDumpTokensRequest request = new ClangDumpTokensRequest(myContext.getFilesRegistry(), reparse, params);
    myRequestsPlanner.send(ClangDumpTokensRequest.createPromise(request));
    return request.getResponse();
  }

  @NotNull
  public CompletableFuture<List<ClangLineColReplace>> sendFormatRangeRequest(@NotNull VirtualFile file,
                                                                             @NotNull TextRange range,
                                                                             @Nullable String style) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // A file without a document gives a null result, and nothing is sent.
    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) {
      return CompletableFuture.completedFuture(null);
    }
    // vfs2fileUriTransform maps mock urls to file URIs; every other url goes through the converter
    // as elsewhere.
    TextDocumentIdentifier identifier = new TextDocumentIdentifier(vfs2fileUriTransform(myContext.getUrlConverter()::toUri, file.getUrl()));
    // Both range ends are converted from document offsets to LSP positions.
    DocumentRangeFormattingParams params = new DocumentRangeFormattingParams(
      new Range(
        ClangLanguageServiceUtils.offset2LspPos(document, range.getStartOffset()),
        ClangLanguageServiceUtils.offset2LspPos(document, range.getEndOffset())
      )
    );
    params.setTextDocument(identifier);
    // The server receives the document text in the code option, and, when one is given, the style
    // text prefixed with '#yaml' and a newline.
    FormattingOptions options = new FormattingOptions(4, true); // Tab size and 'insert spaces'
    if (style != null) {
      options.putString("style", "#yaml\n" + style);
    }
    options.putString("code", document.getText());
    params.setOptions(options);
    ClangFormatRangeRequest request = new ClangFormatRangeRequest(file.getUrl(), params);
    myRequestsPlanner.send(ClangFormatRangeRequest.createPromise(request));
    return request.getResponse();
  }

  @NotNull
  public static String vfs2fileUriTransform(@NotNull Function<? super String, String> baseToUri,
                                            @NotNull String urlOrPath) {
    if (urlOrPath.startsWith("mock://")) {
      if (urlOrPath.startsWith("mock:///")) {
        return urlOrPath.replace("mock:///", getMockUriRootWithProtocolAndTailBackslash());
      } else { // mock://clangd_lang_service_test1
        return urlOrPath.replace("mock://", getMockUriRootWithProtocolAndTailBackslash());
      }
    }
    else {
      return baseToUri.apply(urlOrPath);
    }
  }

  @NotNull
  @Contract(pure = true)
  private static String getMockUriRootWithProtocolAndTailBackslash() {
    // On Windows the root carries a drive letter, so the URI names an absolute Windows path.
    return SystemInfo.isWindows ? "file:///X:/cidr_memory_mapped_mock/" : "file:///cidr_memory_mapped_mock/";
  }

  @Nullable
  private TextDocumentPositionParams toTextDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) {
      return null;
    }

    if (offset > document.getTextLength()) {
      // Just filter out.
      return null;
    }

    String url = file.getUrl();
    // Unlike range formatting, this uses the converter directly, with no mock mapping.
    TextDocumentIdentifier identifier = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(url));
    final TextDocumentPositionParams params;
    if (offset >= 0) {
      int line = document.getLineNumber(offset);
      int column = offset - document.getLineStartOffset(line);
      params = new TextDocumentPositionParams(identifier, new Position(line, column));
    }
    else {
      params = new TextDocumentPositionParams(identifier, new Position(0, 0));
    }
    return params;
  }

  private boolean isAcceptable(@NotNull VirtualFile file) {
    // Outside unit tests, only files that have an id are taken. After that, the converter must
    // accept the URL and the file type must be OCFileType.
    if (!(file instanceof VirtualFileWithId) && !ApplicationManager.getApplication().isUnitTestMode()) {
      return false; // Assure that only fs based (stable, having valid `getUrl`) files are processed.
    }
    if (!myContext.getUrlConverter().isAcceptable(file.getUrl())) {
      return false;
    }
    FileType fileType = FileTypeManager.getInstance().getFileTypeByFile(file);
    return OCFileType.INSTANCE.equals(fileType);
  }

  private boolean sendContent(@NotNull ClangFile clangFile, @NotNull VirtualFile virtFile) {
    // Callers must pass a new Change version that is not yet done.
    assert clangFile.getOperation() == ClangFile.Operation.Change;
    assert !ClangFile.isInDoneState(clangFile);

    final String fileText = myIdeFacade.getText(virtFile);
    // Without text, nothing is sent and false is returned. The change sent here is always marked
    // as not saved.
    if (fileText != null) {
      final TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
      changeEvent.setText(fileText);

      final VersionedTextDocumentIdentifier id = new VersionedTextDocumentIdentifier();
      id.setUri(myContext.getUrlConverter().toUri(clangFile.getUrl()));
      id.setVersion(clangFile.getVersion());

      myRequestsPlanner.send(ClangChangeNotification.createPromise(
        myContext, clangFile, new DidChangeTextDocumentParams(id, Collections.singletonList(changeEvent)), false
      ));
      return true;
    }
    return false;
  }

  /**
   * Cache key that compares the ClangFile by identity, not by equals, together with the offset;
   * hashCode uses the identity hash to match. Example: the same version object at offsets 10 and
   * 11 gives two distinct keys.
   */
  private static final class GotoDefinitionKey {
    @NotNull
    private final ClangFile myFile;
    private final int offset;

    private GotoDefinitionKey(@NotNull ClangFile file, int offset) {
      myFile = file;
      this.offset = offset;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      GotoDefinitionKey key = (GotoDefinitionKey)o;
      return offset == key.offset && myFile == key.myFile;
    }

    @Override
    public int hashCode() {
      return Objects.hash(System.identityHashCode(myFile), offset);
    }
  }

  @Override
  public @NotNull ClangUrlConverter getUrlConverter() {
    return myContext.getUrlConverter();
  }

  @Override
  public @NotNull ClangDaemonContext getContext() {
    return myContext;
  }

  @Override
  public void notifyModuleMappingChanged(@NotNull List<String> moduleNames,
                                         @NotNull List<ClionCompileCommandParams> moduleCompileCommands,
                                         @NotNull List<String> modulePPDefines) {
    final CLionModuleMappingParams mapping = new CLionModuleMappingParams(moduleNames, moduleCompileCommands, modulePPDefines);
    // Sent at once as a single Misc request carrying the names, compile commands and defines.
    myRequestsPlanner.sendImmediately(ClangRequest.createSimple(ClangRequestType.Misc, server -> server.clionModuleMappingsChanged(mapping), true));
  }

  @Override
  public void notifyDocumentChanged(@NotNull String url, @NotNull String content) {
    // Works from the url alone. Only the converter is consulted, with no file-type check, and the
    // version is created without a VirtualFile. The remote workspace's unsaved flag is not touched
    // here.
    myFilesRegistry.applyWithRead(modifier -> {
      if (!myContext.getUrlConverter().isAcceptable(url)) {
        return null;
      }
      // The whole content replaces the document, which is always reported as unsaved.
      ClangFile nextFile = modifier.nextVersion(url, null, ClangFile.Operation.Change);
      final DidChangeTextDocumentParams params = new DidChangeTextDocumentParams(
        new VersionedTextDocumentIdentifier(myContext.getUrlConverter().toUri(url), nextFile.getVersion()),
        Collections.singletonList(new TextDocumentContentChangeEvent(content)));
      myRequestsPlanner.send(ClangChangeNotification.createPromise(myContext, nextFile, params, false));
      return nextFile;
    });
  }

  @Override
  public @NotNull MessageBus getMessageBus() {
    return myContext.getMessageBus();
  }

  @Override
  public @NotNull Disposable getAssociatedDisposable() {
    return myContext;
  }

  /**
   * Where the indexer keeps the modules it builds.
   */
  public @NotNull String getClangdModulesPath() {
    return myContext.getClangdModulesPath();
  }

  @Override
  public @NotNull CompletableFuture<List<String>> getSymbols(@NotNull String query, boolean onlyCLionIndex) {
    // The result is tied to the server's future. A skipped or rejected request completes it with
    // an empty list, so a caller is not left waiting on a request that never ran.
    final CompletableFuture<List<String>> result = new CompletableFuture<>();
    final ClionIndexQueryParams params = new ClionIndexQueryParams(query, onlyCLionIndex);
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("clionSymbols")
                                        .action(server -> ClangUtils.tie(server.clionSymbols(params), result))
                                        .onSkipped(() -> result.complete(List.of()))
                                        .onRejected(() -> result.complete(List.of()))
                                        .create());
    return result;
  }

  @Override
  public @NotNull CompletableFuture<List<String>> getReferences(@NotNull String query, boolean onlyCLionIndex) {
    // Follows the same pattern as getSymbols, for references.
    final CompletableFuture<List<String>> result = new CompletableFuture<>();
    final ClionIndexQueryParams params = new ClionIndexQueryParams(query, onlyCLionIndex);
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("clionReferences")
                                        .action(server -> ClangUtils.tie(server.clionReferences(params), result))
                                        .onSkipped(() -> result.complete(List.of()))
                                        .onRejected(() -> result.complete(List.of()))
                                        .create());
    return result;
  }

  @Override
  public @NotNull CompletableFuture<ClionFileStats> requestTimingStats(@NotNull VirtualFile file) {
    final CompletableFuture<ClionFileStats> result = new CompletableFuture<>();
    final TextDocumentIdentifier document = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file.getUrl()));
    // Sent at once; a skipped or rejected request gives null stats.
    myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("clionRequestTimingsStat")
                                        .action(server -> ClangUtils.tie(server.clionRequestTimingsStat(document), result))
                                        .onSkipped(() -> result.complete(null))
                                        .onRejected(() -> result.complete(null))
                                        .create());
    return result;
  }

  /**
   * The raw JSON-RPC end of the running server, for messages the typed server has no method for.
   */
  public @Nullable org.eclipse.lsp4j.jsonrpc.Endpoint remoteEndpoint() {
    // Returns whatever the accessor holds; the value may be null.
    return myRequestsPlanner.getServerAccessor().getRemoteEndpoint();
  }

  // Requests the documentation, inlay hint and macro jobs ask for (kept together here).

  @Override
  public void getHoverInfo(@NotNull VirtualFile file, int offset,
                           @NotNull java.util.function.Consumer<? super com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResult<ClionHoverInfo>> callback) {
    // The position is computed in a read action because the conversion asserts read access. The
    // callback receives the ClangResult right away, before the future completes.
    final CompletableFuture<ClionHoverInfo> result = new CompletableFuture<>();
    final TextDocumentPositionParams position =
      ApplicationManager.getApplication().runReadAction((com.intellij.openapi.util.Computable<TextDocumentPositionParams>)() -> toTextDocumentPositionParams(file, offset));
    // Without a position, no request is sent and the hover is null.
    if (position == null) {
      result.complete(null);
    }
    else {
      final HoverParams params = new HoverParams(position.getTextDocument(), position.getPosition());
      // The standard hover request; its text names the value, offset and size the way clangd
      // writes them.
      myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("hover")
                                          .action(server -> ClangUtils.tie(server.getTextDocumentService().hover(params)
                                                                             .thenApply(ClangdLanguageService::toHoverInfo), result))
                                          .onSkipped(() -> result.complete(null))
                                          .onRejected(() -> result.complete(null))
                                          .create());
    }
    callback.accept(new com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResult<>(result));
  }

  /**
   * Matches lines such as 'Value = `42`' or 'Value = 42', which both give '42'. The lazy group
   * leaves the optional closing backtick out of the value.
   */
  private static final java.util.regex.Pattern HOVER_VALUE = java.util.regex.Pattern.compile("^Value = `?(.*?)`?$");
  /**
   * Matches 'Offset: 8 bytes', 'Size: 1 byte' or 'Size: 16 bytes (+4 bytes padding)'. Group 1
   * names the field, group 2 holds the count and group 3 holds the padding.
   */
  private static final java.util.regex.Pattern HOVER_BYTES =
    java.util.regex.Pattern.compile("^(Offset|Size): (\\d+) bytes?(?: \\(\\+(\\d+) bytes? padding\\))?$");

  /**
   * Reads the value, offset, size and padding lines of clangd's hover text; null for no hover.
   */
  static @Nullable ClionHoverInfo toHoverInfo(@Nullable Hover hover) {
    // A missing hover or missing contents give null, not an empty info.
    if (hover == null || hover.getContents() == null) return null;
    // Markup content gives its value directly; a list of plain and marked strings is joined with
    // newlines.
    final String text = hover.getContents().isRight() ? hover.getContents().getRight().getValue()
                        : StringUtil.join(hover.getContents().getLeft(), it -> it.isLeft() ? it.getLeft() : it.getRight().getValue(), "\n");
    String value = null;
    Long offset = null, size = null, padding = null;
    // Each line is trimmed before matching, and a later matching line overwrites an earlier one. A
    // digit run too long for a long makes parseLong throw NumberFormatException.
    for (String line : StringUtil.splitByLines(text)) {
      line = line.trim();
      java.util.regex.Matcher matcher = HOVER_VALUE.matcher(line);
      if (matcher.matches()) {
        value = matcher.group(1);
        continue;
      }
      matcher = HOVER_BYTES.matcher(line);
      if (matcher.matches()) {
        // Padding is read only from a Size line; on an Offset line it is ignored. Example: 'Size:
        // 16 bytes (+4 bytes padding)' sets size 16 and padding 4.
        if (matcher.group(1).equals("Offset")) {
          offset = Long.parseLong(matcher.group(2));
        }
        else {
          size = Long.parseLong(matcher.group(2));
          if (matcher.group(3) != null) padding = Long.parseLong(matcher.group(3));
        }
      }
    }
    // Fields that cannot be read from the hover stay null.
    return new ClionHoverInfo(value, offset, size, padding, null, null, null, null);
  }

  @Override
  public void getInlayHints(@NotNull VirtualFile file,
                            @NotNull com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams nameHints,
                            @NotNull com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams typeHints,
                            @NotNull java.util.function.Consumer<? super com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResult<com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.CachingSupplier>> callback) {
    final CompletableFuture<com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.CachingSupplier> result = new CompletableFuture<>();
    // The document is looked up in a read action. Without a document, no request is sent and the
    // result is null.
    final Document document = ApplicationManager.getApplication().runReadAction((com.intellij.openapi.util.Computable<Document>)() -> myIdeFacade.getDocument(file));
    if (document == null) {
      result.complete(null);
    }
    else {
      // The hints of the whole document, turned into offsets only when first asked for.
      final org.eclipse.lsp4j.InlayHintParams params = new org.eclipse.lsp4j.InlayHintParams(
        new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file.getUrl())),
        new Range(new Position(0, 0), ClangLanguageServiceUtils.offset2LspPos(document, document.getTextLength())));
      // Asks for the hints of the whole document, from (0,0) to the position of its end.
      myRequestsPlanner.sendImmediately(ClangInteraction.newInteraction("clangd/inlayHints")
                                          .action(server -> ClangUtils.tie(server.clangdInlayHints(params).thenApply(
                                            hints -> new com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.CachingSupplier(
                                              () -> toInlayHintData(document, hints, nameHints, typeHints))), result))
                                          .onSkipped(() -> result.complete(null))
                                          .onRejected(() -> result.complete(null))
                                          .create());
    }
    callback.accept(new com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResult<>(result));
  }

  /**
   * Parameter and type hints by offset; parameter hints are kept when name hints are enabled, a
   * deduced return type ("-> T") when return types are shown, any other type hint when variables are.
   */
  private static @NotNull com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdInlayHintData toInlayHintData(
    @NotNull Document document, @Nullable List<com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangdInlayHint> hints,
    @NotNull com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams nameHints,
    @NotNull com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams typeHints) {
    // Both maps are keyed by offset, so when two hints of one map share an offset, the later one
    // wins.
    final java.util.Map<Integer, com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangdInlayHint> parameterHints = new HashMap<>();
    final java.util.Map<Integer, com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangdInlayHint> typeHintsByOffset = new HashMap<>();
    // Converting positions to offsets reads the document, hence the read action. A null hint list
    // gives two empty maps.
    ApplicationManager.getApplication().runReadAction(() -> {
      for (com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangdInlayHint hint : ContainerUtil.notNullize(hints)) {
        final int offset = ClangLanguageServiceUtils.lspPos2Offset(document, hint.getPosition());
        // Hints of kind 'type' are split by label: '-> int' counts as a return type and 'int' as a
        // variable type. Any other kind, including a missing one, is treated as a parameter hint.
        if ("type".equals(hint.getKind())) {
          if (hint.getLabel().startsWith("->") ? typeHints.isShowForReturnTypes() : typeHints.isShowForVariables()) {
            typeHintsByOffset.put(offset, hint);
          }
        }
        else if (nameHints.isEnabled()) {
          parameterHints.put(offset, hint);
        }
      }
    });
    return new com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdInlayHintData(parameterHints, typeHintsByOffset);
  }
}
