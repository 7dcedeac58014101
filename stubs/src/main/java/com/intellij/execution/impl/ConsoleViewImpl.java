// Stand-in for the host platform's ConsoleViewImpl: text is shown at once, so there are no pending requests.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;

public class ConsoleViewImpl extends javax.swing.JPanel implements ConsoleView {
  public void waitAllRequests() {
  }

  @Override
  public void dispose() {
  }

  private final StringBuilder myText = new StringBuilder();
  private com.intellij.openapi.project.Project myProject;

  public ConsoleViewImpl() {
  }

  public ConsoleViewImpl(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project, boolean viewer) {
    myProject = project;
  }

  public void print(@org.jetbrains.annotations.NotNull String text, @org.jetbrains.annotations.NotNull com.intellij.execution.ui.ConsoleViewContentType contentType) {
    synchronized (myText) {
      myText.append(text);
    }
  }

  public void clear() {
    synchronized (myText) {
      myText.setLength(0);
    }
  }

  /** Everything printed since the last clear(). */
  public @org.jetbrains.annotations.NotNull String getText() {
    synchronized (myText) {
      return myText.toString();
    }
  }

  /** Prints the process's output as it comes. */
  public void attachToProcess(@org.jetbrains.annotations.NotNull com.intellij.execution.process.ProcessHandler processHandler) {
    processHandler.addProcessListener(new com.intellij.execution.process.ProcessListener() {
      @Override
      public void onTextAvailable(@org.jetbrains.annotations.NotNull com.intellij.execution.process.ProcessEvent event,
                                  @org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key outputType) {
        print(event.getText(), outputType == com.intellij.execution.process.ProcessOutputTypes.STDERR
                               ? com.intellij.execution.ui.ConsoleViewContentType.ERROR_OUTPUT
                               : com.intellij.execution.ui.ConsoleViewContentType.NORMAL_OUTPUT);
      }
    });
  }

  public ConsoleViewImpl(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project,
                         @org.jetbrains.annotations.NotNull com.intellij.psi.search.GlobalSearchScope searchScope,
                         boolean viewer, boolean usePredefinedMessageFilter) {
    myProject = project;
  }

  /** Offers the console's data to the sink; the stand-in has none of its own. */
  public void uiDataSnapshot(@org.jetbrains.annotations.NotNull com.intellij.openapi.actionSystem.DataSink sink) {
  }

  private final java.util.List<com.intellij.execution.filters.Filter> myFilters = new java.util.concurrent.CopyOnWriteArrayList<>();

  @Override
  public void addMessageFilter(@org.jetbrains.annotations.NotNull com.intellij.execution.filters.Filter filter) {
    myFilters.add(filter);
  }

  /** The filters added so far, in order. */
  public @org.jetbrains.annotations.NotNull java.util.List<com.intellij.execution.filters.Filter> getFilters() {
    return java.util.List.copyOf(myFilters);
  }

  /** The editor the console shows its text in; the stand-in console has none. */
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.editor.Editor getEditor() {
    return null;
  }

  /** The console is its own panel; its toolbars are added to it. */
  @Override
  public @org.jetbrains.annotations.NotNull javax.swing.JComponent getComponent() {
    return this;
  }

  /** The console's own toolbar actions; the stand-in console has none. */
  public com.intellij.openapi.actionSystem.AnAction @org.jetbrains.annotations.NotNull [] createConsoleActions() {
    return new com.intellij.openapi.actionSystem.AnAction[0];
  }
}
