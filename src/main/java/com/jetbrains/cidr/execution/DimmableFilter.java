package com.jetbrains.cidr.execution;

/**
 * A console filter that can be told to show its highlighting dimmed.
 */
public interface DimmableFilter {
  void dimHighlighting();
}
