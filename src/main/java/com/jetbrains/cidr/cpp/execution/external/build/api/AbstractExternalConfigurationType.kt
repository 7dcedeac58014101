package com.jetbrains.cidr.cpp.execution.external.build.api

import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration

/**
 * Base of the external configuration types; [name] is the stored form.
 */
abstract class AbstractExternalConfigurationType(override val name: String) : CLionExternalConfiguration.Type {
  override fun toString(): String = name
}
