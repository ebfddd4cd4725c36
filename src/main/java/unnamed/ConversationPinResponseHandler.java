/*
 * Applies a server pin or unpin notice to a locally stored conversation. handle queues
 * handlePinChange on client.executor. handlePinChange parses msgId, convId and isPin, loads that
 * conversation for the current user from ChatDatabase and sets or clears pinnedMsgId. It then
 * queues the write and sends an UPDATE event. A conversation missing locally is ignored, and JSON
 * errors are only logged.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ConversationPinResponseHandler extends RequestHandler
{
	public static void handlePinChange(RequestData data, MilatroClient client)
	{
		data.parseData();
		try
		{
			String messageId = data.getString("msgId");
			String conversationId = data.getString("convId");
			boolean isPin = data.getBoolean("isPin");

			ChatDatabase db = ChatDatabase.getInstance(client.context);
			Conversation conversation = db.getConversation(conversationId, client.getUserId());
			if (conversation != null)
			{
				if (isPin)
				{
					conversation.pinnedMsgId = messageId;
				}
				else
				{
					// Unpinning stores an empty string rather than null, and msgId is still
					// required by getString above even when isPin is false.
					conversation.pinnedMsgId = "";
				}
				// The write is queued on client.databaseExecutor, so the UPDATE event can reach the listener
				// first.
				client.databaseExecutor.execute(() -> db.updateConversation(conversation));
				ChangeEventListener changeEventListener = client.changeEventListener;
				if (changeEventListener != null)
				{
					MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
					changeEventListener.onChangeEvent(milatroChange);
				}
			}
		}
		catch (JSONException ex)
		{
			Logger.getLogger(ConversationPinResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	@Override
	public void handle(RequestData data, MilatroClient client)
	{
		client.executor.execute(() -> handlePinChange(data, client));
	}
}
