// Stand-in for the host platform's workspace storage list containers: the mutable list type builders hold.
package com.intellij.platform.workspace.storage.impl.containers

fun <T> List<T>.toMutableWorkspaceList(): MutableWorkspaceList<T> = MutableWorkspaceList(this)

/** A mutable list that reports each change to the action set on it (a builder records the changed field this way). */
class MutableWorkspaceList<E>(elements: Collection<E>) : java.util.AbstractList<E>() {
  private val elements = ArrayList(elements)
  private var updateAction: ((List<E>) -> Unit)? = null

  fun setModificationUpdateAction(action: (List<E>) -> Unit) {
    updateAction = action
  }

  fun cleanModificationUpdateAction() {
    updateAction = null
  }

  override val size: Int get() = elements.size

  override fun get(index: Int): E = elements[index]

  override fun set(index: Int, element: E): E = elements.set(index, element).also { updateAction?.invoke(this) }

  override fun add(index: Int, element: E) {
    elements.add(index, element)
    updateAction?.invoke(this)
  }

  override fun removeAt(index: Int): E = elements.removeAt(index).also { updateAction?.invoke(this) }
}
