// Stand-in for the host platform's ConsoleView.
package com.intellij.execution.ui;

public interface ConsoleView extends ExecutionConsole {

  /** Shows the text; the stand-in console has nowhere to show it, so the default keeps nothing. */
  default void print(@org.jetbrains.annotations.NotNull String text, @org.jetbrains.annotations.NotNull ConsoleViewContentType contentType) {
  }

  /** Adds a filter that links or highlights parts of printed lines; the default keeps nothing. */
  default void addMessageFilter(@org.jetbrains.annotations.NotNull com.intellij.execution.filters.Filter filter) {
  }

  /** Shows the process's output as it comes; the stand-in console shows nothing. */
  default void attachToProcess(@org.jetbrains.annotations.NotNull com.intellij.execution.process.ProcessHandler processHandler) {
  }

  /** The console's own toolbar actions; none here. */
  default com.intellij.openapi.actionSystem.AnAction @org.jetbrains.annotations.NotNull [] createConsoleActions() {
    return com.intellij.openapi.actionSystem.AnAction.EMPTY_ARRAY;
  }

  /** Shows the text as a link that follows the info when clicked; the stand-in console shows it as plain text. */
  default void printHyperlink(@org.jetbrains.annotations.NotNull String hyperlinkText, @org.jetbrains.annotations.Nullable com.intellij.execution.filters.HyperlinkInfo info) {
    print(hyperlinkText, ConsoleViewContentType.NORMAL_OUTPUT);
  }
}
