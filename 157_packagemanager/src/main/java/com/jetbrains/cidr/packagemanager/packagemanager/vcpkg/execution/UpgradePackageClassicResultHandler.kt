/*
 * Runs after the call engine finishes a classic-mode package upgrade and may then upgrade the
 * baseline for the returned triplet packages.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action.UpgradeBaselineAction
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGTripletPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.service.VCPKGProjectSettings

internal class UpgradePackageClassicResultHandler(private val executor: VcpkgPackageManagerExecutor) :
    (CallEngineStatus<List<VCPKGTripletPackage>>) -> Unit {

    override fun invoke(it: CallEngineStatus<List<VCPKGTripletPackage>>) {
        // The baseline is edited only when automatic vcpkg.json editing is enabled; otherwise the
        // handler does nothing.
        if (VCPKGProjectSettings.getInstance(executor.project).isAutomaticEditVcpkgJson) {
            // A null result makes `!!` throw before the action is created.
            UpgradeBaselineAction(executor, it.result!!).run()
        }
    }
}
