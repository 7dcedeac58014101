/*
 * Builds a form of three mutually exclusive radio buttons for choosing the external documentation
 * browser, and maps between them and OCExternalDocSettings.Browser. The constructor builds the
 * layout and the button group. loadSettings selects the button that matches a settings object, and
 * getBrowser reads the selection back. In both directions the web browser is the fallback.
 */
package com.jetbrains.cidr.settings;

import com.intellij.DynamicBundle;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.cidr.documentation.settings.OCExternalDocSettings;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class OCExternalDocOptionsPanel {
  private JPanel myRoot;
  private JRadioButton myDefaultWebBrowserRadioButton;
  private JRadioButton myDashRadioButton;
  private JRadioButton myXcodeRadioButton;

  public OCExternalDocOptionsPanel() {
    $$$setupUI$$$();
  }

  public JPanel getRoot() {
    return myRoot;
  }

  /**
   * Any value other than DASH or XCODE selects the web browser button. Because the buttons share a
   * ButtonGroup, selecting one clears the previous selection.
   */
  public void loadSettings(OCExternalDocSettings settings) {
    switch (settings.getBrowser()) {
      case DASH -> myDashRadioButton.setSelected(true);
      case XCODE -> myXcodeRadioButton.setSelected(true);
      default -> myDefaultWebBrowserRadioButton.setSelected(true);
    }
  }

  /**
   * Dash is checked before Xcode. If neither is selected, including when nothing is selected at
   * all, WEB_BROWSER is returned.
   */
  public OCExternalDocSettings.Browser getBrowser() {
    if (myDashRadioButton.isSelected()) return OCExternalDocSettings.Browser.DASH;
    if (myXcodeRadioButton.isSelected()) return OCExternalDocSettings.Browser.XCODE;
    return OCExternalDocSettings.Browser.WEB_BROWSER;
  }

  // Builds the form layout: a titled group of browser radio buttons above a vertical spacer.
  private void $$$setupUI$$$() {
    JPanel rootPanel = new JPanel();
    myRoot = rootPanel;
    rootPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    JPanel browserPanel = new JPanel();
    browserPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    browserPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    browserPanel.putClientProperty("html.disable", Boolean.FALSE);
    // Row 0 of the root grid holds the browser group. Fill 3 stretches it both ways, and size
    // policies 3 let it shrink and grow.
    rootPanel.add(browserPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    browserPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(BorderFactory.createEtchedBorder(),
      DynamicBundle.getBundle("messages/AppCodeBundle", OCExternalDocOptionsPanel.class)
        .getString("cocoa.pods.border.title.documentation.browser"), 0, 0, null, null));
    JRadioButton webBrowserButton = new JRadioButton();
    myDefaultWebBrowserRadioButton = webBrowserButton;
    $$$loadButtonText$$$(webBrowserButton,
      DynamicBundle.getBundle("messages/AppCodeBundle", OCExternalDocOptionsPanel.class)
        .getString("cocoa.pods.radio.button.default.web.browser"));
    // Anchor 8 is west with no fill, so each button sits left-aligned in its own row (0, 1, 2).
    browserPanel.add(webBrowserButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    JRadioButton dashButton = new JRadioButton();
    myDashRadioButton = dashButton;
    $$$loadButtonText$$$(dashButton,
      DynamicBundle.getBundle("messages/AppCodeBundle", OCExternalDocOptionsPanel.class)
        .getString("cocoa.pods.radio.button.dash"));
    browserPanel.add(dashButton, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    JRadioButton xcodeButton = new JRadioButton();
    myXcodeRadioButton = xcodeButton;
    $$$loadButtonText$$$(xcodeButton,
      DynamicBundle.getBundle("messages/AppCodeBundle", OCExternalDocOptionsPanel.class)
        .getString("documentation.externalBrowser.xcode"));
    browserPanel.add(xcodeButton, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    // The spacer fills vertically with vertical policy 6 (can grow and wants to grow), so it takes
    // the spare height and keeps the browser group at the top.
    rootPanel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    // Grouping makes the three buttons exclusive, so at most one is selected at a time.
    ButtonGroup group = new ButtonGroup();
    group.add(webBrowserButton);
    group.add(dashButton);
    group.add(xcodeButton);
  }

  /**
   * Returns the same panel as getRoot.
   */
  public JComponent $$$getRootComponent$$$() {
    return myRoot;
  }

  // '&' marks the mnemonic character; '&&' stands for a literal ampersand.
  private void $$$loadButtonText$$$(AbstractButton button, String text) {
    StringBuffer buffer = new StringBuffer();
    int haveMnemonic = 0;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    // For example, "&Dash" gives the text "Dash" with mnemonic 'D' at index 0, and "A&&B" gives
    // "A&B" with no mnemonic.
    for (int index = 0; index < text.length(); index++) {
      if (text.charAt(index) == '&') {
        index++;
        // A lone '&' at the end of the text is dropped.
        if (index == text.length()) {
          break;
        }
        // Only the first single '&' sets the mnemonic; later ones are just removed. For "&&", the
        // second '&' is appended as a literal. mnemonicIndex is a position in the output text, so
        // "Open &Xcode" gives index 5.
        if (haveMnemonic == 0 && text.charAt(index) != '&') {
          haveMnemonic = 1;
          mnemonic = text.charAt(index);
          mnemonicIndex = buffer.length();
        }
      }
      buffer.append(text.charAt(index));
    }
    button.setText(buffer.toString());
    // Text without a mnemonic leaves the button's existing mnemonic untouched.
    if (haveMnemonic != 0) {
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
