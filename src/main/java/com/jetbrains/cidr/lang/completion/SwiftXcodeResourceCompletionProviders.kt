/*
 * Registers Swift string-argument completion for Xcode resources such as fonts, SF Symbols, bundle
 * files, nibs, storyboards, sounds and images. The init block pairs each call-site pattern, built
 * with stringArg and argumentResolvesTo, with one or more SwiftFileResourceCompletionProvider
 * instances. A pattern that lists several call sites matches when any one of them does. When a
 * pattern has several providers, they are registered in the order written.
 */
package com.jetbrains.cidr.lang.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement

class SwiftXcodeResourceCompletionProviders : CompletionContributor() {
  /**
   * Registers every provider at the same place for both BASIC and SMART completion, so each
   * provider answers either invocation; for each provider, BASIC is registered before SMART.
   */
  private fun extend(place: ElementPattern<out PsiElement>, vararg providers: CompletionProvider<CompletionParameters?>) {
    for (provider in providers) {
      extend(CompletionType.BASIC, place, provider)
      extend(CompletionType.SMART, place, provider)
    }
  }

  init {
    // These two providers carry their own place patterns instead of one built here with stringArg.
    extend(SwiftFontResourceCompletionProvider.place, SwiftFontResourceCompletionProvider)
    extend(SwiftSFSymbolsCompletionProvider.place, SwiftSFSymbolsCompletionProvider)

    // Resources
    extend(
      stringArg(argumentResolvesTo("Foundation.Bundle", "path", "forResource")),
      SwiftFileResourceCompletionProvider("ofType")
    )
    // The two Bundle lookups differ only in the string handed to the provider: "ofType" for
    // path(forResource:) and "withExtension" for url(forResource:).
    extend(
      stringArg(argumentResolvesTo("Foundation.Bundle", "url", "forResource")),
      SwiftFileResourceCompletionProvider("withExtension")
    )

    // Nibs
    extend(
      stringArg(
        argumentResolvesTo("UIKit.UIViewController", "init", "nibName"),
        argumentResolvesTo("Cocoa.NSViewController", "init", "nibName"),
        argumentResolvesTo("Foundation.Bundle", "loadNibNamed", null)
      ),
      SwiftFileResourceCompletionProvider(false, false, "xib")
    )

    // Storyboards
    extend(
      stringArg(argumentResolvesTo("UIKit.UIStoryboard", "init", "name")),
      SwiftFileResourceCompletionProvider(false, false, "storyboard")
    )

    // Sounds
    extend(
      stringArg(
        argumentResolvesTo("Foundation.NSSound", "init", "named"),
      ),
      SwiftFileResourceCompletionProvider(
        false, false, *OCXcodeResourceCompletionProviders.EXTENSIONS_NSSound
      )
    )

    // Images
    extend(
      stringArg(
        argumentResolvesTo("UIKit.UIImage", "init", "named"),
        argumentResolvesTo("SwiftUI.Image", "init", null)
      ),
      SwiftFileResourceCompletionProvider(true, false, "imageset"),
      SwiftFileResourceCompletionProvider(false, true, *OCXcodeResourceCompletionProviders.EXTENSIONS_UIImage),
      SwiftFileResourceCompletionProvider(false, false, "png")
    )
    // SwiftUI.Image init is matched twice: with a null argument name in the group above, and with
    // the "name" label here. The three providers get different flag pairs: true/false for
    // "imageset", false/true for the NSImage extensions, then false/false for the same extensions.
    extend(
      stringArg(
        argumentResolvesTo("Cocoa.NSImage", "init", "named"),
        argumentResolvesTo("SwiftUI.Image", "init", "name"),
        argumentResolvesTo("Foundation.Bundle", "image", "forResource"),
        argumentResolvesTo("Foundation.Bundle", "urlForImageResource", null),
        argumentResolvesTo("Foundation.Bundle", "pathForImageResource", null)
      ),
      SwiftFileResourceCompletionProvider(true, false, "imageset"),
      SwiftFileResourceCompletionProvider(
        false, true, *OCXcodeResourceCompletionProviders.EXTENSIONS_NSImage
      ),
      SwiftFileResourceCompletionProvider(
        false, false, *OCXcodeResourceCompletionProviders.EXTENSIONS_NSImage
      )
    )
  }
}
