package com.jetbrains.cidr.cpp.profiling

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

/** Where a frame leads in the sources: the file, its document and the 0-based line. */
data class MemoryProfileNavigationData(val file: VirtualFile, val document: Document, val line: Int)
