// Stand-in for the host platform's DeprecatedVirtualFileSystem: a base for file systems not backed by the persistent VFS.
package com.intellij.openapi.vfs;

public abstract class DeprecatedVirtualFileSystem extends VirtualFileSystem {
}
