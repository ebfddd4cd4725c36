/*
 * Handles a server notice that messages were deleted from a conversation. For each id it emits a
 * DELETE change for the locally stored copy. It then queues their removal from the database and
 * fetches the conversation again, so listeners also get an UPDATE. handle runs all of this on
 * client.executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public final class MessageDeleteHandler extends RequestHandler {

  @Override
  public final void handle(RequestData requestData, MilatroClient client) {
    client.executor.execute(() -> handleMessagesDeleted(requestData, client));
  }

  public final void handleMessagesDeleted(RequestData requestData, MilatroClient client) {
    requestData.parseData();
    try {
      String convId = requestData.getString("convId");
      JSONArray msgIds = (JSONArray) requestData.getObject("msgIds");
      ChatDatabase database = ChatDatabase.getInstance(client.context);
      // A missing or empty msgIds array does nothing, not even a conversation refresh.
      if (!JsonUtils.isEmptyArray(msgIds)) {
        String[] ids = new String[msgIds.length()];
        ChangeEventListener changeEventListener = client.changeEventListener;
        for (int i = 0; i < msgIds.length(); i++) {
          String msgId = msgIds.getString(i);
          ids[i] = msgId;
          // The lookup runs before the delete is queued, so the message is still stored here. An
          // id with no stored message gets no DELETE event but is still passed to the delete.
          Message message = database.getMessage(convId, msgId, client.getUserId());
          if (message != null) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, message);
            if (changeEventListener != null) {
              changeEventListener.onChangeEvent(change);
            }
          }
        }
        client.databaseExecutor.execute(
            () -> database.deleteMessagesById(convId, client.getUserId(), ids));

        // The refreshed conversation reaches the same listener captured above, wrapped as an
        // UPDATE.
        client.getConversationFromServer(convId, new ConversationUpdateCallback3(changeEventListener));
      }
    } catch (JSONException e) {
      Logger.getLogger(MessageDeleteHandler.class.getName()).log(Level.SEVERE, null, e);
    }
  }
}
