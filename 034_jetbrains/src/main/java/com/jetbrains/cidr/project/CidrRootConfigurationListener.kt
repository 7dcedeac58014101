package com.jetbrains.cidr.project

import com.intellij.util.messages.Topic

/**
 * Told when the roots the user marked by hand (sources, libraries, excludes) change.
 */
interface CidrRootConfigurationListener {
  fun configurationChanged()

  companion object {
    @JvmField
    val TOPIC: Topic<CidrRootConfigurationListener> =
      Topic.create("CidrRootConfigurationListener", CidrRootConfigurationListener::class.java)
  }
}
