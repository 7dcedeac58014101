/*
 * Wraps PrebuildManager.getIntermediatesDir for one resolve configuration as a Computable whose
 * result may be null.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.intellij.openapi.util.Computable
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import java.io.File

class IntermediatesDirComputable(private val configuration: OCResolveConfiguration) : Computable<File?> {
    override fun compute(): File? = PrebuildManager.getIntermediatesDir(configuration)
}
