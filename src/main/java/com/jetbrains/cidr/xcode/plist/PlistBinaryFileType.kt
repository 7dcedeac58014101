/*
 * Defines the singleton file type for binary plists: a plain-text-language type with id
 * plist-binary, plist extension, properties icon and a localized description.
 */
package com.jetbrains.cidr.xcode.plist

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.jetbrains.cidr.CocoaBundle
import com.jetbrains.cidr.fileTypes.OCBaseLanguageFileType

object PlistBinaryFileType : OCBaseLanguageFileType(
  PlainTextLanguage.INSTANCE, "plist-binary",
  CocoaBundle.message("xcode.plist.binary"),
  "plist", AllIcons.FileTypes.Properties, true)
