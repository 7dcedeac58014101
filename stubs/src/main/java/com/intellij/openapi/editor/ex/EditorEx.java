// Stand-in for the host platform's EditorEx: an editor with its Swing components.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public interface EditorEx extends Editor {
  @NotNull JComponent getContentComponent();

  /** The editor's highlighters; none unless an editor keeps some. */
  default @NotNull MarkupModelEx getMarkupModel() {
    return new MarkupModelEx() {
    };
  }
}
