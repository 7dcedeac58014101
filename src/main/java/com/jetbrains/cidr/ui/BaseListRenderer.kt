/*
 * Draws one list cell: an InvalidItem is unwrapped to its value, and that value goes to the first
 * printer whose canRender accepts it, along with the cell's state and whether the item was valid.
 */
package com.jetbrains.cidr.ui

import javax.swing.JList

open class BaseListRenderer(vararg itemPrinters: ItemPrinter) : GroupedListCellRenderer(), ComponentRenderer {
    // DefaultItemPrinter goes last as the fallback for any item
    open val itemPrinters: Array<ItemPrinter> = arrayOf(*itemPrinters, DefaultItemPrinter)

    override fun renderComponent(list: JList<*>, item: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean) {
        val isValid = item !is InvalidItem
        val valueToRender = if (isValid) item else item.value
        val itemState = ItemState(list, index, isSelected, cellHasFocus)

        for (printer in itemPrinters) {
            if (printer.canRender(valueToRender)) {
                printer.run { render(valueToRender, itemState, isValid) }
                // Only the first matching printer draws, so order decides priority and later
                // printers, including the fallback, are skipped.
                break
            }
        }
    }


    companion object {
        @JvmStatic
        fun arrayOf(itemPrinterArray: Array<ItemPrinter>, vararg itemPrinters: ItemPrinter): Array<ItemPrinter> {
            return itemPrinterArray + itemPrinters
        }
    }
}
