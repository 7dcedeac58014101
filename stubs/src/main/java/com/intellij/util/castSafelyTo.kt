// Stand-in for the host platform's castSafelyTo extension: a safe cast that yields null on mismatch.
package com.intellij.util

inline fun <reified T> Any?.castSafelyTo(): T? = this as? T
