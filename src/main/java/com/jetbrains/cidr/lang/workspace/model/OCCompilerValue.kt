/*
 * Compiler entry: optional kind id, executable and working directory strings.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerId

data class OCCompilerValue(
    val kindId: OCCompilerId?,
    val executable: String?,
    val workingDir: String?
)
