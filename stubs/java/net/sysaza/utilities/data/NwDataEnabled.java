// Stand-in for the platform's marker of a class that maps to and from a document.
package net.sysaza.utilities.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NwDataEnabled {

    /** The table the rows are kept in, when they have one of their own. */
    String table() default "";
}
