/*
 * Holds one language's compiler setup from an external build model as an immutable value and can
 * work out which compiler kind it uses. The getters return the constructor values as given.
 * resolveCompiler prefers a known kind stored on the object and falls back to probing the
 * executable through the tool environment only when that kind is null or UnknownCompilerKind.
 */
package com.jetbrains.cidr.external.system.model.impl

import com.jetbrains.cidr.external.system.model.ExternalLanguageConfiguration
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import java.io.File

data class ExternalLanguageConfigurationImpl(
  private val languageKind: OCLanguageKind,
  private val compilerKind: OCCompilerKind?,
  private val compilerExecutable: File?,
  private val compilerSwitches: List<String>
) : ExternalLanguageConfiguration {
  override fun getLanguageKind(): OCLanguageKind = languageKind

  override fun getCompilerKind(): OCCompilerKind? = compilerKind

  override fun getCompilerExecutable(): File? = compilerExecutable

  override fun getCompilerSwitches(): List<String> = compilerSwitches

  fun resolveCompiler(environment: CidrToolEnvironment): OCCompilerKind {
    return if (compilerKind != null && compilerKind != UnknownCompilerKind) {
      compilerKind
    }
    else {
      // With no usable stored kind and no executable there is nothing to probe, so the result is
      // UnknownCompilerKind rather than null.
      if (compilerExecutable == null) {
        UnknownCompilerKind
      }
      else {
        // The executable's path string is turned into a path through the environment's host
        // machine, and that path goes to the resolver along with the same environment.
        val compiler = environment.hostMachine.getPath(compilerExecutable.path)
        OCCompilerResolver.resolve(compiler, environment)
      }
    }
  }
}
