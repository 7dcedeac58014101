/*
 * Chooses the dark or light onboarding gradient SVG from the classpath by theme. getResource
 * returns null if that resource is absent.
 */
package com.intellij.clion.ide

import com.intellij.openapi.wm.impl.OnboardingBackgroundImageProviderBase
import java.net.URL

internal class CLionOnboardingBackgroundImageProvider : OnboardingBackgroundImageProviderBase() {
  override fun getImageUrl(isDark: Boolean): URL? {
    return javaClass.getResource(
      if (isDark) "/images/onboardingGradientBackground-dark.svg"
      else "/images/onboardingGradientBackground-light.svg"
    )
  }
}
