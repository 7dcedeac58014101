// Stand-in for the Ruby plugin's GemManager: the gems installed in a Ruby SDK; without the Ruby plugin none are known.
package org.jetbrains.plugins.ruby.gem;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

public class GemManager {
  public static final Topic<GemSetListener> GEMSET_CHANGED_TOPIC = new Topic<>("Gem set changes", GemSetListener.class);

  private static final GemManager INSTANCE = new GemManager();

  public interface GemSetListener {
    void gemSetChanged();
  }

  public static @NotNull GemManager getInstance() {
    return INSTANCE;
  }

  /** The installed versions of the gem in the SDK; none are known here. */
  public @NotNull Collection<GemInfo> getAllGems(@Nullable Sdk sdk, @NotNull String gemName) {
    return Collections.emptyList();
  }

  public void refresh(@Nullable Sdk sdk) {
  }
}
