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
  private static final Logger LOG = Logger.getInstance(ClangdLanguageService.class.getName());
  private static final WorkspaceFile.Key<Map<OpenRequestId, Integer>> OPEN_REQUESTS =
      new WorkspaceFile.Key<>("OpenRequests", HashMap::new);


  @NotNull
  private final ClangDaemonContext myContext;
  @NotNull
  protected final Project myProject;
  @NotNull
  private final ClangLocalWorkspace myWorkspace;
  @NotNull
  private final ClangIdeFacade myIdeFacade;
  @NotNull
  protected final ClangdRequestsPlanner myRequestsPlanner;
  @NotNull
  private final AtomicLong myProfileModificationCounter;
  @NotNull
  private final AtomicLong myNumOfPendingDuplicatedReparseNotifications;
  @NotNull
  private final AtomicLong myNumOfWaitingDefferedRequestBuilders;

  private static void addOpenRequest(@NotNull LocalWorkspaceFile wf, @NotNull OpenRequestId id) {
    Map<OpenRequestId, Integer> openRequests = wf.getOrDefault(OPEN_REQUESTS);
    // Ids that ignore repeats are counted at most once, so a single close releases them however
    // often they were opened. Other ids are reference counted and need one close per open.
    if (id.ignoreSame()) {
      openRequests.putIfAbsent(id, 1);
    }
    else {
      openRequests.merge(id, 1, Integer::sum);
    }
  }

  @Override
  public void notifyDocumentClosed(@NotNull VirtualFile file, @NotNull OpenRequestId openRequestId) {
    String url = file.getUrl();
    if (!myContext.getUrlConverter().isAcceptable(url)) {
      return;
    }
    String macrosUrl = ClangRequestsHelper.getMacrosFileUrl(myContext, url);
    // Both the source file and its macros file are locked together so the close and the macros
    // delete see one consistent state.
    myWorkspace.modifyWithRead(Arrays.asList(new String[]{url, macrosUrl}), files -> {
      LocalWorkspaceFile workspaceFile = files.get(url);
      assert workspaceFile != null : "requested file must not be null!";
      LocalWorkspaceFile macrosWorkspaceFile = files.get(macrosUrl);
      assert macrosWorkspaceFile != null : "requested macros file must not be null!";

      if (!isAcceptable(file)) {
        return;
      }
      if (!workspaceFile.isOpened()) {
        return;
      }
      // The close notification is sent only when the last open request goes away; earlier closes
      // just lower the count. The preamble is marked changed, pending parses are cancelled, and
      // the macros file is deleted only if it has a version of zero or more.
      if (removeOpenRequest(workspaceFile, openRequestId)) {
        boolean isSaved = !myIdeFacade.isModified(file);
        ClangFileFacade helper = myIdeFacade.getFileFacade(file);
        // A file with no facade is closed with empty content.
        String content = helper != null ? helper.getText().toString() : "";
        workspaceFile.preambleChanged(workspaceFile.getPreambleBounds());
        int nextVersion = workspaceFile.nextClose();
        myRequestsPlanner.send(
            ClangCloseNotification.create(myContext, workspaceFile.getUrl(), nextVersion, content, isSaved));
        workspaceFile.cancelPendingParses("File " + workspaceFile.getUrl() + " was closed at the server");
        if (macrosWorkspaceFile.getVersion() >= 0) {
          myRequestsPlanner.send(
              new ClangDeleteNotification(myContext, macrosWorkspaceFile.getUrl(), macrosWorkspaceFile.nextDelete()));
        }
      }

    });
  }

  @NotNull
  private static CharSequence notNullize(@Nullable CharSequence seq) {
    return seq != null ? seq : "";
  }

  private static boolean removeOpenRequest(@NotNull LocalWorkspaceFile wf, @NotNull OpenRequestId id) {
    Map<OpenRequestId, Integer> openRequests = wf.get(OPEN_REQUESTS);
    if (openRequests.containsKey(id)) {
      // Each close removes one count for this id; returning null from the merge function deletes
      // the entry, so the count never stays at zero or below. The result is true only when no open
      // request of any id is left, which is the signal to close the file at the server. An id that
      // was never added returns false and changes nothing.
      openRequests.merge(id, -1, (oldV, newV) -> oldV + newV > 0 ? oldV + newV : null);
      return openRequests.isEmpty();
    }
    return false;
  }

  @Override
  public void notifyDocumentChanged(@NotNull VirtualFile file, @NotNull DocumentEvent event) {
    myWorkspace.modifyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) {
        return;
      }

      int editLine = event.getDocument().getLineNumber(event.getOffset());
      // Edits on or before the last preamble line make the preamble bounds stale, so they are
      // recomputed from the whole document. Edits after it leave the bounds unchanged.
      if (editLine <= wf.getPreambleBounds()) {
        wf.preambleChanged(ClangUtils.skipPreamble(event.getDocument()));
      }

      int nextVersion = wf.nextChange();
      DidChangeTextDocumentParams params = prepareChangeParams(event, file, nextVersion);
      boolean isSaved = !myIdeFacade.isModified(file);
      myRequestsPlanner.send(ClangChangeNotification.create(myContext, wf.getUrl(), nextVersion, params, isSaved));
    });
  }

  @Override
  public void notifyDocumentChanged(@NotNull String url, @NotNull String content) {
    myWorkspace.modifyWithRead(url, wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!myContext.getUrlConverter().isAcceptable(url)) {
        return;
      }

      // With whole-content updates, the edited position is unknown, so the preamble is always
      // recomputed.
      wf.preambleChanged(ClangUtils.skipPreamble(content));

      int nextVersion = wf.nextChange();
      DidChangeTextDocumentParams params = new DidChangeTextDocumentParams(
          new VersionedTextDocumentIdentifier(myContext.getUrlConverter().toUriFromUrl(url), nextVersion),
          Collections.singletonList(new TextDocumentContentChangeEvent(content))
      );
      myRequestsPlanner.send(ClangChangeNotification.create(myContext, wf.getUrl(), nextVersion, params, false));
    });
  }

  @Override
  public void notifyFolderChanged(@NotNull String oldUrl, @NotNull String newUrl) {
    myRequestsPlanner.send(new ClangFolderChangeNotification(myContext, oldUrl, newUrl));
  }

  @NotNull
  private DidChangeTextDocumentParams prepareChangeParams(@NotNull DocumentEvent event, @NotNull VirtualFile file, int version) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Without server capabilities the sync kind stays None and the full document text is sent.
    TextDocumentSyncKind syncKind = TextDocumentSyncKind.None;
    ServerCapabilities serverCapabilities = myRequestsPlanner.getServerAccessor().getCapabilities();
    if (serverCapabilities != null) {
      // The capability is either a bare sync kind or an options object whose change kind is read.
      if (serverCapabilities.getTextDocumentSync().isLeft()) {
        syncKind = serverCapabilities.getTextDocumentSync().getLeft();
      }
      else {
        syncKind = serverCapabilities.getTextDocumentSync().getRight().getChange();
      }
    }

    Document document = event.getDocument();
    TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();

    switch (syncKind) {
      // Even for incremental sync, a single change carrying the whole text is sent, with no range;
      // only the text source differs, which is the file facade rather than the document.
      case Incremental:
        changeEvent.setText(notNullize(myIdeFacade.getFileFacade(file, document).getText()).toString());
        break;
      case None:
      case Full:
        changeEvent.setText(document.getText());
        break;
    }

    VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
    docId.setUri(myContext.getUrlConverter().toUri(file));
    docId.setVersion(version);

    return new DidChangeTextDocumentParams(docId, Collections.singletonList(changeEvent));
  }

  @Override
  public void notifyReparseRequired(@NotNull VirtualFile file) {
    ClangHeavyRequestBuilder deferrer = new ClangHeavyRequestBuilder();
    // Deferred work queued on the builder during scheduling runs in the finally block. It
    // therefore runs even when the url is rejected or scheduling throws, and always outside the
    // workspace modification.
    try {
      String url = file.getUrl();
      if (!myContext.getUrlConverter().isAcceptable(url)) {
        return;
      }
      // The reparse has no transform and is a real one, not prepare-only.
      myWorkspace.modifyWithRead(url, wf -> scheduleReparse(file, wf, null, deferrer, false));
    }
    finally {
      deferrer.runDeferred();
    }
  }

  @Nullable
  private ClangParseResponse scheduleReparse(@NotNull VirtualFile file,
                                             @NotNull LocalWorkspaceFile workspaceFile,
                                             @Nullable ParsingParamsTransformer transform,
                                             @NotNull ClangHeavyRequestBuilder deferrer,
                                             boolean prepareOnly) {
    if (myContext.getProject().isDisposed()) {
      ClangUtils.warnClangd(LOG, "Will not reparse file " + file.getName() + " because project is already disposed.");
      return null;
    }
    if (!isAcceptable(file)) {
      ClangUtils.warnClangd(LOG, "Cannot reparse because file " + file.getName() + " is not acceptable.");
      return null;
    }
    if (!workspaceFile.isOpened()) {
      ClangUtils.warnClangd(LOG, "Cannot reparse because file " + file.getName() + " is not opened locally.");
      return null;
    }

    ClangParseResponse prevResponse = workspaceFile.getLastParseResponse();
    ClangParseResponse response = workspaceFile.nextParse(file, true);
    response.putUserData(ClangParseResponse.PSI_GLOBAL_MODIFICATION_COUNTER, myIdeFacade.getPsiModificationCounter(myProject));
    response.putUserData(ClangParseResponse.PROFILE_MODIFICATION_COUNTER, myProfileModificationCounter.get());
    if (transform != null) {
      response.putUserData(ClangParseResponse.PARSING_PARAMS_TRANSFORM, transform);
    }

    // The previous parse is cancelled only after the new response exists, so the file always has a
    // current response for callers to wait on.
    cancelParseGently(workspaceFile, prevResponse);

    ClangInteractionPromise promise = ClangReparseNotification.createPromise(deferrer, myContext, file, response, prepareOnly);
    // In prepare-only mode the response is marked fake and its answers are completed at once, so
    // waiters do not block on a real parse result.
    if (prepareOnly) {
      response.nextOpState(ClangParseResponse.OpState.Fake);
      ClangParseResponse.completeAnswers(response);
    }
    response.attachReparseNotification(promise);
    myRequestsPlanner.send(promise);
    addLoggingForParseNotification(response, promise);

    return response;
  }

  private boolean scheduleDuplicatedReparse(@NotNull ClangParseResponse response,
                                            @NotNull VirtualFile file,
                                            @NotNull ClangHeavyRequestBuilder deferrer) {
    final ClangInteractionPromise newReparsePromise = ClangReparseNotification.createPromise(deferrer, myContext, file, response, false);
    List<ClangInteractionPromise> attached = response.attachReparseNotification(newReparsePromise);
    // A null result means the notification was not attached as a duplicate, so nothing is sent and
    // false is returned. A non-null list holds the notifications attached before this one.
    if (attached != null) {
      myNumOfPendingDuplicatedReparseNotifications.incrementAndGet();
      assert !attached.isEmpty() : "First reparse notification must already be attached";
      // The wait runs first among the deferred work, so the duplicate is sent but held until every
      // earlier reparse for this response has finished. If any earlier one completed normally, or
      // the wait fails, the duplicate is cancelled in the finally block; it goes ahead only when
      // all earlier ones ended abnormally.
      deferrer.laterFirst(() -> {
        myNumOfWaitingDefferedRequestBuilders.incrementAndGet();
        boolean needCancel = true;
        try {
          final CompletableFuture<Void> allPreviouslyAttachedAreReady = CompletableFuture.allOf(
            attached.stream().map(ClangInteractionPromise::getInteraction).toArray(CompletableFuture[]::new));
          CidrConcurrentUtilsKt.waitCancelAndWriteActionAware(allPreviouslyAttachedAreReady, "ClangHeavyRequestBuilder: prevReparseFailed");
          for (ClangInteractionPromise promise : attached) {
            if (CidrConcurrentUtilsKt.isCompletedNormally(promise.getInteraction())) {
              // an earlier reparse already succeeded, so the duplicate is cancelled
              return;
            }
          }
          needCancel = false;
        }
        catch (ExecutionException ignored) {
        }
        finally {
          myNumOfWaitingDefferedRequestBuilders.decrementAndGet();
          if (needCancel) {
            newReparsePromise.getInteraction().cancel(false);
          }
        }
      });

      myRequestsPlanner.send(newReparsePromise);
      // The pending-duplicates counter is lowered on any completion, including cancellation, so it
      // tracks duplicates still in flight.
      newReparsePromise.getInteraction()
        .whenComplete((res, ex) -> myNumOfPendingDuplicatedReparseNotifications.decrementAndGet());
      addLoggingForParseNotification(response, newReparsePromise);
      return true;
    }
    return false;
  }

  @Override
  public void notifyDocumentSaved(@NotNull VirtualFile file) {
    myWorkspace.modifyWithRead(file.getUrl(), wf -> {
      ApplicationManager.getApplication().assertReadAccessAllowed();

      if (!isAcceptable(file)) {
        return;
      }
      myRequestsPlanner.send(new ClangSaveRequest(myContext, wf.getUrl()));
    });
  }

  @NotNull
  @Override
  public CompletableFuture<List<? extends ClangCommandLineArgument>> parseCommandLine(@NotNull List<String> switches,
                                                                                      @Nullable EnumSet<ClangOptionsFlags> flagsToInclude,
                                                                                      @Nullable EnumSet<ClangOptionsFlags> flagsToExclude,
                                                                                      @NotNull EnumSet<ClangVisibility> visibilityMask) {
    ClangCommandLine commandLine = new ClangCommandLine(
        switches,
        flagsEnumSetToBitField(flagsToInclude),
        flagsEnumSetToBitField(flagsToExclude),
        visibilityEnumSetToBitField(visibilityMask)
    );
    ClangParseCommandLineRequest request = new ClangParseCommandLineRequest(commandLine);
    myRequestsPlanner.sendImmediately(request);
    return request.getResponse();
  }

  /**
   * A null set means no flags, giving 0. Each flag's value is ORed in, so repeated bits have no
   * extra effect.
   */
  private static int flagsEnumSetToBitField(@Nullable EnumSet<ClangOptionsFlags> flags) {
    if (flags == null) {
      return 0;
    }
    int bitField = 0;
    for (ClangOptionsFlags flag : flags) {
      bitField |= flag.getValue();
    }
    return bitField;
  }

  private static int visibilityEnumSetToBitField(@NotNull EnumSet<ClangVisibility> flags) {
    int bitField = 0;
    for (ClangVisibility flag : flags) {
      bitField |= flag.getValue();
    }
    return bitField;
  }

}
