/*
 * Bound to the Server handed to its constructor, the thread does nothing until the caller starts
 * it, and then serves every time request itself, one after another.
 */
package fp.helpDesk;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

/**
 * Accepts connections on timePort and answers each one with the server's current date and time,
 * one line of text, then closes it.
 */
class ServerTime extends Thread
{
    /**
     * Only its timePort is read, once, when run binds the listening socket, so a later change to
     * it does not move the service.
     */
    Server adaptee;
    
    public ServerTime(Server Adaptee)
    {
        adaptee = Adaptee;
        setName("ServerTime");
    }
    
    public void run()
    {
        try
        {
            ServerSocket remote = new ServerSocket(adaptee.timePort);
            while(true)
            {
                // A failed accept (no descriptor left, say) ends only that round.
                Socket remoteConn;
                // The one-second sleep keeps an accept error that repeats at once from spinning
                // the loop.
                try { remoteConn = remote.accept(); } catch (IOException ex) { ex.printStackTrace(); sleep(1000); continue; }
                // Autoflush is on, so println sends the line at once and it is out before close
                // below.
                PrintWriter out = new PrintWriter(remoteConn.getOutputStream(), true);
                out.println(new Date());
                remoteConn.close();
            }
        } catch (Exception ex) 
        {
        	// An exception that reaches here (the port cannot be bound, say) ends the accept loop.
        	// After a 1 s pause run returns.
        	ex.printStackTrace();
        	try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        } 
    }
    
}
