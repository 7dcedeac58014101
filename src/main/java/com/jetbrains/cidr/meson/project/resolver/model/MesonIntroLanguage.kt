/*
 * Turns Meson language names from introspection JSON, whether string values or map keys, into
 * MesonIntroLanguage values. Both Jackson deserializers pass the name to parseLanguageName. It
 * rejects null or blank names, returns the shared singleton for each name in PREDEFINED_LANGUAGES
 * and wraps any other name in Other, so known languages can be compared by identity.
 */
package com.jetbrains.cidr.meson.project.resolver.model

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.project.resolver.MesonModelException

/**
 * Keyed by each singleton's name, so "cpp" maps to CPP, and built on first lookup. A language
 * object left out of this list would parse as Other rather than as its singleton.
 */
private val PREDEFINED_LANGUAGES: Map<String, MesonIntroLanguage> by lazy {
  listOf(
    MesonIntroLanguage.C, MesonIntroLanguage.CPP, MesonIntroLanguage.CSharp, MesonIntroLanguage.D,
    MesonIntroLanguage.Fortran, MesonIntroLanguage.Java, MesonIntroLanguage.ObjectiveC, MesonIntroLanguage.ObjectiveCPP,
    MesonIntroLanguage.CUDA, MesonIntroLanguage.Rust, MesonIntroLanguage.Vala, MesonIntroLanguage.Cython, MesonIntroLanguage.Nasm,
    MesonIntroLanguage.Masm, MesonIntroLanguage.Swift, MesonIntroLanguage.Unknown
  ).associateBy { it.name }
}

@JsonDeserialize(using = MesonIntroLanguage.Deserializer::class)
sealed class MesonIntroLanguage private constructor(val name: String) {

  object C : MesonIntroLanguage("c")
  object CPP : MesonIntroLanguage("cpp")
  object CSharp : MesonIntroLanguage("cs")
  object CUDA : MesonIntroLanguage("cuda")
  object D : MesonIntroLanguage("d")
  object Fortran : MesonIntroLanguage("fortran")
  object Java : MesonIntroLanguage("java")
  object ObjectiveC : MesonIntroLanguage("objc")
  object ObjectiveCPP : MesonIntroLanguage("objcpp")
  object Rust : MesonIntroLanguage("rust")
  object Vala : MesonIntroLanguage("vala")
  object Cython : MesonIntroLanguage("cython")
  object Nasm : MesonIntroLanguage("nasm")
  object Masm : MesonIntroLanguage("masm")
  object Swift : MesonIntroLanguage("swift")
  object Unknown : MesonIntroLanguage("unknown")
  /**
   * Holds any name not found in PREDEFINED_LANGUAGES; parseLanguageName never builds it for a
   * predefined name, so parsing never yields Other("c").
   */
  data class Other(val languageName: String) : MesonIntroLanguage(languageName)

  /**
   * Gives, for example, "MesonIntroLanguage.CPP(cpp)", or "MesonIntroLanguage.Other(zig)" for
   * Other("zig").
   */
  override fun toString(): String {
    return "MesonIntroLanguage.${this::class.simpleName}($name)"
  }

  class Deserializer : StdDeserializer<MesonIntroLanguage>(MesonIntroLanguage::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MesonIntroLanguage {
      // Reads the current JSON value as a String and sends it through the same lookup that map
      // keys use.
      val value = p.codec.readValue(p, String::class.java) as String
      return parseLanguageName(value)
    }
  }

  /**
   * Lets maps keyed by language decode their keys by the same rules, so a null or blank key throws
   * MesonModelException.
   */
  class LanguageKeyDeserializer : KeyDeserializer() {
    override fun deserializeKey(key: String?, ctxt: DeserializationContext?): Any {
      return parseLanguageName(key)
    }
  }
}

@Throws(MesonModelException::class)
internal fun parseLanguageName(name: String?): MesonIntroLanguage {
  if (name == null || name.isBlank()) {
    throw MesonModelException(MesonBundle.message("model.language.empty.error"))
  }
  return PREDEFINED_LANGUAGES.getOrElse(name) { MesonIntroLanguage.Other(name) }
}
