/*
 * Checks that the points-to value provider stores values in a file's user data and loads them back
 * only for the same range and through the same provider instance.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class OCVarPointsToValProviderImplTest {
  /**
   * The file keeps user data in a map and throws on any other call, so the provider can touch
   * nothing else.
   */
  private fun fileWithUserData(): PsiFile {
    val data = HashMap<Key<*>, Any?>()
    return Proxy.newProxyInstance(PsiFile::class.java.classLoader, arrayOf(PsiFile::class.java)) { _, method, args ->
      when (method.name) {
        "getUserData" -> data[args[0] as Key<*>]
        "putUserData" -> { data[args[0] as Key<*>] = args[1]; null }
        else -> throw UnsupportedOperationException(method.name)
      }
    } as PsiFile
  }

  @Test
  fun `values load back only for the exact stored range and the same provider`() {
    val file = fileWithUserData()
    val provider = OCVarPointsToValProviderImpl()
    assertNull(provider.loadValues(TextRange(0, 3), file))

    provider.storeValue(mapOf(TextRange(0, 3) to setOf("a", "b")), file)
    assertEquals(setOf("a", "b"), provider.loadValues(TextRange(0, 3), file))
    // A wider range containing the stored one still finds nothing.
    assertNull(provider.loadValues(TextRange(0, 4), file))
    // A second provider does not see the first one's values.
    assertNull(OCVarPointsToValProviderImpl().loadValues(TextRange(0, 3), file))
  }
}
