/*
 * Sets what every package row must supply: an id, a name and a version drawn into a
 * SimpleColoredComponent, and clipboard text.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.nodes

import com.intellij.ui.SimpleColoredComponent
import java.awt.Color
import javax.swing.JComponent

abstract class PackageTableTreeNodeLeaf : PackageTableTreeNode() {
    abstract fun id(): String

    abstract fun name(component: SimpleColoredComponent, foreground: Color, background: Color)
    abstract fun version(component: SimpleColoredComponent, foreground: Color, background: Color)
    /**
     * Does nothing by default; subclasses override it to adjust the row component, such as its
     * tooltip.
     */
    open fun update(component: JComponent) {}

    abstract fun clipboardString(): String
}
