/*
 * A watchdog thread, started by its own constructor, that every cycle walks the whole thread-group
 * tree of the JVM twice. In the first pass it clears the ping flag of each TransferCmd thread and
 * writes "$T" on its stream: tcHelper for help-desk connections, tcPrj otherwise. A connection
 * with no stream gets ping set true, so the second pass spares it. Three seconds later, the second
 * pass closes and stops each TransferCmd whose flag is still false. adaptee and pDateFormat are
 * static, so every instance shares them.
 */
package fp.helpDesk;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IsAlive extends Thread{

	   static Server adaptee = null;
	   boolean stop = false;
	   static SimpleDateFormat pDateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
	   
		public IsAlive(Server Adaptee){
			adaptee = Adaptee;
			this.setName("IsAlive....");
			// The thread starts as the last step of construction; ServerCmd builds one the first
			// time it registers a connection.
			this.start();
		}
	
	   public void findThreadAlive(boolean sendPing) {
	      ThreadGroup root;

	      // identifica la radice del gruppo di thread
	      root = (Thread.currentThread ()).getThreadGroup ().getParent ();
	      while(root.getParent () != null) 
	      {
	         root = root.getParent ();
	      }
	      scann (root, 0, sendPing);
	   }

	   public static void scann(ThreadGroup group, int level, boolean sendPing) {
	      // crea una struttura dati necessaria per memorizzare tutti i thread
	      int               numThreads;
	      Thread[]          threads;

	      numThreads = group.activeCount ();
	      // activeCount is only an estimate and threads can appear before enumerate runs, so the
	      // array is doubled; enumerate with false returns only this group's own threads and the
	      // count it actually stored.
	      threads    = new Thread[numThreads*2];
	      numThreads = group.enumerate (threads, false);

	      // invia il ping o verifica la risposta per ogni thread
	      for(int i=0; i<numThreads; i++) 
	      {
	         // Only TransferCmd threads in groups below the root (level > 0) are pinged or
	         // checked; threads sitting directly in the root group are skipped.
	         Thread thread = threads[i];
	         //verifico che sia un thread child
	        if((level > 0) && (thread instanceof TransferCmd))
	        {
	        	if(sendPing)
	        	{
		        	try	{
		        		if(Server.dbgServer) System.out.println("[" + pDateFormat.format(new Date())+ "] Server: ping connection addr:" + ((TransferCmd)thread).addr + "  id:"+ ((TransferCmd)thread).Id + "  prj:"+ ((TransferCmd)thread).Prj + "  isHelper:"+ ((TransferCmd)thread).isHelpDesk +"  ");
		        		if(Server.dbgServer) System.out.println("");
		        		
		        		if(((TransferCmd)thread).isHelpDesk) 
		        		{
		        			if((((TransferCmd)thread).tcHelper != null) && (((TransferCmd)thread).tcHelper.oos != null))
		        			{
		        				((TransferCmd)thread).ping =false;
		        				((TransferCmd)thread).tcHelper.oos.writeObject("$T");
		        			}else
			        			((TransferCmd)thread).ping =true;
		        		}
		        		else
		        		{
		        			if((((TransferCmd)thread).tcPrj != null) && (((TransferCmd)thread).tcPrj.oos != null))
		        			{
		        				((TransferCmd)thread).ping =false;
		        				((TransferCmd)thread).tcPrj.oos.writeObject("$T");
		        			}else
			        			((TransferCmd)thread).ping =true;
		        		}
		        		
		        		sleep(0);
		        		
		        	} catch (Exception e) {}
	        	}else
	        	{
	        		try	{
	        			// A false flag here means it was cleared in the send pass and has not been
	        			// set since; the connection is closed, given 200 ms, then its thread is
	        			// stopped.
	        			if (!((TransferCmd)thread).ping)
	        			{
	        				System.out.println("[" + pDateFormat.format(new Date())+ "] Server: ping not respond... close Connection addr:" + ((TransferCmd)thread).addr + "  id:"+ ((TransferCmd)thread).Id + "  prj:"+ ((TransferCmd)thread).Prj);
	        				((TransferCmd)thread).closeConnection("ping not respond");
	        				Thread.sleep(200);
	        				((TransferCmd)thread).stop();
	        			}
	        		}catch (Exception e) {e.printStackTrace();}
	        	}
	        }
	      }

	      // ricerca discendente nei gruppi figli
	      int    numGroups;
	      ThreadGroup[] groups;

	      numGroups = group.activeGroupCount ();
	      groups    = new ThreadGroup[numGroups*2];
	      numGroups = group.enumerate (groups, false);

	      for(int i=0; i<numGroups; i++) 
	      {
	         // Each child group is scanned one level deeper, which is what lets its TransferCmd
	         // threads pass the level > 0 test.
	         scann(groups[i], level + 1, sendPing);
	      }
	   }

	   public void run()
	   {
		   while(!stop)
		   {
			   try	{
				   
				   // Send pass, 3 s wait, then check pass: each cycle lasts about 3 s plus the
				   // time of two tree walks.
				   this.findThreadAlive(true);
				   
			       sleep(3000);
			       
			       this.findThreadAlive(false);
			       
			       
				} catch (Exception e) {e.printStackTrace();}
		   }
	   }
}
