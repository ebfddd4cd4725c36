/*
 * A StatusListener whose onSuccess does nothing, so success results are discarded.
 */
package unnamed;

import com.milatro.listener.StatusListener;

public final class EmptyStatusListener extends StatusListener {
    @Override
    public void onSuccess() {
    }
}
