/*
 * StatusListener whose onSuccess does nothing, for calls whose result is ignored.
 */
package unnamed;

import com.milatro.listener.StatusListener;

public final class EmptyStatusListener2 extends StatusListener {

	@Override
	public void onSuccess() {
	}
}
