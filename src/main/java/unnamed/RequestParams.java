package unnamed;

public final class RequestParams {
    /**
     * Writes the request id and project id into the request under the keys the caller supplies.
     * The id is stored boxed as an Integer.
     */
    public static void putRequestParams(int requestId, RequestData request, String requestIdKey, String requestKey, String projectId) {
        request.put(requestIdKey, Integer.valueOf(requestId));
        request.put(requestKey, projectId);
    }
}
