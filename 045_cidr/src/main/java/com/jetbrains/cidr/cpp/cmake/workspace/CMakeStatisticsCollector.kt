/*
 * Records CMake usage events in the IDE statistics log under the "cmake" group: a reload activity,
 * failure and error events, profile counts and the generator in use. Callers log through the
 * companion's fields and logGenerator, which Java sees as static members, while getGroup hands the
 * shared group to the framework. Companion properties initialize in declaration order, so
 * KNOWN_GENERATORS exists before GENERATOR registers it as the allowed values of the name field.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.internal.statistic.IdeActivityDefinition
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorSpec
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorType
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class CMakeStatisticsCollector: CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  companion object {
    private val GROUP = EventLogGroup("cmake", 9)

    @JvmField
    val RELOAD_ACTIVITY: IdeActivityDefinition = GROUP.registerIdeActivity("reload")

    @JvmField
    val PREPARE_FAILED: EventId = GROUP.registerEvent("prepare.failed")

    @JvmField
    val SYNC_FAILED: EventId = GROUP.registerEvent("sync.failed")

    @JvmField
    val LOAD_MODEL_FAILED: EventId = GROUP.registerEvent("load.model.failed")

    @JvmField
    val ERROR: EventId = GROUP.registerEvent("error")

    @JvmField
    val RELOAD_PROFILES: EventId1<Int> = GROUP.registerEvent("reload.active.profiles", EventFields.Int("number"))

    @JvmField
    val PROFILES_LOADED: EventId2<Int, Int> = GROUP.registerEvent("profiles.loaded", EventFields.Int("total"), EventFields.Int("success"))

    private const val UNKNOWN_GENERATOR = "Unknown"
    private const val NO_GENERATOR = "None"

    /**
     * Allowed values for the generator name field: the name of every known generator type plus the
     * two fallback labels, so logGenerator can map any name into this list.
     */
    private val KNOWN_GENERATORS = (CMakeGeneratorType.allKnownGenerators().map { it.name } + listOf(NO_GENERATOR, UNKNOWN_GENERATOR))

    @JvmField
    val GENERATOR: EventId2<String?, Boolean> = GROUP.registerEvent("generator.used", EventFields.String("name", KNOWN_GENERATORS), EventFields.Boolean("isDefault"))

    @JvmStatic
    fun logGenerator(project: Project?, generatorSpec: CMakeGeneratorSpec, additionalOptions: List<String>) {
      val generatorName = generatorSpec.generatorType.name
      // Maps the name into KNOWN_GENERATORS: an empty name gives "None", a listed name is kept,
      // and any other name, such as a custom one, is logged as "Unknown".
      val generatorValue = when {
        generatorName.isEmpty() -> NO_GENERATOR
        generatorName in KNOWN_GENERATORS -> generatorName
        else -> UNKNOWN_GENERATOR
      }

      // Counts as default only when the generator type is not NONE and hasUserSpecifiedGenerator
      // finds nothing in the additional options.
      val isDefault = generatorSpec.generatorType != CMakeGeneratorType.NONE && !CMakeGenerator.hasUserSpecifiedGenerator(additionalOptions)
      GENERATOR.log(project, generatorValue, isDefault)
    }
  }
}
