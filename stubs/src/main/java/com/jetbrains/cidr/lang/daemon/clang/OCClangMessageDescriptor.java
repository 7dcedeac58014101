// Stand-in for the C/C++ language engine's OCClangMessageDescriptor: one entry of the engine's table of clang diagnostics.
package com.jetbrains.cidr.lang.daemon.clang;

import org.jetbrains.annotations.NotNull;

public final class OCClangMessageDescriptor {
  private final String myId;

  public OCClangMessageDescriptor(@NotNull String id) {
    myId = id;
  }

  public @NotNull String getID() {
    return myId;
  }
}
