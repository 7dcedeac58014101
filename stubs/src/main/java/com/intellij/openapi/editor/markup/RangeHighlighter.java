// Stand-in for the host platform's RangeHighlighter: a range of a document an editor paints.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform, where RangeHighlighter is an interface, this is a concrete class that keeps
 * its own user data, gutter renderer and editor filter.
 */
public class RangeHighlighter extends RangeMarker implements com.intellij.openapi.util.UserDataHolder {
  private final com.intellij.openapi.util.UserDataHolderBase myUserData = new com.intellij.openapi.util.UserDataHolderBase();

  public RangeHighlighter(@NotNull Document document, int startOffset, int endOffset) {
    super(document, startOffset, endOffset);
  }

  @Override
  public <T> T getUserData(@NotNull com.intellij.openapi.util.Key<T> key) {
    return myUserData.getUserData(key);
  }

  @Override
  public <T> void putUserData(@NotNull com.intellij.openapi.util.Key<T> key, T value) {
    myUserData.putUserData(key, value);
  }

  private GutterIconRenderer myGutterIconRenderer;
  private MarkupEditorFilter myEditorFilter = editor -> true;

  public GutterIconRenderer getGutterIconRenderer() {
    return myGutterIconRenderer;
  }

  public void setGutterIconRenderer(GutterIconRenderer renderer) {
    myGutterIconRenderer = renderer;
  }

  public @NotNull MarkupEditorFilter getEditorFilter() {
    return myEditorFilter;
  }

  public void setEditorFilter(@NotNull MarkupEditorFilter filter) {
    myEditorFilter = filter;
  }
}
