package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.vfs.VirtualFile

/** Resolves the header and directory paths a module map names. */
interface ModuleMapPathResolver {
  fun resolveHeader(path: String): VirtualFile?

  fun resolveDir(path: String): VirtualFile?

  companion object {
    /** Resolves nothing: for a root without a directory. */
    @JvmField
    val NULL: ModuleMapPathResolver = object : ModuleMapPathResolver {
      override fun resolveHeader(path: String): VirtualFile? = null

      override fun resolveDir(path: String): VirtualFile? = null
    }

    /**
     * Paths relative to the directory of the module map; for a framework module the framework's
     * Headers directory is tried first, as clang does. Absolute paths are taken as they are.
     */
    @JvmStatic
    fun forDirectory(directory: VirtualFile, isFramework: Boolean): ModuleMapPathResolver = object : ModuleMapPathResolver {
      override fun resolveHeader(path: String): VirtualFile? = find(path)?.takeIf { !it.isDirectory }

      override fun resolveDir(path: String): VirtualFile? = find(path)?.takeIf { it.isDirectory }

      private fun find(path: String): VirtualFile? {
        if (path.startsWith("/")) return directory.fileSystem.findFileByPath(path)
        if (isFramework) directory.findFileByRelativePath("Headers/$path")?.let { return it }
        return directory.findFileByRelativePath(path)
      }
    }
  }
}
