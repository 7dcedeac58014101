/*
 * Gathers project-level usage statistics for CMake profiles. It reports the total and enabled
 * profile counts and the auto-reload flag. It then reduces each profile to a ProfileMetricData
 * record of flags and categories and groups profiles whose records are equal. It sends one
 * "profile" event per distinct record, carrying that group's share of all profiles. The event
 * fields live in the companion object, and getMetrics fills every field of PROFILE from the
 * matching record property.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.cmake.model.CMakeModel
import com.jetbrains.cidr.cpp.cmake.presets.Preset
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains

class CMakeSettingsUsageCollector : ProjectUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  /**
   * Builds all events from the current CMakeSettings state. Two summary events come first, then
   * one event for each group of equal profile records.
   */
  override fun getMetrics(project: Project): Set<MetricEvent> {
    val settings = CMakeSettings.getInstance(project)
    val profiles = settings.profiles
    // Used later as the divisor for the similarity percentage. When there are no profiles, the
    // grouping below is empty, so no division ever happens.
    val profilesCount = profiles.size

    val metrics = hashSetOf(
      PROFILES_NUMBER.metric(profilesCount, profiles.count { it.enabled }),
      AUTO_RELOAD.metric(settings.isAutoReloadEnabled)
    )
    // to measure similarity
    val profileMetrics = profiles.map {
      // The option string is parsed once here, and the list feeds the generator, "-D" definition
      // and preset checks.
      val options = CMakeSettings.getOptionsList(it.generationOptions)
      // Equality of this data class decides grouping, so two profiles land in one group only when
      // all fifteen values match. If the toolchain lookup returns null, or the toolchain has no
      // kind, "unknown" is used, which is one of the allowed values of toolchainKind.
      ProfileMetricData(
        it.buildType,
        it.toolchainName == null,
        it.toolchainName.let { name -> CPPToolchains.getInstance().getToolchainByNameOrDefault(name)?.toolSetKind?.displayName }
        ?: "unknown",
        it.generationOptions.isNullOrBlank(),
        CMakeGenerator.hasUserSpecifiedGenerator(options),
        options.any { option -> option.startsWith("-D") },
        options.any { option -> option.startsWith(Preset.presetOption) },
        it.noGenerator,
        it.additionalEnvironment.isNotEmpty(),
        it.passSystemEnvironment,
        it.generationDir != null,
        it.buildOptions != null,
        it.enabled,
        it.fromPreset,
        it.storageLocation == CMakeSettings.State.Location.SHARED
      )
    }.groupBy { it }

    // Each key is a distinct record and each value holds the profiles that share it. The
    // percentage uses integer division. For example, with 3 profiles where 2 are identical, the
    // groups report 2*100/3 = 66 and 1*100/3 = 33.
    profileMetrics.forEach {
      metrics += PROFILE.metric(
        EventPair(buildType, it.key.buildType),
        EventPair(isDefaultToolchain, it.key.isDefaultToolchain),
        EventPair(toolchainKind, it.key.toolchainKind),
        EventPair(emptyGenerationOptions, it.key.emptyGenerationOptions),
        EventPair(hasCustomGeneratorOption, it.key.hasCustomGeneratorOption),
        EventPair(hasCustomDefinitionOption, it.key.hasCustomDefinitionOption),
        EventPair(hasPresetOption, it.key.hasPresetOption),
        EventPair(noGenerator, it.key.noGenerator),
        EventPair(hasAdditionalEnvironment, it.key.hasAdditionalEnvironment),
        EventPair(passSystemEnvironment, it.key.passSystemEnvironment),
        EventPair(hasCustomGenerationDir, it.key.hasCustomGenerationDir),
        EventPair(hasCustomBuildOptions, it.key.hasCustomBuildOptions),
        EventPair(isEnabled, it.key.isEnabled),
        EventPair(fromPreset, it.key.fromPreset),
        EventPair(isShared, it.key.isShared),
        EventPair(similarProfiles, it.value.size * 100 / profilesCount))
    }

    return metrics
  }

  companion object {
    /**
     * Every event below is registered on this group, whose id is "cmake.settings" and whose
     * version is 2.
     */
    private val GROUP = EventLogGroup("cmake.settings", 2)

    @JvmField
    val PROFILES_NUMBER = GROUP.registerEvent("number",
                                              EventFields.RoundedInt("total"),
                                              EventFields.RoundedInt("enabled"))
    @JvmField
    val AUTO_RELOAD = GROUP.registerEvent("autoReload",
                                          EventFields.Boolean("enabled"))

    /**
     * Allowed values are limited to CMakeModel.DEFAULT_BUILD_TYPES.
     */
    private val buildType = EventFields.String("buildType", CMakeModel.DEFAULT_BUILD_TYPES)
    private val isDefaultToolchain = EventFields.Boolean("isDefaultToolchain")
    /**
     * The allowed values are "unknown" plus the display name of each toolchain kind, matching the
     * fallback used in getMetrics.
     */
    private val toolchainKind =
      EventFields.String("toolchainKind", listOf("unknown") + CPPToolSet.Kind.values().map { it.displayName })
    private val emptyGenerationOptions = EventFields.Boolean("emptyGenerationOptions")
    private val hasCustomGeneratorOption = EventFields.Boolean("hasCustomGeneratorOption")
    private val hasCustomDefinitionOption = EventFields.Boolean("hasCustomDefinitionOption")
    private val hasPresetOption = EventFields.Boolean("hasPresetOption")
    private val noGenerator = EventFields.Boolean("noGenerator")
    private val hasAdditionalEnvironment = EventFields.Boolean("hasAdditionalEnvironment")
    private val passSystemEnvironment = EventFields.Boolean("passSystemEnvironment")
    private val hasCustomGenerationDir = EventFields.Boolean("hasCustomGenerationDir")
    private val hasCustomBuildOptions = EventFields.Boolean("hasCustomBuildOptions")
    private val isEnabled = EventFields.Boolean("isEnabled")
    private val fromPreset = EventFields.Boolean("fromPreset")
    private val isShared = EventFields.Boolean("isShared")
    /**
     * A plain Int rather than a rounded one, because it already holds a percentage from 0 to 100.
     * It reaches 0 only when a group's share falls below one percent.
     */
    private val similarProfiles = EventFields.Int("similarProfilesPercent")

    /**
     * getMetrics passes all sixteen fields for each group. The last one, similarProfiles, is
     * computed per group and is not a record property.
     */
    @JvmField
    val PROFILE = GROUP.registerVarargEvent("profile",
                                            buildType,
                                            isDefaultToolchain,
                                            toolchainKind,
                                            emptyGenerationOptions,
                                            hasCustomGeneratorOption,
                                            hasCustomDefinitionOption,
                                            hasPresetOption,
                                            noGenerator,
                                            hasAdditionalEnvironment,
                                            passSystemEnvironment,
                                            hasCustomGenerationDir,
                                            hasCustomBuildOptions,
                                            isEnabled,
                                            fromPreset,
                                            isShared,
                                            similarProfiles)

    /**
     * Serves only as the groupBy key. Its properties match the PROFILE fields one for one, except
     * similarProfiles.
     */
    private data class ProfileMetricData(
      val buildType: String,
      val isDefaultToolchain: Boolean,
      val toolchainKind: String,
      val emptyGenerationOptions: Boolean,
      val hasCustomGeneratorOption: Boolean,
      val hasCustomDefinitionOption: Boolean,
      val hasPresetOption: Boolean,
      val noGenerator: Boolean,
      val hasAdditionalEnvironment: Boolean,
      val passSystemEnvironment: Boolean,
      val hasCustomGenerationDir: Boolean,
      val hasCustomBuildOptions: Boolean,
      val isEnabled: Boolean,
      val fromPreset: Boolean,
      val isShared: Boolean
    )
  }
}
