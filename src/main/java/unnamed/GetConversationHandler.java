/*
 * On client.executor, reads convId from the request and fetches that conversation from the server,
 * passing a TimeoutInQueueCallback for the same client.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class GetConversationHandler extends RequestHandler {

  @Override
  public final void handle(RequestData requestData, MilatroClient client) {
    client.executor.execute(() -> {
      requestData.parseData();
      String conversationId = requestData.optString("convId");
      client.getConversationFromServer(conversationId, new TimeoutInQueueCallback(client));
    });
  }
}
