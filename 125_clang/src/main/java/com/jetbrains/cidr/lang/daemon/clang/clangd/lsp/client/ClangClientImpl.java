/*
 * Receives clangd's notifications and requests over LSP and turns them into IDE-side results. For
 * per-file notifications it finds the pending parse response that matches the URI and version,
 * then completes one of that response's futures. Each future gets a lazily evaluated supplier that
 * converts the wire data into diagnostics, highlightings, clang-tidy diagnostics or compressed DFA
 * tuples. Highlightings may arrive in several parts, which are buffered per URI in a shared map
 * and merged when the final message comes. Indexing, progress and graph events are forwarded to
 * the ClangServerListener topic unless the context is stopped, and index diagnostics go to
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangIndexDiag;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangIndexNote;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyError;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyReplacement;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionGraphFinishedParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionHighlighting;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexDiagsUpdatedParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexPartFinishedParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexingFinishedParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexingMessageParams;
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
import org.eclipse.lsp4j.ProgressParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.WorkDoneProgressBegin;
import org.eclipse.lsp4j.WorkDoneProgressCreateParams;
import org.eclipse.lsp4j.WorkDoneProgressReport;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every callback reads shared state through myContext, which supplies the URL converter, the local
 * workspace, the message bus and the project.
 */
public final class ClangClientImpl implements ClangClient {
  private static final Logger LOG = Logger.getInstance(ClangClient.class.getName());

  private final @NotNull ClangDaemonContext myContext;
  /**
   * Keyed by the URI as sent by the server, each list holds the highlighting parts of a single
   * document version received before that version's final clionPublishHighlightings call. The
   * field is replaced rather than cleared on server failure, and volatile makes the new map
   * visible to threads that read the field afterwards.
   */
  private volatile @NotNull Map<String, List<ClionPublishHighlightingsParams>> myHighlightingsParts = new HashMap<>();

  public ClangClientImpl(@NotNull ClangDaemonContext context) {
    myContext = context;

    // The connection is parented to the context, so the subscription ends when the context is
    // disposed.
    context.getMessageBus().connect(context).subscribe(ClangServerListener.TOPIC, new ClangServerListener() {
      @Override
      public void onServerFailure() {
        // Parts buffered before a failure are dropped so they can't be merged with results from a
        // restarted server.
        myHighlightingsParts = new HashMap<>();
      }
    });
  }

  /**
   * Outside WSL mode the list is returned untouched; in WSL mode each diagnostic's file path is
   * rewritten in place and the same list is returned.
   */
  private List<ClionDiagnostic> convertPathsIfRequired(List<ClionDiagnostic> diagnostics) {
    if (!myContext.getUrlConverter().isWslMode())
      return diagnostics;
    diagnostics.forEach(d -> {
      String f = myContext.getUrlConverter().fromWslPath(d.getClionFilePath());
      d.setClionFilePath(f);
    });
    return diagnostics;
  }

  @Override
  public void clionPublishDiagnostics(ClionPublishDiagnosticsParams diagnostics) {
    // A null result means no pending parse response matches this URI and version, and the
    // notification is dropped.
    var openedFile = findFile(diagnostics.getUri(), diagnostics.getVersion());
    if (openedFile != null) {
      assert openedFile.getVersion() == diagnostics.getVersion();
      // Paths are converted right away, but building the ClangDiagnostic list is deferred until
      // the supplier is first asked.
      openedFile.getDiagnostics().complete(clionDiags2ClangDiagsSupplier(convertPathsIfRequired(diagnostics.getDiagnostics())));
    }
  }

  @Override
  public void clionPublishClazyDiagnostics(ClionPublishDiagnosticsParams diagnostics) {
    var openedFile = findFile(diagnostics.getUri(), diagnostics.getVersion());
    if (openedFile != null) {
      assert openedFile.getVersion() == diagnostics.getVersion();
      openedFile.getClazyDiagnostics().complete(clionDiags2ClangDiagsSupplier(convertPathsIfRequired(diagnostics.getDiagnostics())));
    }
  }

