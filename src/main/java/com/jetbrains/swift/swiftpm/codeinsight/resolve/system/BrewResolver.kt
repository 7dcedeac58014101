/*
 * Finds the header folder of a Homebrew package by picking its newest version entry under the
 * Cellar root. resolvePath lists the package folder and ranks the entries with compareVersions;
 * null comes back when the package folder is missing or has no entries.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve.system

import java.io.File

internal class BrewResolver : SwiftPackageManagerSystemModuleResolver {
    override fun resolvePath(packageName: String): String? {
        val rootPath = File("/usr/local/Cellar")

        val brewPath = File(rootPath, packageName)
        if (!brewPath.exists()) return null

        // Version folders are compared by their numeric parts, so "10.0" sorts after "9.1".
        val lastVersion = brewPath.listFiles()?.maxWithOrNull(Comparator { a, b -> compareVersions(a.name, b.name) })

        // lastVersion is null when listFiles returns null or the package folder is empty.
        if (lastVersion != null && lastVersion.exists()) {
            val headersPath = File(lastVersion, "include")

            // The path is returned without checking that the include folder exists.
            return headersPath.absolutePath
        }

        return null
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.', '_', '-')
        val y = b.split('.', '_', '-')
        for (i in 0 until minOf(x.size, y.size)) {
            val p = x[i].toIntOrNull()
            val q = y[i].toIntOrNull()
            // Numeric parts compare as numbers, others as text: "1.2_3" vs "1.10" gives 2 < 10, so
            // negative.
            val c = if (p != null && q != null) p.compareTo(q) else x[i].compareTo(y[i])
            if (c != 0) return c
        }
        // When the shared parts match, more parts rank higher, so "1.2" sorts before "1.2.1".
        return x.size.compareTo(y.size)
    }
}
