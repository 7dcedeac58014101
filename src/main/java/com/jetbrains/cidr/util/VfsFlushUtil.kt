package com.jetbrains.cidr.util

import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path

/**
 * Brings the virtual file system's view of the file up to date with the disk before the file is
 * read directly.
 */
fun flushPendingVfsUpdates(path: Path) {
  LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
}

/**
 * The file on disk behind a virtual file, once the virtual file system has written out what it
 * holds for it.
 */
fun com.intellij.openapi.vfs.VirtualFile.toFlushedIoFile(): java.io.File {
  val path = toNioPath()
  flushPendingVfsUpdates(path)
  return path.toFile()
}
