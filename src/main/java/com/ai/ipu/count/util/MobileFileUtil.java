/*
 * Resolves a relative path against the private files directory of IpuCount's current context, e.g.
 * "IpuCount/PAGE_COUNT_LOG" under files/.
 */
package com.ai.ipu.count.util;

import com.ai.ipu.count.IpuCount;

import java.io.File;

/**
 * 应用沙箱内的文件路径
 */
public class MobileFileUtil {

    private static MobileFileUtil instance = new MobileFileUtil();

    private MobileFileUtil() {
    }

    public static MobileFileUtil getInstance() {
        return instance;
    }

    /**
     * @param path 相对路径
     * @return 应用私有files目录下该路径的绝对路径
     */
    public String getDirectionInSandbox(String path) {
        return IpuCount.getContext().getFilesDir().getAbsolutePath() + File.separator + path;
    }
}
