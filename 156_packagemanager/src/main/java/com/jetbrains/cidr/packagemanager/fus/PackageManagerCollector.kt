/*
 * Registers usage-statistics counter events in one event log group, which the platform reads
 * through getGroup. The events cover vcpkg installs and removals, package installs and removals,
 * CMake-reload and build error fixes being shown or resolved, and forced use of system binaries.
 * Callers log an event through its public field.
 */
package com.jetbrains.cidr.packagemanager.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

import kotlin.jvm.JvmField

object PackageManagerCollector : CounterUsagesCollector() {
  /**
   * The second argument is the group's schema version, so a change to the registered events
   * usually goes with raising it.
   */
  private val GROUP = EventLogGroup("clion.package.manager", 4)

  /**
   * JvmField makes each event a static field, so Java callers can use it directly.
   */
  @JvmField
  val countOfInstallVCPKG: EventId = GROUP.registerEvent("vcpkg.install")

  @JvmField
  val countOfRemoveVCPKG: EventId = GROUP.registerEvent("vcpkg.remove")

  /**
   * This event carries one Boolean field, so each log call must pass the is_triplet value.
   */
  @JvmField
  val countOfInstallPackageVCPKG: EventId1<Boolean> = GROUP.registerEvent("vcpkg.install.package", EventFields.Boolean("is_triplet"))

  @JvmField
  val countOfRemovePackageVCPKG: EventId = GROUP.registerEvent("vcpkg.remove.package")

  @JvmField
  val countReloadCmakeErrorsResolve: EventId = GROUP.registerEvent("clion.cmake.error.fix.resolve")

  @JvmField
  val countReloadCmakeErrorsShow: EventId = GROUP.registerEvent("clion.cmake.error.fix.show")

  @JvmField
  val countBuildProjectErrorResolve: EventId = GROUP.registerEvent("clion.build.error.fix.resolve")

  @JvmField
  val countBuildProjectErrorShow: EventId = GROUP.registerEvent("clion.build.error.fix.show")

  @JvmField
  val countForceUsingSystemBinaries: EventId = GROUP.registerEvent("clion.force.using.system.binaries")

  override fun getGroup(): EventLogGroup {
    return GROUP
  }
}
