/*
 * Persists, at application level, which browser opens external documentation. The platform saves
 * the State holder it gets from getState and hands a restored one to loadState, and callers reach
 * the single service through getInstance. Reads go through getBrowser, which falls back to the web
 * browser on a null choice; getSupportedBrowser adds a second fallback on top.
 */
package com.jetbrains.cidr.documentation.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;

/**
 * Application-level choice of the browser that opens external documentation.
 */
@State(name = "OCExternalDocSettings", storages = @Storage("other.xml"))
public class OCExternalDocSettings implements PersistentStateComponent<OCExternalDocSettings.State> {
  public enum Browser {WEB_BROWSER, DASH, XCODE, INGREDIENTS}

  public static class State {
    /**
     * Public and mutable so the state serializer can read and write it; a stored null is covered
     * by getBrowser.
     */
    public Browser browser = Browser.WEB_BROWSER;
  }

  private State myState = new State();

  @NotNull
  public static OCExternalDocSettings getInstance() {
    return ApplicationManager.getApplication().getService(OCExternalDocSettings.class);
  }

  /**
   * The chosen browser, or the web browser when the choice is one no longer offered.
   */
  @NotNull
  public static Browser getSupportedBrowser() {
    Browser browser = getInstance().getBrowser();
    return browser == Browser.INGREDIENTS ? Browser.WEB_BROWSER : browser;
  }

  @NotNull
  public Browser getBrowser() {
    return myState.browser != null ? myState.browser : Browser.WEB_BROWSER;
  }

  public void setBrowser(@NotNull Browser browser) {
    myState.browser = browser;
  }

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // The loaded object replaces the current one outright, so later setBrowser calls change it and
    // getState saves it.
    myState = state;
  }
}
