package com.jetbrains.cidr.external.system.model.impl

import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration

/**
 * The C/C++ part of an external module as an importer builds it; its configurations can be added
 * to afterwards.
 */
data class ExternalModuleImpl(
  override val resolveConfigurations: MutableCollection<ExternalResolveConfiguration>
) : ExternalModule
