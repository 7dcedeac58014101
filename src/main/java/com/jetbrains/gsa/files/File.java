package com.jetbrains.gsa.files;

import com.jetbrains.gsa.others.GSAException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A file the generator reads or writes: {@link #collect()} gathers its content, {@link #writeToDisk(boolean)}
 * writes it.
 */
public abstract class File {
  /**
   * The package of the grammar directory (-package), also the package of the generated files; null
   * when none is given.
   */
  public static String packageName = null;

  protected final String path;

  protected File(String path) {
    this.path = path;
  }

  public abstract void collect() throws GSAException;

  /**
   * The text to write, once collected.
   */
  protected abstract String text() throws GSAException;

  /**
   * Writes the collected text to the file: replacing what is there, or else appending to it.
   */
  public void writeToDisk(boolean replace) throws GSAException {
    try {
      Path file = Path.of(path);
      if (file.getParent() != null) Files.createDirectories(file.getParent());
      if (replace)
        Files.writeString(file, text(), StandardCharsets.UTF_8);
      else
        Files.writeString(file, text(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new GSAException("Cannot write " + path, e);
    }
  }

  /**
   * The package line of a generated file, empty without -package.
   */
  static String packageLine() {
    return packageName == null || packageName.isEmpty() ? "" : "package " + packageName + ";\n\n";
  }
}
