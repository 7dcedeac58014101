package com.jetbrains.cidr.lang.workspace

import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.CidrRunConfiguration

/**
 * Keeps the resolve configuration of the run configuration selected in the project, as the run configurations report it.
 */
@Service(Service.Level.PROJECT)
class OCWorkspaceRunConfigurationListener(private val project: Project) : RunManagerListener {
  @Volatile
  private var selectedId: String? = null

  /** Records the resolve configuration of the newly selected run configuration (null when it has none). */
  fun selectedResolveConfigurationChanged(configuration: OCResolveConfiguration?) {
    if (selectedId == configuration?.uniqueId) return
    selectedId = configuration?.uniqueId
    (OCWorkspace.getInstance(project).modificationTrackers as? OCWorkspaceModificationTrackersImpl)?.fireSelectedResolveConfigurationChanged()
  }

  /** As the project's listener: the newly selected run configuration reports its resolve configuration on the active target. */
  override fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {
    val configuration = (settings?.configuration as? CidrRunConfiguration<*, *>)?.getResolveConfiguration(ExecutionTargetManager.getActiveTarget(project))
    project.service<OCWorkspaceRunConfigurationListener>().selectedResolveConfigurationChanged(configuration)
  }

  companion object {
    /** The selected configuration, if it is still one of the workspace's configurations. */
    @JvmStatic
    fun getSelectedResolveConfiguration(project: Project): OCResolveConfiguration? {
      val id = project.service<OCWorkspaceRunConfigurationListener>().selectedId ?: return null
      return OCWorkspace.getInstance(project).getConfigurationById(id)
    }
  }
}
