package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.google.common.cache.Cache;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionFindUsagesParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClionHoverInfoRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClionLineMarkersRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangFindUsagesRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangGetLocalVariablesRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangGotoDefinitionRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangGotoTypeDeclarationRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangHeavyRequestBuilder;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangHoverRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInlayHintsRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMatchAngleBracketRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMatchPPRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangSignatureHelpRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangTestLineMarkersRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.PendingParseListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves clangd requests for the IDE. Most send methods first look for a request cached under the
 * same key and reuse it unless it was canceled; otherwise they build a new request, hand it to the
 * planner, and cache it.
 */
public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {
    @NotNull private final ClangDaemonContext myContext;
    @NotNull protected final Project myProject;

    @NotNull private final ClangIdeFacade myIdeFacade;

    @NotNull protected final ClangdRequestsPlanner myRequestsPlanner;
    @NotNull private final ClangdContentDependentCaches myContentDependentCache;

    @NotNull private final AtomicLong myProfileModificationCounter;

    @NotNull private final Cache<GotoDefinitionKey, ClangGotoDefinitionRequest> myGotoDefinitionCache;
    private final Cache<GotoDefinitionKey, ClangGotoTypeDeclarationRequest> myGotoTypeDeclarationCache;

    /**
     * Returns a parse response that is still usable for the file, or null. A response is reusable
     * only if it was parsed with default parameters, is not older than the workspace file, was not
     * canceled, is valid, and neither the PSI nor the profile counter has advanced since it was
     * produced. When deferredRequests is given, a reparse is scheduled in place of any rejected
     * response, so the result is usually non-null in that case.
     */
    @Nullable
    private ClangParseResponse getOrParse(@NotNull VirtualFile file,
                                          @NotNull LocalWorkspaceFile workspaceFile,
                                          @Nullable ParsingParamsTransformer transformer,
                                          @Nullable ClangHeavyRequestBuilder deferredRequests) {
        // Files that are not opened never get a response, even when deferredRequests is passed.
        if (!workspaceFile.isOpened()) return null;
        ClangParseResponse reparsedFile = workspaceFile.getLastParseResponse();

        // drop the last response if it is outdated or was produced with transformed parsing params
        if (reparsedFile != null) {
            // A caller-supplied transformer always forces a fresh parse, because a cached response
            // reflects other parameters.
            if (transformer != null) {
                reparsedFile = null;
            }
            else if (reparsedFile.getUserData(ClangParseResponse.PARSING_PARAMS_TRANSFORM) != null) {
                reparsedFile = null;
            }
            else if (reparsedFile.getVersion() < workspaceFile.getVersion()) {
                reparsedFile = null;
            }
            else if (isCanceled(reparsedFile)) {
                reparsedFile = null;
            }
            else if (!reparsedFile.getOpState().isValid()) {
                // only valid responses are suitable
                reparsedFile = null;
            }
            else {
                final Long lastReparsedAtCounter = reparsedFile.getUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER);
                final Long currentCounter = myIdeFacade.getPsiModificationCounter(myProject);

                // Staleness is decided only when both counters are known. A missing counter on
                // either side keeps the response. For example, if the response recorded 41 and the
                // current counter is 42, it is dropped.
                if (currentCounter != null && lastReparsedAtCounter != null && currentCounter > lastReparsedAtCounter) {
                    reparsedFile = null;
                }
                else {
                    // check whether the profile has been modified since the last reparse
                    final Long lastReparsedProfileCounter = reparsedFile.getUserData(ClangParseResponse.PROFILE_MODIFICATION_COUNTER);
                    final long curProfileModCounter = myProfileModificationCounter.get();

                    // A response without a recorded profile counter is kept. A current profile
                    // counter above the recorded one means settings changed after the parse.
                    if (lastReparsedProfileCounter != null && curProfileModCounter > lastReparsedProfileCounter) {
                        reparsedFile = null;
                    }
                }
            }
        }

        // Without deferredRequests, this method only inspects state and never schedules parsing.
        if (deferredRequests != null) {
            // A response still in state None is offered to scheduleDuplicatedReparse. If that call
            // declines, the deferred requests are cleared and a full reparse is scheduled instead.
            if (reparsedFile != null
                    && reparsedFile.getOpState() == ClangParseResponse.OpState.None
                    && !scheduleDuplicatedReparse(reparsedFile, file, deferredRequests)) {
                deferredRequests.clear();
                reparsedFile = null;
            }
            if (reparsedFile == null) {
                // The final false is passed unchanged to every reparse scheduled here.
                reparsedFile = scheduleReparse(file, workspaceFile, transformer, deferredRequests, false);
            }
        }

        return reparsedFile;
    }

    /**
     * The cache is keyed by the parse response and the offset, so any new parse yields new keys
     * and older results are not reused.
     */
    @Nullable
    private ClangGotoDefinitionRequest sendGotoDefinition(@NotNull LocalWorkspaceFile wf,
                                                          @NotNull ClangParseResponse reparse,
                                                          @NotNull VirtualFile file, int offset) {
        // Building positions reads the document, so the caller must hold read access.
        ApplicationManager.getApplication().assertReadAccessAllowed();

        GotoDefinitionKey requestCacheKey = new GotoDefinitionKey(reparse, offset);
        ClangGotoDefinitionRequest cachedAnswer = myGotoDefinitionCache.getIfPresent(requestCacheKey);
        // A request still in flight is shared. A finished one is reused only if it completed
        // normally with at least one symbol. Failed or empty results fall through so they can be
        // re-asked.
        if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
            if (!cachedAnswer.getResponse().isDone()) {
                return cachedAnswer;
            }
            if (!cachedAnswer.getResponse().isCompletedExceptionally()) {
                try {
                    List<ClangSym> answer = cachedAnswer.getResponse().get();
                    if (answer != null && !answer.isEmpty()) {
                        return cachedAnswer;
                    }
                }
                catch (Throwable ignore) {

                }
            }
        }

        final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
        if (paramsAndRange == null) return null;

        final ClangGotoDefinitionRequest gotoRequest = new ClangGotoDefinitionRequest(myContext, wf, paramsAndRange.first);
        myRequestsPlanner.send(gotoRequest);

        // The text range of the identifier is passed along with the key, for use by the cache
        // logic.
        cacheGotoRequest(myGotoDefinitionCache, requestCacheKey, gotoRequest, reparse, paramsAndRange.second);

        return gotoRequest;
    }

    @Nullable
    private ClangGotoTypeDeclarationRequest sendGotoTypeDeclaration(@NotNull LocalWorkspaceFile wf,
                                                          @NotNull ClangParseResponse reparse,
                                                          @NotNull VirtualFile file, int offset) {
        ApplicationManager.getApplication().assertReadAccessAllowed();

        GotoDefinitionKey requestCacheKey = new GotoDefinitionKey(reparse, offset);
        ClangGotoTypeDeclarationRequest cachedAnswer = myGotoTypeDeclarationCache.getIfPresent(requestCacheKey);
        // Unlike goto definition, a cached type-declaration request is reused even if it finished
        // with an error or an empty result.
        if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
            return cachedAnswer;
        }

        final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
        if (paramsAndRange == null) return null;

        final ClangGotoTypeDeclarationRequest gotoRequest = new ClangGotoTypeDeclarationRequest(myContext, wf, paramsAndRange.first);
        myRequestsPlanner.send(gotoRequest);

        cacheGotoRequest(myGotoTypeDeclarationCache, requestCacheKey, gotoRequest, reparse, paramsAndRange.second);

        return gotoRequest;
    }

    @Nullable
    private ClangClionHoverInfoRequest sendClionHoverInfo(@NotNull LocalWorkspaceFile wf,
                                                          @NotNull VirtualFile file, int offset) {
        ApplicationManager.getApplication().assertReadAccessAllowed();

        // The key is built from the file URL and offset only. Freshness relies on the
        // content-dependent cache being invalidated when content changes.
        HoverInfoKey hoverInfoKey = new HoverInfoKey(file.getUrl(), offset);

        ClangClionHoverInfoRequest cachedAnswer = myContentDependentCache.getHoverInfoCache().get(hoverInfoKey);
        if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
            return cachedAnswer;
        }
        final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
        if (paramsAndRange == null) return null;

        final ClangClionHoverInfoRequest hoverInfoRequest
                = new ClangClionHoverInfoRequest(wf.getUrl(), paramsAndRange.first);
        myRequestsPlanner.send(hoverInfoRequest);

        myContentDependentCache.getHoverInfoCache().put(hoverInfoKey, hoverInfoRequest);

        return hoverInfoRequest;
    }

    /**
     * Unlike sendClionHoverInfo, this method does not assert read access.
     */
    @Nullable
    private ClangHoverRequest sendHoverRequest(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
        HoverInfoKey hoverKey = new HoverInfoKey(file.getUrl(), offset);
        ClangHoverRequest cachedAnswer = myContentDependentCache.getFullHoverInfoCache().get(hoverKey);
        if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
            return cachedAnswer;
        }
        final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
        if (paramsAndRange == null) return null;

        final ClangHoverRequest hoverRequest = new ClangHoverRequest(wf.getUrl(), new HoverParams(
                paramsAndRange.first.getTextDocument(),
                paramsAndRange.first.getPosition()
        ));
        myRequestsPlanner.send(hoverRequest);

        myContentDependentCache.getFullHoverInfoCache().put(hoverKey, hoverRequest);

        return hoverRequest;
    }

    @Nullable
    private ClangClionLineMarkersRequest sendClionLineMarkers(@NotNull LocalWorkspaceFile wf,
                                                       @NotNull VirtualFile file, int fromOffset, int toOffset, boolean fast) {
        // The fast flag is part of the key, so fast and full marker results for the same range are
        // cached separately.
        LineMarkersKey lineMarkersCacheKey = new LineMarkersKey(file.getUrl(), fromOffset, toOffset, fast);

        ClangClionLineMarkersRequest cachedAnswer = myContentDependentCache.getLineMarkersCache().get(lineMarkersCacheKey);
        if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
            return cachedAnswer;
        }

        final Document document = myContext.getIdeFacade().getDocument(file);
        // Without a document, offsets cannot be converted to LSP positions, so no request is sent.
        if (document == null) return null;

        final TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
        final Range lspRange = ClangLanguageServiceUtils.offsets2Range(document, fromOffset, toOffset);

        final ClangClionLineMarkersRequest request =
                new ClangClionLineMarkersRequest(wf.getUrl(), docIdent, lspRange, fast);
        myRequestsPlanner.send(request);

        myContentDependentCache.getLineMarkersCache().put(lineMarkersCacheKey, request);
        return request;
    }

    @Nullable
    private ClangTestLineMarkersRequest
    sendClionTestLineMarkers(@NotNull LocalWorkspaceFile wf,
                             @NotNull VirtualFile file,
                             @NotNull List<String> enabledFrameworkNames) {
        // The key includes the list of enabled framework names, so a different list produces a
        // different request.
        final TestLineMarkersKey key = new TestLineMarkersKey(file.getUrl(), enabledFrameworkNames);

        ClangTestLineMarkersRequest cachedAnswer = myContentDependentCache.getTestLineMarkersCache().get(key);
        if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
            return cachedAnswer;
        }

        final Document document = myContext.getIdeFacade().getDocument(file);
        if (document == null) return null;

        final TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
        final ClangTestLineMarkersRequest request
                = new ClangTestLineMarkersRequest(wf.getUrl(), docIdent, enabledFrameworkNames);
        myRequestsPlanner.send(request);

        myContentDependentCache.getTestLineMarkersCache().put(key, request);
        return request;
    }

    /**
     * Never returns null: a request is always created and sent.
     */
    @NotNull
    private ClangInlayHintsRequest
    sendInlayHints(@NotNull LocalWorkspaceFile wf,
                   @NotNull VirtualFile file,
                   @Nullable ClionClangNamehintConfigParams parameterConfig,
                   @Nullable ClionClangTypehintConfigParams typeConfig) {

        // requests for light virtual files are neither looked up in nor stored to the cache
        boolean isLightVirtualFile = file instanceof LightVirtualFile;

        // The two hint configs are part of the key, so changing either one produces a new request.
        InlayHintsKey cacheKey = new InlayHintsKey(file.getUrl(), parameterConfig, typeConfig);
        if (!isLightVirtualFile) {
            final var inlayHintsCache = myContentDependentCache.getInlayHintsCache();
            ClangInlayHintsRequest cachedAnswer = inlayHintsCache.get(cacheKey);

            if (cachedAnswer != null && !isCanceled(cachedAnswer)) {
                return cachedAnswer;
            }
        }

        final TextDocumentIdentifier docIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
        final ClangInlayHintsRequest request =
                new ClangInlayHintsRequest(myContext, wf.getUrl(), file, docIdent, parameterConfig, typeConfig);
        myRequestsPlanner.send(request);

        if (!isLightVirtualFile) {
            myContentDependentCache.getInlayHintsCache().put(cacheKey, request);
        }

        return request;
    }

    @Nullable
    private ClangSignatureHelpRequest sendSignatureHelp(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
        SignatureHelpKey cacheKey = new SignatureHelpKey(file.getUrl(), offset);

        ClangSignatureHelpRequest cachedAnswer = myContentDependentCache.getSignatureHelpCache().get(cacheKey);

        if (cachedAnswer != null && !isCanceled(cachedAnswer)) return cachedAnswer;

        // The identifier range is not needed here, so only the position parameters are computed.
        final TextDocumentPositionParams params = toTextDocumentPositionParams(file, offset);
        if (params == null) return null;

        final ClangSignatureHelpRequest request = new ClangSignatureHelpRequest(wf.getUrl(), params);
        myRequestsPlanner.send(request);

        myContentDependentCache.getSignatureHelpCache().put(cacheKey, request);

        return request;
    }

    /**
     * Find usages is never cached; each call sends a new request.
     */
    @Nullable
    private ClangFindUsagesRequest sendFindUsages(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
        final var lineInfo = findLine(file, offset, (text, lineColumn) -> {
            final TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
            final Position position = new Position(lineColumn.line, lineColumn.column);
            final TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);
            // The identifier range around the offset is found within the line text supplied by
            // findLine.
            return Pair.create(params, ClangUtils.findIdentifierRange(text, offset));
        });
        if (lineInfo == null) return null;

        final CLionFindUsagesParams params = new CLionFindUsagesParams(lineInfo.first);
        // Whether only static usages are searched is read from the project settings every time.
        params.setOnlyStatic(ClangdSettings.getInstance(myProject).getIndexerStaticOnly());

        final ClangFindUsagesRequest request = new ClangFindUsagesRequest(wf, params);
        myRequestsPlanner.send(request);

        return request;
    }

    @Nullable
    private ClangGetLocalVariablesRequest sendGetLocalVariables(@NotNull LocalWorkspaceFile wf,
                                                                @NotNull VirtualFile file,
                                                                int line) {
        // Column 0 is used because the request is scoped to a line, not to a position within it.
        final TextDocumentIdentifier textDocIdent = new TextDocumentIdentifier(myContext.getUrlConverter().toUri(file));
        final Position position = new Position(line, 0);
        final TextDocumentPositionParams params = new TextDocumentPositionParams(textDocIdent, position);

        final ClangGetLocalVariablesRequest request = new ClangGetLocalVariablesRequest(myContext, wf, params);
        // What the planner receives is the promise wrapper, while the caller gets the bare
        // request.
        myRequestsPlanner.send(ClangGetLocalVariablesRequest.createPromise(myContext, request));

        return request;
    }


    /**
     * The reparse parameter is not used in this method. Bracket matching is never cached.
     */
    @Nullable
    private ClangMatchAngleBracketRequest sendMatchAngleBracket(@NotNull LocalWorkspaceFile wf,
                                                    @NotNull ClangParseResponse reparse,
                                                    @NotNull VirtualFile file,
                                                    int offset) {
        final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
        if (paramsAndRange == null) return null;

        final ClangMatchAngleBracketRequest matchRequest = new ClangMatchAngleBracketRequest(wf, paramsAndRange.first);
        myRequestsPlanner.send(matchRequest.createPromise());

        return matchRequest;
    }

    /**
     * Preprocessor matching is never cached and goes to the planner as a promise, like bracket
     * matching.
     */
    @Nullable
    private ClangMatchPPRequest
    sendMatchPP(@NotNull LocalWorkspaceFile wf, @NotNull VirtualFile file, int offset) {
        final Pair<TextDocumentPositionParams, TextRange> paramsAndRange = getParamsAndRange(file, offset);
        if (paramsAndRange == null) return null;

        final ClangMatchPPRequest matchPPRequest = new ClangMatchPPRequest(wf.getUrl(), paramsAndRange.first);
        myRequestsPlanner.send(matchPPRequest.createPromise());

        return matchPPRequest;
    }
}
