/*
 * Sends a text as one UTF-8 UDP datagram to the given host and port, opening a new socket for each
 * call and closing it afterwards; exceptions propagate to the caller.
 */
package com.ai.ipu.count.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP发送工具
 */
public class UdpUtil {

    /**
     * 以一个UDP报文发送UTF-8文本
     */
    public static void send(String ip, int port, String text) throws Exception {
        byte[] data = text.getBytes("UTF-8");
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
        }
    }
}
