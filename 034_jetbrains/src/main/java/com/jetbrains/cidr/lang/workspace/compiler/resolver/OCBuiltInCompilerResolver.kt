/*
 * Maps known compiler executable names to compiler kinds and compiles each name, once and lazily,
 * into a case-insensitive pattern that can find it inside longer file names.
 */
package com.jetbrains.cidr.lang.workspace.compiler.resolver

import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ispc.IspcCompilerKind

/**
 * Several names share one kind, and iteration keeps this listed order.
 */
private val compilerCache = mapOf(
    "cl" to MSVCCompilerKind,
    "gcc" to GCCCompilerKind,
    "g++" to GCCCompilerKind,
    "xgcc" to GCCCompilerKind,
    "xg++" to GCCCompilerKind,
    "colorgcc" to GCCCompilerKind,
    "cc" to GCCCompilerKind,
    "c++" to GCCCompilerKind,
    "cpp" to GCCCompilerKind,
    "clang" to ClangCompilerKind,
    "clang++" to ClangCompilerKind,
    "emcc" to ClangCompilerKind,
    "em++" to ClangCompilerKind,
    "tiarmclang" to ClangCompilerKind,
    "nvcc" to NVCCCompilerKind,
    "ispc" to IspcCompilerKind,
    "clang-cl" to ClangClCompilerKind,
    "icl" to MSVCCompilerKind,
    "icc" to GCCCompilerKind,
    "icpc" to GCCCompilerKind,
    "dpcpp-cl" to ClangClCompilerKind
)

/**
 * The name must be bounded by the string edge, a non-word character or a digit: for a whole-string
 * match, "arm-none-eabi-g++-12" fits "g++", but "clang-cl" fits both "clang" and "clang-cl".
 */
internal fun regex(key: String): Regex =
    Regex("(.*?(\\W|\\d))?(?<name>" + Regex.escape(key) + ")((\\W|\\d).*)?", RegexOption.IGNORE_CASE)

/**
 * Built on first use under a lock; the keys are compiled patterns, so entries are scanned rather
 * than looked up by name.
 */
internal val regexCache by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    compilerCache.mapKeys { regex(it.key) }
}
