/*
 * Callback for background work that receives its result wrapped in the library's own Optional,
 * which may be empty.
 */
package games.my.mrgs.utils;

import games.my.mrgs.utils.optional.Optional;

public interface MRGSAction<T> {
    void execute(Optional<T> result);
}
