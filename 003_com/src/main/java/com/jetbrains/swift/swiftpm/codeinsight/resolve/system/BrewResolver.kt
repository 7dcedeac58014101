package com.jetbrains.swift.swiftpm.codeinsight.resolve.system

import java.io.File

internal class BrewResolver : SwiftPackageManagerSystemModuleResolver {
    override fun resolvePath(packageName: String): String? {
        val rootPath = File("/usr/local/Cellar")

        val brewPath = File(rootPath, packageName)
        if (!brewPath.exists()) return null

        // Version folders are compared by name as strings, so "10.0" sorts before "9.1".
        val lastVersion = brewPath.listFiles()?.maxByOrNull { it.name }

        if (lastVersion != null && lastVersion.exists()) {
            val headersPath = File(lastVersion, "include")

            // The path is returned without checking that the include folder exists.
            return headersPath.absolutePath
        }

        return null
    }
}
