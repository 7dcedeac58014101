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

  /** The architecture of the selected image, read when asked (null when unknown). */
  val imageArchSupplier: Supplier<String?>?

  /** Whether the Docker server is reached over SSH rather than run locally. */
  val isSshServerSelected: Boolean

  fun isModified(settings: SettingsHandler?): Boolean

  fun reset(settings: SettingsHandler?)

  fun apply(toolchain: CPPToolchains.Toolchain, toolchainName: String, save: Boolean)
}
