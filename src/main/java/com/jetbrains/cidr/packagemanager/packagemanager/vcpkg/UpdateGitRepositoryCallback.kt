/*
 * Serves as a callback that receives process output and deliberately ignores it.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg

import com.intellij.execution.process.ProcessOutput

private object UpdateGitRepositoryCallback : (ProcessOutput) -> Unit {
    override fun invoke(it: ProcessOutput) {
        //ignore
    }
}
