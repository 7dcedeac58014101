// Stand-in for the host platform's FileDocumentManager: a file's text read from disk as a Document.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();
  private final java.util.Map<VirtualFile, Document> myLightDocuments = new java.util.WeakHashMap<>();
  private final java.util.Map<Document, VirtualFile> myFiles = new java.util.WeakHashMap<>();

  public static @NotNull FileDocumentManager getInstance() {
    return INSTANCE;
  }

  public @Nullable Document getDocument(@NotNull VirtualFile file) {
    if (file.isDirectory()) return null;
    if (file instanceof com.intellij.testFramework.LightVirtualFile lightFile) {
      // An in-memory file keeps one editable document, as in the host.
      synchronized (myLightDocuments) {
        return myLightDocuments.computeIfAbsent(lightFile, f -> new com.intellij.openapi.editor.impl.DocumentImpl(lightFile.getContent()));
      }
    }
    try {
      Document document = new TextDocument(new String(file.contentsToByteArray(), StandardCharsets.UTF_8));
      synchronized (myFiles) {
        myFiles.put(document, file);
      }
      return document;
    }
    catch (IOException e) {
      return null;
    }
  }

  private static final class TextDocument implements Document {
    private final String text;
    private final List<Integer> lineStarts = new ArrayList<>();

    TextDocument(String text) {
      this.text = text;
      lineStarts.add(0);
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '\n') lineStarts.add(i + 1);
      }
    }

    @Override
    public @NotNull CharSequence getCharsSequence() {
      return text;
    }

    @Override
    public int getLineCount() {
      return lineStarts.size();
    }

    @Override
    public int getLineStartOffset(int line) {
      return lineStarts.get(line);
    }

    @Override
    public int getLineEndOffset(int line) {
      return line + 1 < lineStarts.size() ? lineStarts.get(line + 1) - 1 : text.length();
    }

    @Override
    public int getLineNumber(int offset) {
      int line = 0;
      while (line + 1 < lineStarts.size() && lineStarts.get(line + 1) <= offset) line++;
      return line;
    }
  }

  public void saveAllDocuments() {
  }

  /** Documents here are read from disk and never edited, so none is unsaved. */
  public @NotNull Document @NotNull [] getUnsavedDocuments() {
    return new Document[0];
  }

  /** The file a document was read from (by getDocument), an in-memory file's too. */
  public @Nullable VirtualFile getFile(@NotNull Document document) {
    synchronized (myLightDocuments) {
      for (java.util.Map.Entry<VirtualFile, Document> entry : myLightDocuments.entrySet()) {
        if (entry.getValue() == document) return entry.getKey();
      }
    }
    synchronized (myFiles) {
      return myFiles.get(document);
    }
  }

  public void saveDocument(@NotNull Document document) {
  }

  /** Saves the unsaved documents that {@code filter} accepts; documents are never edited here, so none is unsaved. */
  public void saveDocuments(@NotNull java.util.function.Predicate<? super Document> filter) {
  }

  /** Documents here are never edited, so none is unsaved. */
  public boolean isDocumentUnsaved(@NotNull Document document) {
    return false;
  }

  /** Documents are read afresh from disk here, so none is cached. */
  public @Nullable Document getCachedDocument(@NotNull VirtualFile file) {
    return null;
  }

  /** Documents are never edited here, so no file has unsaved changes. */
  public boolean isFileModified(@NotNull VirtualFile file) {
    return false;
  }
}
