/*
 * Gives callers the OkHttpClient that HttpClient.getInstance() supplies.
 */
package cz.dornetix.data;

import cz.dornetix.tools.HttpClient;

import okhttp3.OkHttpClient;

public class DataManager {
    public static OkHttpClient getHttpClient() {
        return HttpClient.getInstance().getClient();
    }
}
