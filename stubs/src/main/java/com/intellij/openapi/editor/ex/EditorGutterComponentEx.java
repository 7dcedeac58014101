// Stand-in for the host platform's EditorGutterComponentEx: the gutter component, which can be laid out anew.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.EditorGutter;
import com.intellij.openapi.editor.EditorGutterAction;
import com.intellij.openapi.editor.TextAnnotationGutterProvider;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public abstract class EditorGutterComponentEx extends JComponent implements EditorGutter {
  private final java.util.List<TextAnnotationGutterProvider> myTextAnnotations = new java.util.concurrent.CopyOnWriteArrayList<>();

  @Override
  public void registerTextAnnotation(@NotNull TextAnnotationGutterProvider provider, @NotNull EditorGutterAction action) {
    // The action is dropped. The platform gutter keeps it with the provider and runs it on clicks.
    myTextAnnotations.add(provider);
  }

  public @NotNull java.util.List<TextAnnotationGutterProvider> getTextAnnotations() {
    return myTextAnnotations;
  }

  public void revalidateMarkup() {
    revalidate();
    repaint();
  }
}
