package com.ai.ipu.count.util;

/**
 * 统计模块常量
 */
public class IpuCountConstant {

    /**
     * 缓存文件的行分隔符
     */
    public static final String LINE_SEPARATOR = "\n";
}
