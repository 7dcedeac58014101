// Stand-in for the host platform's Compressor: writes files into an archive (here the zip form only).
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Only byte-array entries can be added here, while the platform class can also add files and
 * directories from disk.
 */
public abstract class Compressor implements Closeable {
  public abstract void addFile(@NotNull String entryName, byte @NotNull [] content) throws IOException;

  public static class Zip extends Compressor {
    private final ZipOutputStream myStream;

    public Zip(@NotNull OutputStream stream) {
      myStream = new ZipOutputStream(stream);
    }

    @Override
    public void addFile(@NotNull String entryName, byte @NotNull [] content) throws IOException {
      myStream.putNextEntry(new ZipEntry(entryName));
      myStream.write(content);
      myStream.closeEntry();
    }

    @Override
    public void close() throws IOException {
      myStream.close();
    }
  }
}
