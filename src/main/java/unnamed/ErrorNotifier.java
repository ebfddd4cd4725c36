/*
 * Reports errorCode and message as a MilatroError to listener.onError; a null listener throws.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class ErrorNotifier {

    public static void notifyError(int errorCode, String message, StatusListener listener) {
        listener.onError(new MilatroError(errorCode, message));
    }
}
