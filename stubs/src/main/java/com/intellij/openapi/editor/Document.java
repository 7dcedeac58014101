// Stand-in for the host platform's Document: a text with line offsets.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public interface Document {
  @NotNull CharSequence getCharsSequence();

  default @NotNull String getText() {
    return getCharsSequence().toString();
  }

  default int getTextLength() {
    return getCharsSequence().length();
  }

  /** The count of the document's changes; documents here are never changed. */
  default long getModificationStamp() {
    return 0;
  }

  int getLineCount();

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);

  int getLineNumber(int offset);
  default @NotNull RangeMarker createRangeMarker(int startOffset, int endOffset) {
    return new RangeMarker(this, startOffset, endOffset);
  }

  /** Documents here are read-only views of file text. */
  default void insertString(int offset, @NotNull CharSequence s) {
    throw new UnsupportedOperationException("Read-only document");
  }

  default void replaceString(int startOffset, int endOffset, @NotNull CharSequence s) {
    throw new UnsupportedOperationException("Read-only document");
  }

  default void setText(@NotNull CharSequence text) {
    throw new UnsupportedOperationException("Read-only document");
  }

  default @NotNull RangeMarker createRangeMarker(@NotNull com.intellij.openapi.util.TextRange textRange) {
    return createRangeMarker(textRange.getStartOffset(), textRange.getEndOffset());
  }

  default void deleteString(int startOffset, int endOffset) {
    throw new UnsupportedOperationException("Read-only document");
  }

  default @NotNull CharSequence getImmutableCharSequence() {
    return getText();
  }

  /** Keeps {@code value} for this document under {@code key}; null removes it. */
  default <T> void putUserData(@NotNull com.intellij.openapi.util.Key<T> key, @org.jetbrains.annotations.Nullable T value) {
    synchronized (DocumentUserData.DATA) {
      java.util.Map<com.intellij.openapi.util.Key<?>, Object> data = DocumentUserData.DATA.computeIfAbsent(this, d -> new java.util.HashMap<>());
      if (value == null) data.remove(key);
      else data.put(key, value);
    }
  }

  @SuppressWarnings("unchecked")
  default <T> @org.jetbrains.annotations.Nullable T getUserData(@NotNull com.intellij.openapi.util.Key<T> key) {
    synchronized (DocumentUserData.DATA) {
      java.util.Map<com.intellij.openapi.util.Key<?>, Object> data = DocumentUserData.DATA.get(this);
      return data == null ? null : (T)data.get(key);
    }
  }

  /** The user data of documents, held only as long as the documents are. */
  final class DocumentUserData {
    private static final java.util.Map<Document, java.util.Map<com.intellij.openapi.util.Key<?>, Object>> DATA = new java.util.WeakHashMap<>();

    private DocumentUserData() {
    }
  }

  /** Documents here are read-only views and never change, so the listener is never called. */
  default void addDocumentListener(@NotNull com.intellij.openapi.editor.event.DocumentListener listener, @NotNull com.intellij.openapi.Disposable parentDisposable) {
  }

  default @NotNull String getText(@NotNull com.intellij.openapi.util.TextRange range) {
    return range.substring(getText());
  }

  /** Whether many changes are being made at once; never here. */
  default boolean isInBulkUpdate() {
    return false;
  }
}
