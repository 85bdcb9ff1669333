/*
 * Finds devices on the local IPv4 networks by sending the UTF-8 text "DISCOVER" as a UDP datagram
 * to every broadcast address that getAllBroadcastAddresses collects, then reading replies. Both
 * public searches follow the same order: replace an out-of-range port or timeout, gather broadcast
 * addresses, send once to each from one socket, then receive in 1-second slices until the overall
 * timeout passes. searchDeviceByClientId stops at the first JSON reply whose clientId matches.
 * searchAllDevices keeps one entry per replying IPv4 sender. The class has no fields, so each call
 * opens, uses and closes its own socket.
 */
package com.bralerix.qcb.udp;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyUdpPluginImpl {

    /**
     * Returns an object with ip, clientId and, when the reply has it, hostname for the first
     * matching sender. It returns null for a blank id, no broadcast address, no successful send,
     * an expired timeout or a socket error.
     */
    public JSONObject searchDeviceByClientId(Context context, int port, long timeoutMs, String expectedClientId) {
        if (expectedClientId == null || expectedClientId.trim().isEmpty()) {
            Log.e("MyUdpPlugin", "❌ expectedClientId 不能为空");
            return null;
        }

        // 参数验证
        if (timeoutMs <= 0 || timeoutMs > 30000) { // 超时时间不能超过 30 秒
            // Any timeout outside 1..30000 ms becomes 5000. For example, 0 and 45000 both become
            // 5000, while 30000 is kept.
            Log.e("MyUdpPlugin", "❌ timeout 参数无效: " + timeoutMs + "，使用默认值 5000ms");
            timeoutMs = 5000;
        }
        // Any port outside 1..65535 becomes 8888. For example, 0 and 70000 both become 8888.
        if (port <= 0 || port > 65535) {
            Log.e("MyUdpPlugin", "❌ port 参数无效: " + port + "，使用默认值 8888");
            port = 8888;
        }

        // 动态获取所有符合条件的广播地址
        List<String> broadcastAddresses = getAllBroadcastAddresses();
        // This returns before any socket is created, so a device without a usable IPv4 broadcast
        // interface costs no network traffic.
        if (broadcastAddresses.isEmpty()) {
            Log.w("MyUdpPlugin", "⚠️ 未找到可用的广播地址，无法搜索设备");
            return null;
        }

        byte[] discoverMessage;
        try {
            discoverMessage = "DISCOVER".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("MyUdpPlugin", "❌ UTF-8 编码不支持: " + e.getMessage());
            discoverMessage = "DISCOVER".getBytes(); // 使用系统默认编码
        }
        // Only the first IPv4 datagram from each sender address is examined. Later replies from
        // that sender are skipped even if the first one did not match.
        Set<String> respondedIPs = new HashSet<>();

        // The socket is created unbound and gets bound to an ephemeral local port by the first
        // send. Replies come back to that port. try-with-resources closes the socket on every
        // return path.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setBroadcast(true);
            // The short per-receive timeout lets the loop recheck the overall deadline. A search
            // can still run about one second past timeoutMs: with 5000 ms, a receive that starts
            // at 4.9 s may wait until about 5.9 s.
            socket.setSoTimeout(1000); // 每次接收超时 1 秒
            socket.setReuseAddress(true);

            // The clock starts before sending, so time spent in the send loop counts against
            // timeoutMs.
            long startTime = System.currentTimeMillis();

            // 向所有广播地址发送消息
            int successfulBroadcasts = 0;
            // Each broadcast address is resolved and sent to separately. A failure for one address
            // is logged and the remaining addresses are still tried.
            for (String broadcastIp : broadcastAddresses) {
                try {
                    InetAddress broadcastAddress = InetAddress.getByName(broadcastIp);
                    DatagramPacket sendPacket = new DatagramPacket(
                        discoverMessage,
                        discoverMessage.length,
                        broadcastAddress,
                        port
                    );
                    socket.send(sendPacket);
                    successfulBroadcasts++;
                    Log.d("MyUdpPlugin", "📤 已发送 DISCOVER 到广播地址: " + broadcastIp + ":" + port);
                } catch (Exception e) {
                    Log.e("MyUdpPlugin", "❌ 发送到 " + broadcastIp + " 失败: " + e.getMessage());
                    // 继续尝试其他广播地址
                }
            }

            // This returns null only when every send attempt threw.
            if (successfulBroadcasts == 0) {
                Log.e("MyUdpPlugin", "❌ 没有成功发送任何广播消息");
                return null;
            }

            Log.d("MyUdpPlugin", "✅ 成功发送 " + successfulBroadcasts + " 个广播消息");

            // 接收循环
            while (System.currentTimeMillis() - startTime < timeoutMs) {
                try {
                    // Datagrams longer than 1024 bytes are cut to the buffer size, so a long JSON
                    // reply would fail to parse and be logged as invalid.
                    byte[] buf = new byte[1024];
                    DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
                    socket.receive(recvPacket);

                    InetAddress senderAddress = recvPacket.getAddress();
                    // Non-IPv4 senders are dropped without being recorded.
                    if (!(senderAddress instanceof Inet4Address)) continue;

                    String senderIP = senderAddress.getHostAddress();
                    if (respondedIPs.contains(senderIP)) {
                        Log.d("MyUdpPlugin", "🔁 已收到过来自 " + senderIP + " 的回应，跳过");
                        continue;
                    }
                    // The sender is recorded before parsing, so a non-matching or non-JSON first
                    // reply still blocks that sender for the rest of the search.
                    respondedIPs.add(senderIP); // 记录已收到的 IP

                    byte[] receivedData = recvPacket.getData();
                    int receivedLength = recvPacket.getLength();
                    // Only the received length is decoded, not the whole 1024-byte buffer.
                    String response = new String(receivedData, 0, receivedLength, "UTF-8");
                    Log.d("MyUdpPlugin", "📥 收到来自 " + senderIP + " 的回应: " + response);

                    try {
                        // 尝试将响应解析为 JSON
                        JSONObject json = new JSONObject(response);
                        // The match is an exact, case-sensitive string comparison with
                        // expectedClientId.
                        if (json.has("clientId") && json.getString("clientId").equals(expectedClientId)) {
                            JSONObject device = new JSONObject();
                            device.put("ip", senderIP);
                            device.put("clientId", expectedClientId);
                            if (json.has("hostname")) {
                                device.put("hostname", json.getString("hostname"));
                            }
                            Log.d("MyUdpPlugin", "✅ 找到目标设备: " + device.toString());
                            // Returning here leaves the try-with-resources block, which closes the
                            // socket.
                            return device; // 找到目标设备，立即返回
                        }
                    } catch (Exception jsonException) {
                        // 不是 JSON 格式的回应只记录并忽略
                        Log.w("MyUdpPlugin", "⚠️ 解析JSON失败: " + jsonException.getMessage() + "，原始响应: " + response);
                    }

                } catch (SocketTimeoutException ste) {
                    // The loop ends only once the overall deadline has passed; a timeout before
                    // then just starts another receive.
                    if (System.currentTimeMillis() - startTime >= timeoutMs) {
                        Log.d("MyUdpPlugin", "🔚 接收超时，结束搜索");
                        break;
                    }
                    Log.d("MyUdpPlugin", "⏱️ 单次接收超时，继续尝试");
                } catch (Exception e) {
                    Log.e("MyUdpPlugin", "❌ 接收数据失败: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("MyUdpPlugin", "UDP 错误: " + e.getMessage());
        }
        // This is reached when the deadline expires without a match or when the socket setup or
        // send phase throws.
        return null;
    }

    // 搜索所有设备（不验证clientId）
    public JSONArray searchAllDevices(Context context, int port, long timeoutMs) {
        // 参数验证
        if (timeoutMs <= 0 || timeoutMs > 30000) { // 超时时间不能超过 30 秒
            // Uses the same replacement rules as the client-id search: timeout outside 1..30000
            // becomes 5000, and port outside 1..65535 becomes 8888.
            Log.e("MyUdpPlugin", "❌ timeout 参数无效: " + timeoutMs + "，使用默认值 5000ms");
            timeoutMs = 5000;
        }
        if (port <= 0 || port > 65535) {
            Log.e("MyUdpPlugin", "❌ port 参数无效: " + port + "，使用默认值 8888");
            port = 8888;
        }

        // 动态获取所有符合条件的广播地址
        List<String> broadcastAddresses = getAllBroadcastAddresses();
        // This array is returned on every path, so callers get an empty array rather than null
        // when nothing is found or setup fails.
        JSONArray devices = new JSONArray();
        Set<String> respondedIPs = new HashSet<>();

        Log.d("MyUdpPlugin", "开始搜索设备，端口: " + port + "，超时时间: " + timeoutMs + "ms");

        // Unlike searchDeviceByClientId, this returns an empty array here instead of null.
        if (broadcastAddresses.isEmpty()) {
            Log.w("MyUdpPlugin", "⚠️ 未找到可用的广播地址，无法搜索设备");
            return devices; // 返回空列表
        }

        Log.d("MyUdpPlugin", "📡 获取到广播地址: " + broadcastAddresses.toString());

        byte[] discoverMessage;
        try {
            discoverMessage = "DISCOVER".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("MyUdpPlugin", "❌ UTF-8 编码不支持: " + e.getMessage());
            discoverMessage = "DISCOVER".getBytes(); // 使用系统默认编码
        }

        // The socket is unbound until the first send gives it an ephemeral port. Replies are read
        // on that same port, and try-with-resources closes it on every path.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setBroadcast(true);
            socket.setReuseAddress(true);

            long startTime = System.currentTimeMillis();

            // 向所有广播地址发送消息
            int successfulBroadcasts = 0;
            for (String broadcastIp : broadcastAddresses) {
                try {
                    InetAddress broadcastAddress = InetAddress.getByName(broadcastIp);
                    DatagramPacket sendPacket = new DatagramPacket(
                        discoverMessage,
                        discoverMessage.length,
                        broadcastAddress,
                        port
                    );
                    socket.send(sendPacket);
                    successfulBroadcasts++;
                    Log.d("MyUdpPlugin", "📤 已发送 DISCOVER 到广播地址: " + broadcastIp + ":" + port);
                } catch (Exception e) {
                    Log.e("MyUdpPlugin", "❌ 发送到 " + broadcastIp + " 失败: " + e.getMessage());
                    // 继续尝试其他广播地址
                }
            }

            // An empty array is returned only when all sends threw.
            if (successfulBroadcasts == 0) {
                Log.e("MyUdpPlugin", "❌ 没有成功发送任何广播消息");
                return devices; // 返回空列表
            }

            // The 1-second receive timeout is set after sending, and the deadline is still
            // measured from before the sends.
            Log.d("MyUdpPlugin", "✅ 成功发送 " + successfulBroadcasts + " 个广播消息");

            // 设置接收超时
            socket.setSoTimeout(1000); // 每次接收超时 1 秒

            // 接收循环
            while (System.currentTimeMillis() - startTime < timeoutMs) {
                try {
                    byte[] buf = new byte[1024];
                    DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
                    socket.receive(recvPacket);

                    InetAddress senderAddress = recvPacket.getAddress();
                    // Non-IPv4 senders are skipped without being recorded.
                    if (!(senderAddress instanceof Inet4Address)) continue;

                    String senderIP = senderAddress.getHostAddress();
                    if (respondedIPs.contains(senderIP)) {
                        Log.d("MyUdpPlugin", "🔁 已收到过来自 " + senderIP + " 的回应，跳过");
                        continue;
                    }

                    byte[] receivedData = recvPacket.getData();
                    int receivedLength = recvPacket.getLength();
                    String response = new String(receivedData, 0, receivedLength, "UTF-8");
                    Log.d("MyUdpPlugin", "📥 收到来自 " + senderIP + " 的回应: " + response);

                    // The sender is recorded before the JSON parse. A sender whose first reply is
                    // not JSON gets no entry, and its later replies are ignored.
                    respondedIPs.add(senderIP); // 记录已收到的 IP

                    // 尝试解析响应数据
                    try {
                        JSONObject deviceInfo = new JSONObject(response);
                        JSONObject device = new JSONObject();
                        device.put("ip", senderIP);
                        // Missing fields become empty strings. Any JSON object reply, even "{}",
                        // adds an entry, and entries appear in arrival order.
                        device.put("clientId", deviceInfo.optString("clientId", ""));
                        device.put("hostname", deviceInfo.optString("hostname", ""));
                        devices.put(device);
                        Log.d("MyUdpPlugin", "✅ 添加设备: " + device.toString());
                    } catch (Exception e) {
                        Log.w("MyUdpPlugin", "⚠️ 无法解析回应为 JSON: " + e.getMessage() + "，原始响应: " + response);
                    }

                } catch (SocketTimeoutException ste) {
                    // 检查是否还有时间继续搜索
                    if (System.currentTimeMillis() - startTime >= timeoutMs) {
                        Log.d("MyUdpPlugin", "🔚 接收超时，结束搜索");
                        break;
                    }
                    Log.d("MyUdpPlugin", "⏱️ 单次接收超时，继续尝试");
                    // 继续尝试接收，因为还有时间
                } catch (Exception e) {
                    // Other receive errors are logged and the loop keeps going until the deadline.
                    Log.e("MyUdpPlugin", "❌ 接收或处理回应失败: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("MyUdpPlugin", "❌ UDP 套接字异常: " + e.getMessage());
        }

        Log.d("MyUdpPlugin", "🔚 搜索结束，共发现设备数: " + devices.length());
        return devices;
    }

    /**
     * 动态获取所有活跃网络接口的广播地址。
     * @return 包含所有广播地址的字符串列表。
     */
    private List<String> getAllBroadcastAddresses() {
        Set<String> addresses = new LinkedHashSet<>();
        try {
            // 获取所有网络接口（包括WiFi、USB网络等）
            Set<String> interfaceNames = new TreeSet<>();
            // Interface names are first gathered into a TreeSet, so interfaces are visited in
            // sorted name order and the address order is repeatable between calls.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            // With no enumeration, the method returns an empty list.
            if (interfaces == null) {
                Log.w("MyUdpPlugin", "⚠️ 无法获取网络接口枚举");
                return new ArrayList<>(addresses);
            }

            while (interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                interfaceNames.add(nif.getName());
            }

            // 遍历接口名称，获取实际的NetworkInterface对象
            for (String ifName : interfaceNames) {
                NetworkInterface nif = NetworkInterface.getByName(ifName);
                // The interface is looked up again by name, so one that disappeared after
                // enumeration gives null and is skipped. The state checks below can throw; the
                // outer catch then ends the whole scan, keeping only addresses found so far.
                if (nif == null) continue;

                // 1. 检查接口是否处于活跃状态
                if (!nif.isUp()) continue;

                // 2. 忽略回环接口 (如 127.0.0.1)
                if (nif.isLoopback()) continue;

                // 3. 跳过点对点接口和虚拟接口
                if (nif.isPointToPoint()) continue;
                if (nif.isVirtual()) continue; // 跳过虚拟接口

                // 遍历这个网卡上的所有 IP 地址
                for (InterfaceAddress iface : nif.getInterfaceAddresses()) {
                    InetAddress inetAddr = iface.getAddress();

                    // 4. 只处理 IPv4 地址，并且确保它不是回环地址
                    if (inetAddr instanceof Inet4Address && !inetAddr.isLoopbackAddress()) {
                        // getBroadcast gives null for IPv4 addresses on interfaces that have no
                        // broadcast address; those are logged and not used.
                        InetAddress broadcast = iface.getBroadcast();
                        if (broadcast != null) {
                            String broadcastAddressStr = broadcast.getHostAddress();
                            if (addresses.add(broadcastAddressStr)) { // add() 返回 true 表示是新元素
                                Log.d("MyUdpPlugin", "📡 找到广播地址: " + broadcastAddressStr + " (来自接口: " + nif.getName() + ")");
                            } else {
                                 Log.d("MyUdpPlugin", "📡 广播地址已存在，跳过: " + broadcastAddressStr + " (来自接口: " + nif.getName() + ")");
                            }
                        } else {
                             Log.d("MyUdpPlugin", "⚠️ 接口 " + nif.getName() + " 没有广播地址");
                        }
                    } else if (inetAddr instanceof Inet6Address) { // 5. 记录 IPv6 地址但不用于广播
                         // IPv6 addresses are only logged, because IPv6 has no broadcast address
                         // to send to.
                         Log.d("MyUdpPlugin", "ℹ️ 跳过 IPv6 地址: " + inetAddr.getHostAddress() + " (来自接口: " + nif.getName() + ")");
                    }
                }
            }
            Log.d("MyUdpPlugin", "📡 共获取到 " + addresses.size() + " 个广播地址");

        } catch (Exception e) {
            Log.e("MyUdpPlugin", "❌ 获取广播地址失败: " + e.getMessage());
        }
        // A fresh list is returned in insertion order. It is empty when nothing qualified or when
        // the scan failed before finding any address.
        return new ArrayList<>(addresses);
    }
}
