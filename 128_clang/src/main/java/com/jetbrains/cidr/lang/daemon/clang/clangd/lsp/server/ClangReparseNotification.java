/*
 * Builds and sends a clangd reparse notification for one version of one file. createPromise
 * fetches the compilation command asynchronously, then create assembles the reparse parameters:
 * the compile command or a fallback, clang-tidy, clazy and DFA settings, and the diagnostics mode.
 * These are wrapped in a promise that reads the URL's Content and writes its Ast. When sent, the
 * notification first pushes the macros file and, for Qt Core command lines, the QObject
 * definitions, then issues the reparse; prepare-only mode stops after those side files. The parse
 * response's op state moves to Sent on success or Failed on skip or rejection, and completeAnswers
 * runs when that transition succeeds.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20ModulesContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ParsingParamsTransformer;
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
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The notification payload is ReparseData, and the superclass is always constructed with sendAsync
 * true.
 */
public final class ClangReparseNotification extends ClangFileBasedNotification<ClangReparseNotification.ReparseData> {
  /**
   * create runs only after the IDE facade's compilation-command future completes. Its result is
   * null when the project is disposed or the file is banned.
   */
  public static @NotNull ClangInteractionPromise createPromise(
      @NotNull ClangHeavyRequestBuilder builder,
      @NotNull ClangDaemonContext context,
      @NotNull VirtualFile virtualFile,
      @NotNull ClangParseResponse response,
       boolean prepareOnly)
  {
    Ref<ClangInteractionPromise> result = Ref.create();

    // Computed before the async step so the compilation command can be built against this file's
    // macros file path.
    File macrosPath = ClangRequestsHelper.getMacrosFilePath(context, response.getUrl());
    CompletableFuture<ClangReparseNotification> futureRequest = builder.laterAsync(
        () -> context.getIdeFacade()
            .getCompilationCommandAsync(
                context.getUrlConverter(),
                context.getProject(),
                virtualFile,
                macrosPath.getPath(),
                Cpp20ModulesContext.create(context))
            .thenApply(cc -> create(context, virtualFile, response, cc, prepareOnly)));

    result.set(new ClangInteractionPromiseImpl.Builder<>(ClangReparseNotification.class, futureRequest)
        .addReadAccessedProperties(response.getUrl(), ClangProperty.Content)
        .addWriteAccessedProperties(response.getUrl(), ClangProperty.Ast)
        .addRejectedHandler(() -> {
          // A reparse counts as failed when its interaction future completed exceptionally or
          // completed with null. Only when nextOpState accepts Failed under this predicate is the
          // warning logged and completeAnswers called.
          Predicate<List<ClangInteractionPromise>> allReparsesFailed = reparses -> ContainerUtil.all(reparses, reparse -> isFailedOrNoResult(reparse.getInteraction()));
          if (response.nextOpState(ClangParseResponse.OpState.Failed, allReparsesFailed))
          {
            ClangUtils.warnClangd(LOG, "Parse rejected for file " + response.getUrl() + " of version " + response.getVersion());
            ClangParseResponse.completeAnswers(response);
          }
        })
        .create());

    return result.get();
  }

  /**
   * A future still running yields false, and one completed with a non-null value yields false. A
   * future completed with null or exceptionally yields true.
   */
  private static boolean isFailedOrNoResult(@NotNull CompletableFuture<?> future) {
    return CidrConcurrentUtilsKt.isCompletedExceptionally(future) ||
           CidrConcurrentUtilsKt.isCompletedNormally(future) && CidrConcurrentUtilsKt.getIfCompletedNormally(future) == null;
  }

