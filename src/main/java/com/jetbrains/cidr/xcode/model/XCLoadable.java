package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A project or workspace file the metadata loads, checks and then locks against changes outside write actions.
 */
public interface XCLoadable {
  void load(@NotNull ProjectFilesChanges changes) throws IOException;

  void checkCompatibility() throws IncompatibleVersionException;

  void lock();

  /**
   * The bundle (.xcodeproj or .xcworkspace) the file is known by.
   */
  @NotNull
  VirtualFile getLoadableRootFile();

  /**
   * The file inside the bundle whose contents are parsed.
   */
  @NotNull
  VirtualFile getLoadableDataFile();
}
