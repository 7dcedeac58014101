/*
 * Converts between IntelliJ document offsets and LSP zero-based line/character positions, parses
 * clang diagnostic lines into ClangNote values, and unwraps futures that hold suppliers of
 * results. The position conversions and parseNote assert read access, so callers must hold a read
 * lock. finishOperation completes a ClangParseResponse only if it is not already done.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangLanguageServiceUtils {
  private final static Logger LOG = Logger.getInstance(ClangLanguageServiceUtils.class.getName());
  private static final String ERROR_FRAGMENT = "error:";
  private static final String NOTE_FRAGMENT = "note:";

  /**
   * Conversion of LSP position to offset
   */
  public static int lspPos2Offset(@NotNull final Document doc, @NotNull Position pos) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (doc.getLineCount() <= pos.getLine()) {
      return Math.min(doc.getTextLength(), doc.getLineStartOffset(doc.getLineCount() - 1) + pos.getCharacter());
    }
    // The character is not clamped to the line, so a character past the line end gives an offset
    // inside a later line.
    return doc.getLineStartOffset(pos.getLine()) + pos.getCharacter();
  }

  /**
   * Conversion of document offset to LSP position
   */
  @NotNull
  public static Position offset2LspPos(@NotNull Document doc, int offset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final int l = doc.getLineNumber(offset);
    final int c = offset - doc.getLineStartOffset(l);
    return new Position(l, c);
  }

  /**
   * Conversion of document offsets to LSP range
   */
  @NotNull
  public static Range offsets2Range(@NotNull Document doc, int from, int to) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Each end is converted on its own, and from > to is not checked.
    return new Range(offset2LspPos(doc, from), offset2LspPos(doc, to));
  }

  public static void finishOperation(@NotNull ClangParseResponse response, boolean completeWithNull) {
    if (!ClangParseResponse.isInDoneState(response)) {
      // When completeWithNull is false, the pending answers are completed as well as the operation
      // state.
      response.getOperationState().complete(completeWithNull);
      if (!completeWithNull)
        ClangParseResponse.completeAnswers(response);
    }
  }

  @Nullable
  public static <T> T getFromClangFuture(@NotNull Future<? extends Supplier<? extends T>> future)
    throws ExecutionException, InterruptedException {
    // The future must already be done, so get() returns without waiting; failures inside the
    // future surface as ExecutionException, and a null supplier gives null.
    assert future.isDone();
    Supplier<? extends T> supplier = future.get();
    return supplier != null ? supplier.get() : null;
  }

  /**
   * Only parseNote can create these, since the constructor is private; equality and hashing cover
   * all four fields.
   */
  static public class ClangNote {
    @NotNull public final String message;
    @NotNull public final String path;
    public final int line;
    public final int character;

    private ClangNote(@NotNull String message, @NotNull String path, int line, int character) {
      this.message = message;
      this.path = path;
      this.line = line;
      this.character = character;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ClangNote note = (ClangNote)o;
      return line == note.line &&
             character == note.character &&
             message.equals(note.message) &&
             path.equals(note.path);
    }

    @Override
    public int hashCode() {
      return Objects.hash(message, path, line, character);
    }
  }

  private final static Pattern NOTE_POSITION_PATTERN =
    Pattern.compile("(?<path>.*?):(?<line>[0-9]+):(?<character>[0-9]+)\\s*");

  /**
   * Notes have the following format:<p>
   * {@code /path/to/file.cpp:6:10: note: message}<br>
   * {@code /path/to/file.cpp:8:8: error: message}
   * <p>
   * Returns {@code null} if the note cannot be parsed or refers to the command line.
   */
  @Nullable
  public static ClangNote parseNote(@NotNull String note) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    int separatorLength = NOTE_FRAGMENT.length();
    // "error:" is searched for only when the text has no "note:" at all.
    int separator = note.indexOf(NOTE_FRAGMENT);
    if (separator == -1) {
      separatorLength = ERROR_FRAGMENT.length();
      separator = note.indexOf(ERROR_FRAGMENT);
    }
    if (separator >= 0) {
      String pathAndPosition = note.substring(0, separator);
      Matcher matcher = NOTE_POSITION_PATTERN.matcher(pathAndPosition);
      if (matcher.find()) {
        final String path = matcher.group("path");
        // Diagnostics that point at the command line have no file position, so they give null.
        if (path.equals("<command-line>"))
          return null;

        final String lineAsString = matcher.group("line");
        final String characterAsString = matcher.group("character");
        // The message is everything after the fragment, including its leading space: "f.cpp:6:10:
        // note: msg" gives " msg".
        final String message = note.substring(separator + separatorLength);
        try {
          final int line = Integer.parseInt(lineAsString);
          final int character = Integer.parseInt(characterAsString);
          return new ClangNote(message, path, line, character);
        }
        catch (NumberFormatException ex) {
          // Reached when a digit run is too large for an int.
          LOG.warn(ex);
          return null;
        }
      }
    }
    return null;
  }

  @Nullable
  public static <T> T waitAndGetFromClangFuture(@NotNull Future<? extends Supplier<? extends T>> future,
                                                long msToWait) {
    try {
      // Blocks for at most msToWait; a timeout, an interrupt or a failure in the future is
      // rethrown wrapped in a RuntimeException.
      Supplier<? extends T> supplier = future.get(msToWait, TimeUnit.MILLISECONDS);
      return supplier != null ? supplier.get() : null;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
