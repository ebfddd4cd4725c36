/*
 * Wraps a key and a value as a WebRTC MediaConstraints.KeyValuePair and appends it to the given
 * list.
 */
package unnamed;

import java.util.List;

import org.webrtc.MediaConstraints;

public final class MediaConstraintUtils {

    public static void addConstraint(
            final String key,
            final String value,
            List constraints
    ) {
        constraints.add(new MediaConstraints.KeyValuePair(key, value));
    }
}
