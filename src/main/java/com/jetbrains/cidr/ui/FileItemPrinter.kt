/*
 * Renders a File as a list item: its name, shown as an error if existence checking is on and the
 * file is missing, then an optional grayed path and native icon.
 */
package com.jetbrains.cidr.ui

import com.intellij.ide.NativeIconProvider
import java.io.File

class FileItemPrinter @JvmOverloads constructor(
  val printFullPath: Boolean = false,
  val showIcon: Boolean = false,
  val checkExists: Boolean = false,
) : BaseItemPrinter<File>(filterByClass<File>()) {
  override fun ComponentRenderer.renderValue(value: File, state: ItemState) {
    if (checkExists && !value.exists()) {
      appendError(value.name, state)
    }
    else {
      append(value.name)
    }
    // A bare relative name such as File("a.txt") has name equal to path, so it gets no suffix.
    if (printFullPath && value.name != value.path) {
      appendGrayed(" (${value.presentablePath})", state)
    }
    if (showIcon) {
      icon = NativeIconProvider.getNativeIcon(value)
    }
  }
}
