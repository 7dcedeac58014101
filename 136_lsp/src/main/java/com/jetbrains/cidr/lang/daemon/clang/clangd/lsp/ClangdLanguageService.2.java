/*
 * Declares the state of a Clang language service that also acts as a pending-parse listener and a
 * PSI modification listener, as its implemented interfaces show. Two user-data keys let it attach
 * a usages record and a separate marker to any UserDataHolder, such as a request or a parse
 * result. A set of holders supports debug tracking of usage counts. The context, workspace and
 * requests planner are final and annotated NotNull, so they must be set once at construction.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.Consumer;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ThrowableConsumer;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultConsumer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ThrowableFunction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionSymbolInformation;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangASTReadRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangAbstractRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangHeavyRequestBuilder;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangPreprocessRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.navigationLight.ClangLightSymbolInfoResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.PendingParseListener;
import com.jetbrains.cidr.lang.daemon.clang.usages.ClangFoundUsage;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.logging.Level;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {

  /**
   * Key for the {@link UsagesInfo} stored as user data of a parse result or a request.
   */
  private static final Key<UsagesInfo> USAGES_MAP = new Key<UsagesInfo>("UsagesMap");

  /**
   * Typed as Object, so any value can be stored under it, and it is kept apart from USAGES_MAP so
   * one holder can carry both.
   */
  private static final Key<Object> CANCELED_FLAG = new Key<Object>("CanceledFlag");

  @NotNull
  private final ClangDaemonContext myContext;

  @NotNull
  private final ClangLocalWorkspace myWorkspace;

  /**
   * Protected rather than private, so subclasses can use the same planner instance.
   */
  @NotNull
  protected final ClangdRequestsPlanner myRequestsPlanner;

  /**
   * Holders, such as requests or parse results, that are currently tracked for the debug usage
   * count.
   */
  @NotNull
  private final Set<UserDataHolder> myDebugUsagesSet;

  /**
   * This structure is for debug tracking of usages count.
   * It shows a map "Usage ID -> Exception" for each alive user of a parser response (request or parse result).
   */
  private static class UsagesInfo {
    /**
     * Each Exception captures the stack at its creation, so an entry records where that usage
     * began. With capacity 12, HashMap rounds up to 16 buckets and resizes only after a 13th entry
     * at load factor 0.75.
     */
    @NotNull final Map<Integer, Exception> id2Stack = new HashMap<Integer, Exception>(12);
    /**
     * ID for the next usage, starting at 0. As an int it would wrap to negative after
     * Integer.MAX_VALUE increments.
     */
    int nextID = 0;
  }

}
