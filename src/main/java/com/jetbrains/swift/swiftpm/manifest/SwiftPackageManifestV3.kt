/*
 * Turns the JSON of a Swift 3 package manifest into Kotlin data classes that implement the
 * SwiftPackageManifest interfaces. Parser.fromJson passes the string to a shared Gson instance,
 * which fills Package and its nested types by reflection, matching JSON keys to property names. A
 * custom deserializer reads each target dependency from a bare JSON string. JSON syntax errors are
 * rethrown as IllegalStateException.
 */
package com.jetbrains.swift.swiftpm.manifest

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type
import java.util.Locale

/**
 * Represents the contents of the swift package manifest.
 * The manifest contains a list of a package targets and declares the types of its products.
 */
object SwiftPackageManifestV3 {
    data class Package(
            override val name: String,
            override val pkgConfig: String?,
            override val providers: List<SystemPackageProvider>,
            val dependencies: List<PackageDependency>,
            override val products: List<Product>?,
            override val targets: List<Target>
    ) : SwiftPackageManifest.Package

    data class PackageDependency(val url: String) : java.io.Serializable

    data class Target(
            override val name: String,
            override val dependencies: List<TargetDependency>,
            override val path: String?,
            val sources: List<String>?,
            val exclude: List<String>?
    ) : SwiftPackageManifest.Target {
        /**
         * Fixed to false, so no target read from this format counts as a test target.
         */
        override val isTest: Boolean get() = false
    }

    data class TargetDependency(override val name: String) : SwiftPackageManifest.TargetDependency {
        class Deserializer : JsonDeserializer<TargetDependency> {
            /**
             * The dependency must be a plain JSON string, so "Core" yields
             * TargetDependency("Core").
             */
            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): TargetDependency {
                val name: String = try {
                    json.asString
                } catch(e: ClassCastException) {throw JsonParseException("single string expected")}
                return TargetDependency(name)
            }
        }
    }

    data class Product(
            override val name: String,
            override val targets: List<String>) : SwiftPackageManifest.Product {
        override val isLibrary: Boolean get() = TODO()
        override val isExecutable: Boolean get() = TODO()
    }

    data class SystemPackageProvider(
            val name: String,
            @SerializedName("values")
            override val packages: List<String>
    ) : SwiftPackageManifest.SystemPackageProvider {
        /**
         * Derived on each access by uppercasing the provider name with Locale.US, so "brew" maps
         * to BREW; a name with no matching constant makes valueOf throw IllegalArgumentException.
         */
        override val kind: SwiftPackageManifest.SystemPackageKind get() = SwiftPackageManifest.SystemPackageKind.valueOf(name.uppercase(Locale.US))
    }

    object Parser : SwiftPackageManifest.Parser {
        /**
         * Built once and reused; without the registered adapter, Gson would expect each target
         * dependency to be a JSON object rather than a string.
         */
        private val GSON: Gson = GsonBuilder()
                .registerTypeAdapter(SwiftPackageManifestV3.TargetDependency::class.java, SwiftPackageManifestV3.TargetDependency.Deserializer())
                .create()

        override fun fromJson(jsonString: String): Package {
            try {
                return GSON.fromJson(jsonString, Package::class.java)
            } catch(e: JsonSyntaxException) {
                // Only syntax errors are wrapped, and the message carries the whole input JSON for
                // diagnosis.
                throw IllegalStateException("Swift 3 returned an incompatible package configuration:\n" + jsonString, e)
            }
        }
    }
}
