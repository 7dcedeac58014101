package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.google.common.cache.Cache;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCheckPreprocessedCaseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPerFileMemoryUsage;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCompletionParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionDocumentRangeFormattingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionModuleMappingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionWorkspaceSymbolParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReferencesParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangChangeNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCompletionRequest;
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.PendingParseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.eclipse.lsp4j.CompletionContext;
import org.eclipse.lsp4j.CompletionTriggerKind;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {

  @NotNull
  protected final Project myProject;
  @NotNull
  private final ClangDaemonContext myContext;
  @NotNull
  protected final ClangdRequestsPlanner myRequestsPlanner;
  @NotNull
  private final ClangIdeFacade myIdeFacade;

  @Nullable
  private ClangDumpASTRequest sendDumpAST(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, final int offset) {
    final TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
    // A null result means the file has no text or no line and column for the offset, and no
    // request is sent.
    if (params == null) return null;
    final ClangDumpASTRequest request = new ClangDumpASTRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);
    return request;
  }

  @NotNull
  private CompletableFuture<String> sendRequestClangFormatConfiguration(@NotNull VirtualFile file) {
    // Offset 0 only gives the request a valid position; the configuration depends on the file, not
    // on where the caret is.
    final TextDocumentPositionParams params = toTextDocumentPositionParams(file, 0);
    // Without a position for the file the future completes with null, not with an exception.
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
    // Defaults are a tab size of 4 with spaces instead of tabs; a style, when given, is passed as
    // inline YAML after a "#yaml" line.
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
    // Offsets are turned into line and column against the live document, which needs read access
    // to stay consistent for the whole conversion.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    Document document = myContext.getIdeFacade().getDocument(file);
    // No document for the file yields a future already completed with null rather than a failed
    // future, so callers must check the result for null.
    if (document == null) {
      return CompletableFuture.completedFuture(null);
    }

    final TextDocumentIdentifier doc = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    final FormattingOptions options = buildFormattingOptions(clangFormatStyle);
    // The current document text is sent along with the request, so the server formats this text
    // even when it differs from what it last received.
    options.putString("code", document.getText());
    // a negative offset means there is no cursor to keep track of
    final Position cursor = cursorOffset < 0 ? new Position(-1, -1) : ClangLanguageServiceUtils.offset2LspPos(document, cursorOffset);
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
    final ClangLightIndexRequest request = new ClangLightIndexRequest(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)));
    myRequestsPlanner.send(request);
    final CompletableFuture<List<ClangLightSymbolInfoResponse>> future = request.getResponse();
    return future;
  }

  @NotNull
  private CompletableFuture<List<ClangLineColReplace>> sendIndentRequest(@NotNull final VirtualFile file,
                                                                         int lineStartOffset, @Nullable String clangFormatStyle) {
    // Read access is required for the same reason as range formatting: the line start offset and
    // the text must come from one unchanging document.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Document document = myContext.getIdeFacade().getDocument(file);
    if (document == null) {
      return CompletableFuture.completedFuture(null);
    }

    final TextDocumentIdentifier doc = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
    DocumentOnTypeFormattingParams params =
      new DocumentOnTypeFormattingParams(ClangLanguageServiceUtils.offset2LspPos(document, lineStartOffset), "\n");
    params.setTextDocument(doc);
    final FormattingOptions options = buildFormattingOptions(clangFormatStyle);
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
    // Line and column come straight from the caller and are not checked against the file text.
    CLionCompletionParams params = toCompletionParams(file, line, column, fileText, completionKind, postfixTemplates);

    CompletionContext context = new CompletionContext();
    context.setTriggerKind(triggerKind);
    params.setContext(context);

    final ClangCompletionRequest request = new ClangCompletionRequest(wf.getUrl(), params);
    myRequestsPlanner.send(request);
    return request;
  }

  @Nullable
  private Pair<TextDocumentIdentifier, Position> textDocumentPositionParams(@NotNull VirtualFile file, int offset) {
    return findLine(file, offset, (__, rc) -> {
      final TextDocumentIdentifier id = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      return Pair.create(id, new Position(rc.line, rc.column));
    });
  }

  /**
   * Returns null when the file has no facade, no text, or no line and column for the offset; the
   * consumer is called only when both text and position exist.
   */
  private <R> R findLine(@NotNull VirtualFile file, int offset,
                         @NotNull BiFunction<CharSequence, LineColumn, R> lineConsumer) {
    final ClangFileFacade helper = myIdeFacade.getFileFacade(file);
    final LineColumn rc = helper != null ? helper.getLineColumn(offset) : null;
    final CharSequence contents = helper != null ? helper.getText() : null;
    // Both values must exist before the consumer runs, so consumers never see a null text or
    // position.
    if (contents == null || rc == null) return null;
    return lineConsumer.apply(contents, rc);
  }

  private static <T> void cacheGotoRequest(@NotNull Cache<GotoDefinitionKey, T> cache,
                                           @NotNull GotoDefinitionKey cacheKey,
                                           @NotNull T response,
                                           @NotNull ClangParseResponse parseResponse,
                                           @Nullable TextRange offsetParam) {
    // Goto answers are cached only once the parse answers are complete; a partial response stays
    // out of the cache so a later lookup asks the server again.
    if (!ClangParseResponse.areAnswersCompleted(parseResponse)) return;

    // with a known identifier range, the response is cached for every offset inside it
    if (offsetParam != null) {
      // The range is half-open: an identifier spanning offsets 10 to 13 stores the response under
      // offsets 10, 11 and 12, each keyed with this parse response, and the passed cacheKey goes
      // unused.
      for (int offset = offsetParam.getStartOffset(); offset < offsetParam.getEndOffset(); offset++) {
        cache.put(new GotoDefinitionKey(parseResponse, offset), response);
      }
    }
    else
      cache.put(cacheKey, response);
  }

  @Nullable
  private Pair<TextDocumentPositionParams, TextRange> getParamsAndRange(@NotNull VirtualFile file, int offset) {
    return findLine(file, offset, (text, rc) -> {
      final TextDocumentIdentifier doc = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
      final TextDocumentPositionParams params = new TextDocumentPositionParams(doc, new Position(rc.line, rc.column));
      // The identifier range found around the offset can be null; the goto cache then falls back
      // to one entry for the exact key.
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
    Pair<TextDocumentIdentifier, Position> p = Pair.create(new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file)),
                                                           new Position(line, column));

    // postfixTemplates must not be null, since both of its parts are read here.
    return new CLionCompletionParams(p.first, p.second, fileText, completionKind, postfixTemplates.first, postfixTemplates.second);
  }

  private void sendContent(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile v) {
    final ClangFileFacade helper = myIdeFacade.getFileFacade(v);
    final CharSequence chars = helper != null ? helper.getText() : null;
    if (chars != null) {
      // The preamble state is updated before the version is taken, so the change sent next already
      // belongs to the preamble just recorded.
      wf.preambleChanged(ClangUtils.skipPreamble(chars));
      // Each call draws a fresh version from the workspace file, so successive full-text changes
      // carry increasing versions for the same URL.
      final int version = wf.nextChange();

      TextDocumentContentChangeEvent change = new TextDocumentContentChangeEvent();
      // The whole file text goes as one change event with no range, which replaces the server's
      // copy of the document outright.
      change.setText(chars.toString());

      VersionedTextDocumentIdentifier doc = new VersionedTextDocumentIdentifier();
      doc.setUri(myContext.getUrlConverter().toUri(v));
      doc.setVersion(version);
      // The notification is built with false as its last argument; the name marks it as a change
      // that survives in the planner's queue.
      final ClangChangeNotification survivingChange =
        ClangChangeNotification.create(myContext, wf.getUrl(), version,
                                       new DidChangeTextDocumentParams(doc, Collections.singletonList(change)),
                                       false);
      myRequestsPlanner.send(survivingChange);
    }
  }

  private boolean isAcceptable(@NotNull VirtualFile v) {
    // The URL converter must accept the file and the project must support it as a clang source;
    // both have to hold.
    return myContext.getUrlConverter().isAcceptable(v.getUrl()) && ClangdBridge.isSupported(myProject, v);
  }

  private static void shutdownAndExit(ClangServer server) {
    // Shutdown is sent before exit, as the language server protocol expects: exit without a prior
    // shutdown asks the server to end with an error status.
    server.shutdown();
    server.exit();
  }

  private void collectMemoryStat(CompletableFuture answer, ClangServer remote) {
    remote.clionDebugDumpMemoryStat().whenComplete((r, ex) -> {
      if (ex != null) {
        // A failed memory query fails the caller's future and publishes nothing.
        answer.completeExceptionally(ex);
        return;
      }

      ClangMemoryUsageInfo info =
        new ClangMemoryUsageInfo(r.getWorkingSet(), r.getDrafts(), r.getUnsaved(),
                                 ContainerUtil.map(r.getPerFile(), ClangdLanguageService::toPerFileMemory));
      // The caller's future is completed before the message is scheduled, so waiting code does not
      // depend on the listener broadcast.
      answer.complete(info);
      myIdeFacade.sendMessageLater(() -> {
        // The broadcast runs later on the IDE side and is skipped once the context can no longer
        // publish messages.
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
    // The server argument is unused; reaching this point is taken as a finished start-up.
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
      // The timings future is completed with the result even when the call failed; the error is
      // dropped and the result is then null.
      result.complete(r);
    });
  }

  private static void ignoreServer(ClangServer remote) {
  }
}
