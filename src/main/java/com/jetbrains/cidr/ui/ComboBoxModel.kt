/*
 * Helpers for combo boxes whose entries may be InvalidItem wrappers. They wrap a missing
 * selection, read selected values while hiding invalid ones, and add typed or chosen entries to a
 * MutableComboBoxModelEx before selecting them. Executable-path input is resolved against PATH
 * when relative, and it is added to the model only if it is absolute and, by default, an
 * executable file.
 */
package com.jetbrains.cidr.ui

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.util.io.FileUtil

import java.awt.event.ItemEvent
import java.io.File

import javax.swing.JComboBox

inline fun <reified E : ComboItem> Any?.getComboValueIf(): Any? = (this as? E)?.value
inline fun <reified E : ComboItem> Any?.getComboValueUnless(): Any? = if (this !is E) this else null

fun Any?.createMaybeInvalidItem(invalidItemValue: Any?): Any? {
    // Keeps a non-null receiver; otherwise wraps the fallback in InvalidItem, or yields null when
    // the fallback is null too.
    return this ?: invalidItemValue?.let { InvalidItem(invalidItemValue) }
}

val ItemEvent.itemValue get() = if (item is InvalidItem) null else item

val JComboBox<*>.selectedItemValue get() = if (selectedItem is InvalidItem) null else selectedItem
val JComboBox<*>.selectedInvalidItemValue get() = (selectedItem as? InvalidItem)?.value

fun <E> JComboBox<E>.selectInputAsExecutableFile(searchInPath: Boolean = true,
                                                 checkCanExecute: Boolean = true) {
    val input = editor?.item as? String ?: return
    // A selection of another type, such as a File already chosen from the list, is left untouched.
    if (selectedItem is String) {
        model.selectedItem = rememberAsExecutableFile(input, searchInPath, checkCanExecute)
    }
}

fun <E> JComboBox<E>.rememberAsExecutableFile(input: String,
                                              searchInPath: Boolean = true,
                                              checkCanExecute: Boolean = true): File? {
    if (input.isBlank()) {
        return null
    }

    var file = File(input)
    if (searchInPath && !file.isAbsolute) {
        // If the PATH lookup finds nothing, the unresolved relative file is kept, so non-blank
        // input always yields a File even when it is not added to the model.
        file = PathEnvironmentVariableUtil.findInPath(input) ?: file
    }

    (model as? MutableComboBoxModelEx<Any?>)?.let {
        if (!it.contains(file) && file.isAbsolute &&
            (!checkCanExecute || (file.isFile && file.canExecute()))
        ) {
            it.add(file)
        }
    }

    return file
}

fun <A, B> areEqualFiles(a: A, b: B) = a is File && b is File && FileUtil.filesEqual(a, b)

fun <E> JComboBox<E>.updateComboModel(selection: Any?,
                                      selectItem: Boolean = true) {
    (model as? MutableComboBoxModelEx<Any?>)?.let {
        if (!it.contains(selection)) {
            it.add(selection)
        }
    }

    if (selectItem) {
        model.selectedItem = selection
    }
}

private val DEFAULT_EQUALITY: (Any?, Any?) -> Boolean = { a: Any?, b: Any? -> a == b }

@Suppress("UNCHECKED_CAST")
internal fun <E : Any?> defaultEquality(): (E, E) -> Boolean {
    return DEFAULT_EQUALITY as (E, E) -> Boolean
}
