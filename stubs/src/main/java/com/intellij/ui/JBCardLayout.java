// Stand-in for the host platform's JBCardLayout: a card layout (without the sliding animation).
package com.intellij.ui;

import java.awt.CardLayout;

public class JBCardLayout extends CardLayout {
}
