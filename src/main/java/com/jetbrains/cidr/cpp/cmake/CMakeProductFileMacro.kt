/*
 * Expands the CMakeCurrentProductFile macro to the product path of the current CMake
 * configuration, as a string.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration

class CMakeProductFileMacro : CMakeTargetMacro(
    "CMakeCurrentProductFile",
    CLionCMakeBundle.message("cmake.macro.product.file.description")
) {

    override fun expand(configuration: CMakeConfiguration, project: Project): String {
        // A product path from the macro context's environment takes priority, then the local
        // product file's path, and otherwise an empty string.
        return configuration.macroContext.envProductPath ?: configuration.productFile?.path ?: ""
    }
}
