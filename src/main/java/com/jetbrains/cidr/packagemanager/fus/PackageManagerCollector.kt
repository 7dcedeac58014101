/*
 * Declares the usage-statistics event group for package manager features: vcpkg install and remove
 * actions, package install and remove, showing and resolving CMake reload and build error fixes,
 * and forcing system binaries. Each event is registered once on the shared group and exposed
 * through @JvmField, so Java callers reach it as a plain static field.
 */
package com.jetbrains.cidr.packagemanager.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object PackageManagerCollector : CounterUsagesCollector() {
    private val GROUP = EventLogGroup("clion.package.manager", 4)

    @JvmField
    val countOfInstallVCPKG: EventId = GROUP.registerEvent("vcpkg.install")
    @JvmField
    val countOfRemoveVCPKG: EventId = GROUP.registerEvent("vcpkg.remove")

    /**
     * This event has one boolean field, "is_triplet", whose value the caller supplies each time it
     * logs the event.
     */
    @JvmField
    val countOfInstallPackageVCPKG:EventId1<Boolean> =
        GROUP.registerEvent("vcpkg.install.package", EventFields.Boolean("is_triplet"))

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

    /**
     * The statistics framework reads events from this group, so any new event must be registered
     * on GROUP above.
     */
    override fun getGroup(): EventLogGroup {
        return GROUP
    }
}
