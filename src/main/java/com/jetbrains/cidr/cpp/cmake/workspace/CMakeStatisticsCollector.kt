/*
 * Declares the CMake usage-statistics event group and the events registered in it: failures at
 * each reload stage, profile counts, the generator used, edits in the cache-variables settings
 * table and the toolchain used. Callers log through the public fields or through logGenerator,
 * which maps a generator spec to an allowed value first. Because this is an object, its properties
 * initialize top to bottom. GROUP must come before every registration, and the generator name
 * lists must come before GENERATOR, which reads them.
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
import com.jetbrains.cidr.cpp.cmake.flavor.CMakeFlavorProvider
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorSpec
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorType
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object CMakeStatisticsCollector : CounterUsagesCollector() {

  /**
   * Every event below is registered on this single group, so it has to be initialized first.
   */
  private val GROUP = EventLogGroup("cmake", 14, "FUS", "Various CMake-related events")

  override fun getGroup(): EventLogGroup = GROUP

  /**
   * An IDE activity rather than a single event, so a reload can be reported as one span with a
   * start and a finish.
   */
  @JvmField
  val RELOAD_ACTIVITY: IdeActivityDefinition = GROUP.registerIdeActivity("reload")

  @JvmField
  val PREPARE_FAILED: EventId = GROUP.registerEvent("prepare.failed", "Indicates error during CMake generation directory preparation")

  @JvmField
  val SYNC_FAILED: EventId = GROUP.registerEvent("sync.failed", "Indicates error during file sync from remote host after CMake command execution")

  @JvmField
  val LOAD_MODEL_FAILED: EventId = GROUP.registerEvent("load.model.failed", "Indicates error during CMake generated files parsing")

  @JvmField
  val ERROR: EventId = GROUP.registerEvent("error", "Indicates generic error during CMake execution")

  /**
   * Reports one integer, the count of profiles that are active when a reload starts.
   */
  @JvmField
  val RELOAD_PROFILES: EventId1<Int> = GROUP.registerEvent("reload.active.profiles",
                                                           EventFields.Int("number"),
                                                           "Number of active profiles at the moment of CMake reload activity")

  /**
   * Carries two counts, for example total 3 and success 2 when one of three profiles fails to
   * load.
   */
  @JvmField
  val PROFILES_LOADED: EventId2<Int, Int> = GROUP.registerEvent("profiles.loaded",
                                                                EventFields.Int("total"),
                                                                EventFields.Int("success"),
                                                                "Number of successfully loaded CMake profiles, total profiles CLion tried to reload")

  private val UNKNOWN_GENERATOR = "Unknown"
  private val NO_GENERATOR = "None"

  /**
   * Allowed values for the generator name field: the name of every known generator type, plus the
   * two fallback labels defined just above.
   */
  private val KNOWN_GENERATORS = CMakeGeneratorType.allKnownGenerators().map { it.name } + listOf(NO_GENERATOR, UNKNOWN_GENERATOR)

  /**
   * The name field accepts only values from KNOWN_GENERATORS, so it must be initialized after that
   * list.
   */
  @JvmField
  val GENERATOR: EventId2<String?, Boolean> = GROUP.registerEvent("generator.used",
                                                                  EventFields.String("name", KNOWN_GENERATORS.toList()),
                                                                  EventFields.Boolean("isDefault"),
                                                                  "Report CMake generator that was used while reloading CMake project")

  /**
   * Maps the generator name to an allowed value before logging. An empty name becomes "None", a
   * name found in KNOWN_GENERATORS is logged as is, and any other name becomes "Unknown".
   */
  @JvmStatic
  fun logGenerator(project: Project?, generatorSpec: CMakeGeneratorSpec, additionalOptions: List<String?>) {
    val generatorName = generatorSpec.generatorType.name
    val generatorValue = if (generatorName.isEmpty()) NO_GENERATOR
    else if (KNOWN_GENERATORS.contains(generatorName)) generatorName
    else UNKNOWN_GENERATOR
    // The default flag is false when the type is NONE or when the extra options already name a
    // generator. In every other case it is true.
    val isDefault = generatorSpec.generatorType != CMakeGeneratorType.NONE && !CMakeGenerator.hasUserSpecifiedGenerator(additionalOptions)
    GENERATOR.log(project, generatorValue, isDefault)
  }

  @JvmField
  val OPTIONS_TABLE_EXPANDED: EventId = GROUP.registerEvent("options.table.expanded",
                                                            "Cache variables group expand event in CMake settings")

  @JvmField
  val OPTIONS_TABLE_VALUE_EDITED: EventId = GROUP.registerEvent("options.table.value.edited",
                                                                "Edit variable event from cache variables table in CMake settings")

  /**
   * Allowed flavor values are the unique IDs of the flavors returned when this object initializes,
   * and the toolset field takes any CPPToolSet.Kind constant.
   */
  @JvmField
  val RELOAD_FLAVOR_TOOLCHAIN: EventId2<String?, CPPToolSet.Kind?> =
      GROUP.registerEvent("reload.toolchain",
                          EventFields.String("flavor_type", CMakeFlavorProvider.getFlavors().map { it.uniqueId }),
                          EventFields.Enum("toolset", CPPToolSet.Kind::class.java),
                          "Report toolchain that was used while reloading CMake project")

}
