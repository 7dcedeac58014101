// Stand-in for the host platform's LanguageConsoleImpl: a console with an input editor; printed text is kept, the input editor holds an empty document.
package com.intellij.execution.console;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class LanguageConsoleImpl extends ConsoleViewImpl implements LanguageConsoleView {
  private final @NotNull String myTitle;
  private final @NotNull EditorEx myConsoleEditor;

  public LanguageConsoleImpl(@NotNull Project project, @NotNull String title) {
    super(project, false);
    myTitle = title;
    JComponent component = new JPanel();
    // Unlike the platform's editable input document, this one always reports one empty line, so
    // text typed or set in the input editor is not kept.
    DocumentEx document = new DocumentEx() {
      @Override
      public boolean processRangeMarkersOverlappingWith(int start, int end, @NotNull com.intellij.util.Processor<? super com.intellij.openapi.editor.RangeMarker> processor) {
        return true;
      }

      @Override
      public @NotNull CharSequence getCharsSequence() {
        return "";
      }

      @Override
      public int getLineCount() {
        return 1;
      }

      @Override
      public int getLineStartOffset(int line) {
        return 0;
      }

      @Override
      public int getLineEndOffset(int line) {
        return 0;
      }

      @Override
      public int getLineNumber(int offset) {
        return 0;
      }
    };
    myConsoleEditor = new EditorEx() {
      @Override
      public @NotNull JComponent getContentComponent() {
        return component;
      }

      @Override
      public @NotNull DocumentEx getDocument() {
        return document;
      }

      @Override
      public @Nullable Project getProject() {
        return project;
      }
    };
  }

  @Override
  public @NotNull String getTitle() {
    return myTitle;
  }

  @Override
  public @NotNull EditorEx getConsoleEditor() {
    return myConsoleEditor;
  }
}
