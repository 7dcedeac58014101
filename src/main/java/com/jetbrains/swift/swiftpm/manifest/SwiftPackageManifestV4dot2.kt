/*
 * Maps the JSON manifest description produced for Swift 4.2 onto data classes that implement the
 * shared SwiftPackageManifest interfaces. Parser.fromJson passes the whole string to Gson, which
 * fills Package and its nested dependencies, targets, products and providers by field name. The
 * @SerializedName annotations map lowercase JSON enum strings and the "product_type" and "values"
 * keys. Flags such as isTest, isLibrary and kind are not stored; they are computed from those enum
 * or string fields on each read.
 */
package com.jetbrains.swift.swiftpm.manifest

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Locale

object SwiftPackageManifestV4dot2 {

    /** Used for getting manifest data from Swift 4.2 */
    data class Package(
        override val name: String,
        override val pkgConfig: String?,
        override val providers: List<SystemPackageProvider>?,
        val dependencies: List<PackageDependency>,
        override val products: List<Product>?,
        override val targets: List<Target>
    ) : SwiftPackageManifest.Package

    data class PackageDependency(
        val url: String
    ) : Serializable

    data class Target(
        override val name: String,
        val type: TargetType,
        override val dependencies: List<TargetDependency>,
        override val path: String?,
        override val providers: List<SystemPackageProvider>?,
        val sources: List<String>?,
        val exclude: List<String>
    ) : SwiftPackageManifest.Target {
        /**
         * A REGULAR target reports false for both isTest and isSystem.
         */
        override val isTest: Boolean get() = type == TargetType.TEST
        override val isSystem: Boolean get() = type == TargetType.SYSTEM
    }

    enum class TargetType {
        @SerializedName("regular")
        REGULAR,
        @SerializedName("test")
        TEST,
        @SerializedName("system")
        SYSTEM
    }

    data class TargetDependency(
        override val name: String,
        val type: String
    ) : SwiftPackageManifest.TargetDependency

    data class Product(
        override val name: String,
        @SerializedName("product_type")
        val productType: ProductType,
        override val targets: List<String>
    ) : SwiftPackageManifest.Product {
        /**
         * A product whose type is neither LIBRARY nor EXECUTABLE reports false for both flags.
         */
        override val isLibrary: Boolean get() = productType == ProductType.LIBRARY
        override val isExecutable: Boolean get() = productType == ProductType.EXECUTABLE
    }

    enum class ProductType {
        @SerializedName("library")
        LIBRARY,
        @SerializedName("executable")
        EXECUTABLE
    }

    data class SystemPackageProvider(
        val name: String,
        @SerializedName("values")
        override val packages: List<String>
    ) : SwiftPackageManifest.SystemPackageProvider {
        /**
         * The provider name is uppercased with the US locale before lookup, so "brew" is looked up
         * as "BREW". valueOf throws IllegalArgumentException when no constant has that name.
         */
        override val kind: SwiftPackageManifest.SystemPackageKind
            get() = SwiftPackageManifest.SystemPackageKind.valueOf(name.uppercase(Locale.US))
    }

    object Parser : SwiftPackageManifest.Parser {
        /**
         * Gson is built with its default configuration and no custom type adapters.
         */
        private val GSON = GsonBuilder()
            .create()

        override fun fromJson(jsonString: String): Package {
            try {
                return GSON.fromJson(jsonString, Package::class.java)
            } catch (e: JsonSyntaxException) {
                throw IllegalStateException("Swift 4.2 returned an incompatible package configuration:\n$jsonString", e)
            }
        }
    }
}
