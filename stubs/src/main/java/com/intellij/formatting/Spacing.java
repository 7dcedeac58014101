// Stand-in for the host platform's Spacing: the spaces and line breaks between two formatting blocks.
package com.intellij.formatting;

public class Spacing {
}
