/*
 * Receives notifications from the clangd language server and sends each one to where it is used.
 * Per-file results (diagnostics, highlightings, clang-tidy results, DFA inputs, completion-cache
 * readiness) are matched by findFile to the pending parse response with the same URI and version.
 * Each match completes a future on that response with a supplier that wraps the conversion to the
 * IDE's own types; results for a version that is no longer pending are dropped. Highlightings may
 * arrive as several parts, which myHighlightingsParts holds per URI until the final message merges
 * them. Indexing events are republished on the context's message bus, and index diagnostics go to
 * ClangIndexProblemReporter.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangHighlighting;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionCompletionCacheReadyParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangIndexDiag;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangIndexNote;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyError;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyReplacement;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCodeAction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDFATuple;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionGraphFinishedParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionHighlighting;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexDiagsUpdatedParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexPartFinishedParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexingFinishedParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexingMessageParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexingProgressParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexingTaskParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDFAInputsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishHighlightingsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishTidyDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdIndexingTaskId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ByteToCharOffsetMapBuilder;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyRange;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyReplacement;
import com.jetbrains.cidr.lang.problems.ClangIndexProblem;
import com.jetbrains.cidr.lang.problems.ClangIndexProblemReporter;
import com.jetbrains.sourceglider.contextSensitive.DFATuple;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextEdit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class ClangClientImpl implements ClangClient {

  /**
   * The logger category is the ClangClient interface name, not this class, so this class shares
   * that log category.
   */
  private static final Logger LOG = Logger.getInstance(ClangClient.class.getName());

  @NotNull
  private final ClangDaemonContext myContext;
  /**
   * Maps a document URI to the highlighting parts received so far for one version. The field is
   * volatile because onServerFailure swaps in a new empty map rather than clearing the old one.
   */
  @NotNull
  private volatile Map<String, List<ClionPublishHighlightingsParams>> myHighlightingsParts = new HashMap<>();

  /**
   * The bus connection is made with the context as parent Disposable, so the subscription ends
   * when the context is disposed.
   */
  public ClangClientImpl(@NotNull final ClangDaemonContext context) {
    this.myContext = context;
    context.getMessageBus().connect(context).subscribe(ClangServerListener.TOPIC, new ClangServerListener() {
      @Override
      public void onServerFailure() {
        // Drops every partial highlighting batch so that parts from a failed server run are never
        // merged with results from the next one.
        myHighlightingsParts = new HashMap<>();
      }
    });
  }

  /**
   * Outside WSL mode the list is returned untouched. In WSL mode each diagnostic's path is
   * rewritten in place with fromWslPath, and the same list is returned.
   */
  private List<ClionDiagnostic> convertPathsIfRequired(List<ClionDiagnostic> diagnostics) {
    if (!myContext.getUrlConverter().isWslMode()) {
      return diagnostics;
    }
    diagnostics.forEach(d -> {
      String path = myContext.getUrlConverter().fromWslPath(d.getClionFilePath());
      d.setClionFilePath(path);
    });
    return diagnostics;
  }

  @Override
  public void clionPublishDiagnostics(ClionPublishDiagnosticsParams diagnostics) {
    // Returns null unless a parse response for exactly this URI and version is still pending, so a
    // notification for an older document version is ignored.
    ClangParseResponse openedFile = findFile(diagnostics.getUri(), diagnostics.getVersion());
    if (openedFile != null) {
      assert openedFile.getVersion() == diagnostics.getVersion();
      // CompletableFuture.complete has effect only the first time, so a second publish for the
      // same response does not replace the first result.
      openedFile.getDiagnostics().complete(
        clionDiags2ClangDiagsSupplier(convertPathsIfRequired(diagnostics.getDiagnostics())));
    }
  }

  /**
   * Follows the same flow as clionPublishDiagnostics, but fills the separate clazy diagnostics
   * future of the response.
   */
  @Override
  public void clionPublishClazyDiagnostics(ClionPublishDiagnosticsParams diagnostics) {
    ClangParseResponse openedFile = findFile(diagnostics.getUri(), diagnostics.getVersion());
    if (openedFile != null) {
      assert openedFile.getVersion() == diagnostics.getVersion();
      openedFile.getClazyDiagnostics().complete(
              clionDiags2ClangDiagsSupplier(convertPathsIfRequired(diagnostics.getDiagnostics())));
    }
  }

  /**
   * Walks the server diagnostics in order. Diagnostics for the main file are converted directly,
   * and errors located in other files are paired with the note that follows them in the main file.
   * Diagnostics for other files that are not errors are dropped. Duplicates are removed by
   * ClangDiagnostic's equals and hashCode, and the first occurrence keeps its place.
   */
  @NotNull
  private Supplier<List<ClangDiagnostic>> clionDiags2ClangDiagsSupplier(@NotNull List<ClionDiagnostic> regularDiags) {
    return new CachingSupplier<>(() -> {
      final Set<ClangDiagnostic> antiDuplicatesGuard = new HashSet<>();
      final List<ClangDiagnostic> clangDiagnostics = new ArrayList<>();
      // A ListIterator is needed because createOtherFileDiag advances this same iterator past the
      // notes it consumes and can step back by one.
      final ListIterator<ClionDiagnostic> lspDiagsIter = regularDiags.listIterator();
      while (lspDiagsIter.hasNext()) {
        final ClionDiagnostic lspDiag = lspDiagsIter.next();
        if (isForMainFile(lspDiag)) {
          final ClangDiagnostic diag = createClangDiag(lspDiag);
          if (antiDuplicatesGuard.add(diag)) {
            clangDiagnostics.add(diag);
          }
        }
        else if (lspDiag.getSeverity() == DiagnosticSeverity.Error) {
          // Errors in imported modules + supplementary note at main file pointing to import directive.
          // Hack #1: create fix-its out of the subsequent note as care about errors only.
          // Hack #2: cache the main file note and produce ClangDiagnostic only when necessary.
          final ClangDiagnostic diag = createOtherFileDiag(lspDiag, lspDiagsIter);
          // createOtherFileDiag returns null when no matching main-file note follows the error;
          // the error is then not reported at all.
          if (diag != null && antiDuplicatesGuard.add(diag)) {
            clangDiagnostics.add(diag);
          }
        }
      }
      return clangDiagnostics;
    });
  }

  /**
   * Splits the message into a head and its notes and rewrites every fix-it edit URI to a VFS URL.
   * The LSP range of the diagnostic is copied as is.
   */
  @NotNull
  private ClangDiagnostic createClangDiag(@NotNull final ClionDiagnostic lspDiag) {
    final Range clionRange = lspDiag.getRange();
    final List<String> messageAndNotes = splitMessage(lspDiag.getMessage());
    final List<ClionCodeAction> allFixits = lspDiag.getCodeActions() != null ? ContainerUtil
            .filter(lspDiag.getCodeActions(), codeAction -> codeAction != null) : null;

    if (allFixits != null) {
      final ClangUrlConverter converter = myContext.getUrlConverter();
      for(ClionCodeAction fixit : allFixits) {
        if (fixit.getEdit() != null) {
          final Map<String, List<TextEdit>> changes = fixit.getEdit().getChanges();
          // The keys are copied first because the map is changed during the loop; each entry is
          // removed and put back under its converted URL, changing the diagnostic's own edit map
          // in place.
          for (final String uri : new ArrayList<>(changes.keySet())) {
            final List<TextEdit> textEdits = changes.remove(uri);
            changes.put(converter.fromUriToUrl(uri), textEdits);
          }
        }
      }
    }
    
    // The code is either a string on the left or a value on the right that is turned into text, so
    // a numeric code 42 becomes "42"; without a code it stays null.
    final String diagCode;
    if (lspDiag.getCode() == null)
      diagCode = null;
    else if (lspDiag.getCode().isLeft())
      diagCode = lspDiag.getCode().getLeft();
    else
      diagCode = lspDiag.getCode().getRight().toString();

    // The clangd fix-its kept are only those actions that carry an edit. The IDE-side fixes are
    // the non-null getClionFix values of all actions, so one action can appear in both lists.
    return new ClangDiagnostic(
      diagCode,
      lspDiag.getSource(),
      makeFirstLetterUpperCase(constructMessage(messageAndNotes)),
      constructNotes(messageAndNotes),
      allFixits != null ? ContainerUtil.filter(allFixits,
              codeAction -> codeAction.getEdit() != null ) : Collections.emptyList(),
      allFixits != null ? ContainerUtil.filter(
              ContainerUtil.map(allFixits, codeAction -> codeAction.getClionFix()),
              (fixHint) -> fixHint != null )
            : Collections.emptyList(),
      getHighlightSeverity(lspDiag.getSeverity()),
      clionRange.getStart().getLine(),
      clionRange.getStart().getCharacter(),
      clionRange.getEnd().getLine(),
      clionRange.getEnd().getCharacter()
    );
  }

  /**
   * When clangd reports an error in another file, main-file Information notes follow it, and one
   * of them points back to that error. This method consumes every such note directly after the
   * error. The first note whose parsed location equals the error's path and start position yields
   * a diagnostic with the note's message and range, the error's fix-its and ERROR severity. Later
   * matching notes are consumed and skipped. At the first diagnostic that does not match, the
   * iterator steps back so the caller's loop sees it again.
   */
  @Nullable
  private ClangDiagnostic createOtherFileDiag(@NotNull final ClionDiagnostic errorLspDiag, @NotNull final ListIterator<ClionDiagnostic> iter) {
    assert errorLspDiag.getSeverity() == DiagnosticSeverity.Error;
    assert !isForMainFile(errorLspDiag);
    ClangDiagnostic candidate = null;
    // The position comes from getClionRange, while createClangDiag uses getRange.
    final int errorLine = errorLspDiag.getClionRange().getStart().getLine();
    final int errorCharacter = errorLspDiag.getClionRange().getStart().getCharacter();
    while (iter.hasNext()) {
      final ClionDiagnostic nextLspDiag = iter.next();
      if (isForMainFile(nextLspDiag) && nextLspDiag.getSeverity() == DiagnosticSeverity.Information) {
        final List<String> messageAndNotes = splitMessage(nextLspDiag.getMessage());
        assert messageAndNotes.size() > 0;
        // The last split part is the note that names the error's location.
        final String rawNote = messageAndNotes.get(messageAndNotes.size() - 1);
        if (rawNote.contains("error: ")) {
          ClangLanguageServiceUtils.ClangNote note = ClangLanguageServiceUtils.parseNote(rawNote, myContext.getUrlConverter());
          if (note != null && note.line - 1 == errorLine && note.character - 1 == errorCharacter && note.path.contentEquals(errorLspDiag.getClionFilePath())) {
            if (candidate == null) {
              final ClangDiagnostic mainDiag = createClangDiag(errorLspDiag);
              final ClangDiagnostic noteDiag = createClangDiag(nextLspDiag);
              candidate = new ClangDiagnostic(
                noteDiag.getCode(),
                noteDiag.getSource(),
                noteDiag.getMessage(),
                noteDiag.getNotes(),
                mainDiag.getClangdFixits(),
                mainDiag.getClionFixits(),
                HighlightSeverity.ERROR,
                noteDiag.getStartLine(),
                noteDiag.getStartColumn(),
                noteDiag.getEndLine(),
                noteDiag.getEndColumn()
              );
            }
            // The note is consumed even when a candidate already exists, so repeated notes for the
            // same error are not turned into extra diagnostics.
            continue;
          }
        }
      }
      // Moves back one step so that the diagnostic which ended the run of notes is read again by
      // the outer loop in clionDiags2ClangDiagsSupplier.
      iter.previous();
      break;
    }
    return candidate;
  }

  /**
   * A diagnostic belongs to the main file when its path is null or empty.
   */
  private static boolean isForMainFile(@NotNull final ClionDiagnostic diag) {
    return StringUtil.isEmpty(diag.getClionFilePath());
  }

  /**
   * Stores one partial batch under its URI. If the stored parts belong to another version they are
   * discarded first; for example, stored parts of version 3 are cleared when a part of version 4
   * arrives.
   */
  @Override
  public void clionPublishHighlightingsPart(ClionPublishHighlightingsParams highlightings) {
    final List<ClionPublishHighlightingsParams> current = myHighlightingsParts.computeIfAbsent(highlightings.getUri(), key -> new ArrayList<>());
    if (!current.isEmpty() && current.get(0).getVersion() != highlightings.getVersion()) {
      current.clear();
    }
    current.add(highlightings);
  }

  /**
   * Delivers the final highlightings message for a version. Any stored parts of the same version
   * are merged with it in arrival order, with this message last. When no response is pending for
   * this version, the stored parts stay until a message for another version clears them.
   */
  @Override
  public void clionPublishHighlightings(ClionPublishHighlightingsParams highlightings) {

    final ClangParseResponse openedFile = findFile(highlightings.getUri(), highlightings.getVersion());
    if (openedFile != null) {
      assert openedFile.getVersion() == highlightings.getVersion();
      final List<ClionPublishHighlightingsParams> parts = myHighlightingsParts.get(highlightings.getUri());
      final List<ClionHighlighting> allHighlightings;
      if (parts != null && !parts.isEmpty() && parts.get(0).getVersion() != highlightings.getVersion()) {
        parts.clear();
      }
      if (parts == null || parts.isEmpty()) {
        allHighlightings = highlightings.getHighlightings();
      }
      else {
        parts.add(highlightings);
        // The capacity is an estimate: the size of the final message times the number of parts,
        // including that message.
        allHighlightings = new ArrayList<>(highlightings.getHighlightings().size() * parts.size());
        for (int i = 0; i < parts.size(); ++i) {
          allHighlightings.addAll(parts.get(i).getHighlightings());
          // Each slot is nulled as it is copied, and the list is then cleared. The empty list
          // stays in the map and is reused for the next version.
          parts.set(i, null);
        }
        parts.clear();
      }

      // Each highlighting becomes a ClangHighlighting with its type and LSP range positions
      // unchanged.
      openedFile.getHighlightings().complete(new CachingSupplier<>(() ->
      ContainerUtil.map(
        allHighlightings,
        highlighting -> {
          final ClionHighlighting d = (ClionHighlighting) highlighting;
          final Range clionRange = d.getRange();
          return new ClangHighlighting(
            d.getType(),
            clionRange.getStart().getLine(),
            clionRange.getStart().getCharacter(),
            clionRange.getEnd().getLine(),
            clionRange.getEnd().getCharacter()
          );
        }
      )));
    }
  }

  /**
   * Fills the response's default tidy diagnostics future.
   */
  @Override
  public void clionPublishTidyDiagnostics(ClionPublishTidyDiagnosticsParams diagnostics) {
    clionPublishTidyDiagnosticsImpl(diagnostics, true);
  }

  /**
   * Fills the response's separate "our" tidy diagnostics future with the same conversion.
   */
  @Override
  public void clionPublishOurTidyDiagnostics(ClionPublishTidyDiagnosticsParams diagnostics) {
    clionPublishTidyDiagnosticsImpl(diagnostics, false);
  }

  /**
   * Each tuple becomes a DFATuple, and DFASupplier serializes and compresses them right away in
   * this handler.
   */
  @Override
  public void clionPublishDFAInput(ClionPublishDFAInputsParams input) {
    final ClangParseResponse openedFile = findFile(input.getUri(), input.getVersion());
    if (openedFile != null) {
      assert openedFile.getVersion() == input.getVersion();
      final List<DFATuple> clangTuples = ContainerUtil.map(
        input.getTuples(),
        tuple -> {
          final ClionDFATuple d = (ClionDFATuple) tuple;
          return new DFATuple(d.getRelation(), d.getAttributes());
        }
      );
      openedFile.getDFAInput().complete(new DFASupplier(clangTuples));
    }
  }

  /**
   * Only signals readiness; the future is completed with true.
   */
  @Override
  public void clionCompletionCacheReady(CLionCompletionCacheReadyParams params) {
    final ClangParseResponse openedFile = findFile(params.getUri(), params.getVersion());
    if (openedFile != null) {
      assert openedFile.getVersion() == params.getVersion();
      openedFile.getCompletionCacheReady().complete(true);
    }
  }

  /**
   * Inside the supplier, the clang-tidy errors are filtered to valid ones, WSL paths are converted
   * in place, and only errors for the opened file are kept. Byte offsets are then mapped to
   * character offsets before conversion. The boolean chooses which of the two tidy futures of the
   * response is completed.
   */
  private void clionPublishTidyDiagnosticsImpl(ClionPublishTidyDiagnosticsParams diagnostics, boolean completeDefaultTidyDiags) {
    final ClangParseResponse openedFile = findFile(diagnostics.getUri(), diagnostics.getVersion());
    if (openedFile != null) {
      assert openedFile.getVersion() == diagnostics.getVersion();
      final CompletableFuture<Supplier<List<ClangTidyDiagnostic>>> responseFuture =
              completeDefaultTidyDiags
              ? openedFile.getTidyDiagnostics()
              : openedFile.getOurTidyDiagnostics();
      responseFuture.complete(new CachingSupplier<>(() -> {
        final String openedPath = myContext.getUrlConverter().fromUri(diagnostics.getUri());

        ClangUtils.traceClangd(LOG, "Got " + diagnostics.getClangTidyErrors().size() + " clang-tidy errors before filtering");

        // paths are converted in place while filtering
        final List<ClionClangTidyError> clangTidyErrors = diagnostics.getClangTidyErrors().stream().filter(ClangClientImpl::isValid).filter(d -> {
          // The comparison below always uses the fromWslPath result, while stored paths of the
          // error, its ranges and its replacements change only in WSL mode.
          final String path = myContext.getUrlConverter().fromWslPath(d.getFilePath());
          if (myContext.getUrlConverter().isWslMode()) {
            d.setFilePath(path);
            if (d.getRanges() != null)
              for (ClangTidyRange range : d.getRanges())
                range.setFilePath(myContext.getUrlConverter().fromWslPath(range.getFilePath()));
            if (d.getReplacements() != null)
              for (ClionClangTidyReplacement replacement : d.getReplacements())
                replacement.setFilePath(myContext.getUrlConverter().fromWslPath(replacement.getFilePath()));
          }
          // Both paths are compared in canonical form, and only an exact match (result 0) keeps
          // the error.
          int res = FileUtil.comparePaths(FileUtil.toCanonicalPath(path), openedPath);
          ClangUtils.traceClangd(LOG, "Comparing " + d.getFilePath() + " vs " + openedPath + " = " + res);
          return res == 0;
        }).collect(Collectors.toList());
        
        ClangUtils.traceClangd(LOG, "Got " + clangTidyErrors.size() + " clang-tidy errors after filtering");
        
        // The map is built only from the errors that passed the filter.
        final Map<String, Map<Integer, Integer>> byteToCharOffsetMap = createByteToCharOffset(clangTidyErrors, openedFile);

        return ContainerUtil.map(clangTidyErrors,
                                 tidyError -> createClangTidyDiagnostic((ClionClangTidyError)tidyError, byteToCharOffsetMap));
      }));
    }
  }

  /**
   * Plain LSP diagnostics are not processed; receiving them only logs a warning.
   */
  @Override
  @SuppressWarnings("unused")
  public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
    LOG.warn(ClangdBundle.message("clangd.standard.version.not.supported"));
  }

  @Override
  public void clionIndexingStarted() {
    // Indexing events are republished only while the context has not been stopped; after that they
    // are dropped.
    if (!myContext.isStopped()) {
      myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onIndexingStarted();
    }
  }

  @Override
  public void clionIndexingCanceled() {
    if (!myContext.isStopped()) {
      myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onIndexingCanceled();
    }
  }

  @Override
  public void clionIndexingTask(ClionIndexingTaskParams params) {
    if (!myContext.isStopped()) {
      // Only the ids "preprocessing" and "indexing" are forwarded; any other id is ignored without
      // a message.
      switch (params.getId()) {
        case "preprocessing":
          myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onIndexingTaskId(
            ClangdIndexingTaskId.preprocessing);
          break;
        case "indexing":
         myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onIndexingTaskId(
           ClangdIndexingTaskId.indexing);
         break;
      }
    }
  }

  @Override
  public void clionIndexingProgress(ClionIndexingProgressParams progress) {
    if (!myContext.isStopped()) {
      myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onIndexingProgress(progress.getProcessed(), progress.getTotal());
    }
  }

  @Override
  public void clionIndexingMessage(ClionIndexingMessageParams params) {
    if (!myContext.isStopped()) {
      myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onIndexingMessage(params.getMessage());
    }
  }

  @Override
  public void clionIndexingFinished(ClionIndexingFinishedParams params) {
    if (!myContext.isStopped()) {
      myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onIndexingFinished(params.getDeletedModuleFiles(),
                                                                                            params.getSymbolsDir());

      // Stale index problems are cleaned up only after listeners have been told that indexing
      // finished.
      myContext.getProject().getService(ClangIndexProblemReporter.class).cleanupStaleProblems();
    }
  }

  @NotNull
  private ClangIndexProblem buildProblem(ClangIndexDiag D, VirtualFile VF) {
    HtmlBuilder Desc = new HtmlBuilder();
    Desc.append(D.getDescription());
    for (ClangIndexNote Note : D.getNotes()) {
      Desc.br();
      Desc.appendLink("#navigation/" + Note.getPath() + ":" + Note.getLine() + ":" + Note.getCol(),
                       Note.getDescription());
    }
    // The file's modification stamp is taken at the moment the problem is built.
    return new ClangIndexProblem(myContext.getProject(), D.getSeverity(), VF.getModificationStamp(),
                                 D.getLine()-1, D.getCol()-1, VF, D.getMainFile() ? "clangd.indexer.main" : "clangd.indexer.modules",
                                 D.getDescription(),
                                 Desc.wrapWithHtmlBody().toString());
  }

  /**
   * Replaces all index problems for one file. Unlike the indexing events, this runs even after the
   * context is stopped.
   */
  @Override
  public void clionIndexDiagsUpdated(ClionIndexDiagsUpdatedParams params)  {
    String Path =  params.getPath();
    VirtualFile vFile = LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(Path));
    // Diagnostics for a path that the local file system cannot find are dropped.
    if (vFile == null) return;

    Project proj = myContext.getProject();
    List<ClangIndexProblem> problems =
      ContainerUtil.map(params.getDiags(),diag -> buildProblem(diag, vFile));

    ClangIndexProblemReporter service = proj.getService(ClangIndexProblemReporter.class);
    service.updateIndexProblems(vFile, problems);
  }

  @Override
  public void clionGraphFinished(ClionGraphFinishedParams params) {
    if (!myContext.isStopped()) {
      myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onGraphFinished(params.getPath());
    }
  }

  @Override
  public void clionIndexPartFinished(ClionIndexPartFinishedParams params) {
    if (!myContext.isStopped()) {
      myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onIndexPartFinished(params.getPath());
    }
  }

  @Override
  public void telemetryEvent(Object object) {
    myContext.getTelemetry().onServerTelemetryEvent(object);
  }

  @Override
  public void showMessage(MessageParams messageParams) {
    // Only Info-type messages are shown, and only when the debug level is warn or higher; all
    // other messages are ignored.
    if (messageParams.getType() == MessageType.Info && ClangDebugLevel.isWarnOrMore()) {
      final Notification notification = new Notification(
              "System Messages",
              ClangdBundle.message("language.cpp.clangd.message"),
              messageParams.getMessage(),
              NotificationType.INFORMATION);
      Notifications.Bus.notify(notification);
    }
  }

  @Override
  public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
    // The request is answered right away with no selected action, so the server never waits for a
    // user choice.
    final CompletableFuture<MessageActionItem> response = new CompletableFuture<>();
    response.complete(null);
    return response;
  }

  @Override
  public void logMessage(MessageParams message) {
    LOG.info("From server: " + message.getMessage());
  }

  /**
   * The LSP URI is turned into a VFS URL, and the local workspace is asked for the pending parse
   * response of exactly this version. The result is null when there is none, and that case is only
   * traced.
   */
  @Nullable
  private ClangParseResponse findFile(@NotNull final String uri, final int version) {
    final String vfsUrl = myContext.getUrlConverter().fromUriToUrl(uri);
    final ClangParseResponse file = myContext.getLocalWorkspace().apply(vfsUrl, wf -> wf.getPendingParseResponse(version));
    if (file == null) {
      ClangUtils.traceClangd(LOG, "Failed to find file to report diagnostics: " + uri);
    }
    return file;
  }

  /**
   * Builds, for each file path, a map from byte offset to character offset. The unsaved-file set
   * stored on the response is copied before the opened file's URL is added, so the stored set is
   * not changed. The URLs are then turned into paths, which are passed to the builder.
   */
  @NotNull
  private static Map<String, Map<Integer, Integer>> createByteToCharOffset(@NotNull final List<ClionClangTidyError> errors, @NotNull final ClangParseResponse openedFile) {
    Set<String> unsavedFileUrls =  openedFile.getUserData(ClangParseResponse.UNSAVED_FILES);
    unsavedFileUrls = unsavedFileUrls != null ? new HashSet<>(unsavedFileUrls) : new HashSet<>();
    unsavedFileUrls.add(openedFile.getUrl());
    final Set<String> unsavedFilePaths = unsavedFileUrls.stream()
      .map(url -> VirtualFileManager.extractPath(url))
      .collect(Collectors.toSet());

    ByteToCharOffsetMapBuilder builder = new ByteToCharOffsetMapBuilder();
    return builder.createFor(errors, unsavedFilePaths);
  }

  @NotNull
  private static HighlightSeverity getHighlightSeverity(@NotNull final DiagnosticSeverity lspSeverity) {
    // The switch covers all four LSP severities. Information maps to WEAK_WARNING and Hint to
    // INFORMATION, and a null severity makes the switch throw NullPointerException.
    return switch (lspSeverity) {
      case Error -> HighlightSeverity.ERROR;
      case Warning -> HighlightSeverity.WARNING;
      case Information -> HighlightSeverity.WEAK_WARNING;
      case Hint -> HighlightSeverity.INFORMATION;
    };
  }

  /**
   * Turns the byte offsets of the main location, every replacement and every valid range into
   * character offsets. Ranges with an empty path are dropped here, because isValid for the error
   * does not check ranges.
   */
  @NotNull
  private static ClangTidyDiagnostic createClangTidyDiagnostic(@NotNull final ClionClangTidyError diagnostic,
                                                               @NotNull final Map<String, Map<Integer, Integer>> byteToCharOffsetMap) {
    List<ClangTidyReplacement> replacements = Collections.emptyList();
    // replacements may be null after JSON deserialization
    if (diagnostic.getReplacements() != null && !diagnostic.getReplacements().isEmpty()) {
      replacements = ContainerUtil.map(
        diagnostic.getReplacements(),
        replacement -> createClangTidyReplacement((ClionClangTidyReplacement)replacement, byteToCharOffsetMap));
    }

    final int offset = getCharOffset(diagnostic.getFilePath(), diagnostic.getFileOffset(), byteToCharOffsetMap);
    List<ClangTidyRange> ranges = Collections.emptyList();
    if (diagnostic.getRanges() != null && !diagnostic.getRanges().isEmpty()) {
      ranges = ContainerUtil.map(
        ContainerUtil.filter(diagnostic.getRanges(), range -> isValid((ClangTidyRange)range)),
        range -> createClangTidyRange((ClangTidyRange)range, byteToCharOffsetMap));
    }

    return new ClangTidyDiagnostic(diagnostic.getMessage(), diagnostic.getName(), diagnostic.getFilePath(), offset, ranges, replacements, diagnostic.getClionFix());
  }

  /**
   * Both ends are mapped separately and the length is recomputed: begin byte 10 with length 4 maps
   * bytes 10 and 14, and if these map to 8 and 11 the new length is 3.
   */
  @NotNull
  private static ClangTidyRange createClangTidyRange(@NotNull final ClangTidyRange range,
                                                     @NotNull final Map<String, Map<Integer, Integer>> byteToCharOffsetMap) {
    final int beginOffset = getCharOffset(range.getFilePath(), range.getFileOffset(), byteToCharOffsetMap);
    final int endOffset = getCharOffset(
      range.getFilePath(), range.getFileOffset() + range.getLength(), byteToCharOffsetMap);
    return new ClangTidyRange(range.getFilePath(), beginOffset, endOffset - beginOffset);
  }

  /**
   * Unlike the range, the replacement is built from begin and end character offsets, not from a
   * length.
   */
  @NotNull
  private static ClangTidyReplacement createClangTidyReplacement(@NotNull final ClionClangTidyReplacement replacement,
                                                                 @NotNull final Map<String, Map<Integer, Integer>> byteToCharOffsetMap) {
    final int beginOffset = getCharOffset(replacement.getFilePath(), replacement.getOffset(), byteToCharOffsetMap);
    final int endOffset = getCharOffset(
      replacement.getFilePath(), replacement.getOffset() + replacement.getLength(), byteToCharOffsetMap);
    return new ClangTidyReplacement(replacement.getFilePath(), replacement.getReplacementText(), beginOffset, endOffset);
  }

  /**
   * One invalid replacement rejects the whole error, while a null or empty replacement list is
   * accepted.
   */
  private static boolean isValid(@NotNull final ClionClangTidyError diagnostic) {
    return StringUtil.isNotEmpty(diagnostic.getName()) &&
           StringUtil.isNotEmpty(diagnostic.getFilePath()) &&
           StringUtil.isNotEmpty(diagnostic.getMessage()) &&
           diagnostic.getFileOffset() >= 0 &&
           (diagnostic.getReplacements() == null ||
            diagnostic.getReplacements().isEmpty() ||
            diagnostic.getReplacements().stream().allMatch(ClangClientImpl::isValid));
  }

  private static boolean isValid(@NotNull final ClionClangTidyReplacement replacement) {
    return StringUtil.isNotEmpty(replacement.getFilePath()) && replacement.getLength() >= 0 && replacement.getOffset() >= 0;
  }

  private static boolean isValid(@NotNull final ClangTidyRange range) {
    return StringUtil.isNotEmpty(range.getFilePath());
  }

  /**
   * Falls back to the byte offset itself when the path or the offset has no entry; byte offset 17
   * with no mapping stays 17.
   */
  private static int getCharOffset(@NotNull final String filePath, final int byteOffset,
                                   @NotNull final Map<String, Map<Integer, Integer>> byteToCharOffsetMap) {
    return byteToCharOffsetMap.getOrDefault(filePath, Collections.emptyMap()).getOrDefault(byteOffset, byteOffset);
  }

  /**
   * Only the first character changes, so "unused variable" becomes "Unused variable"; an empty
   * message is returned as it is.
   */
  @NotNull
  private static String makeFirstLetterUpperCase(@NotNull final String message) {
    if (message.isEmpty()) {
      return message;
    }
    final char upperCaseLetter = Character.toUpperCase(message.charAt(0));
    return upperCaseLetter + message.substring(1);
  }

  @NotNull
  private static List<String> splitMessage(@NotNull final String message) {
    // Format received from clangd: <message><empty-line>(<note><empty-line>)*<last-note>
    // Last note may end with empty line.
    return Arrays.asList(message.split("\n\n"));
  }

  @NotNull
  private static String constructMessage(@NotNull final List<String> messagesAndNotes) {
    // Strips a trailing " requested here" from the main message (first split part).
    final String message = messagesAndNotes.get(0);

    if (message.endsWith(" requested here")) {
      return message.substring(0, message.length() - " requested here".length());
    }

    return message;
  }

  @Nullable
  private static List<String> constructNotes(@NotNull final List<String> messagesAndNotes) {
    // Returns every part after the first as a view of the split list, or null when the message has
    // no notes.
    return messagesAndNotes.size() > 1 ? messagesAndNotes.subList(1, messagesAndNotes.size()) : null;
  }

  /**
   * Holds DFA tuples as deflated Gson JSON instead of as objects. Each get() inflates and parses
   * the data again, so every call returns a new list. The getters report the JSON length, the
   * compressed byte count and the time spent compressing.
   */
  public static class DFASupplier implements Supplier<List<DFATuple>> {
    private final long myCompressionTimeMs;
    private final int myOriginalSize;
    private final byte @NotNull [] myCompressedJSonTuples;

    private DFASupplier(@NotNull List<DFATuple> clangTuples) {
      final long startTime = System.currentTimeMillis();
      final String serialized = new Gson().toJson(clangTuples);
      final Deflater deflater = new Deflater();
      final ByteArrayOutputStream output = new ByteArrayOutputStream(8192);
      // Closing the stream finishes the deflate data before toByteArray is read. Because the
      // Deflater was passed in, closing does not end it, so end() in finally frees its native
      // memory. After an IOException the output may be partial or empty.
      try (DeflaterOutputStream compressOutput = new DeflaterOutputStream(output, deflater)) {
        compressOutput.write(serialized.getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException ex) {
        LOG.warn(ex);
      }
      finally {
        deflater.end();
      }
      myCompressionTimeMs = System.currentTimeMillis() - startTime;
      // The original size counts the characters of the JSON string, not its UTF-8 bytes.
      myOriginalSize = serialized.length();
      myCompressedJSonTuples = output.toByteArray();
    }

    public int getOriginalSize() {
      return myOriginalSize;
    }

    public int getCompressedSize() {
      return myCompressedJSonTuples.length;
    }

    public long getCompressionTimeMs() {
      return myCompressionTimeMs;
    }


    @Override
    public List<DFATuple> get() {
      // Empty data, for example when compression wrote nothing, gives an empty list without
      // inflating.
      if (myCompressedJSonTuples.length == 0) {
        return Collections.emptyList();
      }
      final Inflater inflater = new Inflater();
      try (InflaterInputStream input = new InflaterInputStream(new ByteArrayInputStream(myCompressedJSonTuples), inflater)) {
        final byte[] decompressed = input.readAllBytes();
        // A TypeToken subclass keeps the generic ArrayList<DFATuple> type so that Gson can build
        // the right elements.
        final Type tuplesType = new TypeToken<ArrayList<DFATuple>>(){}.getType();
        return new Gson().fromJson(new String(decompressed, StandardCharsets.UTF_8), tuplesType);
      } catch (IOException ex) {
        LOG.warn(ex);
      } finally {
        inflater.end();
      }
      // Reached only after an IOException while inflating, which has been logged, so the caller
      // gets an empty list.
      return Collections.emptyList();
    }
  }
}
