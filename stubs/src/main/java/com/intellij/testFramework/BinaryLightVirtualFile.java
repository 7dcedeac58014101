// Stand-in for the host platform's BinaryLightVirtualFile: an in-memory file with a name and bytes.
package com.intellij.testFramework;

import org.jetbrains.annotations.NotNull;

public class BinaryLightVirtualFile extends LightVirtualFile {
  private final byte @NotNull [] myContent;

  public BinaryLightVirtualFile(@NotNull String name, byte @NotNull [] content) {
    super(name, (com.intellij.openapi.fileTypes.FileType)null, "");
    myContent = content;
  }

  @Override
  public byte @NotNull [] contentsToByteArray() {
    return myContent;
  }
}
