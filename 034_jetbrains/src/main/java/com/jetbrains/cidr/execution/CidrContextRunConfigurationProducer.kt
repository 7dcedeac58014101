/*
 * Chooses build targets that can handle a source file and fills a run configuration with one of
 * them and a build configuration. getTargetsForFile narrows the workspace's resolve configurations
 * to those the provider extensions report for the file, then turns them into targets through the
 * binder. findBuiltTargetAndConfiguration picks one candidate in this order: one similar to the
 * selected run configuration, then one similar to the configuration's own, then the first.
 * setupTarget runs that choice and writes the result back.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.RunManager
import com.intellij.execution.actions.RunConfigurationProducer
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.workspace.OCWorkspace

abstract class CidrContextRunConfigurationProducer<BC : CidrBuildConfiguration, TARGET : CidrBuildTarget<BC>, CONFIGURATION : CidrRunConfiguration<BC, TARGET>>
    (protected val myBinder: CidrTargetRunConfigurationBinder<BC, TARGET, in CONFIGURATION>) :
        RunConfigurationProducer<CONFIGURATION>(true) {

    /**
     * A null file gives an empty list. A resolve configuration survives only if both the workspace
     * and every provider list it for this file. Configurations the binder cannot map to a target
     * are dropped before the condition runs.
     */
    protected fun getTargetsForFile(containingFile: PsiFile?, condition: (TARGET) -> Boolean): List<TARGET> {
        if (containingFile == null) {
            return emptyList()
        }

        val workspace = OCWorkspace.getInstance(containingFile.project)

        val resolveConfigurations = workspace.configurations.toMutableList()

        val resolveConfigsProviders = CidrResolveConfigurationProvider.EP_NAME.extensionList
        // When assertions are disabled, the loop below still intersects the list with every
        // provider's set.
        assert(resolveConfigsProviders.size == 1)

        for (provider in resolveConfigsProviders) {
            resolveConfigurations.retainAll(provider.getAllResolveConfigurationsForFile(containingFile, null))
        }

        return resolveConfigurations.asSequence()
            .mapNotNull { myBinder.getTargetFromResolveConfiguration(it) }
            .filter { condition(it) }
            .toList()
    }

    fun getExecutableTargetsForFile(containingFile: PsiFile?): List<TARGET> = getTargetsForFile(containingFile) { it.isExecutable }

    fun setupTarget(newConfigurationWithTemplateDefaults: CONFIGURATION, targetsWithContext: List<TARGET>) {
        findBuiltTargetAndConfiguration(newConfigurationWithTemplateDefaults, targetsWithContext, true)
    }

    /**
     * Returns null only when targetsWithContext is empty; any other call yields a target, plus a
     * build configuration name that may be null.
     */
    protected fun findBuiltTargetAndConfiguration(
        configuration: CONFIGURATION,
        targetsWithContext: List<TARGET>,
        adjustConfigurationFromContext: Boolean
    ): BuildTargetAndConfigurationData? {
        if (targetsWithContext.isEmpty()) {
            return null
        }

        var buildTarget: TARGET? = null
        val helper = configuration.helper

        var suitableTargetAndConf: BuildTargetAndConfigurationData? = null

        val runManager = RunManager.getInstance(configuration.project)

        // The selected run configuration wins when the binder supports its type, and its target
        // and build configuration are matched against the candidates.
        val selectedSettings = runManager.selectedConfiguration
        if (selectedSettings != null) {
            val selectedConfiguration = selectedSettings.configuration
            if (myBinder.isSupportedRunConfiguration(selectedConfiguration)) {
                @Suppress("UNCHECKED_CAST")
                val selectedTarget = (myBinder as CidrTargetRunConfigurationBinder<BC, TARGET, CidrRunConfiguration<BC, TARGET>>)
                    .getTargetAndConfiguration(selectedConfiguration as CidrRunConfiguration<BC, TARGET>)
                suitableTargetAndConf = helper.findSimilarValidInTargets(selectedTarget.first, selectedTarget.second, targetsWithContext)
            }
        }

        // Falls back to matching the configuration's own target and build configuration.
        if (suitableTargetAndConf == null) {

            val currentTarget = myBinder.getTargetAndConfiguration(configuration)

            suitableTargetAndConf = helper.findSimilarValidInTargets(currentTarget.first, currentTarget.second, targetsWithContext)
        }

        // A match counts only if helper.findTarget locates it among the candidates. With
        // candidates [A, B] and no located match, A is used with its default build configuration.
        if (suitableTargetAndConf?.target != null) {
            buildTarget = helper.findTarget(suitableTargetAndConf.target!!, targetsWithContext)
        }

        if (buildTarget == null) {
            suitableTargetAndConf = null
            buildTarget = targetsWithContext[0]
        }

        checkNotNull(buildTarget)
        val targetData = BuildTargetData(buildTarget)
        var targetAndConfigurationData = suitableTargetAndConf
        if (targetAndConfigurationData == null) {
            val buildConfig = helper.getDefaultConfiguration(buildTarget)
            targetAndConfigurationData = BuildTargetAndConfigurationData(targetData, buildConfig?.name)
            suitableTargetAndConf = targetAndConfigurationData
        }

        // Only on request is the configuration changed: its executable data, if it holds any,
        // points at the chosen target, and its target-and-configuration data is replaced.
        if (adjustConfigurationFromContext) {
            if (configuration is CidrExecutableDataHolder) {
                configuration.executableData = ExecutableData(targetData)
            }

            configuration.targetAndConfigurationData = targetAndConfigurationData
        }

        return suitableTargetAndConf
    }
}
