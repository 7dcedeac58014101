// Stand-in for the host platform's EditorGutterComponentEx: the gutter component, which can be laid out anew.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.EditorGutter;

import javax.swing.JComponent;

public abstract class EditorGutterComponentEx extends JComponent implements EditorGutter {
  public void revalidateMarkup() {
    revalidate();
    repaint();
  }
}
