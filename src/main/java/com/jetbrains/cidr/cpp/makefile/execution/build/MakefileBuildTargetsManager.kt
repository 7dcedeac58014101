/*
 * Keeps two lists of Makefile build targets and merges them into one list that readers share,
 * guarded by a read/write lock. User targets come from Makefile-type build and clean
 * configurations of the external build manager and are persisted in makefile.xml. Auto targets
 * come from imported MkTargetsData, either after an import or once at startup. Each setter
 * replaces one list, rebuilds the merged list under the write lock, then publishes it on the
 * listener topic unless the initialization counter is non-zero.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManager
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManagerEvent
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManagerListener
import com.jetbrains.cidr.cpp.execution.external.build.TargetsReordered
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetsData
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock
import org.jetbrains.annotations.TestOnly

@Service(Service.Level.PROJECT)
@State(name = "MakefileBuildTargetsManager", storages = [Storage("makefile.xml")])
class MakefileBuildTargetsManager(
  val project: Project
) : PersistentStateComponent<MakefileBuildTargetsManagerState> {
  /**
   * A counter rather than a lock, so nested suppression scopes stack and events resume only when
   * the outermost scope exits.
   */
  private val initializationLock: AtomicInteger = AtomicInteger(0)
  private val targetsLock = ReentrantReadWriteLock()

  /**
   * Replaced as a whole by the setters and never mutated in place, so a list handed out under the
   * read lock does not change afterwards.
   */
  private var userTargets: List<MakefileBuildTarget> = mutableListOf()
  private var autoTargets: List<MakefileBuildTarget> = mutableListOf()

  /**
   * Merged view rebuilt on every write, so getTargets returns the stored list without recomputing
   * it.
   */
  private var myTargets: List<MakefileBuildTarget> = emptyList()
  fun getTargets(): List<MakefileBuildTarget> = lockRead {
    myTargets
  }

  private fun getUserTargets(): List<MakefileBuildTarget> = lockRead {
    userTargets
  }

  private fun setUserTargets(value: List<MakefileBuildTarget>) {
    lockWrite {
      userTargets = value
      // Rebuilding inside the same write lock keeps the merged list consistent with both source
      // lists for any concurrent reader.
      myTargets = calculateAllTargets()
    }
    // Published after the write lock is released, so listeners run without holding it.
    notifyTargetsUpdates()
  }

  private fun getAutoTargets(): List<MakefileBuildTarget> = lockRead {
    autoTargets
  }

  private fun setAutoTargets(value: List<MakefileBuildTarget>) {
    lockWrite {
      autoTargets = value
      myTargets = calculateAllTargets()
    }
    notifyTargetsUpdates()
  }

  /**
   * User targets come first in their own order, followed by auto targets whose names no user
   * target uses. For example, user [a, b] and auto [b, c] give [a, b, c], with b taken from the
   * user list.
   */
  private fun calculateAllTargets(): List<MakefileBuildTarget> {
    MakefileLog.LOG.assertTrue(targetsLock.isWriteLockedByCurrentThread,
                               "calculateAllTargets() should be called under write lock")
    // The getters take the read lock, which ReentrantReadWriteLock grants to the thread already
    // holding the write lock.
    val userTargets = getUserTargets()
    val autoTargets = getAutoTargets()

    val userTargetsNameSet = userTargets.mapTo(mutableSetOf(), MakefileBuildTarget::getName)
    val allTargets = ArrayList<MakefileBuildTarget>(userTargets.size + autoTargets.size)
    allTargets.addAll(userTargets)
    allTargets.addAll(autoTargets.filter { it.name !in userTargetsNameSet })

    return allTargets
  }

  fun <T> lockRead(body: () -> T): T {
    targetsLock.readLock().lock()
    try {
      return body()
    }
    finally {
      targetsLock.readLock().unlock()
    }
  }

  private fun <T> lockWrite(body: () -> T): T {
    targetsLock.writeLock().lock()
    try {
      return body()
    }
    finally {
      targetsLock.writeLock().unlock()
    }
  }

  private fun notifyTargetsUpdates() {
    // While loadState or the startup activity runs, the lists still change but no event is sent.
    if (isInitializing()) {
      return
    }
    project.messageBus.syncPublisher(MakefileBuildTargetsManagerListener.TOPIC).targetsUpdated(getTargets())
  }

  class ExternalTargetListener(private val project: Project): CLionExternalBuildManagerListener {
    override fun externalTargetsChanged(events: MutableList<out CLionExternalBuildManagerEvent>) {
      // The call returns early only when the batch is exactly one TargetsReordered event. A batch
      // mixing it with other events still recomputes.
      if (events.singleOrNull() == TargetsReordered) {
        return
      }

      val externalConfigurations = CLionExternalBuildManager.getInstance(project)
        .targets.asSequence()
        .flatMap { it.buildConfigurations.asSequence() }

      // Only configurations whose type is the Makefile type are cast, so other build systems'
      // configurations are ignored.
      val externalBuildConfigurations =
        externalConfigurations
          .mapNotNull { it.build }
          .filter { it.type is MakefileExternalConfiguration.Type }
          .map { (it as MakefileExternalConfiguration).target }
      // Build and clean targets are joined, duplicates are dropped with distinct, and the result
      // replaces all user targets.
      val externalCleanConfigurations =
        externalConfigurations
          .mapNotNull { it.clean }
          .filter { it.type is MakefileExternalConfiguration.Type }
          .map { (it as MakefileExternalConfiguration).target }

      (externalBuildConfigurations + externalCleanConfigurations)
        .distinct()
        .toList()
        .let { project.service<MakefileBuildTargetsManager>().setUserTargets(it) }
    }
  }

  class MkBuildTargetsDataService : AbstractProjectDataService<MkTargetsData, Void>() {
    override fun getTargetDataKey(): Key<MkTargetsData> = MkTargetsData.KEY

    override fun postProcess(
      toImport: MutableCollection<out DataNode<MkTargetsData>>,
      projectData: ProjectData?,
      project: Project,
      modelsProvider: IdeModifiableModelsProvider
    ) {
      // distinctBy keeps the first target for each name before sorting, so the same name from
      // several nodes is listed once.
      val targets = toImport
        .asSequence()
        .flatMap { it.data.asBuildTargets() }
        .distinctBy { it.name }
        .sortedWith(MakefileBuildTarget.COMPARATOR)
        .toList()
      project.service<MakefileBuildTargetsManager>().setAutoTargets(targets)
    }
  }

  class LoadAutoTargets : StartupActivity.DumbAware {
    override fun runActivity(project: Project) {
      // Deferred until external project data is available, so the module nodes searched below are
      // already loaded.
      ExternalProjectsManager.getInstance(project).runWhenInitialized {
        project.service<MakefileBuildTargetsManager>().apply {
          skipEventsDuringInitialization {
            // Gathers MkTargetsData from every external module node, with no name deduplication,
            // unlike postProcess.
            val autoTargets = ExternalWorkspace
              .findExternalModuleNodes(project).asSequence()
              .mapNotNull { ExternalSystemApiUtil.find(it, MkTargetsData.KEY) }
              .flatMap { it.data.asBuildTargets().asSequence() }
              .sortedWith(MakefileBuildTarget.COMPARATOR)
              .toList()
            setAutoTargets(autoTargets)
          }
        }
      }
    }
  }

  /**
   * Only user targets are persisted, because auto targets are rebuilt from import data.
   */
  override fun getState(): MakefileBuildTargetsManagerState {
    return MakefileBuildTargetsManagerState.fromMake(getUserTargets())
  }

  override fun loadState(state: MakefileBuildTargetsManagerState) {
    skipEventsDuringInitialization {
      // Entries for which asMake returns null are dropped.
      state.userTargets
        .mapNotNull { it.asMake(project) }
        .let { setUserTargets(it) }
    }
  }

  // Listener notifications are suppressed while the counter is non-zero.
  private inline fun skipEventsDuringInitialization(body: () -> Unit) {
    initializationLock.incrementAndGet()
    try {
      body()
    } finally {
      initializationLock.decrementAndGet()
    }
  }

  /**
   * True while any suppression scope is open, on any thread.
   */
  private fun isInitializing(): Boolean = initializationLock.get() != 0

  @TestOnly
  internal fun setUserTargetsTest(targets: List<MakefileBuildTarget>) = setUserTargets(targets)

  @TestOnly
  internal fun setAutoTargetsTest(targets: List<MakefileBuildTarget>) = setAutoTargets(targets)
}
