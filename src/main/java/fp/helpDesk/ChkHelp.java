/*
 * Every second, this thread matches client connections on the shared Server.remoteCmdConn list
 * with help-desk connections of the same project. Each matching help-desk connection is sent a
 * "$H;" message carrying the client's Id. The Id is then recorded in that connection's
 * isHelpSended so it is not sent again. On later scans, a recorded Id is only checked for a
 * non-help-desk connection that still has it, and a log line is printed when none does. The loop
 * runs until exit is set.
 */
package fp.helpDesk;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChkHelp extends Thread{
	String prj ="";
	String id ="";
	SimpleDateFormat pDateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
	
	/**
	 * Read once per pass of run; setting it true ends the loop after the current one-second sleep.
	 */
	boolean exit =false;
	Server adaptee = null;
	
	ChkHelp(Server Adaptee)
	{
		adaptee =Adaptee;
		this.setName("ChkHelp");
	}
	
	public void run()
	{
		try{
			while(!exit)
			{
				
				try{
				if((adaptee.remoteCmdConn != null) && (adaptee.remoteCmdConn.size() > 0))
				{
					prj = "";
					id ="";
					for(int i=0;i<Server.remoteCmdConn.size();i++)
					{
						TransferCmd conn = Server.remoteCmdConn.get(i);
						// prj and id are only overwritten by non-help-desk entries, so a help-desk
						// entry at index i reuses the values of the last client seen before it.
						if(!conn.isHelpDesk)	{prj=conn.Prj;id=conn.Id;}
						if(prj.length() > 0)
						{
							for(int j=0;j<Server.remoteCmdConn.size();j++)
							{
								TransferCmd helper = Server.remoteCmdConn.get(j);
								if(helper.isHelpDesk)
								{
									// Once this helper has been sent the id, it is not sent again;
									// the branch only checks that some client connection still
									// carries that id.
									if(helper.isHelpSended.indexOf(id) != -1)
									{
										boolean ok= false;
										for(int k=0;k<adaptee.remoteCmdConn.size();k++)
										{
											TransferCmd conn2 = Server.remoteCmdConn.get(k);
											if(!conn2.isHelpDesk)	
												if(conn2.Id.equals(id))	ok =true;
										}
										if(!ok){
											System.out.println("[" + pDateFormat.format(new Date())+ "] Il cliente non e' più in linea :"+ id);
										}
									}
									else
									if(helper.Prj.equals(prj))
									{
										try{
											helper.oos.writeObject("$H;"+ id);
											// The id is recorded only after writeObject returns,
											// so a write that throws is retried on the next
											// one-second scan.
											helper.isHelpSended.add(id);
											
										}
										catch(Exception ex){if(Server.dbgC) ex.printStackTrace();}
									}
								}
							}
						}
					}
				}
				}
				// A scan that fails (a connection removed from the list meanwhile, say) is dropped,
				// and the next one runs a second later.
				catch(Exception ex){if(Server.dbgC) ex.printStackTrace();}
				sleep(1000);
			}
		}
		catch(Exception ex){}
	}

}
