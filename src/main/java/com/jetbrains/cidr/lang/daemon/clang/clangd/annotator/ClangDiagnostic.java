/*
 * Holds one diagnostic as clangd reported it: its code, source, message, notes, severity, the span
 * given by start and end line and column, and the code actions offered with it. Everything is set
 * once in the constructor and never changed. The fix getters pick actions by their kind string, so
 * callers choose between the IDE's own fixes and plain quick fixes without sorting the list
 * themselves.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.eclipse.lsp4j.CodeAction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangDiagnostic {
  @Nullable
  private final String myCode;
  @Nullable
  private final String mySource;
  @NotNull
  private final String myMessage;
  /**
   * Null when clangd sent no notes, unlike the fix list, which is never null.
   */
  @Nullable
  private final List<String> myNotes;
  @NotNull
  private final List<CodeAction> myFixits;

  @NotNull
  private final HighlightSeverity mySeverity;
  private final int myStartLine;
  private final int myStartColumn;
  private final int myEndLine;
  private final int myEndColumn;

  public ClangDiagnostic(@Nullable final String code,
                         @Nullable final String source,
                         @NotNull final String message,
                         @Nullable final List<String> notes,
                         @NotNull final List<CodeAction> allFixits,
                         @NotNull final HighlightSeverity severity,
                         final int startLine,
                         final int startColumn,
                         final int endLine,
                         final int endColumn) {
    myCode = code;
    mySource = source;
    myMessage = message;
    myNotes = notes;
    // The list is stored as given, not copied.
    myFixits = allFixits;
    mySeverity = severity;
    myStartLine = startLine;
    myStartColumn = startColumn;
    myEndLine = endLine;
    myEndColumn = endColumn;
  }

  @Nullable
  public String getCode() {
    return myCode;
  }

  @Nullable
  public String getSource() {
    return mySource;
  }

  @NotNull
  public String getMessage() {
    return myMessage;
  }

  @Nullable
  public List<String> getNotes() {
    return myNotes;
  }

  @NotNull
  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  @NotNull
  public List<CodeAction> getClionFixits() {
    // Keeps only actions of kind "clionfix"; for kinds [quickfix, clionfix, quickfix] it returns
    // just the second action.
    return ContainerUtil.filter(myFixits, fixIt -> fixIt.getKind().equals("clionfix"));
  }

  @NotNull
  public List<CodeAction> getFixits() {
    // Keeps only actions of kind "quickfix"; for the same kinds [quickfix, clionfix, quickfix] it
    // returns the first and third.
    return ContainerUtil.filter(myFixits, fixIt -> fixIt.getKind().equals("quickfix"));
  }

  @NotNull
  public List<CodeAction> getAllFixits() {
    // Returns every action unfiltered, including kinds matched by neither getter above.
    return myFixits;
  }

  public int getStartLine() {
    return myStartLine;
  }

  public int getStartColumn() {
    return myStartColumn;
  }

  public int getEndLine() {
    return myEndLine;
  }

  public int getEndColumn() {
    return myEndColumn;
  }
}
