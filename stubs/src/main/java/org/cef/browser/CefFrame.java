// Stand-in for the JCEF frame interface (org.cef): a frame of a Chromium browser page.
package org.cef.browser;

public interface CefFrame {
  String getURL();
}
