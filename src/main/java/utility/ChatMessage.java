/*
 * Holds one chat message as string fields that init never leaves null, and moves it between a
 * backspace-separated record, other ChatMessage instances and an upload XML fragment. serialize
 * and serializeIn must keep the same field order, since fields are read back by position. Incoming
 * message text containing '%' is URI-decoded in init and setMessage. Read status only moves from
 * "NR" to "R" through createStatusUpateFlag and setReadStatus, and setReadStatusOveride is the one
 * way back. The static encode and decode helpers convert text to and from a JavaScript-style URI
 * component form.
 */
package utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class ChatMessage
{

   private String Messageid="";
   private String SenderName="";
   private String SenderImageUrl="";
   private String Senderid="";
   private String Memberid="";
   private String Message="";
   private String Timestamp="";
   private String ImageUrl="";
   private String Sex="";
   private String ReadStatus="";
   private String ImageFilePath="";
   private String ReceiverName="";
   private String GroupName="";
   private String Groupid="";
   /**
    * Defaults to "S"; isReceiver is true only when this is "R".
    */
   private String Source="S";
   /**
    * Stays empty unless setLoadXML or merge supplies a value; isXmlExpanded reports true while it
    * is empty.
    */
   private String loadXml="";
   
   public ChatMessage()
   {
	   
   }
   public ChatMessage(String serializeddata)
   {
	   // Strings of 12 characters or fewer are ignored, so the object keeps its empty defaults.
	   if (serializeddata!=null && serializeddata.length()>12)
		   serializeIn(serializeddata); 
   }
   public ChatMessage(String messageid,String senderName,String senderImageUrl,
         String senderid,String memberid,String message,String timestamp,String imageUrl,String sex,String readStatus,String groupname,String groupid,String receivername)
   {
      init(messageid,senderName,senderImageUrl,senderid,memberid,message,timestamp,imageUrl,sex,readStatus,groupname,groupid,receivername); 
   }
   private String notNull(String s)
   {
	   if (s==null)
		   return "";
	   return s;
   }
   /**
    * Compares message ids only; because the parameter type is ChatMessage this overloads rather
    * than overrides Object.equals, and a null argument throws.
    */
   Boolean equals(ChatMessage o)
   {
	   return o.getMessageid().equals(this.Messageid);
   }
   public String serialize()
   {
	   // Sixteen fields, each followed by a backspace, then "+EOF"; the final marker keeps split
	   // from dropping trailing empty fields, so a full record splits into 17 parts.
	   return this.Messageid +"\b" +
			   this.loadXml +"\b" +
			   	   this.SenderName +"\b" +
			   	   		this.SenderImageUrl +"\b" +
			   	   			this.Senderid +"\b" +
			   	   				this.Memberid +"\b" +
			   	   					this.Message +"\b" +
			   	   					this.Timestamp +"\b" +
			   	   						this.ImageUrl +"\b" +
			   	   							this.Sex +"\b" +
			   	   								this.ReadStatus +"\b" +
			   	   									this.ImageFilePath +"\b" +
			   	   										this.ReceiverName +"\b" +
			   	   											this.GroupName +"\b" +
			   	   												this.Groupid +"\b" +
			   	   													this.Source +"\b" + 
			   	   														"+EOF" ; 
   	   }
   public void serializeIn(String data)
   {
	   if (data==null)
		   return;
	   String[] n=data.split("\b");
	   int i=0;
	   // Fifteen parts are required; the 16th, Source, is optional so records without it keep the
	   // "S" default.
	   if (n.length>=15)
	   {
		   this.Messageid=n[i++];
		   this.loadXml=n[i++];
		   this.SenderName=n[i++];
		   this.SenderImageUrl=n[i++];
		   this.Senderid=n[i++];
		   this.Memberid=n[i++];
		   this.Message=n[i++];
		   this.Timestamp=n[i++];
		   this.ImageUrl=n[i++];
		   this.Sex=n[i++];
		   this.ReadStatus=n[i++];
		   this.ImageFilePath=n[i++];
		   this.ReceiverName=n[i++];
		   this.GroupName=n[i++];
		   this.Groupid=n[i++];
		   if (n.length>i)
			   this.Source=n[i++];
	   }
   }
   public boolean isEmpty()
   {
	   // Empty when the id is "" or "0" and there is no image URL; a message with an image URL is
	   // never empty.
	   return ("".equals(Messageid) || "0".equals(Messageid)) && "".equals(ImageUrl);
   }
   public void init(String messageid,String senderName,String senderImageUrl,
         String senderid,String memberid,String message,String timestamp,String imageUrl,String sex,String readStatus,String groupname,String groupid,String receivername)
   {
	   
      Messageid=notNull(messageid);
      SenderName=notNull(senderName);
      SenderImageUrl=notNull(senderImageUrl);
      Senderid=notNull(senderid);
      Memberid=notNull(memberid);
      
      
      Message=notNull(message);
        // Only text containing '%' is decoded; a malformed escape makes URLDecoder throw
        // IllegalArgumentException out of init.
        if ( 
     		   Message.indexOf('%') !=-1 )
     	   {
     	   	
     	   Message=decodeURIComponent(Message);
     	   }
      
      Timestamp=notNull(timestamp);
      ImageUrl=notNull(imageUrl);
      Sex=notNull(sex);
      ReadStatus=notNull(readStatus);
      GroupName=notNull(groupname);
      Groupid=notNull(groupid);
      ReceiverName=notNull(receivername);
      // Each init clears the local file path and loadXml, which no constructor argument supplies.
      ImageFilePath=new String();
      loadXml="";
   }
   
   /**
    * Sex, ReadStatus and Source are never copied, so the local read state survives a merge; full
    * also takes the sender name and picture.
    */
   public void merge(ChatMessage e,boolean full)
   {
      if (full)
      {
	      this.SenderName=e.SenderName;
	      this.SenderImageUrl=e.SenderImageUrl;
      }
      this.Messageid=e.Messageid;
      this.Message=e.Message;
      this.Senderid=e.Senderid;
      this.Memberid=e.Memberid;
      this.Timestamp=e.Timestamp;
      this.ImageUrl=e.ImageUrl;
      this.GroupName=e.GroupName;
      this.Groupid=e.Groupid;
      this.ReceiverName=e.ReceiverName;
      this.ImageFilePath=e.ImageFilePath;
      this.loadXml=e.loadXml;
      
   }
   /**
    * Only "NR" changes: with id "42" the status becomes "R" and "42,R;" is returned, and a second
    * call returns "" because the status is no longer "NR".
    */
   public String createStatusUpateFlag()
   {
	   String s="";
	   if ("NR".equals(this.ReadStatus))
	   {
		   this.ReadStatus="R";
		   s=this.Messageid +",R;";
	   }
	   return s ;
   }
   public Boolean isReceiver()
   {
	   return "R".equals(this.Source);
   }
   public void setLoadXML(String xml)
   {
	   loadXml=xml; 
   }
   public String getLoadXML()
   {
	   return loadXml; 
   }
   
   public Boolean isXmlExpanded()
   {
	   if (loadXml.length()==0)
		   return true;
	   else
		   return false;
   }
   public String getSource() {
	   return Source;
   }
   public void setSource(String source) {
	   Source = source;
   }
   /**
    * True when any character is above 127, that is outside 7-bit ASCII.
    */
   boolean messageNeedsUriEncoding()
  {
     boolean b=false;
     
     int l=Message.length();
     for (int i=0;i<l;i++)
     {
        if (Message.charAt(i)>127)
        {
        	b=true;
        	break;
        }
     }
     
     return b;
   }
   public String createUploadMessageXml()
   {
      // Builds the fragment from five fields through Request.createXmlNode; the sender name,
      // timestamp and status are not sent.
      String messageXML = "<uploadmessage>";
      
      messageXML = messageXML + Request.createXmlNode("receiver",ReceiverName);
      messageXML = messageXML + Request.createXmlNode("message",Message);
      messageXML = messageXML + Request.createXmlNode("memberid",Memberid);
      messageXML = messageXML + Request.createXmlNode("messageid",Messageid);
      messageXML = messageXML + Request.createXmlNode("groupid",Groupid);
      messageXML = messageXML + "</uploadmessage>";
      return messageXML;
   }

   public String getGroupName()
   {
      return GroupName;
   }
   public String getGroupid()
   {
      return Groupid;
   }
   
   public String getMessageid()
   {
      return Messageid;
   }
   public String getSenderName()
   {
      return SenderName;
   }
   public String getSenderImageUrl()
   {
      return SenderImageUrl;
   }
   public String getSenderid()
   {
      return Senderid;
   }
   public String getMessage()
   {
      return Message;
   }
   public String getSubject()
   {
      // For text of 60 or more characters with a space, returns everything from the first space
      // on, the space included; shorter text comes back whole.
      if ( (Message.length()>=60) && Message.indexOf(" ")!=-1)
      {
    	  int x=Message.indexOf(" ");
    	  return Message.substring(x);
      }
      else
    	  return Message;
   }

   
   public void setMessage(String message)
   {
	   // Same '%' rule as init; a null argument throws NullPointerException on indexOf.
	   if ( 
		   message.indexOf('%') !=-1 )
	   {
		
	   message=decodeURIComponent(message);
	   }
      this.Message = message;
   }

   public String getMemberid()
   {
      return Memberid;
   }

   public String getSex()
   {
      return Sex;
   }
   public String getImageUrl()
   {
      return ImageUrl;
   }
   public String getTimestamp()
   {
      return Timestamp;
   }
   public void setGroupName(String groupname)
   {
      GroupName=groupname;
   }
   public void setGroupid(String groupid)
   {
      Groupid=groupid;
   }
   public void setMessageid(String messageid)
   {
      Messageid=messageid;
   }
   
   public void setSenderName(String senderName)
   {
      SenderName=senderName;
   }
   public void setSenderImageUrl(String senderImageUrl)
   {
      SenderImageUrl=senderImageUrl;
   }
   public void setSenderid(String senderid)
   {
      Senderid=senderid;
   }
   public void setMemberid(String memberid)
   {
      Memberid=memberid;
   }
   public void setTimestamp(String timestamp)
   {
      Timestamp=timestamp;
   }
   public void setImageUrl(String imageUrl)
   {
      ImageUrl=imageUrl;
   }
   public void setSex(String sex)
   {
      Sex=sex;
   }
   public String getImageFilePath()
   {
      return ImageFilePath;
   }
   public void setImageFilePath(String imageFilePath)
   {
      ImageFilePath = imageFilePath;
   }
   public String getReceiverName()
   {
      return ReceiverName; 
   }
   public void setReceiverName(String receiverName)
   {
      ReceiverName=receiverName;
   }
   public String getReadStatus()
   {
      return ReadStatus;
   }
   public void setReadStatus(String readStatus)
   {
	   // Once the status is "R" this setter ignores every new value.
	   if  (!"R".equals(this.ReadStatus))
		   this.ReadStatus=readStatus;
   }
   public void setReadStatusOveride(String readStatus)
   {
      this.ReadStatus=readStatus;
   }
   
   public static String encodeURIComponent(String s)
   {
     String result;
     try
     {
       // URLEncoder form-encodes, turning spaces into '+' and a literal '+' into "%2B", so the
       // replacements that follow only touch encoded spaces and the five characters left plain in
       // URI components: "a b!" becomes "a+b%21" and then "a%20b!".
       result = URLEncoder.encode(s, "UTF-8")
       
       // OPTIONAL: Further encode to be as JavaScript compatible as possible
       .replaceAll("\\+", "%20")
       .replaceAll("\\%21", "!")
       .replaceAll("\\%27", "'")
       .replaceAll("\\%28", "(")
       .replaceAll("\\%29", ")")
       .replaceAll("\\%7E", "~");
     } 
     catch (UnsupportedEncodingException e)
     {
       result = s;
     }
       
     return result;
   }  
   public static String decodeURIComponent(String s) {
       if (s == null) {
           return null;
       }

       String result = null;

       try {
           // URLDecoder also turns '+' into a space, and a malformed % sequence throws
           // IllegalArgumentException, which this method does not catch.
           result = URLDecoder.decode(s, "UTF-8");
       }

           // This exception should never occur.
       catch (UnsupportedEncodingException e) {
           result = s;
       }

       return result;
   }
}
