/*
 * Builds the Meson build targets from the imported external-system data and shares them through a
 * volatile state and a project message bus topic. WorkspaceListener calls update after a Meson
 * workspace reload. update matches each imported data node to a linked profile by name, maps its
 * targets and adds one build-all target per profile, then replaces the state and publishes the old
 * and new states. safelySubscribe ties a listener's bus connection to a coroutine job. The
 * top-level helpers turn a profile and an imported target into build configurations.
 */
package com.jetbrains.cidr.meson.project

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Version
import com.intellij.util.messages.Topic
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspaceListener
import com.jetbrains.cidr.meson.ID
import com.jetbrains.cidr.meson.MesonWorkspace
import com.jetbrains.cidr.meson.execution.build.MesonBuildAllConfiguration
import com.jetbrains.cidr.meson.execution.build.MesonBuildAllTarget
import com.jetbrains.cidr.meson.execution.build.MesonBuildConfiguration
import com.jetbrains.cidr.meson.execution.build.MesonBuildTarget
import com.jetbrains.cidr.meson.execution.build.MesonBuildTargetConfiguration
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import com.jetbrains.cidr.meson.settings.MesonSettings
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import java.io.File

/**
 * The build targets of the linked Meson project: after each reload of the Meson workspace they are
 * made anew from the imported Meson data, and the listeners are told of the change.
 */
@Service(Service.Level.PROJECT)
class MesonModelManager(private val project: Project) {
  /**
   * Each update replaces the whole State object in one write, so a reader on another thread sees
   * either the old or the new target list, never a mix of both.
   */
  @Volatile
  var state: State = State(emptyList())
    private set

  /** The targets of each profile the last reload resolved, each with the profile's build-all target. */
  fun update() {
    // Projects whose structure has no MesonExternalProjectData node are dropped by mapNotNull, so
    // they add neither targets nor a version.
    val projectsData = ProjectDataManager.getInstance().getExternalProjectsData(project, ID)
      .mapNotNull { it.externalProjectStructure?.let { node -> ExternalSystemApiUtil.find(node, MesonExternalProjectData.DATA_KEY) }?.data }
    val targets = projectsData
      .flatMap { data ->
        val profile = MesonSettings.getInstance(project).linkedProjectsSettings.flatMap { it.profiles }
                        .firstOrNull { it.name == data.profileName } ?: return@flatMap emptyList()
        // A profile whose data lists 3 targets contributes 4 entries, with the build-all target
        // last.
        data.targets.map { it.asBuildTarget(profile, project) } + allTarget(profile, project)
      }
    // The old state is kept so that listeners receive both states. syncPublisher delivers them on
    // the calling thread before update returns.
    val oldState = state
    // Only data that reports a version is counted, and the highest one wins. For example, 1.2.0
    // and 1.3.1 give 1.3.1; if no data reports a version, the state gets NO_VERSION.
    state = State(targets, projectsData.mapNotNull { it.mesonVersion }.maxOrNull() ?: NO_VERSION)
    project.messageBus.syncPublisher(Listener.TOPIC).onModelChanged(oldState, state)
  }

  /**
   * Tells [listener] of the model's changes while [scope] is active, and of its initialization: at once when the
   * Meson workspace is initialized already, else each time it is initialized.
   */
  fun safelySubscribe(scope: CoroutineScope, listener: Listener) {
    val connection = project.messageBus.connect()
    // Disconnecting when the job completes unsubscribes both topics, so the listener stops
    // receiving events once the scope ends.
    scope.coroutineContext.job.invokeOnCompletion { connection.disconnect() }
    connection.subscribe(Listener.TOPIC, listener)
    connection.subscribe(CidrWorkspaceListener.TOPIC, InitializationCallbackListener({ listener.onModelInitialized(state) },
                                                                                     MesonWorkspace::class.java))
    // This check runs after both subscriptions, so an initialization in between is not missed. In
    // that case the listener may be told once by the callback and once here.
    if (MesonWorkspace.getInstance(project).isInitialized) listener.onModelInitialized(state)
  }

  /** The targets, and the newest meson version that resolved them ([NO_VERSION] before any reload). */
  data class State(val targets: List<MesonBuildTarget>, val version: Version = NO_VERSION)

  interface Listener {
    /**
     * Both callbacks have empty default bodies, so an implementation overrides only the event it
     * needs.
     */
    fun onModelChanged(oldState: State, newState: State) {}

    fun onModelInitialized(newState: State) {}

    companion object {
      @JvmField
      @Topic.ProjectLevel
      val TOPIC: Topic<Listener> = Topic(Listener::class.java, Topic.BroadcastDirection.NONE)
    }
  }

  /** Updates the model when a reload of the Meson workspace has finished. */
  class WorkspaceListener(private val project: Project) : ExternalWorkspaceListener {
    override fun updateFinished(workspace: ExternalWorkspace) {
      // Reloads of any other external workspace are ignored.
      if (workspace is MesonWorkspace) getInstance(project).update()
    }
  }

  companion object {
    /**
     * 0.0.0 marks that no imported data reported a Meson version.
     */
    val NO_VERSION: Version = Version(0, 0, 0)

    @JvmStatic
    fun getInstance(project: Project): MesonModelManager = project.service<MesonModelManager>()
  }
}

internal fun MesonExternalProjectData.Target.asBuildTarget(
  profile: MesonProjectSettings.MesonProfile,
  project: Project,
): MesonBuildTarget {
  // Every target of a profile shares the build directory derived from that profile and project.
  val buildDir = profile.getBuildPath(project)

  val configuration = MesonBuildTargetConfiguration(
    profile.name,
    profile.toolchainName,
    targetName = name,
    buildDir,
    profile.mesonExecutable,
    sources = sources.map(::File),
    outputFile = outputFile,
    targetType = getTargetType(type),
    resolveConfigurationId = this.resolveConfigurationId,
  )

  // The target is registered under the IDE project's name, with the Meson target name as its own
  // name.
  return MesonBuildTarget(
    project.name,
    target = name,
    configuration
  )
}

internal fun allTarget(
  profile: MesonProjectSettings.MesonProfile,
  project: Project,
): MesonBuildAllTarget {
  val buildDir = profile.getBuildPath(project)

  // The build-all configuration reuses the profile's name, toolchain, build directory and
  // executable, but carries no target name, sources or type.
  val configuration = MesonBuildAllConfiguration(
    profile.name,
    profile.toolchainName,
    buildDir,
    profile.mesonExecutable
  )

  return MesonBuildAllTarget(
    project.name,
    configuration
  )
}

private fun getTargetType(type: MesonExternalProjectData.Target.Type): MesonBuildConfiguration.Type {
  // The when is used as an expression, so it must cover every Type entry; adding an entry without
  // a branch fails to compile.
  return when (type) {
    MesonExternalProjectData.Target.Type.Executable -> MesonBuildConfiguration.Type.Executable
    MesonExternalProjectData.Target.Type.Library -> MesonBuildConfiguration.Type.Library
    MesonExternalProjectData.Target.Type.Custom -> MesonBuildConfiguration.Type.Custom
    MesonExternalProjectData.Target.Type.Other -> MesonBuildConfiguration.Type.Other
  }
}
