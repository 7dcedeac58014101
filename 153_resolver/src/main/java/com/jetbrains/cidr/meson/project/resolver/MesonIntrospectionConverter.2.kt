package com.jetbrains.cidr.meson.project.resolver

import com.intellij.openapi.diagnostic.Logger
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
import java.nio.file.Path

private val LOG = Logger.getInstance(MesonIntrospectionConverter::class.java)

/**
 * Null means the language has no mapped kind here.
 */
internal val MesonIntroLanguage.ocLanguageKind: OCLanguageKind?
  get() =
    when (this) {
        MesonIntroLanguage.C -> CLanguageKind.C
        MesonIntroLanguage.CPP -> CLanguageKind.CPP
        MesonIntroLanguage.ObjectiveC -> CLanguageKind.OBJ_C
        MesonIntroLanguage.ObjectiveCPP -> CLanguageKind.OBJ_CPP
        MesonIntroLanguage.CUDA -> CUDALanguageKind.CUDA
        else -> null
    }

/**
 * Several front ends map to one kind. Intel maps with Gcc, IntelLlvm with Clang, IntelCl with
 * Msvc. Any other id gives UnknownCompilerKind rather than null.
 */
internal val MesonCompilerId.ocCompilerKind: OCCompilerKind
  get() =
    when (this) {
        MesonCompilerId.Gcc,
        MesonCompilerId.Intel -> GCCCompilerKind

        MesonCompilerId.Clang,
        MesonCompilerId.Armclang,
        MesonCompilerId.Armltdclang,
        MesonCompilerId.Emscripten,
        MesonCompilerId.IntelLlvm,
        MesonCompilerId.Llvm -> ClangCompilerKind

        MesonCompilerId.IntelLlvmCl,
        MesonCompilerId.ClangCl -> ClangClCompilerKind

        MesonCompilerId.Msvc,
        MesonCompilerId.IntelCl -> MSVCCompilerKind

        MesonCompilerId.Nvcc -> NVCCCompilerKind

        else -> UnknownCompilerKind
    }

internal val MesonTargetType.targetType: MesonExternalProjectData.Target.Type
  get() =
    when (this) {
        MesonTargetType.Executable -> MesonExternalProjectData.Target.Type.Executable
        MesonTargetType.SharedLibrary,
        MesonTargetType.StaticLibrary -> MesonExternalProjectData.Target.Type.Library

        MesonTargetType.Custom -> MesonExternalProjectData.Target.Type.Custom
        // The "is" check covers the open-ended Other variant, so every type maps to a Type.
        MesonTargetType.Alias,
        MesonTargetType.Compile,
        MesonTargetType.Jar,
        MesonTargetType.SharedModule,
        MesonTargetType.Run,
        is MesonTargetType.Other -> MesonExternalProjectData.Target.Type.Other
    }

/**
 * Returning Nothing lets callers use fail as an expression.
 */
internal fun MesonResolverContext.fail(message: String): Nothing {
    throw MesonResolverException(message)
}

/**
 * Returns the last element before the first option (starting with "-" or "/");
 * if the command starts with an option, falls back to the first valid absolute path.
 */
fun List<String>.getCompilerExecutable(): String? {
    var stop = 0
    // "/" counts as an option so MSVC-style switches stop the scan. An absolute Unix path in the
    // first slot also stops it, and the stop == 0 branch then handles it. Example: ["ccache",
    // "gcc", "-c", "a.c"] stops at 2 and returns "gcc".
    while (stop < this.size && !(this[stop].startsWith("-") || this[stop].startsWith("/"))) stop++

    return when (stop) {
        // The whole list is searched, not just index 0, so a leading "/" entry that is not a path
        // may be skipped. Any string Path.of rejects is dropped, and an empty list or one with no
        // such entry gives null.
        0 -> this.firstOrNull { it.startsWith("/") }?.takeIf { runCatching { Path.of(it) }.isSuccess }
        else -> this[stop - 1]
    }
}
