package com.bralerix.qcb.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the devices on the local network that answer discovery. It listens on a UDP port
 * and answers each DISCOVER datagram to its sender once from each of the addresses it is given,
 * with that address's reply: a device's JSON {"clientId":…,"hostname":…}, or anything else for a
 * device that answers badly. With no addresses it only listens. Run it on the test subnet that
 * build/test.sh lays out.
 */
public class DeviceStandIn implements AutoCloseable {
    private final DatagramSocket listener;
    private final Map<DatagramSocket, String> replies = new LinkedHashMap<>();
    private final List<SocketAddress> discoverers = new CopyOnWriteArrayList<>();

    public DeviceStandIn(int port, Map<String, String> repliesByAddress) throws IOException {
        listener = new DatagramSocket(null);
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(port));
        for (Map.Entry<String, String> reply : repliesByAddress.entrySet()) {
            replies.put(new DatagramSocket(new InetSocketAddress(reply.getKey(), 0)), reply.getValue());
        }
        Thread thread = new Thread(this::answer, "device-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Where each DISCOVER came from, in order; one search sends from one socket. */
    public List<SocketAddress> discoverers() {
        return discoverers;
    }

    private void answer() {
        byte[] buffer = new byte[1024];
        while (!listener.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                listener.receive(packet);
                if (!"DISCOVER".equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))) {
                    continue;
                }
                discoverers.add(packet.getSocketAddress());
                for (Map.Entry<DatagramSocket, String> reply : replies.entrySet()) {
                    byte[] bytes = reply.getValue().getBytes(StandardCharsets.UTF_8);
                    reply.getKey().send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            } catch (IOException closed) {
                // close() ends the loop.
            }
        }
    }

    @Override
    public void close() {
        listener.close();
        replies.keySet().forEach(DatagramSocket::close);
    }
}
