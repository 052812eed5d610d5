package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Some annotation with a level option and a flag. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface RetainedLevelFlag {
    /** The level value. */
    int level() default 0;

    /** An optional flag. */
    boolean enabled() default false;
}
