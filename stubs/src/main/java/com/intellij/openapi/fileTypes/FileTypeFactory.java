// Stand-in for the host platform's FileTypeFactory: an extension that hands its file types to a consumer.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public abstract class FileTypeFactory {
  public abstract void createFileTypes(@NotNull FileTypeConsumer consumer);
}