  /**
   * Main-file diagnostics (empty path) are converted one by one. An error from another file is
   * merged with the main-file notes that follow it, and all other diagnostics from other files are
   * dropped. The HashSet keeps only the first of any diagnostics that compare equal.
   */
  private @NotNull Supplier<List<ClangDiagnostic>> clionDiags2ClangDiagsSupplier(@NotNull List<ClionDiagnostic> regularDiags) {
    return new CachingSupplier<>(() -> {
      Set<ClangDiagnostic> antiDuplicatesGuard = new HashSet<>();
      List<ClangDiagnostic> clangDiagnostics = new ArrayList<>();

      ListIterator<ClionDiagnostic> lspDiagsIter = regularDiags.listIterator();
      while (lspDiagsIter.hasNext()) {
        ClionDiagnostic lspDiag = lspDiagsIter.next();
        if (isForMainFile(lspDiag)) {
          var diag = createClangDiag(lspDiag);
          if (antiDuplicatesGuard.add(diag))
            clangDiagnostics.add(diag);
        }
        else if (lspDiag.getSeverity() == DiagnosticSeverity.Error) {
          // This call advances the shared iterator past the notes it consumed, so the loop resumes
          // after them rather than converting them again.
          var diag = createOtherFileDiag(lspDiag, lspDiagsIter);
          if (diag != null && antiDuplicatesGuard.add(diag))
            clangDiagnostics.add(diag);
        }
      }

      // non-error diagnostics from included files are ignored
      return clangDiagnostics;
    });
  }

  @SuppressWarnings("DeprecatedIsStillUsed")
  private @NotNull ClangDiagnostic createClangDiag(@NotNull ClionDiagnostic lspDiag) {
    final Range clionRange = lspDiag.getRange();

    // The first blank-line-separated chunk becomes the message and the rest become notes, e.g.
    // "unused x\n\nnote A" gives ["unused x", "note A"].
    List<String> messageAndNotes = splitMessage(lspDiag.getMessage());
    // Null code actions are removed, while a null list stays null so the fixit lists below fall
    // back to empty lists.
    var allFixits = lspDiag.getCodeActions() != null
                    ? ContainerUtil.filter(lspDiag.getCodeActions(), ca -> ca != null)
                    : null;
    if (allFixits != null) {
      var converter = myContext.getUrlConverter();
      for (var fixit : allFixits) {
        if (fixit.getEdit() != null) {
          var changes = fixit.getEdit().getChanges();
          // Keys are copied first because the map is modified inside the loop. Each URI key is
          // replaced by its VFS URL, mutating the edit in place.
          for (var uri : new ArrayList<>(changes.keySet())) {
            var textEdits = changes.remove(uri);
            changes.put(converter.fromUriToUrl(uri), textEdits);
          }
        }
      }
    }
    String diagCode = null;
    if (lspDiag.getCode() != null) {
      // The code may be a string or a number, and a number is turned into its decimal text.
      diagCode =
        lspDiag.getCode().isLeft() ? lspDiag.getCode().getLeft() : lspDiag.getCode().getRight().toString();
    }
    // Fixits with a workspace edit become clangd fixits, and non-null getClionFix values become
    // CLion fixits. LSP positions are zero-based and passed on unchanged.
    return new ClangDiagnostic(diagCode, lspDiag.getSource(), makeFirstLetterUpperCase(constructMessage(messageAndNotes)),
      constructNotes(messageAndNotes),
      allFixits != null ? ContainerUtil.filter(allFixits, f -> f.getEdit() != null) : Collections.emptyList(),
      allFixits != null ? ContainerUtil.filter(ContainerUtil.map(allFixits, f -> f.getClionFix()), f -> f != null) : Collections.emptyList(),
      getHighlightSeverity(lspDiag.getSeverity()),
      clionRange.getStart().getLine(), clionRange.getStart().getCharacter(),
      clionRange.getEnd().getLine(), clionRange.getEnd().getCharacter());
  }

