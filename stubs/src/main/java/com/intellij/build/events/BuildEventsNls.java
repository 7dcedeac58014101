// Stand-in for the host platform's BuildEventsNls: annotations naming where a build event text is shown.
package com.intellij.build.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public final class BuildEventsNls {
  private BuildEventsNls() {
  }

  @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
  public @interface Message {
  }

  @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
  public @interface Title {
  }
}
