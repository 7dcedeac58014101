// Stand-in for the host platform's BalloonBuilder: collects a balloon's look and behaviour, then makes the balloon.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

public class BalloonBuilder {
  private final String myText;
  private long myFadeoutTime;
  private boolean myShowCallout = true;
  private int myAnimationCycle;
  private boolean myHideOnClickOutside;
  private boolean myHideOnKeyOutside;
  private boolean myHideOnLinkClick;
  private boolean myCloseButtonEnabled;

  public BalloonBuilder(@NotNull String text) {
    myText = text;
  }

  public @NotNull String getText() {
    return myText;
  }

  public @NotNull BalloonBuilder setFadeoutTime(long fadeoutTime) {
    myFadeoutTime = fadeoutTime;
    return this;
  }

  public @NotNull BalloonBuilder setShowCallout(boolean showCallout) {
    myShowCallout = showCallout;
    return this;
  }

  public @NotNull BalloonBuilder setAnimationCycle(int time) {
    myAnimationCycle = time;
    return this;
  }

  public @NotNull BalloonBuilder setHideOnClickOutside(boolean hide) {
    myHideOnClickOutside = hide;
    return this;
  }

  public @NotNull BalloonBuilder setHideOnKeyOutside(boolean hide) {
    myHideOnKeyOutside = hide;
    return this;
  }

  public @NotNull BalloonBuilder setHideOnLinkClick(boolean hide) {
    myHideOnLinkClick = hide;
    return this;
  }

  public @NotNull BalloonBuilder setCloseButtonEnabled(boolean enabled) {
    myCloseButtonEnabled = enabled;
    return this;
  }

  /**
   * The balloon made here ignores every setting this builder keeps and its show puts nothing up,
   * unlike the platform's balloon, which appears on screen with them.
   */
  public @NotNull Balloon createBalloon() {
    return new Balloon() {
    };
  }

  private int myCalloutShift;
  private com.intellij.openapi.Disposable myDisposable;

  public @NotNull BalloonBuilder setCalloutShift(int length) {
    myCalloutShift = length;
    return this;
  }

  public @NotNull BalloonBuilder setDisposable(@NotNull com.intellij.openapi.Disposable anchor) {
    myDisposable = anchor;
    return this;
  }

  private String myTitle;
  private boolean myBlockClicksThroughBalloon;
  private java.awt.event.ActionListener myClickHandler;

  public @NotNull BalloonBuilder setTitle(@org.jetbrains.annotations.Nullable String title) {
    myTitle = title;
    return this;
  }

  public @NotNull BalloonBuilder setBlockClicksThroughBalloon(boolean block) {
    myBlockClicksThroughBalloon = block;
    return this;
  }

  /**
   * closeOnClick is ignored in this stub, while the platform also closes the balloon on a click
   * when it is true.
   */
  public @NotNull BalloonBuilder setClickHandler(java.awt.event.ActionListener listener, boolean closeOnClick) {
    myClickHandler = listener;
    return this;
  }

  private java.awt.Color myFillColor;

  public @NotNull BalloonBuilder setFillColor(@NotNull java.awt.Color color) {
    myFillColor = color;
    return this;
  }
}
