/*
 * One Server runs for the whole class, and every test reaches it through Peer objects that
 * exchange serialized Strings on the command port. Each test uses its own prj and client ids, so
 * tests that share the server do not see each other's clients. A Peer's reader thread queues what
 * arrives. next waits for a prefix, and sync uses an $E round trip as a barrier, so everything
 * sent before it has been handled. connect binds a chosen 127.0.0.x source address, which is how
 * the filter and pending-address cases are reached.
 */
package fp.helpDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the server, through one server started as main starts it, on free loopback ports,
 * in Surefire's working folder under target/.
 */
public class ServerTest {

    /**
     * The ports are set before main so that the server binds them.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Server.cmdPort = freePort();
        Server.timePort = freePort();
        Server.vncPort = freePort();
        // 25 hours back, one hour past the 24-hour limit that
        // assistanceExpiresAfter24HoursUnlessAuto checks.
        long expired = System.currentTimeMillis() - 1000L * 60 * 60 * 25;
        // Each line is id:millis, and the unparsable entry checks that loading skips a bad value.
        Files.write(Paths.get("Times.txt"),
                Arrays.asList("expired:" + expired, "expiredAuto:" + expired, "unparsable:x"));
        Files.write(Paths.get("filters.txt"), Arrays.asList("/127.0.0.2"));
        Server.main(new String[0]);
    }

    @Test
    public void timePortAnswersTheCurrentDateAndTime() throws Exception {
        try (Socket s = connect("127.0.0.1", Server.timePort)) {
            String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            // The pattern is the format of Date.toString, which ServerTime writes.
            Date told = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(line);
            assertTrue(line, Math.abs(told.getTime() - System.currentTimeMillis()) < 5000);
        }
    }

    @Test
    public void filteredAndPendingAddressesAreNotRegistered() throws Exception {
        assertNotRegistered("127.0.0.2");
        Peer pending = new Peer("127.0.0.3", null);
        // A second connection from an address whose first connection has not signed in yet is not
        // registered.
        assertNotRegistered("127.0.0.3");
        pending.sync("$I;p3;c3;os");
        // Once the pending peer has signed in, its sync completing, the same address is accepted
        // again.
        new Peer("127.0.0.3", "$I;p3;c3b;os");
    }

    @Test
    public void signInStoresTheFirstTimeAndAnswersAnEmptyPrjWithAnError() throws Exception {
        long before = System.currentTimeMillis();
        new Peer("$I;p4;c4;os");
        String line = Files.readAllLines(Paths.get("Times.txt")).stream()
                .filter(l -> l.startsWith("c4:")).findFirst().get();
        assertTrue(line, Long.parseLong(line.substring(3)) >= before);
        // The sign-in fields are $I;prj;id;os, with an optional version and auto flag after them;
        // an empty prj is answered with an $A; error.
        String answer = new Peer("$I;;c4b;os").signInAnswer.get(0);
        assertTrue(answer, answer.startsWith("$A;") && answer.contains("ERROR"));
    }

    @Test
    public void assistanceExpiresAfter24HoursUnlessAuto() throws Exception {
        assertFalse(Server.timeConn.containsKey("unparsable"));
        // An id whose stored time is older than 24 hours gets $R;, and its time is cleared, which
        // is saved as expired:null.
        assertEquals("$R;", new Peer("$I;p5;expired;os").signInAnswer.get(0));
        assertNull(Server.timeConn.get("expired"));
        assertTrue(Files.readAllLines(Paths.get("Times.txt")).contains("expired:null"));
        // The sixth field true skips the expiry check, so the sign-in is answered normally with
        // $E;.
        assertTrue(new Peer("$I;p5;expiredAuto;os;1.0;true").signInAnswer.get(0).startsWith("$E;"));
        assertNotNull(Server.timeConn.get("expiredAuto"));
    }

    @Test
    public void aHelpdeskIsOfferedEachClientOfItsPrjOnce() throws Exception {
        new Peer("$I;p6;c6;os");
        Peer otherPrj = new Peer("$P;p6other");
        Peer helpdesk = new Peer("$P;p6");
        helpdesk.next("$H;c6");
        // The pause gives the server time to repeat the offer; sync then returning only its $E
        // answer shows that no second $H arrived.
        Thread.sleep(1500);
        assertEquals(1, helpdesk.sync().size());
        assertEquals(1, otherPrj.sync().size());
    }

    @Test
    public void aSessionTunnelRelaysBothWaysUntilTheClientCloses() throws Exception {
        Peer client = new Peer("$I;p7;c7;linux");
        Peer helpdesk = new Peer("$P;p7");
        helpdesk.send("$S;c7");
        // The client gets port N and the helpdesk N+1, the two ends of one tunnel.
        int port = Integer.parseInt(client.next("$P;").substring(3));
        assertEquals("$P;" + (port + 1), helpdesk.next("$P;"));
        client.next("$S;false;false");
        Socket clientEnd = connect("127.0.0.1", port);
        // Written before the helpdesk end exists, the byte waits in the socket until TransferVnc
        // has both channels.
        clientEnd.getOutputStream().write('a');
        assertEquals("$S;linux;", helpdesk.next("$S;"));
        Socket helpdeskEnd = connect("127.0.0.1", port + 1);
        assertEquals('a', helpdeskEnd.getInputStream().read());
        helpdeskEnd.getOutputStream().write('b');
        assertEquals('b', clientEnd.getInputStream().read());
        // Dropping the client's command connection tells the helpdesk $I;c7 and closes the tunnel.
        client.socket.close();
        helpdesk.next("$I;c7");
        assertEquals(-1, helpdeskEnd.getInputStream().read());
    }

    @Test
    public void clientMessagesAreBufferedUntilASessionExists() throws Exception {
        Peer client = new Peer("$I;p8;c8;os");
        Peer helpdesk = new Peer("$P;p8");
        // $A messages sent before a session exists are held, then delivered to the helpdesk in
        // order once $S starts it.
        client.sync("$A;one", "$A;two");
        helpdesk.sync("$S;c8");
        client.next("$S;");
        client.sync("$A;three");
        assertEquals("$A;one", helpdesk.next("$A;"));
        assertEquals("$A;two", helpdesk.next("$A;"));
        assertEquals("$A;three", helpdesk.next("$A;"));
    }

    @Test
    public void releaseReachesTheNamedClientOfThePrj() throws Exception {
        Peer first = new Peer("$I;p9;c9a;os");
        Peer second = new Peer("$I;p9;c9b;os");
        Peer helpdesk = new Peer("$P;p9");
        helpdesk.send("$R;c9b");
        assertEquals("$R;c9b", helpdesk.next("$R;"));
        // Only the named client c9b gets $R; c9a receives nothing but its $E answer.
        assertEquals("$R", second.next("$R"));
        assertEquals(1, first.sync().size());
    }

    @Test
    public void threadInfoListsHelpdesksAndClients() throws Exception {
        new Peer("$I;p10;c10;os;2.1");
        String info = new Peer("$P;p10;false;3.0").signInAnswer.get(0);
        // (?s) lets .* run across the newlines of the listing.
        assertTrue(info, info.matches("(?s)\\$E;\\d+;.*"));
        assertTrue(info, info.contains("CLIENT(2.1) Prj=p10   Id=c10  TIME:0h0m ip:/127.0.0.1"));
        assertTrue(info, info.contains("HELPER(3.0) Prj=p10"));
    }

    @Test
    public void aConnectionThatDoesNotAnswerThePingIsClosed() throws Exception {
        Peer silent = new Peer("$I;p11;c11;os");
        Peer answering = new Peer("$P;p11");
        silent.answerPing = false;
        // A client that does not answer $T is closed by the server, and its prj's helpdesk is told
        // $I;c11.
        silent.next("EOF");
        answering.next("$I;c11");
        answering.sync();

        Peer watched = new Peer("$I;p11;c11b;os");
        watched.answerPing = false;
        TransferCmd tc = Server.remoteCmdConn.stream().filter(t -> t.Id.equals("c11b")).findFirst().get();
        IsAlive2 watcher = new IsAlive2(tc);
        // IsAlive2 is expected to finish within 7 s when the watched connection stays silent.
        watcher.join(7000);
        assertFalse(watcher.isAlive());
        watched.next("EOF");
    }

    @Test
    public void debugSwitchesReachTheServerAndTheSessionsClient() throws Exception {
        Peer client = new Peer("$I;p12;c12;os");
        Peer helpdesk = new Peer("$P;p12");
        helpdesk.sync("$B;true");
        assertTrue(Server.dbgServer);
        helpdesk.sync("$B;false", "$f;true", "$d;true");
        helpdesk.send("$S;c12");
        helpdesk.next("$A;SERVER: Start VNC TUNNEL");
        // The $f and $d switches set before $S show up as the two flags of the client's $S.
        client.next("$S;true;true");
        helpdesk.sync("$d;false");
        // A switch sent during a session is passed on to that session's client.
        client.next("$d;false");
    }

    @Test(timeout = 20000)
    public void execReturnsStdoutThenMarkedStderr() throws Exception {
        String out = Server.exec("ls -d / /no-such-dir");
        // The result is stdout, then a [Stderr] marker, then stderr.
        assertTrue(out, out.startsWith("/\n[Stderr]ls"));
        // More than a pipe holds, on stderr first and then on stdout.
        String[] big = {"sh", "-c", "head -c 70000 /dev/zero | tr '\\0' e >&2; head -c 70000 /dev/zero | tr '\\0' o"};
        out = Server.exec(big, true, true);
        // 140010 is the two 70000-byte outputs plus 10 characters that include the \n[Stderr]
        // marker.
        assertEquals(140010, out.length());
        assertTrue(out.startsWith("ooo") && out.contains("o\n[Stderr]eee"));
        assertEquals("", Server.exec(big, true, false));
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose, and the socket closes on return, so the port is only
        // known to have been free when it was probed.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Retries while the port is not listening yet. */
    static Socket connect(String from, int port) throws Exception {
        // Up to 51 tries 100 ms apart, about 5 s; only ConnectException is retried.
        for (int i = 0;; i++) {
            Socket s = new Socket();
            try {
                // Binding a chosen 127.0.0.x source makes the server see that address.
                s.bind(new InetSocketAddress(from, 0));
                s.connect(new InetSocketAddress("127.0.0.1", port));
                // An 8 s read timeout makes a hanging read fail the test instead of blocking it.
                s.setSoTimeout(8000);
                return s;
            } catch (ConnectException e) {
                s.close();
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    static void assertNotRegistered(String from) throws Exception {
        try {
            new Peer(from, null);
            // The AssertionError thrown by fail is not caught below, so it ends the test.
            fail(from + " was registered");
        } catch (EOFException | SocketException e) {
        }
    }

    /** A client or helpdesk: answers $T with $T and queues all else, then "EOF" when closed. */
    static class Peer extends Thread {
        Socket socket;
        ObjectOutputStream oos;
        ObjectInputStream ois;
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        volatile boolean answerPing = true;
        List<String> signInAnswer;

        Peer(String signIn) throws Exception {
            this("127.0.0.1", signIn);
        }

        /** A connection that the server does not register is closed unanswered, and fails here. */
        Peer(String from, String signIn) throws Exception {
            socket = connect(from, Server.cmdPort);
            oos = new ObjectOutputStream(socket.getOutputStream());
            // The header written on construction must go out before the ObjectInputStream below
            // blocks reading the server's header; otherwise both ends would wait on each other.
            oos.flush();
            // The timeout applies only to reading the header and is reset to none right after.
            socket.setSoTimeout(1000);
            ois = new ObjectInputStream(socket.getInputStream());
            socket.setSoTimeout(0);
            // Daemon, so reader threads left blocked do not keep the JVM running.
            setDaemon(true);
            start();
            if (signIn != null)
                signInAnswer = sync(signIn);
        }

        public void run() {
            try {
                while (true) {
                    String cmd = (String) ois.readObject();
                    if (!cmd.equals("$T"))
                        received.add(cmd);
                    else if (answerPing)
                        send("$T");
                }
            } catch (Exception e) {
                received.add("EOF");
            }
        }

        /**
         * Synchronized because the reader thread answers $T while the test thread sends, and
         * interleaved writeObject calls would corrupt the stream.
         */
        synchronized void send(String cmd) throws IOException {
            oos.writeObject(cmd);
            oos.flush();
        }

        /** The next message that starts with prefix, the others before it dropped. */
        String next(String prefix) throws Exception {
            while (true) {
                // A null after 8 s fails the assertion; messages that do not match are dropped for
                // good.
                String cmd = received.poll(8, TimeUnit.SECONDS);
                assertNotNull("no " + prefix, cmd);
                if (cmd.startsWith(prefix))
                    return cmd;
            }
        }

        /** Sends cmds, then $E; returns what came back up to the $E answer, which ends the list. */
        List<String> sync(String... cmds) throws Exception {
            for (String cmd : cmds)
                send(cmd);
            send("$E");
            List<String> answer = new ArrayList<String>();
            String cmd;
            do {
                cmd = received.poll(8, TimeUnit.SECONDS);
                assertNotNull("no $E answer", cmd);
                answer.add(cmd);
            } while (!cmd.startsWith("$E;"));
            return answer;
        }
    }
}
