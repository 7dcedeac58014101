// Stand-in for the symbol-table engine's PersistentByteStorage: byte records per file and key; here they are kept in memory for the session.
package com.jetbrains.cidr.lang.symbols.symtable.serialization;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PersistentByteStorage {
  private final Map<String, byte[]> myRecords = new ConcurrentHashMap<>();

  private PersistentByteStorage() {
  }

  /** A storage for records of the given format version; records of other versions are never seen in memory. */
  public static @NotNull PersistentByteStorage create(int version) {
    return new PersistentByteStorage();
  }

  /** Writes the record of the file and key anew; it is stored when the stream is closed. */
  public @NotNull DataOutputStream outputStream(@NotNull VirtualFile file, @NotNull String key) {
    String id = file.getUrl() + '\n' + key;
    return new DataOutputStream(new ByteArrayOutputStream() {
      @Override
      public void close() {
        myRecords.put(id, toByteArray());
      }
    });
  }

  /** The record of the file and key, or null when none was written. */
  public @Nullable DataInputStream inputStream(@NotNull VirtualFile file, @NotNull String key) {
    byte[] bytes = myRecords.get(file.getUrl() + '\n' + key);
    return bytes == null ? null : new DataInputStream(new ByteArrayInputStream(bytes));
  }
}
