package com.jetbrains.cidr.packagemanager.calling

/**
 * Why a vcpkg, git or bootstrap call failed: a short text for a notification and, when the tool
 * printed one, its full output.
 */
data class VcpkgExecutionFail(val shortError: String, val fullOutput: String?)
