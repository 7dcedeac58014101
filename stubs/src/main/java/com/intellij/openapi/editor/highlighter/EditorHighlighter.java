// Stand-in for the host platform's EditorHighlighter: colours an editor's text by its lexer.
package com.intellij.openapi.editor.highlighter;

public interface EditorHighlighter {
}
