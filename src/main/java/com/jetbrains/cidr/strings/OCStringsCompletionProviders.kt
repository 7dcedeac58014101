/*
 * Offers one strings completion provider, built for the NSBundle class and the
 * localizedStringForKey: selector.
 */
package com.jetbrains.cidr.strings

import com.jetbrains.cidr.lang.resolve.references.OCResourceCompletionProvider
import com.jetbrains.cidr.lang.resolve.references.OCResourceCompletionProviders

class OCStringsCompletionProviders : OCResourceCompletionProviders {
  override fun getProviders(): List<OCResourceCompletionProvider> {
    return listOf(
      OCStringsCompletionProvider("NSBundle", "localizedStringForKey:")
    )
  }
}
