/*
 * Holds a list of string parts; data-class equality compares them in order.
 */
package com.jetbrains.cidr.lang.workspace.model

data class OCVariantValue(val parts: List<String>)
