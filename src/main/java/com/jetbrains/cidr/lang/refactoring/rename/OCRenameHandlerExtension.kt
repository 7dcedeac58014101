/*
 * Lets registered plugins veto rename handling for an element.
 */
package com.jetbrains.cidr.lang.refactoring.rename

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

abstract class OCRenameHandlerExtension {

    abstract fun shouldIgnore(element: PsiElement): Boolean

    companion object {
        private val EP_NAME = ExtensionPointName<OCRenameHandlerExtension>("cidr.lang.renameHandlerExtension")

        @JvmStatic
        fun shouldIgnoreElement(element: PsiElement): Boolean {
            // One vote is enough: true as soon as any extension returns true, false when none are
            // registered.
            return EP_NAME.extensionList.any { it.shouldIgnore(element) }
        }
    }
}
