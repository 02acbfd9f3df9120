/*
 * Runs an external command and waits for it to finish, sharing this JVM's standard input, output
 * and error.
 */
package com.ys.util;

import java.io.IOException;

/**
 * 执行系统命令
 */
public class ExecuteShellCommand {

    /**
     * 执行命令并等待其结束, 命令的输出写到本服务的标准输出
     *
     * @param command 命令及参数
     * @throws IOException 命令无法执行
     */
    public static void execute(String[] command) throws IOException {
        Process process = new ProcessBuilder(command).inheritIO().start();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            // An interrupt stops the wait but not the child process. Restoring the interrupt flag
            // lets callers still see it.
            Thread.currentThread().interrupt();
        }
    }
}
