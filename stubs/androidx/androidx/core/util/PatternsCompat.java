/* Stand-in for the AndroidX Core library class PatternsCompat: only the member the project reads. */
package androidx.core.util;

import java.util.regex.Pattern;

public final class PatternsCompat {
    /**
     * The framework's own pattern for a dotted IPv4 address.
     */
    public static final Pattern IP_ADDRESS = android.util.Patterns.IP_ADDRESS;

    private PatternsCompat() {
    }
}
