// Stand-in for the host platform's EditorImpl: the editor implementation behind every Editor (only cast to here).
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Editor;

public abstract class EditorImpl implements Editor {
}
