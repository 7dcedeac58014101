// Stand-in for the host platform's EditorGutter: the area left of an editor's text.
package com.intellij.openapi.editor;

public interface EditorGutter {
  /** Shows the provider's text beside each line; clicks on it go to the action. */
  void registerTextAnnotation(@org.jetbrains.annotations.NotNull TextAnnotationGutterProvider provider,
                              @org.jetbrains.annotations.NotNull EditorGutterAction action);
}
