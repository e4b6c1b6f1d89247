package fp.helpDesk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Accepts command connections on cmdPort and registers each one as a TransferCmd in the shared
 * list.
 */
class ServerCmd extends Thread
{
    Server adaptee;
    IsAlive isAlive;
    
    public ServerCmd(Server Adaptee)
    {
        adaptee = Adaptee;
        setName("ServerCmd");
    }
    
    public  String getFilters()
    {
		// filters.txt is reread for every accepted connection, so edits apply at once. A missing
		// file gives "" and filters nothing.
		File file = new File("filters.txt");
		String out = "";
		try{
			BufferedReader br= new BufferedReader (new FileReader(file));
			String st;
			
			while ((st = br.readLine()) != null)
			{
				// Lines are joined with "; ", so an address followed by ";" matches a whole line.
				out += st +"; ";
			}
			br.close();
			
			return out;
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return out;
	}
    
    public void run()
    {
        try
        {
            ServerSocket remote = new ServerSocket(adaptee.cmdPort);
            while(true)
            {
            	
                // A failed accept (no descriptor left, say) ends only that round.
                Socket remoteConn;
                try { remoteConn = remote.accept(); } catch (IOException ex) { ex.printStackTrace(); sleep(1000); continue; }
                String ip =remoteConn.getInetAddress().toString();
                
                String filters = getFilters();
                System.out.println("File Filtres:"+ filters +"  Received IP:"+ ip +"   index:"+ filters.indexOf(ip + ";"));
                // The address must be in neither filters.txt nor ipFilter. Once accepted, the
                // address goes into ipFilter, so later connections from it are not registered. A
                // connection that is not registered is closed.
                if((filters.indexOf(ip + ";") == -1)  && (adaptee.ipFilter.indexOf(ip) == -1))
                {
	                adaptee.ipFilter.add(ip);
	                
	                try { remoteConn.setTcpNoDelay(true); } catch (SocketException ex) { ex.printStackTrace(); }
	                TransferCmd tc = new TransferCmd(remoteConn,adaptee);
	                adaptee.remoteCmdConn.add(tc);
	                adaptee.ipList.put(ip,"");
	                // The single IsAlive scanner starts with the first accepted connection.
	                if(this.isAlive == null)
	                	this.isAlive = new IsAlive(adaptee);
                }
                else try { remoteConn.close(); } catch (IOException ex) { ex.printStackTrace(); }
            }
        } catch (Exception ex) 
        {
        	// An exception that reaches here (the port cannot be bound, say) ends the accept loop.
        	// After a 1 s pause run returns.
        	String str =ex.getMessage();
        	if((str != null) && (str.contains("ServerCmd: address already in use")))
        		System.out.print(".");
        	else 
        		ex.printStackTrace();
        	try {
				Thread.sleep(1000);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        } 
    }
    
}