  /**
   * Consumes the main-file Information diagnostics that directly follow an error from an included
   * file. A note matches when its last chunk contains "error: " and points at that error's start
   * in the same file. The first match yields a diagnostic with the note's message, notes and
   * main-file range, the error's fixits and ERROR severity. Returns null when the first following
   * diagnostic doesn't match.
   */
  @Nullable
  private ClangDiagnostic createOtherFileDiag(
    @NotNull ClionDiagnostic errorLspDiag,
    @NotNull ListIterator<ClionDiagnostic> iter
  ) {
    assert errorLspDiag.getSeverity() == DiagnosticSeverity.Error;
    assert !isForMainFile(errorLspDiag);
    ClangDiagnostic candidate = null;
    // The error's zero-based start position in the included file, compared with the note's
    // location below.
    final int errorLine = errorLspDiag.getClionRange().getStart().getLine();
    final int errorCharacter = errorLspDiag.getClionRange().getStart().getCharacter();
    for (; iter.hasNext(); ) {
      var nextLspDiag = iter.next();
      if (isForMainFile(nextLspDiag) && nextLspDiag.getSeverity() == DiagnosticSeverity.Information) {

        List<String> messageAndNotes = splitMessage(nextLspDiag.getMessage());

        assert messageAndNotes.size() > 0;

        String rawNote = messageAndNotes.get(messageAndNotes.size() - 1);
        if (rawNote.contains("error: ")) {
          var note = ClangLanguageServiceUtils.parseNote(rawNote, myContext.getUrlConverter());
          if (note != null && note.line - 1 == errorLine && note.character - 1 == errorCharacter
               && note.path.contentEquals(errorLspDiag.getClionFilePath())) {
            // Later matching notes are still consumed but only the first one shapes the result.
            if (candidate == null) {
              var mainDiag = createClangDiag(errorLspDiag);
              var noteDiag = createClangDiag(nextLspDiag);
              candidate = new ClangDiagnostic(noteDiag.getCode(), noteDiag.getSource(),
                noteDiag.getMessage(),
                noteDiag.getNotes(),
                mainDiag.getClangdFixits(),
                mainDiag.getClionFixits(),
                HighlightSeverity.ERROR,
                noteDiag.getStartLine(), noteDiag.getStartColumn(),
                noteDiag.getEndLine(), noteDiag.getEndColumn());
            }
            // Skips the rollback so the matched note stays consumed and won't be converted again
            // by the caller.
            continue;
          }
        }
      }
      // rollback to prev pos for outer loop
      iter.previous();
      break;
    }
    return candidate;
  }
  /**
   * StringUtil.isEmpty also treats a null path as the main file.
   */
  private static boolean isForMainFile(@NotNull ClionDiagnostic diag) {
    return StringUtil.isEmpty(diag.getClionFilePath());
  }

  @Override
  public void clionPublishHighlightingsPart(ClionPublishHighlightingsParams highlightings) {
    // Parts of an older version are discarded when a part of a newer one arrives, so each list
    // only ever holds one version. For example, with v3 parts buffered, a v4 part clears them and
    // the list holds just that part.
    List<ClionPublishHighlightingsParams> current =
      myHighlightingsParts.computeIfAbsent(highlightings.getUri(), key -> new ArrayList<>());

    if (!current.isEmpty() && current.get(0).getVersion() != highlightings.getVersion()) {
      current.clear();
    }

    current.add(highlightings);
  }

