// Stand-in for the platform's consumer that may throw.
package net.sysaza.utilities.function;

import net.sysaza.utilities.exceptions.NwException;

@FunctionalInterface
public interface NwConsumer<T> {

    void accept(T value) throws NwException;
}
