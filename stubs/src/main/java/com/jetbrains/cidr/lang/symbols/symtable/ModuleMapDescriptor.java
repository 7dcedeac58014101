// Stand-in for the symbol tables' ModuleMapDescriptor: names one module map file to build symbols for.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class ModuleMapDescriptor {
  private final VirtualFile myFile;

  public ModuleMapDescriptor(@NotNull VirtualFile file) {
    myFile = file;
  }

  public @NotNull VirtualFile getFile() {
    return myFile;
  }
}
