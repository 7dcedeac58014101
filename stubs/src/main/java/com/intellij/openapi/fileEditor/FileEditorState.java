// Stand-in for the host platform's FileEditorState: the saved state of a file editor.
package com.intellij.openapi.fileEditor;

public interface FileEditorState {
}
