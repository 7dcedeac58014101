// Stand-in for the host platform's TextAnnotationGutterProvider: text shown in an editor's gutter, line by line.
package com.intellij.openapi.editor;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.EditorFontType;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.util.List;

public interface TextAnnotationGutterProvider {
  @Nullable String getLineText(int line, Editor editor);

  @Nullable String getToolTip(int line, Editor editor);

  EditorFontType getStyle(int line, Editor editor);

  @Nullable ColorKey getColor(int line, Editor editor);

  @Nullable Color getBgColor(int line, Editor editor);

  List<AnAction> getPopupActions(int line, Editor editor);

  void gutterClosed();
}
