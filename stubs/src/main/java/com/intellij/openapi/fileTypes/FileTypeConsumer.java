// Stand-in for the host platform's FileTypeConsumer: receives the file types a factory offers.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public interface FileTypeConsumer {
  void consume(@NotNull FileType fileType);

  default void consume(@NotNull FileType fileType, FileNameMatcher @NotNull ... matchers) {
    consume(fileType);
  }

  /**
   * The file type for the given extensions, separated by semicolons.
   */
  default void consume(@NotNull FileType fileType, @NotNull String semicolonDelimitedExtensions) {
    consume(fileType);
  }
}
