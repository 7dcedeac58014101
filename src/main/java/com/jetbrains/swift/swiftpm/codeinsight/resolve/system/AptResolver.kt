/*
 * Apt resolver that resolves no paths. Because of that, the inherited installation check here
 * rests on `which` alone, with dpkg-query as a second chance.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve.system

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil

internal class AptResolver : SwiftPackageManagerSystemModuleResolver {
    override fun resolvePath(packageName: String): String? = null

    override fun isInstalled(packageName: String): Boolean {
        if (!super.isInstalled(packageName)) {
            val result = ExecUtil.execAndGetOutput(GeneralCommandLine("dpkg-query", "-l", packageName))

            // Only this dpkg-query message means not installed. Any other output, including other
            // errors, counts as installed.
            if (result.stderr.startsWith("dpkg-query: no packages found")) {
                return false
            }
        }

        return true
    }
}