  @Override
  public void clionPublishHighlightings(ClionPublishHighlightingsParams highlightings) {
    // This is the final message for a version, and it may carry the last chunk of highlightings
    // after earlier parts.
    final var openedFile = findFile(highlightings.getUri(), highlightings.getVersion());

    if (openedFile != null) {
      assert openedFile.getVersion() == highlightings.getVersion();
      final List<ClionPublishHighlightingsParams> parts = myHighlightingsParts.get(highlightings.getUri());
      final List<ClionHighlighting> allHighlightings;

      // Buffered parts from a different version than this final message are stale and must not be
      // merged.
      if (parts != null && !parts.isEmpty() && parts.get(0).getVersion() != highlightings.getVersion()) {
        parts.clear();
      }

      // With nothing buffered, the final message alone carries all highlightings.
      if (parts == null || parts.isEmpty()) {
        allHighlightings = highlightings.getHighlightings();
      }
      else {
        // The final message goes last, so highlightings keep arrival order. The capacity is an
        // estimate: three buffered parts plus a final message of 100 entries reserves 400 slots.
        parts.add(highlightings);
        allHighlightings = new ArrayList<>(highlightings.getHighlightings().size() * parts.size());

        for (int i = 0; i < parts.size(); ++i) {
          allHighlightings.addAll(parts.get(i).getHighlightings());
          parts.set(i, null);
        }

        parts.clear();
      }

      // Converting to ClangHighlighting is deferred until the result is first requested.
      openedFile.getHighlightings().complete(new CachingSupplier<>(() -> {
        return ContainerUtil.map(allHighlightings, d -> {
          final Range clionRange = d.getRange();
          return new ClangHighlighting(
            d.getType(),
            clionRange.getStart().getLine(), clionRange.getStart().getCharacter(),
            clionRange.getEnd().getLine(), clionRange.getEnd().getCharacter());

        });
      }));
    }
  }

  @Override
  public void clionPublishTidyDiagnostics(ClionPublishTidyDiagnosticsParams diagnostics) {
    // Completes the default tidy future, while clionPublishOurTidyDiagnostics completes the other
    // one.
    clionPublishTidyDiagnosticsImpl(diagnostics, true);
  }

  @Override
  public void clionPublishOurTidyDiagnostics(ClionPublishTidyDiagnosticsParams diagnostics) {
    clionPublishTidyDiagnosticsImpl(diagnostics, false);
  }

  @Override
  public void clionPublishDFAInput(ClionPublishDFAInputsParams input) {
    final var openedFile = findFile(input.getUri(), input.getVersion());

    if (openedFile != null) {
      assert openedFile.getVersion() == input.getVersion();
      // Only relation and attributes are carried over into each DFATuple.
      List<DFATuple> clangTuples = ContainerUtil.map(input.getTuples(),
                                                     d -> new DFATuple(d.getRelation(), d.getAttributes()));
      // The tuples are stored compressed and are rebuilt on every get.
      openedFile.getDFAInput().complete(new DFASupplier(clangTuples));
    }
  }

  /**
   * Keeps DFA tuples as deflate-compressed JSON and restores them on demand
   */
  public static class DFASupplier implements Supplier<List<DFATuple>> {
    /**
     * Wall-clock milliseconds spent serializing and compressing in the constructor.
     */
    private final long myCompressionTimeMs;
    /**
     * Length of the JSON in Java chars, whereas getCompressedSize counts bytes.
     */
    private final int myOriginalSize;
    private final byte @NotNull [] myCompressedJSonTuples;

    private DFASupplier(@NotNull List<DFATuple> clangTuples) {
      long start = System.currentTimeMillis();
      String tuplesS = new Gson().toJson(clangTuples);
      // A Deflater passed in explicitly isn't ended by the stream's close, so end() in finally
      // releases its native memory.
      final Deflater deflater = new Deflater();
      final ByteArrayOutputStream out = new ByteArrayOutputStream(8_192);

      // Closing the stream finishes the deflate data before toByteArray reads it. If writing
      // fails, the exception is logged and whatever bytes were produced, possibly none, are kept.
      try (final DeflaterOutputStream compress = new DeflaterOutputStream(out, deflater)) {
        compress.write(tuplesS.getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException ex) {
        LOG.warn(ex);
      }
      finally {
        deflater.end();
      }
      myCompressionTimeMs = System.currentTimeMillis() - start;
      myOriginalSize = tuplesS.length();
      myCompressedJSonTuples = out.toByteArray();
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
      // No bytes means nothing was compressed, so an empty list is returned without inflating.
      if (myCompressedJSonTuples.length == 0) {
        return Collections.emptyList();
      }
      final Inflater inflater = new Inflater();
      // Each call decompresses and parses again, so every call returns a newly built list.
      try (final InflaterInputStream decompress = new InflaterInputStream(new ByteArrayInputStream(myCompressedJSonTuples), inflater)) {
        byte[] buff = decompress.readAllBytes();
        // The anonymous TypeToken subclass captures ArrayList<DFATuple>, so Gson builds DFATuple
        // elements.
        Type tuplesType = new TypeToken<ArrayList<DFATuple>>(){}.getType();
        return new Gson().fromJson(new String(buff, StandardCharsets.UTF_8), tuplesType);
      }
      catch (IOException ex) {
        LOG.warn(ex);
      }
      finally {
        inflater.end();
      }
      // Reached only when decompression threw.
      return Collections.emptyList();
    }
  }

