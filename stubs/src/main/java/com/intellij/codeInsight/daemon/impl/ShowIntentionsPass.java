// Stand-in for the host platform's ShowIntentionsPass: the actions the intention menu of an editor offers.
package com.intellij.codeInsight.daemon.impl;

import java.util.ArrayList;
import java.util.List;

public final class ShowIntentionsPass {
  private ShowIntentionsPass() {
  }

  public static final class IntentionsInfo {
    public final List<HighlightInfo.IntentionActionDescriptor> intentionsToShow = new ArrayList<>();
    public final List<HighlightInfo.IntentionActionDescriptor> errorFixesToShow = new ArrayList<>();
  }
}
