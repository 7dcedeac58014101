/*
 * Maps the JSON package description produced by Swift 4 tooling onto Kotlin data classes that
 * implement the shared SwiftPackageManifest interfaces. Parser.fromJson hands the whole string to
 * Gson, which fills Package and, through it, the nested targets, products, dependencies and
 * providers by reflection on field names. Only the SerializedName annotations rename keys, and
 * every other field must match its JSON key exactly.
 */
package com.jetbrains.swift.swiftpm.manifest

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Locale

object SwiftPackageManifestV4 {
    data class Package(
        override val name: String,
        override val pkgConfig: String?,
        override val providers: List<SystemPackageProvider>?,
        val dependencies: List<PackageDependency>,
        override val products: List<Product>?,
        override val targets: List<Target>
    ) : SwiftPackageManifest.Package

    data class PackageDependency(val url: String) : Serializable

    data class Target(
        override val name: String,
        override val isTest: Boolean,
        override val dependencies: List<TargetDependency>,
        override val path: String?,
        val sources: List<String>?,
        val exclude: List<String>
    ) : SwiftPackageManifest.Target

    data class TargetDependency(
        override val name: String,
        val type: String
    ) : SwiftPackageManifest.TargetDependency

    data class Product(
        override val name: String,
        @SerializedName("product_type") val productType: ProductType,
        override val targets: List<String>
    ) : SwiftPackageManifest.Product {
        /**
         * Both flags come from the single productType value, so at most one of them is true.
         */
        override val isLibrary: Boolean get() = productType == ProductType.LIBRARY
        override val isExecutable: Boolean get() = productType == ProductType.EXECUTABLE
    }

    enum class ProductType {
        @SerializedName("library") LIBRARY,
        @SerializedName("executable") EXECUTABLE
    }

    /**
     * The JSON key "values" fills packages, and kind is computed on each read rather than stored.
     */
    data class SystemPackageProvider(
        val name: String,
        @SerializedName("values") override val packages: List<String>
    ) : SwiftPackageManifest.SystemPackageProvider {
        /**
         * Uppercasing with Locale.US keeps the result independent of the default locale, so "apt"
         * becomes "APT"; valueOf throws IllegalArgumentException when no constant matches.
         */
        override val kind: SwiftPackageManifest.SystemPackageKind
            get() = SwiftPackageManifest.SystemPackageKind.valueOf(name.uppercase(Locale.US))
    }

    object Parser : SwiftPackageManifest.Parser {
        private val GSON = GsonBuilder().create()

        override fun fromJson(jsonString: String): Package =
            try {
                // Syntax errors are rethrown with the raw JSON attached, so the failing input
                // appears in the message.
                GSON.fromJson(jsonString, Package::class.java)
            } catch (e: JsonSyntaxException) {
                throw IllegalStateException("Swift 4 returned an incompatible package configuration:\n" + jsonString, e)
            }
    }
}
