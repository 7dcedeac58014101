// Stand-in for the host platform's EncodingManager: the encodings the IDE reads and writes text in; here the system's.
package com.intellij.openapi.vfs.encoding;

import org.jetbrains.annotations.NotNull;

import java.nio.charset.Charset;

public class EncodingManager {
  private static final EncodingManager INSTANCE = new EncodingManager();

  public static @NotNull EncodingManager getInstance() {
    return INSTANCE;
  }

  /** The encoding of the output of processes the IDE runs. */
  public @NotNull Charset getDefaultConsoleEncoding() {
    return Charset.defaultCharset();
  }
}
