/*
 * Models a Swift package manifest in its version-5 JSON layout and reads it with Gson.
 * Parser.fromJson hands the whole string to a default Gson instance, which fills the data classes
 * by reflection. Target dependencies, product types and system package providers encode their
 * variant as the single key of a JSON object, so each goes through its own adapter that reads that
 * key and the value after it. These adapters only deserialize; writing throws
 * OperationNotSupportedException.
 */
package com.jetbrains.swift.swiftpm.manifest

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import java.io.Serializable
import java.util.Locale

import javax.naming.OperationNotSupportedException

object SwiftPackageManifestV5 {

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
        val type: TargetType,
        override val dependencies: List<TargetDependency>,
        override val path: String?,
        override val providers: List<SystemPackageProvider>?,
        val sources: List<String>?,
        val exclude: List<String>
    ) : SwiftPackageManifest.Target {
        override val isTest get() = type == TargetType.TEST
        override val isSystem get() = type == TargetType.SYSTEM
    }

    /**
     * SerializedName maps the lowercase JSON strings onto these constants.
     */
    enum class TargetType {
        @SerializedName("regular") REGULAR,
        @SerializedName("test") TEST,
        @SerializedName("system") SYSTEM
    }

    @JsonAdapter(TargetDependencyAdapter::class)
    data class TargetDependency(
        override val name: String,
        val kind: Kind
    ) : SwiftPackageManifest.TargetDependency {
        /**
         * Constant names must equal the JSON keys exactly, because the adapter passes the key
         * unchanged to enumValueOf; an unknown key throws IllegalArgumentException.
         */
        enum class Kind {
            target, product, byName
        }
    }

    /**
     * Reads shapes like {"byName":["Foo",null]}, giving name "Foo" and kind byName.
     */
    private class TargetDependencyAdapter : TypeAdapter<TargetDependency>() {
        override fun write(out: JsonWriter?, value: TargetDependency?) {
            throw OperationNotSupportedException()
        }

        override fun read(`in`: JsonReader): TargetDependency? {
            // The object's single key is the dependency kind; the first array element is the name
            `in`.beginObject()
            val type = `in`.nextName()
            // Parsing the whole value consumes it, so the reader sits right before the closing
            // brace that endObject expects.
            val element = JsonParser.parseReader(`in`)
            val dependencyObjectArray = element?.asJsonArray
            val result = dependencyObjectArray?.let {
                // Only the first array element is used as the name; any later elements are
                // ignored.
                val name = it[0]?.asString!!
                val kind = enumValueOf<TargetDependency.Kind>(type)
                TargetDependency(name, kind)
            }
            `in`.endObject()
            return result
        }
    }

    data class Product(
        override val name: String,
        val type: Type,
        override val targets: List<String>
    ) : SwiftPackageManifest.Product {
        override val isLibrary get() = type == Type.library
        override val isExecutable get() = type == Type.executable

        @JsonAdapter(TypeJsonAdapter::class)
        enum class Type {
            library, executable
        }

        private class TypeJsonAdapter : ReadOnlyTypeAdapter<Product.Type>() {
            override fun read(`in`: JsonReader): Type? {
                // The product type is the object's single key; its value is skipped
                `in`.beginObject()
                val propertyName = `in`.nextName()
                // The value is parsed only to move past it, so endObject can succeed;
                // {"library":["automatic"]} yields library.
                JsonParser.parseReader(`in`)
                `in`.endObject()
                return enumValueOf<Type>(propertyName)
            }
        }
    }

    @JsonAdapter(SystemPackageProviderJsonAdapter::class)
    data class SystemPackageProvider(val name: String, override val packages: List<String>) :
        SwiftPackageManifest.SystemPackageProvider {
        /**
         * Uppercasing with Locale.US avoids locale-specific case rules; the result must name a
         * SystemPackageKind constant, or valueOf throws IllegalArgumentException.
         */
        override val kind: SwiftPackageManifest.SystemPackageKind
            get() = SwiftPackageManifest.SystemPackageKind.valueOf(name.uppercase(Locale.US))
    }

    private class SystemPackageProviderJsonAdapter : ReadOnlyTypeAdapter<SystemPackageProvider>() {
        override fun read(`in`: JsonReader): SystemPackageProvider {
            `in`.beginObject()
            val kindName = `in`.nextName()
            // After entering the outer array, the next element must itself be an array, so the
            // expected shape is {"apt":[["a","b"]]}; endArray then requires that the outer array
            // holds nothing else.
            `in`.beginArray()
            val element = JsonParser.parseReader(`in`)
            val array = element.asJsonArray
            val packages =
                array.mapNotNull { it.asString }
            `in`.endArray()
            `in`.endObject()
            return SystemPackageProvider(kindName, packages)
        }
    }

    object Parser : SwiftPackageManifest.Parser {

        /**
         * A default Gson matches JSON keys to property names as written, apart from the
         * SerializedName and JsonAdapter annotations.
         */
        private val GSON = GsonBuilder()
            .create()

        override fun fromJson(jsonString: String): SwiftPackageManifestV5.Package = try {
            GSON.fromJson(jsonString, Package::class.java)
        } catch (e: JsonSyntaxException) {
            // Only syntax errors are wrapped here, and the message carries the full input so the
            // rejected manifest can be inspected.
            throw IllegalStateException("Swift 5 returned an incompatible package configuration:\n" + jsonString, e)
        }
    }

    /**
     * Shared base for adapters that only read, so writing any of these types fails.
     */
    private abstract class ReadOnlyTypeAdapter<T> : TypeAdapter<T>() {
        override fun write(out: JsonWriter?, value: T?) {
            throw OperationNotSupportedException()
        }
    }
}
