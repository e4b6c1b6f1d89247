/*
 * main stores the command-line arguments in the static arguments. The constructor reads -dbg and
 * -log, prints a banner, loads per-key times from Times.txt and starts the ServerCmd and
 * ServerTime threads. The static lists and maps hold state shared across threads, such as the
 * command connections and accepted addresses. storeTime and loadTime keep timeConn as "key:value"
 * lines. exec runs an external command and can return its stdout lines followed by its stderr
 * lines marked "[Stderr]".
 */
package fp.helpDesk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Server {

	static int mag = 1;
    static	int min = 8;
    /**
     * ServerCmd appends each accepted TransferCmd here; ChkHelp scans it from its own thread.
     */
    static	ArrayList<TransferCmd> remoteCmdConn= new ArrayList<TransferCmd>();
    static  ArrayList ipFilter= new ArrayList();
    static 	ArrayList<TransferVnc> remoteVncConn= new ArrayList<TransferVnc>();
    /**
     * Loaded by loadTime at startup and written back as "key:value" lines by storeTime.
     */
    static	HashMap<String, Long> timeConn = new HashMap<String, Long>();
    static	HashMap ipList = new HashMap();
    
 	static ServerSocket socketCmd;
 	
 	static ChkHelp ch;
 	
    
	/**
	 * Starts true, so output guarded by it is printed even without -dbg.
	 */
	static boolean dbgC = true; 
	static int cmdPort = 5501;
	static int vncPort = 5502;
	static int timePort = 13;
	static int clientPort = 9100;
	static boolean dbgServer = false;
    
    Runtime rt = Runtime.getRuntime();

	public Server() 
	{
		// arguments must already be set, as main does, since this loop reads its length.
		for(int i=0;i<arguments.length;i++){
			if(arguments[i].equals("-dbg"))	dbgC=true;
			else
			if(arguments[i].equals("-log"))	this.createLog();
		}
			
		
		this.printInfo();
		
		// Times are loaded before the threads start, so they find the map already filled.
		loadTime();
		new ServerCmd(this).start();
		new ServerTime(this).start();
		
	}
	
	public void println(String str)
	{
		System.out.println("[" + pDateFormat.format(new Date())+ "] "+ str);
	}
	
	public void print(String str)
	{
		System.out.println("[" + pDateFormat.format(new Date())+ "] "+ str);
	}
	
    
    static void storeTime()
	{
		File file = new File("Times.txt");
		BufferedWriter bf = null;
		try {
			bf = new BufferedWriter(new FileWriter(file));   

			for(Map.Entry entry : timeConn.entrySet())
			{
				bf.write(entry.getKey() +":"+ entry.getValue());
				bf.newLine();
			}
			bf.flush(); 
			bf.close(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	static void loadTime()
	{
		File file = new File("Times.txt");
		
		if(file.exists())
		{
			BufferedReader br = null;
			try{
				br= new BufferedReader (new FileReader(file));
				String str = "";
				// The map is replaced, so entries held before the load are dropped.
				timeConn= new HashMap<String, Long>();
				while ((str = br.readLine()) != null)
				{
					// Only val[0] and val[1] are used: "user1:120" stores user1→120, while "a:b:5"
					// makes new Long("b") throw and the line is skipped.
					String val[] = str.split(":");
					
					if(val.length > 1)
					{	
						Long l = new Long(0);
						try{ l = new Long(val[1]);
						
						timeConn.put(val[0], l);
						}catch(Exception ex){}
					}
					
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static void createLog()
	{
	     try
	     {  
	          PrintStream ps =
	            new PrintStream(
	              new FileOutputStream("error.log"));
	          
	          // From here both standard streams go to error.log, which FileOutputStream truncates
	          // at every start.
	          System.setErr(ps);
	          System.setOut(ps);
	     }
	     catch(Exception ex)
	     {
	    	 ex.printStackTrace();
	     }
	}
	
    static  void printInfo()
    {
    	System.out.print("Start Server arg:");
    	for(int i=0;i<arguments.length;i++)
    	{
    		System.out.print(arguments[i] + " ");
    	}
    	System.out.println("");
    	System.out.println("-------------------------------------------------");
    	System.out.println("***     Server rel.:"+ mag + "." + min +"          ***");
    	System.out.println("-------------------------------------------------");
    }
    

    
    static String arguments[] = null;
    static InetAddress addr = null;
    static Integer portNumber = null;

    public static void main(String[] args) 
    {
        arguments = args;
        try{ 
        	new  Server();
        }catch(Exception e){e.printStackTrace();}
    }
    
    /**
     * Every item is followed by the separator, so {"ls","-l"} with " " gives "ls -l " with a
     * trailing space.
     */
    private static String toString(String []items, String separator)
    {
    	String out = "";
    	
    	for(int i = 0 ;i < items.length ; i++){
    		out += items[i] + separator;
    	}
    	
    	return out;
    }

    /**
     * errorStream true, no wait: lines are echoed as read, and the call returns once both streams
     * close, without waiting for exit.
     */
    public static String exec(String cmd) 	throws IOException, InterruptedException { return exec(cmd,false,true);}
    
    SimpleDateFormat pDateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
     
     /**
      * With errorStream, the result is each stdout line ending in "\n", then each stderr line
      * prefixed "[Stderr]"; without wait, each line is also printed. With errorStream false, "" is
      * returned, and if wait is also false nothing is read or awaited.
      */
     public static String exec(Object cmd, boolean wait, boolean errorStream) 	throws IOException, InterruptedException 
     {
     	if(errorStream)
     	{
     		if(cmd instanceof String)
     			System.out.println("[exec] errorStream:" + errorStream + "  cmd:" + cmd);
     		if(cmd instanceof String[])
     			System.out.println("[exec] errorStream:" + errorStream + "  cmd:" + toString((String[])cmd," "));
     	}
  
       InputStream stderr = null;
       InputStream stdout = null;
       Process process = null;
       if(cmd instanceof String)
     	 	process = Runtime.getRuntime().exec((String)cmd);  
       
       if(cmd instanceof String[])
   	 		process = Runtime.getRuntime().exec((String[])cmd);  
   	 
       // Stderr is collected on its own thread while stdout is read, and the wait comes after the
       // output, so a child that fills either pipe is not left blocked.
       final InputStream childErr = process.getErrorStream();
       final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
       Thread errReader = new Thread(() -> { try { childErr.transferTo(errBytes); } catch (IOException e) {} });
       // The stderr reader starts only when output will be read or awaited; otherwise the child's
       // stderr is left untouched.
       if(errorStream || wait) errReader.start();
       
       // When errorStream is false "" is returned; with wait the output is read and dropped.
       if(wait && !errorStream) {
         process.getInputStream().transferTo(OutputStream.nullOutputStream());
         process.waitFor();
       }
       
       if(errorStream){
         stdout = process.getInputStream();
         
         String out ="";
         
         String line;
         
         BufferedReader brCleanUp =
           new BufferedReader (new InputStreamReader (stdout));
         	
         while ((line = brCleanUp.readLine ()) != null) {
	            out += line + "\n";
	            if(!wait)
	            	System.out.println("[Stdout] " + line);
         } 
         brCleanUp.close();
         // join waits until the reader hits the end of the child's stderr, so errBytes holds all
         // of it before it is parsed.
         errReader.join();
         stderr = new ByteArrayInputStream(errBytes.toByteArray());
         
         brCleanUp =
             new BufferedReader (new InputStreamReader (stderr));
           	
         while ((line = brCleanUp.readLine ()) != null) {
  	            out +="[Stderr]" + line + "\n";
  	            
  	            if(!wait)
        				System.out.println("[Stderr] " + line);
  	            
           } 
         brCleanUp.close();
         // waitFor comes only after both streams are drained, so a child blocked on a full pipe
         // cannot stall it.
         if(wait) process.waitFor();
         return out;
       }
       else return "";
     }
}
