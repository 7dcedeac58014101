package com.jetbrains.cidr.meson.wizard.project

/**
 * Where a project group stands among the new-project wizard's groups.
 */
internal enum class GroupOrders(val order: Int) {
  MESON(40);
}
