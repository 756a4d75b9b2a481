package com.prinevel.platform.tcpservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a loopback server that hands each connection it accepts, one after another, to a
 * handler.
 */
class Loopback {

    interface Handler {
        void handle(InputStream in, OutputStream out) throws Exception;
    }

    private final ServerSocket server;
    private final Semaphore handled = new Semaphore(0);
    private volatile Throwable failure;

    /** On a port the system picks. */
    Loopback(Handler handler) throws IOException {
        this(0, handler);
    }

    Loopback(int port, final Handler handler) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    handler.handle(socket.getInputStream(), socket.getOutputStream());
                } catch (Throwable e) {
                    if (!server.isClosed()) {
                        failure = e;
                    }
                }
                handled.release();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return server.getLocalPort();
    }

    /** Waits until the handler has ended for that many connections, rethrowing what it threw. */
    void await(int connections) throws Throwable {
        boolean done = handled.tryAcquire(connections, 10, TimeUnit.SECONDS);
        close();
        if (failure != null) {
            throw failure;
        }
        if (!done) {
            throw new AssertionError("the server handled fewer than " + connections + " connections");
        }
    }

    void close() throws IOException {
        server.close();
    }
}
