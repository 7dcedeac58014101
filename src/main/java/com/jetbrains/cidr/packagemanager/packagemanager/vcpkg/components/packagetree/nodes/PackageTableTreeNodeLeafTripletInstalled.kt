/*
 * A tree leaf for a package installed for one triplet, shown as its filter-highlighted name
 * followed by a grayed ":triplet" suffix and its version.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.nodes

import com.intellij.ide.ui.search.SearchUtil
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletDescriptionPackage
import java.awt.Color

class PackageTableTreeNodeLeafTripletInstalled(
    updateInfo: PackageTableTreeNodeLeafUpdateContainer?,
    val pkg: VCPKGTripletDescriptionPackage,
    private val filter: ObservableProperty<String>
) : PackageTableTreeNodeLeafUpdatable(updateInfo) {

    /**
     * Joining name and triplet with "|" gives the same package distinct ids per triplet, e.g.
     * "foo|x64-windows".
     */
    override fun id(): String = "${pkg.name}|${pkg.triplet}"

    override fun name(component: SimpleColoredComponent, foreground: Color, background: Color) {
        SearchUtil.appendFragments(
            filter.get().lowercase(),
            pkg.name,
            0,
            foreground,
            background,
            component
        )
        // Appended after the highlighted name, so only the name part reacts to the filter.
        component.append(":${pkg.triplet}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
    }

    override fun version(component: SimpleColoredComponent, foreground: Color, background: Color) {
        component.append(pkg.version?.toString() ?: "")
    }

    /**
     * Uses the same name:triplet form as the display and adds "-version" only when a version
     * exists, e.g. "foo:x64-windows-1.2".
     */
    override fun clipboardString(): String =
        "${pkg.name}:${pkg.triplet}${pkg.version?.let { "-$it" } ?: ""}"
}
