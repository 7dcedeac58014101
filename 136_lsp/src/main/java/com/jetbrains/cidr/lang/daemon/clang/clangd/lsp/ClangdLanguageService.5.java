/*
 * Declares the state of a clangd-backed language service: one class that implements
 * ClangLanguageService, PendingParseListener and PsiModificationTracker.Listener, so a single
 * instance serves requests and also receives both kinds of callbacks. Per-file and per-holder
 * bookkeeping is attached through two static keys, and the remaining collaborators are held in
 * final fields that are fixed at construction.
 */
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

  /**
   * Keyed by the class name, so log output and log settings for this service share that category.
   */
  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());

  /**
   * Per-workspace-file slot mapping each OpenRequestId to an Integer, with HashMap::new given as
   * the supplier of a fresh empty map for the slot.
   */
  private static final WorkspaceFile.Key<Map<OpenRequestId, Integer>> OPEN_REQUESTS =
    new WorkspaceFile.Key<>("OpenRequests", HashMap::new);

  /**
   * IntelliJ user-data key under which a UsagesInfo can be stored on any UserDataHolder.
   */
  private static final Key<UsagesInfo> USAGES_MAP = new Key<>("UsagesMap");

  /**
   * Bookkeeping attached through USAGES_MAP: integer ids paired with Exception objects, each
   * carrying the stack trace captured where it was constructed.
   */
  private static class UsagesInfo {
    /**
     * Starts with capacity 12; the map grows past that as entries are added, so it is not a limit.
     */
    @NotNull final Map<Integer, Exception> id2Stack = new HashMap<>(12);
    /**
     * Counter for the next id, starting at 0; nothing shown here advances it or guards it across
     * threads.
     */
    int nextID = 0;
  }

  @NotNull private final ClangDaemonContext myContext;
  @NotNull protected final Project myProject;
  @NotNull private final ClangLocalWorkspace myWorkspace;
  @NotNull private final ClangIdeFacade myIdeFacade;
  /**
   * Protected, as is myProject, so subclasses reach the planner directly; being final, it cannot
   * be swapped after construction.
   */
  @NotNull
  protected final ClangdRequestsPlanner myRequestsPlanner;
  /**
   * Set of UserDataHolder objects, the same type USAGES_MAP attaches to; its concrete set
   * implementation is chosen where the field is assigned.
   */
  @NotNull
  private final Set<UserDataHolder> myDebugUsagesSet;
}
