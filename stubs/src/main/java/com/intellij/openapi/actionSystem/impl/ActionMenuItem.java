// Stand-in for the host platform's ActionMenuItem: the menu item that shows one action in a menu.
package com.intellij.openapi.actionSystem.impl;

import javax.swing.JMenuItem;

public class ActionMenuItem extends JMenuItem {
}
