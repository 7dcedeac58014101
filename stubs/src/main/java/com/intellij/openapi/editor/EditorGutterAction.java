// Stand-in for the host platform's EditorGutterAction: what a click on a gutter annotation does.
package com.intellij.openapi.editor;

import java.awt.Cursor;

public interface EditorGutterAction {
  void doAction(int lineNum);

  Cursor getCursor(int lineNum);
}
