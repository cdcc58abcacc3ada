/*
 * Static helpers for talking to an XML-over-HTTP service, plus local file, Base64 and XML
 * utilities. Most request methods wrap their arguments in a communicationRequest envelope with
 * servicerequested, sessionid and payload elements, built with createXmlNode or createXmlNodeMini.
 * They post it through one of the tier wrappers to default_url plus a tier path. A few methods
 * instead build form-encoded strings with createHTTPParam for the pulse endpoint, and uploads that
 * carry a file go as multipart forms to pulsefile/. Non-file requests funnel through
 * MakeRequestToArhon or MakeGetRequestToWebsite, which return the response body as one string, or
 * null on I/O failure. Callers then read that raw XML with the GetXMLNode* and _xmlNodeValue
 * helpers.
 */
package utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Request {

		/**
		 * Sent as the devicetype field by RegisterUser; the other requests take the device type as
		 * a parameter instead.
		 */
		public static String deviceType = "other";
		/**
		 * Included as codeversion by talkToAssistant, talkToAssistant_old, getTrackedItem,
		 * getWelcomeMessage, uploadUserProfile, getNextAlarmNotifications and getInviteMessages,
		 * so changing it changes what each of those requests reports.
		 */
		public static String codeversion = "41";
		/**
		 * Base for every tier, pulse and pulsefile endpoint in this class. It is read on each
		 * call, so reassigning it at runtime redirects later requests immediately.
		 */
		public static String default_url = "https://service.example/developers/";
		/**
		 * live_url, dev_url and demo_url use the same path layout as default_url. A request
		 * reaches one of them only if default_url is set to it.
		 */
		public static String live_url = "https://service.example/developers/";
		public static String dev_url = "https://dev.service.example/developers/";	
		public static String demo_url =  "https://demo.service.example/developers/";
		/**
		 * Both of these can be overridden at startup through the system property named in the
		 * call; the second argument is the fallback when the property is unset. geocode_url is the
		 * endpoint getLatLngFromAddress queries, and it expects XML output.
		 */
		public static String test_url =  System.getProperty("arghon.test_url", "http://203.0.113.10/developers/");
		public static String geocode_url =  System.getProperty("arghon.geocode_url", "https://maps.googleapis.com/maps/api/geocode/xml");
		
		//Return just the filename without the path
		public static String getFilenameOnly(String path)
		{
		    // Walks every "/" and keeps the index just after the latest one. For "dir/sub/a.jpg"
		    // the slashes at 3 and 7 give last=4, then 8, and substring(8) is "a.jpg". With no
		    // slash, last stays 0 and the whole path comes back; a trailing slash yields "", and a
		    // null path throws.
		    int i = path.indexOf("/");
		    int last = 0;
		    while(i!=-1)
		    {
		    	last = (i+1);
		        i=path.indexOf("/",last);
		    }
		    
		    return path.substring(last);
		}
		
		/**
		 * Decodes an image file at reduced size, rotates it by the matrix from
		 * General.getOrientation, and writes it as a JPEG at quality 50 into app_images under
		 * external storage. It returns the new file's full path, or "" if writing fails. Only the
		 * write is inside the try, so errors while decoding reach the caller.
		 */
		public static String createCompressedBitmap(String imageFilePath, int maxwidth)
		{
					BitmapFactory.Options options = new BitmapFactory.Options();
					// First pass: with inJustDecodeBounds set, decodeFile only fills
					// options.outWidth and outHeight and allocates no pixels.
					options.inJustDecodeBounds=true;
					Matrix matrix=General.getOrientation(imageFilePath);
								
					// The default must be applied before the division below, since a zero maxwidth
					// would divide by zero.
					if(maxwidth<=0){maxwidth=780;}
					BitmapFactory.decodeFile(imageFilePath,options);
					// Integer division picks the subsample factor. A 3120-pixel-wide photo with
					// maxwidth 780 gives 4, so roughly one pixel in four per side is kept.
					// Anything narrower than maxwidth gives 0, which is clamped to 1, meaning full
					// size.
					int byw=((int)options.outWidth/maxwidth);
					if(byw<=0){byw=1;}
					
					// Second pass decodes the real pixels at that sample size; the flag must be
					// cleared first or no bitmap would be returned.
					options.inJustDecodeBounds=false;
					options.inSampleSize=byw;
					Bitmap unscaledBitmap = BitmapFactory.decodeFile(imageFilePath,options);
					
					// apply the image orientation
					Bitmap decodedByte = Bitmap.createBitmap(unscaledBitmap, 0, 0,unscaledBitmap.getWidth(),unscaledBitmap.getHeight(), matrix, true);
					
					 String root = Environment.getExternalStorageDirectory().toString();
					 File myDir = new File(root + "/app_images"); 
					 myDir.mkdirs();
					 // n lies in 0 to 9999. A file already present under the resulting name is
					 // deleted first and then replaced.
					 final Random generator = new Random();
					 int n = 10000;
					 n = generator.nextInt(n);
					String fname = "ImageTemp-"+ n +".jpg";
					 File file = new File (myDir, fname);
					 if (file.exists ()) file.delete (); 
					 try {
					 	    FileOutputStream out = new FileOutputStream(file);
					 	    decodedByte.compress(Bitmap.CompressFormat.JPEG, 50, out);
					 	    out.flush();
					 	    out.close();
					 	 	
					 	} catch (Exception e) {
					 	       e.printStackTrace();
					 	       return "";
					 	}
					 // The returned path is rebuilt from root and fname, which is the same
					 // location the file was written to above.
					 return root + "/app_images/"+fname;
		}
		
		/**
		 * Escapes the five XML special characters for use as element text; null or empty input
		 * gives "". The & is replaced first so the entities added by later replacements are not
		 * escaped again: "a<b&c" becomes "a&lt;b&amp;c". The patterns are regexes, hence the
		 * backslashes.
		 */
		public static String xmlEncode(String string)
		{
			if(string==null){return "";}
			if(string.length()==0){return "";}
			return string.replaceAll("\\&","&amp;").replaceAll("'","&apos;").replaceAll("\\\"","&quot;").replaceAll("\\<","&lt;").replaceAll("\\>","&gt;");
		}
		
		/**
		 * Sends location fields and one image as a multipart form to the pulsefile endpoint, with
		 * the file part named after the bare filename. Returns the sendForm result, or null when
		 * an IOException occurs.
		 */
		public static String uploadMappedLocation(String imageFilePath,String sessionid,String servicerequested,String latitude,String longitude,String parentid,String locationname,String address,String description,String buildingcordinates,String buildingdepartments)
		{
				String responsestring = null;
				// This runs outside the try, so a null imageFilePath throws to the caller rather
				// than producing null.
				String filename=getFilenameOnly(imageFilePath);
			try {

					 File file = new File(imageFilePath); 
					 MultipartUtility comm=new MultipartUtility(default_url + "pulsefile/");
			         comm.addFormField("sessionid", sessionid);
			         comm.addFormField("servicerequested", servicerequested);
			         comm.addFormField("latitude", latitude);
			         comm.addFormField("longitude", longitude);
			         comm.addFormField("parentid", parentid);
			         comm.addFormField("locationname", locationname);
			         comm.addFormField("address", address);
			         comm.addFormField("description", description);
			         comm.addFormField("buildingcordinates", buildingcordinates);
			         comm.addFormField("buildingdepartments", buildingdepartments);
			         comm.addFilePart(filename, file);
			         responsestring= comm.sendForm();
			        
			        } catch (IOException e) {
			    		e.printStackTrace();
			        }
		    	
			 return responsestring;
		}
		
		/**
		 * Same multipart flow as uploadMappedLocation, for an image attached to a message
		 * addressed to receiver with the given messageid.
		 */
		public static String uploadImageAsForm(String imageFilePath,String sessionid,String servicerequested,String receiver,String message,String messageid)
		{
				String responsestring = null;
				String filename=getFilenameOnly(imageFilePath);
			try {

					 File file = new File(imageFilePath); 
					 MultipartUtility comm=new MultipartUtility(default_url + "pulsefile/");
			         comm.addFormField("sessionid", sessionid);
			         comm.addFormField("servicerequested", servicerequested);
			         comm.addFormField("receiver", receiver);
			         comm.addFormField("message", message);
			         comm.addFormField("messageid", messageid);
			         comm.addFilePart(filename, file);
			         responsestring= comm.sendForm();
			        
			        } catch (IOException e) {
			    		e.printStackTrace();
			        }
		    	
			 return responsestring;
		}
		
		/**
		 * Encodes the UTF-8 bytes of stringdata. Base64.DEFAULT wraps its output with line breaks,
		 * so the result can contain newlines. Null or empty input yields "".
		 */
		public static String Base64EncodeString(String stringdata)
		{
			    if(stringdata==null){return "";}
			    if(stringdata.isEmpty()){return "";}
			
				byte[] data = null;
					try {
						data = stringdata.getBytes("UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				String base64EncodedString = Base64.encodeToString(data, Base64.DEFAULT);
				return base64EncodedString;
		}
		/**
		 * Inverse of Base64EncodeString. Null, empty and malformed Base64 all yield "", so callers
		 * cannot tell a bad input from an empty one.
		 */
		public static String Base64DecodeString(String stringdata)
		{
			String decodedstring="";
			try {
					if(stringdata==null){return "";}
					if(stringdata.isEmpty()){return "";}
					
					   byte[] data = Base64.decode(stringdata, Base64.DEFAULT);
					   decodedstring = new String(data, "UTF-8");
				 }
				 catch (Exception e) 
				 {
			    	e.printStackTrace();
			    	decodedstring="";
			    }
				
				return decodedstring;
		}
		 
		/**
		 * Reads the file in one read, with the buffer sized from available(), and Base64-encodes
		 * the bytes. A file that cannot be opened or read yields "".
		 */
		public static String Base64EncodeFile(String filePath) 
		{
			String b64encodedProfileImageString = "";
		    
				try {
					FileInputStream fileis = new FileInputStream(filePath);
					BufferedInputStream bufferedstream = new BufferedInputStream(fileis);
				    byte[] imageBytes = new byte[bufferedstream.available()];
				    bufferedstream.read(imageBytes);
				    b64encodedProfileImageString = Base64.encodeToString(imageBytes,8);
				    
				    if (fileis != null) {
				    	fileis.close();
				        }
				    if (bufferedstream != null) {
				        	bufferedstream.close();
				        }
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
		    
		   return b64encodedProfileImageString;
		}
		
		/**
		 * Posts data as UTF-8 to url and returns the response body with its line breaks removed,
		 * because readLine strips terminators and the lines are appended directly. Returns null
		 * for null data, a null or empty url, or any IOException. That includes an error HTTP
		 * status, since getInputStream throws on one.
		 */
		public static String MakeRequestToArhon(String data,String url,String contentType) 
		 {
		    String result = null;
		    if(data==null){return null;}
		    if(url==null || "".equals(url)){return null;}
		    // An empty contentType falls back to text/xml; the charset suffix is appended in every
		    // case.
		    if("".equals(contentType)){contentType="text/xml";}
		        
		    StringBuffer chaine = new StringBuffer("");
		    HttpURLConnection connection = null;
		        try {   
		        	URL o_url=new URL (url);
		        	
		            // Content-Length counts encoded bytes, not characters: "é" is one char but two
		            // UTF-8 bytes.
		            byte[] postData       = data.getBytes( StandardCharsets.UTF_8 );
		            int    postDataLength = postData.length;
		        	
		            connection = (HttpURLConnection) o_url.openConnection();     
		            // An empty User-Agent value is sent in place of the platform default.
		            connection.setRequestProperty( "User-Agent", "" );
		            connection.setRequestProperty( "Accept"      ,  "text/xml" );
		            connection.setRequestProperty( "Content-Type", contentType+";charset=utf-8");
		            connection.setRequestMethod("POST");
		            connection.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
		            connection.setDoInput(true); 
		            connection.setDoOutput(true);
		            connection.setUseCaches( false );
		            // Writing the body commits the request, so every setRequestProperty and
		            // setRequestMethod call must come before this line.
		            connection.getOutputStream().write( postData );
	        
		            InputStream inputStream = connection.getInputStream();  
		            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
			        String line;
			        
			        while ((line = rd.readLine()) != null) {
		            	chaine.append(line);
		            }
		            rd.close();

		        } catch (IOException e) {
		        	e.printStackTrace();
		        	return result;
		        } finally {
		        	if (connection != null)
		        		connection.disconnect();
		        }
		        
		       result=chaine.toString();
		       
		    return result;
		 }
		
		
		/**
		 * The pulse endpoint takes form-encoded key=value pairs built with createHTTPParam, unlike
		 * the tier endpoints, which take the XML envelope.
		 */
		public static String MakeRequestToArhonPulse(String xml) 
		{
			return MakeRequestToArhon(xml, default_url+"pulse/","application/x-www-form-urlencoded");
		}
		/**
		 * Tier1, Tier2 and Tier3 differ only in the path appended to default_url; each caller
		 * fixes which tier its request uses.
		 */
		public static String MakeRequestToArhonTier1(String xml) 
		{
			return MakeRequestToArhon(xml, default_url+"tier1/","text/xml");
		}
		public static String MakeRequestToArhonTier2(String xml) 
		{
			return MakeRequestToArhon(xml, default_url+"tier2/","text/xml");
		}
		public static String MakeRequestToArhonTier3(String xml) 
		{
			return MakeRequestToArhon(xml, default_url+"tier3/","text/xml");
		}
		
		/**
		 * GET counterpart of MakeRequestToArhon, with the same body joining, empty-contentType
		 * default and null results, but no request body and no Accept header. In this class it is
		 * called by sendHTTPLocal and getLatLngFromAddress.
		 */
		public static String MakeGetRequestToWebsite(String url,String contentType) 
		 {
		    String result = null;
		   
		    if(url==null || "".equals(url)){return null;}
		    if("".equals(contentType)){contentType="text/xml";}
		        
		    StringBuffer chaine = new StringBuffer("");
		    HttpURLConnection connection = null;
		        try {   
		        	URL o_url=new URL (url);
		        	
		            connection = (HttpURLConnection) o_url.openConnection();     
		            connection.setRequestProperty( "User-Agent", "" );			           
		            connection.setRequestProperty( "Content-Type", contentType+";charset=utf-8");
		            connection.setRequestMethod("GET");
		            connection.setDoInput(true); 
		            connection.connect();
		            
		            InputStream inputStream = connection.getInputStream();
		            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
			        String line;
			        
			        while ((line = rd.readLine()) != null) {
		            	chaine.append(line);
		            }
		            rd.close();
		        

		        } catch (IOException e) {
		        	e.printStackTrace();
		        	return result;
		        } finally {
		        	if (connection != null)
		        		connection.disconnect();
		        }
		        
		       result=chaine.toString();
		       
		    return result;
		 }
		
		/**
		 * Runs a Base64 batch of commands separated by backspace characters. Returns
		 * "http_callback: " plus the Base64 of their non-empty responses, joined by backspaces. A
		 * command starting with wait( pauses. Any other command is parsed from its http_cmd:,
		 * http_url:, http_contenttype: and http_data: markers, in that order, and only runs while
		 * Wi-Fi is connected.
		 */
		public static String sendHTTPLocal(String stringdata,Context ctx) {
			String responses="";
			
			String[] commands = Base64DecodeString(stringdata).split("\b");//commands are separated by a backspace character
			for(int ci=0;ci<commands.length;ci++)
			{
				String httpmessage=commands[ci];
				// indexOf(...)==0 means the command begins with wait(.
				if(httpmessage.indexOf("wait(")==0)
				{
					// Stripping both "wait(" and ")" leaves the number, so "wait(250)" sleeps 250
					// ms.
					String delay=httpmessage.replace("wait(", "").replace(")", "");
					int mseconds=0;
					try{
						 mseconds=Integer.parseInt(delay);
		            	 // Clamping: a value over 10000 becomes 10000 and a negative one becomes
		            	 // 200. Text that is not a number makes parseInt throw, so "wait(x)"
		            	 // sleeps 1000 ms.
		            	 if(mseconds>10000){mseconds=10000;}else if(mseconds<0){mseconds=200;}
		               }catch(Exception e){ 
		            	   mseconds=1000;
		            	   e.printStackTrace();
		            	   }
		            
					try {
			            	 Thread.sleep(mseconds);
			                } catch (InterruptedException e) {e.printStackTrace();}
			            // A wait produces no response, so it adds nothing to the joined result.
			            continue;
				}
				String response="";
				try {
						String ip_network=General.getLocalIpAddress(ctx);
						// keep only the first two octets, so that only URLs on the local network are allowed
						try{
							 // For an address w.x.y.z, the search finds the first dot and then the
							 // second, and substring keeps everything up to and including the
							 // second dot, giving "w.x.". With a single dot the second search
							 // returns -1 and substring(0,0) gives "", which isLocalNetworkUrl
							 // rejects. A null address throws here and stays null, which is also
							 // rejected.
							 int p=ip_network.indexOf('.');
							 if(p!=-1)
							 {
								p=ip_network.indexOf('.',p+1);
								ip_network=ip_network.substring(0,p+1);
							 }
							
							}catch(Exception exception){ 
								exception.printStackTrace();
						   }
						
						// Each offset is the length of its marker (9, 9, 17, 10), so each value
						// starts right after the marker and ends where the next marker begins; the
						// markers must appear in this order. A missing or misordered marker makes
						// substring throw, and the outer catch sets the response to "", which
						// drops this command's output.
						String httpcommand=httpmessage.substring(httpmessage.indexOf("http_cmd:")+9,httpmessage.indexOf("http_url:"));
						String url=httpmessage.substring(httpmessage.indexOf("http_url:")+9,httpmessage.indexOf("http_contenttype:"));
						String contenttype=httpmessage.substring(httpmessage.indexOf("http_contenttype:")+17,httpmessage.indexOf("http_data:"));
						String data=httpmessage.substring(httpmessage.indexOf("http_data:")+10);
						// This default is reported when Wi-Fi is off or the URL check fails. Being
						// non-empty, it is included in the callback.
						response="UNAUTHORIZED REQUEST";
						if(General.isWiFiConnected(ctx) )
						{
							// udp skips the local-address check; post and every other command need
							// isLocalNetworkUrl to pass.
							if(((httpcommand).equalsIgnoreCase("udp") || isLocalNetworkUrl(url,ip_network)))
							{
									if((httpcommand).equalsIgnoreCase("post"))
									{
										response=MakeRequestToArhon(data,url,contenttype);
									}
									else if((httpcommand).equalsIgnoreCase("udp"))
									{
										 // For udp, url is handed to
										 // UPnPDiscovery.discoverDevices, and its result becomes
										 // the response.
										 response= UPnPDiscovery.discoverDevices(ctx,url);
									}
									else 
									{
										// Any command other than post or udp is treated as a GET.
										response=MakeGetRequestToWebsite(url,contenttype);
									}
							}
						}
				
		         }catch(Exception e){
			     e.printStackTrace();
				 response="";
			  }
				// Null or empty responses, such as failed requests, are skipped, so separators
				// appear only between real results.
				if(response!=null && !("".equals(response)))
				{
					if("".equals(responses))
					{
						responses=response;
					}
					else
					{
						responses=responses+"\b"+response;
					}
				}
			}
			// With no results, the Base64 of "" is "" and the output is just "http_callback: ".
			return "http_callback: "+ Base64EncodeString(responses);
		}
		
		/**
		 * Returns true only when url parses, its host consists solely of digits and dots, and the
		 * host starts with networkPrefix. A prefix "w.x." accepts an IP whose first two octets are
		 * w and x, while a DNS host name fails the pattern. Null arguments, an empty prefix or a
		 * malformed URL give false.
		 */
		private static boolean isLocalNetworkUrl(String url,String networkPrefix)
		{
			if(url==null || networkPrefix==null || networkPrefix.length()==0){return false;}
			try{
				String host=new URL(url).getHost();
				return host!=null && host.startsWith(networkPrefix) && host.matches("[0-9.]+");
			}catch(Exception e){
				return false;
			}
		}
		
		/**
		 * Sends an authenticate request to tier2 and returns only the text of the first sessionid
		 * element in the reply. It returns null if the request fails, the reply does not parse or
		 * it has no sessionid; every exception is swallowed.
		 */
		public static String ValidateUser(String UserEmail, String UserPwd) {
			String xml="";
			String responseXML = null;
			try {
					xml="<?xml version='1.0' encoding='windows-1252'?>";
					xml+="<communicationRequest>";
					xml+="<xmlversion>1</xmlversion>";
					xml+="<servicerequested>authenticate</servicerequested>";
					xml+="<sessionid></sessionid>";
					xml+="<payload>";
						xml+="<authenticationrequest>";
							// createXmlNode escapes the credentials, so characters like & or < in
							// a password cannot break the envelope.
							xml+=createXmlNode("userid",UserEmail);
							xml+=createXmlNode("userpassword",UserPwd);	
							xml+=createXmlNode("developerid","developer@service.example");	
							xml+=createXmlNode("developerpassword","DEVELOPER_PASSWORD");
						xml+="</authenticationrequest>";
					xml+="</payload>";
					xml+="</communicationRequest>";
					
					responseXML = MakeRequestToArhonTier2(xml);	
					responseXML=GetXMLNodeValue(responseXML,"sessionid");
			 }
			 catch (Exception e) {
					
			 }
			

			return responseXML;
		}
	    
		/**
		 * Same authenticate request as ValidateUser plus a verification code, but it returns the
		 * raw tier2 reply for the caller to parse.
		 */
		public static String Login(String UserEmail,String UserPwd,String verificationCode)
		{
			 String xml="";
			 String responseXML=null;
			 try {
			 			xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>authenticate</servicerequested>"
					+"<sessionid></sessionid>"
					+"<payload>"
						+"<authenticationrequest>"
						+createXmlNode("userpassword",UserPwd)
						+createXmlNode("userid",UserEmail)
						+createXmlNode("verificationcode",verificationCode)
						+createXmlNode("developerid","developer@service.example")
						+createXmlNode("developerpassword","DEVELOPER_PASSWORD")	
						+"</authenticationrequest>"
					+"</payload>"
					+"</communicationRequest>";
					responseXML=MakeRequestToArhonTier2(xml);
			 }
			 catch (Exception e) {
					e.printStackTrace();
			 }
			 return responseXML;
		}
		
		/**
		 * Sends a reset_password request with the user id and birth year to tier3; returns the raw
		 * reply, or null on failure.
		 */
		public static String ResetPassword(String UserEmail,String yearborn)
		{
			 String xml="";
			 String responseXML = null;
			 try {
			 			xml="<?xml version='1.0' encoding='windows-1252'?>";
						xml+="<communicationRequest>";
						xml+="<xmlversion>1</xmlversion>";
						xml+="<servicerequested>reset_password</servicerequested>";
						xml+="<sessionid></sessionid>";
						xml+="<payload>";
							xml+="<authenticationrequest>";
								xml+=createXmlNode("userid",UserEmail);
								xml+=createXmlNode("birth_year",yearborn);	
								xml+=createXmlNode("developerid","developer@service.example");	
								xml+=createXmlNode("developerpassword","DEVELOPER_PASSWORD");
							xml+="</authenticationrequest>";
						xml+="</payload>";
						xml+="</communicationRequest>";
						responseXML = MakeRequestToArhonTier3(xml);	
			 }
			 catch (Exception e) {
					
			 }
			
			 return responseXML;
		}
		
		/**
		 * Builds a userprofile_register request, without an XML declaration, and posts it to
		 * tier3. Every profile field goes through createXmlNode, so empty values become
		 * self-closing elements instead of disappearing. devicetype comes from the static
		 * deviceType.
		 */
		public static String RegisterUser(String Session_Id,String firstname,String lastname,String sex,String birthday,String postalcode,String useripaddress,String latitude,String longitude,String password,String email,String referralcode,String securityquestion,String securityanswer,String networkCountryISO,String networkName,String phoneNumber,String networkid)
		{	 
			String xml="";
			String payload="";
				payload+=createXmlNode("firstname",firstname);
				payload+=createXmlNode("lastname",lastname);
				payload+=createXmlNode("sex",sex);
				payload+=createXmlNode("birthday",birthday);
				payload+=createXmlNode("postalcode",postalcode);
				payload+=createXmlNode("email",email);
				payload+=createXmlNode("password",password);
				payload+=createXmlNode("securityquestion",securityquestion);
				payload+=createXmlNode("securityanswer",securityanswer);	
			    payload+=createXmlNode("latitude",latitude);	
			    payload+=createXmlNode("longitude",longitude);
			    payload+=createXmlNode("useripaddress",useripaddress);
				payload+=createXmlNode("devicetype",deviceType);
				payload+=createXmlNode("networkcountryiso",networkCountryISO);
				payload+=createXmlNode("networkname",networkName);
				payload+=createXmlNode("phonenumber",phoneNumber);
				payload+=createXmlNode("referralcode",referralcode);
				payload+=createXmlNode("networkid",networkid);
				
				String responseXML = null;
				try {
						 xml="<communicationRequest>";
						 xml+="<xmlversion>1</xmlversion>";
						 xml+="<servicerequested>userprofile_register</servicerequested>";
						 // Session_Id is concatenated without escaping, as in the other XML
						 // envelopes here, so it must not contain markup characters.
						 xml+="<sessionid>"+Session_Id+"</sessionid>";
							  xml+="<payload>";
							  		xml+="<userprofile>";
							 				// The inner userprofile carries its own xmlversion 2,
							 				// separate from the envelope's version 1.
							 				xml+="<xmlversion>2</xmlversion>";
								 				xml+=payload;
							  				xml+="</userprofile>";
							  		xml+="</payload>";
					      xml+="</communicationRequest>";
					      responseXML = MakeRequestToArhonTier3(xml);
				}
				catch(Exception e)
				{
				        
				}

				return responseXML;
		}
			
		/**
		 * Sends the old and new password to tier3 in an authenticationrequest block under the
		 * given session.
		 */
		public static String ChangePassword(String sessionid,String UserEmail,String password,String newPassword)
		{
			String xml="";
			String responseXML = null;
			try {
					 xml="<?xml version='1.0' encoding='windows-1252'?>";
					 xml+="<communicationRequest>";
					 xml+="<xmlversion>1</xmlversion>";
					 xml+="<servicerequested>userprofile_changepassword</servicerequested>";
					 xml+="<sessionid>"+sessionid+"</sessionid>";
					 xml+="<payload>";
						xml+="<authenticationrequest>";
							xml+=createXmlNode("userid",UserEmail);
							xml+=createXmlNode("password",password);	
							xml+=createXmlNode("newpassword",newPassword);
					      xml+="</authenticationrequest>";
					 xml+="</payload>";
					 xml+="</communicationRequest>";
					 responseXML = MakeRequestToArhonTier3(xml);	
			 }
			 catch (Exception e) {
					
			 }
			

			return responseXML;
		} 
		
		/**
		 * lat and lon are inserted raw rather than through createXmlNode, so they are expected to
		 * be plain numeric strings.
		 */
		public static String getCampusNearby(String Session_Id,String lat,String lon)
		{
			 String xml="";
				xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>get_nearby_campuses"
						+"</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"						
						+"<payload>"
						+"<latitude>"+lat+"</latitude>"
						+"<longitude>"+lon+"</longitude>"						
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
			 return responseXML;
		}		

		
		/**
		 * paymentXML is inserted into the payload verbatim, so the caller must supply a
		 * well-formed fragment; the request goes to tier1.
		 */
		public static String MakePayment(String Session_Id,String paymentXML)
		{
		    String xml="<?xml version='1.0' encoding='windows-1252'?>"
		    		+"<communicationRequest>"
		    		 +"<xmlversion>1</xmlversion>"
		    		 +"<servicerequested>makepayment</servicerequested>"
		    		 +"<sessionid>"+Session_Id+"</sessionid>"
		    		  +"<payload>"
		    		  		+paymentXML
		    		  +"</payload>"
		    		+"</communicationRequest>";

		    String responseXML=MakeRequestToArhonTier1(xml);
			return responseXML;
		}
		
		/**
		 * Same pattern as MakePayment, with the caller's trip fragment under order_taxi.
		 */
		public static String orderTaxi(String Session_Id,String tripXML)
		{
		    String xml="<?xml version='1.0' encoding='windows-1252'?>"
		    		+"<communicationRequest>"
		    		 +"<xmlversion>1</xmlversion>"
		    		 +"<servicerequested>order_taxi</servicerequested>"
		    		 +"<sessionid>"+Session_Id+"</sessionid>"
		    		  +"<payload>"
		    		  		+tripXML
		    		  +"</payload>"
		    		+"</communicationRequest>";

		    String responseXML=MakeRequestToArhonTier1(xml);
			return responseXML;
		}
		     
		
		/**
		 * Requests an invoice by public_id, together with the current position, from tier1.
		 */
		public static String getArghonPayInvoice(String Session_Id,String public_id,String latitude,String longitude)
		{
			 String xml= "<?xml version='1.0' encoding='windows-1252'?>"
					 			+"<communicationRequest>"
			 				+"<xmlversion>1</xmlversion>"
			 				+"<servicerequested>get_arghon_pay_invoice</servicerequested>"
							+"<sessionid>"+Session_Id+"</sessionid>"
								+"<payload>"
									+createXmlNode("public_id",public_id)
									+createXmlNode("latitude",latitude)
									+createXmlNode("longitude",longitude)
								+"</payload>"
							+"</communicationRequest>";
			 String responseXML=MakeRequestToArhonTier1(xml);
			 return responseXML;
		}
		
		/**
		 * Sends a partial address plus the current position as find_location to tier1.
		 */
		public static String lookupAddress(String Session_Id,String partial_address,String latitude,String longitude)
		{
			 String xml= "<?xml version='1.0' encoding='windows-1252'?>"
					 			+"<communicationRequest>"
			 				+"<xmlversion>1</xmlversion>"
			 				+"<servicerequested>find_location</servicerequested>"
							+"<sessionid>"+Session_Id+"</sessionid>"
								+"<payload>"
									+createXmlNode("partial_address",partial_address)
									+createXmlNode("latitude",latitude)
									+createXmlNode("longitude",longitude)
								+"</payload>"
							+"</communicationRequest>";
			 String responseXML=MakeRequestToArhonTier1(xml);
			 return responseXML;
		}
		
		
		/**
		 * XML form of the assistant request, posted to tier1; talkToAssistant sends the same
		 * fields form-encoded to pulse. isSpeakable is unboxed, so a null throws.
		 */
		public static String talkToAssistant_old(String Session_Id,String intractionId,String question,Boolean isSpeakable,String lat,String lon,String devicetype,String chat_session_id,String chat_message_to_send)
		{
			 // checkspelling is fixed at 1 and useripaddress is always empty. The two chat fields
			 // use createXmlNodeMini and vanish when empty, while message, devicetype and
			 // codeversion are always present.
			 String xml= "<?xml version='1.0' encoding='windows-1252'?>"
					 			+"<communicationRequest>"
			 				+"<xmlversion>1</xmlversion>"
			 				+"<servicerequested>speak_to_assistant</servicerequested>"
							+"<sessionid>"+Session_Id+"</sessionid>"
								+"<payload>"
									+"<interactionrequest>"
										+"<xmlversion>1</xmlversion>"
										+"<interactionid>"+intractionId+"</interactionid>"
										+"<verbal>"+(isSpeakable?"1":"0" )+"</verbal>"
										+"<checkspelling>1</checkspelling>"
										+"<latitude>"+lat+"</latitude>"
										+"<longitude>"+lon+"</longitude>"
										+"<useripaddress></useripaddress>"
									
							+createXmlNode("message",question)
			+createXmlNode("devicetype",devicetype)
			+createXmlNode("codeversion",codeversion)	
			+createXmlNodeMini("chat_session_id",chat_session_id)
			+createXmlNodeMini("chat_message",chat_message_to_send)	
								
					
								+"</interactionrequest>"
								+"</payload>"
							+"</communicationRequest>";
			 
			 String responseXML=MakeRequestToArhonTier1(xml);
			 return responseXML;
		}
		
		
		/**
		 * Form-encoded version of the assistant request, sent to pulse. Only servicerequested is
		 * marked as the first parameter, so it alone lacks a leading &. Every other pair is
		 * dropped when its value is empty, so useripaddress, which is always "", never appears,
		 * and an empty chat_message is omitted.
		 */
		public static String talkToAssistant(String Session_Id,String intractionid,String question,Boolean isSpeakable,String lat,String lon,String devicetype,String chat_session_id,String chat_message_to_send)
		{
			// Gives "1" or "0"; a null isSpeakable throws on unboxing.
			String sisSpeakable=(isSpeakable?"1":"0" );
			
			String httpData=createHTTPParam("servicerequested","speak_to_assistant",true);
			httpData+=createHTTPParam("sessionid",Session_Id,false);
			httpData+=createHTTPParam("interactionid",intractionid,false);
			
						httpData+=createHTTPParam("verbal",sisSpeakable,false);
						httpData+=createHTTPParam("checkspelling","1",false);
						httpData+=createHTTPParam("useripaddress","",false);
						httpData+=createHTTPParam("message",question,false);
						httpData+=createHTTPParam("devicetype",devicetype,false);
						httpData+=createHTTPParam("codeversion",codeversion,false);
						httpData+=createHTTPParam("latitude",lat,false);
						httpData+=createHTTPParam("longitude",lon,false);	
						httpData+=createHTTPParam("chat_session_id",chat_session_id,false);	
						httpData+=createHTTPParam("chat_message",chat_message_to_send,false);
			 
			 String responseXML=MakeRequestToArhonPulse(httpData);
			 return responseXML;
		}
		
		//command, value, value2
		public static String runNeuronSubscriptionCommand(String Session_Id,String command,String value,String value2)
		{
			 String payload="";
			 payload+=createXmlNode("command",command);
			 payload+=createXmlNode("value",value);
			 payload+=createXmlNode("value2",value2);
			 
			 String xml= "<?xml version='1.0' encoding='windows-1252'?>"
					 			+"<communicationRequest>"
			 				+"<xmlversion>1</xmlversion>"
			 				+"<servicerequested>neuron_subscription_command</servicerequested>"
							+"<sessionid>"+Session_Id+"</sessionid>"
								+"<payload>"
								+payload
								+"</payload>"
							+"</communicationRequest>";
			 String responseXML=MakeRequestToArhonTier3(xml);
			 return responseXML;
		}
		
		 
		/**
		 * searchtextXml is spliced in unchanged as the whole payload; the request goes to tier3.
		 */
		public static String searchUser(String Session_Id,String searchtextXml)
		{
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>search_users</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
							+searchtextXml
					+"</payload>"
				+"</communicationRequest>";
			String responseXML=MakeRequestToArhonTier3(xml);
			
			return responseXML;
		}
		
		/**
		 * Asks tier2 for the member status of one chat session.
		 */
		public static String chatGetSessionMemberStatus(String Session_Id,String chat_session_id )  
		{
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>chat_get_member_status</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
							+createXmlNode("chat_session_id",chat_session_id)
					+"</payload>"
				+"</communicationRequest>";
			String responseXML=MakeRequestToArhonTier2(xml);
			return responseXML;
		}
		
		
		
		/**
		 * Sends an accept or decline for a chat invitation to tier2. alt_chat_session_id appears
		 * even when empty, as a self-closing element.
		 */
		public static String chatRespondToInvitation(String Session_Id,String chat_session_id,String accept,String message,String alt_chat_session_id)
		{
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>chat_respond_to_invitation</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
							+ createXmlNode("accept",accept)
							+ createXmlNode("message",message)
							+ createXmlNode("alt_chat_session_id",alt_chat_session_id)
							+ createXmlNode("chat_session_id",chat_session_id)
					+"</payload>"
				+"</communicationRequest>";
			String responseXML=MakeRequestToArhonTier2(xml);
			return responseXML;
		}
			
		
		/**
		 * Starts a chat with the contact member id list passed as one escaped text value; the
		 * request goes to tier2.
		 */
		public static String chatStartSession(String Session_Id,String contactMemberIdList,String chat_session_id,String message)
		{
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>chat_start_session</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
							+ createXmlNode("contactmemberidlist",contactMemberIdList)
							+ createXmlNode("message",message)
							+ createXmlNode("chat_session_id",chat_session_id)
					+"</payload>"
				+"</communicationRequest>";
			String responseXML=MakeRequestToArhonTier2(xml);
			return responseXML;
		}
		
		/**
		 * transfer_host_to goes in a newhost element beside sessionid, outside the payload, and is
		 * not escaped.
		 */
		public static String chatEndSession(String Session_Id,String chat_session_id,String transfer_host_to)
		{
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>chat_end_session</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<newhost>"+transfer_host_to+"</newhost>"
					+"<payload>"
							+ createXmlNode("chat_session_id",chat_session_id)
					+"</payload>"
				+"</communicationRequest>";
			String responseXML=MakeRequestToArhonTier2(xml);
			return responseXML;
		}
		
		
		/**
		 * Text-only messages go form-encoded to pulse. When imageFilePath is given, the same
		 * fields plus the file go as a multipart form to pulsefile. An IOException on either path
		 * returns null.
		 */
		public static String chatSendMessage(String sessionid,String chat_session_id,String message,String imageFilePath)
		{
				String response_string=null;
				
				try {
				if(imageFilePath==null || "".equals(imageFilePath))
				{
					String httpData=createHTTPParam("servicerequested","chat_send_message",true);
					 httpData+=createHTTPParam("sessionid",sessionid,false);
					 httpData+=createHTTPParam("chat_session_id",chat_session_id,false);
					 httpData+=createHTTPParam("message",message,false);  
				
					 response_string=MakeRequestToArhonPulse(httpData);   
					
				}
	        	else
		        	{
		        		 MultipartUtility comm=new MultipartUtility(default_url + "pulsefile/");
		        		 File file = new File(imageFilePath);
		        		 
		        		 String filename=getFilenameOnly(imageFilePath);
		            	 comm.addFormField("sessionid", sessionid);
			 			 comm.addFormField("servicerequested", "chat_send_message");       
			 			 comm.addFormField("chat_session_id", chat_session_id);
			 			 comm.addFormField("message",message); 
		     			 comm.addFilePart(filename, file);
		     			 response_string= comm.sendForm();    
		        	}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				
					return response_string;
		}    
		
		
		/**
		 * Polling request to pulse; checkinvite is sent as "1" or "0".
		 */
		public static String monitorServerForOnlineContactsAndChatInvites(String Session_Id,boolean checkChatInvite)
		{
			String httpData=createHTTPParam("servicerequested","get_online_contacts_count_and_chat_invite",true);
			httpData+=createHTTPParam("sessionid",Session_Id,false);
			httpData+=createHTTPParam("checkinvite",(checkChatInvite?"1":"0"),false);
			
			String responseXML=MakeRequestToArhonPulse(httpData);
			return responseXML;
		}
		
		 
		/**
		 * Fetches the messages of one chat session from pulse; an empty chat_session_id is dropped
		 * from the form.
		 */
		public static String chatGetMessages(String Session_Id,String chat_session_id)
		{
			String httpData=createHTTPParam("servicerequested","chat_get_messages",true);
			httpData+=createHTTPParam("sessionid",Session_Id,false);
			httpData+=createHTTPParam("chat_session_id",chat_session_id,false);
			 String responseXML=MakeRequestToArhonPulse(httpData);
			return responseXML;
		}
		
		
		
		/**
		 * latitude and longitude are Double objects turned into text with toString, so 45.5
		 * becomes "45.5"; a null for either throws.
		 */
		public static String getTrackedItem(String Session_Id,String trackedItemID,String messageToSend,Double latitude,Double longitude,String devicetype)
		{	
			String httpData=createHTTPParam("servicerequested","get_track_item_location",true);
			httpData+=createHTTPParam("sessionid",Session_Id,false);
			httpData+=createHTTPParam("trackeditemid",trackedItemID,false);
			httpData+=createHTTPParam("message",messageToSend,false);
			httpData+=createHTTPParam("codeversion",codeversion,false);
			httpData+=createHTTPParam("devicetype",devicetype,false);
			httpData+=createHTTPParam("latitude",latitude.toString(),false);
			httpData+=createHTTPParam("longitude",longitude.toString(),false);
			String responseXML=MakeRequestToArhonPulse(httpData);
			return responseXML;	
		}
		
		/**
		 * contactXml becomes the payload as is, posted to tier2.
		 */
		public static String importInteractiveContacts(String Session_Id,String contactXml)
			{
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>import_interactive_contact</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
								+contactXml
						+"</payload>"
					+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier2(xml);
				return responseXML;
			}
			
		
		/**
		 * Same envelope as importInteractiveContacts, but it uses import_contacts and goes to
		 * tier3.
		 */
		public static String importContacts(String Session_Id,String contacts)
		{
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>import_contacts</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
							+contacts
					+"</payload>"
				+"</communicationRequest>";
			String responseXML=MakeRequestToArhonTier3(xml);
			return responseXML;
		}
			
		/**
		 * contactid and filter use createXmlNodeMini, so empty ones are left out and the payload
		 * can end up empty.
		 */
		public static String getUserContacts(String Session_Id,String contactId,String filter)
		{
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>contact_fetch</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+createXmlNodeMini("contactid",contactId)
					+createXmlNodeMini("filter",filter)
					+"</payload>"
					+"</communicationRequest>";
			String responseXML=MakeRequestToArhonTier2(xml);
			return responseXML;
		}
		 		
		/**
		 * devicetype is optional here and omitted when empty, while codeversion is always sent.
		 */
		public static String getWelcomeMessage(String Session_Id,String devicetype)
		 {
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						   +"<communicationRequest>"
						   +"<xmlversion>1</xmlversion>"
						   +"<servicerequested>welcome_message</servicerequested>"
						   +"<sessionid>"+Session_Id+"</sessionid>"				
					   	+"<payload>"
					   			+createXmlNodeMini("devicetype",devicetype)
					   			+createXmlNode("codeversion",codeversion)
					   +"</payload>"
						+"</communicationRequest>";
					   	
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		 }

		/**
		 * invitemessagexml is spliced in unchanged; the request goes to tier3.
		 */
		public static String sendExternalInvitation(String Session_Id,String invitemessagexml)
		{
				 String xml="<?xml version='1.0' encoding='windows-1252'?>"
				   +"<communicationRequest>"
				   +"<xmlversion>1</xmlversion>"
				   +"<servicerequested>send_external_invitation</servicerequested>"
				  	+"<sessionid>"+Session_Id+"</sessionid>"	
					+"<payload>"		
							+invitemessagexml
					+"</payload>"
				+"</communicationRequest>";
			String responseXML=MakeRequestToArhonTier3(xml);
			return responseXML;
		}  
		
		
			/**
			 * contact_save with the caller's contact fragment as the payload, sent to tier3.
			 */
			public static String saveUserContact(String Session_Id,String contactxml)
			{
					 String xml="<?xml version='1.0' encoding='windows-1252'?>"
					   +"<communicationRequest>"
					   +"<xmlversion>1</xmlversion>"
					   +"<servicerequested>contact_save</servicerequested>"
					  	+"<sessionid>"+Session_Id+"</sessionid>"	
						+"<payload>"		
								+contactxml
						+"</payload>"
					+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
			}
		
			
			/**
			 * contact_delete with a caller-built id fragment as the payload, sent to tier3.
			 */
			public static String deleteContacts(String Session_Id,String contactsIdxml)
			{
					 String xml="<?xml version='1.0' encoding='windows-1252'?>"
					   +"<communicationRequest>"
					   +"<xmlversion>1</xmlversion>"
					   +"<servicerequested>contact_delete</servicerequested>"
					  	+"<sessionid>"+Session_Id+"</sessionid>"	
						+"<payload>"		
								+contactsIdxml
						+"</payload>"
					+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
			} 


		/**
		 * recallmessage is unboxed to "1" or "0", so it must not be null. Empty ids become
		 * self-closing elements, and the request goes to tier1.
		 */
		public static String getUserMessageHistory(String Session_Id,String sendermemberid,String lastMessageid,String deleteMessageIds,Boolean recallmessage,String groupid)
		{
			  String payload="";
			  payload+=createXmlNode("senderid",sendermemberid);
			  payload+=createXmlNode("lastmessageid",lastMessageid);
			  payload+=createXmlNode("deletemessageids",deleteMessageIds);
			  payload+=createXmlNode("recallmessage",(recallmessage?"1":"0"));
			  payload+=createXmlNode("groupid",groupid);
			  
			  
		      String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>get_usermessage_history</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
							+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier1(xml);
				return responseXML;
		}
		
		/**
		 * Deletes the message thread for one sender through tier2.
		 */
		public static String deleteMessageThread(String Session_Id,String senderid)
		{
			  String payload=createXmlNode("senderid",senderid);
			  
		      String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>delete_message_thread</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
							+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier2(xml);
				return responseXML;
		}
		
		/**
		 * The lastmessageid element comes before the caller's status fragment inside the payload;
		 * the request goes to tier2.
		 */
		public static String getUserMessages(String Session_Id,String lastMessageid,String messageStatusXML)
		{
			  String payload=createXmlNode("lastmessageid",lastMessageid);
			 
			  payload+=messageStatusXML;
			  
		      String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>get_usermessages</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
							+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier2(xml);
				return responseXML;
		}
		
		
		/**
		 * messageXml becomes the whole payload, sent to tier1.
		 */
		public static String sendUserMessages(String Session_Id,String messageXml)
		{		  
		      String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>send_usermessages</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
							+messageXml
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier1(xml);
				return responseXML;
		}
		
		
		/**
		 * update_memberprofile_pic with a caller-built payload, sent to tier3.
		 */
		public static String getUpdateProfilPic(String Session_Id,String messagestouploadxml)
		{
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>update_memberprofile_pic</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+messagestouploadxml
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		/**
		 * userprofile_fetch with an empty payload, sent to tier3.
		 */
		public static String getUserProfile(String Session_Id)
		{
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>userprofile_fetch</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		/**
		 * codeversion is placed before the caller's profile fragment in the payload.
		 */
		public static String uploadUserProfile(String Session_Id,String prfilexml)
		{
			String payload=createXmlNode("codeversion",codeversion)+prfilexml;
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>userprofile_update</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		/**
		 * cardxml is passed through untouched as the payload, to tier3.
		 */
		public static String uploadCreditCardInfo(String Session_Id,String cardxml)
		{
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
			 	+"<communicationRequest>"
			    	    +"<xmlversion>1</xmlversion>"
			    		+"<servicerequested>update_cc_data</servicerequested>"
			    		+"<sessionid>"+Session_Id+"</sessionid>"
			        +"<payload>"
			            +cardxml         
			        +"</payload>"
			    +"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		
		
		/**
		 * Sends the email and the verification code for verify_email_address to tier3.
		 */
		public static String verifyEmailAddress(String Session_Id,String verificatiocode,String email)
		{
			 String payload=createXmlNode("email",email);
			  payload+=createXmlNode("verificatiocode",verificatiocode);
		      String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>verify_email_address</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
							+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		
		/**
		 * get_cc_data with an empty payload, sent to tier3.
		 */
		public static String getCreditCardInfo(String Session_Id)
		{
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>get_cc_data</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		/**
		 * get_contactgroups with an empty payload, sent to tier3.
		 */
		public static String getContactGroups(String Session_Id)
		{
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>get_contactgroups</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		/**
		 * add_contactgroup with a caller-built group fragment.
		 */
		public static String saveContactGroup(String Session_Id,String groupxml)
		{
			String xml=	"<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>add_contactgroup</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+groupxml
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		/**
		 * delete_contactgroups with a caller-built id fragment.
		 */
		public static String deleteContactGroups(String Session_Id,String groupidsxml)
		{
			String xml=	"<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>delete_contactgroups</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+groupidsxml
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		
		/**
		 * Polls tier1 for alarms. The position and status fields go through createXmlNode, so
		 * empty ones are self-closing, and the caller's notification-id fragment comes last.
		 */
		public static String getNextAlarmNotifications(String Session_Id,String notificationIdNodeXml,String latitude,String longitude,String speed,String status,String lastparkinglocation,String devicetype,String dailyschedulecheckin)
		{
			String payload=
					 createXmlNode("latitude",latitude)
					+createXmlNode("longitude",longitude)
					+createXmlNode("speed",speed)
					+createXmlNode("status",status)
					+createXmlNode("status",status)
					+createXmlNode("devicetype",devicetype)
					+createXmlNode("lastparkinglocation",lastparkinglocation)
					+createXmlNode("codeversion",codeversion)
					+createXmlNode("dailyschedulecheckin",dailyschedulecheckin)
					+notificationIdNodeXml
					;
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>get_alarms</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier1(xml);
				return responseXML;
		}
		
		/**
		 * calendarowner and lastsyncdate come before the event fragment; sync_events goes to
		 * tier1.
		 */
		public static String uploadCalendarSyncEvents(String Session_Id,String calendarOwner,String lastsyncXMLdate,String eventstouploadxml)
		{
			String payload=	 createXmlNode("calendarowner",calendarOwner)
							+createXmlNode("lastsyncdate",lastsyncXMLdate)
							+eventstouploadxml
							;
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>sync_events</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier1(xml);
				return responseXML;
		}
		
		
		/**
		 * use_notification is fixed at "1"; the request goes to tier2.
		 */
		public static String sendInviteResponse(String Session_Id,String memberid,String acceptStatus)
		{
			String payload=createXmlNode("accepted_memberid",memberid);
			payload+=createXmlNode("accepted",acceptStatus);
			payload+=createXmlNode("use_notification","1");
					
			
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>send_invitation_response</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier2(xml);
				return responseXML;
		}
		
		
		/**
		 * save_memo with the title and body both escaped, sent to tier3.
		 */
		public static String saveMemo(String Session_Id,String memotitle,String memo)
		{
			String payload=createXmlNode("memotitle",memotitle);
			payload+=createXmlNode("memo",memo);
			
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>save_memo</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		
		/**
		 * get_circle_invitations on tier2, with a payload holding only codeversion.
		 */
		public static String getInviteMessages(String Session_Id)
		{
			String payload=createXmlNode("codeversion",codeversion); 
			
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>get_circle_invitations</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier2(xml);
				return responseXML;
		}
		

		/**
		 * receivercontactids is one escaped text value, followed by the caller's fragment.
		 */
		public static String shareInformation(String Session_Id,String receiverContactIds,String sharedInformationXML)
		{
			String payload=createXmlNode("receivercontactids",receiverContactIds);  
					payload+=sharedInformationXML;
			
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>share_information</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		
		/**
		 * A single type element, sent to tier2.
		 */
		public static String getSharedInformation(String Session_Id,String typeOrSharedId)
		{
			String payload=createXmlNode("type",typeOrSharedId);  
			
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>get_shared_information</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier2(xml);
				return responseXML;
		}
		
		/**
		 * delete_shared_information by id, sent to tier2.
		 */
		public static String deleteSharedInformation(String Session_Id,String sharedAnswerId)
		{
			String payload=createXmlNode("sharedanswerid",sharedAnswerId);  
			
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>delete_shared_information</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier2(xml);
				return responseXML;
		}
		
		
		/**
		 * Empty payload, sent to tier3.
		 */
		public static String getTempBusinessAccessCode(String Session_Id)
		{  
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>get_temp_business_access_code</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		
		
		/**
		 * Empty payload, sent to tier3.
		 */
		public static String getDeviceControllerManufacturers(String Session_Id)
		{			
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>get_device_controller_manufacturers</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		} 
		
		/**
		 * The payload holds only manufacturerid.
		 */
		public static String getDeviceControllerManufacturerList(String Session_Id,String manufacturerid)
		{
			String payload=createXmlNode("manufacturerid",manufacturerid);  
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>get_device_controller_manufacturer_list</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		
		/**
		 * The payload holds only subscriptionid.
		 */
		public static String deleteDeviceControllerSubscription(String Session_Id,String subscriptionid)
		{
			String payload=createXmlNode("subscriptionid",subscriptionid);  
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>delete_device_controller_subscription</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		
		/**
		 * Empty payload, sent to tier3.
		 */
		public static String getAllDeviceControllerSubscriptions(String Session_Id)
		{
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>get_alldevice_controller_subscriptions</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		/**
		 * developerid is supplied by the caller here, not fixed as in the authenticate requests.
		 */
		public static String getDeviceContollerCategories(String Session_Id,String developerid )
		{ 
			String payload=createXmlNode("developerid",developerid);  
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>get_device_controller_categories</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		/**
		 * Sends deviceid and subscriptionid to tier3.
		 */
		public static String getEditableDeviceControllerSubscription(String Session_Id,String deviceid,String subscriptionid)
		{
			String payload=createXmlNode("deviceid",deviceid);
			payload+=createXmlNode("subscriptionid",subscriptionid);
			
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>get_editable_device_controller_subscription</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		
		/**
		 * The credentials go through createXmlNode like the other fields, so they are escaped.
		 */
		public static String updateDeviceControllerSubscription(String Session_Id,String deviceid,String subscriptionid,String devicealias,String serialnumber,String userid,String password)
		{
			String payload=createXmlNode("deviceid",deviceid);
			payload+=createXmlNode("subscriptionid",subscriptionid);
			payload+=createXmlNode("devicealias",devicealias);
			payload+=createXmlNode("serialnumber",serialnumber);
			payload+=createXmlNode("userid",userid);
			payload+=createXmlNode("password",password);
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>update_device_controller_subscription</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		/**
		 * remove_email_accountinfo by emailid, sent to tier3.
		 */
		public static String detachExternalEmailAccountById(String Session_Id,String emailid)
		{
			String payload=createXmlNode("emailid",emailid);
			 
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>remove_email_accountinfo</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		/**
		 * get_email_connectioninfo by emailid, sent to tier3.
		 */
		public static String getEmailConnectionInfo(String Session_Id,String emailid)
			{
				String payload=createXmlNode("emailid",emailid);
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>get_email_connectioninfo</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
		
		
		/**
		 * Carries only the address, password and emailid; the variant below sends the server
		 * details explicitly.
		 */
		public static String validateExternalEmailAccountSettingsUseDefaults(String Session_Id,String emailaddress,String password,String emailid)
		{
			String payload=createXmlNode("emailaddress",emailaddress);
			payload+=createXmlNode("password",password); 
			payload+=createXmlNode("emailid",emailid);
			
			String xml="<?xml version='1.0' encoding='windows-1252'?>"
					+"<communicationRequest>"
					+"<xmlversion>1</xmlversion>"
					+"<servicerequested>validate_external_email_account_settings_use_defaults</servicerequested>"
					+"<sessionid>"+Session_Id+"</sessionid>"
					+"<payload>"
					+payload
					+"</payload>"
				+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
		}
		
		
			/**
			 * Carries the incoming and outgoing server, port, security and protocol as separate
			 * escaped fields; emailid sits before outserver in the payload.
			 */
			public static String validateExternalEmailAccountSettings(String Session_Id,String emailaddress,String password,String username,String inport,String insecurity,String inserver,String inprotocol,String outport,String outsecurity,String outserver,String emailid)
			{
				String payload=createXmlNode("emailaddress",emailaddress);
				payload+=createXmlNode("password",password); 
				payload+=createXmlNode("username",username);	
				payload+=createXmlNode("inport",inport);	
				payload+=createXmlNode("insecurity",insecurity);
				payload+=createXmlNode("inserver",inserver);	
				payload+=createXmlNode("inprotocol",inprotocol);	
				payload+=createXmlNode("outport",outport);	
				payload+=createXmlNode("outsecurity",outsecurity);	
				payload+=createXmlNode("emailid",emailid);
				payload+=createXmlNode("outserver",outserver);
				
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>validate_external_email_account_settings</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
		
		
			
			/**
			 * Five escaped fields, sent to tier3.
			 */
			public static String createMeetupOrganizationChannel(String Session_Id,String meetupcentral_org_id,String organizationtype,String organizationname,String emaildomain,String description)
			{
				String payload=createXmlNode("meetupcentral_org_id",meetupcentral_org_id);
				payload+=createXmlNode("organizationtype",organizationtype);
				payload+=createXmlNode("organizationname",organizationname);
				payload+=createXmlNode("emaildomain",emaildomain);
				payload+=createXmlNode("description",description);
				
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>create_meetup_organization</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
			
		  
			/**
			 * enableStatus is sent under the element name enable.
			 */
			public static String createMeetupPrivateChannel(String Session_Id,String meetupcentral_org_id,String organizationname,String description,String enableStatus)
			{
				String payload=createXmlNode("meetupcentral_org_id",meetupcentral_org_id);
				payload+=createXmlNode("organizationname",organizationname);
				payload+=createXmlNode("description",description);
				payload+=createXmlNode("enable",enableStatus);
			
				
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>create_meetup_private_channel</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
			 
			 
			/**
			 * The Boolean maps to a status of "1" or "0"; a null throws on unboxing.
			 */
			public static String setMeetupChannelStatus(String Session_Id,String meetupcentral_org_id,Boolean active)
			{
				String payload=createXmlNode("meetupcentral_org_id",meetupcentral_org_id);
				 
				if(active){
						  payload+=createXmlNode("status","1");
						}
						else{
							 payload+=createXmlNode("status","0");
								}
			
				
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>meetup_channel_setstatus</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload
						+"</payload>"
						+"</communicationRequest>";
						String responseXML=MakeRequestToArhonTier3(xml);
						return responseXML;
			}
			
			
			/**
			 * A single access code, sent to tier3.
			 */
			public static String JoinMeetupPrivateChannel(String Session_Id,String channelaccesscode)
			{
				String payload=createXmlNode("channelaccesscode",channelaccesscode);
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>meetup_join_private_channel</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
				
				
			/**
			 * Empty payload, sent to tier3.
			 */
			public static String getMemberMeetupChannelInfo(String Session_Id)
			{	
			
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>get_member_meetup_channel_info</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
			
			
			/**
			 * A single meetup_organization_id element, sent to tier3.
			 */
			public static String getAvailableMeetupChannelsAndOrganizations(String Session_Id,String meetup_organization_id)
			{
				String payload=createXmlNode("meetup_organization_id",meetup_organization_id);
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>get_meetup_centrals_for_member</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload		
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
			
			/**
			 * All sixteen values are escaped and sent in the order listed. Empty ones become
			 * self-closing elements, so the server receives every element name.
			 */
			public static String createMeetup(String Session_Id,String meetupid,String meetupcentral_org_id,String category,String subject,String location,String startdateString,String enddateString,String starttime,String endtime,String recurring,String description,String max_attendees,String subscribe_notification,String subscribefrequency,String unsubscribe_notification,String unsubscribefrequency)
			{
				String payload=createXmlNode("meetupid",meetupid);
					payload+=createXmlNode("meetupcentral_org_id",meetupcentral_org_id);
					payload+=createXmlNode("category",category);
					payload+=createXmlNode("subject",subject);
					payload+=createXmlNode("location",location);
					payload+=createXmlNode("startdateString",startdateString);
					payload+=createXmlNode("enddateString",enddateString);
					payload+=createXmlNode("starttime",starttime);
					payload+=createXmlNode("endtime",endtime);
					payload+=createXmlNode("recurring",recurring);
					payload+=createXmlNode("description",description);
					payload+=createXmlNode("max_attendees",max_attendees);
					payload+=createXmlNode("subscribe_notification",subscribe_notification);
					payload+=createXmlNode("subscribefrequency",subscribefrequency);
					payload+=createXmlNode("unsubscribe_notification",unsubscribe_notification);
					payload+=createXmlNode("unsubscribefrequency",unsubscribefrequency);
					
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>create_meetup</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
					
						+"<payload>"
						+payload
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
			 
			
			 
			/**
			 * cancel_meetup by meetupid.
			 */
			public static String cancelMeetup(String Session_Id,String meetupid)
			{
				String payload=createXmlNode("meetupid",meetupid); 
				
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>cancel_meetup</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
			 
			
			/**
			 * get_meetup by meetupid.
			 */
			public static String getMeetup(String Session_Id,String meetupid)
			{
				String payload=createXmlNode("meetupid",meetupid);
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>get_meetup</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload
						+"</payload>"
					+"</communicationRequest>";
				String responseXML=MakeRequestToArhonTier3(xml);
				return responseXML;
			}
			
			
			/**
			 * Sends the six filter values as escaped elements.
			 */
			public static String getChannelAndOrganizationMeetups(String Session_Id,String meetupcentral_org_id,String filtertype,String date_start,String date_end,String category,String byname)
			{
				String payload=createXmlNode("meetupcentral_org_id",meetupcentral_org_id);
				payload+=createXmlNode("filtertype",filtertype);
				payload+=createXmlNode("date_start",date_start);
				payload+=createXmlNode("date_end",date_end);
				payload+=createXmlNode("category",category);
				payload+=createXmlNode("byname",byname);
				
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>get_channel_organization_meetups</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
			
		
			/**
			 * create_meetup_subscription, with meetup_subscriptionid placed last in the payload.
			 */
			public static String subscribeTo_a_Meetup(String Session_Id,String meetupid,String meetup_subscriptionid,String subscribe_notification,String subscribefrequency)
			{
				String payload=createXmlNode("meetupid",meetupid);
				payload+=createXmlNode("subscribe_notification",subscribe_notification);
				payload+=createXmlNode("subscribefrequency",subscribefrequency);
				payload+=createXmlNode("meetup_subscriptionid",meetup_subscriptionid);
				
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>create_meetup_subscription</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload		
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
			
			
			/**
			 * delete_meetup_subscription by subscription id.
			 */
			public static String deleteMeetupSubscription(String Session_Id,String meetup_subscriptionid)
			{
				String payload=createXmlNode("meetup_subscriptionid",meetup_subscriptionid);
				
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>delete_meetup_subscription</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload		
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
			
			
			/**
			 * Sends both meetupid and meetup_subscriptionid; an empty one becomes a self-closing
			 * element.
			 */
			public static String getMeetupSubscriptions(String Session_Id,String meetupid,String meetup_subscriptionid )
			{
				String payload=createXmlNode("meetupid",meetupid);
				payload+=createXmlNode("meetup_subscriptionid",meetup_subscriptionid);
				
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>get_meetup_subscriptions</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload		
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
			
			
			/**
			 * add_meetup_comment without an image; addMeetupCommentAndImage sends the same request
			 * with a file.
			 */
			public static String addMeetupComment(String Session_Id,String meetupid,String comment)
			{
				String payload=createXmlNode("meetupid",meetupid);
				payload+=createXmlNode("comment",comment);
				
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>add_meetup_comment</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload		
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
			
			 
			
			/**
			 * Multipart counterpart of addMeetupComment, posted to pulsefile with an added
			 * pictureid. Only IOException is caught and turned into null.
			 */
			public static String addMeetupCommentAndImage(String imageFilePath,String sessionid,String meetupid,String comment,String pictureid )
			{
				try {
					 MultipartUtility comm=new MultipartUtility(default_url + "pulsefile/");
					 comm.addFormField("sessionid", sessionid);
					 comm.addFormField("servicerequested", "add_meetup_comment");
					 comm.addFormField("meetupid", meetupid);
					 comm.addFormField("comment", comment);
					 comm.addFormField("pictureid", pictureid);
					 comm.addFilePart(getFilenameOnly(imageFilePath), new File(imageFilePath));
					 return comm.sendForm();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}    
			
			
			
			
			/**
			 * lastcommentid goes with meetupid.
			 */
			public static String getMeetupComments(String Session_Id,String meetupid,String  lastcommentid )
			{
				String payload=createXmlNode("meetupid",meetupid);
				payload+=createXmlNode("lastcommentid",lastcommentid);
				
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>get_meetup_comments</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload		
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
			
			 
			/**
			 * Sends commentid first and then meetupid.
			 */
			public static String removeMeetupComment(String Session_Id,String meetupid,String commentid )
			{
				String payload=createXmlNode("commentid",commentid);
				payload+=createXmlNode("meetupid",meetupid);
				
				String xml="<?xml version='1.0' encoding='windows-1252'?>"
						+"<communicationRequest>"
						+"<xmlversion>1</xmlversion>"
						+"<servicerequested>remove_meetup_comment</servicerequested>"
						+"<sessionid>"+Session_Id+"</sessionid>"
						+"<payload>"
						+payload		
						+"</payload>"
					+"</communicationRequest>";
					String responseXML=MakeRequestToArhonTier3(xml);
					return responseXML;
			}
		
		/**
		 * Returns one URL-encoded pair, "name=value" for the first parameter and "&name=value"
		 * otherwise, so pairs concatenate straight into a form body. ("message","a b&c",false)
		 * gives "&message=a+b%26c". An empty name gives "".
		 */
		public static String createHTTPParam(String nodename,String data,Boolean firstParam)
		{
			String response="";
			
			
			if(nodename==null || nodename.length()==0)
			{
				return "";
			}
			
			// optional parameters without a value are left out
			if(!firstParam){
				if(data==null ||  data.length()==0)
				{
					return "";
				}
			}

			if(data==null)
			{
				data="";
			}
			
			try{
					if(firstParam)
					{
						response= nodename+"="+URLEncoder.encode(data, "utf-8");
					}
					else
					{
						response= "&"+nodename+"="+ URLEncoder.encode(data, "utf-8");
					}
						
					
			   }catch(Exception e){
			    e.printStackTrace();
				response= (firstParam ? "nodename=" : "");
				}
			
			
		return response;
		}
		
		/**
		 * Escapes data, then returns a tab-indented element ending in CRLF. ("memo","a<b") gives
		 * "\t<memo>a&lt;b</memo>\r\n", and an empty or null value gives "\t<memo/>\r\n". Escaping
		 * runs first, so a null value has already become "" by the checks.
		 */
		public static String createXmlNode(String nodename,String data)
		{
			data=xmlEncode(data);
			
			if(nodename==null || nodename.length()==0)
			{
				return "";
			}
			if(data==null ||  data.length()==0)
			{
				return "\t<"+nodename+"/>\r\n";
			}
			 return "\t<"+nodename+">"+data+"</"+nodename+">\r\n";
		}
		
		/**
		 * Like createXmlNode, but an empty or null value produces "", so the element is omitted
		 * rather than sent empty.
		 */
		public static String createXmlNodeMini(String nodename,String data)
		{
			data=xmlEncode(data);

			if(nodename==null || nodename.length()==0)
			{
				return "";
			}
			if(data==null ||  data.length()==0)
			{
				return "";
			}
			
			 return "\t<"+nodename+">"+data+"</"+nodename+">\r\n";
		}
		
		 
		
		/**
		 * Parses xml and returns the text of the first element named PropertyName, including the
		 * text of its descendants. Null, empty or unparseable xml gives null. With no match,
		 * item(0) is null and the call on it throws; the swallowed exception leaves null.
		 */
		public static String GetXMLNodeValue(String xml,String PropertyName)
		{
			String res=null;
			try 
			{
				 if(xml==null || "".equals(xml)){return res;}
				 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			     DocumentBuilder builder;     
			     builder = factory.newDocumentBuilder();     
			     InputSource is = new InputSource(new StringReader(xml));
			     Document doc = builder.parse(is);
			     if(doc==null){return res;}
			     
			     NodeList list=doc.getElementsByTagName(PropertyName);
			     if(list==null){return res;}
			     res=list.item(0).getTextContent();
			} 
			catch (Exception e) {
			}
			return res;
		}
		
		
		/**
		 * Returns the text of the element at a zero-based position among the matches. An
		 * out-of-range position gives null, e.g. position 3 with three matches.
		 */
		public static String GetXMLNodeValueItem(String xml,String PropertyName,int position)
		{
			String res=null;
			if(xml==null){return res;}
			try 
			{
			     DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			     DocumentBuilder builder;     
			     builder = factory.newDocumentBuilder();     
			     InputSource is = new InputSource(new StringReader(xml));
			     Document doc = builder.parse(is);
			     if(doc==null){return res;}
			     
			     NodeList list=doc.getElementsByTagName(PropertyName);
			     if(list==null){return res;}
			     if((position<0) || (position>=list.getLength())){return res;}
			     res=list.item(position).getTextContent();
			} 
			catch (Exception e) {
			}
			return res;
		}
		
		
		/**
		 * Same lookup on an already-parsed Document. Parse once with GetXMLDocumentObject and call
		 * this repeatedly to avoid reparsing the string. An empty propertyName also gives null.
		 */
		public static String GetXMLNodeValueItem(Document doc,String propertyName,int position)
		{
			String res=null;
			try 
			{
			     if(propertyName==null || "".equals(propertyName)){return res;}
			     if(doc==null){return res;}
			     NodeList list=doc.getElementsByTagName(propertyName);
			     if( (list==null) || (position<0) || (position>=list.getLength()) ){return res;}
			     res=list.item(position).getTextContent();
			} 
			catch (Exception e) {
			}
			return res;
		}
		
		
		/**
		 * Like GetXMLNodeValue on a Document, but it returns "" instead of null when nothing
		 * matches or an error occurs.
		 */
		public static String _xmlNodeValue(Document doc,String nodename)
		{
			if(doc==null){return "";}
			try
			 {
				 NodeList list=doc.getElementsByTagName(nodename);
				 if(list!=null){return list.item(0).getTextContent();}
			 }
			 catch(Exception e){}
			 return "";
		}
		
		
		/**
		 * The Element overload searches only descendants of the given element;
		 * getLatLngFromAddress relies on this to read lat and lng inside a single location.
		 */
		public static String _xmlNodeValue(Element doc,String nodename)
		{
			if(doc==null){return "";}
			try
			 {
				 NodeList list=doc.getElementsByTagName(nodename);
				 if(list!=null){return list.item(0).getTextContent();}
			 }
			 catch(Exception e){}
			 return "";
		}
		
		
		
		/**
		 * True when at least one element with that name exists anywhere in doc.
		 */
		public static boolean _hasXmlNode(Document doc,String nodename)
		{
			boolean response=false;
			if(doc==null){return response;}
			try
			 {
				 NodeList list=doc.getElementsByTagName(nodename);
				 if(list!=null && list.getLength()>0){response=true;}
			 }
			 catch(Exception e){}
			 return response;
		}
		
		/**
		 * Serializes the first matching element, tags and children included, without an XML
		 * declaration and indented. Returns "" when doc, the name or a match is missing. A
		 * transform failure is only logged, leaving whatever had been written.
		 */
		public static String GetXMLNodeTree(Document doc, String PropertyName) {
		    String res = "";
		    try {
		        if(doc==null){return res;}
		        if(PropertyName==null || "".equals(PropertyName)){return res;}

		        NodeList list = doc.getElementsByTagName(PropertyName);
		        if (list == null || list.getLength()<=0) {
		            return res;
		         
		        }

		        StringWriter sw = new StringWriter();
		        try {
		            Transformer t = TransformerFactory.newInstance().newTransformer();
		            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		            t.setOutputProperty(OutputKeys.INDENT, "yes");
		            t.transform(new DOMSource(list.item(0)), new StreamResult(sw));
		        } catch (TransformerException te) {
		            System.out.println("nodeToString Transformer Exception");
		        }catch(Exception ce){ce.printStackTrace();}
		        res = sw.toString();
		        
		    } catch (Exception e) {
		        res = null;
		    }
		    
		    return res;
		}
		
		
		
		/**
		 * The returned NodeList belongs to a freshly parsed Document; it is null when xml is null
		 * or does not parse.
		 */
		public static NodeList GetXMLNodeList(String xml,String PropertyName)
		{
			NodeList list=null;
			if(xml==null){return list;}
			
			try 
			{
			     DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			     DocumentBuilder builder;     
			     builder = factory.newDocumentBuilder();     
			     InputSource is = new InputSource(new StringReader(xml));
			     Document doc = builder.parse(is);
			     if(doc==null){return list;}
			     list=doc.getElementsByTagName(PropertyName);
			} 
			catch (Exception e) {
			}
			return list;
		}
		
		/**
		 * Parses xml into a DOM Document, or returns null when xml is null or not parseable; the
		 * result feeds the Document overloads above.
		 */
		public static Document GetXMLDocumentObject(String xml)
		{
			Document doc=null;
			if(xml==null){return doc;}
			
			try 
			{
			     DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			     DocumentBuilder builder;     
			     builder = factory.newDocumentBuilder();     
			     InputSource is = new InputSource(new StringReader(xml));
			     doc = builder.parse(is);
			} 
			catch (Exception e) {
			}
			return doc;
		}
		
		
		
		/**
		 * Geocodes an address via geocode_url and returns "lat,lng;formatted address", e.g.
		 * "12.5,-3.25;Some Place". Any failure returns "", including a null address, no response
		 * or no location element.
		 */
		public static String getLatLngFromAddress(String address)
		{
			String latlngandformattedaddress="";
			String url;
			try {
				String encodedAddress = URLEncoder.encode(address, "utf-8");
		        // sensor=true is a fixed query parameter; the address is URL-encoded first.
		        url = geocode_url+"?address="+encodedAddress+"&sensor=true";
				

		        String responseString = MakeGetRequestToWebsite(url,"");
		        if(responseString==null){return latlngandformattedaddress;}
		       
		        NodeList ac_list=GetXMLNodeList(responseString,"location");
				 
				 if(ac_list==null || ac_list.getLength()==0){return latlngandformattedaddress;}
				 
				 // Coordinates come from the first location element only, while formatted_address
				 // is the first in the whole response, which is parsed a second time.
				 Element n = (Element) ac_list.item(0);
				 String lat=_xmlNodeValue(n,"lat");
				 String lng=_xmlNodeValue(n,"lng");
				 String formattedaddress=GetXMLNodeValue(responseString,"formatted_address");
				
				 latlngandformattedaddress=lat+","+lng+";"+formattedaddress;
				 
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			return latlngandformattedaddress;
		}
		     
		    
		
		/**
		 * Ignores latitude and longitude and returns fixed placeholder text chosen by
		 * formattedAddress. 1 gives the message alone; 2 gives the message, a backspace and a
		 * five-field semicolon list; any other value gives the list alone.
		 */
		public static String getLocationAddress(String latitude,String longitude,int formattedAddress)
		{
				if(formattedAddress==1)
				{
					return "SERVICE NOT YET AVAILABLE IN THIS AREA";
				}
				else if(formattedAddress==2)
				{
					return "SERVICE NOT YET AVAILABLE IN THIS AREA"+"\b"+"NOT AVAILABLE;NOT AVAILABLE;N/A;N/A;USA";
				}
				else
				{
					return "NOT AVAILABLE;not available;N/A;N/A;USA";
				}
		}
		
		
		}
