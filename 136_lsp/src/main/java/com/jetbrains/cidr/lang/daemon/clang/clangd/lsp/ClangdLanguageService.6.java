/*
 * Holds the per-project state of a Clang language service that is also a pending-parse listener
 * and a PSI modification listener. Its final fields give every request and callback on one
 * instance the same daemon context, IDE facade, request planner, content-dependent caches,
 * thread-safe counter and two Guava caches of go-to requests.
 */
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
 * One instance fills three roles: it answers language-service calls and receives parse and PSI
 * modification callbacks, so any state those callbacks touch is shared with the request paths.
 */
public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {
    /**
     * Final and non-null, so it stays fixed for the life of the service.
     */
    @NotNull private final ClangDaemonContext myContext;
    /**
     * Protected, like the planner below, so subclasses and classes in this package can reach it
     * directly.
     */
    @NotNull protected final Project myProject;

    @NotNull private final ClangIdeFacade myIdeFacade;

    @NotNull protected final ClangdRequestsPlanner myRequestsPlanner;
    @NotNull private final ClangdContentDependentCaches myContentDependentCache;

    /**
     * An AtomicLong lets callers on different threads read and bump this counter without a lock.
     */
    @NotNull private final AtomicLong myProfileModificationCounter;

    /**
     * A Guava cache holding at most one ClangGotoDefinitionRequest for each equal
     * GotoDefinitionKey.
     */
    @NotNull private final Cache<GotoDefinitionKey, ClangGotoDefinitionRequest> myGotoDefinitionCache;
    /**
     * Shares the key type of the definition cache but stores type-declaration requests separately,
     * so the two lookups at one key never overwrite each other.
     */
    private final Cache<GotoDefinitionKey, ClangGotoTypeDeclarationRequest> myGotoTypeDeclarationCache;
}
