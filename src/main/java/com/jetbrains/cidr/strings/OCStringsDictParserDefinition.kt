/*
 * Reuses the standard XML parser, but wraps each parsed file in OCStringsDictFile under its own
 * file element type.
 */
package com.jetbrains.cidr.strings

import com.intellij.lang.xml.XMLParserDefinition
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IFileElementType

class OCStringsDictParserDefinition : XMLParserDefinition() {
    /**
     * Gives these files an element type tied to the StringsDict language, separate from plain XML.
     */
    private val STRINGS_DICT_FILE = IFileElementType("STRINGS_DICT_FILE", OCStringsDictLanguage)

    override fun createFile(viewProvider: FileViewProvider): PsiFile {
        return OCStringsDictFile(viewProvider, STRINGS_DICT_FILE)
    }
}
