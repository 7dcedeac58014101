/*
 * Pairs a language id with the settings reference used for that source.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.jetbrains.cidr.lang.OCLanguageId

data class OCSourceDataValue(val languageId: OCLanguageId, val settings: OCSettingsRefValue)
