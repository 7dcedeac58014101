// Stand-in for the host platform's BackgroundEditorHighlighter: the highlighting passes of an editor.
package com.intellij.codeHighlighting;

public interface BackgroundEditorHighlighter {
}
