/*
 * Sends a request through SimpleWebServiceClient to a local MaterialListServer, with a query value
 * holding spaces, '&' and '=', and checks that a JSON answer with a list comes back.
 */
package com.selrato.webapi.service;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.selrato.server.MaterialListServer;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests of the plain web service client, sent to the material list stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SimpleWebServiceClientTest {
    @Test
    public void parameterValuesWithSpacesAndSignsAreSent() throws Exception {
        MaterialListServer server = new MaterialListServer(0, Files.createTempDirectory("list").toFile());
        try {
            SimpleWebServiceClient client = new SimpleWebServiceClient(null)
                    .setBaseUrl(server.getListUrl().replace("materials.json", ""));
            client.init("user", "token", "scope");
            Bundle params = new Bundle();
            params.putString("q", "red & blue = 2 colours");
            JSONObject json = (JSONObject) client.getOperationJob("materials.json", params).run(null);
            assertTrue(json.has("newList"));
        } finally {
            // Stops the server even when the request or the assertion fails.
            server.stop();
        }
    }
}
