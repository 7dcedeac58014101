/*
 * Connects the IDE's C/C++ language service contract to a clangd-based backend: the class
 * implements ClangLanguageService and also listens for pending parses and for PSI
 * modification-count changes. Its collaborators (daemon context, project, local workspace, IDE
 * facade and requests planner) are final, non-null references fixed at construction. Three
 * AtomicLong counters hold the mutable state, so they can be read and updated from several threads
 * without locking. Per-file bookkeeping of open requests lives on workspace files under one static
 * key rather than in a field of this class.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangChangeNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCloseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLine;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLineArgument;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangDeleteNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangFolderChangeNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangHeavyRequestBuilder;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromise;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangParseCommandLineRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReparseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangSaveRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangVisibility;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.PendingParseListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFile;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {
  /**
   * The logger is looked up by the fully qualified class name through getName().
   */
  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());
  /**
   * Key under which each WorkspaceFile keeps a map from OpenRequestId to Integer, named
   * "OpenRequests" with HashMap::new passed as the map factory; being static, one key is shared by
   * every instance of this service.
   */
  private static final WorkspaceFile.Key<Map<OpenRequestId, Integer>> OPEN_REQUESTS =
      new WorkspaceFile.Key<>("OpenRequests", HashMap::new);


  /**
   * Daemon context given at construction; being final, it cannot be replaced later.
   */
  @NotNull
  private final ClangDaemonContext myContext;
  /**
   * Protected rather than private so subclasses can use the project directly.
   */
  @NotNull
  protected final Project myProject;
  @NotNull
  private final ClangLocalWorkspace myWorkspace;
  @NotNull
  private final ClangIdeFacade myIdeFacade;
  /**
   * Also protected, so subclasses work with the same planner instance as this class.
   */
  @NotNull
  protected final ClangdRequestsPlanner myRequestsPlanner;
  /**
   * Modification counter kept atomic so concurrent increments are not lost.
   */
  @NotNull
  private final AtomicLong myProfileModificationCounter;
  /**
   * Count of pending duplicated reparse notifications, atomic for the same reason as the counter
   * above.
   */
  @NotNull
  private final AtomicLong myNumOfPendingDuplicatedReparseNotifications;
  /**
   * Count of waiting deferred request builders, likewise updated atomically.
   */
  @NotNull
  private final AtomicLong myNumOfWaitingDefferedRequestBuilders;

}
