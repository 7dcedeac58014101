// Stand-in for the host platform's FileAttribute: a named, versioned piece of data stored per file; kept in memory here.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;
import java.util.WeakHashMap;

public class FileAttribute {
  private final String myId;
  private final int myVersion;
  private final boolean myFixedSize;
  /**
   * Kept only in memory and dropped once the file object is collected; the host stores attributes
   * on disk across sessions and ignores data written under another version.
   */
  private final Map<VirtualFile, byte[]> myData = new WeakHashMap<>();

  public FileAttribute(@NotNull String id, int version, boolean fixedSize) {
    myId = id;
    myVersion = version;
    myFixedSize = fixedSize;
  }

  public @NotNull String getId() {
    return myId;
  }

  public int getVersion() {
    return myVersion;
  }

  public @Nullable DataInputStream readAttribute(@NotNull VirtualFile file) {
    byte[] bytes;
    synchronized (myData) {
      bytes = myData.get(file);
    }
    return bytes == null ? null : new DataInputStream(new ByteArrayInputStream(bytes));
  }

  public @NotNull DataOutputStream writeAttribute(@NotNull VirtualFile file) {
    return new DataOutputStream(new ByteArrayOutputStream() {
      @Override
      public void close() {
        synchronized (myData) {
          myData.put(file, toByteArray());
        }
      }
    });
  }
}
