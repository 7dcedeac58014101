// Stand-in for the host platform's VirtualFilePointerListener: hears when pointed files appear or disappear.
package com.intellij.openapi.vfs.pointers;

import org.jetbrains.annotations.NotNull;

public interface VirtualFilePointerListener {
  default void beforeValidityChanged(VirtualFilePointer @NotNull [] pointers) {
  }

  default void validityChanged(VirtualFilePointer @NotNull [] pointers) {
  }
}
