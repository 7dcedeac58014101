package com.jetbrains.cidr.lang.actions.switchHeaderSource

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCFileTypeHelpers

// Header or source by the file's extension, as the registered C-family extensions tell.
internal fun VirtualFile.isHeaderFile(): Boolean = !isDirectory && OCFileTypeHelpers.isHeaderFile(name)

internal fun VirtualFile.isSourceFile(): Boolean = !isDirectory && OCFileTypeHelpers.isSourceFile(name)
