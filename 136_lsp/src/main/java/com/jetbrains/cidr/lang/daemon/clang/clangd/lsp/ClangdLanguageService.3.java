/*
 * Holds the state of a clangd-backed language service that is also a pending-parse listener and a
 * PSI modification listener, so one object receives both kinds of events. Its shared state is a
 * daemon context, a local workspace and a requests planner, all final and non-null, so each is set
 * once when the object is built. Two atomic counters hold running tallies that different threads
 * can update without locks. Two platform user-data keys let a usage record and a cancel marker be
 * stored on a UserDataHolder under fixed keys.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.Consumer;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.Producer;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangPreprocessedReport;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdCanceledException;
import com.jetbrains.cidr.lang.daemon.clang.clangd.FullCompilationInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCheckPreprocessedCaseParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangAbstractRequest;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCancelParseNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangHeavyRequestBuilder;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteraction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromise;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromiseImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOpenNotification;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangProperty;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdFatalError;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.LocalWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.PendingParseListener;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {
	
	private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());

	/**
	 * Lookups match on this Key instance, not on its name string, so the static final field must
	 * be the one key used for every put and get.
	 */
	private static final Key<ClangdLanguageService.UsagesInfo> USAGES_MAP = new Key("UsagesMap");
	/**
	 * The value type is Object, so any value can be stored under this key and only its presence or
	 * absence carries meaning.
	 */
	private static final Key<Object> CANCELED_FLAG = new Key("CanceledFlag");

	@NotNull
	private final ClangDaemonContext myContext;
	@NotNull
	private final ClangLocalWorkspace myWorkspace;
	/**
	 * Protected rather than private, so subclasses can reach the planner directly.
	 */
	@NotNull
	protected final ClangdRequestsPlanner myRequestsPlanner;

	/**
	 * An AtomicLong keeps increments and decrements from several threads from losing updates,
	 * which a plain long field would not.
	 */
	@NotNull
	private final AtomicLong myNumOfPendingDuplicatedReparseNotifications;
	/**
	 * Kept separate from the reparse counter, so the two tallies move independently.
	 */
	@NotNull
	private final AtomicLong myNumOfWaitingDefferedRequestBuilders;

	/**
	 * Pairs integer ids with Exception objects; neither the HashMap nor the int counter is
	 * synchronized, so concurrent updates to one instance need outside locking.
	 */
	private static class UsagesInfo {

		@NotNull
		final Map<Integer, Exception> id2Stack = new HashMap<>(12);
		/**
		 * Starts at 0; being a plain int, it wraps to a negative value after Integer.MAX_VALUE
		 * increments.
		 */
		int nextID = 0;
	}
}