  /**
   * Returns null, which becomes the future's value, when the project is disposed or the guard
   * rejects the URL.
   */
  private static @Nullable ClangReparseNotification create(
      @NotNull ClangDaemonContext context,
      @NotNull VirtualFile virtualFile,
      @NotNull ClangParseResponse response,
      @Nullable ClangdCompilationCommand compilationCommand,
      boolean prepareOnly)
  {
    if (context.getProject().isDisposed()) {
      return null;
    }
    final Project project = context.getProject();
    final String url = response.getUrl();
    final String targetURI = context.getUrlConverter().toUriFromUrl(url);
    final int version = response.getVersion();
    final boolean cancellable = response.isCancellable();

    if (!ClangRequestsHelper.isAllowedByGuard(context, url)) {
      if (ClangDebugLevel.isWarnOrMore()) {
        CidrLogService.logOnce(Level.WARNING, "File [" + url + "] was banned!", new Exception());
      }
      return null;
    }

    ClionCompileCommandParams compileParams;
    String macros;

    Trustworthiness trustworthiness;
    if (compilationCommand != null) {
      trustworthiness = compilationCommand.trustworthiness;
      compileParams = compilationCommand.ccParams;
      macros = compilationCommand.ppDefines;
      // the command line has no explicit --target= option
      if (!ContainerUtil.exists(compileParams.getCommandLine(), arg -> arg.startsWith("--target="))) {
        trustworthiness = trustworthiness.with(4);
      }
    }
    else {
      // When there is no compilation command, a default Trustworthiness is used in clangd-only
      // mode and Trustworthiness(1) otherwise.
      trustworthiness = ClangdBridge.isClangdOnlyMode() ? new Trustworthiness() : new Trustworthiness(1);
      List<String> commandLine;

      // With this registry flag the fallback command asks clang to search header paths. A file
      // without an extension, such as one named vector, is also passed -xc++-system-header.
      if(Registry.is("clion.clang.clangd.search.header.paths")) {
        commandLine = new ArrayList<>(4);
        commandLine.add("clang");
        commandLine.add("--search-header-paths");
        if (virtualFile.getExtension() == null) {
          commandLine.add("-xc++-system-header");
        }
      } else {
        commandLine = Collections.emptyList();
      }

      // The fallback uses targetURI for both the working directory and the compiler executable,
      // /dev/null as the fourth argument and dropDefault true.
      compileParams = new ClionCompileCommandParams(
          /*workingDirectory*/targetURI,
          /*compilerExecutable*/targetURI,
          /*compilerWorkingDir*/"",
          commandLine,
          "/dev/null", /*dropDefault*/ true);
      // An empty string, so sendMacrosIfRequired still creates a macros file for this file if none
      // exists remotely.
      macros = "";
    }

    final ClionClangTidyConfigParams clangTidyConfig = context.getIdeFacade().getClangTidyConfig(project, virtualFile);

    final UnusedIncludesInspectionMode unusedInspectionMode = context.getIdeFacade().getUnusedIncludesInspectionMode(project, virtualFile);

    final CLionClazyConfigParams clazyConfig = context.getIdeFacade().getClazyConfig(project, virtualFile);

    // Cancellable responses request Auto diagnostics; all others request Yes.
    final ClionWantDiagnostics WantDiags = cancellable ? ClionWantDiagnostics.Auto : ClionWantDiagnostics.Yes;

    ClionClangDFAConfigParams dfaOptions = context.getIdeFacade().getDFAOptions(project, virtualFile);

    VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
    docId.setUri(targetURI);
    docId.setVersion(version);

    ClionReparseTextDocumentParams params = new ClionReparseTextDocumentParams(docId, compileParams, clangTidyConfig,
                                                                               unusedInspectionMode, clazyConfig, WantDiags,
                                                                               dfaOptions, response.getPreambleVersion());

    // An optional transformer stored on the response rewrites both the params and the
    // trustworthiness together.
    ParsingParamsTransformer transform = response.getUserData(ClangParseResponse.PARSING_PARAMS_TRANSFORM);
    if (transform != null) {
      params = transform.transform(params);
      trustworthiness = transform.transform(trustworthiness);
    }
    // Stored on the response whether or not a transformer ran.
    response.putUserData(ClangParseResponse.TRUSTWORTHINESS, trustworthiness);
    // Without DFA options, the response's DFA input is completed with null at once rather than
    // left pending.
    if (dfaOptions == null) {
      response.getDFAInput().complete(null);
    }

    ReparseData reparseData = new ReparseData(context, url, params);

    // notNullize turns null ppDefines into an empty string, so the field is never null.
    return new ClangReparseNotification(context, response, reparseData, StringUtil.notNullize(macros), prepareOnly);
  }

  /**
   * Immutable holder passed to the superclass, to the remote-state updates and to doSend.
   */
  static class ReparseData {
    public final @NotNull ClangDaemonContext context;
    public final @NotNull String url;
    public final @NotNull ClionReparseTextDocumentParams params;

    ReparseData( @NotNull ClangDaemonContext context, @NotNull String url, @NotNull ClionReparseTextDocumentParams params) {
      this.context = context;
      this.url = url;
      this.params = params;
    }
  }
  private final @NotNull ClangParseResponse myResponse;
  private final @NotNull String myMacroDefinitions;
  /**
   * When true, only the side files are sent, the notification then rejects itself, and the remote
   * file is marked as not parsed.
   */
  private final boolean myPrepareOnly;

  private ClangReparseNotification(
      @NotNull ClangDaemonContext context,
      @NotNull ClangParseResponse response,
      @NotNull ReparseData data,
      @NotNull String macroDefinitions,
      boolean prepareOnly)
  {
    // URL and version come from the response, so the notification always matches the response it
    // will complete.
    super(context, response.getUrl(), response.getVersion(), /*sendAsync*/true, data);
    myResponse = response;
    myMacroDefinitions = macroDefinitions;
    myPrepareOnly = prepareOnly;
  }

  /**
   * Sent at most while the workspace holds no content for the QObject definitions URL. The first
   * send uses version 0.
   */
  private static void sendQObjectDefsIfRequired(ClangDaemonContext context,
                                                @NotNull ClangServer server,
                                                @NotNull ClangRemoteWorkspace ws)
  {
    String qobjDefs = ws.apply(ClangRequestsHelper.getQobjectDefsUrl(), f -> f.getContent());
    if (qobjDefs != null) {
      return;
    }
    VersionedTextDocumentIdentifier docIdQobject = new VersionedTextDocumentIdentifier();
    docIdQobject.setUri(context.getUrlConverter().toUri(new File(ClangRequestsHelper.getQobjectDefsPath()), /*isDirectory*/false));
    docIdQobject.setVersion(0);

    TextDocumentContentChangeEvent changeEventQobject = new TextDocumentContentChangeEvent();
    changeEventQobject.setText(ClangRequestsHelper.getQobjectDefsContent());

    ClangChangeNotification.create(context, ClangRequestsHelper.getQobjectDefsUrl(), 0,
        new DidChangeTextDocumentParams(docIdQobject, Collections.singletonList(changeEventQobject)), false)
        .send(server, ws);
  }

