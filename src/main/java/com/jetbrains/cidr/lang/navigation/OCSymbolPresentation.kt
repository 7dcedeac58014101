/*
 * Adapts an OCSymbol to the platform's ItemPresentation by delegating text, location and icon to
 * the symbol. The icon ignores the open flag and is looked up with the project.
 */
package com.jetbrains.cidr.lang.navigation

import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.symbols.OCSymbol
import javax.swing.Icon

class OCSymbolPresentation(val symbol: OCSymbol, val project: Project) : ItemPresentation {
    override fun getPresentableText(): String = symbol.presentableText

    override fun getLocationString(): String? = symbol.locationString

    override fun getIcon(open: Boolean): Icon? = symbol.getIcon(project)
}
