package com.jetbrains.cidr.cpp.execution.external.build.runners

import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration

/**
 * A build or clean step runs only when the configuration has one and it is enabled.
 */
internal fun isConfigurationEnabled(configuration: CLionExternalConfiguration?): Boolean = configuration?.isEnabled == true
