package com.jetbrains.cidr.lang.workspace.compiler

/**
 * Where the CUDA toolkit a compiler uses is installed, and whether that path lies inside WSL.
 */
data class CUDAToolkitInfo(val installPath: String, val isWslInstall: Boolean)
