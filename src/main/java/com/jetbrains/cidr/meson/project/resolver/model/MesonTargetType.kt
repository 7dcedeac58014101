/*
 * Turns a target's "type" string from intro-targets.json into a MesonTargetType. The deserializer
 * reads the value as a string and looks it up in a lazily built map of the known objects, and any
 * other string becomes an Other holding it. Some types contain spaces, such as "static library",
 * and they match only exactly.
 */
package com.jetbrains.cidr.meson.project.resolver.model

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

/**
 * Keyed by each object's type string. The lookup is exact and case-sensitive, so "Static Library"
 * would become Other.
 */
private val PREDEFINED_TARGET_TYPES: Map<String, MesonTargetType> by lazy {
  listOf(
    MesonTargetType.Executable, MesonTargetType.StaticLibrary, MesonTargetType.SharedLibrary, MesonTargetType.SharedModule,
    MesonTargetType.Custom, MesonTargetType.Run, MesonTargetType.Jar, MesonTargetType.Alias, MesonTargetType.Compile
  ).associateBy { it.type }
}

/**
 * The "type" of a target in intro-targets.json; a type not listed here becomes Other.
 */
@JsonDeserialize(using = MesonTargetType.Deserializer::class)
sealed class MesonTargetType private constructor(val type: String) {
  object Executable : MesonTargetType("executable")
  object StaticLibrary : MesonTargetType("static library")
  object SharedLibrary : MesonTargetType("shared library")
  object SharedModule : MesonTargetType("shared module")
  object Custom : MesonTargetType("custom")
  object Run : MesonTargetType("run")
  object Jar : MesonTargetType("jar")
  object Alias : MesonTargetType("alias")
  object Compile : MesonTargetType("compile")
  /**
   * A data class, so two Others with the same type string are equal.
   */
  data class Other(val typeName: String) : MesonTargetType(typeName)

  override fun toString(): String = "MesonTargetType.${this::class.simpleName}($type)"

  class Deserializer : StdDeserializer<MesonTargetType>(MesonTargetType::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MesonTargetType {
      val value = p.codec.readValue(p, String::class.java) as String
      return PREDEFINED_TARGET_TYPES.getOrElse(value) { Other(value) }
    }
  }
}
