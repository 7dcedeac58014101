/*
 * Opens a compilation-database project from a file or directory for which the shared helper finds
 * a supported file named in its list (compile_commands.json). Both canOpenProject and
 * doOpenProject resolve that database through the helper, which keys its data by DATA_KEY and
 * receives an OpenProjectSpec naming the database file. Once the project opens, the workspace is
 * initialized on the project base directory, and the database's parent directory is linked as an
 * external project. The tool window is shown when linking reports its result.
 */
package com.jetbrains.cidr.cpp.compdb.wizard

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Consumer
import com.jetbrains.cidr.CidrProjectOpenProcessor
import com.jetbrains.cidr.ProjectOpenFileHelper
import com.jetbrains.cidr.cpp.compdb.CompDBBundle
import com.jetbrains.cidr.cpp.compdb.CompDBLog
import com.jetbrains.cidr.cpp.compdb.CompDBWorkspace
import com.jetbrains.cidr.cpp.compdb.ID
import com.jetbrains.cidr.cpp.compdb.settings.CompDBProjectSettings
import com.jetbrains.cidr.cpp.compdb.ui.CompDBToolWindowOpener
import javax.swing.Icon

class CompDBProjectOpenProcessor : CidrProjectOpenProcessor(CompDBBundle.message("external.system.name"), helper) {
    companion object {
        private val DATA_KEY = Key.create<OpenProjectSpec>("COMP_DB_TO_OPEN_KEY")

        /**
         * The same helper is passed to the base constructor and used by both open methods.
         */
        val helper = ProjectOpenFileHelper(listOf("compile_commands.json"), DATA_KEY)
    }

    override fun canOpenProject(file: VirtualFile): Boolean {
        // If no database is found, the processor declines; otherwise the base check runs on the
        // database file, not on what was picked.
        val databaseFile = helper.findSupportedSubFile(file) ?: return false
        return super.canOpenProject(databaseFile)
    }

    override fun doOpenProject(virtualFile: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? {
        val database = helper.findSupportedSubFile(virtualFile) ?: return null
        CompDBLog.LOG.assertTrue(!database.isDirectory)
        val spec = OpenProjectSpec(VfsUtilCore.virtualToIoFile(database))
        val project = helper.openProject(database, projectToClose, forceOpenInNewFrame, spec) ?: return null
        // The linked path is the directory holding the database; for example,
        // /src/app/compile_commands.json gives /src/app.
        val settings = CompDBProjectSettings.default().apply { externalProjectPath = database.parent.path }
        CompDBLog.LOG.info("Opening CompDB \"${project.name}\" project")
        val resultListener = Consumer { result: Boolean ->
            CompDBLog.LOG.debug("Opening CompDB \"${project.name}\" project ${if (result) "finished successfully!" else "failed!"}")
            // This runs on both success and failure, so the tool window appears either way.
            CompDBToolWindowOpener.showToolWindow(project)
        }
        // This runs before linking and is skipped when getInstance returns null.
        CompDBWorkspace.getInstance(project)?.initialize(VfsUtilCore.virtualToIoFile(project.baseDir!!))
        ExternalSystemUtil.linkExternalProject(ID,
                settings,
                project,
                resultListener, false,
                if (ApplicationManager.getApplication().isUnitTestMode) ProgressExecutionMode.MODAL_SYNC else ProgressExecutionMode.IN_BACKGROUND_ASYNC)
        return project
    }

    override fun getIcon(): Icon? {
        return AllIcons.Nodes.Project
    }
}
