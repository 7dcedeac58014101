/*
 * Pairs a language id with the settings reference used for that language.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.jetbrains.cidr.lang.OCLanguageId

data class OCLanguageSettingsValue(
  val languageId: OCLanguageId,
  val settings: OCSettingsRefValue
)
