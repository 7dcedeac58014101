/*
 * Expands the CMakeCurrentProductLocalFile macro to the configuration's product file, returned as
 * a File.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import java.io.File

class CMakeProductLocalFileMacro : CMakePathMacro(
    "CMakeCurrentProductLocalFile",
    CLionCMakeBundle.message("cmake.macro.product.local.file.description")
) {

    /**
     * Unlike CMakeCurrentProductFile, this ignores the environment product path in the macro
     * context, and the result may be null.
     */
    override fun expandPath(configuration: CMakeConfiguration, project: Project): File? {
        return configuration.productFile
    }
}
