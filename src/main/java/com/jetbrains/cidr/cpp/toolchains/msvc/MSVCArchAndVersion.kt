package com.jetbrains.cidr.cpp.toolchains.msvc

/**
 * The architecture of an MSVC compiler and the tools version of the folder it lies in (null when
 * the path holds none).
 */
data class MSVCArchAndVersion(val arch: MSVCArch, val version: String?)
