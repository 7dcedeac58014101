// Stand-in for the host platform's VfsRootAccess: its error for a file outside the allowed roots.
package com.intellij.openapi.vfs.newvfs.impl;

public final class VfsRootAccess {
  private VfsRootAccess() {
  }

  public static class VfsRootAccessNotAllowedError extends RuntimeException {
    public VfsRootAccessNotAllowedError(String message) {
      super(message);
    }
  }
}
