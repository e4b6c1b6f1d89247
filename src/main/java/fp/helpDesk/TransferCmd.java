package fp.helpDesk;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Each instance owns one command socket. Creating it starts its thread at once, so other code must
 * not expect to configure the object before run begins.
 */
public class TransferCmd extends Thread {

    Socket client;
    /**
     * Server instance used for its Runtime, its date format and its println logging; ChkHelp is
     * also created with it.
     */
    Server adaptee;
    /**
     * Listener that the VNC tunnel for this side of a session is accepted on, opened inside the $S
     * handling and closed by closeTransferVnc.
     */
    ServerSocketChannel vncServer;
    /**
     * Set in run to a synchronized wrapper, so other connections' threads can write to this socket
     * through it at any time.
     */
    ObjectOutputStream oos;
    ObjectInputStream ois;
    TransferVnc vnc;
    boolean isHelpDesk = false;
    /**
     * Raw list of client Ids; closeConnection removes a departing client's Id from every
     * connection of the same project.
     */
    ArrayList isHelpSended = new ArrayList();
    String Id = "";
    String Prj = "";
    String os = "";
    String cVer = "";
    String pVer = "";
    String errorLogClient = "";
    /**
     * On a helper this points to itself after $P; on a client it is set by the helper's $S. Until
     * then $A messages from the client are buffered.
     */
    TransferCmd tcHelper;
    /**
     * On a client this points to itself after $I; on a helper it is set by $S to the chosen
     * client.
     */
    TransferCmd tcPrj;
    boolean dbg = false;
    boolean inf = false;
    boolean isHelpAuto = false;
    String addr = "";
    boolean ping = true;
    /**
     * $A messages that arrived before a helper was linked, flushed in order with the next $A once
     * tcHelper is set.
     */
    ArrayList<String> buffer = new ArrayList<String>();
    /**
     * Static, so every connection builds its report into the same string; callers send it
     * immediately after printThreadInfo returns.
     */
    static String threadInfo = "";
    /**
     * Port this side's VNC listener binds to, assigned in $S: the client gets an even offset from
     * the pair start and the helper gets that value plus one.
     */
    int vncPort = 0;
    boolean dbgTunnel = false;
    boolean dbgVnc = false;

    /**
     * Climbs from the current thread group to the root and walks the whole tree with visit. It
     * always appends the two connection counts. The header and footer, and the per-thread lines
     * added by visit, appear only when info is true.
     */
    public void printThreadInfo(boolean info) {
        threadInfo = "";
        ThreadGroup root = Thread.currentThread().getThreadGroup().getParent();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        if (info == true)
            threadInfo = "****THREAD INFO ****************************************\n";
        visit(root, 0, info);
        threadInfo += "remoteCmdConn :" + Server.remoteCmdConn.size() + "\n";
        threadInfo += "remoteVncConn :" + Server.remoteVncConn.size() + "\n";
        if (info == true)
            threadInfo += "****END THREAD INFO ****************************************\n";
    }

    /**
     * Recursive walk: level 0 is the root group, whose own threads are never listed. Deeper groups
     * list each thread, and TransferCmd threads are described as helper or client.
     */
    public static void visit(ThreadGroup group, int level, boolean info) {
        int numThreads = group.activeCount();
        // Array is sized at twice the estimate because threads may start between activeCount and
        // enumerate; enumerate returns how many it actually copied, which bounds the loop.
        Thread[] threads = new Thread[numThreads * 2];
        numThreads = group.enumerate(threads, false);

        for (int i = 0; i < numThreads; i++) {
            Thread thread = threads[i];
            String msg = "";
            if (level > 0 && info == true) {

                if (thread instanceof TransferCmd) {
                    if (((TransferCmd) thread).isHelpDesk == true) {
                        msg = "HELPER(" + ((TransferCmd) thread).pVer + ") Prj="
                                + ((TransferCmd) thread).Prj;
                        threadInfo += msg + "\n";
                    } else {
                        msg = "CLIENT(" + ((TransferCmd) thread).cVer + ") Prj="
                                + ((TransferCmd) thread).Prj + "   Id="
                                + ((TransferCmd) thread).Id;

                        Object obj = Server.timeConn.get(((TransferCmd) thread).Id);
                        long start = 0;
                        int h = 0;
                        int m = 0;
                        if (obj != null) {
                            start = (Long) obj;
                            long time = System.currentTimeMillis() - start;
                            // Whole hours and leftover whole minutes, not zero-padded: 5,400,000
                            // ms elapsed gives h = 1 and m = 30, printed as "1h30m".
                            h = (int) (time / (1000 * 60 * 60));
                            m = (int) ((time - (h * 1000 * 60 * 60)) / (1000 * 60));
                            msg += "  TIME:" + h + "h" + m + "m";
                        } else {
                            msg += "  TIME:00h00m";
                        }
                        msg += " ip:" + ((TransferCmd) thread).addr;
                        threadInfo += msg + "\n";
                    }
                } else {
                    msg = thread.getName();
                    threadInfo += msg + "\n";
                }
            }
        }
        int numGroups = group.activeGroupCount();
        // Same oversizing as for threads, for child groups that appear between the count and the
        // enumerate call.
        ThreadGroup[] groups = new ThreadGroup[numGroups * 2];
        numGroups = group.enumerate(groups, false);

        for (int i = 0; i < numGroups; i++) {
            // Each nested group is one level deeper, so only the root's direct threads are
            // skipped.
            visit(groups[i], level + 1, info);
        }
    }

