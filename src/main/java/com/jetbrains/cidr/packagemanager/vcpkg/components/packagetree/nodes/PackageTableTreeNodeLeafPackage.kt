/*
 * A package row whose id is the package name alone. Its name cell bolds the first part matching
 * the filter, its version cell shows the version or nothing, and its clipboard text joins name and
 * version with a hyphen. appendWithMatch also serves the installed-triplet row.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import java.awt.Color

/**
 * A package row of the all-packages and vcpkg.json sections; the part of the name that matches the
 * filter is shown highlighted.
 */
internal class PackageTableTreeNodeLeafPackage(
  upgradeInfo: PackageTableTreeNodeLeafUpgradeContainer?,
  val pkg: DisplayableDependencyPackage,
  private val filter: ObservableProperty<String>,
) : PackageTableTreeNodeLeafUpdatable(upgradeInfo) {
  /**
   * Saved rows are found again by this id, so after a rebuild a row of the same name but another
   * version counts as the same row.
   */
  override fun id(): String = pkg.name

  override fun name(component: SimpleColoredComponent, foreground: Color, background: Color) {
    appendWithMatch(component, pkg.name, filter.get())
  }

  override fun version(component: SimpleColoredComponent, foreground: Color, background: Color) {
    component.append(pkg.version?.toString() ?: "")
  }

  /**
   * E.g. zlib with version 1.3.1#2 gives "zlib-1.3.1#2".
   */
  override fun clipboardString(): String = if (pkg.version == null) pkg.name else "${pkg.name}-${pkg.version}"
}

/** Appends [text] with the first case-insensitive match of [filter] in bold. */
internal fun appendWithMatch(component: SimpleColoredComponent, text: String, filter: String) {
  // An empty filter is taken as no match, so the whole text is appended plainly.
  val start = if (filter.isEmpty()) -1 else text.indexOf(filter, ignoreCase = true)
  if (start < 0) {
    component.append(text)
    return
  }
  // E.g. text "OpenSSL" with filter "ssl": start is 4, so "Open" is appended plain and "SSL" bold,
  // keeping the text's case; nothing follows, since 4 + 3 equals the length 7.
  if (start > 0) component.append(text.substring(0, start))
  component.append(text.substring(start, start + filter.length), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
  if (start + filter.length < text.length) component.append(text.substring(start + filter.length))
}
