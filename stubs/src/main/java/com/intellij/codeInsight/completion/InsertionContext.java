// Stand-in for the host platform's InsertionContext: where a chosen completion item is inserted.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform's, whose tail offset follows document edits, this context keeps the tail
 * offset it was built with.
 */
public class InsertionContext {
  private final Editor myEditor;
  private final char myCompletionChar;
  private final int myTailOffset;

  public InsertionContext(@NotNull Editor editor, char completionChar, int tailOffset) {
    myEditor = editor;
    myCompletionChar = completionChar;
    myTailOffset = tailOffset;
  }

  public @NotNull Editor getEditor() {
    return myEditor;
  }

  public @NotNull Document getDocument() {
    return myEditor.getDocument();
  }

  public char getCompletionChar() {
    return myCompletionChar;
  }

  public int getTailOffset() {
    return myTailOffset;
  }
}
