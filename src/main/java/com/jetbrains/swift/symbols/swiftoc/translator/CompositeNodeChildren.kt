package com.jetbrains.swift.symbols.swiftoc.translator

/**
 * Typed child look-ups where the wanted type is inferred from the call site. Like the KClass forms,
 * they give null when no child matches, also where the caller's type is not nullable.
 */
inline fun <reified T> CompositeNode.firstChild(): T = uncheckedCast(children.firstOrNull { it is T })

inline fun <reified T> CompositeNode.lastChild(): T = uncheckedCast(children.lastOrNull { it is T })

inline fun <reified T> CompositeNode.allChildren(): List<T> = children.filterIsInstance<T>()

@Suppress("UNCHECKED_CAST")
@PublishedApi
internal fun <T> uncheckedCast(value: Any?): T = value as T
