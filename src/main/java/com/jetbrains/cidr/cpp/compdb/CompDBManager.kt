/*
 * Plugs compilation-database projects into the IDE's external-system framework. It supplies the
 * settings providers, the resolver and task-manager classes, file choosers and icons, and passes
 * auto-import queries and startup work to other classes. Execution settings are built per project
 * path from the toolchain name in the project's local settings. In unit-test mode, a test can
 * instead preset them in a shared concurrent map keyed by that path. One file chooser serves both
 * project and config selection and accepts only compile_commands.json files.
 */
package com.jetbrains.cidr.cpp.compdb

import com.intellij.execution.configurations.SimpleJavaParameters
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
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
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Function
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.cpp.compdb.project.CompDBAutoImportAware
import com.jetbrains.cidr.cpp.compdb.project.CompDBProjectResolver
import com.jetbrains.cidr.cpp.compdb.project.CompDBStartupActivity
import com.jetbrains.cidr.cpp.compdb.project.CompDBTaskManager
import com.jetbrains.cidr.cpp.compdb.settings.CompDBExecutionSettings
import com.jetbrains.cidr.cpp.compdb.settings.CompDBLocalSettings
import com.jetbrains.cidr.cpp.compdb.settings.CompDBProjectSettings
import com.jetbrains.cidr.cpp.compdb.settings.CompDBSettings
import com.jetbrains.cidr.cpp.compdb.settings.CompDBSettingsListener
import com.jetbrains.cidr.cpp.compdb.settings.control.CompDBConfigurable
import icons.ExternalSystemIcons
import java.io.File
import java.util.concurrent.ConcurrentMap
import javax.swing.Icon

/**
 *  Entry point for CompilationDB External project manager.
 */
class CompDBManager : ExternalSystemManager<CompDBProjectSettings, CompDBSettingsListener, CompDBSettings, CompDBLocalSettings, CompDBExecutionSettings>,
                      ExternalSystemConfigurableAware, ExternalSystemUiAware,
                      ExternalSystemAutoImportAware, StartupActivity {

  companion object {
    /**
     * The constructor flags allow choosing a single file only: no folders, jars, jar contents or
     * multiple selection.
     */
    private val FILE_CHOOSER_DESCRIPTOR = object : FileChooserDescriptor(
      true, false, false, false, false, false) {
      // Both checks must pass. CompDBUtil.isCompDBFile rejects null, directories and any name
      // other than compile_commands.json (ignoring case), so compile_commands.msvc.json cannot be
      // picked here.
      override fun isFileSelectable(file: VirtualFile?): Boolean = super.isFileSelectable(file) && CompDBUtil.isCompDBFile(file)
    }

    /**
     * Created once, on first access, where the assert runs (only when JVM assertions are on).
     * executionSettingsFor reads the map only under unit-test mode, so that path never trips the
     * assert.
     */
    @JvmStatic
    val TEST_EXECUTION_SETTINGS_MAP : ConcurrentMap<String, CompDBExecutionSettings> by lazy {
      assert(ApplicationManager.getApplication().isUnitTestMode)
      ContainerUtil.newConcurrentMap<String, CompDBExecutionSettings>()
    }

    /**
     * A preset is returned only in test mode and only for an exact path match. Otherwise fresh
     * settings are built on each call, carrying just the toolchain name from the project's local
     * settings.
     */
    private fun executionSettingsFor(project : Project, projectPath: String) : CompDBExecutionSettings {
      if (ApplicationManager.getApplication().isUnitTestMode) {
        val testExecutionSetting = TEST_EXECUTION_SETTINGS_MAP[projectPath]
        if (testExecutionSetting != null) {
          return testExecutionSetting
        }
      }
      val localSettings = CompDBLocalSettings.getInstance(project)
      return CompDBExecutionSettings(localSettings.toolchainName)
    }
  }

  override fun enhanceRemoteProcessing(parameters: SimpleJavaParameters) {
    // Nothing so far
  }

  /**
   * One caching wrapper per manager instance, so both affected-path queries below share its cache.
   */
  private val myCachingAutoImport = CachingExternalSystemAutoImportAware(CompDBAutoImportAware())

  override fun getSystemId(): ProjectSystemId = ID

  /**
   * Looks up the per-project settings service on every call rather than holding it.
   */
  override fun getSettingsProvider(): Function<Project, CompDBSettings> = Function { CompDBSettings.getInstance(it) }

  override fun getLocalSettingsProvider(): Function<Project, CompDBLocalSettings> = Function { CompDBLocalSettings.getInstance(it) }

  /**
   * The pair's first element is the project and its second is the external project path, as passed
   * to executionSettingsFor.
   */
  override fun getExecutionSettingsProvider(): Function<Pair<Project, String>, CompDBExecutionSettings> = Function { executionSettingsFor(it.first, it.second) }

  /**
   * A class is returned, not an instance; the framework creates the resolver itself.
   */
  override fun getProjectResolverClass(): Class<out ExternalSystemProjectResolver<CompDBExecutionSettings>> = CompDBProjectResolver::class.java

  override fun getTaskManagerClass(): Class<out ExternalSystemTaskManager<CompDBExecutionSettings>> = CompDBTaskManager::class.java

  override fun getExternalProjectDescriptor(): FileChooserDescriptor = FILE_CHOOSER_DESCRIPTOR

  override fun getConfigurable(project: Project): CompDBConfigurable = CompDBConfigurable(project)

  override fun getProjectRepresentationName(targetProjectPath: String, rootProjectPath: String?): String =
    ExternalSystemApiUtil.getProjectRepresentationName(targetProjectPath, rootProjectPath)

  override fun getExternalProjectConfigDescriptor(): FileChooserDescriptor = FILE_CHOOSER_DESCRIPTOR

  override fun getProjectIcon(): Icon = AllIcons.Nodes.IdeaProject

  override fun getTaskIcon(): Icon = ExternalSystemIcons.Task

  /**
   * Answered by the caching wrapper. A null result means the changed path belongs to no linked
   * compilation-database project.
   */
  override fun getAffectedExternalProjectPath(changedFileOrDirPath: String, project: Project): String? =
    myCachingAutoImport.getAffectedExternalProjectPath(changedFileOrDirPath, project)

  override fun getAffectedExternalProjectFiles(projectPath: String?, project: Project): List<File> =
    myCachingAutoImport.getAffectedExternalProjectFiles(projectPath, project)

  /**
   * IDE project startup runs the same activity that CompDBStartupActivity provides.
   */
  override fun runActivity(project: Project) {
    CompDBStartupActivity.runActivity(project)
  }
}
