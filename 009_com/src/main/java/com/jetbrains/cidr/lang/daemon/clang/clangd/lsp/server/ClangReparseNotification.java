/*
 * Builds and sends a clangd reparse notification for one file, carrying its compile command,
 * clang-tidy, name-hint, unused-include and data-flow settings plus the file's macro definitions.
 * createPromise defers the build to the heavy-request builder and declares that the interaction
 * reads the file's and its macros file's content and writes the file's AST. On send, the macros
 * file is synchronized first and the reparse is issued next. The ClangParseResponse is finished as
 * successful after a send, and as failed when the notification is skipped or rejected, including
 * rejection before the notification is built. After the state transition, the response records the
 * unsaved files and the file records its compile command.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangReparseNotification extends ClangFileBasedNotification<ClangReparseNotification.ReparseData> {
  @NotNull
  private final ClangParseResponse myResponse;

  @NotNull
  public static ClangInteractionPromise<ClangReparseNotification> createPromise(@NotNull ClangHeavyRequestBuilder builder,
                                                                                @NotNull ClangDaemonContext context,
                                                                                @NotNull VirtualFile virtualFile,
                                                                                @NotNull ClangParseResponse response) {
    // The deferred create may yield null when the project is disposed, the file is banned or no
    // compile command exists.
    CompletableFuture<ClangReparseNotification> futureRequest = builder.later(() -> create(context, virtualFile, response));

    return new ClangInteractionPromiseImpl.Builder<>(ClangInteractionType.Reparse, futureRequest)
      .addReadAccessedProperties(response.getUrl(), ClangProperty.Content)
      .addReadAccessedProperties(ClangRequestsHelper.getMacrosFileUrl(context, response.getUrl()), ClangProperty.Content)
      .addWriteAccessedProperties(response.getUrl(), ClangProperty.Ast)
      .addRejectedHandler(() -> ClangLanguageServiceUtils.finishOperation(response, false))
      .create();
  }

  /**
   * Returns null in three cases: disposed project, URL banned by the guard, or no compilation
   * command for the file; callers must handle null.
   */
  @Nullable
  public static ClangReparseNotification create(@NotNull ClangDaemonContext context,
                                                @NotNull VirtualFile virtualFile,
                                                @NotNull ClangParseResponse response) {
    if (context.getProject().isDisposed()) {
      return null;
    }

    Project project = context.getProject();
    String url = response.getUrl();
    int version = response.getVersion();
    boolean cancellable = response.isCancellable();

    // Banned files are not reparsed; the warning is logged together with a fresh exception so the
    // calling stack is visible.
    if (!ClangRequestsHelper.isAllowedByGuard(context, url)) {
      if (ClangDebugLevel.isWarnOrMore()) {
        ClangUtils.logExceptionOnce(Level.WARNING, "File [" + url + "] was banned!", new Exception());
      }
      return null;
    }

    Pair<ClionCompileCommandParams, String> compileParamsAndMacros =
      context.getIdeFacade().getCompilationCommand(context.getUrlConverter(), project, virtualFile,
                                                   ClangRequestsHelper.getMacrosFilePath(context, url));
    // The pair's first element is the compile command and the second is the macro definitions
    // text, which may be null.
    if (compileParamsAndMacros == null) return null;
    ClionCompileCommandParams compileParams = compileParamsAndMacros.first;
    String macros = compileParamsAndMacros.second;

    ClionClangTidyConfigParams clangTidyConfig = context.getIdeFacade().getClangTidyConfig(project, virtualFile);
    ClionClangNamehintConfigParams clangNamehintConfig = context.getIdeFacade().getNamehintConfig();
    UnusedIncludesInspectionMode unusedInspectionMode = context.getIdeFacade().getUnusedIncludesInspectionMode(project, virtualFile);
    // Cancellable parses leave the diagnostics choice to the server (Auto); non-cancellable ones
    // request diagnostics explicitly (Yes).
    ClionWantDiagnostics WantDiags = cancellable ? ClionWantDiagnostics.Auto : ClionWantDiagnostics.Yes;
    boolean isDFAEnabled = context.getIdeFacade().isDFAEnabled(project, virtualFile);

    VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
    docId.setUri(context.getUrlConverter().toUri(url));
    docId.setVersion(version);

    ClionReparseTextDocumentParams params = new ClionReparseTextDocumentParams(docId, compileParams, clangTidyConfig, clangNamehintConfig,
                                                                               unusedInspectionMode, WantDiags, isDFAEnabled);
    // With name hints disabled, the namehints future is completed with null right away, so nothing
    // waiting on it stays pending.
    if (!areNamehintsEnabled(clangNamehintConfig)) {
      response.getNamehints().complete(null);
    }

    // notNullize turns a missing macros string into an empty one, matching the non-null
    // macroDefinitions field.
    ReparseData reparseData = new ReparseData(context, url, params, StringUtil.notNullize(macros));
    return new ClangReparseNotification(context, response, reparseData);
  }

  private ClangReparseNotification(@NotNull ClangDaemonContext context, @NotNull ClangParseResponse response, @NotNull ReparseData data) {
    super(context, response.getUrl(), response.getVersion(), true, data);
    myResponse = response;
  }

  @Override
  @NotNull
  public ClangInteractionType getType() {
    return ClangInteractionType.Reparse;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // The file must already be open on the server side; the assertion is only checked when
    // assertions are enabled.
    assert ws.isOpenedRemotely(myUrl);
    if (ClangDebugLevel.isWarnOrMore()) ClangUtils.warnClangd(LOG, "Reparsing file " + myUrl + " of version " + myParams.params.getTextDocument().getVersion());

    myContext.getTelemetry().getGeneralTelemetry().notifyReparseSent(this);

    // The macros file goes first so the server holds the current definitions before it reparses;
    // updateMacrosFile sends a change only when the text differs from what was stored.
    ClangRequestsHelper.updateMacrosFile(myParams.context, myParams.url, myParams.macroDefinitions, server, ws);
    // doSend always returns true, so in practice every send finishes the response as successful.
    if (doSend(server, myParams)) {
      ClangLanguageServiceUtils.finishOperation(myResponse, true);
      return true;
    }
    return false;
  }

  @Override
  public void onSkipped(@NotNull ClangRemoteWorkspace ws) {
    super.onSkipped(ws);
    // Skipped and rejected notifications finish the response as failed so it does not stay
    // pending.
    ClangLanguageServiceUtils.finishOperation(myResponse, false);
  }

  @Override
  public void onRejected() {
    super.onRejected();
    ClangLanguageServiceUtils.finishOperation(myResponse, false);
  }

  @Override
  protected void toNextRemoteState(@NotNull ClangRemoteWorkspace ws, @NotNull ReparseData params) {
    super.toNextRemoteState(ws, params);
    // Stores a snapshot of the URLs that are unsaved at this point on the parse response.
    myResponse.putUserData(ClangParseResponse.UNSAVED_FILES, ws.getUnsavedFiles());
  }

  @Override
  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull ReparseData params) {
    super.toNextRemoteState(wf, params);
    // Storing the compile command is what makes isParsed report true for this URL afterwards.
    wf.put(RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND, params.params);
  }

  /**
   * Issues the clionReparse call and reports success unconditionally.
   */
  static boolean doSend(@NotNull ClangServer server,
                        @NotNull ClangReparseNotification.ReparseData data) {
    server.clionReparse(data.params);
    return true;
  }

  /**
   * Immutable payload for the notification: context and URL for the macros-file update, the
   * reparse parameters, and the macro definitions text.
   */
  static class ReparseData {
    @NotNull public final ClangDaemonContext context;
    @NotNull public final String url;
    @NotNull public final ClionReparseTextDocumentParams params;
    @NotNull public final String macroDefinitions;

    ReparseData(@NotNull ClangDaemonContext context,
                @NotNull String url,
                @NotNull ClionReparseTextDocumentParams params,
                @NotNull String macroDefinitions) {
      this.context = context;
      this.url = url;
      this.params = params;
      this.macroDefinitions = macroDefinitions;
    }
  }

  /**
   * A null config counts as name hints disabled.
   */
  private static boolean areNamehintsEnabled(@Nullable ClionClangNamehintConfigParams params) {
    return params != null && params.isEnableNamehints();
  }
}
