/*
 * Builds and sends clangd reparse requests for one file. createPromise queues a compile-command
 * lookup on the builder; when that resolves, create turns the command and IDE settings into
 * reparse parameters, or yields null for a disposed project or a file the guard refuses. When
 * sent, the notification first pushes the macros document if its remote text differs, then the Qt
 * QObject definitions if needed. It then either stops (prepare-only) or sends clionReparse. Every
 * finishing path reports to the parse response through ClangLanguageServiceUtils.finishOperation.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20ModulesContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangDFAConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;

import java.io.File;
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

  /**
   * Reported as successful only after a real reparse is sent, and as unsuccessful on the
   * prepare-only, skipped and rejected paths; it also receives the trustworthiness and
   * unsaved-files user data.
   */
  @NotNull
  private final ClangParseResponse myResponse;

  @NotNull
  private final String myMacrosUrl;
  
  @NotNull
  private final File myMacrosPath;

  private final int myMacrosVersion;

  @NotNull
  private final String myMacroDefinitions;

  /**
   * When true, the macros and Qt definitions are still synced, but no clionReparse is sent and the
   * remote file is marked as not parsed.
   */
  private final boolean myPrepareOnly;
  
  /**
   * The compile-command lookup does not start here but only when the builder runs its deferred
   * requests; the promise declares that the reparse reads the file content and writes its AST, and
   * both reads and writes the macros content, since sending may change it.
   */
  @NotNull
  public static ClangInteractionPromise createPromise(@NotNull ClangHeavyRequestBuilder builder, @NotNull ClangDaemonContext context,
                                                     @NotNull VirtualFile virtualFile, @NotNull ClangParseResponse response,
                                                     @NotNull String macrosUrl, @NotNull File macrosPath, int macrosVersion,
                                                     boolean prepareOnly) {
    CompletableFuture<ClangReparseNotification> futureRequest = builder.laterAsync(
      () -> context.getIdeFacade().getCompilationCommandAsync(
        context.getUrlConverter(), context.getProject(), virtualFile, macrosPath.getPath(), Cpp20ModulesContext.create(context)
      ).thenApply(
        cc -> create(
          context, virtualFile, response, macrosUrl, macrosPath, macrosVersion, prepareOnly, cc
        )
      )
    );
    ClangInteractionPromise promise =
      new ClangInteractionPromiseImpl.Builder<>(ClangReparseNotification.class, futureRequest)
        .addReadAccessedProperties(response.getUrl(), ClangProperty.Content)
        .addWriteAccessedProperties(response.getUrl(), ClangProperty.Ast)
        .addReadAccessedProperties(macrosUrl, ClangProperty.Content)
        .addWriteAccessedProperties(macrosUrl, ClangProperty.Content)
        .addRejectedHandler(
          () -> ClangLanguageServiceUtils.finishOperation(response, false))
        .create();
    return promise;
  }

  /**
   * Returns null when the project is disposed or the guard refuses the URL, and the caller's
   * future then holds null instead of a notification.
   */
  @Nullable
  private static ClangReparseNotification create(@NotNull ClangDaemonContext context, @NotNull VirtualFile virtualFile,
                                                 @NotNull ClangParseResponse response,
                                                 @NotNull String macrosUrl, @NotNull File macrosPath, int macrosVersion,
                                                 boolean prepareOnly, @Nullable ClangdCompilationCommand compilationCommand) {
    if (context.getProject().isDisposed()) return null;

    Project project = context.getProject();
    String url = response.getUrl();
    String targetURI = context.getUrlConverter().toUri(virtualFile);
    int version = response.getVersion();
    boolean cancellable = response.isCancellable();

    if (ClangRequestsHelper.isAllowedByGuard(context, url)) {
      Trustworthiness trustworthiness;
      ClionCompileCommandParams compileParams;
      String macros;
      if (compilationCommand != null) {
        trustworthiness = compilationCommand.trustworthiness;
        compileParams = compilationCommand.ccParams;
        macros = compilationCommand.ppDefines;
        // A command line without any "--target=" argument lowers trust with with(4); for example
        // ["clang++", "-std=c++20", "a.cpp"] takes this branch, while one holding
        // "--target=x86_64-linux-gnu" keeps the command's own value.
        if (!ContainerUtil.exists(compileParams.getCommandLine(), (arg -> arg.startsWith("--target=")))) {
          trustworthiness = trustworthiness.with(4);
        }
      }
      else {
        // With no compilation command, clangd-only mode uses a default Trustworthiness and other
        // modes Trustworthiness(1), with placeholder params built from the target URI and empty
        // macros.
        trustworthiness = ClangdBridge.isClangdOnlyMode() ? new Trustworthiness() :
                          new Trustworthiness(1);
        compileParams = 
          new ClionCompileCommandParams(targetURI, targetURI, "", Collections.emptyList(), "/dev/null", true);
        macros = "";
      }
      // Stored on the response so that code holding the parse response can read how far the
      // command is trusted.
      response.putUserData(ClangParseResponse.TRUSTWORTHINESS, trustworthiness);

      ClionClangTidyConfigParams clangTidyConfig =
        context.getIdeFacade().getClangTidyConfig(project, virtualFile);

      UnusedIncludesInspectionMode unusedInspectionMode =
        context.getIdeFacade().getUnusedIncludesInspectionMode(project, virtualFile);
      
      CLionClazyConfigParams clazyConfig = context.getIdeFacade().getClazyConfig(project, virtualFile);

      // A cancellable response asks for Auto diagnostics, and any other response asks for them
      // always (Yes).
      ClionWantDiagnostics WantDiags = cancellable ? ClionWantDiagnostics.Auto : ClionWantDiagnostics.Yes;

      ClionClangDFAConfigParams dfaOptions =
        context.getIdeFacade().getDFAOptions(project, virtualFile);

      VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
      docId.setUri(targetURI);
      // The version comes from the response, which ties the reparse to the exact content version
      // that the response was made for.
      docId.setVersion(version);

      ClionReparseTextDocumentParams params = new ClionReparseTextDocumentParams(docId, compileParams, clangTidyConfig, unusedInspectionMode,
                                                                        clazyConfig, WantDiags, dfaOptions, response.getPreambleVersion());
      
      // Without DFA options, the DFA input future is completed with null at once, so it still
      // resolves.
      if (dfaOptions == null) {
        response.getDFAInput().complete(null);
      }
      
      ReparseData reparseData = new ReparseData(context, url, params);
      // notNullize turns a null ppDefines into an empty string, so the macros comparison in
      // sendNotificationImpl always compares against text.
      return new ClangReparseNotification(context, response, reparseData, macrosUrl, macrosPath, macrosVersion, StringUtil.notNullize(macros), prepareOnly);
    }
    else {
      if (ClangDebugLevel.isWarnOrMore()) {
        // Logged once, with an exception only to capture the stack, and only when the debug level
        // is warning or above.
        CidrLogService.logOnce(Level.WARNING, "File [" + url + "] was banned!", new Exception());
      }
      return null;
    }
  }

  private ClangReparseNotification(@NotNull ClangDaemonContext context, @NotNull ClangParseResponse response,
                                   @NotNull ReparseData data, @NotNull String macrosUrl, @NotNull File macrosPath, int macrosVersion,
                                   @NotNull String macroDefinitions, boolean prepareOnly) {
    super(context, response.getUrl(), response.getVersion(), true, data);
    myResponse = response;
    myMacrosUrl = macrosUrl;
    myMacrosPath = macrosPath;
    myMacrosVersion = macrosVersion;
    myMacroDefinitions = macroDefinitions;
    myPrepareOnly = prepareOnly;
  }

  /**
   * Sends the definitions at most once per workspace: if the QObject definitions URL already has
   * content remotely, nothing is sent; otherwise its full text goes out as version 0.
   */
  private static void sendQObjectDefsIfRequired(ClangDaemonContext context, @NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    if (ws.apply(ClangRequestsHelper.getQobjectDefsUrl(), rf -> rf.getContent()) != null) return;
    VersionedTextDocumentIdentifier docIdQobject = new VersionedTextDocumentIdentifier();
    docIdQobject.setUri(context.getUrlConverter().toUri(new File(ClangRequestsHelper.getQobjectDefsPath()), false));
    docIdQobject.setVersion(0);
    TextDocumentContentChangeEvent changeEventQobject = new TextDocumentContentChangeEvent();
    changeEventQobject.setText(ClangRequestsHelper.getQobjectDefsContent());

    ClangChangeNotification.create(context, ClangRequestsHelper.getQobjectDefsUrl(), 0,
                                   new DidChangeTextDocumentParams(docIdQobject, Collections.singletonList(changeEventQobject)),
                                   false).send(server, ws);
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // Precondition: the file must already be open on the server.
    assert ws.isOpenedRemotely(myUrl);

    if (ClangDebugLevel.isWarnOrMore()) {
      ClangUtils.warnClangd(LOG, "Reparsing file " +myUrl+ " of version " + myParams.params.getTextDocument().getVersion());
    }

    myContext.getTelemetry().getGeneralTelemetry().notifyReparseSent(this);
      
    String prevMacrosContent = ws.apply(myMacrosUrl, rf -> rf.getContent());
    // Objects.equals treats a missing remote document as different, so on the first reparse null
    // versus "" still sends a change, even an empty one, at myMacrosVersion.
    if (!Objects.equals(prevMacrosContent, myMacroDefinitions)) {
      VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
      docId.setUri(myContext.getUrlConverter().toUri(myMacrosPath, false));
      docId.setVersion(myMacrosVersion);
      TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
      changeEvent.setText(myMacroDefinitions);
      ClangChangeNotification.create(myContext, myMacrosUrl, myMacrosVersion,
                                     new DidChangeTextDocumentParams(docId, Collections.singletonList(changeEvent)),
                                     false).send(server, ws);
    }
      
    // The definitions go out only when the compile command's line refers to QtCore.
    if (ClangRequestsHelper.containsQtCore(myParams.params.getCompilationCommand().getCommandLine())) {
      sendQObjectDefsIfRequired(myContext, server, ws);
    }

    // Prepare-only: the server state is synced, yet the response is reported unsuccessful because
    // no parse was asked for.
    if(this.myPrepareOnly) {
      ClangLanguageServiceUtils.finishOperation(myResponse, false);
      return true;
    }

    // The macros and Qt changes above are sent before this reparse on the same server.
    if (doSend(server, myParams)) {
      ClangLanguageServiceUtils.finishOperation(myResponse, true);
      return true;
    }
    return false;
  }
  
  @Override
  public void onSkipped(@NotNull ClangRemoteWorkspace ws) {
    super.onSkipped(ws);
    // Like onRejected, this reports the response as unsuccessful after the base handling.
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
    // Copies the workspace's unsaved files onto the response after the base state update.
    myResponse.putUserData(ClangParseResponse.UNSAVED_FILES, ws.getUnsavedFiles());
  }

  @Override
  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull ReparseData params) {
    super.toNextRemoteState(wf, params);
    // Keeps the compile params used for this file and whether it was really parsed, false for
    // prepare-only.
    wf.put(RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND, params.params);  
    wf.put(RemoteWorkspaceFile.IS_PARSED, !myPrepareOnly);
  }

  /**
   * The reparse goes out as a notification with no reply awaited, so this always returns true.
   */
  static boolean doSend(@NotNull ClangServer server, @NotNull ReparseData data) {
    server.clionReparse(data.params);
    return true;
  }

  /**
   * Holds the context, URL and reparse parameters that createPromise builds and that the send and
   * state-update steps read back.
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
}
