package com.jetbrains.cmake.docsInfo

/**
 * A documented module ("builtin" for the commands CMake itself provides) with the signatures of its
 * commands, keyed by the lowercased command name.
 */
class CMakeModule(val name: String, val commands: Map<String, CMakeSignature>)
