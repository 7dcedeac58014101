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

	private static final Key<ClangdLanguageService.UsagesInfo> USAGES_MAP = new Key("UsagesMap");
	private static final Key<Object> CANCELED_FLAG = new Key("CanceledFlag");

	@NotNull
	private final ClangDaemonContext myContext;
	@NotNull
	private final ClangLocalWorkspace myWorkspace;
	@NotNull
	protected final ClangdRequestsPlanner myRequestsPlanner;

	@NotNull
	private final AtomicLong myNumOfPendingDuplicatedReparseNotifications;
	@NotNull
	private final AtomicLong myNumOfWaitingDefferedRequestBuilders;

	private static class UsagesInfo {

		@NotNull
		final Map<Integer, Exception> id2Stack = new HashMap<>(12);
		int nextID = 0;
	}

	private static void setCanceled(@NotNull UserDataHolder something) {
		if (something == null) {
			$$$reportNull$$$0(93);
		}

		something.putUserData(CANCELED_FLAG, true);
	}

	// Cancels the parse only when nothing uses its response any more.
	private void cancelParseGently(@NotNull LocalWorkspaceFile wf, @Nullable ClangParseResponse response) {
		if (wf == null) {
			$$$reportNull$$$0(94);
		}

		if (response != null) {
			ClangdLanguageService.UsagesInfo usages = computeIfAbsent(response, USAGES_MAP, () -> {
				return new ClangdLanguageService.UsagesInfo();
			});

			// An empty usage map means no caller holds this response any more, so cancelling
			// cannot take a result away from anyone; the map is created on first access so a
			// response never tracked counts as unused.
			if (usages.id2Stack.isEmpty()) {
				cancelParse(wf, response);
			}

		}
	}

	private void cancelParse(@NotNull LocalWorkspaceFile wf, @NotNull ClangParseResponse response) {
		if (wf == null) {
			$$$reportNull$$$0(95);
		}

		if (response == null) {
			$$$reportNull$$$0(96);
		}

		// A cancel is sent only when the parse can be cancelled, the file has moved past the
		// version this parse was started for, and some answers are still outstanding; a response
		// for the current version is left running since its result is still wanted.
		if (response.isCancellable() && wf.getVersion() > response.getVersion() && !ClangParseResponse.areAnswersCompleted(response)) {
			this.sendCancelParse("cancelParse", response);
		}

	}

	private void cancelRequest(@NotNull ClangAbstractRequest<?, ?> request) {
		if (request == null) {
			$$$reportNull$$$0(97);
		}

		// A request already marked canceled, or whose response is done, gets no second cancel;
		// only a cancel actually sent marks the request.
		if (!isCanceled(request)) {
			if (!request.getResponse().isDone()) {
				// The cancel bypasses normal scheduling so it can overtake queued work instead of
				// waiting behind the request it targets.
				this.myRequestsPlanner.sendImmediately(request.cancel());
				setCanceled(request);
			}

		}
	}

	private void sendCancelParse(@NotNull String reason, @NotNull ClangParseResponse response) {
		if (reason == null) {
			$$$reportNull$$$0(98);
		}

		if (response == null) {
			$$$reportNull$$$0(99);
		}

		// The canceled flag makes this idempotent: the notification, the Failed state and the
		// exceptional completion happen at most once per response even if several paths try to
		// cancel it.
		if (!isCanceled(response)) {
			this.myRequestsPlanner.send(new ClangCancelParseNotification(this.myContext, response));
			setCanceled(response);
			// The state is moved to Failed before the answers complete, so code reacting to the
			// exceptional completion already sees the final state.
			response.nextOpState(ClangParseResponse.OpState.Failed);
			ClangParseResponse.completeAnswersExceptionally(response, new ClangdCanceledException(reason));
		}

	}

	@NotNull
	private static <T> T computeIfAbsent(@NotNull UserDataHolder holder, @NotNull Key<T> key, @NotNull Producer<? extends T> producer) {
		T data;
		if (holder == null) {
			$$$reportNull$$$0(100);
		}

		if (key == null) {
			$$$reportNull$$$0(101);
		}

		if (producer == null) {
			$$$reportNull$$$0(102);
		}

		data = holder.getUserData(key);
		if (data == null) {
			data = producer.produce();

			assert data != null;

			holder.putUserData(key, data);
		}

		Object value = data;
		if (value == null) {
			$$$reportNull$$$0(103);
		}

		return (T) value;
	}

	@Override
	@NotNull
	public String getClangdModulesPath() {
		String clangdModulesPath = this.myContext.getClangdModulesPath();
		if (clangdModulesPath == null) {
			$$$reportNull$$$0(104);
		}

		return clangdModulesPath;
	}

	@Override
	@NotNull
	public String getCpp20ModulesPath() {
		String cpp20ModulesPath = this.myContext.getCpp20ModulesPath();
		if (cpp20ModulesPath == null) {
			$$$reportNull$$$0(105);
		}

		return cpp20ModulesPath;
	}

	@Override
	public boolean isIndexer() {
		return this.myContext.isIndexer();
	}

	@Override
	@NotNull
	public CompletableFuture<ClangPreprocessedReport> generatePreprocessedReport(@NotNull List<String> urls, boolean allowOpeningFiles) {
		if (urls == null) {
			$$$reportNull$$$0(106);
		}

		final CompletableFuture<ClangPreprocessedReport> result = new CompletableFuture();
		final List<CompletableFuture<ClangPreprocessedReport.PreprocessedFile>> crashReportFutures = new ArrayList();
		java.util.function.Consumer<String> processUrl = targetUrl -> {
			final CompletableFuture<ClangPreprocessedReport.PreprocessedFile> crashReportFuture = new CompletableFuture();
			// Every url adds its future before anything can complete it, so the allOf below waits
			// for all of them.
			crashReportFutures.add(crashReportFuture);
			ClangRemoteWorkspace ws = this.getContext().getRemoteWorkspace();
			String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(this.myContext, targetUrl);
			final String cpp20ModuleMapUrl = VirtualFileManager.constructUrl("file", this.getContext().getCpp20ModuleMapPath());
			final String stdModuleMapUrl = VirtualFileManager.constructUrl("file", this.getContext().getModuleMapPath());
			// Module maps are read once per url on the calling thread and captured, so the report
			// holds the maps as they were when the request was built.
			final String cpp20ModuleMap = StringUtil.notNullize(ws.getContent(cpp20ModuleMapUrl));
			final String stdModuleMap = StringUtil.notNullize(ws.getContent(stdModuleMapUrl));
			ClangInteraction preprocessRequest = ClangInteraction.newInteraction("CrashReport").action((BiConsumer<ClangServer, ClangRemoteWorkspace>) (server, _ws) -> {
				ClionReparseTextDocumentParams cc = _ws.getReparseParams(targetUrl);
				String macros = StringUtil.notNullize(_ws.getContent(macrosUrl));
				ClangParseResponse lastParseResponse = this.myContext.getLocalWorkspace().apply(targetUrl, (wf) -> {
					return wf.getLastParseResponse();
				});
				ClangUtils.tie(crashReportFuture,
						server.clionPreprocessFile(new CLionClangPreprocessParams(cc.getCompilationCommand(), null, null, null, null))
								.thenApply((res) -> createPreprocessedFile(this.myContext.getUrlConverter().fromUrl(targetUrl), cc, macros, cpp20ModuleMap, stdModuleMap, lastParseResponse, res, (Throwable) null))
								.exceptionally((ex) -> createPreprocessedFile(this.myContext.getUrlConverter().fromUrl(targetUrl), cc, macros, cpp20ModuleMap, stdModuleMap, lastParseResponse, (CLionClangPreprocessResult) null, ex)));
			}).requiresRecover().onSkipped((Runnable) () -> {
				crashReportFuture.complete(null);
			}).onRejected(() -> {
				crashReportFuture.complete(null);
			}).create();
			ClangInteractionPromise preprocessPromise = new ClangInteractionPromiseImpl.Builder<>(preprocessRequest)
					.addReadAccessedProperties(macrosUrl, ClangProperty.Content)
					.addWriteAccessedProperties(macrosUrl, ClangProperty.Content)
					.addReadAccessedProperties(targetUrl, ClangProperty.Content)
					.addReadAccessedProperties(targetUrl, ClangProperty.Ast).create();
			// Without reparse params the server has no compilation command for the file, so a
			// reparse is scheduled first and the preprocess is sent after it.
			if (ws.getReparseParams(targetUrl) != null) {
				this.myRequestsPlanner.send(preprocessPromise);
			} else if (allowOpeningFiles) {
				ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
				this.myContext.getLocalWorkspace().modifyWithRead(targetUrl, (wf) -> {
					VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(targetUrl);
					if (file != null) {
						this.scheduleReparse(file, wf, null, deferrer, true);
						this.myRequestsPlanner.send(preprocessPromise);
					} else {
						crashReportFuture.complete(null);
					}

				});
				// Deferred work from the reparse runs only after leaving the workspace
				// modification, not inside it.
				deferrer.runDeferred();
			} else {
				// Here the future is never completed, which leaves the combined result waiting on
				// it.
				LOG.warn("Failed to get compilation command for previously parsed file " + targetUrl);
			}

		};

		for (String url : urls) {
			if (allowOpeningFiles) {
				VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(url);
				if (file != null) {
					// The identity hash of the per-call lambda makes the open request id distinct
					// between concurrent calls for the same file.
					SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(this.getClass(), "generatePreprocessedReport for " + file.getPath() + "[" + System.identityHashCode(processUrl) + "]");

					try {
						// The document is held open only while the requests are queued; the
						// finally releases this open request even if queuing throws.
						this.notifyDocumentOpened(file, openRequestId);
						processUrl.accept(url);
					} finally {
						this.notifyDocumentClosed(file, openRequestId);
					}
				}
			} else {
				processUrl.accept(url);
			}
		}

		CompletableFuture.allOf((CompletableFuture[]) crashReportFutures.toArray(new CompletableFuture[0])).whenComplete((res, ex) -> {
			if (ex != null) {
				LOG.warn("Failed to generate crash reports!", ex);
				result.complete(null);
			} else {
				try {
					List<ClangPreprocessedReport.PreprocessedFile> crashReports = new ArrayList();

					for (CompletableFuture<ClangPreprocessedReport.PreprocessedFile> reportFuture : crashReportFutures) {

						// allOf completed normally, so every future is done and get below does not
						// block.
						assert reportFuture.isDone();

						ClangPreprocessedReport.PreprocessedFile file = reportFuture.get();
						if (file != null) {
							crashReports.add(file);
						}
					}

					result.complete(new ClangPreprocessedReport(crashReports));
				} catch (ExecutionException | InterruptedException ee) {
					LOG.warn(ee);
					result.complete(null);
				}

			}
		});
		if (result == null) {
			$$$reportNull$$$0(107);
		}

		return result;
	}

	private static ClangPreprocessedReport.@Nullable PreprocessedFile createPreprocessedFile(@NotNull String path, @NotNull ClionReparseTextDocumentParams cc, @NotNull String macros, @NotNull String cpp20ModuleMap, @NotNull String stdModuleMap, @Nullable ClangParseResponse lastParseReponse, @Nullable CLionClangPreprocessResult ppRes, @Nullable Throwable ex) {
		if (path == null) {
			$$$reportNull$$$0(108);
		}

		if (cc == null) {
			$$$reportNull$$$0(109);
		}

		if (macros == null) {
			$$$reportNull$$$0(110);
		}

		if (cpp20ModuleMap == null) {
			$$$reportNull$$$0(111);
		}

		if (stdModuleMap == null) {
			$$$reportNull$$$0(112);
		}

		// With neither a result nor an error the request produced nothing, so no file is added to
		// the report.
		if (ppRes == null && ex == null) {
			return null;
		} else {
			String lastDiags = null;
			if (lastParseReponse != null) {
				// Diagnostics are taken only if the last parse already completed normally; a
				// pending or failed parse leaves lastDiags null rather than waiting.
				Supplier<List<ClangDiagnostic>> lastDiagsSupplier = CidrConcurrentUtilsKt.getIfCompletedNormally(lastParseReponse.getDiagnostics());
				if (lastDiagsSupplier != null) {
					List<ClangDiagnostic> lastDiagsList = lastDiagsSupplier.get();
					if (lastDiagsList != null) {
						StringBuilder lastDiagsBuilder = new StringBuilder();

						for (ClangDiagnostic lastDiag : lastDiagsList) {
							lastDiagsBuilder.append(lastDiag.toString()).append("\n");
						}

						lastDiags = lastDiagsBuilder.toString();
					}
				}
			}

			String clangTidyConfig = "";
			String clionClangTidyConfig = "";
			if (cc.getClangTidyOptions() != null) {
				clangTidyConfig = StringUtil.notNullize(cc.getClangTidyOptions().getConfig());
				clionClangTidyConfig = StringUtil.notNullize(cc.getClangTidyOptions().getClionConfig());
			}

			String clazyConfig = "";
			if (cc.getClazyOptions() != null) {
				clazyConfig = StringUtil.notNullize(cc.getClazyOptions().getConfig());
			}

			// A missing mode is reported as Off so the report always carries a value.
			UnusedIncludesInspectionMode uiMode = cc.getUnusedIncludesInspectionMode() != null ? cc.getUnusedIncludesInspectionMode() : UnusedIncludesInspectionMode.Off;
			String diags = ex != null ? ExceptionUtil.getThrowableText(ex) : "";
			String ppBody = ppRes != null ? ppRes.getOutput() : "";
			return new ClangPreprocessedReport.PreprocessedFile(path, lastDiags, cc.getCompilationCommand().getCommandLine(), clangTidyConfig, clionClangTidyConfig, clazyConfig, cc.getDFAOptions(), uiMode, diags, ppBody, macros, cpp20ModuleMap, stdModuleMap);
		}
	}

	@Override
	@NotNull
	public String printStats(@NotNull String linePrefix) {
		if (linePrefix == null) {
			$$$reportNull$$$0(113);
		}

		String s = this.myContext.getLocalWorkspace().printStats(linePrefix) + linePrefix + "Num of pending duplicated reparse notifications = " + this.myNumOfPendingDuplicatedReparseNotifications.get() + "\n" + linePrefix + "Num of waiting deferred builders = " + this.myNumOfWaitingDefferedRequestBuilders.get() + "\n" + this.myContext.getCrashHandler().printStats(linePrefix + "Blacklist: ");
		if (s == null) {
			$$$reportNull$$$0(114);
		}

		return s;
	}

	@Override
	@NotNull
	public ClangStopData stop() {
		// Stats are logged before disposal, while the workspace and crash handler still hold their
		// counts.
		ClangUtils.warnClangd(LOG, this.printStats("  "));
		// The context is disposed before the planner stops; the stop data is what the planner
		// returns afterwards.
		Disposer.dispose(this.myContext);
		ClangStopData data = this.myRequestsPlanner.stop();
		if (data == null) {
			$$$reportNull$$$0(115);
		}

		return data;
	}

	@Override
	public int getVersion(@NotNull VirtualFile file) {
		if (file == null) {
			$$$reportNull$$$0(116);
		}

		return (Integer) this.myWorkspace.apply(file.getUrl(), (wf) -> {
			return wf.getVersion();
		});
	}

	@Override
	@TestOnly
	@NotNull
	public CompletableFuture<ClionPublishDiagnosticsParams> checkPreprocessedCase(@NotNull File crashCase, @NotNull FullCompilationInfo ccInfo) {
		if (crashCase == null) {
			$$$reportNull$$$0(117);
		}

		if (ccInfo == null) {
			$$$reportNull$$$0(118);
		}

		ClangUrlConverter conv = this.myContext.getUrlConverter();
		String crashCaseUri = conv.toUri(crashCase, false);
		// The crash case is sent as version 1 with "/dev/null" for the macros file, so only the
		// preprocessed text and the given command drive the check.
		CLionCheckPreprocessedCaseParams params = new CLionCheckPreprocessedCaseParams(crashCaseUri, new ClionReparseTextDocumentParams(new VersionedTextDocumentIdentifier(crashCaseUri, 1), new ClionCompileCommandParams(conv.toUri(new File(ccInfo.targetFile), false), conv.toUri(new File(ccInfo.entryFile), false), (new File(ccInfo.entryFile)).getParent(), ccInfo.compilationCommand, "/dev/null", ccInfo.usePredefines), new ClionClangTidyConfigParams(ccInfo.ourClangTidyConfig, ccInfo.clangTidyConfig, false), ccInfo.unusedMode, new CLionClazyConfigParams(ccInfo.clazyConfig), ClionWantDiagnostics.Yes, ccInfo.dfaOptions, 0));
		CompletableFuture<ClionPublishDiagnosticsParams> result = new CompletableFuture();
		// Rejected or skipped interactions complete the result with null so test callers are not
		// left waiting.
		this.myRequestsPlanner.getServerAccessor().post(ClangInteraction.newInteraction("checkPreprocessedCase").requiresRecover().action((Consumer) server -> _lambda$checkPreprocessedCase$59(result, params, (ClangServer) server)).onRejected(() -> {
			result.complete(null);
		}).onSkipped((Runnable) () -> {
			result.complete(null);
		}).create());
		if (result == null) {
			$$$reportNull$$$0(119);
		}

		return result;
	}

	@Override
	@TestOnly
	public boolean hadCrashes() {
		return this.myContext.getCrashHandler().hadCrashes();
	}

	@Override
	@Nullable
	public ClangdFatalError getFatalError() {
		return this.myRequestsPlanner.getServerAccessor().getFatalError();
	}

	@Override
	public boolean notifyDocumentOpened(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
		if (file == null) {
			$$$reportNull$$$0(120);
		}

		if (openRequestId == null) {
			$$$reportNull$$$0(121);
		}

		return (Boolean) this.myWorkspace.applyWithRead(file.getUrl(), (wf) -> {
			ApplicationManager.getApplication().assertReadAccessAllowed();
			// Unacceptable files are refused before an open request is recorded, so they leave no
			// trace in the workspace.
			if (!this.isAcceptable(file)) {
				return false;
			} else {
				// The open request is recorded on every call, but the open notification is sent
				// only on the first, when the file is not yet opened; later opens only add to the
				// requests.
				addOpenRequest(wf, openRequestId);
				if (!wf.isOpened()) {
					Document document = this.myContext.getIdeFacade().getDocument(file);
					// The preamble is recorded before taking the next open version, so the
					// notification sent with that version matches the recorded preamble.
					wf.preambleChanged(ClangUtils.skipPreamble(document));
					int nextVersion = wf.nextOpen();
					this.myRequestsPlanner.send(ClangOpenNotification.create(this.myContext, file, nextVersion));
				}

				return true;
			}
		});
	}
}
