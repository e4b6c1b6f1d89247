/*
 * The thread starts itself from the constructor and stays in the shared Server.remoteVncConn
 * collection while it runs. It waits until clientOut is set, then copies bytes until clientIn
 * reaches end of stream or fails, and then closes both channels.
 */
package fp.helpDesk;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * One end of a session's VNC tunnel: copies the bytes read from clientIn into clientOut, the
 * other end's channel, which TransferCmd sets when both ends have connected.
 */
public class TransferVnc extends Thread {

    SocketChannel clientIn;
    /**
     * Volatile because another thread sets it while run polls it, and the polling loop must see
     * the write.
     */
    volatile SocketChannel clientOut;
    boolean isHelpDesk = false;

    public TransferVnc(SocketChannel clientIn, Server adaptee, String name, String id) {
        this.clientIn = clientIn;
        setName("TransferVnc " + name + "  id:" + id);
        start();
    }

    public void run() {
        // Other threads change the same collection, so every add and remove locks on it.
        synchronized (Server.remoteVncConn) {
            Server.remoteVncConn.add(this);
        }
        try {
            // Nothing is read before the other end is known, so early bytes wait in the socket.
            while (clientOut == null && clientIn.isOpen())
                sleep(10);
            // If clientIn closes while still waiting, clientOut stays null and the read below
            // throws, which goes straight to the cleanup.
            ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
            while (clientIn.read(buf) != -1) {
                buf.flip();
                // A single write may take only part of the buffer, so it repeats until the buffer
                // is drained.
                while (buf.hasRemaining())
                    clientOut.write(buf);
                buf.clear();
            }
        } catch (Exception e) {
        }
        // Closing clientOut as well means that ending one direction also drops the other end's
        // connection; the test sees this as read returning -1.
        try {
            clientIn.close();
            if (clientOut != null)
                clientOut.close();
        } catch (Exception e) {
        }
        synchronized (Server.remoteVncConn) {
            Server.remoteVncConn.remove(this);
        }
    }
}
