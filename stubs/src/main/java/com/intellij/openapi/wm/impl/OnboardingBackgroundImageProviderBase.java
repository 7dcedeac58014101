// Stand-in for the host platform's OnboardingBackgroundImageProviderBase: gives the background image of the onboarding screens.
package com.intellij.openapi.wm.impl;

import java.net.URL;

public abstract class OnboardingBackgroundImageProviderBase {
  /** The image for the light or dark theme; null when there is none. */
  public abstract URL getImageUrl(boolean isDark);
}
