// Stand-in for the host's rd language mapping: an IDE language as the backend names it.
package com.jetbrains.rd.lang

import com.intellij.lang.Language
import com.jetbrains.rider.model.RdLanguage

fun Language.toRdLanguageOrThrow(): RdLanguage = RdLanguage(id)
