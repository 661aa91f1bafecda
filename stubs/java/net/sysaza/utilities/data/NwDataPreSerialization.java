// Stand-in for the platform's marker of methods run before an object is written to a document.
package net.sysaza.utilities.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NwDataPreSerialization {
}
