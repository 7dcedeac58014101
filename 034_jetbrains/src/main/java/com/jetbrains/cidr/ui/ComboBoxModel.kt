/*
 * Helpers for Swing combo boxes that wrap a missing selection in an InvalidItem marker, read the
 * selected value while hiding such markers, and turn text typed in the editor into an executable
 * File entry. New values are added to the model only when it is a MutableComboBoxModelEx; with any
 * other model, only the selection changes. defaultEquality hands out one shared lambda, so models
 * can tell by identity whether plain == is in use.
 */
package com.jetbrains.cidr.ui

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.util.io.FileUtil
import java.awt.event.ItemEvent
import java.io.File
import javax.swing.JComboBox

/**
 * @param invalidItemValue - a value wrapped into an [InvalidItem] when the receiver is **null**.
 */
fun Any?.createMaybeInvalidItem(invalidItemValue: Any?): Any? {
    // Gives the receiver when it is non-null, otherwise the wrapped fallback, or null when the
    // fallback is also null.
    return this ?: invalidItemValue?.let { InvalidItem(it) }
}

/**
 * Instances of E become null, and every other value passes through unchanged.
 */
inline fun <reified E : ComboItem> Any?.getComboValueUnless(): Any? {
    return if (this is E) null else this
}

/**
 * Only instances of E yield their wrapped value, and anything else gives null.
 */
inline fun <reified E : ComboItem> Any?.getComboValueIf(): Any? {
    return (this as? E)?.value
}

val ItemEvent.itemValue: Any?
    get() = item.getComboValueUnless<InvalidItem>()

val JComboBox<*>.selectedItemValue: Any?
    get() = selectedItem.getComboValueUnless<InvalidItem>()

val JComboBox<*>.selectedInvalidItemValue: Any?
    get() = selectedItem.getComboValueIf<InvalidItem>()

fun <E> JComboBox<E>.selectInputAsExecutableFile(searchInPath: Boolean = true, checkCanExecute: Boolean = true) {
    val input = editor?.item as? String ?: return
    // A String selection means free text was typed rather than a model item being picked.
    if (selectedItem !is String) return
    model.selectedItem = rememberAsExecutableFile(input, searchInPath, checkCanExecute)
}

/**
 * @return resolved [File] or **null** if not created.
 */
fun <E> JComboBox<E>.rememberAsExecutableFile(input: String, searchInPath: Boolean = true, checkCanExecute: Boolean = true): File? {
    if (input.isBlank()) return null
    var result = File(input)
    // The PATH search runs only for relative names, and an unmatched name stays a relative File.
    if (searchInPath && !result.isAbsolute) {
        val resolved = PathEnvironmentVariableUtil.findFirst(input)
        if (resolved != null) result = resolved.toFile()
    }
    @Suppress("UNCHECKED_CAST")
    (model as? MutableComboBoxModelEx<Any?>)?.run {
        // Only absolute paths are stored, and when checkCanExecute is set they must also be
        // existing executable files; the result is returned even when it is not stored.
        if (!contains(result) && result.isAbsolute && (!checkCanExecute || result.isFile && result.canExecute())) {
            add(result)
        }
    }
    return result
}

fun <A, B> areEqualFiles(a: A, b: B): Boolean {
    return a is File && b is File && FileUtil.filesEqual(a, b)
}

/**
 * One shared instance lets SortedCollectionComboBoxModel spot the default equality with ===.
 */
private val DEFAULT_EQUALITY: (Any?, Any?) -> Boolean = { a: Any?, b: Any? -> a == b }

@Suppress("UNCHECKED_CAST")
internal fun <E : Any?> defaultEquality(): (E, E) -> Boolean {
    return DEFAULT_EQUALITY as (E, E) -> Boolean
}

fun <E> JComboBox<E>.updateComboModel(selection: Any?, selectItem: Boolean = true) {
    @Suppress("UNCHECKED_CAST")
    (model as? MutableComboBoxModelEx<Any?>)?.let {
        if (!it.contains(selection)) {
            it.add(selection)
        }
    }
    if (selectItem) {
        this.model.selectedItem = selection
    }
}
