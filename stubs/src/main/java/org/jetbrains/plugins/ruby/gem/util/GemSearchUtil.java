// Stand-in for the Ruby plugin's GemSearchUtil: picks the newest gem that passes a filter.
package org.jetbrains.plugins.ruby.gem.util;

import com.intellij.util.Function;
import com.intellij.util.text.VersionComparatorUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.gem.GemInfo;

import java.util.Collection;

public final class GemSearchUtil {
  private GemSearchUtil() {
  }

  public static @Nullable GemInfo findGem(@NotNull Collection<GemInfo> gems, @NotNull Function<GemInfo, Boolean> filter) {
    GemInfo result = null;
    for (GemInfo each : gems) {
      if (!Boolean.TRUE.equals(filter.fun(each))) continue;
      if (result == null || VersionComparatorUtil.compare(each.getVersion(), result.getVersion()) > 0) result = each;
    }
    return result;
  }
}
