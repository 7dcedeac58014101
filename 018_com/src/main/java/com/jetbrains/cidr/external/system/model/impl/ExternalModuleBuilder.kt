package com.jetbrains.cidr.external.system.model.impl

import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration

/**
 * Collects the resolve configurations of a module; invoking it builds the module, with the
 * configurations in the order they were added.
 */
class ExternalModuleBuilder {
  private val resolveConfigurations = LinkedHashSet<ExternalResolveConfiguration>()

  fun withResolveConfiguration(configuration: ExternalResolveConfiguration): ExternalModuleBuilder = apply {
    resolveConfigurations.add(configuration)
  }

  fun withResolveConfigurations(configurations: Collection<ExternalResolveConfiguration>): ExternalModuleBuilder = apply {
    resolveConfigurations.addAll(configurations)
  }

  operator fun invoke(): ExternalModule = ExternalModuleImpl(LinkedHashSet(resolveConfigurations))
}
