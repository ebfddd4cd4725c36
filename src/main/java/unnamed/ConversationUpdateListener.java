/*
 * Turns a fetched Conversation into an UPDATE change event for the given ChangeEventListener; with
 * a null listener the result is dropped. Errors fall through to the inherited
 * CallbackListener.onError.
 */
package unnamed;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class ConversationUpdateListener extends CallbackListener
{
	public final ChangeEventListener listener;

	public ConversationUpdateListener(ChangeEventListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onSuccess(Object obj)
	{
		Conversation conversation = (Conversation) obj;
		if (listener != null)
		{
			MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
			listener.onChangeEvent(milatroChange);
		}
	}
}
