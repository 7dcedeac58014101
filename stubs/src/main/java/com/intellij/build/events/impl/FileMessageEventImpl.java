// Stand-in for the host platform's FileMessageEventImpl: a build message that points at a file position.
package com.intellij.build.events.impl;

import com.intellij.build.FilePosition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileMessageEventImpl extends MessageEventImpl {
  private final FilePosition myFilePosition;

  public FileMessageEventImpl(@Nullable Object parentId, @NotNull Kind kind, @Nullable String group, @NotNull String message,
                              @Nullable String detailedMessage, @NotNull FilePosition filePosition) {
    super(parentId, kind, group, message, detailedMessage);
    myFilePosition = filePosition;
  }

  public @NotNull FilePosition getFilePosition() {
    return myFilePosition;
  }
}
