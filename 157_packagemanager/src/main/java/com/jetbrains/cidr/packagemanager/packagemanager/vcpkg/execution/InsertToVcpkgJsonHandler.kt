/*
 * Adds the chosen dependency packages to the project's vcpkg manifest once a call finishes, but
 * only when the project's vcpkg settings allow automatic editing. The String half of the result
 * pair goes to the insert action, and the triplet list is not used.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action.InsertToVcpkgJsonAction
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGTripletPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.service.VCPKGProjectSettings

private class InsertToVcpkgJsonHandler(private val executor: VcpkgPackageManagerExecutor,
                                       private val pkgs: List<DisplayableDependencyPackage>)
    : (CallEngineStatus<Pair<List<VCPKGTripletPackage>, String>>) -> Unit {

    override fun invoke(status: CallEngineStatus<Pair<List<VCPKGTripletPackage>, String>>) {
        if (VCPKGProjectSettings.getInstance(executor.project).isAutomaticEditVcpkgJson) {
            // Precondition: status.result must be set, because the !! here throws on a status
            // without a result.
            InsertToVcpkgJsonAction(executor, pkgs, status.result!!.second).run()
        }
    }
}
