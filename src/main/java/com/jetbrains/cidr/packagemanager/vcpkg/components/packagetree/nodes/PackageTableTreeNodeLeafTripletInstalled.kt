/*
 * An installed package row keyed by name and triplet. The filter match is bolded in the name only,
 * and the triplet follows in grey.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletDescriptionPackage
import java.awt.Color

/**
 * An installed package of one triplet (classic mode), shown as "name:triplet".
 */
internal class PackageTableTreeNodeLeafTripletInstalled(
  upgradeInfo: PackageTableTreeNodeLeafUpgradeContainer?,
  val pkg: VCPKGTripletDescriptionPackage,
  private val filter: ObservableProperty<String>,
) : PackageTableTreeNodeLeafUpdatable(upgradeInfo) {
  /**
   * The bar keeps the triplets of one package apart, e.g. "zlib|x64-linux" and "zlib|arm64-osx".
   */
  override fun id(): String = "${pkg.name}|${pkg.triplet}"

  override fun name(component: SimpleColoredComponent, foreground: Color, background: Color) {
    appendWithMatch(component, pkg.name, filter.get())
    // The triplet is never highlighted, even where the filter text appears in it.
    component.append(":${pkg.triplet}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
  }

  override fun version(component: SimpleColoredComponent, foreground: Color, background: Color) {
    component.append(pkg.version?.toString() ?: "")
  }

  /**
   * E.g. "zlib:x64-linux-1.3.1"; with no version, just "zlib:x64-linux".
   */
  override fun clipboardString(): String = "${pkg.name}:${pkg.triplet}" + (pkg.version?.let { "-$it" } ?: "")
}
