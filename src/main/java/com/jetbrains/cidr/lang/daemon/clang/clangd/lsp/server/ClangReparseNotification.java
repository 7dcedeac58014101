/*
 * Prepares and sends a reparse of one file with its current compile command, clang-tidy and
 * name-hint options and macro definitions. createPromise defers creation through
 * ClangHeavyRequestBuilder.later, so the notification is built only when runDeferred runs. create
 * checks project disposal, acceptVersion and the guard before building the compile parameters. The
 * notification is sent only for a file opened remotely: doSend updates the macros file before
 * calling clionReparse. toNextRemoteState then stores the unsaved-files snapshot and records the
 * compile command and macro text. The promise reads Content and writes Ast.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionWantDiagnostics;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangReparseNotification extends ClangFileBasedNotification<ClangReparseNotification.ReparseData> {
  /**
   * Carries the reparse params plus the macro definitions text, which doSend writes through
   * updateMacrosFile and toNextRemoteState records afterwards.
   */
  static class ReparseData {
    public final @NotNull ClangDaemonContext context;
    public final @NotNull String url;
    public final @NotNull ClionReparseTextDocumentParams params;
    public final @NotNull String macroDefinitions;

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

  @Nullable
  public static ClangRequestPromise createPromise(@NotNull ClangHeavyRequestBuilder builder,
                                                  @NotNull ClangDaemonContext context,
                                                  @NotNull ClangFile clangFile) {
    // Nothing is built here. The supplier runs when the builder's runDeferred is invoked, and the
    // future then completes with the notification, with null, or exceptionally.
    CompletableFuture<ClangReparseNotification> futureRequest =
      builder.later(() -> create(context, clangFile));

    return new ClangRequestPromiseImpl.Builder(ClangRequestType.Reparse, futureRequest)
      .addAssociatedFiles(clangFile)
      .addReadAccessedProperties(clangFile.getUrl(), ClangProperty.Content)
      .addWriteAccessedProperties(clangFile.getUrl(), ClangProperty.Ast).create();
  }

  @Nullable
  public static ClangReparseNotification create(@NotNull ClangDaemonContext context, @NotNull ClangFile clangFile) {
    ReparseData reparseData = clangFile.withVirtualFile(virtualFile -> {
      // A disposed project stops preparation; returning null makes create return null.
      if (context.getProject().isDisposed()) {
        return null;
      }

      Project project = context.getProject();
      String url = clangFile.getUrl();
      int version = clangFile.getVersion();
      // Only a file whose pending operation is Reparse counts as cancellable, and that choice sets
      // the diagnostics mode below.
      boolean cancellable = clangFile.getOperation() == ClangFile.Operation.Reparse;

      // A version rejected by acceptVersion is dropped without a message; only a guard rejection
      // logs a warning.
      if (ClangRequestsHelper.acceptVersion(context, url, version)) {
        if (ClangRequestsHelper.isAllowedByGuard(context, url)) {
          // These Refs are out-parameters that createClionCompileCommandParams fills alongside its
          // return value.
          Ref<String> macroDefinitions = Ref.create();
          Ref<ClionClangTidyConfigParams> clangTidyOptions = Ref.create();
          Ref<ClionClangNamehintConfigParams> clangNamehintOptions = Ref.create();

          ClionCompileCommandParams compileParams = ClangLanguageServiceUtils.createClionCompileCommandParams(
            context, project, virtualFile,
            ClangRequestsHelper.getMacrosFilePath(context, url), macroDefinitions, clangTidyOptions, clangNamehintOptions
          );

          // Without compile parameters no reparse can be sent, so null is returned.
          if (compileParams == null) {
            return null;
          }

          // For example, a pending Reparse operation gives Auto, and any other operation gives
          // Yes.
          ClionWantDiagnostics WantDiags = cancellable ? ClionWantDiagnostics.Auto : ClionWantDiagnostics.Yes;

          VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
          docId.setUri(context.getUrlConverter().toUri(url));
          docId.setVersion(version);

          ClionReparseTextDocumentParams params = new ClionReparseTextDocumentParams(
            docId, compileParams, clangTidyOptions.get(), clangNamehintOptions.get(), WantDiags
          );

          // A missing macro text becomes the empty string through notNullize, so
          // ReparseData.macroDefinitions is never null.
          return new ReparseData(context, url, params, StringUtil.notNullize(macroDefinitions.get()));
        }
        else {
          ClangUtils.warnClangd(LOG, "File [" + url + "] was banned!");
        }
      }

      return null;
    },
      () -> context.isStopped()
    );

    return reparseData != null ? new ClangReparseNotification(context, clangFile, reparseData) : null;
  }

  private ClangReparseNotification(@NotNull ClangDaemonContext context, @NotNull ClangFile clangFile, @NotNull ReparseData data) {
    super(context, clangFile, true, data);
  }

  @Override
  public @NotNull ClangRequestType getType() {
    return ClangRequestType.Reparse;
  }

  @Override
  protected boolean sendNotificationImpl(@NotNull ClangServer server) {
    // Reparse is sent only for a file the registry reports as opened remotely; for any other file
    // false is returned, and nothing is sent or counted in telemetry.
    if (myContext.getFilesRegistry().isOpenedRemotely(myFile.getUrl())) {
      if (ClangDebugLevel.isWarnOrMore())  {
        ClangUtils.warnClangd(LOG, "Reparsing file " + myFile);
      }
      myContext.getTelemetry().getGeneralTelemetry().notifyReparseSent(this);

      return doSend(server, myParams);
    }
    return false;
  }

  @Override
  protected void toNextRemoteState(@NotNull ReparseData data) {
    // Stores the registry's current unsaved files on the ClangFile under UNSAVED_FILES, then
    // records the sent compile command and macro text as the remote state.
    myFile.putUserData(ClangFile.UNSAVED_FILES, myContext.getFilesRegistry().getUnsavedFiles());
    ClangRequestsHelper.onCompilationCommandChanged(myContext, myFile.getUrl(), data.params);
    ClangRequestsHelper.onMacroContentChanged(myContext, myFile.getUrl(), data.macroDefinitions);
  }

  static boolean doSend(@NotNull ClangServer server, @NotNull ReparseData data) {
    // The macros file is updated first, so it is in place when the reparse is sent.
    ClangRequestsHelper.updateMacrosFile(data.context, server, data.url, data.macroDefinitions);
    server.clionReparse(data.params);
    return true;
  }
}
