package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGDescriptionPackage

// Query results need no further handling here.
private object QueryResultHandler : (List<VCPKGDescriptionPackage>) -> Unit {
    /**
     * Accepts any list, including an empty one, and does nothing with it.
     */
    override fun invoke(it: List<VCPKGDescriptionPackage>) {}
}
