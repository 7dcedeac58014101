/*
 * Builds the compiler settings of one language in a resolve configuration. The language is fixed
 * at construction. The with* calls set the rest in any order and return the builder for chaining.
 * invoke() builds the configuration from the current values.
 */
package com.jetbrains.cidr.external.system.model.impl

import com.jetbrains.cidr.external.system.model.ExternalLanguageConfiguration
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File

/**
 * Collects the compiler of one language (kind, executable, switches); invoking it builds the
 * language configuration.
 */
class ExternalLanguageConfigurationBuilder(private val languageKind: OCLanguageKind) {
  /**
   * Compiler kind and executable stay null unless set, and passing null again clears them.
   */
  private var compilerKind: OCCompilerKind? = null
  private var compilerExecutable: File? = null
  private var compilerSwitches: List<String> = emptyList()

  fun withCompilerKind(compilerKind: OCCompilerKind?): ExternalLanguageConfigurationBuilder = apply { this.compilerKind = compilerKind }

  fun withCompilerExecutable(compilerExecutable: File?): ExternalLanguageConfigurationBuilder = apply { this.compilerExecutable = compilerExecutable }

  /**
   * The list is copied, so changing the caller's list afterwards does not change what this builder
   * produces.
   */
  fun withCompilerSwitches(compilerSwitches: List<String>): ExternalLanguageConfigurationBuilder = apply { this.compilerSwitches = compilerSwitches.toList() }

  operator fun invoke(): ExternalLanguageConfiguration =
    ExternalLanguageConfigurationImpl(languageKind, compilerKind, compilerExecutable, compilerSwitches)

  override fun toString(): String =
    "ExternalLanguageConfigurationBuilder(languageKind=$languageKind, compilerKind=$compilerKind, compilerExecutable=$compilerExecutable, compilerSwitches=$compilerSwitches)"
}
