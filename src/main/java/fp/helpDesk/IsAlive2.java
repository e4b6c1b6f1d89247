/*
 * A per-connection watchdog that starts itself on construction and watches one TransferCmd. Each 3
 * s cycle clears that connection's ping flag and writes "$T" on its tcHelper or tcPrj stream. It
 * then sleeps, and if the write went through and the flag is still false, it closes the
 * connection, stops that thread and ends its own loop.
 */
package fp.helpDesk;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IsAlive2 extends Thread{

		boolean stop =false;
		TransferCmd thread = null;
	    SimpleDateFormat pDateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
	    
		public IsAlive2(TransferCmd Thread){
			 thread = Thread;
			this.setName("IsAlive.... :"+ Thread.addr + " port :"+ Thread.client.getPort());
			this.start();
		}
	
	   /**
	    * Returns true only when "$T" was written; a missing stream or a write that throws gives
	    * false.
	    */
	   public boolean ping()
	   {
		    thread.ping =false;
		    try
		    {
		    	if(thread.isHelpDesk) 
	    		{
	    			if((thread.tcHelper != null) && (thread.tcHelper.oos != null))
	    			{
	    				thread.tcHelper.oos.writeObject("$T");
	    				return true;
	    			}else
	    				return false;
	    		}
	    		else
	    		{
	    			if((thread.tcPrj != null) && (thread.tcPrj.oos != null))
	    			{
	    				thread.tcPrj.oos.writeObject("$T");
	    				return true;
	    			}else
	        			return false;
	    		}
		    }catch(Exception ex)
		    {
		    	
		    }
		    return false;
	   }
	   
	   public void run()
	   {
		   while(!stop)
		   {
			   try	
			   {
				   boolean sended =ping();
				   
			       Thread.sleep(3000);
			       
			       // When no ping was written, the check is skipped, so a connection without a
			       // stream is never closed by this thread.
			       if(sended)
			       if (!thread.ping)
			       {
			    	   System.out.println("[" + pDateFormat.format(new Date())+ "] Server: ping not respond... close Connection addr:" + thread.addr + "  id:"+ thread.Id + "  prj:"+ thread.Prj);
        				thread.closeConnection("ping not respond");
        				Thread.sleep(50); 
        				stop=true;
        				thread.stop();
				   }
		       
			   }catch (Exception e) {e.printStackTrace();}
		   }
	   }
}
