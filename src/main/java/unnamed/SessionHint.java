/*
 * Runtime-visible marker for types, carrying an enabled flag, default false, and a level, default
 * 0.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface SessionHint {
    boolean enabled() default false;
    int level() default 0;
}
