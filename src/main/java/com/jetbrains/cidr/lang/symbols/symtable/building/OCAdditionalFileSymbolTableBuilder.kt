/*
 * Defines an extension point for builders that add more symbol tables for a file beyond those in
 * FileSymbolTablesCache. Callers can ask shouldBuildAdditionalTables, which is true if any
 * registered extension wants to build, and then call buildAllAdditionalTables to run every
 * extension. Both calls fetch the file's current tables from the cache each time.
 */
package com.jetbrains.cidr.lang.symbols.symtable.building

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTable
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache

abstract class OCAdditionalFileSymbolTableBuilder {
    protected abstract fun buildAdditionalTables(project: Project, file: VirtualFile, tables: Collection<FileSymbolTable>)

    protected abstract fun shouldBuildTables(project: Project, file: VirtualFile, tables: Collection<FileSymbolTable>): Boolean

    companion object {
        private val EP_NAME = ExtensionPointName<OCAdditionalFileSymbolTableBuilder>("cidr.lang.ocAdditionalFileSymbolTableBuilder")

        @JvmStatic
        fun buildAllAdditionalTables(project: Project, file: VirtualFile) {
            val allTablesForFile = FileSymbolTablesCache.getInstance(project).allTablesForFile(file)
            // Every registered extension is called, whatever its own shouldBuildTables would
            // answer.
            EP_NAME.extensionList.forEach { it.buildAdditionalTables(project, file, allTablesForFile) }
        }

        @JvmStatic
        fun shouldBuildAdditionalTables(project: Project, file: VirtualFile): Boolean {
            val allTablesForFile = FileSymbolTablesCache.getInstance(project).allTablesForFile(file)
            // Stops at the first extension that answers true; with no extensions registered, the
            // result is false.
            return EP_NAME.extensionList.any { it.shouldBuildTables(project, file, allTablesForFile) }
        }
    }
}
