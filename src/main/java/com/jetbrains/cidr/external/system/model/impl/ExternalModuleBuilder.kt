package com.jetbrains.cidr.external.system.model.impl

import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration

/**
 * Collects the resolve configurations of a module; invoking it builds the module, with the
 * configurations in the order they were added. A configuration replaces the earlier one of its id (of
 * a file compiled by several commands the later command wins), as a workspace takes one of an id.
 */
class ExternalModuleBuilder {
  private val resolveConfigurations = LinkedHashMap<String, ExternalResolveConfiguration>()

  fun withResolveConfiguration(configuration: ExternalResolveConfiguration): ExternalModuleBuilder = apply {
    resolveConfigurations[configuration.id] = configuration
  }

  fun withResolveConfigurations(configurations: Collection<ExternalResolveConfiguration>): ExternalModuleBuilder = apply {
    configurations.forEach(::withResolveConfiguration)
  }

  operator fun invoke(): ExternalModule = ExternalModuleImpl(LinkedHashSet(resolveConfigurations.values))
}
