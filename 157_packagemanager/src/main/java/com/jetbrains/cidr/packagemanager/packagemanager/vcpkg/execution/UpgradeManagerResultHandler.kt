/*
 * Runs after the call engine finishes a manager upgrade and, depending on a project setting,
 * follows up with a baseline upgrade for the triplet packages the call returned.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action.UpgradeBaselineAction
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGTripletPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.service.VCPKGProjectSettings

internal class UpgradeManagerResultHandler(private val executor: VcpkgPackageManagerExecutor) :
    (CallEngineStatus<List<VCPKGTripletPackage>>) -> Unit {

    override fun invoke(it: CallEngineStatus<List<VCPKGTripletPackage>>) {
        // The setting is read on each call, so changing it takes effect for the next completed
        // upgrade.
        if (VCPKGProjectSettings.getInstance(executor.project).isAutomaticEditVcpkgJson) {
            // The result must be non-null here, because `!!` throws otherwise.
            UpgradeBaselineAction(executor, it.result!!).run()
        }
    }
}
