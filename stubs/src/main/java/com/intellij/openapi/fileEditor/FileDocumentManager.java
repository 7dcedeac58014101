// Stand-in for the host platform's FileDocumentManager: the text document of a file; none for a
// directory or a binary file (one holding a NUL byte).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();

  public static @NotNull FileDocumentManager getInstance() {
    return INSTANCE;
  }

  public @Nullable Document getDocument(@NotNull VirtualFile file) {
    if (file.isDirectory() || !file.isValid()) return null;
    byte[] bytes;
    try {
      bytes = file.contentsToByteArray();
    }
    catch (IOException e) {
      return null;
    }
    for (byte b : bytes) {
      if (b == 0) return null;
    }
    String text = new String(bytes, file.getCharset());
    return new Document() {
      @Override
      public @NotNull CharSequence getCharsSequence() {
        return text;
      }

      @Override
      public int getLineCount() {
        if (text.isEmpty()) return 0;
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
          if (text.charAt(i) == '\n') lines++;
        }
        return text.endsWith("\n") ? lines - 1 : lines;
      }
    };
  }

  public void saveAllDocuments() {
  }
}
