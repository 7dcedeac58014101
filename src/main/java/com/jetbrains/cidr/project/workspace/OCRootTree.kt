package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.vfs.VfsUtilCore
import com.jetbrains.cidr.PathTreeBase
import java.io.File

/**
 * The roots of a workspace by URL, each marked with the kinds of root it is.
 */
class OCRootTree : PathTreeBase<OCRootTree.RootKind, OCRootTree>() {
  override fun createNode(): OCRootTree = OCRootTree()

  fun addAll(files: Collection<File>, vararg kinds: RootKind) {
    for (file in files) {
      addItem(VfsUtilCore.pathToUrl(file.path), *kinds)
    }
  }

  enum class RootKind {
    CONTENT,
    SOURCE,
    SOURCE_GENERATED,
    LIBRARY,
    MODULE_LIBRARY,
    LIBRARY_EXCLUDE,
    EXCLUDE,
    WATCHED,
    EXPLICIT_SOURCE,
    EXPLICIT_LIBRARY,
    EXPLICIT_EXCLUDE,
    ALLOW_LIBRARY_ROOT_IN_CONTENT,
  }
}
