/*
 * Shows executable data by the file name of its path, or by its target when no path is set.
 */
package com.jetbrains.cidr.ui

import com.jetbrains.cidr.execution.ExecutableData

import java.io.File

object ExecutableDataPrinter : BaseItemPrinter<ExecutableData>(filterByClass()) {
    override fun convertValue(item: ExecutableData, state: ItemState): Any? {
        return item.path?.let { File(it).name } ?: item.target
    }
}
