package com.jetbrains.cidr.projectView;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

/**
 * A node of the Xcode view that stands for a file: the selection of such nodes answers the virtual file data key.
 */
public interface XcodeNode {
  Logger LOG = Logger.getInstance(XcodeNode.class);

  @Nullable
  VirtualFile getVirtualFile();
}
