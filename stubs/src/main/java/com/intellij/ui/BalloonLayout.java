// Stand-in for the host platform's BalloonLayout: where a frame stacks its notification balloons.
package com.intellij.ui;

public interface BalloonLayout {
}
