package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles the server's reply to a create-conversation request.
 */
public final class ConversationCreateResponseHandler extends RequestHandler
{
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
			// The client.callbackListeners entry is read but not removed here.
			CallbackListener listener = client.callbackListeners.get(requestId);
			// An r of 2 is handled like success: the conversation is fetched, and the fetch's own
			// error is reported if that fetch fails.
			if (r == 0 || r == 2)
			{
				String conversationId = data.optString("convId");
				client.getConversationFromServer(conversationId, new ConversationCreateListener(listener, client, r));
			}
			else
			{
				if (listener != null)
				{
					listener.onError(new MilatroError(r, "Failed to create a conversation"));
				}
			}
		}
		catch (JSONException ex)
		{
			Logger.getLogger(ConversationCreateResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
