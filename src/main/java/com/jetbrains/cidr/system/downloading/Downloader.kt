package com.jetbrains.cidr.system.downloading

import java.nio.file.Path

/**
 * Brings files of a host (remote, container) to this machine, below a local root; the remote file system cache
 * calls it for what it does not hold yet.
 */
abstract class Downloader {
  /** Downloads the file (or folder) below [localRoot]; the local path, or null when the download failed. */
  abstract fun downloadFile(remotePath: String, localRoot: String): Path?

  /** Downloads the folder with its symlinks resolved below [localRoot]; the local folder, or null when it failed. */
  abstract fun downloadFolderWithResolvedSymlinks(remotePath: String, localRoot: String): Path?
}
