/*
 * Launches a single-file Java program as a child process once per JVM. A daemon thread pipes the
 * child's combined stdout and stderr into a queue, and tests wait for the next line that contains
 * some text. start blocks until the child prints a listening line, and a shutdown hook destroys
 * the child when the JVM exits.
 */
package com.jalvivik.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs stubs/DingTalkRobotStub.java on 127.0.0.1:18082 (the test profile's webhook) for this JVM
 * and hands on what it prints.
 */
public final class RobotStandIn {

    /**
     * Lines from the child, filled by the pump thread and read through nextLine.
     */
    private static final BlockingQueue<String> LINES = new LinkedBlockingQueue<>();
    private static Process process;

    private RobotStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The script path is resolved against the working directory, so tests must run from a
        // module directory that sits beside stubs. stderr is merged in, so the child's errors also
        // reach the queue.
        process = new ProcessBuilder(java, "../stubs/DingTalkRobotStub.java", "18082").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    LINES.add(line);
                }
            } catch (IOException ignored) {
                // the stand-in ended
            }
        });
        // A daemon thread, so the blocking reader never keeps the JVM alive.
        pump.setDaemon(true);
        pump.start();
        // If no listening line arrives within the 20 s wait, start fails instead of letting later
        // tests wait on a dead webhook.
        if (nextLine("listening on") == null) {
            throw new IllegalStateException("DingTalk stand-in did not start");
        }
    }

    /**
     * The next printed line that holds the text, skipping others; null after 20 s.
     */
    public static String nextLine(String text) throws InterruptedException {
        return TestListeners.next(LINES, line -> line.contains(text), 20000);
    }
}
