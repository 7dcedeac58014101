// Stand-in for the C/C++ language engine's OCClangMessageFinder: matches clang's diagnostic texts against the engine's table,
// and tells which of them the engine reports itself. The table is not here: each message is its own entry and the engine reports none.
package com.jetbrains.cidr.lang.daemon.clang;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCClangMessageFinder {
  private static final OCClangMessageFinder INSTANCE = new OCClangMessageFinder();

  public static @NotNull OCClangMessageFinder getInstance() {
    return INSTANCE;
  }

  public @Nullable OCClangMessageDescriptor findMessageDescriptor(@Nullable String message) {
    return message == null ? null : new OCClangMessageDescriptor(message);
  }

  public boolean isMessageIDSupported(@NotNull String id) {
    return false;
  }
}
