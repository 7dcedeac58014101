// Stand-in for the symbol tables' ModuleMapDescriptor: names one module map file to build symbols for.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class ModuleMapDescriptor {
  private final VirtualFile myFile;
  private com.jetbrains.cidr.lang.workspace.OCResolveConfiguration myConfiguration;
  private com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot myHeadersSearchRoot;
  private boolean myForGlobal;

  public ModuleMapDescriptor(@NotNull VirtualFile file) {
    myFile = file;
  }

  /** The module maps of a header search root, built for the configuration or (isForGlobal) for the global cache. */
  public ModuleMapDescriptor(@NotNull com.jetbrains.cidr.lang.workspace.OCResolveConfiguration configuration,
                             @NotNull com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot headersSearchRoot,
                             boolean isForGlobal) {
    myFile = headersSearchRoot.getVirtualFile();
    myConfiguration = configuration;
    myHeadersSearchRoot = headersSearchRoot;
    myForGlobal = isForGlobal;
  }

  public com.jetbrains.cidr.lang.workspace.OCResolveConfiguration getConfiguration() {
    return myConfiguration;
  }

  public com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot getHeadersSearchRoot() {
    return myHeadersSearchRoot;
  }

  public boolean isForGlobal() {
    return myForGlobal;
  }

  public @NotNull VirtualFile getFile() {
    return myFile;
  }

  private int myDeferredCount;

  /** Records that building this module map was deferred once more. */
  public void wasDeferred() {
    myDeferredCount++;
  }
}
