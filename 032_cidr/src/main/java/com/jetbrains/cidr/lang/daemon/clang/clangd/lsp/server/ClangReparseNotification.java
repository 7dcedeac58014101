/*
 * Builds a clangd reparse notification for one file and sends it. createPromise defers create to
 * the heavy-request builder and declares the properties the interaction touches: it reads the
 * content of the file and its macros file, and it writes the file's AST. create gathers the
 * compilation command, clang-tidy, namehint, unused-include and DFA settings into the reparse
 * parameters; it yields null when the project is disposed or the guard refuses the URL. On send,
 * the notification first pushes changed macro definitions, plus the QObject definitions for Qt
 * Core command lines, then issues the reparse. The shared ClangParseResponse is finished as
 * successful after a send and as failed on skip or rejection.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;

import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangReparseNotification extends ClangFileBasedNotification<ClangReparseNotification.ReparseData> {
  @NotNull
  private final ClangParseResponse myResponse;
  @NotNull
  private final String myMacrosUrl;
  private final int myMacrosVersion;
  @NotNull
  private final String myMacroDefinitions;

  @NotNull
  public static ClangInteractionPromise<ClangReparseNotification> createPromise(@NotNull ClangHeavyRequestBuilder builder,
                                                                                @NotNull ClangDaemonContext context,
                                                                                @NotNull VirtualFile virtualFile,
                                                                                @NotNull ClangParseResponse response,
                                                                                @NotNull String macrosUrl,
                                                                                int macrosVersion) {
    // create runs later on the builder and may produce null, so the future can complete with no
    // notification.
    CompletableFuture<ClangReparseNotification> futureRequest = builder.later(() -> create(context, virtualFile, response, macrosUrl, macrosVersion));
    // The read/write property declarations are keyed by URL, one set for the parsed file and one
    // for its macros file; the rejected handler finishes the response with failure.
    ClangInteractionPromise<ClangReparseNotification> promise = new ClangInteractionPromiseImpl.Builder<>(ClangReparseNotification.class, futureRequest)
      .addReadAccessedProperties(response.getUrl(), ClangProperty.Content)
      .addReadAccessedProperties(ClangRequestsHelper.getMacrosFileUrl(context, response.getUrl()), ClangProperty.Content)
      .addWriteAccessedProperties(response.getUrl(), ClangProperty.Ast)
      .addRejectedHandler(() -> ClangLanguageServiceUtils.finishOperation(response, false))
      .create();
    return promise;
  }

  /**
   * Returns null either when the project is already disposed or when the guard does not allow the
   * URL; otherwise it returns a fully built notification.
   */
  @Nullable
  private static ClangReparseNotification create(@NotNull ClangDaemonContext context,
                                                 @NotNull VirtualFile virtualFile,
                                                 @NotNull ClangParseResponse response,
                                                 @NotNull String macrosUrl,
                                                 int macrosVersion) {
    // Checked before anything else is read from the project.
    if (context.getProject().isDisposed()) return null;

    Project project = context.getProject();
    String url = response.getUrl();
    int version = response.getVersion();
    boolean cancellable = response.isCancellable();
    if (ClangRequestsHelper.isAllowedByGuard(context, url)) {
      // Round-trips macrosUrl through toUri and fromUri to get the path form that the IDE facade
      // expects for the compilation command.
      String macrosPath = context.getUrlConverter().fromUri(context.getUrlConverter().toUri(macrosUrl));
      ClangdCompilationCommand cc = context.getIdeFacade().getCompilationCommand(context.getUrlConverter(), project, virtualFile, macrosPath);
      Trustworthiness trustworthiness;
      final ClionCompileCommandParams compileParams;
      final String macros;
      if (cc != null) {
        trustworthiness = cc.trustworthiness;
        compileParams = cc.ccParams;
        macros = cc.ppDefines;
      }
      else {
        // With no compilation command, the file's own URI fills both URI fields, with an empty
        // string, no arguments, "/dev/null" and no macros; the empty argument list then also fails
        // the "--target=" check below, so with(4) is applied as well.
        trustworthiness = new Trustworthiness(1);
        String targetURI = context.getUrlConverter().toUri(virtualFile.getUrl());
        compileParams = new ClionCompileCommandParams(targetURI, targetURI, "", Collections.emptyList(), "/dev/null");
        macros = "";
      }
      // a command line without an explicit target lowers the trustworthiness
      if (compileParams.getCommandLine().stream().noneMatch(arg -> arg.startsWith("--target="))) {
        trustworthiness = trustworthiness.with(4);
      }
      // Stored on the response so that code holding the parse response can read the final
      // trustworthiness.
      response.putUserData(ClangParseResponse.TRUSTWORTHINESS, trustworthiness);
      ClionClangTidyConfigParams clangTidyConfig = context.getIdeFacade().getClangTidyConfig(project, virtualFile);
      ClionClangNamehintConfigParams clangNamehintConfig = context.getIdeFacade().getNamehintConfig();
      UnusedIncludesInspectionMode unusedInspectionMode = context.getIdeFacade().getUnusedIncludesInspectionMode(project, virtualFile);
      // Cancellable responses ask for Auto diagnostics, while non-cancellable ones ask for Yes.
      ClionWantDiagnostics WantDiags = cancellable ? ClionWantDiagnostics.Auto : ClionWantDiagnostics.Yes;
      boolean isDFAEnabled = context.getIdeFacade().isDFAEnabled(project, virtualFile);

      // The document id carries the response's version, so the reparse refers to the same text
      // version as the response.
      VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
      docId.setUri(context.getUrlConverter().toUri(url));
      docId.setVersion(version);

      ClionReparseTextDocumentParams params = new ClionReparseTextDocumentParams(
        docId, compileParams, clangTidyConfig, clangNamehintConfig,
        unusedInspectionMode, WantDiags, isDFAEnabled);

      // When the namehint config is null or has namehints off, the response's namehints future is
      // completed with null right away instead of staying pending.
      if (!areNamehintsEnabled(clangNamehintConfig)) {
        response.getNamehints().complete(null);
      }

      ReparseData reparseData = new ReparseData(context, url, params);
      // notNullize turns a null ppDefines into an empty string, which keeps myMacroDefinitions
      // non-null for the comparison in sendNotificationImpl.
      return new ClangReparseNotification(context, response, reparseData, macrosUrl, macrosVersion, StringUtil.notNullize(macros));
    } else {
      if (ClangDebugLevel.isWarnOrMore()) {
        // The new Exception supplies a stack trace for the warning, which logOnce reports.
        CidrLogService.logOnce(Level.WARNING, "File [" + url + "] was banned!", new Exception());
      }
      return null;
    }
  }

  private ClangReparseNotification(@NotNull ClangDaemonContext context,
                                   @NotNull ClangParseResponse response,
                                   @NotNull ReparseData data,
                                   @NotNull String macrosUrl, int macrosVersion,
                                   @NotNull String macroDefinitions) {
    // The base class receives the response's URL and version, so the notification targets the same
    // document version as the response.
    super(context, response.getUrl(), response.getVersion(), true, data);
    myResponse = response;
    myMacrosUrl = macrosUrl;
    myMacrosVersion = macrosVersion;
    myMacroDefinitions = macroDefinitions;
  }

  /**
   * Sends the QObject definitions at most until the workspace holds content for their URL: if
   * content is already there it returns at once; otherwise it sends the whole text as a version 0
   * change.
   */
  private static void sendQObjectDefsIfRequired(ClangDaemonContext core, @NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    if (ws.apply(ClangRequestsHelper.getQobjectDefsUrl(), rf -> rf.getContent()) != null) return;

    VersionedTextDocumentIdentifier docIdQobject = new VersionedTextDocumentIdentifier();
    docIdQobject.setUri(core.getUrlConverter().toUri(ClangRequestsHelper.getQobjectDefsUrl()));
    docIdQobject.setVersion(0);
    TextDocumentContentChangeEvent changeEventQobject = new TextDocumentContentChangeEvent();
    changeEventQobject.setText(ClangRequestsHelper.getQobjectDefsContent());
    ClangChangeNotification.create(core, ClangRequestsHelper.getQobjectDefsUrl(), 0,
                                   new DidChangeTextDocumentParams(docIdQobject, Collections.singletonList(changeEventQobject)), false).send(server, ws);
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // The reparse presumes the file is already open on the server side.
    assert ws.isOpenedRemotely(myUrl);
    if (ClangDebugLevel.isWarnOrMore()) {
      ClangUtils.warnClangd(LOG, "Reparsing file " + myUrl + " of version " + myParams.params.getTextDocument().getVersion());
    }

    myContext.getTelemetry().getGeneralTelemetry().notifyReparseSent(this);

    // The workspace's stored macros content is null when nothing has been sent for that URL, so
    // the first reparse always sends the definitions. Later reparses send them only when the text
    // differs, and they always go before the reparse request.
    String prevMacrosContent = ws.apply(myMacrosUrl, rf -> rf.getContent());
    if (!Objects.equals(prevMacrosContent, myMacroDefinitions)) {
      VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
      docId.setUri(myContext.getUrlConverter().toUri(myMacrosUrl));
      docId.setVersion(myMacrosVersion);
      TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
      changeEvent.setText(myMacroDefinitions);
      ClangChangeNotification.create(myContext, myMacrosUrl, myMacrosVersion, new DidChangeTextDocumentParams(docId, Collections.singletonList(changeEvent)), false).send(
        server, ws);
    }

    // Only command lines that ClangRequestsHelper recognises as using Qt Core get the QObject
    // definitions file.
    if (ClangRequestsHelper.containsQtCore(myParams.params.getCompilationCommand().getCommandLine())) {
      sendQObjectDefsIfRequired(myContext, server, ws);
    }

    // doSend always returns true, so after the reparse is issued the response is finished as
    // successful and true is returned.
    if (doSend(server, myParams)) {
      ClangLanguageServiceUtils.finishOperation(myResponse, true);
      return true;
    } 
    return false;
  }

  @Override
  public void onSkipped(@NotNull ClangRemoteWorkspace ws) {
    super.onSkipped(ws);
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
    myResponse.putUserData(ClangParseResponse.UNSAVED_FILES, ws.getUnsavedFiles());
  }

  @Override
  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull ReparseData params) {
    super.toNextRemoteState(wf, params);
    wf.put(RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND, params.params);
  }

  /**
   * Calls clionReparse with the stored parameters and reports success unconditionally.
   */
  static boolean doSend(@NotNull ClangServer server, @NotNull ReparseData data) {
    server.clionReparse(data.params);
    return true;
  }

  /**
   * Immutable bundle of context, file URL and reparse parameters, handed to the base class as the
   * notification's data.
   */
  static class ReparseData {
    @NotNull
    public final ClangDaemonContext context;
    @NotNull
    public final String url;
    @NotNull
    public final ClionReparseTextDocumentParams params;

    ReparseData(@NotNull ClangDaemonContext context, @NotNull String url, @NotNull ClionReparseTextDocumentParams params) {
      this.context = context;
      this.url = url;
      this.params = params;
    }
  }

  /**
   * A null config counts as namehints disabled.
   */
  private static boolean areNamehintsEnabled(@Nullable ClionClangNamehintConfigParams params) {
    return params != null && params.isEnableNamehints();
  }
}
