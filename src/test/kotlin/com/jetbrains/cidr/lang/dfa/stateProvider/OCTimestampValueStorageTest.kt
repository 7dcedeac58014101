/*
 * Builds PsiFile proxies that keep user data, and checks that OCTimestampValueStorage returns a
 * stored value only for its timestamp.
 */
package com.jetbrains.cidr.lang.dfa.stateProvider

import com.intellij.psi.PsiFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

/**
 * Each call gets a fresh map, so two files never share data; every method except the user data
 * pair returns null.
 */
internal fun fileWithUserData(): PsiFile {
  val data = HashMap<Any, Any?>()
  return Proxy.newProxyInstance(PsiFile::class.java.classLoader, arrayOf(PsiFile::class.java)) { _, method, args ->
    when (method.name) {
      "getUserData" -> data[args[0]]
      "putUserData" -> { data[args[0]] = args[1]; null }
      else -> null
    }
  } as PsiFile
}

class OCTimestampValueStorageTest {
  @Test
  fun loadsOnlyTheStoredTimestampButUnsafeLoadReportsIt() {
    val storage = OCTimestampValueStorage<String>("TEST_SNAPSHOT")
    val file = fileWithUserData()
    // Nothing has been stored yet, so there is no value and no timestamp.
    assertNull(storage.loadUnsafe(file))

    storage.store("first", 5, file)
    assertEquals("first", storage.load(5, file))
    // A different timestamp gives null, while loadUnsafe returns the value together with its
    // timestamp.
    assertNull(storage.load(6, file))
    assertEquals("first" to 5L, storage.loadUnsafe(file))

    storage.store("second", 7, file)
    // The later store replaces the first, so timestamp 5 no longer loads.
    assertNull(storage.load(5, file))
    assertEquals("second", storage.load(7, file))
  }
}
