/*
 * A tree leaf for one dependency package that draws its name with the current filter text
 * highlighted and its version as plain text.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.nodes

import com.intellij.ide.ui.search.SearchUtil
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.ui.SimpleColoredComponent
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import java.awt.Color

class PackageTableTreeNodeLeafPackage(
    updateInfo: PackageTableTreeNodeLeafUpdateContainer?,
    val pkg: DisplayableDependencyPackage,
    val filter: ObservableProperty<String>
) : PackageTableTreeNodeLeafUpdatable(updateInfo) {

    /**
     * The id is the package name alone, so two entries with the same name share an id.
     */
    override fun id(): String = pkg.name

    override fun name(component: SimpleColoredComponent, foreground: Color, background: Color) {
        // The filter is lowercased before matching, while the name is passed unchanged, starting
        // at offset 0.
        SearchUtil.appendFragments(
            filter.get().lowercase(),
            pkg.name,
            0,
            foreground,
            background,
            component
        )
    }

    override fun version(component: SimpleColoredComponent, foreground: Color, background: Color) {
        component.append(pkg.version?.toString() ?: "")
    }

    /**
     * Name and version are joined by a hyphen, e.g. package foo whose version prints as 1.2 gives
     * "foo-1.2"; with no version the result is just the name.
     */
    override fun clipboardString(): String =
        pkg.version?.let { "${pkg.name}-$it" } ?: pkg.name
}
