/*
 * Maps an execution id to the next one by adding one.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg

private object NextExecutionIdFunction : (Long) -> Long {
    override fun invoke(it: Long): Long = it + 1
}
