/*
 * Ties the combo box items to a triplet list, and its choice to a property, in both directions.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components.packageinfo

import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox

/**
 * A choice of triplet to install for; its items follow [triplets], its choice is [selected].
 */
internal class SelectTripletComboBox(
  triplets: ObservableProperty<List<String>>,
  private val selected: AtomicProperty<String>,
) : JComboBox<String>() {
  private val items = DefaultComboBoxModel<String>()

  init {
    model = items
    fill(triplets.get())
    triplets.afterChange { fill(it) }
    // Added after the first fill, so construction writes nothing to selected; the equality checks
    // here and below stop the two listeners from echoing each other.
    addActionListener { (selectedItem as? String)?.let { if (it != selected.get()) selected.set(it) } }
    selected.afterChange { if (selectedItem != it) selectedItem = it }
  }

  private fun fill(triplets: List<String>) {
    // Read before refilling: adding to the emptied model can select its first item, and the action
    // listener would then overwrite selected.
    val current = selected.get()
    items.removeAllElements()
    triplets.forEach { items.addElement(it) }
    // If the old choice is gone, the first triplet is chosen; an empty list leaves selected
    // unchanged.
    if (current in triplets) selectedItem = current else if (triplets.isNotEmpty()) selected.set(triplets.first())
  }
}
