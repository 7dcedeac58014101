package com.jetbrains.cidr.external.system.model

import com.intellij.openapi.externalSystem.model.Key
import java.io.Serializable

/**
 * The C/C++ part of an external module: its resolve configurations. It hangs under the module node
 * of the external project data, with [OC_MODULE_KEY].
 */
interface ExternalModule : Serializable {
  val resolveConfigurations: Collection<ExternalResolveConfiguration>

  companion object {
    @JvmField
    val OC_MODULE_KEY: Key<ExternalModule> = Key.create(ExternalModule::class.java, 1000)
  }
}