  private void clionPublishTidyDiagnosticsImpl(ClionPublishTidyDiagnosticsParams diagnostics, boolean completeDefaultTidyDiags) {
    final var openedFile = findFile(diagnostics.getUri(), diagnostics.getVersion());

    if (openedFile != null) {
      assert openedFile.getVersion() == diagnostics.getVersion();
      // The flag only selects which of the two futures receives the result, and the processing is
      // the same for both.
      final var responseFuture = completeDefaultTidyDiags ? openedFile.getTidyDiagnostics() : openedFile.getOurTidyDiagnostics();
      responseFuture.complete(new CachingSupplier<>(() -> {
        final String openedPath = myContext.getUrlConverter().fromUri(diagnostics.getUri());
        ClangUtils.traceClangd(LOG, "Got " + diagnostics.getClangTidyErrors().size() + " clang-tidy errors before filtering");
        // Invalid errors are dropped first. In WSL mode the filter also rewrites the paths of each
        // error, its ranges and its replacements in place. Only errors whose canonical path equals
        // the opened file's path are kept.
        final List<ClionClangTidyError> clangTidyErrors =
          diagnostics.getClangTidyErrors().stream()
            .filter(ClangClientImpl::isValid)
            .filter(d -> {
              String path = myContext.getUrlConverter().fromWslPath(d.getFilePath());
              if (myContext.getUrlConverter().isWslMode()) {
                // update paths that we need further in annotators
                d.setFilePath(path);
                for (ClangTidyRange r : d.getRanges()) {
                  r.setFilePath(myContext.getUrlConverter().fromWslPath(r.getFilePath()));
                }
                for (ClionClangTidyReplacement r : d.getReplacements()) {
                  r.setFilePath(myContext.getUrlConverter().fromWslPath(r.getFilePath()));
                }
              }
              // A result of 0 means the paths are the same.
              int res = FileUtil.comparePaths(FileUtil.toCanonicalPath(path), openedPath);
              ClangUtils.traceClangd(LOG, "Comparing " + d.getFilePath() + " vs " + openedPath + " = " + res);
              return res == 0;
            })
            .collect(Collectors.toList());
        ClangUtils.traceClangd(LOG, "Got " + clangTidyErrors.size() + " clang-tidy errors after filtering");
        // Maps file path to byte offset to char offset, used to turn clang-tidy's byte offsets
        // into character offsets.
        final Map<String, Map<Integer, Integer>> byteToCharOffsetMap = createByteToCharOffset(clangTidyErrors, openedFile);
        return ContainerUtil.map(
          clangTidyErrors,
          tidyError -> createClangTidyDiagnostic(tidyError, byteToCharOffsetMap));
      }));
    }
  }

  @Override
  public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
    // the standard LSP diagnostics notification is not supported
    LOG.warn(ClangdBundle.message("clangd.standard.version.not.supported"));
  }

  @Override
  public void clionIndexingCanceled() {
    // Once the context is stopped, indexing events are no longer published.
    if (!myContext.isStopped())
      myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onIndexingCanceled();
  }

  @Override
  public void clionIndexingMessage(ClionIndexingMessageParams params) {
    if (!myContext.isStopped())
      myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onIndexingMessage(params.getMessage());
  }

