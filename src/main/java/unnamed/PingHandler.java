package unnamed;

import com.milatro.MilatroClient;

public final class PingHandler extends RequestHandler {

    @Override
    public void handle(RequestData requestData, MilatroClient client) {
        // Every incoming ping is answered with a new PING request. The reply is dropped when
        // client.requestDispatcher is null.
        RequestData ping = new RequestData(CommandType.PING);
        RequestDispatcher requestDispatcher = client.requestDispatcher;
        if (requestDispatcher != null) {
            requestDispatcher.enqueue(ping);
        }
    }
}
