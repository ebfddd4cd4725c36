/*
 * Holder for the HTTP base URL, created on first use and shared by the whole process. The field is
 * volatile and checked twice around the lock, so other threads see a fully built instance.
 */
package unnamed;

/**
 * Settings of the HTTP side of the server (file upload, call stats). baseUrl has no trailing
 * slash; the callers append paths such as "/v1/calltracelog". It stays null until the app sets it.
 */
public final class ApiConfig {
    public static volatile ApiConfig instance;
    public String baseUrl;

    public static ApiConfig getInstance() {
        if (instance == null) {
            synchronized (ApiConfig.class) {
                if (instance == null) {
                    instance = new ApiConfig();
                }
            }
        }
        return instance;
    }
}
