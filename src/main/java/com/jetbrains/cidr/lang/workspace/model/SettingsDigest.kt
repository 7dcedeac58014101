/*
 * Builds a SHA-256 hex fingerprint from strings and lists fed in call order, so the same inputs in
 * the same order give the same hex().
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.util.io.DigestUtil

// Hashes field-by-field with length prefixes so adjacent values can never collide by concatenation.
internal class SettingsDigest {
  private val digest = DigestUtil.sha256()

  fun putString(value: String?) {
    val bytes = value?.toByteArray()
    // A null value writes length -1 and no bytes, so null ("-1" then 0) and empty ("0" then 0)
    // hash differently.
    digest.update((bytes?.size ?: -1).toString().toByteArray())
    digest.update(0.toByte())
    if (bytes != null) digest.update(bytes)
  }

  fun putStrings(values: List<String>?) {
    // The element count is hashed first, so a null list and an empty list differ.
    putString(values?.size?.toString())
    values?.forEach(::putString)
  }

  fun <T> putCount(values: List<T>?, putEach: SettingsDigest.(T) -> Unit) {
    putString(values?.size?.toString())
    values?.forEach { putEach(it) }
  }

  fun hex(): String = DigestUtil.digestToHash(digest)
}
