package utility;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Runs one SSDP search in the background and collects the LOCATION URL of each answering device
 * into addresses, one per line; extractXML later turns that list into XML.
 */
public class UPnPDiscovery extends AsyncTask
{
	/**
	 * Where the search is sent, as host:port. A run can point it elsewhere with the system property
	 * arghon.ssdp_address.
	 */
	public static String ssdp_address = System.getProperty("arghon.ssdp_address", "239.255.255.250:1900");
	Context ctx;
	String addresses;
	/**
	 * Set by discoverDevices before the task starts, set and cleared by the background task, and
	 * polled by discoverDevices on the calling thread, so it must end false on every path.
	 */
	volatile Boolean discovering;
	String  m_filter;
	
	/*
	 * filter is a substring that a device description must contain to be kept. An empty filter keeps
	 * every device found.
	 */
	public UPnPDiscovery(Context context, String filter)
	{
		ctx = context;
		addresses = "";
		discovering = false;
		m_filter = filter;
		// filter must not be null. Lowercasing here pairs with the lowercased description in
		// _extractDeviceXML, which makes matching case-insensitive.
		m_filter = m_filter.toLowerCase(); //Enforce lowercase
	}

	@Override
	protected Object doInBackground(Object[] params) 
	{
		WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		
		if(wifi != null)
		{
			// Android Wi-Fi drops incoming multicast unless a multicast lock is held; it is
			// released only after the socket is closed.
			WifiManager.MulticastLock lock = wifi.createMulticastLock("The Lock");
			lock.acquire();
			discovering = true;
			
			DatagramSocket wdsock = null;
			try
			{
				InetAddress IP = InetAddress.getByName(ssdp_address.substring(0, ssdp_address.lastIndexOf(':'))); //SSDP multicast address and port
				int port = 1900;
				String address = "";
				
				// Build the SSDP M-SEARCH request
				String st = "M-SEARCH * HTTP/1.1\r\n" ; //The query
				st = st + "HOST: " + ssdp_address + "\r\n" ;		
				st = st + "MAN: \"ssdp:discover\"\r\n" ;
				// MX: 1 lets devices delay their answer by up to 1 second, which fits inside the
				// 2-second listening window below.
				st = st + "MX: 1\r\n" ;
				st = st + "ST: ssdp:all\r\n\r\n"; //Search for all devices
				
				// Binding to 1900 makes the request leave from that port, so unicast replies come
				// back to this socket.
				wdsock = new DatagramSocket((InetSocketAddress) null); //A UPnP discovery is sent out using UDP
				wdsock.setReuseAddress(true);
				wdsock.bind(new InetSocketAddress(port));
				// receive gives up after the listening window, so a quiet network ends the search
				wdsock.setSoTimeout(2000);
				// The request is plain ASCII, so its char count equals its byte count.
				DatagramPacket dgram = new DatagramPacket(st.getBytes(), st.length(), IP, Integer.parseInt(ssdp_address.substring(ssdp_address.lastIndexOf(':') + 1)));
				wdsock.send(dgram); //Send the discovery packet
					
				long time = System.currentTimeMillis();
	        	long curTime = System.currentTimeMillis();	        	

	        	//Give UPnP devices 2 seconds to answer on the network
	        	while ( curTime - time < 2000 )
	        	{
	        		byte buffer[] = new byte[1000];
	            	DatagramPacket receivedPacket = new DatagramPacket(buffer, buffer.length); 
	            	wdsock.receive(receivedPacket); //Receive the UDP packet which just arrived on the multicast address
	            	if ( receivedPacket.getLength() == 0 )
	            		break;//Finish reading the buffer...
	            		
	            	String returnString = new String(receivedPacket.getData(), 0, receivedPacket.getLength());            	
	            	//Keep only successful answers from addresses not seen yet
	            	if ( returnString.toUpperCase(Locale.getDefault()).indexOf("HTTP/1.1 200") != -1 && address.indexOf(" " + receivedPacket.getAddress().getHostAddress() + " ") == -1)
	            	{
	            		returnString = returnString.replaceAll("\r", "");
	            		// 10 is the length of "LOCATION: ", so the URL starts right after the
	            		// header name. The header match is case-insensitive.
	            		int snippetStartIndex = returnString.toUpperCase(Locale.ENGLISH).indexOf("LOCATION: ") + 10; 
	            		// Carriage returns were stripped above, so the URL ends at the next "\n" or at the end of the reply.
	            		int snippetEndIndex = returnString.indexOf("\n", snippetStartIndex); //Extract the location of the device description
	            		if ( snippetEndIndex == -1 )
	            			snippetEndIndex = returnString.length();
	            		String foundAddress = returnString.substring(snippetStartIndex, snippetEndIndex);
	            		if ( foundAddress.indexOf(".xml") != -1 || foundAddress.indexOf("upnphost") != -1 )
	            		{
	            			// The seen-address check above searches this string of concatenated
	            			// space-delimited host addresses.
	            			address += " " + receivedPacket.getAddress().getHostAddress() + " "; //Only save one location per ip address
	            			// The first entry gets no leading newline, so splitting on "\n" in
	            			// extractXML yields no empty first item.
	            			if ( "".equals(addresses))
	            				addresses = foundAddress;
	            			else addresses += "\n" + foundAddress; //Separate addresses by a newline
	            		}
	            	}	            	
	            	curTime = System.currentTimeMillis();
	        	}
			}	        		        	
			catch (UnknownHostException e)
			{							
				e.printStackTrace();
				discovering = false;
			}
			catch (IOException e)
			{							
	        	e.printStackTrace(); 
	        	discovering = false;
	        }
			finally
			{
				if (wdsock != null)
					wdsock.close();
			}
			lock.release();
		}
		// Also reached when there is no WifiManager, so discoverDevices never waits on a flag that
		// was never set.
		discovering = false;
		return null;
	}
	
	
	/*
	 * This is a utility method which allows you to obtain the device xml file. Keeps
	 * the "extra" http code out of the way
	 */
	public static String getDeviceXML(String url)
	{
		String chunk = null;
		// Returns null for a null or empty url, or when the request fails.
		if ( url != null && "".equals(url) == false)
		{
			StringBuffer chaine = new StringBuffer("");
			HttpURLConnection connection = null;
			try {
				URL o_url = new URL(url);
				connection  = (HttpURLConnection) o_url.openConnection();
		        connection.setRequestProperty("Accept", "text/xml");
		        connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
		        connection.setRequestProperty("User-Agent", "");
		        connection.setRequestProperty("Content-Type", "text/html;charset=utf-8");		        
		        connection.setRequestMethod("GET");
		        connection.setDoInput(true);
		        
		        connection.connect();
		       
		        InputStream inputStream;		        	
		        inputStream = connection.getInputStream();
		        
		        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
		        String line = "";
		        // readLine strips line breaks, so the joined text has none. _extractDeviceXML then
		        // finds no newline and reformats it.
		        while ((line = rd.readLine()) != null) 
		           chaine.append(line);
		        chunk = chaine.toString();
		        rd.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}
		return chunk;
	}
	
	/* 
	 * This method is used to extract the information from a UPnP XML file so that you can learn what sort of UPnP device was
	 * found. 
	 */
	String _extractDeviceXML(String xmldata, String url)
	{
		String tagStart = "<device>";
		String tagEnd = "<serviceList>";
		String result = "";
		if ( xmldata == null )
			return ""; //No description could be read
		// Lowercasing a copy leaves xmldata in its original case for the output.
		String output = xmldata;
		
		//Am I looking for a particular string?
		if ( "".equals(m_filter) == false)
		{
			output = output.toLowerCase();
			if ( output.indexOf(m_filter) == -1 )
				return ""; //Didn't find it
		}
		
		// Descriptions shorter than 13 characters are returned unchanged.
		if ( xmldata.length() >= 13 )
		{		
			//Does it seem like the XML file needs to be made look prettier?
			int ind = xmldata.indexOf("\n", 50);
			if ( ind > 200 || ind == -1)
			{
				xmldata = xmldata.replace("<device>", "<device>\n");
				xmldata = xmldata.replace("</deviceType>", "</deviceType>\n");
				xmldata = xmldata.replace("</manufacturer>", "</manufacturer>\n");
				xmldata = xmldata.replace("</manufacturerURL>", "</manufacturerURL>\n");
				xmldata = xmldata.replace("</modelDescription>", "</modelDescription>\n");
				xmldata = xmldata.replace("</modelName>", "</modelName>\n");
				xmldata = xmldata.replace("</modelNumber>", "</modelNumber>\n");
				xmldata = xmldata.replace("</modelURL>", "</modelURL>\n");
				xmldata = xmldata.replace("</serialNumber>", "</serialNumber>\n");
				xmldata = xmldata.replace("</UDN>", "</UDN>\n");
			}		
					
			url = url.substring(0, url.indexOf("/", 9)+1);
			url = "<commandurl>" + url + "</commandurl>\n";
			// The slice runs from <device> up to, but not including, <serviceList>. That cuts off
			// the real closing tag, so one is appended after commandurl.
			int start = xmldata.indexOf(tagStart);
			int end = xmldata.indexOf(tagEnd);
			if ( start == -1 || end < start )
				return ""; //The expected tags are not there
			result = xmldata.substring(start, end);
			result += url + "</device>";
		}
		else
		{
			result = xmldata;
		}
		
		return result;
	}
	
	/*
	 * Replaces the discovered locations with an XML list of the device descriptions found there
	 */
	public void extractXML()
	{
		// With nothing found, split yields one empty item, getDeviceXML returns null, and the
		// result is "<list>\n\n</list>".
		String data[] = addresses.split("\n");
		addresses = "<list>";
		for(int i=0;i<data.length;i++)
		{
			addresses += "\n";
			// Each fetch blocks on HTTP in the calling thread.
			String output = getDeviceXML(data[i]);
			addresses += _extractDeviceXML(output, data[i]);
		}
		addresses += "\n</list>";
	}
	
	/* This is a blocking call that discovers UPnP devices on the local network
	 */
	public static String discoverDevices(Context ctx, String filter)
	{
		String result = "";
		
		UPnPDiscovery discovery = new UPnPDiscovery(ctx, filter);
		discovery.discovering = true;
		discovery.execute();
		try {
			// discovering is set before the task starts, so the loop waits until doInBackground
			// clears it.
			Thread.sleep(300);
			while ( discovery.discovering)
				Thread.sleep(100); //Wait a bit for the search to finish
			
			discovery.extractXML(); //Fetch the description of each discovered device
			result = discovery.addresses; 
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result;
	}		
}
