/*
 * Defines a grouping node in the package tree that draws its own label and keeps a selection of
 * its leaves so it can be restored later.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.nodes

import com.intellij.ui.SimpleColoredComponent

import java.awt.Color

abstract class PackageTableTreeNodeSource : PackageTableTreeNode() {
    abstract fun name(component: SimpleColoredComponent, foreground: Color, background: Color)

    abstract fun saveSelected(pkgs: List<PackageTableTreeNodeLeaf>)

    abstract fun restoreSelected(): List<PackageTableTreeNodeLeaf>

    abstract val name: String
    abstract val id: Any?
}
