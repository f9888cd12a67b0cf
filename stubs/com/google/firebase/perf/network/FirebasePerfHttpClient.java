package com.google.firebase.perf.network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/** Stand-in for Firebase Performance (not served here): hands the request on to the Apache client. */
public class FirebasePerfHttpClient {
    /**
     * Delegates without recording any timing.
     */
    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        return client.execute(request);
    }
}
