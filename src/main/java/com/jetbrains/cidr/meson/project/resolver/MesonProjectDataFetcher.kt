package com.jetbrains.cidr.meson.project.resolver

import com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.meson.ID
import com.jetbrains.cidr.meson.MesonWorkspace
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.project.MesonExternalProjectData
import com.jetbrains.cidr.meson.project.resolver.model.MesonIntrospection
import com.jetbrains.cidr.meson.settings.MesonSettings
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import java.nio.file.Path

private const val MESON_INFO_DIRECTORY = "meson-info"

/**
 * Reloads the linked Meson project at [projectPath]: meson sets up the build directory of the project's profile, and
 * the introspection meson writes there becomes the project's data: one module holding a resolve configuration per
 * target, and the Meson targets of the profile.
 */
internal suspend fun fetchProjectData(project: Project,
                                      id: ExternalSystemTaskId,
                                      projectPath: String,
                                      resolverPolicy: ProjectResolverPolicy?,
                                      listener: ExternalSystemTaskNotificationListener): DataNode<ProjectData> {
  val settings = MesonSettings.getInstance(project).getLinkedProjectSettings(projectPath)
                 ?: throw MesonResolverException(MesonBundle.message("resolver.unexpected.error.message"))
  val context = MesonResolverContext(project, id, Path.of(projectPath), settings, listener,
                                     resolverPolicy as? MesonResolverPolicy ?: MesonResolverPolicy())
  val profile = settings.profile()

  val problems = EnvironmentProblems()
  val environment = MesonWorkspace.getInstance(project).createEnvironment(project, profile.toolchainName, problems, false, null)
  if (environment == null || problems.hasProblems()) {
    // The issue of an environment problem is its first problem, so there is none to report without one.
    throw MesonEnvironmentProblemException(problems).also { if (problems.hasProblems()) context.reportFailure(it) }
  }

  // A remote toolchain's meson works on its host's copy of the project, and writes the introspection read below there.
  MesonRemoteUtil.syncProjectToRemote(project, context.projectPath, environment)
  MesonResolverReloadStep(environment).execute(context)

  val buildDirectory = context.projectPath.resolve(profile.buildDir)
  MesonRemoteUtil.syncBuildToLocal(buildDirectory, environment)
  val introspection = MesonIntrospection.parse(buildDirectory.resolve(MESON_INFO_DIRECTORY))
  val model = MesonIntrospectionConverter(context, environment, buildDirectory).convert(introspection)

  val name = context.projectPath.fileName.toString()
  val projectNode = DataNode(ProjectKeys.PROJECT, ProjectData(ID, name, projectPath, projectPath), null)
  val moduleType = ModuleTypeManager.getInstance().defaultModuleType.id
  projectNode.createChild(ProjectKeys.MODULE, ModuleData(name, ID, moduleType, name, projectPath, projectPath))
    .createChild(ExternalModule.OC_MODULE_KEY, model.module)
  projectNode.createChild(MesonExternalProjectData.DATA_KEY,
                          MesonExternalProjectData(profile.name, model.targets, introspection.info.mesonVersion?.toString() ?: ""))
  return projectNode
}
