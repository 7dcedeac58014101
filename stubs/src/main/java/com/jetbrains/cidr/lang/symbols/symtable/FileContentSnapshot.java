// Stand-in for the C/C++ language engine's FileContentSnapshot: the text of a file as the symbol building reads it.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

public final class FileContentSnapshot {
  private final CharSequence myText;

  private FileContentSnapshot(@NotNull CharSequence text) {
    myText = text;
  }

  /** The file's text now; an unreadable file reads as empty. */
  public static @NotNull FileContentSnapshot get(@NotNull VirtualFile file, @NotNull Project project) {
    try {
      return new FileContentSnapshot(VfsUtilCore.loadText(file));
    }
    catch (IOException e) {
      return new FileContentSnapshot("");
    }
  }

  public @NotNull CharSequence getText() {
    return myText;
  }
}
