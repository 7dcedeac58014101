/*
 * Yields EnumMap's private keyType field made accessible, or null when it is absent or access is
 * refused.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import java.lang.reflect.Field
import java.util.EnumMap

internal object EnumMapKeyTypeField : () -> Field? {
	override fun invoke() = try {
		EnumMap::class.java.getDeclaredField("keyType").takeIf { it.trySetAccessible() }
	}
	catch (e: ReflectiveOperationException) {
		null
	}
}
