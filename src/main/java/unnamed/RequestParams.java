package unnamed;

public final class RequestParams {
    /**
     * Writes the request id and a text value (a conversation, call or room id, or the like) into the
     * request under the keys the caller supplies. The id is stored boxed as an Integer.
     */
    public static void putRequestParams(int requestId, RequestData request, String requestIdKey, String key, String value) {
        request.put(requestIdKey, requestId);
        request.put(key, value);
    }
}
