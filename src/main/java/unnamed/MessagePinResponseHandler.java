/*
 * Handles the server's reply to a message pin or unpin request. handle queues handlePinResponse on
 * client.executor, and the reply's requestId selects both the waiting StatusListener in
 * ListenerRegistry and the pending Message in client.pendingMessages. With r of 0 the listener
 * gets onSuccess, and the message's conversation has pinnedMsgId set or cleared, then saved and
 * announced as an UPDATE. Any other r reaches the listener as a MilatroError with the reply's
 * message text.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class MessagePinResponseHandler extends RequestHandler
{
	public static void handlePinResponse(RequestData data, MilatroClient client)
	{
		data.parseData();
		try
		{
			int r = data.getInt("r");
			int requestId = data.getInt("requestId");
			boolean isPin = data.getBoolean("isPin");

			// The status listener entry is read here but not removed from ListenerRegistry.
			StatusListener statusListener = ListenerRegistry.statusListeners.get(requestId);
			ChatDatabase db = ChatDatabase.getInstance(client.context);

			if (r == 0)
			{
				if (statusListener != null)
				{
					statusListener.onSuccess();
				}
				Message message = client.pendingMessages.get(requestId);
				if (message != null)
				{
					Conversation conversation = db.getConversation(message.getConversationId(), client.getUserId());
					if (conversation != null)
					{
						if (isPin)
						{
							conversation.pinnedMsgId = message.getId();
						}
						else
						{
							conversation.pinnedMsgId = "";
						}
						// The database write is queued on client.databaseExecutor, so the UPDATE event can reach
						// the listener before the row is written.
						client.databaseExecutor.execute(() -> db.updateConversation(conversation));
						ChangeEventListener changeEventListener = client.changeEventListener;
						if (changeEventListener != null)
						{
							MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
							changeEventListener.onChangeEvent(milatroChange);
						}
					}
					// The pending message is removed only on success with a message present; a
					// failure reply leaves its entry in client.pendingMessages.
					client.pendingMessages.remove(requestId);
				}
			}
			else
			{
				if (statusListener != null)
				{
					// message is read only when a listener exists, so only then can a missing
					// message field raise the JSONException that gets logged.
					String message = data.getString("message");
					statusListener.onError(new MilatroError(r, message));
				}
			}
		}
		catch (JSONException ex)
		{
			Logger.getLogger(MessagePinResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	@Override
	public void handle(RequestData data, MilatroClient client)
	{
		client.executor.execute(() -> handlePinResponse(data, client));
	}
}
