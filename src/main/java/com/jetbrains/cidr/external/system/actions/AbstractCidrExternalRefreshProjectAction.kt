/*
 * Reimports a linked external project from an external-system node action and shows that system's
 * reload icon. perform reads the first module's data as an ExternalConfigPathAware and saves open
 * documents. It then takes the project path from the linked settings, or falls back to the
 * module's own linked path, and starts the refresh. Two import specs are built from overridable
 * resolver policies: one runs now, and the other is used by the rerun action attached to the
 * first.
 */
package com.jetbrains.cidr.external.system.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.externalSystem.action.ExternalSystemNodeAction
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.importing.ImportSpecImpl
import com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.AbstractExternalEntityData
import com.intellij.openapi.externalSystem.model.project.ExternalConfigPathAware
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.ui.ExternalSystemIconProvider
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project

abstract class AbstractCidrExternalRefreshProjectAction : ExternalSystemNodeAction<AbstractExternalEntityData>(
  AbstractExternalEntityData::class.java), DumbAware {

  /**
   * Enabled only when the base class both shows the action and enables it.
   */
  override fun isEnabled(e: AnActionEvent) = isVisible(e) && super.isEnabled(e)

  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.icon = ExternalSystemIconProvider.getExtension(getSystemId(e)).reloadIcon
  }

  // Data of the first module found in the linked external projects
  protected fun <T> getExternalData(e: AnActionEvent, dataClass: Class<T>?): T? {
    val project = e.project ?: return null
    // Projects whose structure is null are skipped below; if no module remains, the result is
    // null.
    val externalProjectsData = ProjectDataManager.getInstance().getExternalProjectsData(project, getSystemId(e))
    @Suppress("UNCHECKED_CAST")
    return (externalProjectsData
      .map { it.externalProjectStructure }
      .filterNotNull()
      .flatMap { ExternalSystemApiUtil.findAll(it, ProjectKeys.MODULE) }
      .firstOrNull()
      ?.data) as T?
  }

  /**
   * The default policy is a lambda that returns false; subclasses override it to change how the
   * import resolves.
   */
  open val resolverPolicy: ProjectResolverPolicy
    get() = ProjectResolverPolicy { false }
  /**
   * Defaults to the same policy, so a rerun behaves like the first import unless overridden.
   */
  open val rerunResolverPolicy: ProjectResolverPolicy
    get() = resolverPolicy

  override fun perform(
    project: Project,
    projectSystemId: ProjectSystemId,
    externalData: AbstractExternalEntityData,
    e: AnActionEvent
  ) {
    // Throws if no linked project has a module, since the double-bang asserts non-null.
    val configAware = getExternalData(e, ExternalConfigPathAware::class.java)!!
    // Saved first so the refresh sees edits not yet written to disk.
    FileDocumentManager.getInstance().saveAllDocuments()
    val linkedProjectSettings =
      ExternalSystemApiUtil.getSettings(project, projectSystemId).getLinkedProjectSettings(configAware.linkedExternalProjectPath)
    val externalProjectPath = if (linkedProjectSettings == null) configAware.linkedExternalProjectPath
    else linkedProjectSettings.externalProjectPath
    val importSpec = ImportSpecBuilder(project, projectSystemId)
      .projectResolverPolicy(resolverPolicy)
      .build()
    val rerunSpec = ImportSpecBuilder(project, projectSystemId)
      .projectResolverPolicy(rerunResolverPolicy)
      .build()
    // The rerun action is set only on ImportSpecImpl; other spec types refresh without one.
    if (importSpec is ImportSpecImpl) {
      importSpec.setRerunAction({ ExternalSystemUtil.refreshProject(externalProjectPath, rerunSpec) })
    }
    ExternalSystemUtil.refreshProject(externalProjectPath, importSpec)
  }
}
