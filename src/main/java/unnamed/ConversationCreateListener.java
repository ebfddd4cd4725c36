/*
 * Completes a conversation-create flow once the created conversation has been fetched. The fetched
 * Conversation goes to the caller's listener, then reaches client.changeEventListener as an INSERT
 * change. Fetch errors go only to the caller's listener, with no change event.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class ConversationCreateListener extends CallbackListener
{
	public final CallbackListener listener;
	public final MilatroClient client;
	public final int resultCode;

	public ConversationCreateListener(CallbackListener listener, MilatroClient client, int resultCode)
	{
		this.listener = listener;
		this.client = client;
		this.resultCode = resultCode;
	}

	@Override
	public void onError(MilatroError err)
	{
		super.onError(err);
		if (listener != null)
		{
			// The fetch error is passed on: resultCode is the create reply's success code (0 or 2).
			listener.onError(err);
		}
	}

	@Override
	public void onSuccess(Object obj)
	{
		// obj is expected to be a Conversation; the cast throws otherwise.
		Conversation conversation = (Conversation) obj;
		if (listener != null)
		{
			listener.onSuccess(conversation);
		}
		// The caller's callback runs before client.changeEventListener receives the INSERT event.
		ChangeEventListener changeEventListener = client.changeEventListener;
		if (changeEventListener != null)
		{
			MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.INSERT, conversation);
			changeEventListener.onChangeEvent(milatroChange);
		}
	}
}
