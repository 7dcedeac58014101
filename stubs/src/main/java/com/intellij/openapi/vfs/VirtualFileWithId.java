// Stand-in for the host platform's VirtualFileWithId: a virtual file with a persistent numeric id.
package com.intellij.openapi.vfs;

public interface VirtualFileWithId {
  int getId();
}
