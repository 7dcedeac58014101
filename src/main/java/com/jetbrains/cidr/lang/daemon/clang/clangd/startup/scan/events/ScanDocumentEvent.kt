/*
 * Keeps the C++20 modules state in step with edits to one document. On a change it checks that
 * modules are enabled and that the file name passes a cheap filter. It then reads the module
 * declaration from the current, possibly unsaved, text. Depending on what it finds, it removes,
 * adds or renames the entry stored under the file's path. Every change to the state is followed by
 * updateModuleMap so the project's module name map follows the state.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20Module
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesStateUtil
import org.jetbrains.annotations.TestOnly

class ScanDocumentEvent(
    private val event: DocumentEvent,
    project: Project
) : ClangScanEvent(project) {
    /**
     * Resolved once when the event is built; doScan looks the file up again instead of using this
     * value.
     */
    @TestOnly
    val changedFile: VirtualFile? = FileDocumentManager.getInstance().getFile(event.document)

    override suspend fun doScan() {
        if (!CppModulesStateUtil.areCpp20ModulesEnabled()) {
            return
        }

        val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
        val fileName = file.name

        // Cheap name check before reading the document text.
        if (!CppModulesStateUtil.maybeCpp20ModuleFile(fileName)) {
            return
        }

        // For an in-memory LightVirtualFile the lookup uses its original file, so the entry is
        // keyed by the real path; without an original file nothing is done.
        val origFile = (if (file is LightVirtualFile) file.originalFile else file) ?: return
        val module = myModulesState.byPath { it.get(origFile.path) }

        // Out-parameter filled by getModuleName and later passed into every Cpp20Module built
        // here.
        val isImpl = Ref<Boolean>()
        val moduleName = CppModulesStateUtil.getModuleName(event.document.immutableCharSequence, isImpl)

        // No module declaration in the text: a module previously registered under this path is
        // dropped so stale names leave the map.
        if (moduleName == null) {
            if (module != null) {
                myModulesState.removeCppModuleByPath(module.sourcePath)
                CppModulesStateUtil.updateModuleMap(myModulesState, project)
            }

            return
        }

        // Declarations whose name contains this marker are ignored and leave the state unchanged.
        if (moduleName.contains("CIDR_RULE_ZZZ")) {
            return
        }

        // A newly found module has no compile command or defines yet, so both are null.
        if (module == null) {
            // The module is still not existing. Add it.
            myModulesState.addCppModule(Cpp20Module(moduleName, null, null, origFile.path, isImpl.get()))
            CppModulesStateUtil.updateModuleMap(myModulesState, project)
        } else if (module.name != moduleName) {
            val compileCommand = module.compileCommand
            val ppDefines = module.ppDefines
            val sourcePath = module.sourcePath

            myModulesState.addCppModule(Cpp20Module(moduleName, compileCommand, ppDefines, sourcePath, isImpl.get()))
            CppModulesStateUtil.updateModuleMap(myModulesState, project)
        }
    }
}
