// Stand-in for the host platform's JBCefBrowser (JCEF, an embedded Chromium): no Chromium runs here, so
// the page is shown in a Swing HTML pane; navigation is asked of the request handlers first.
package com.intellij.ui.jcef;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.network.CefRequest;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JBCefBrowser implements com.intellij.openapi.Disposable {
  private final JEditorPane myPane = new JEditorPane("text/html", "");
  private final Map<String, Object> myProperties = new HashMap<>();
  private final JBCefClient myClient = new JBCefClient();
  private String myUrl = "about:blank";
  private final CefBrowser myCefBrowser = () -> myUrl;

  private JBCefBrowser() {
    myPane.setEditable(false);
    myPane.addHyperlinkListener(e -> {
      if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
      String url = e.getURL() != null ? e.getURL().toString() : e.getDescription();
      CefRequest request = new CefRequest() {
        @Override
        public String getURL() {
          return url;
        }
      };
      for (CefRequestHandlerAdapter handler : myClient.myHandlers) {
        // Handlers get a null frame here, unlike JCEF, which passes the frame being navigated.
        if (handler.onBeforeBrowse(myCefBrowser, null, request, true, false)) return;
      }
      myUrl = url;
    });
  }

  public static @NotNull JBCefBrowserBuilder createBuilder() {
    return new JBCefBrowserBuilder();
  }

  public void setProperty(@NotNull String name, Object value) {
    myProperties.put(name, value);
  }

  public @NotNull JBCefClient getJBCefClient() {
    return myClient;
  }

  public @NotNull CefBrowser getCefBrowser() {
    return myCefBrowser;
  }

  public void loadHTML(@NotNull String html, @NotNull String url) {
    myUrl = url;
    myPane.setText(html);
  }

  public @NotNull JComponent getComponent() {
    return myPane;
  }

  public static class JBCefBrowserBuilder {
    public @NotNull JBCefBrowserBuilder setEnableOpenDevToolsMenuItem(boolean enable) {
      return this;
    }

    public @NotNull JBCefBrowser build() {
      return new JBCefBrowser();
    }
  }

  /**
   * Nothing is released, unlike the platform browser.
   */
  @Override
  public void dispose() {
  }

  public static class JBCefClient {
    private final List<CefRequestHandlerAdapter> myHandlers = new ArrayList<>();

    /**
     * The browser argument is ignored here, unlike the platform client, which ties the handler to
     * it.
     */
    public void addRequestHandler(@NotNull CefRequestHandlerAdapter handler, @NotNull CefBrowser browser) {
      myHandlers.add(handler);
    }
  }
}
