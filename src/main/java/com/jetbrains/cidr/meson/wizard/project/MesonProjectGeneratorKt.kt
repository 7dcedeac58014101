/*
 * Names the group that the Meson generator reports to the new-project wizard.
 */
@file:JvmName("MesonProjectGeneratorKt")

package com.jetbrains.cidr.meson.wizard.project

internal const val MESON_GROUP_NAME = "Meson"
