/*
 * Registers .stringsdict as an XML-like file type, with a localized description and the generic
 * properties icon.
 */
package com.jetbrains.cidr.strings

import com.intellij.icons.AllIcons
import com.intellij.ide.highlighter.XmlLikeFileType
import com.jetbrains.cidr.StringsBundle
import javax.swing.Icon

object OCStringsDictFileType : XmlLikeFileType(OCStringsDictLanguage) {
    override fun getName(): String {
        return "StringsDict"
    }

    override fun getDescription(): String {
        return StringsBundle.message("filetype.strings.dict.description")
    }

    override fun getDefaultExtension(): String {
        return "stringsdict"
    }

    override fun getIcon(): Icon {
        return AllIcons.FileTypes.Properties
    }
}
