/*
 * Asks extensions registered under cidr.lang.searchHelper whether two files share a package or
 * project, and whether a symbol comes from an SDK that doesn't fit the context file. Callers use
 * the static companion methods, which combine the answers of all registered helpers.
 */
package com.jetbrains.cidr.lang.search

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.symbols.OCSymbol

interface OCSearchHelper {

    fun checkAreFromSamePackage(project: Project, first: VirtualFile?, second: VirtualFile?): Boolean
    fun checkAreFromSameProject(project: Project, first: VirtualFile?, second: VirtualFile?): Boolean
    fun checkIsFromWrongSDK(project: Project, symbol: OCSymbol, contextFile: VirtualFile?): Boolean

    companion object {
        private val EP_NAME = ExtensionPointName<OCSearchHelper>("cidr.lang.searchHelper")

        @JvmStatic
        fun areFromSamePackage(project: Project, first: VirtualFile?, second: VirtualFile?): Boolean {
            // True when any helper says yes; helpers after the first yes are not asked, and with
            // none registered the result is false.
            return EP_NAME.extensionList.any { it.checkAreFromSamePackage(project, first, second) }
        }

        @JvmStatic
        fun areFromSameProject(project: Project, first: VirtualFile?, second: VirtualFile?): Boolean {
            return EP_NAME.extensionList.any { it.checkAreFromSameProject(project, first, second) }
        }

        @JvmStatic
        fun isFromWrongSDK(project: Project, symbol: OCSymbol, contextFile: VirtualFile?): Boolean {
            // Same any-of rule: a single helper reporting the wrong SDK is enough to return true.
            return EP_NAME.extensionList.any { it.checkIsFromWrongSDK(project, symbol, contextFile) }
        }
    }
}
