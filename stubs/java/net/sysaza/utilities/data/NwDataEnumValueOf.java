// Stand-in for the platform's marker of the static method that reads an enum back from its stored text.
package net.sysaza.utilities.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NwDataEnumValueOf {
}
