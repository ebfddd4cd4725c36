/*
 * Finishes sending a chat message from the server's reply. handle queues handleResponse on
 * client.executor, which looks up the StatusListener and the pending Message by requestId. With r
 * of 0 the listener succeeds and the conversation is refetched for an UPDATE event. The pending
 * message then takes the server id, sequence, created time and SENT state before its row is
 * rewritten. With any other r the listener gets an error, and the local row is deleted with a
 * DELETE event.
 */
package unnamed;

import android.content.ContentValues;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageSendResponseHandler extends RequestHandler
{

	public static void updateMessageRecord(MilatroClient client, Message message)
	{
		ChatDatabase db = ChatDatabase.getInstance(client.context);
		ContentValues values = ChatDatabase.messageToValues(message);
		// Rows are matched by local_id, so this relies on message.localId already holding
		// localDbId from the reply.
		db.writableDatabase.update("messages", values, "local_id = ?", new String[]{message.getLocalId()});
	}

	public static void deleteMessageRecord(MilatroClient client, String conversationId, Message message)
	{
		ChatDatabase db = ChatDatabase.getInstance(client.context);
		db.deleteMessagesByLocalId(conversationId, client.getUserId(), new String[]{message.getLocalId()});
	}

	@Override
	public void handle(RequestData data, MilatroClient client)
	{
		client.executor.execute(() -> handleResponse(data, client));
	}

	public void handleResponse(RequestData data, MilatroClient client)
	{
		data.parseData();
		try
		{
			int r = data.getInt("r");
			int requestId = data.getInt("requestId");
			String conversationId = data.getString("convId");
			String localDbId = data.getString("localDbId");

			StatusListener statusListener = ListenerRegistry.statusListeners.get(requestId);
			ChangeEventListener listener = client.changeEventListener;
			Message message = client.pendingMessages.get(requestId);

			if (r == 0)
			{
				if (statusListener != null)
				{
					statusListener.onSuccess();
				}
				client.getConversationFromServer(conversationId, new ConversationUpdateListener(listener));

				String messageId = data.getString("msgId");
				// optInt yields 0 when seq is absent, whereas msgId is required and throws if
				// missing.
				int sequence = data.optInt("seq");
				JSONObject json = data.json;
				long createdTime;
				// Without a json object createdTime falls back to 0, which then also becomes
				// updateAt.
				if (json != null)
				{
					createdTime = json.getLong("created");
				}
				else
				{
					createdTime = 0L;
				}

				// With no pending message the success listener and the conversation refetch have
				// already run; only the local update and the final removal are skipped.
				if (message == null)
				{
					return;
				}

				message.conversationId = conversationId;
				message.localId = localDbId;
				message.id = messageId;
				message.setCreatedAt(createdTime);
				message.updateAt = createdTime;
				message.sequence = sequence;
				message.setState(Message.State.SENT);

				// The listener sees the UPDATE before the queued database write on client.databaseExecutor has
				// run.
				if (listener != null)
				{
					MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
					listener.onChangeEvent(change);
				}
				client.databaseExecutor.execute(() -> updateMessageRecord(client, message));
			}
			else
			{
				if (statusListener != null)
				{
					statusListener.onError(new MilatroError(r, "Failed to send a message"));
				}
				if (message == null)
				{
					return;
				}
				// On failure the delete is queued before the DELETE event is sent, the reverse of
				// the success path's order.
				client.databaseExecutor.execute(() -> deleteMessageRecord(client, conversationId, message));
				if (listener != null)
				{
					MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, message);
					listener.onChangeEvent(change);
				}
			}

			client.pendingMessages.remove(requestId);
		}
		catch (JSONException ex)
		{
			Logger.getLogger(MessageSendResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
