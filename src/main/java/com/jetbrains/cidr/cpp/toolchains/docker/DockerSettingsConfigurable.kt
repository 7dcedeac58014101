package com.jetbrains.cidr.cpp.toolchains.docker

import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.toolchains.SettingsHandler
import java.util.function.Supplier

/**
 * The Docker part of a toolchain's settings page: the image, container settings and server the
 * toolchain runs in.
 */
interface DockerSettingsConfigurable {
  /** Called whenever the user changes something in the Docker settings. */
  var stateChangeListener: Runnable?

  /** The Docker settings as the user has chosen them on the page. */
  val selectedSettings: SettingsHandler

  /** The architecture of the selected image, read when asked (null when unknown, as it is unless the page reads it). */
  val imageArchSupplier: Supplier<String?>?
    get() = null

  /** Whether the Docker server is reached over SSH rather than run locally (never, unless the page offers SSH servers). */
  val isSshServerSelected: Boolean
    get() = false

  fun isModified(settings: SettingsHandler?): Boolean

  fun reset(settings: SettingsHandler?)

  /** Gives the toolchain the chosen settings. */
  fun apply(toolchain: CPPToolchains.Toolchain, toolchainName: String, save: Boolean) {
    toolchain.setDockerSettingsHandler(selectedSettings)
  }
}
