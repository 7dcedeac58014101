/*
 * Builds the localized failure message for a manifest update from the finished call's status.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus

internal object UpdatePackagesManifestFailedMessage : (CallEngineStatus<Unit>) -> String {

    override fun invoke(it: CallEngineStatus<Unit>): String {
        // The status must carry a problem, or `!!` throws, and only its short error text goes into
        // the message.
        return PackageManagerBundle.message("vcpkg.toolwindow.task.update.manifest.failed", it.problem!!.shortError)
    }
}
