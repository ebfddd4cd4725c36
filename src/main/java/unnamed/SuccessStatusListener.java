/*
 * A StatusListener whose onSuccess does nothing when success is reported.
 */
package unnamed;

import com.milatro.listener.StatusListener;

public final class SuccessStatusListener extends StatusListener {

    @Override
    public final void onSuccess() {
    }
}
