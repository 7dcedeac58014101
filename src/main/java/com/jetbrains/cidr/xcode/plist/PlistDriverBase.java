/*
 * Adds file forms of read and write on top of the stream methods that each driver implements.
 */
package com.jetbrains.cidr.xcode.plist;

import com.jetbrains.cidr.xcode.InvalidSpecException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A plist driver with the file forms of reading and writing.
 */
public abstract class PlistDriverBase implements PlistDriver {
  @NotNull
  public Plist read(@NotNull File file) throws IOException, InvalidSpecException {
    // The stream is buffered and is closed by the try block even when reading fails.
    try (InputStream stream = new BufferedInputStream(new FileInputStream(file))) {
      return read(stream);
    }
  }

  public void write(@NotNull Plist plist, @NotNull File file) throws IOException {
    // Using the absolute file gives a plain relative name a parent, so missing directories are
    // created before the file is opened.
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) parent.mkdirs();
    try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(file))) {
      write(plist, stream);
    }
  }
}
