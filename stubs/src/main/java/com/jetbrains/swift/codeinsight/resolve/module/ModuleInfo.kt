// Stand-in for the Swift language engine's ModuleInfo: which module (by name) of which resolve configuration.
package com.jetbrains.swift.codeinsight.resolve.module

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

data class ModuleInfo(val name: String, val configuration: OCResolveConfiguration)
