/*
 * Builds random 12-character DNS labels from lowercase letters and digits, using SecureRandom.
 */
package com.ys.util;

import java.security.SecureRandom;

/**
 * 随机域名生成
 */
public class DomainGenerator {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 生成一个随机的域名标签 (小写字母和数字), 调用方在其后加上子域名
     *
     * @return 域名标签
     */
    public static String generate() {
        StringBuilder label = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            // Each character is drawn uniformly from 36 symbols, so there are 36^12 (about 4.7e18)
            // possible labels. Nothing here checks that a label is unique.
            label.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return label.toString();
    }
}
