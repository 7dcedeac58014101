/*
 * Language object for stringsdict files, named StringsDict, with a localized display name.
 */
package com.jetbrains.cidr.strings

import com.intellij.lang.Language
import com.jetbrains.cidr.StringsBundle

object OCStringsDictLanguage : Language("StringsDict") {
    override fun getDisplayName(): String {
        return StringsBundle.message("strings.dict.file.type.display.name")
    }
}
