/*
 * Rescans the whole project tree from its base path, collecting clang-tidy files and registering
 * C++20 module files not yet known. The clang-tidy set is cleared first so files removed since the
 * last scan drop out. Each visited path goes through both processors. Afterwards the module map is
 * rebuilt if modules are enabled, and the collected clang-tidy files are written to the scan log.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesStateUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.ClangScanLog
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.ClangTraverseUtil
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.name

class ScanFileSystemEvent(project: Project) : ClangScanEvent(project) {
    override suspend fun doScan() {
        // Without a base path the scan stops before clearing, so earlier clang-tidy results stay
        // in place.
        val basePath = project.basePath ?: return

        // Clean pre-loaded clang-tidy files.
        myClangTidyFilesState.clearClangTidyFiles()

        val baseDir = Paths.get(basePath)
        traverseFiles(baseDir)

        if (CppModulesStateUtil.areCpp20ModulesEnabled()) {
            // Update the module name map.
            CppModulesStateUtil.updateModuleMap(myModulesState, project)
        }

        CommonClangTidyUtil.dumpClangTidyFiles(myClangTidyFilesState, ClangScanLog.LOG)
    }

    private suspend fun traverseFiles(baseDir: Path) {
        // Returning true from the callback continues the walk; checkCanceled lets a cancelled scan
        // stop between files.
        ClangTraverseUtil.traverseFiles(baseDir, true, true) { file ->
            checkCanceled()

            processPossibleModuleFile(file)
            processPossibleClangTidyFile(file)
            true
        }
    }

    private suspend fun processPossibleModuleFile(file: Path) {
        // If the project has no C++ 20 modules enabled, we should not go further.
        if (!CppModulesStateUtil.areCpp20ModulesEnabled()) {
            return
        }

        // Cheap check by file name.
        val fileName = file.name
        if (CppModulesStateUtil.isCpp20ModuleFile(fileName)) {
            // Skip files already known to the modules state.
            if (!myModulesState.hasCppModule(file.toString())) {
                CppModulesStateUtil.tryAddModuleWithoutCompileCommand(myModulesState, file)
            }
        }
    }

    private fun processPossibleClangTidyFile(file: Path) {
        if (CommonClangTidyUtil.isClangTidyFile(file)) {
            myClangTidyFilesState.addClangTidyFile(file.toFile())
        }
    }
}
