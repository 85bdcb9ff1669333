package com.bralerix.qcb.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralerix.qcb.AppTest;
import com.bralerix.qcb.stubs.DeviceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class MyUdpPluginTest extends AppTest {
    private static final int PORT = 41234;
    private static final Map<String, String> DEVICES = new TreeMap<>(Map.of(
            "192.0.2.2", "{\"clientId\":\"cam-1\",\"hostname\":\"hall\"}",
            "192.0.2.3", "{\"clientId\":\"cam-2\",\"hostname\":\"gate\"}",
            "192.0.2.4", "hello"));

    @Before
    public void onlyTheTestSubnetIsThere() throws Exception {
        // Discovery broadcasts on every interface: it runs only in build/test.sh's network namespace.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // A host interface would let the broadcast leave the test subnet, so the test fails
            // with a hint to use the script.
            assertTrue("run through build/test.sh: " + nif, nif.isLoopback() || nif.getName().startsWith("qcb"));
        }
    }

    private JSONArray discover(String options) throws Exception {
        return data(call("MyUdpPlugin", "sendUdpBroadcast", options)).getJSONArray("devices");
    }

    @Test
    public void sendUdpBroadcastFindsTheDeviceWithTheClientId() throws Exception {
        try (DeviceStandIn devices = new DeviceStandIn(PORT, DEVICES)) {
            // Both cam-1 and cam-2 answer, but only the device whose clientId matches is returned.
            JSONArray found = discover("{\"port\":" + PORT + ",\"clientId\":\"cam-2\"}");
            assertEquals(1, found.length());
            JSONObject device = found.getJSONObject(0);
            assertEquals("192.0.2.3", device.getString("ip"));
            assertEquals("cam-2", device.getString("clientId"));
            assertEquals("gate", device.getString("hostname"));
        }
    }

    @Test
    public void withoutClientIdEveryDeviceAnsweringJsonIsFound() throws Exception {
        try (DeviceStandIn devices = new DeviceStandIn(PORT, DEVICES)) {
            Map<String, String> found = new TreeMap<>();
            JSONArray answered = discover("{\"port\":" + PORT + "}");
            for (int i = 0; i < answered.length(); i++) {
                JSONObject device = answered.getJSONObject(i);
                found.put(device.getString("ip"), device.getString("clientId") + "@" + device.getString("hostname"));
            }
            assertEquals(Map.of("192.0.2.2", "cam-1@hall", "192.0.2.3", "cam-2@gate"), found);
        }
    }

    @Test
    public void withNoDeviceAnsweringItSearchesOnceMoreThenAnswersEmpty() throws Exception {
        try (DeviceStandIn silent = new DeviceStandIn(PORT, Map.of())) {
            assertEquals(0, discover("{\"port\":" + PORT + "}").length());
            // Each search sends from its own socket, so two distinct source ports mean the first
            // search plus one retry.
            assertEquals(2, silent.discoverers().stream().map(a -> ((InetSocketAddress) a).getPort()).distinct().count());
        }
    }
}
