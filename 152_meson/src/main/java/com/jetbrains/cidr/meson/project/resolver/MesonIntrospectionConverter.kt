/*
 * Maps Meson introspection values (languages, compiler ids, target types) onto the IDE's language,
 * compiler and target kinds. It also splits a compiler command line into the executable and its
 * switches, and reports resolver failures and warnings. getCompilerSwitches relies on
 * getCompilerExecutable to find where the switches begin. The fail and warn helpers work on a
 * MesonResolverContext: fail throws, while warn logs and sends a warning event to that context's
 * listener.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.BuildIssueEventImpl
import com.intellij.build.issue.BuildIssue
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemBuildEvent
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.CUDALanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import com.jetbrains.cidr.meson.project.MesonExternalProjectData
import com.jetbrains.cidr.meson.project.resolver.model.MesonCompilerId
import com.jetbrains.cidr.meson.project.resolver.model.MesonIntroLanguage
import com.jetbrains.cidr.meson.project.resolver.model.MesonTargetType
import org.jetbrains.annotations.VisibleForTesting
import java.nio.file.Path

private val LOG = Logger.getInstance(MesonIntrospectionConverter::class.java)

/**
 * Only these five languages have an IDE kind; any other introspected language gives null.
 */
private fun MesonIntroLanguage.getOcLanguageKind(): OCLanguageKind? = when (this) {
  MesonIntroLanguage.C -> CLanguageKind.C
  MesonIntroLanguage.CPP -> CLanguageKind.CPP
  MesonIntroLanguage.ObjectiveC -> CLanguageKind.OBJ_C
  MesonIntroLanguage.ObjectiveCPP -> CLanguageKind.OBJ_CPP
  MesonIntroLanguage.CUDA -> CUDALanguageKind.CUDA
  else -> null
}

/**
 * Compiler ids not listed here become UnknownCompilerKind; the Intel ids follow their frontend
 * style, so Intel maps to GCC and IntelCl maps to MSVC.
 */
private fun MesonCompilerId.getOcCompilerKind(): OCCompilerKind = when (this) {
  MesonCompilerId.Armclang -> ClangCompilerKind
  MesonCompilerId.Armltdclang -> ClangCompilerKind
  MesonCompilerId.Clang -> ClangCompilerKind
  MesonCompilerId.ClangCl -> ClangClCompilerKind
  MesonCompilerId.Emscripten -> ClangCompilerKind
  MesonCompilerId.Gcc -> GCCCompilerKind
  MesonCompilerId.Intel -> GCCCompilerKind
  MesonCompilerId.IntelCl -> MSVCCompilerKind
  MesonCompilerId.IntelLlvm -> ClangCompilerKind
  MesonCompilerId.IntelLlvmCl -> ClangClCompilerKind
  MesonCompilerId.Llvm -> ClangCompilerKind
  MesonCompilerId.Msvc -> MSVCCompilerKind
  MesonCompilerId.Nvcc -> NVCCCompilerKind
  else -> UnknownCompilerKind
}

/**
 * Shared and static libraries both become Library; only Executable, Custom and the library kinds
 * keep a specific type, and everything else becomes Other.
 */
private fun MesonTargetType.getTargetType(): MesonExternalProjectData.Target.Type = when (this) {
  MesonTargetType.Compile -> MesonExternalProjectData.Target.Type.Other
  MesonTargetType.Custom -> MesonExternalProjectData.Target.Type.Custom
  MesonTargetType.Run -> MesonExternalProjectData.Target.Type.Other
  MesonTargetType.Alias -> MesonExternalProjectData.Target.Type.Other
  MesonTargetType.Executable -> MesonExternalProjectData.Target.Type.Executable
  MesonTargetType.Jar -> MesonExternalProjectData.Target.Type.Other
  MesonTargetType.SharedLibrary, MesonTargetType.StaticLibrary -> MesonExternalProjectData.Target.Type.Library
  MesonTargetType.SharedModule -> MesonExternalProjectData.Target.Type.Other
  is MesonTargetType.Other -> MesonExternalProjectData.Target.Type.Other
}

/**
 * The Nothing return type lets callers use it in expressions, for example `x ?: fail("...")`.
 */
private fun MesonResolverContext.fail(message: String): Nothing {
  throw MesonResolverException(message)
}

@VisibleForTesting
fun List<String>.getCompilerExecutable(): String? {
  // Leading elements that start with neither "-" nor "/" are skipped, and the last of them is
  // taken as the executable; for ["ccache", "cc", "-O2"] index ends at 2, which gives "cc".
  var index = 0
  while (index < size && !get(index).startsWith("-") && !get(index).startsWith("/"))
    index += 1
  // When the first element already starts with "-" or "/" (or the list is empty), the first
  // absolute-looking element is used instead, so ["/usr/bin/gcc", "-c"] gives "/usr/bin/gcc".
  if (index == 0) {
    val fullPath = this.find { it.startsWith("/") }
    if (fullPath != null) {
      // Path.of throws for strings the default file system cannot parse; only such strings are
      // rejected here.
      val isReal = runCatching { Path.of(fullPath) }.isSuccess
      if (isReal)
        return fullPath
    }
    return null
  }
  else {
    return get(index - 1)
  }
}

@VisibleForTesting
fun List<String>.getCompilerSwitches(): List<String> {
  val compiler = getCompilerExecutable()
  // If no executable is found, indexOfFirst gives -1, so drop(0) returns the whole list; for
  // ["ccache", "cc", "-O2"] the result is ["-O2"].
  val positionOfCompiler = indexOfFirst { it == compiler }
  return drop(positionOfCompiler + 1)
}

private fun MesonResolverContext.warn(issue: BuildIssue) {
  LOG.info("Warning during Meson reload: $issue")
  // The warning is attached to the current event's id, or to an empty id when there is no current
  // event.
  listener.onStatusChange(ExternalSystemBuildEvent(taskId, BuildIssueEventImpl(currentEvent.id ?: "", issue, MessageEvent.Kind.WARNING)))
}

private fun MesonResolverContext.warn(message: String) {
  warn(SimpleBuildIssue(message))
}