    public TransferCmd(Socket client, Server adaptee) {
        this.client = client;
        this.adaptee = adaptee;
        // InetAddress.toString gives "hostname/ip" or "/ip". This string is the key removed from
        // Server.ipFilter and ipList later.
        addr = client.getInetAddress().toString();
        setName("TransferCmd addr:" + addr + "  port:"
                + client.getPort());
        // The thread starts inside the constructor, so run may begin before the caller holds the
        // reference.
        start();
    }

    /**
     * Writes one String object. Failures are printed and swallowed, so the debug messages sent
     * from tunnel threads cannot abort those threads.
     */
    public void println(ObjectOutputStream oos, String str) {
        try {
            oos.writeObject(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    SimpleDateFormat pDateFormat = new SimpleDateFormat("HH:mm:ss:SSS");

    public void run() {
        addr = client.getInetAddress().toString();
        // Bytes are divided by 100000 with integer truncation, then by 10 as a float, giving
        // megabytes with one decimal: a maxMemory of 268,435,456 becomes 2684 and then 268.4.
        String mem = "[ tot:" + (float) ((int) (adaptee.rt.maxMemory() / 100000)) / 10 + " used:"
                + (float) ((int) ((adaptee.rt.totalMemory() - adaptee.rt.freeMemory()) / 100000)) / 10
                + " Mb ]";
        if (!Server.dbgServer)
            System.out.println("[" + pDateFormat.format(new Date()) + "] New Connection IP:" + addr + "  mem:"
                    + mem + "  hashCode:" + hashCode() + "  port:" + client.getPort());
        try {
            // This connection, the other end of its session, ChkHelp and IsAlive all write here, so
            // each object is written whole before the next one starts.
            final ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
            // The protected no-arg ObjectOutputStream constructor makes every writeObject go to
            // writeObjectOverride. This wrapper writes nothing itself and forwards each object to
            // the real stream.
            oos = new ObjectOutputStream() {
                protected synchronized void writeObjectOverride(Object obj) throws IOException {
                    out.writeObject(obj);
                }

                // Closing the wrapper must close the real stream, which owns the socket's output.
                public void close() throws IOException {
                    out.close();
                }
            };
            // The ObjectInputStream constructor blocks until the peer's stream header arrives. If
            // setup fails, the empty catch leaves ois null and the first readObject ends the loop
            // through the outer catch.
            ois = new ObjectInputStream(client.getInputStream());
            // Only String instances may be deserialized. A null serialClass covers checks on array
            // sizes, depth and references, which are left to the JVM's defaults. Any other class
            // makes readObject throw, which closes the connection.
            ois.setObjectInputFilter(filterInfo -> {
                Class<?> c = filterInfo.serialClass();
                if (c == null)
                    return ObjectInputFilter.Status.UNDECIDED;
                return c == String.class ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
            });
        } catch (IOException e1) {
        }
        Object o = null;
        try {
            // Runs until a read or a handler throws. A missing argument such as arg[1] also throws
            // here and ends the connection through closeConnection.
            while (true) {
                o = ois.readObject();
                if (o instanceof String) {
                    String cmd = (String) o;
                    if (dbg)
                        System.out.println("[" + pDateFormat.format(new Date()) + "] Receive:" + cmd);
                    // String.split drops trailing empty fields, so "$R;" yields one element and
                    // "$A;;" yields one as well.
                    String[] arg = cmd.split(";");
                    if (arg == null || arg.length == 0 || arg[0].length() == 0) {
                        continue;
                    }
                    // Only commands whose first field starts with '$' and has a second letter are
                    // acted on. Anything else is read and ignored.
                    switch (arg[0].charAt(0)) {
                        case '$':
                            if (arg[0].length() > 1)
                                switch (arg[0].charAt(1)) {
                                    case 'A':
                                        // Client message for its helper. It is relayed together
                                        // with everything buffered, in arrival order, once a
                                        // helper is linked.
                                        if (tcHelper != null) {
                                            if (inf == true) {
                                                // When inf is set on this connection, a fresh thread
                                                // report travels to the helper ahead of each relayed
                                                // message.
                                                printThreadInfo(true);
                                                tcHelper.oos.writeObject("$E;" + Server.remoteCmdConn.size() + ";"
                                                        + threadInfo);
                                            }
                                            if (buffer.size() > 0) {
                                                for (int i = 0; i < buffer.size(); i++) {
                                                    tcHelper.oos.writeObject(buffer.get(i));
                                                }
                                                buffer.clear();
                                            }
                                            tcHelper.oos.writeObject(cmd);
                                        } else {
                                            buffer.add(cmd);
                                        }
                                        break;
                                    case 'B':
                                        System.out.println("[" + pDateFormat.format(new Date()) + "] Debug Server:"
                                                + arg[1]);
                                        // Boolean parsing is case-insensitive and treats anything
                                        // other than "true" as false.
                                        Server.dbgServer = new Boolean(arg[1]).booleanValue();
                                        break;
                                    case 'C':
                                        System.exit(0);
                                        break;

                                    case 'D':
                                        // Every connection is told to close with $Z before this
                                        // process launches a server from "s.jar" in the working
                                        // directory and exits.
                                        closeAll();
                                        String jarName = "s.jar";
                                        String[] cmds = {"java", "-jar",
                                                new File(jarName).getAbsolutePath()};
                                        Process proc;
                                        try {
                                            // The new server writes to this one's own output and runs on after
                                            // this one ends, so the streams read below are empty.
                                            proc = new ProcessBuilder(cmds).inheritIO().start();
                                            String line = "";
                                            BufferedReader input = new BufferedReader(new InputStreamReader(proc
                                                    .getInputStream()));
                                            BufferedReader error = new BufferedReader(new InputStreamReader(proc
                                                    .getErrorStream()));
                                            while ((line = input.readLine()) != null) {
                                                if (!Server.dbgServer)
                                                    System.out.println(line);
                                            }
                                            while ((line = error.readLine()) != null) {
                                                if (!Server.dbgServer)
                                                    System.out.println(line);
                                            }

                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }

                                        // Reached after both streams are drained, or straight away
                                        // if the launch failed, so this server exits either way.
                                        System.exit(0);
                                        break;
                                    case 'E':
                                        printThreadInfo(true);
                                        // Report goes back to the requester only, prefixed with
                                        // the current connection count.
                                        oos.writeObject("$E;" + Server.remoteCmdConn.size() + ";"
                                                + threadInfo);
                                        break;
                                    // Client identification: Prj;Id;os, then optional client
                                    // version and optional auto-help flag. Missing the first three
                                    // throws and closes the connection.
                                    case 'I':
                                        Prj = arg[1];
                                        Id = arg[2];
                                        os = arg[3];
                                        if (arg.length > 4 && arg[4] != null)
                                            cVer = arg[4];
                                        if (arg.length > 5 && arg[5] != null)
                                            isHelpAuto = new Boolean(arg[5]).booleanValue();

                                        System.out.println("[" + adaptee.pDateFormat.format(new Date()) + "] ipFilter size:"
                                                + Server.ipFilter.size());
                                        // An identified address is taken out of the server's
                                        // ipFilter set; the sizes printed around it show whether
                                        // it was there.
                                        Server.ipFilter.remove(addr);
                                        System.out.println("[" + adaptee.pDateFormat.format(new Date()) + "] removed ipFilter size:"
                                                + Server.ipFilter.size());
                                        if (!Server.dbgServer)
                                            System.out.println("[" + adaptee.pDateFormat.format(new Date()) + "] Client send-> Prj:" + Prj + "  Id:"
                                                    + Id + "  IP:" + addr + "  Port:" + client.getPort());
                                        // An empty project name is reported back to the client as
                                        // $A, but identification still continues.
                                        if (arg[1].length() == 0) {
                                            String err = "[" + adaptee.pDateFormat.format(new Date())
                                                    + "] ERROR: address:"
                                                    + client.getInetAddress()
                                                    + "  port:" + client.getPort() + " cmd:" + cmd;
                                            System.out.println(err);
                                            oos.writeObject("$A;" + err);
                                        }
                                        // A client connection points tcPrj at itself, so the later
                                        // null checks on tcPrj always pass here and
                                        // closeConnection treats it as a client.
                                        tcPrj = this;
                                        // Locking on Server.class ensures that clients identifying
                                        // at the same moment create and start only one ChkHelp.
                                        synchronized (Server.class) {
                                            if (Server.ch == null) {
                                                Server.ch = new ChkHelp(adaptee);
                                                Server.ch.start();
                                            }
                                        }
                                        // Assistance expires 24 hours after the first connection of this client
                                        Object obj = Server.timeConn.get(Id);
                                        long start = 0;
                                        if (obj != null) {
                                            start = (Long) obj;
                                            long time = System.currentTimeMillis() - start;
                                            // 86,400,000 ms. For example, a client first recorded
                                            // 25 hours ago has time = 90,000,000, which exceeds
                                            // it.
                                            long targhet = 1000 * 60 * 60 * 24;
                                            if (time > targhet) {
                                                if (tcPrj != null) {
                                                    if (tcPrj.oos != null) {
                                                        // One fixed Id, and clients that sent the auto-help
                                                        // flag as true, never have their assistance ended
                                                        // here.
                                                        if (!Id.equals("507110802109052802")) {
                                                            if (isHelpAuto == false) {
                                                                System.out.println(
                                                                        "[" + adaptee.pDateFormat.format(new Date()) + "] Assistenza scaduta (+24), chiusura collegamento con Client:" + Id + " Prj:"
                                                                                + Prj + "  time (86400K):"
                                                                                + time);
                                                                tcPrj.oos.writeObject("$R;");
                                                                Server.timeConn.put(Id, null);
                                                                Server.storeTime();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // First identification of this Id: record now and
                                            // persist the whole map through storeTime.
                                            Server.timeConn.put(Id, System.currentTimeMillis());
                                            Server.storeTime();
                                        }
                                        break;
                                    // Helper identification: Prj, then optional inf flag and
                                    // version. inf is true only for exactly "true", and the
                                    // version defaults to "1.1".
                                    case 'P':
                                        Prj = arg[1];
                                        if (arg.length > 2) {
                                            inf = arg[2].equals("true");
                                        } else inf = false;
                                        if (arg.length > 3) {
                                            pVer = arg[3];
                                        } else pVer = "1.1";
                                        if (!Server.dbgServer)
                                            System.out.println("[" + adaptee.pDateFormat.format(new Date()) + "] HelpDesk send-> Prj:" + Prj
                                                    + "  IP:" + addr);
                                        System.out.println("[" + adaptee.pDateFormat.format(new Date()) + "] ipFilter size:"
                                                + Server.ipFilter.size());
                                        Server.ipFilter.remove(addr);
                                        System.out.println("[" + adaptee.pDateFormat.format(new Date()) + "] removed ipFilter size:"
                                                + Server.ipFilter.size());
                                        isHelpDesk = true;
                                        // Pointing tcHelper at itself is what later $S handling
                                        // copies into the chosen client, so $A traffic can reach
                                        // this helper.
                                        tcHelper = this;
                                        break;
                                    // Helper ends assistance for client arg[1] of its own project.
                                    // Any failure, such as no matching client so getPrj returns
                                    // null, is swallowed and the command is dropped.
                                    case 'R':
                                        if (Prj != null) {
                                            try {
                                                TransferCmd obj2 = getPrj(Prj, arg[1]);
                                                obj2.tcPrj.oos.writeObject("$R");
                                                tcHelper.oos.writeObject("$R;" + arg[1]);
                                            } catch (Exception e) {
                                            }
                                        }
                                        break;
                                    case 'T':
                                        // Records that a ping reply arrived on this connection.
                                        ping = true;
                                        break;
                                    case 'f':
                                        // Kept on this connection and sent to the client inside
                                        // the $S message below.
                                        dbgVnc = new Boolean(arg[1]).booleanValue();
                                        break;
                                    case 'd':
                                        // Also forwarded verbatim to the linked client, if one is
                                        // set, so both ends share the tunnel debug setting.
                                        dbgTunnel = new Boolean(arg[1]).booleanValue();
                                        if (tcPrj != null) {
                                            tcPrj.oos.writeObject(cmd);
                                        }
                                        break;
                                    // Helper selects client arg[1]. The first non-helper
                                    // connection with that Id is linked both ways and given a port
                                    // pair; an unknown Id leaves everything unchanged.
                                    case 'S':
                                        Id = arg[1];
                                        for (int i = 0; i < Server.remoteCmdConn.size(); i++) {
                                            TransferCmd prj = Server.remoteCmdConn.get(i);
                                            if (prj.isHelpDesk == false) {
                                                if (prj.Id.equals(Id)) {
                                                    tcPrj = prj;
                                                    prj.tcHelper = tcHelper;
                                                    prj.tcPrj = prj;

                                                    // Each session reserves two consecutive ports: client and helper
                                                    synchronized (Server.class) {
                                                        prj.tcPrj.vncPort = Server.vncPort;
                                                        Server.vncPort += 2;
                                                    }
                                                    prj.tcHelper.vncPort = prj.tcPrj.vncPort + 1;

                                                    prj.tcPrj.oos.writeObject("$P;" + prj.tcPrj.vncPort);
                                                    prj.tcHelper.oos.writeObject("$P;" + prj.tcHelper.vncPort);

                                                    if (arg.length == 2)
                                                        prj.tcPrj.oos.writeObject("$P;" + prj.tcPrj.vncPort);
                                                    // An optional third field from the helper is passed
                                                    // on to the client after its port.
                                                    if (arg.length == 3)
                                                        prj.tcPrj.oos.writeObject("$P;" + prj.tcPrj.vncPort + ";"
                                                                + arg[2]);

                                                    prj.tcHelper.oos.writeObject("$P;" + prj.tcHelper.vncPort);

                                                    if (tcPrj != null) {
                                                        if (dbgTunnel)
                                                            println(prj.tcHelper.oos,
                                                                    "$A;SERVER: Start VNC TUNNEL ....step1");
                                                        // Tunnel setup runs off this thread because accept
                                                        // blocks until the client's VNC side connects.
                                                        // Meanwhile the command loop continues and sends the
                                                        // client its $S.
                                                        Thread t = new Thread(tcPrj) {
                                                            public void Thread() {
                                                                setName("Thread Start PRJ_VNC TUNNEL");
                                                            }

                                                            public void run() {

                                                                if (dbgTunnel)
                                                                    println(prj.tcHelper.oos,
                                                                            "$A;SERVER: Thread Start PRJ_VNC TUNNEL ....step2");
                                                                try {
                                                                    // Opens, binds and waits on the client's port. Bind
                                                                    // or accept failures are only printed, leaving the
                                                                    // session without a tunnel.
                                                                    prj.vncServer = ServerSocketChannel
                                                                            .open();
                                                                    prj.vncServer.socket().setPerformancePreferences(
                                                                            0, 1, 2);
                                                                    prj.vncServer.socket().bind(
                                                                            new InetSocketAddress(prj.vncPort));
                                                                    prj.vnc = new TransferVnc(prj.vncServer.accept(),
                                                                            adaptee, "Prj to Helper", arg[1]);
                                                                    if (dbgTunnel)
                                                                        println(prj.tcHelper.oos,
                                                                                "$A;SERVER: OK PRJ_VNC accepted ....step3");
                                                                    // Client channel is now set, which the helper's
                                                                    // thread below needs when it cross-connects.
                                                                    prj.tcPrj = prj;

                                                                    if (tcHelper != null) {
                                                                        // Started only after the client side was accepted,
                                                                        // so tcPrj.vnc is already non-null when the helper
                                                                        // side is accepted and linked.
                                                                        Thread t = new Thread() {
                                                                            public void Thread() {
                                                                                setName("Thread Start HELP_VNC TUNNEL");
                                                                            }

                                                                            public void run() {
                                                                                try {
                                                                                    if (dbgTunnel)
                                                                                        println(prj.tcHelper.oos,
                                                                                                "$A;SERVER: Thread Start HELP_VNC TUNNE ....step4");
                                                                                    tcHelper.vncServer = ServerSocketChannel
                                                                                            .open();
                                                                                    tcHelper.vncServer.socket()
                                                                                            .setPerformancePreferences(
                                                                                                    0, 1, 2);
                                                                                    tcHelper.vncServer.socket()
                                                                                            .bind(
                                                                                                    new InetSocketAddress(
                                                                                                            tcHelper.vncPort));
                                                                                    // The helper's listener is kept in its own vncServer
                                                                                    // field, so closeTransferVnc on the helper closes
                                                                                    // it.
                                                                                    tcHelper.vnc = new TransferVnc(
                                                                                            tcHelper.vncServer.accept(),
                                                                                            adaptee,
                                                                                            "Helper to Prj", arg[1]);
                                                                                    if (dbgTunnel)
                                                                                        println(prj.tcHelper.oos,
                                                                                                "$A;SERVER: OK HELP_VNC accepted ....step5");
                                                                                    tcHelper.vnc.isHelpDesk = true;
                                                                                    // Cross-connect the two VNC channels
                                                                                    tcHelper.vnc.clientOut = tcPrj.vnc.clientIn;
                                                                                    tcPrj.vnc.clientOut = tcHelper.vnc.clientIn;
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        };
                                                                        t.start();
                                                                        // The helper receives the client's os and error log
                                                                        // once the client's tunnel is accepted, while the
                                                                        // helper's own accept is still pending.
                                                                        tcHelper.oos.writeObject("$S;" + tcPrj.os + ";"
                                                                                + tcPrj.errorLogClient);
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        };
                                                        t.start();
                                                        // The client gets $S with the two debug flags right
                                                        // after the tunnel thread starts, without waiting
                                                        // for the accept.
                                                        tcPrj.oos.writeObject("$S;" + dbgTunnel+";"+dbgVnc);
                                                    }
                                                    // Setting the index to the size stops the search
                                                    // after the first matching client.
                                                    i = Server.remoteCmdConn.size();
                                                }
                                            }
                                        }
                                        break;
                                }

                            break;
                    }
                }
            }
        } catch (Exception e1) {
            // The first stack frame of the exception is logged as the cause.
            closeConnection(e1.getStackTrace()[0].toString());
            if (dbg == true) {
                System.out.println("oos:" + oos);
                System.out.println("ois:" + ois);
            }
            return;
        }
    }

    /**
     * Removes this connection from the server's list and its address from ipList, without closing
     * the socket, streams or tunnels and without notifying anyone.
     */
    public void closeConnection_() {
        Server.remoteCmdConn.remove(this);
        if (client != null) {
            String ip = client.getInetAddress().toString();
            Server.ipList.remove(ip);
        }
    }

    /**
     * Always drops this connection from the server's list and its address from ipList and
     * ipFilter. Then it tears down by role: a helper, a client that sent $I, or an unidentified
     * socket.
     */
    public void closeConnection(String cause) {
        String info = "";
        Server.remoteCmdConn.remove(this);
        if (client != null) {
            String ip = client.getInetAddress().toString();
            Server.ipList.remove(ip);
            Server.ipFilter.remove(ip);
        }

        // A helper's tcHelper is itself, so this closes its own socket, streams and tunnel. Each
        // failure adds a marker to the log line instead of stopping the cleanup.
        if (isHelpDesk) {
            if (tcHelper != null) {
                try {
                    info += " Port:" + tcHelper.client.getPort();
                    tcHelper.client.close();
                } catch (Exception e1) {
                    info += "  ERR1";
                }
                try {
                    tcHelper.oos.close();
                } catch (Exception e1) {
                    info += "  ERR2";
                }
                try {
                    tcHelper.ois.close();
                } catch (Exception e1) {
                    info += "  ERR3";
                }
                closeTransferVnc(tcHelper);
                adaptee.println("Chiusa connessione con l'HelpDesk che ha indirizzo " + addr + "  porta:" + info + "   cause:" + cause);
            }
        } else if (tcPrj != null) {
            // Skipped when the socket is already closed, so a client is torn down and announced
            // only once.
            if (!tcPrj.client.isClosed()) {
                try {
                    info += " Port:" + tcPrj.client.getPort();
                    tcPrj.client.close();
                } catch (Exception e1) {
                    info += "  ERR1";
                }
                // Notify every connection of the same project that this client is gone
                for (int j = 0; j < Server.remoteCmdConn.size(); j++) {
                    TransferCmd h = Server.remoteCmdConn.get(j);
                    if (h.Prj.equals(tcPrj.Prj)) {
                        try {
                            h.isHelpSended.remove(tcPrj.Id);
                            h.oos.writeObject("$I;" + tcPrj.Id);
                        } catch (Exception ex) {
                            if(Server.dbgC)
                            ex.printStackTrace();
                        }
                    }
                }
                try {
                    tcPrj.oos.close();
                } catch (Exception ex) {
                    info += "  ERR2";
                }
                try {
                    tcPrj.ois.close();
                } catch (Exception xe) {
                    info += "  ERR3";
                }
                closeTransferVnc(tcPrj);
                adaptee.println("Chiusa connessione con il Prj che ha indirizzo " + addr + info + "   prj:" + Prj +"  cause:" + cause);
            }
        } else {
            // Never identified: only the socket is closed and logged, with no streams or tunnels
            // to release.
            if (client != null) {
                if (!client.isClosed()) {
                    try {
                        client.close();
                    } catch (Exception e1) {
                    }
                    adaptee.println("Chiusa connessione con il Prj che ha indirizzo " +
                            addr + " Port:" + this.client.getPort() + "  prj:" +
                            Prj + "  hashCode:" + hashCode());
                }
            }
        }
    }

    /**
     * Closes both VNC channel ends and the listener, each only if it exists and is still open.
     * Errors on the channels are ignored, and only a listener failure is printed.
     */
    public void closeTransferVnc(TransferCmd tc) {
        if (tc.vnc != null) {
            if (tc.vnc.clientIn != null) {
                if (tc.vnc.clientIn.isOpen()) {
                    try {
                        tc.vnc.clientIn.close();
                    } catch (Exception e) {
                    }
                }
            }
            if (tc.vnc.clientOut != null) {
                if (tc.vnc.clientOut.isOpen()) {
                    try {
                        tc.vnc.clientOut.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        if (tc.vncServer != null) {
            if (tc.vncServer.isOpen()) {
                try {
                    tc.vncServer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only asks each peer to close with $Z and does not close anything locally. A failed write to
     * one peer is printed and the loop continues with the next.
     */
    public void closeAll() {
        try {
            if (Server.remoteCmdConn != null) {
                if (Server.remoteCmdConn.size() > 0) {
                    for (int i = 0; i < Server.remoteCmdConn.size(); i++) {
                        TransferCmd t = Server.remoteCmdConn.get(i);
                        System.out.println("[" + adaptee.pDateFormat.format(new Date()) + "] Send Close connection to " + t.client.getPort());
                        try {
                            t.oos.writeObject("$Z;");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes only the socket of the helper or client this connection points to. If that reference
     * is unset, the exception is swallowed and nothing is closed.
     */
    public void close() {
        if (isHelpDesk) {
            try {
                tcHelper.client.close();
            } catch (Exception e1) {
            }
        } else {
            try {
                tcPrj.client.close();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Returns the first client connection, helpers excluded, whose project and Id both match. It
     * returns null when none does or when prj is empty, so callers must handle null.
     */
    public TransferCmd getPrj(String prj, String id) {
        if (prj.length() > 0) for (int j = 0; j < Server.remoteCmdConn.size(); j++) {
            TransferCmd h = Server.remoteCmdConn.get(j);
            if (h.isHelpDesk == false) {
                if (h.Prj.equals(prj) && h.Id.equals(id)) {
                    return h;
                }
            }
        }
        else return null;
        return null;
    }
}
