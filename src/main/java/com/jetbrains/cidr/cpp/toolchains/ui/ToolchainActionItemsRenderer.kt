package com.jetbrains.cidr.cpp.toolchains.ui

import com.jetbrains.cidr.ui.BaseListRenderer
import com.jetbrains.cidr.ui.ItemPrinter

/**
 * Renders a tool combo box's entries with the given printers (the model knows their tool tips).
 */
class ToolchainActionItemsRenderer(val model: ToolchainComboBoxModel, printers: Array<ItemPrinter>) : BaseListRenderer(*printers)
