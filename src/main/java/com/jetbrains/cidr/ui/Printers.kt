/*
 * Formats a file path for display, relative to the user's home directory.
 */
package com.jetbrains.cidr.ui

import com.intellij.openapi.util.io.FileUtil
import java.io.File

val File.presentablePath: String
  get() = FileUtil.getLocationRelativeToUserHome(path)
