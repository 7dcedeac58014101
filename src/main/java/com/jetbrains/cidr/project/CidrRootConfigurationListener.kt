package com.jetbrains.cidr.project

import com.intellij.util.messages.Topic
import java.io.File

/**
 * Told when the roots the user marked by hand (sources, libraries, excludes) change.
 */
interface CidrRootConfigurationListener {
  fun configurationChanged()

  /** The files were marked as roots of the type. */
  fun rootsAdded(files: List<@JvmSuppressWildcards File>, rootType: CidrRootConfiguration.RootType) {}

  /** The files are no longer roots (of the type, when known). */
  fun rootsRemoved(files: List<@JvmSuppressWildcards File>, rootType: CidrRootConfiguration.RootType?) {}

  companion object {
    @JvmField
    val TOPIC: Topic<CidrRootConfigurationListener> =
      Topic.create("CidrRootConfigurationListener", CidrRootConfigurationListener::class.java)
  }
}
