/*
 * Turns the first address map set through IpuCount.setCountService into an unresolved
 * InetSocketAddress, or null when none is usable.
 */
package com.ai.ipu.count.util;

import com.ai.ipu.count.IpuCount;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

/**
 * 统计服务地址管理
 */
public class CountServiceManager {

    /**
     * @return IpuCount.setCountService设置的第一个地址（"ip"和"port"），未设置时为null，报文写入缓存文件
     */
    public static InetSocketAddress getServiceAddress() {
        List<Map<String, Object>> countAddress = IpuCount.getCountService();
        if (countAddress == null || countAddress.isEmpty()) {
            return null;
        }
        Map<String, Object> address = countAddress.get(0);
        Object ip = address.get("ip");
        Object port = address.get("port");
        if (ip == null || port == null) {
            return null;
        }
        // The port may be a Number or text, e.g. "9999" or " 9999 " both give 9999; non-numeric
        // text throws NumberFormatException.
        int portNumber = port instanceof Number ? ((Number) port).intValue() : Integer.parseInt(port.toString().trim());
        return InetSocketAddress.createUnresolved(ip.toString(), portNumber);
    }
}
