// Stand-in for the host platform's BuildOutputParser: turns lines of build output into build events.
package com.intellij.build.output;

import com.intellij.build.events.BuildEvent;
import org.jetbrains.annotations.NotNull;

import java.util.function.Consumer;

public interface BuildOutputParser {
  boolean parse(@NotNull String line, @NotNull BuildOutputInstantReader reader, @NotNull Consumer<? super BuildEvent> messageConsumer);
}
