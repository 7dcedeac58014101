// Stand-in for the host platform's FlatWelcomeFrame: the welcome screen's frame and its layout option.
package com.intellij.openapi.wm.impl.welcomeScreen;

public final class FlatWelcomeFrame {
  public static final boolean USE_TABBED_WELCOME_SCREEN = Boolean.parseBoolean(System.getProperty("use.tabbed.welcome.screen", "true"));

  private FlatWelcomeFrame() {
  }
}
