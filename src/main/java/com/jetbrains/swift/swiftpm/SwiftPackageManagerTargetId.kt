/*
 * Serializable key for one target of a package, with a reserved target name that marks the package
 * manifest.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.openapi.util.NlsSafe
import org.jetbrains.annotations.NonNls
import java.io.Serializable

data class SwiftPackageManagerTargetId(
        @NlsSafe val packageName: String,
        @NlsSafe val targetName: String
) : Serializable {

    val isManifest: Boolean = (targetName == MANIFEST_TARGET_NAME)

    /**
     * Computed on first use; each non-letter, non-digit character becomes '_', so "My-Target"
     * becomes "My_Target".
     */
    val moduleName: String by lazy {
        targetName.map { if (it.isLetterOrDigit()) it else '_' }.joinToString(separator = "")
    }

    companion object {

        @NonNls private const val MANIFEST_TARGET_NAME = "$\$ MANIFEST $\$"

        /**
         * Use this to build a manifest id so that isManifest is true.
         */
        fun forManifest(packageName: String) = SwiftPackageManagerTargetId(packageName, MANIFEST_TARGET_NAME)
    }
}
