package com.jetbrains.cidr.cpp.cmake

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.LinkOption

/** File work of the CMake workspace that runs off the calling thread. */
object CMakeCoroutinesHelper {
  /**
   * Deletes the files (a directory with all it holds) on the machine they are on; the first failure
   * is thrown, e.g. NoSuchFileException for a file that is gone or AccessDeniedException.
   */
  suspend fun removeFilesSuspend(files: List<MachinePath>) {
    withContext(Dispatchers.IO) {
      for (file in files) {
        val path = file.toNioPath()
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
          Files.walk(path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
        }
        else {
          Files.delete(path)
        }
      }
    }
  }
}
