/*
 * Registers Makefile projects with the IDE's external-system framework by supplying providers for
 * project, local and execution settings, the resolver and task manager classes, a file chooser, a
 * settings page and icons. Auto-import queries go to a caching wrapper around
 * MakefileAutoImportAware. As a startup activity, it subscribes each opened project to the
 * Makefile settings change topic. Every linked project path reported there is then passed to
 * MakefileWorkspace.initialize.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.execution.configurations.SimpleJavaParameters
import com.intellij.icons.AllIcons
import com.intellij.openapi.externalSystem.ExternalSystemAutoImportAware
import com.intellij.openapi.externalSystem.ExternalSystemConfigurableAware
import com.intellij.openapi.externalSystem.ExternalSystemManager
import com.intellij.openapi.externalSystem.ExternalSystemUiAware
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.externalSystem.service.project.autoimport.CachingExternalSystemAutoImportAware
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Function
import com.jetbrains.cidr.cpp.makefile.io.MkPathUtils
import com.jetbrains.cidr.cpp.makefile.project.MakefileAutoImportAware
import com.jetbrains.cidr.cpp.makefile.project.MakefileProjectResolver
import com.jetbrains.cidr.cpp.makefile.project.MakefileTaskManager
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileLocalSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileProjectSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsListener
import com.jetbrains.cidr.cpp.makefile.ui.MakefileConfigurable
import icons.ExternalSystemIcons
import java.io.File
import javax.swing.Icon

class MakefileManager : ExternalSystemManager<MakefileProjectSettings, MakefileSettingsListener, MakefileSettings, MakefileLocalSettings, MakefileExecutionSettings>
    , ExternalSystemConfigurableAware
    , ExternalSystemUiAware
    , ExternalSystemAutoImportAware
    , StartupActivity {

    // Created once per manager instance; both auto-import overrides below delegate to this one
    // wrapper, so whatever it caches is shared between them.
    private val myCachingAutoImport = CachingExternalSystemAutoImportAware(MakefileAutoImportAware())

    override fun getSystemId(): ProjectSystemId = MakefileUtil.ID

    override fun getSettingsProvider(): Function<Project, MakefileSettings> = Function { MakefileSettings.getInstance(it) }

    override fun getLocalSettingsProvider(): Function<Project, MakefileLocalSettings> = Function { MakefileLocalSettings.getInstance(it) }

    // Builds a new MakefileExecutionSettings on every call; the project and path pair passed in is
    // not read, so all linked projects get default execution settings.
    override fun getExecutionSettingsProvider(): Function<Pair<Project, String>, MakefileExecutionSettings> = Function { MakefileExecutionSettings() }

    override fun getProjectResolverClass(): Class<out ExternalSystemProjectResolver<MakefileExecutionSettings>> = MakefileProjectResolver::class.java

    override fun getTaskManagerClass(): Class<out ExternalSystemTaskManager<MakefileExecutionSettings>> = MakefileTaskManager::class.java

    // The same shared descriptor also serves as the config descriptor below, so both choosers
    // accept only files that pass the makefile check.
    override fun getExternalProjectDescriptor(): FileChooserDescriptor = FILE_CHOOSER_DESCRIPTOR

    override fun getConfigurable(project: Project): Configurable = MakefileConfigurable(project)

    override fun getProjectRepresentationName(targetProjectPath: String, rootProjectPath: String?): String =
        ExternalSystemApiUtil.getProjectRepresentationName(targetProjectPath, rootProjectPath)

    override fun getExternalProjectConfigDescriptor(): FileChooserDescriptor? = FILE_CHOOSER_DESCRIPTOR

    // Linked projects show the generic IDE project node icon rather than a Makefile-specific one.
    override fun getProjectIcon(): Icon? = AllIcons.Nodes.IdeaProject

    override fun getTaskIcon(): Icon? = ExternalSystemIcons.Task

    // Runs once per opened project, so each project gets its own subscription on its own message
    // bus.
    override fun runActivity(project: Project) {
        project.messageBus.connect().subscribe(MakefileSettings.getInstance(project).changesTopic, object : MakefileSettingsListener {
            override fun onProjectsLinked(settings: Collection<MakefileProjectSettings>) {
                // Each linked settings entry becomes a File from its externalProjectPath and
                // initializes the project's workspace, so linking several projects in one event
                // initializes the workspace once per project.
                settings.forEach { MakefileWorkspace.getInstance(project).initialize(File(it.externalProjectPath)) }
            }
        })
    }

    // Adds nothing to the parameters, so the remote process starts with the framework's defaults.
    override fun enhanceRemoteProcessing(parameters: SimpleJavaParameters) {

    }

    // Returns whatever the caching wrapper returns, including null when the changed path affects
    // no linked project.
    override fun getAffectedExternalProjectPath(changedFileOrDirPath: String, project: Project): String? =
        myCachingAutoImport.getAffectedExternalProjectPath(changedFileOrDirPath, project)

    override fun getAffectedExternalProjectFiles(projectPath: String?, project: Project): MutableList<File> =
        myCachingAutoImport.getAffectedExternalProjectFiles(projectPath, project)

    companion object {
        // The constructor flags allow choosing single files only: no folders, no jars and no
        // multiple selection.
        private val FILE_CHOOSER_DESCRIPTOR: FileChooserDescriptor = object : FileChooserDescriptor(true, false, false, false, false, false) {
            // The base check runs first, and the null test comes before MkPathUtils.isMakefile, so
            // that call never receives a null file.
            override fun isFileSelectable(file: VirtualFile?): Boolean = super.isFileSelectable(file) && file != null && MkPathUtils.isMakefile(file)
        }
    }
}
