// Stand-in for the host platform's VirtualFileWithId: a virtual file the file system gave an id.
package com.intellij.openapi.vfs;

public interface VirtualFileWithId {
  int getId();
}
