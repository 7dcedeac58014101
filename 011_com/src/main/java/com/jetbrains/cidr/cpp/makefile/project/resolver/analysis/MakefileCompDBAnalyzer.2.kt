package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis

import com.jetbrains.cidr.cpp.compdb.settings.CompDBExecutionSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings

/**
 * Copies each Makefile execution setting onto a new CompDB settings object built for the same
 * toolchain name. The cast is needed because the builder chain returns a more general type.
 */
private fun CompDBExecutionSettings.Companion.from(makefileSettings: MakefileExecutionSettings): CompDBExecutionSettings
    = (CompDBExecutionSettings(makefileSettings.toolchainName)
        .withArguments(makefileSettings.arguments)
        .withEnvironmentVariables(makefileSettings.env)
        .withVmOptions(makefileSettings.jvmArguments)
        .passParentEnvs(makefileSettings.isPassParentEnvs) as CompDBExecutionSettings)
        .apply {
            // Verbose processing and the remote process idle TTL are set after the builder chain.
            isVerboseProcessing = makefileSettings.isVerboseProcessing
            remoteProcessIdleTtlInMs = makefileSettings.remoteProcessIdleTtlInMs
        }
