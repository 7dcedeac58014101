/*
 * Shows a file name followed by its path in parentheses, grayed unless the row is selected.
 */
package com.jetbrains.cidr.ui

import com.jetbrains.cidr.FileName

class ExecutableFilePrinter : BaseItemPrinter<FileName>(filterByClass()) {

    override fun ComponentRenderer.renderValue(value: FileName, state: ItemState) {
        append(value.name)
        appendGrayed(" (${value.path})", state)
    }
}
