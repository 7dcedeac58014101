// Stand-in for the JCEF request (org.cef): a navigation or resource request of a Chromium browser.
package org.cef.network;

public abstract class CefRequest {
  public abstract String getURL();
}
