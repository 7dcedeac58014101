/*
 * Decides which CMake flavor a project uses and keeps its id in the workspace file. It first looks
 * up the saved id among the registered providers' flavors. If that finds nothing, the first
 * applicable provider decides and its id is saved. initService resolves from a coroutine;
 * otherwise the first read of flavor resolves by blocking.
 */
package com.jetbrains.cidr.cpp.cmake.flavor

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Version
import com.jetbrains.cidr.CidrProjectApplicationVersion

@State(
  name = "CMakeProjectFlavorService",
  storages = [Storage(StoragePathMacros.WORKSPACE_FILE)]
)
@Service(Service.Level.PROJECT)
internal class CMakeProjectFlavorService(private val project: Project)
  : SimplePersistentStateComponent<CMakeProjectFlavorService.State>(State()) {
  /**
   * Null until it is resolved or set. It is volatile so a value written by initService or by the
   * setter is seen on other threads.
   */
  @Volatile
  private var cmakeFlavor: CMakeFlavor? = null

  override fun noStateLoaded() {
    super.noStateLoaded()
    if (project.isDefault) {
      cmakeFlavor = CMakePlainProjectFlavor.INSTANCE
      return
    }
    // Projects created before the release version always use the plain flavor
    val isProjectCreatedAfterRelease = CidrProjectApplicationVersion.getInstance(project).isProjectCreatedAfterVersion(WEST_PLUGIN_RELEASE_VERSION)
    // Only the id is written here, and the instance is resolved through findFlavor on the first
    // read. Newer projects keep a null id and are left to provider detection.
    if (!isProjectCreatedAfterRelease) {
      CMakeFlavorTypeCollector.logFlavorDetected(project, CMakePlainProjectFlavor.INSTANCE)
      state.flavorId = CMakePlainProjectFlavor.INSTANCE.uniqueId
    }
  }

  var flavor: CMakeFlavor
    /**
     * Synchronized so that concurrent first reads resolve the flavor only once.
     */
    @Synchronized get() = cmakeFlavor ?: run {
      initServiceBlocking()
      cmakeFlavor ?: error("Flavor must be present")
    }
    set(flavor) {
      cmakeFlavor = flavor
      state.flavorId = flavor.uniqueId
      CMakeFlavorTypeCollector.logFlavorChanged(project, flavor)
    }

  suspend fun initService() {
    val flavor: CMakeFlavor = getFlavorFromState() ?: getFlavorFromProviders()
    this.cmakeFlavor = flavor
  }

  private fun initServiceBlocking() {
    // Blocks the calling thread on the suspend provider lookup, but only when the saved id does
    // not resolve.
    val flavor: CMakeFlavor = getFlavorFromState() ?: runBlockingCancellable { getFlavorFromProviders() }
    this.cmakeFlavor = flavor
  }

  private fun getFlavorFromState(): CMakeFlavor? {
    return state.flavorId?.let { findFlavor(it) }
  }

  private suspend fun getFlavorFromProviders(): CMakeFlavor {
    // The order of the extension list decides ties: the first applicable provider wins.
    val provider = CMakeFlavorProvider.EP_NAME.extensionList.firstOrNull {
      it.isApplicable(project)
    }
    val flavor = provider?.flavor
    if (flavor != null) {
      // Saving the id makes later loads resolve from state instead of asking the providers again.
      state.flavorId = flavor.uniqueId
      CMakeFlavorTypeCollector.logFlavorDetected(project, flavor)
      return flavor
    } else {
      error("At least one flavor provider should be applicable")
    }
  }

  internal class State : BaseState() {
    var flavorId: String? by string(null)
  }

  companion object {
    private val WEST_PLUGIN_RELEASE_VERSION = Version(2024, 2, -1)

    private val LOG = logger<CMakeProjectFlavorService>()

    private fun findFlavor(flavorId: String): CMakeFlavor? {
      // Matches the id against the uniqueId of each provider's flavor. An unknown id logs a
      // warning and returns null, which sends the caller to provider detection.
      val flavor = CMakeFlavorProvider.EP_NAME.extensionList.firstOrNull { provider: CMakeFlavorProvider ->
        provider.flavor.uniqueId == flavorId
      }?.flavor

      if (flavor == null) {
        LOG.warn("Unknown flavor id $flavorId")
      }
      return flavor
    }

    @JvmStatic
    fun getInstance(project: Project): CMakeProjectFlavorService {
      return project.service<CMakeProjectFlavorService>()
    }

    suspend fun getInstanceAsync(project: Project): CMakeProjectFlavorService = project.serviceAsync<CMakeProjectFlavorService>()
  }
}