  public @NotNull ClangParseResponse getResponse() {
    return myResponse;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // Precondition: the main file must already be open in the remote workspace.
    assert ws.isOpenedRemotely(myUrl);

    // A normal reparse is dropped, returning false, once the response has left state None.
    // Prepare-only sends bypass this check.
    if (!myPrepareOnly && myResponse.getOpState() != ClangParseResponse.OpState.None) {
      ClangUtils.warnClangd(LOG, "Reparse notification skipped because file " + myUrl + " of version " + myParams.params.getTextDocument().getVersion() + " was already parsed");
      return false;
    }

    if (ClangDebugLevel.isWarnOrMore()) {
      ClangUtils.warnClangd(LOG, (myPrepareOnly ? "Preparing" : "Reparsing") + " file " + myUrl + " of version " + myParams.params.getTextDocument().getVersion());
    }
    myContext.getTelemetry().getGeneralTelemetry().notifyReparseSent(this);

    // Side files go out ahead of the reparse notification.
    sendMacrosIfRequired(myContext, myUrl, myMacroDefinitions, server, ws);
    if (ClangRequestsHelper.containsQtCore(myParams.params.getCompilationCommand().getCommandLine())) {
      sendQObjectDefsIfRequired(myContext, server, ws);
    }

    // Prepare-only ends here, returning true, and onRejected moves the response to Failed if that
    // transition is allowed.
    if (myPrepareOnly) {
      onRejected();
      return true;
    }

    // doSend always returns true, so the state becomes Sent right after clionReparse is issued.
    if (doSend(server, myParams)) {
      myResponse.nextOpState(ClangParseResponse.OpState.Sent);
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Sends only when the remote content differs. For example, no remote file gives null, and
   * Objects.equals(null, "") is false, so even empty macros are sent once, always at version 0.
   */
  static void sendMacrosIfRequired(
      @NotNull ClangDaemonContext context,
      @NotNull String myMainFileUrl,
      @NotNull String macroDefinitions,
      @NotNull ClangServer server,
      @NotNull ClangRemoteWorkspace ws)
  {
    final String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(context, myMainFileUrl);
    String prevMacrosContent = ws.apply(macrosUrl, f -> f.getContent());
    if (!Objects.equals(prevMacrosContent, macroDefinitions)) {
      final File macrosPath = ClangRequestsHelper.getMacrosFilePath(context, myMainFileUrl);
      final VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
      docId.setUri(context.getUrlConverter().toUri(macrosPath, /*isDirectory*/false ));
      docId.setVersion(0);

      final TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
      changeEvent.setText(macroDefinitions);

      ClangChangeNotification.create(context, macrosUrl, docId.getVersion(),
          new DidChangeTextDocumentParams(docId, Collections.singletonList(changeEvent)), false)
          .send(server, ws);
    }
  }


  /**
   * A skipped reparse also moves the response to Failed, calling completeAnswers only if
   * nextOpState accepts the change.
   */
  @Override
  public void onSkipped(@NotNull ClangRemoteWorkspace ws) {
    super.onSkipped(ws);
    if (myResponse.nextOpState(ClangParseResponse.OpState.Failed)) {
      ClangParseResponse.completeAnswers(myResponse);
    }
  }

  /**
   * Shared by real rejections and by the prepare-only path in sendNotificationImpl.
   */
  @Override
  public void onRejected() {
    super.onRejected();
    if (myResponse.nextOpState(ClangParseResponse.OpState.Failed)) {
      ClangParseResponse.completeAnswers(myResponse);
    }
  }

  /**
   * Records a snapshot of the workspace's unsaved files on the response after the superclass
   * updates workspace state.
   */
  @Override
  protected void toNextRemoteState(@NotNull ClangRemoteWorkspace ws, @NotNull ReparseData params) {
    super.toNextRemoteState(ws, params);
    myResponse.putUserData(ClangParseResponse.UNSAVED_FILES, ws.getUnsavedFiles());
  }

  /**
   * Records the params sent for this file and whether it counts as parsed; it does not count as
   * parsed after a prepare-only send.
   */
  @Override
  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull ReparseData params) {
    super.toNextRemoteState(wf, params);
    wf.put(RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND, params.params);
    wf.put(RemoteWorkspaceFile.IS_PARSED, !myPrepareOnly);
  }

  /**
   * Fire-and-forget: it never reports failure.
   */
  static boolean doSend(@NotNull ClangServer server, @NotNull ReparseData data) {
    server.clionReparse(data.params);
    return true;
  }
}
