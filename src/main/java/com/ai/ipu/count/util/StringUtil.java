/*
 * Caps the UTF-8 size of report fields without breaking a character.
 */
package com.ai.ipu.count.util;

import java.io.UnsupportedEncodingException;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * UTF-8 大小超过limitKb的文本截取为不超过keepKb，不拆分字符
     *
     * @param text 文本，null时返回null
     * @param limitKb 上限(KB)
     * @param keepKb 超过上限时保留的大小(KB)
     * @return 文本或截取后的文本
     */
    public static String getLimitParams(String text, float limitKb, float keepKb) throws UnsupportedEncodingException {
        if (text == null) {
            return null;
        }
        byte[] bytes = text.getBytes("UTF-8");
        // The comparison is in bytes, so 3.0 KB means 3072 bytes.
        if (bytes.length <= limitKb * 1024) {
            return text;
        }
        // E.g. with a 3 KB limit and 2.5 KB to keep, a 4000-byte text is cut to at most 2560
        // bytes.
        int end = Math.min(bytes.length, (int) (keepKb * 1024));
        // 不从多字节字符的后续字节(10xxxxxx)处截断
        while (end > 0 && end < bytes.length && (bytes[end] & 0xC0) == 0x80) {
            end--;
        }
        return new String(bytes, 0, end, "UTF-8");
    }
}
