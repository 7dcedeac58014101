// Stand-in for the host platform's listener helpers of item-selectable components.
@file:JvmName("ItemListenersKt")
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import java.awt.ItemSelectable
import java.awt.event.ItemEvent

/** Calls the listener on each change of the selected item. */
fun ItemSelectable.whenStateChanged(parentDisposable: Disposable? = null, listener: (ItemEvent) -> Unit) {
  addItemListener { listener(it) }
}
