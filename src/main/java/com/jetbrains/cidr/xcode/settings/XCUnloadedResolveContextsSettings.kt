package com.jetbrains.cidr.xcode.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform

/**
 * Which resolve contexts (SDK kinds and architectures) of an Xcode project are loaded; the others
 * are left unloaded to save memory. An override set for tests or batch runs takes precedence over
 * the project's own settings until its disposable is disposed.
 */
@State(name = "XCUnloadedResolveContextsSettings", storages = [Storage("workspace.xml")])
class XCUnloadedResolveContextsSettings : PersistentStateComponent<XCUnloadedResolveContextsSettings.Holder> {
  private var myState = Holder()

  /**
   * SDK kinds whose resolve contexts are loaded.
   */
  enum class Sdk(private val displayName: String) {
    SIMULATOR_DEVICE("Simulator and device"),
    SIMULATOR("Simulator"),
    DEVICE("Device");

    fun shouldLoad(platformType: ApplePlatform.Type): Boolean = when (this) {
      SIMULATOR_DEVICE -> true
      SIMULATOR -> !platformType.isDevice
      DEVICE -> !platformType.isSimulator
    }

    /**
     * The kind that is left out by this one, null when nothing is left out.
     */
    fun inverse(): Sdk? = when (this) {
      SIMULATOR_DEVICE -> null
      SIMULATOR -> DEVICE
      DEVICE -> SIMULATOR
    }

    override fun toString(): String = displayName
  }

  /**
   * An architecture restriction: the architectures of a context that are loaded. The default one
   * loads a single architecture, the host's when the context supports it, else the first.
   */
  class Arch private constructor(private val displayName: String, private val archSet: () -> Set<ArchitectureValue>?) {
    fun getArchsToLoad(archs: List<ArchitectureValue>): Collection<ArchitectureValue> {
      val set = archSet() ?: return listOfNotNull(if (ArchitectureValue.HOST_ARCH in archs) ArchitectureValue.HOST_ARCH else archs.firstOrNull())
      return archs.filter { it in set }
    }

    override fun toString(): String = displayName

    companion object {
      @JvmField
      val DEFAULT = Arch("Host or first architecture", ArchSetOfDefault)

      @JvmField
      val ARM = Arch("arm64", { setOf(ArchitectureValue.arm64, ArchitectureValue.arm64e) })

      @JvmField
      val INTEL = Arch("x86_64", { setOf(ArchitectureValue.x86_64, ArchitectureValue.x86_64h) })

      @JvmStatic
      fun getValues(): List<Arch> = listOf(DEFAULT, ARM, INTEL)
    }
  }

  data class Holder(@JvmField var loadedSdks: Sdk = Sdk.SIMULATOR_DEVICE,
                    @JvmField var restrictArchs: Boolean = false,
                    @JvmField var loadedArchs: Arch = Arch.DEFAULT)

  /**
   * A copy of the settings in force (the override when one is set).
   */
  override fun getState(): Holder = (overrideSettings ?: myState).copy()

  override fun loadState(state: Holder) {
    myState = state.copy()
  }

  fun updateState(state: Holder) {
    loadState(state)
  }

  companion object {
    @JvmStatic
    var overrideSettings: Holder? = null

    @JvmStatic
    fun getInstance(project: Project): XCUnloadedResolveContextsSettings = project.getService(XCUnloadedResolveContextsSettings::class.java)

    /**
     * Puts the settings in force for every project until the disposable is disposed.
     */
    @JvmStatic
    fun overrideSettings(settings: Holder, disposable: Disposable) {
      overrideSettings = settings
      Disposer.register(disposable, Disposable { overrideSettings = null })
    }
  }
}
