// Stand-in for the platform's field-to-key mapping annotation.
package net.sysaza.utilities.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NwDataField {

    String key();

    NwDataFieldType type() default NwDataFieldType.TEXT;

    /** Not enforced by the stand-in. */
    boolean required() default false;

    MismatchMode mismatch() default MismatchMode.FAIL;

    enum MismatchMode {
        /** A stored value of another type fails the mapping (numbers still widen or narrow). */
        FAIL,
        /** Numbers and numeric text are converted to the field's type. */
        ATTEMPT_CONVERSION
    }
}
