package com.jetbrains.cidr.lang.workspace.compiler.resolver

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKinds
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import java.nio.file.Path
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * An interface that resolves [OCCompilerKind] based on the given [compilerExecutable] path.
 *
 * ### Contribution
 * The extensions should be contributed globally.
 */
@JvmDefaultWithCompatibility
interface OCCompilerResolver {
  /**
   * Resolves [OCCompilerKind] based on the given [compilerExecutable] path.
   *
   * The result can be one of the following:
   * - [null] is returned if the compiler kind cannot be resolved. In this case, the next [OCCompilerResolver] should be used.
   * - some built-in [OCCompilerKind] is returned if the compiler kind was resolved.
   * - [UnknownCompilerKind] is forbidden and will result in throwing an exception.
   */
  fun resolveOrNull(project: Project, compilerExecutable: Path, environment: CidrToolEnvironment): OCCompilerKind?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<OCCompilerResolver> = ExtensionPointName("cidr.lang.compilerResolver")

    @JvmStatic
    @RequiresBackgroundThread(generateAssertion = false)
    fun resolve(
      project: Project,
      compilerExecutable: Path,
      environment: CidrToolEnvironment,
    ): OCCompilerKind {
      // Resolvers are asked in extension order, and the first non-null answer wins.
      for (compilerResolver in EP_NAME.extensionList) {
        val compilerKind = compilerResolver.resolveOrNull(project, compilerExecutable, environment)
        // Checked before the null test so that a resolver returning the unknown kind fails loudly
        // instead of being accepted as a result.
        if (compilerKind.isUnknown) {
          error("Resolver $compilerResolver returned $UnknownCompilerKind")
        }
        if (compilerKind != null) {
          return compilerKind
        }
      }
      // Reached when every resolver returned null, including when none is registered. Callers
      // never get null from here.
      return UnknownCompilerKind
    }

  }
}
