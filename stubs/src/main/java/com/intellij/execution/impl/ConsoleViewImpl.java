// Stand-in for the host platform's ConsoleViewImpl: text is shown at once in the document of the console's editor, so there
// are no pending requests.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;

public class ConsoleViewImpl extends javax.swing.JPanel implements ConsoleView {
  public void waitAllRequests() {
  }

  @Override
  public void dispose() {
  }

  /** The console's text, in the document of its editor; the count of its lines is kept as it grows. */
  private final com.intellij.openapi.editor.impl.DocumentImpl myDocument = new com.intellij.openapi.editor.impl.DocumentImpl("");
  private int myLineCount = 1;
  private com.intellij.openapi.project.Project myProject;
  private final com.intellij.openapi.editor.Editor myEditor = new com.intellij.openapi.editor.Editor() {
    private final com.intellij.openapi.editor.CaretModel myCaretModel = new com.intellij.openapi.editor.CaretModel();
    private final com.intellij.openapi.editor.FoldingModel myFoldingModel = new com.intellij.openapi.editor.FoldingModel();

    @Override
    public @org.jetbrains.annotations.NotNull com.intellij.openapi.editor.Document getDocument() {
      return myDocument;
    }

    @Override
    public com.intellij.openapi.project.Project getProject() {
      return myProject;
    }

    @Override
    public @org.jetbrains.annotations.NotNull com.intellij.openapi.editor.CaretModel getCaretModel() {
      return myCaretModel;
    }

    @Override
    public @org.jetbrains.annotations.NotNull com.intellij.openapi.editor.FoldingModel getFoldingModel() {
      return myFoldingModel;
    }
  };

  public ConsoleViewImpl() {
  }

  public ConsoleViewImpl(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project, boolean viewer) {
    myProject = project;
  }

  /** Adds the text at the end, then the console updates the folds of the lines it reached. */
  public void print(@org.jetbrains.annotations.NotNull String text, @org.jetbrains.annotations.NotNull com.intellij.execution.ui.ConsoleViewContentType contentType) {
    synchronized (myDocument) {
      int firstLine = myLineCount - 1;
      myDocument.insertString(myDocument.getTextLength(), text);
      myLineCount += (int)text.chars().filter(c -> c == '\n').count();
      updateFoldings(firstLine, myLineCount - 1);
    }
  }

  public void clear() {
    synchronized (myDocument) {
      myDocument.setText("");
      myLineCount = 1;
    }
  }

  /** Everything printed since the last clear(). */
  public @org.jetbrains.annotations.NotNull String getText() {
    return myDocument.getText();
  }

  /** Updates the folds of the lines from the first to the last just printed; the plain console folds none. */
  protected void updateFoldings(int startLine, int endLine) {
  }

  /** Folds are updated as the text is printed, so none wait to be made. */
  public void foldImmediately() {
  }

  /** The occurrence [delta] away from the caret (a hyperlink in the host); the plain console keeps none. */
  protected @org.jetbrains.annotations.Nullable com.intellij.ide.OccurenceNavigator.OccurenceInfo calcNextOccurrence(int delta) {
    return null;
  }

  public com.intellij.openapi.project.Project getProject() {
    return myProject;
  }

  public @org.jetbrains.annotations.NotNull javax.swing.JComponent getPreferredFocusableComponent() {
    return this;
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

  /** The editor the console shows its text in. */
  public com.intellij.openapi.editor.Editor getEditor() {
    return myEditor;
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
