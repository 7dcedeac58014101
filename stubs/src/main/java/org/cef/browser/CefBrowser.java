// Stand-in for the JCEF browser interface (org.cef): a Chromium browser instance; no Chromium runs here.
package org.cef.browser;

public interface CefBrowser {
  String getURL();
}
