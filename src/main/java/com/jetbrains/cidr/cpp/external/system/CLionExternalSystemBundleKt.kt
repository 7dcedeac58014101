/*
 * Holds the resource bundle name that CLionExternalSystemBundle loads its messages from.
 */
@file:JvmName("CLionExternalSystemBundleKt")

package com.jetbrains.cidr.cpp.external.system

internal const val BUNDLE: String = "messages.CLionExternalSystemBundle"