  @Override
  public void clionIndexingFinished(ClionIndexingFinishedParams params) {
    if (!myContext.isStopped()) {
      myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC)
        .onIndexingFinished(params.getDeletedModuleFiles(), params.getSymbolsDir());
      Project proj = myContext.getProject();
      // Runs after listeners have been told indexing finished, so stale problems are cleared at
      // that point.
      proj.getService(ClangIndexProblemReporter.class).cleanupStaleProblems();
    }
  }

  /**
   * The HTML description appends one navigation link per note in the form
   * "#navigation/path:line:col". The problem's line and column are made zero-based, and the group
   * key depends on whether the diag belongs to a main file.
   */
  private @NotNull ClangIndexProblem buildProblem(ClangIndexDiag diag, VirtualFile vFile) {
    HtmlBuilder desc = new HtmlBuilder();
    desc.append(diag.getDescription());
    for (ClangIndexNote note : diag.getNotes()) {
      desc.br();
      desc.appendLink("#navigation/" + note.getPath() + ":" + note.getLine() + ":" + note.getCol(), note.getDescription());
    }

    return new ClangIndexProblem(
      myContext.getProject(), diag.getSeverity(), vFile.getModificationStamp(),
      diag.getLine() - 1, diag.getCol() - 1,
      vFile,
      diag.getMainFile() ?
      "clangd.indexer.main" :
      "clangd.indexer.modules",
      diag.getDescription(),
      desc.wrapWithHtmlBody().toString());
  }

  @Override
  public void clionIndexDiagsUpdated(ClionIndexDiagsUpdatedParams params) {
    String path = params.getPath();
    // The path is normalized to forward slashes, and if no virtual file exists, nothing is
    // reported.
    VirtualFile vFile = LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(path));
    if (vFile == null)
      return;
    Project proj = myContext.getProject();
    // Every diag for this file is converted and handed to the reporter together in one call.
    List<ClangIndexProblem> problems = ContainerUtil.map(
      params.getDiags(),
      diag -> buildProblem(diag, vFile));
    ClangIndexProblemReporter service = proj.getService(ClangIndexProblemReporter.class);
    service.updateIndexProblems(vFile, problems);
  }

  @Override
  public void clionGraphFinished(ClionGraphFinishedParams params) {
    if (!myContext.isStopped())
      myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onGraphFinished(params.getPath());
  }

  @Override
  public void clionIndexPartFinished(ClionIndexPartFinishedParams params) {
    if (!myContext.isStopped())
      myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC).onIndexPartFinished(params.getPath());
  }

  @Override
  public void telemetryEvent(Object object) {
    myContext.getTelemetry().onServerTelemetryEvent(object);
  }

  @Override
  public void showMessage(MessageParams messageParams) {
    // Info messages are also shown as a notification when the debug level is at least warn, and
    // each type is then logged below.
    if (messageParams.getType() == MessageType.Info && ClangDebugLevel.isWarnOrMore()) {
      Notification notification = new Notification("Clangd Message", ClangdBundle.message("language.cpp.clangd.message"),
                                                   messageParams.getMessage(), NotificationType.INFORMATION);
      Notifications.Bus.notify(notification);
    }

    switch (messageParams.getType()) {
      case Error:
        LOG.error(messageParams.getMessage());
        break;
      case Warning:
        LOG.warn(messageParams.getMessage());
        break;
      case Info:
      case Log:
        LOG.info(messageParams.getMessage());
        break;
    }
  }

  @Override
  public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
    // Always answers with a completed null, meaning no action item is chosen.
    CompletableFuture<MessageActionItem> response = new CompletableFuture<>();
    response.complete(null);
    return response;
  }

  @Override
  public void logMessage(MessageParams message) {
    LOG.info("From server: " + message.getMessage());
  }

  /*
   * Utils section
   */

  private @Nullable ClangParseResponse findFile(@NotNull String uri, int version) {
    // The server URI is converted to a VFS URL, and the workspace is asked for the parse response
    // still pending for exactly this version.
    final String vfsUrl = myContext.getUrlConverter().fromUriToUrl(uri);

    final ClangParseResponse file = myContext.getLocalWorkspace().apply(vfsUrl, wf -> wf.getPendingParseResponse(version));

    if (file == null) {
      ClangUtils.traceClangd(LOG, "Failed to find file to report diagnostics: " + uri);
    }

    return file;
  }

  private static @NotNull Map<String, Map<Integer, Integer>> createByteToCharOffset(
    @NotNull List<ClionClangTidyError> errors,
    @NotNull ClangParseResponse openedFile
  ) {
    // The unsaved-files set is copied so adding the opened file doesn't change the stored user
    // data. The opened file is always included.
    Set<String> unsavedFileUrls = openedFile.getUserData(ClangParseResponse.UNSAVED_FILES);
    unsavedFileUrls = unsavedFileUrls != null ? new HashSet<>(unsavedFileUrls) : new HashSet<>();
    unsavedFileUrls.add(openedFile.getUrl());
    // The builder works with paths rather than URLs, matching the paths in the tidy errors.
    Set<String> unsavedFilePaths = unsavedFileUrls.stream().map(url -> VirtualFileManager.extractPath(url)).collect(Collectors.toSet());

    ByteToCharOffsetMapBuilder builder = new ByteToCharOffsetMapBuilder();
    return builder.createFor(errors, unsavedFilePaths);
  }

  private static @NotNull HighlightSeverity getHighlightSeverity(@NotNull DiagnosticSeverity lspSeverity) {
    // Severities are shifted one step down: Information becomes WEAK_WARNING and Hint becomes
    // INFORMATION. Any other enum constant throws.
    switch (lspSeverity) {
      case Error:
        return HighlightSeverity.ERROR;
      case Warning:
        return HighlightSeverity.WARNING;
      case Information:
        return HighlightSeverity.WEAK_WARNING;
      case Hint:
        return HighlightSeverity.INFORMATION;
      default:
        throw new IncompatibleClassChangeError();
    }
  }

  private static @NotNull ClangTidyDiagnostic createClangTidyDiagnostic(
    @NotNull ClionClangTidyError diagnostic,
    @NotNull Map<String, Map<Integer, Integer>> byteToCharOffsetMap
  ) {
    // Without replacements the diagnostic gets an immutable empty list.
    List<ClangTidyReplacement> replacements = Collections.emptyList();
    if (diagnostic.getReplacements() != null && !diagnostic.getReplacements().isEmpty()) {
      replacements =
        ContainerUtil.map(
          diagnostic.getReplacements(),
          replacement -> createClangTidyReplacement(replacement, byteToCharOffsetMap)
        );
    }

    final int offset = getCharOffset(diagnostic.getFilePath(), diagnostic.getFileOffset(), byteToCharOffsetMap);

    List<ClangTidyRange> ranges = Collections.emptyList();
    if (diagnostic.getRanges() != null && !diagnostic.getRanges().isEmpty()) {
      // Ranges without a file path are dropped before their offsets are converted.
      ranges = ContainerUtil.map(
        ContainerUtil.filter(
          diagnostic.getRanges(),
          range -> isValid(range)),
          range -> createClangTidyRange(range, byteToCharOffsetMap)
      );
    }

    return new ClangTidyDiagnostic(
      diagnostic.getMessage(),
      diagnostic.getName(),
      diagnostic.getFilePath(),
      offset,
      ranges, replacements, diagnostic.getClionFix()
    );
  }

  private static @NotNull ClangTidyRange createClangTidyRange(
    @NotNull ClangTidyRange range,
    @NotNull Map<String, Map<Integer, Integer>> byteToCharOffsetMap
  ) {
    // Both ends are converted separately and the length is recomputed in characters. If byte 10
    // maps to char 10 and byte 13 to char 11, a 3-byte range gets length 1.
    final int beginOffset = getCharOffset(range.getFilePath(), range.getFileOffset(), byteToCharOffsetMap);
    final int endOffset = getCharOffset(range.getFilePath(), range.getFileOffset() + range.getLength(), byteToCharOffsetMap);

    return new ClangTidyRange(range.getFilePath(), beginOffset, endOffset - beginOffset);
  }

  private static @NotNull ClangTidyReplacement createClangTidyReplacement(
    @NotNull ClionClangTidyReplacement replacement,
    @NotNull Map<String, Map<Integer, Integer>> byteToCharOffsetMap
  ) {
    final int beginOffset = getCharOffset(replacement.getFilePath(), replacement.getOffset(), byteToCharOffsetMap);
    // Unlike ranges, replacements keep begin and end offsets rather than a length.
    final int endOffset = getCharOffset(replacement.getFilePath(), replacement.getOffset() + replacement.getLength(), byteToCharOffsetMap);

    return new ClangTidyReplacement(
      replacement.getFilePath(),
      replacement.getReplacementText(),
      beginOffset, endOffset
    );
  }

  /**
   * One invalid replacement rejects the whole error, while a null or empty replacement list
   * passes.
   */
  private static boolean isValid(@NotNull ClionClangTidyError diagnostic) {
    return StringUtil.isNotEmpty(diagnostic.getName())
            && StringUtil.isNotEmpty(diagnostic.getFilePath())
            && StringUtil.isNotEmpty(diagnostic.getMessage())
            && diagnostic.getFileOffset() >= 0
            && (diagnostic.getReplacements() == null
                || diagnostic.getReplacements().isEmpty()
                || diagnostic.getReplacements().stream().allMatch(ClangClientImpl::isValid));
  }

  private static boolean isValid(@NotNull ClionClangTidyReplacement replacement) {
    return StringUtil.isNotEmpty(replacement.getFilePath())
            && replacement.getLength() >= 0
            && replacement.getOffset() >= 0;
  }

  private static boolean isValid(@NotNull ClangTidyRange range) {
    return StringUtil.isNotEmpty(range.getFilePath());
  }

  private static int getCharOffset(
    @NotNull String filePath,
    int byteOffset,
    @NotNull Map<String, Map<Integer, Integer>> byteToCharOffsetMap
  ) {
    // Falls back to the byte offset when the file or the offset is not mapped, so byte 42 in an
    // unmapped file stays 42.
    return byteToCharOffsetMap.getOrDefault(filePath, Collections.emptyMap()).getOrDefault(byteOffset, byteOffset);
  }

  /**
   * Only the first character is changed, and an empty message is returned as is.
   */
  private static @NotNull String makeFirstLetterUpperCase(@NotNull String message) {
    if (message.isEmpty()) {
      return message;
    }

    char upperCaseLetter = Character.toUpperCase(message.charAt(0));

    return upperCaseLetter + message.substring(1);
  }

  private static @NotNull List<String> splitMessage(@NotNull String message) {
    // String.split drops trailing empty strings, and an empty message still yields one empty
    // element, so the list is never empty.
    return Arrays.asList(message.split("\n\n"));
  }

  /**
   * Strips a trailing " requested here", so "in instantiation requested here" becomes "in
   * instantiation".
   */
  private static @NotNull String constructMessage(@NotNull List<String> messagesAndNotes) {
    String message = messagesAndNotes.get(0);
    String postfix = " requested here";
    if (message.endsWith(postfix)) {
      return message.substring(0, message.length() - postfix.length());
    }

    return message;
  }

  private static @Nullable List<String> constructNotes(@NotNull List<String> messagesAndNotes) {
    // Returns a view of the split list without the message, or null when there are no notes.
    return messagesAndNotes.size() > 1 ? messagesAndNotes.subList(1, messagesAndNotes.size()) : null;
  }

  @Override
  public CompletableFuture<Void> createProgress(WorkDoneProgressCreateParams params) {
    // Progress tokens are accepted immediately without tracking them.
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public void notifyProgress(ProgressParams params) {
    // Only work-done notifications on the Left side are handled. A begin titled "indexing" starts
    // the indexing task and any other title starts preprocessing. Reports pass on their percentage
    // and message, and other kinds such as end are ignored.
    if (!myContext.isStopped() && params.getValue().isLeft()) {
      ClangServerListener publisher = myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC);
      var progNotif = params.getValue().getLeft();
      if (progNotif instanceof WorkDoneProgressBegin progBegin) {
        ClangdIndexingTaskId id = progBegin.getTitle().equals("indexing") ? ClangdIndexingTaskId.indexing
                                                                          : ClangdIndexingTaskId.preprocessing;
        publisher.onIndexingStarted(id);
      }
      else if (progNotif instanceof WorkDoneProgressReport progReport) {
        publisher.onIndexingProgress(progReport.getPercentage(), progReport.getMessage());
      }
    }
  }
}
