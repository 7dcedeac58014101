/*
 * Works out the compiler kind for an executable path by asking each registered compiler-kind
 * provider in extension order. The first non-null answer wins, and UNKNOWN is returned when no
 * provider recognizes the path. The static overloads turn a Path into a File and reach the same
 * lookup through a fresh instance.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.nio.file.Path

class OCCompilerResolver {

    fun resolve(executable: File): OCCompilerKind {
        for (compilerKindProvider in OCCompilerKindProvider.EP_NAME.extensionList) {
            compilerKindProvider.compilerByExecutable(executable.path)?.let {
                return@resolve it
            }
        }

        // This is also the result when no providers are registered at all.
        return OCCompilerKind.UNKNOWN
    }

    companion object {
        /**
         * Each call returns a new instance, which holds no state, so sharing one is never needed.
         */
        @JvmStatic
        fun getInstance() = OCCompilerResolver()

        /**
         * The kind of the compiler at [compilerExecutable] on the environment's host, by its name.
         */
        @JvmStatic
        fun resolve(compilerExecutable: Path, environment: CidrToolEnvironment): OCCompilerKind =
            getInstance().resolve(compilerExecutable.toFile())

        @JvmStatic
        fun resolve(project: Project, compilerExecutable: Path, environment: CidrToolEnvironment): OCCompilerKind =
            resolve(compilerExecutable, environment)
    }
}
