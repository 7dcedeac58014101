/*
 * Turns the compiler "id" string of intro-compilers.json into a MesonCompilerId. The deserializer
 * reads the JSON value as a string and looks it up in a map of the known objects, built once on
 * first use. Any string not in the map becomes an Other that keeps it. Known ids therefore come
 * back as the same singleton objects, so they can be compared with == or matched in a when.
 */
package com.jetbrains.cidr.meson.project.resolver.model

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

/**
 * Keyed by each object's id, so "clang-cl" maps to ClangCl. An object left out of this list would
 * deserialize as Other with its id.
 */
private val PREDEFINED_COMPILER_IDS: Map<String, MesonCompilerId> by lazy {
  listOf(
    MesonCompilerId.Gcc, MesonCompilerId.Clang, MesonCompilerId.ClangCl, MesonCompilerId.Msvc, MesonCompilerId.Intel,
    MesonCompilerId.IntelCl, MesonCompilerId.IntelLlvm, MesonCompilerId.IntelLlvmCl, MesonCompilerId.Armclang,
    MesonCompilerId.Armltdclang, MesonCompilerId.Emscripten, MesonCompilerId.Llvm, MesonCompilerId.Nvcc
  ).associateBy { it.id }
}

/**
 * The "id" meson gives a compiler in intro-compilers.json; an id not listed here becomes Other.
 */
@JsonDeserialize(using = MesonCompilerId.Deserializer::class)
sealed class MesonCompilerId private constructor(val id: String) {
  object Gcc : MesonCompilerId("gcc")
  object Clang : MesonCompilerId("clang")
  object ClangCl : MesonCompilerId("clang-cl")
  object Msvc : MesonCompilerId("msvc")
  object Intel : MesonCompilerId("intel")
  object IntelCl : MesonCompilerId("intel-cl")
  object IntelLlvm : MesonCompilerId("intel-llvm")
  object IntelLlvmCl : MesonCompilerId("intel-llvm-cl")
  object Armclang : MesonCompilerId("armclang")
  object Armltdclang : MesonCompilerId("armltdclang")
  object Emscripten : MesonCompilerId("emscripten")
  object Llvm : MesonCompilerId("llvm")
  object Nvcc : MesonCompilerId("nvcc")
  /**
   * An id such as "xyz" becomes Other("xyz"). Being a data class, two Others with the same id are
   * equal.
   */
  data class Other(val compilerId: String) : MesonCompilerId(compilerId)

  override fun toString(): String = "MesonCompilerId.${this::class.simpleName}($id)"

  class Deserializer : StdDeserializer<MesonCompilerId>(MesonCompilerId::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MesonCompilerId {
      val value = p.codec.readValue(p, String::class.java) as String
      return PREDEFINED_COMPILER_IDS.getOrElse(value) { Other(value) }
    }
  }
}
