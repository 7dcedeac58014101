/*
 * Receives notifications from a clangd-based language server and turns their payloads into
 * IDE-side diagnostics, highlightings, clang-tidy results, name hints and data-flow inputs. Each
 * publish handler looks up the pending parse response for the notification's URI and version
 * through the shared context. It then completes one of that response's futures with a Supplier.
 * Most of these suppliers are CachingSupplier lambdas, so the conversion runs only when the value
 * is requested. Other-file errors are folded into the main file using the main-file notes that
 * follow them. Clang-tidy byte offsets are remapped to character offsets, and DFA tuples are held
 * as deflated JSON that is inflated again on each read.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDFATuple;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangHighlighting;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyError;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyReplacement;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCodeAction;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDFAInputsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishHighlightingsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishNamehintParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionPublishTidyDiagnosticsParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.namehint.ClangNamehintInfo;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ByteToCharOffsetMapBuilder;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyRange;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyReplacement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextEdit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangClientImpl implements ClangClient {
  /**
   * Registered under the ClangClient interface name, so all traces from this implementation appear
   * in that logger category.
   */
  private static final Logger LOG = Logger.getInstance(ClangClient.class.getName());

  @NotNull
  private final ClangDaemonContext myContext;

  public ClangClientImpl(@NotNull final ClangDaemonContext context) {
    myContext = context;
  }

  @Override
  public void telemetryEvent(final Object object) {
    myContext.getTelemetry().onServerTelemetryEvent(object);
  }

  /**
   * Server messages meant for the user are ignored; nothing is shown.
   */
  @Override
  public void showMessage(final MessageParams messageParams) {
  }

  @Override
  public CompletableFuture<MessageActionItem> showMessageRequest(final ShowMessageRequestParams requestParams) {
    // Answers immediately with a null action item, as if the user picked no action, so the server
    // is never left waiting.
    final CompletableFuture<MessageActionItem> response = new CompletableFuture<>();
    response.complete(null);
    return response;
  }

  @Override
  public void logMessage(final MessageParams message) {
    LOG.info("From server: " + message.getMessage());
  }

  /**
   * Converts the server URI to a VFS URL and asks the local workspace for the pending parse
   * response of exactly this version. A null result means the file is not tracked or no parse of
   * that version is pending; callers then drop the notification.
   */
  @Nullable
  private ClangParseResponse findFile(@NotNull final String uri, final int version) {
    final String vfsUrl = myContext.getUrlConverter().fromUriToUrl(uri);
    final ClangParseResponse file = myContext.getLocalWorkspace().apply(vfsUrl,
                                                                        workspaceFile -> workspaceFile.getPendingParseResponse(version));
    if (file == null) {
      ClangUtils.traceClangd(LOG, "Failed to find file to report diagnostics: " + uri);
    }
    return file;
  }

  @Override
  public void clionPublishDiagnostics(final ClionPublishDiagnosticsParams diagnostics) {
    final ClangParseResponse openedFile = findFile(diagnostics.getUri(), diagnostics.getVersion());
    if (openedFile != null) {
      // The lookup was done by version, so a mismatch here would mean the workspace returned the
      // wrong pending response.
      assert openedFile.getVersion() == diagnostics.getVersion();
      // Uses an explicit ListIterator rather than a for-each loop because createOtherFileDiag
      // advances this same iterator to consume the notes that follow an other-file error.
      CachingSupplier<List<ClangDiagnostic>> s = new CachingSupplier<>(() -> {
        final List<ClangDiagnostic> clangDiagnostics = new ArrayList<>();
        ListIterator<ClionDiagnostic> lspDiagsIter = diagnostics.getDiagnostics().listIterator();
        while (lspDiagsIter.hasNext()) {
          final ClionDiagnostic lspDiag = lspDiagsIter.next();
          // Main-file diagnostics are converted directly. Other-file diagnostics survive only if
          // they are errors backed by matching notes; other-file warnings and notes that are not
          // consumed are dropped.
          if (isForMainFile(lspDiag)) {
            clangDiagnostics.add(createClangDiag(lspDiag));
          }
          else if (lspDiag.getSeverity() == DiagnosticSeverity.Error) {
            final ClangDiagnostic diag = createOtherFileDiag(lspDiag, lspDiagsIter);
            if (diag != null) {
              clangDiagnostics.add(diag);
            }
          }
        }
        return clangDiagnostics;
      });

      // Publishing the supplier completes the future; if it was already completed, this second
      // completion has no effect.
      openedFile.getDiagnostics().complete(s);
    }
  }

  @NotNull
  private ClangDiagnostic createClangDiag(@NotNull final ClionDiagnostic lspDiag) {
    final Range clionRange = lspDiag.getRange();

    final List<String> messageAndNotes = splitMessage(lspDiag.getMessage());

    // Null entries are removed here; allFixits stays null when the server sent no code actions at
    // all, and both fixit lists below then become empty.
    final List<ClionCodeAction> allFixits = lspDiag.getCodeActions() != null
                                            ? ContainerUtil.filter(lspDiag.getCodeActions(), ca -> ca != null)
                                            : null;
    if (allFixits != null) { // Translate remote url to the local url
      final ClangUrlConverter converter = myContext.getUrlConverter();
      for (ClionCodeAction fixit : allFixits) {
        if (fixit.getEdit() != null) {
          final Map<String, List<TextEdit>> changes = fixit.getEdit().getChanges();
          // Iterates over a copy of the keys because the loop removes and re-inserts entries. Each
          // remote URI key is replaced by its local URL, and this mutates the server's edit map in
          // place.
          for (String uri : new ArrayList<>(changes.keySet())) {
            final List<TextEdit> textEdits = changes.remove(uri);
            changes.put(converter.fromUriToUrl(uri), textEdits);
          }
        }
      }
    }

    // Clangd fixits are the code actions that carry an edit, and CLion fixits are the non-null
    // getClionFix values. The range's line and character values are passed through without
    // adjustment.
    return new ClangDiagnostic(lspDiag.getCode(),
                               lspDiag.getSource(),
                               makeFirstLetterUpperCase(constructMessage(messageAndNotes)),
                               constructNotes(messageAndNotes),
                               allFixits != null ? ContainerUtil.filter(allFixits, f -> f.getEdit() != null)
                                                 : Collections.emptyList(),
                               allFixits != null ? ContainerUtil.filter(ContainerUtil.map(allFixits, f -> f.getClionFix()),
                                                                        f -> f != null)
                                                 : Collections.emptyList(),
                               getHighlightSeverity(lspDiag.getSeverity()), clionRange.getStart().getLine(),
                               clionRange.getStart().getCharacter(),
                               clionRange.getEnd().getLine(), clionRange.getEnd().getCharacter());
  }

  /**
   * Turns an error reported for another file into an error in the main file, using the main-file
   * information diagnostics that follow it and whose last note points at that error. The consumed
   * notes are skipped; the iterator is left before the first diagnostic that does not match.
   */
  @Nullable
  private ClangDiagnostic createOtherFileDiag(@NotNull final ClionDiagnostic errorLspDiag,
                                              @NotNull final ListIterator<ClionDiagnostic> iter) {
    assert errorLspDiag.getSeverity() == DiagnosticSeverity.Error;
    assert !isForMainFile(errorLspDiag);

    // Stays null until the first matching note is seen; later matching notes are still consumed
    // but do not replace it.
    ClangDiagnostic candidate = null;
    final int errorLine = errorLspDiag.getClionRange().getStart().getLine();
    final int errorCharacter = errorLspDiag.getClionRange().getStart().getCharacter();

    while (iter.hasNext()) {
      final ClionDiagnostic nextLspDiag = iter.next();

      if (!isForMainFile(nextLspDiag) || nextLspDiag.getSeverity() != DiagnosticSeverity.Information) {
        // Stepping back leaves the non-matching diagnostic for the caller's loop, so it is
        // processed normally on the next iteration.
        iter.previous();
        return candidate;
      }

      final List<String> messageAndNotes = splitMessage(nextLspDiag.getMessage());
      assert messageAndNotes.size() > 0;
      // note must point to the error
      final String rawNote = messageAndNotes.get(messageAndNotes.size() - 1);

      // Only the last note of the information diagnostic is checked, and it must contain "error: "
      // to be a candidate pointer to the error.
      if (!rawNote.contains("error: ")) {
        iter.previous();
        return candidate;
      }

      final ClangLanguageServiceUtils.ClangNote note = ClangLanguageServiceUtils.parseNote(rawNote);
      if (note == null
          || note.line - 1 != errorLine || note.character - 1 != errorCharacter
          || !note.path.contentEquals(errorLspDiag.getClionFilePath())) {
        iter.previous();
        return candidate;
      }

      if (candidate == null) {
        final ClangDiagnostic mainDiag = createClangDiag(errorLspDiag);
        final ClangDiagnostic noteDiag = createClangDiag(nextLspDiag);
        // Combines the two diagnostics: text, notes and location come from the main-file note,
        // fixits come from the original error, and severity is forced to ERROR.
        candidate = new ClangDiagnostic(noteDiag.getCode(),
                                        noteDiag.getSource(),
                                        noteDiag.getMessage(),
                                        noteDiag.getNotes(),
                                        mainDiag.getClangdFixits(),
                                        mainDiag.getClionFixits(),
                                        HighlightSeverity.ERROR,
                                        noteDiag.getStartLine(),
                                        noteDiag.getStartColumn(),
                                        noteDiag.getEndLine(),
                                        noteDiag.getEndColumn());
      }
    }
    // Reached when the list runs out; returns the candidate, which is null if no note matched.
    return candidate;
  }

  private static boolean isForMainFile(@NotNull final ClionDiagnostic diag) {
    // Diagnostics with a null or empty CLion file path count as belonging to the main file.
    return StringUtil.isEmpty(diag.getClionFilePath());
  }

  @Override
  public void clionPublishHighlightings(final ClionPublishHighlightingsParams highlightings) {
    final ClangParseResponse openedFile = findFile(highlightings.getUri(), highlightings.getVersion());
    if (openedFile != null) {
      assert openedFile.getVersion() == highlightings.getVersion();
      // Each server highlighting maps one-to-one to a ClangHighlighting, keeping its type and
      // range unchanged.
      openedFile.getHighlightings().complete(new CachingSupplier<>(() -> {
        return ContainerUtil.map(highlightings.getHighlightings(), d -> {
          final Range clionRange = d.getRange();
          return new ClangHighlighting(d.getType(),
                                       clionRange.getStart().getLine(), clionRange.getStart().getCharacter(),
                                       clionRange.getEnd().getLine(), clionRange.getEnd().getCharacter());
        });
      }));
    }
  }

  @Override
  public void clionPublishTidyDiagnostics(final ClionPublishTidyDiagnosticsParams diagnostics) {
    // The boolean selects which future is completed: true targets the default tidy diagnostics,
    // false the separate "our" tidy results.
    clionPublishTidyDiagnosticsImpl(diagnostics, true);
  }

  @Override
  public void clionPublishOurTidyDiagnostics(final ClionPublishTidyDiagnosticsParams diagnostics) {
    clionPublishTidyDiagnosticsImpl(diagnostics, false);
  }

  @Override
  public void clionPublishNamehints(final ClionPublishNamehintParams nameHints) {
    final ClangParseResponse openedFile = findFile(nameHints.getUri(), nameHints.getVersion());
    if (openedFile != null) {
      assert openedFile.getVersion() == nameHints.getVersion();
      CompletableFuture<Supplier<List<ClangNamehintInfo>>> namehintFuture = openedFile.getNamehints();

      namehintFuture.complete(new CachingSupplier<>(() -> {
                                                      // Keeps only the name hints whose file path compares
                                                      // equal to the opened file's path under
                                                      // FileUtil.comparePaths.
                                                      final String openedPath = myContext.getUrlConverter().fromUri(nameHints.getUri());
                                                      return ContainerUtil.filter(nameHints.getNamehints(), info -> {
                                                        int res = FileUtil.comparePaths(info.getFilePath(), openedPath);
                                                        return res == 0;
                                                      });
                                                    }
      ));
    }
  }

  @Override
  public void clionPublishDFAInput(final ClionPublishDFAInputsParams input) {
    final ClangParseResponse openedFile = findFile(input.getUri(), input.getVersion());
    if (openedFile != null) {
      assert openedFile.getVersion() == input.getVersion();
      // Unlike the other handlers, tuples are mapped and compressed eagerly, here, instead of
      // inside a lazy supplier.
      List<ClangDFATuple> clangTuples = ContainerUtil.map(input.getTuples(), d -> new ClangDFATuple(d.getRelation(), d.getAttributes()));
      openedFile.getDFAInput().complete(new DFASupplier(clangTuples));
    }
  }

  /**
   * Keeps the tuples only as deflated UTF-8 JSON. Each get inflates and parses a fresh list with
   * no caching, trading CPU on each read for a smaller memory footprint. The getters report the
   * uncompressed size, compressed size and compression time.
   */
  public static class DFASupplier implements Supplier<List<ClangDFATuple>> {

    private final long myCompressionTimeMs;
    private final int myOriginalSize;
    private final byte @NotNull [] myCompressedJSonTuples;

    private DFASupplier(@NotNull List<ClangDFATuple> clangTuples) {
      long start = System.currentTimeMillis();
      String jsonTuples = new Gson().toJson(clangTuples);

      final Deflater deflater = new Deflater();
      ByteArrayOutputStream compressedStream = new ByteArrayOutputStream(8192);
      // Closing the stream finishes the deflate data before toByteArray is read. Because the
      // Deflater is supplied from outside, the stream does not end it, so the finally block frees
      // it.
      try (DeflaterOutputStream dos = new DeflaterOutputStream(compressedStream, deflater)) {
        dos.write(jsonTuples.getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e) {
        LOG.warn(e);
      }
      finally {
        deflater.end();
      }

      myCompressionTimeMs = System.currentTimeMillis() - start;
      // Measured in characters of the JSON string, not UTF-8 bytes, so it differs from the byte
      // count whenever the text contains non-ASCII characters.
      myOriginalSize = jsonTuples.length();
      myCompressedJSonTuples = compressedStream.toByteArray();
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
    public List<ClangDFATuple> get() {
      // An empty buffer short-circuits to an empty list without creating an Inflater.
      if (myCompressedJSonTuples.length == 0) return Collections.emptyList();

      final Inflater inflater = new Inflater();
      try (InflaterInputStream is = new InflaterInputStream(new ByteArrayInputStream(myCompressedJSonTuples), inflater)) {
        byte[] deflatedData = is.readAllBytes();
        //noinspection UnstableApiUsage
        Type type = new TypeToken<ArrayList<ClangDFATuple>>() {}.getType();
        return new Gson().fromJson(new String(deflatedData, StandardCharsets.UTF_8), type);
      }
      catch (IOException e) {
        // A read failure is logged, and the method falls through to return an empty list after the
        // Inflater is ended.
        LOG.warn(e);
      }
      finally {
        inflater.end();
      }
      return Collections.emptyList();
    }
  }

  @Override
  public void publishDiagnostics(final PublishDiagnosticsParams diagnostics) {
    // Only the CLion-specific publish variant is supported; a standard publishDiagnostics
    // notification is rejected with an exception.
    throw new UnsupportedOperationException(ClangdBundle.message("clangd.standard.version.not.supported"));
  }

  private void clionPublishTidyDiagnosticsImpl(final ClionPublishTidyDiagnosticsParams diagnostics,
                                               final boolean completeDefaultTidyDiags) {
    final ClangParseResponse openedFile = findFile(diagnostics.getUri(), diagnostics.getVersion());
    if (openedFile != null) {
      assert openedFile.getVersion() == diagnostics.getVersion();
      CompletableFuture<Supplier<List<ClangTidyDiagnostic>>> responseFuture = completeDefaultTidyDiags
                                                                               ? openedFile.getTidyDiagnostics()
                                                                               : openedFile.getOurTidyDiagnostics();

      responseFuture.complete(new CachingSupplier<>(() -> {
        final String openedPath = myContext.getUrlConverter().fromUri(diagnostics.getUri());

        // Traces the counts before and after filtering so that dropped tidy errors can be
        // diagnosed from the log.
        ClangUtils.traceClangd(LOG, "Got " + diagnostics.getClangTidyErrors().size() + " clang-tidy errors before filtering");

        // Keeps an error only if it passes isValid and its path equals the opened file's path;
        // errors for headers or other files are discarded.
        final List<ClionClangTidyError> clangTidyErrors = diagnostics.getClangTidyErrors().stream()
          .filter(ClangClientImpl::isValid)
          .filter(d -> {
            int res = FileUtil.comparePaths(d.getFilePath(), openedPath);
            ClangUtils.traceClangd(LOG, "Comparing " + d.getFilePath() + " vs " + openedPath + " = " + res);
            return res == 0;
          })
          .collect(Collectors.toList());

        ClangUtils.traceClangd(LOG, "Got " + clangTidyErrors.size() + " clang-tidy errors after filtering");

        // The offset map is built from the filtered errors only, so it covers just the files and
        // offsets that are still referenced.
        final var byteToCharOffsetMap = createByteToCharOffset(clangTidyErrors, openedFile);
        return clangTidyErrors.stream().map(tidyError -> createClangTidyDiagnostic(tidyError, byteToCharOffsetMap)).collect(
          Collectors.toList());
      }));
    }
  }

  @NotNull
  private static Map<@NotNull String, @NotNull Map<@NotNull Integer, @NotNull Integer>> createByteToCharOffset(@NotNull final List<ClionClangTidyError> errors,
                                                                                                               @NotNull final ClangParseResponse openedFile) {
    // Copies the unsaved-file URLs taken from the response's user data so that adding the opened
    // file's URL does not modify the stored set. A missing set yields a set containing only the
    // opened file.
    Set<String> unsavedFileUrls = openedFile.getUserData(ClangParseResponse.UNSAVED_FILES);
    unsavedFileUrls = unsavedFileUrls != null ? new HashSet<>(unsavedFileUrls) : new HashSet<>();
    unsavedFileUrls.add(openedFile.getUrl());
    // URLs are reduced to plain paths because tidy errors and the offset map are keyed by file
    // path.
    final Set<String> unsavedFilePaths = unsavedFileUrls.stream().map(url -> VirtualFileManager.extractPath(url)).collect(Collectors.toSet());

    final ByteToCharOffsetMapBuilder builder = new ByteToCharOffsetMapBuilder();
    return builder.createFor(errors, unsavedFilePaths);
  }

  @NotNull
  private static HighlightSeverity getHighlightSeverity(@NotNull final DiagnosticSeverity lspSeverity) {
    // Hint and Information both map to INFORMATION; any other value is logged and also treated as
    // INFORMATION.
    switch (lspSeverity) {
      case Error:
        return HighlightSeverity.ERROR;
      case Warning:
        return HighlightSeverity.WARNING;
      case Information:
        return HighlightSeverity.INFORMATION;
      case Hint:
        return HighlightSeverity.INFORMATION;
      default:
        LOG.warn("Unexpected severity: " + lspSeverity);
        return HighlightSeverity.INFORMATION;
    }
  }

  @NotNull
  private static ClangTidyDiagnostic createClangTidyDiagnostic(@NotNull final ClionClangTidyError diagnostic,
                                                               @NotNull final Map<String, Map<Integer, Integer>> byteToCharOffsetMap) {
    // Replacements are converted only when present; a null or empty list becomes an immutable
    // empty list.
    List<ClangTidyReplacement> replacements = Collections.emptyList();
    if (diagnostic.getReplacements() != null && !diagnostic.getReplacements().isEmpty()) {
      replacements = diagnostic.getReplacements()
        .stream()
        .map(replacement -> createClangTidyReplacement(replacement, byteToCharOffsetMap))
        .collect(Collectors.toList());
    }

    // The diagnostic's own offset is remapped through its file path just like ranges and
    // replacements, so all offsets end up in the same unit.
    final int offset = getCharOffset(diagnostic.getFilePath(), diagnostic.getFileOffset(), byteToCharOffsetMap);
    List<ClangTidyRange> ranges = Collections.emptyList();
    if (diagnostic.getRanges() != null && !diagnostic.getRanges().isEmpty()) {
      // Ranges with an empty path are dropped here, because isValid for the error does not check
      // ranges.
      ranges = ContainerUtil
        .map(ContainerUtil.filter(diagnostic.getRanges(), range -> isValid(range)), range -> createClangTidyRange(range, byteToCharOffsetMap));
    }

    return new ClangTidyDiagnostic(diagnostic.getMessage(), diagnostic.getName(),
                                   diagnostic.getFilePath(),
                                   offset, ranges, replacements, diagnostic.getClionFix());
  }

  @NotNull
  private static ClangTidyRange createClangTidyRange(@NotNull final ClangTidyRange range,
                                                     @NotNull final Map<String, Map<Integer, Integer>> byteToCharOffsetMap) {
    final int beginOffset = getCharOffset(range.getFilePath(), range.getFileOffset(), byteToCharOffsetMap);
    // Both ends are mapped and the length is recomputed from them. For example, if the map gives
    // 10→10 and 14→13, a byte range at 10 of length 4 becomes character offset 10 with length 3.
    final int endOffset = getCharOffset(range.getFilePath(), range.getFileOffset() + range.getLength(), byteToCharOffsetMap);
    return new ClangTidyRange(range.getFilePath(), beginOffset, endOffset - beginOffset);
  }

  @NotNull
  private static ClangTidyReplacement createClangTidyReplacement(@NotNull final ClionClangTidyReplacement replacement,
                                                                 @NotNull final Map<String, Map<Integer, Integer>> byteToCharOffsetMap) {
    final int beginOffset = getCharOffset(replacement.getFilePath(), replacement.getOffset(), byteToCharOffsetMap);
    final int endOffset = getCharOffset(replacement.getFilePath(), replacement.getOffset() + replacement.getLength(), byteToCharOffsetMap);
    // Unlike ranges, the replacement is rebuilt from begin and end offsets, not from an offset and
    // a length.
    return new ClangTidyReplacement(replacement.getFilePath(), replacement.getReplacementText(), beginOffset, endOffset);
  }

  /**
   * A null or empty replacement list passes, but a single invalid replacement rejects the whole
   * error.
   */
  private static boolean isValid(@NotNull final ClionClangTidyError diagnostic) {
    return StringUtil.isNotEmpty(diagnostic.getName()) &&
           StringUtil.isNotEmpty(diagnostic.getFilePath()) &&
           StringUtil.isNotEmpty(diagnostic.getMessage()) &&
           diagnostic.getFileOffset() >= 0 &&
           (diagnostic.getReplacements() == null || diagnostic.getReplacements().isEmpty() ||
            diagnostic.getReplacements().stream().allMatch(ClangClientImpl::isValid));
  }

  private static boolean isValid(@NotNull final ClionClangTidyReplacement replacement) {
    return StringUtil.isNotEmpty(replacement.getFilePath()) &&
           replacement.getLength() >= 0 &&
           replacement.getOffset() >= 0;
  }

  private static boolean isValid(@NotNull final ClangTidyRange range) {
    return StringUtil.isNotEmpty(range.getFilePath());
  }

  private static int getCharOffset(@NotNull final String filePath,
                                   final int byteOffset,
                                   @NotNull final Map<String, Map<Integer, Integer>> byteToCharOffsetMap) {
    // Falls back to the byte offset unchanged when the file has no map entry or the offset is not
    // in it, so such files keep their byte offsets.
    return byteToCharOffsetMap.getOrDefault(filePath, Collections.emptyMap()).getOrDefault(byteOffset, byteOffset);
  }

  @NotNull
  private static String makeFirstLetterUpperCase(@NotNull final String message) {
    // Only the first character is uppercased; an empty message is returned unchanged.
    if (message.isEmpty()) return message;
    char upperCaseLetter = Character.toUpperCase(message.charAt(0));
    return upperCaseLetter + message.substring(1);
  }

  @NotNull
  private static List<String> splitMessage(@NotNull final String message) {
    // Notes are separated by blank lines; String.split also drops trailing empty pieces.
    return Arrays.asList(message.split("\n\n"));
  }

  @NotNull
  private static String constructMessage(@NotNull final List<String> messagesAndNotes) {
    final String message = messagesAndNotes.get(0);
    // Trims a trailing " requested here", so "in instantiation of X requested here" becomes "in
    // instantiation of X".
    if (message.endsWith(" requested here")) {
      return message.substring(0, message.length() - " requested here".length());
    }
    return message;
  }

  @Nullable
  private static List<String> constructNotes(@NotNull final List<String> messagesAndNotes) {
    // Returns null, not an empty list, when there are no notes; otherwise it returns a subList
    // view of the split result.
    return messagesAndNotes.size() > 1 ? messagesAndNotes.subList(1, messagesAndNotes.size()) : null;
  }
}
