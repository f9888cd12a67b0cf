/*
 * Wraps a status code, an optional message and a payload, and treats a code as success when it is
 * in 200..299 or is 0.
 */
package cz.dornetix.tools;

public class DataResponse {
    private int code;

    private String message;

    private Object data;

    public DataResponse(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static DataResponse fromCode(int code) {
        return new DataResponse(code, null, null);
    }

    public static DataResponse of(int code, String message, Object data) {
        return new DataResponse(code, message, data);
    }

    public boolean isSuccess() {
        // Example: 204 and 0 succeed, while 304 and 404 fail.
        if (this.code >= 200 && this.code < 300) {
            return true;
        } else if (this.code == 0) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        // On success the output shows only the data; on failure it adds the code and message.
        if (isSuccess()) {
            return "DataResponse [SUCCESS], data: " + data;
        } else {
            return "DataResponse [" + code + ": " + message + "]" + ", data: " + data;
        }
    }
}
