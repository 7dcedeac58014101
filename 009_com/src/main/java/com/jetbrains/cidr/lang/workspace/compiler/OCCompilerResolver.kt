package com.jetbrains.cidr.lang.workspace.compiler

import java.io.File

class OCCompilerResolver {

    /**
     * Providers are asked in extension order and the first non-null kind wins; when none
     * recognises the path the result is UNKNOWN.
     */
    fun resolve(executable: File): OCCompilerKind {
        for (compilerKindProvider in OCCompilerKindProvider.EP_NAME.extensionList) {
            compilerKindProvider.compilerByExecutable(executable.path)?.let {
                return@resolve it
            }
        }

        return OCCompilerKind.UNKNOWN
    }

    companion object {
        @JvmStatic
        fun getInstance() = OCCompilerResolver()
    }
}
