// Stand-in for the host platform's EditorGutter: the area left of an editor's text.
package com.intellij.openapi.editor;

public interface EditorGutter {
}
