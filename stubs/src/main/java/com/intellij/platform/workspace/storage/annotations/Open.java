// Stand-in for the host workspace model's @Open annotation (marks an entity data class as open for subclassing).
package com.intellij.platform.workspace.storage.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Open {
}
