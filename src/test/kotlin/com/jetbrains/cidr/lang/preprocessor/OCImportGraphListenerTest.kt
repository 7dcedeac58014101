/*
 * Checks that OCImportGraphListener turns the include symbols of an added symbol table into
 * includer edges in the project's OCImportGraph, and removes them again when the table is removed.
 * The table belongs to graph_main.cpp and holds an include of graph_a.h, an include with no target
 * and an import of a module that does not exist. After the add, source must be the only file that
 * includes header, and nothing may include source. After the removal, header has no includers.
 */
package com.jetbrains.cidr.lang.preprocessor

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.symbols.cpp.OCIncludeSymbol
import com.jetbrains.cidr.lang.symbols.objc.OCModuleImportSymbol
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class OCImportGraphListenerTest {
  @Test
  fun includesOfAnAddedTableBecomeIncluderEdgesUntilItIsRemoved(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Both files are written empty so the virtual file system can find them; their contents play
    // no part.
    val (header, source) = listOf("graph_a.h", "graph_main.cpp").map {
      LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(it), ""))!!
    }
    val table = object : FileSymbolTable {
      override fun getContainingFile(): VirtualFile = source
      // The null include and the unknown module import must add no edge, as the second assertion
      // after the add confirms.
      override fun getContents() = listOf(OCIncludeSymbol(header), OCIncludeSymbol(null), OCModuleImportSymbol("NoSuchModule"))
    }
    val graph = OCImportGraph.getInstance(project)
    val listener = OCImportGraphListener(project)

    listener.afterTableAddedToPack(table)
    assertEquals(listOf(source), graph.findImmediateIncludingFiles(header, true).toList())
    assertEquals(emptyList<VirtualFile>(), graph.findImmediateIncludingFiles(source, true).toList())

    listener.beforeTableRemovedFromPack(table)
    assertEquals(emptyList<VirtualFile>(), graph.findImmediateIncludingFiles(header, true).toList())
  }
}
