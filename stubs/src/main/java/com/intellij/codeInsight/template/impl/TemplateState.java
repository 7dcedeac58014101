// Stand-in for the host platform's TemplateState: a live template running in an editor, which tells its listeners when it ends.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingAdapter;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TemplateState {
  private final Editor myEditor;
  private final List<TemplateEditingAdapter> myListeners = new CopyOnWriteArrayList<>();
  private boolean myFinished;

  public TemplateState(@NotNull Editor editor) {
    myEditor = editor;
  }

  public @NotNull Editor getEditor() {
    return myEditor;
  }

  public boolean isFinished() {
    return myFinished;
  }

  public void addTemplateStateListener(@NotNull TemplateEditingAdapter listener) {
    myListeners.add(listener);
  }

  /** Ends the template and tells the listeners. */
  public void finish(@NotNull Template template, boolean brokenOff) {
    myFinished = true;
    for (TemplateEditingAdapter listener : myListeners) listener.templateFinished(template, brokenOff);
  }
}
