/*
 * Checks how the Objective-C strings completion provider finds the table of a
 * localizedStringForKey: call. Tree elements are dynamic proxies, so each case builds only the
 * parent and argument links that the provider reads. tableOf asks the provider for a reference
 * twice, once for a key outside any message send and once for a key inside one.
 */
package com.jetbrains.cidr.strings

import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.psi.OCMessageArgument
import com.jetbrains.cidr.lang.psi.OCMessageArgumentSelector
import com.jetbrains.cidr.lang.psi.OCSendMessageExpression
import com.jetbrains.cidr.lang.resolve.references.OCStringResourceReference
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class OCStringsCompletionProviderTest {
  /** A tree element of the engine's interfaces that answers the given methods. */
  private inline fun <reified T> psi(vararg answers: Pair<String, Any?>): T {
    val map = mapOf(*answers)
    // hashCode and equals answer by identity; every other method returns its mapped answer, or
    // null when no answer was given.
    return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
      when (method.name) {
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args[0]
        else -> map[method.name]
      }
    } as T
  }

  /** The table of the reference made for the key of `[bundle localizedStringForKey:@"key" value:nil <selector><table>]`. */
  private fun tableOf(selector: String, table: OCExpression?): String? {
    val key = psi<OCExpression>()
    val third = psi<OCMessageArgument>("getArgumentSelector" to psi<OCMessageArgumentSelector>("getSelectorName" to selector),
                                       "getArgumentExpression" to table)
    // The table argument is the third one; the first two arguments answer every method with null.
    val send = psi<OCSendMessageExpression>("getArguments" to listOf(psi<OCMessageArgument>(), psi<OCMessageArgument>(), third))
    val keyInSend = psi<OCExpression>("getParent" to send)
    val provider = OCStringsCompletionProviders().providers.single() as OCStringsCompletionProvider
    assertEquals("localizedStringForKey:", provider.methodSelector)
    assertNull((provider.createReference(key, null) as OCStringResourceReference).tableName)
    return (provider.createReference(keyInSend, null) as OCStringResourceReference).tableName
  }

  private fun literal(text: String, ns: Boolean) = psi<OCLiteralExpression>("getUnescapedLiteralText" to text, "isNSStringLiteral" to ns)

  @Test
  fun tableComesFromTheTableArgumentAndDefaultsToLocalizable() {
    // A literal Main gives Main and an empty NSString literal falls back to Localizable. The
    // non-NSString literal 0 also gives Localizable, while 1 gives null, and any selector other
    // than table: gives null.
    assertEquals("Main", tableOf("table:", literal("Main", true)))
    assertEquals("Localizable", tableOf("table:", literal("", true)))
    assertEquals("Localizable", tableOf("table:", literal("0", false)))
    assertNull(tableOf("table:", literal("1", false)))
    assertNull(tableOf("bundle:", literal("Main", true)))
  }
}
