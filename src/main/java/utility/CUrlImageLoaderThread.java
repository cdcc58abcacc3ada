/*
 * Loads an image from a URL on a background thread that the constructor starts, checking a static
 * in-memory cache shared by all instances before going to the network. On a cache miss, run opens
 * an HttpURLConnection, decodes the stream with BitmapFactory, wraps the result in a
 * BitmapDrawable when a drawable was requested, and adds it to the cache. Callers poll
 * isImageLoaded and then read getDrawable or getBitmape; the flag also turns true after an
 * IOException, so a loaded flag with a null image means the download failed. Cache entries unused
 * for more than six hours are evicted during each lookup.
 */
package utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

public class CUrlImageLoaderThread implements Runnable
 {
	 
	/**
	 * Cache shared by every loader; entries are appended by addImage after a download and removed
	 * only by cleanupImages.
	 */
	private static ArrayList<CImageHolder> image_list = new ArrayList<CImageHolder>();
	/**
	 * Set while a method walks or changes image_list; each cache method sleeps in 30 ms steps
	 * until it is false and then sets it for itself.
	 */
	private static boolean scanning = false;
	
	/**
	 * Evicts entries whose lastused is more than six hours old. Times are kept in whole hours,
	 * milliseconds divided by 60, by 1000 and by 60, so 7,200,000 ms gives 2. It walks from the
	 * end so a removal does not shift entries not yet visited, and it is called only from the find
	 * methods while they hold scanning.
	 */
	private static void cleanupImages()
	{
		long x;
		long now = (Calendar.getInstance().getTimeInMillis()/60/1000/60);
		for(int i = image_list.size();i>0;i--)
		{
			CImageHolder holder = image_list.get(i-1);
			x=now - holder.lastused;
			if (x>6)
			{
				image_list.remove(i-1);
			}

			
		}
	}
	
	private static synchronized void addImage(CImageHolder holder)
	{
		try {
			while (scanning) {
				Thread.sleep(30);
			}
		} catch (InterruptedException ex) {
			System.out.println("Interrupted");
		}
		scanning=true;
		// Appends without searching, so two loaders that miss on the same URL at once both add an
		// entry.
		image_list.add(holder);
		scanning=false;
		
	}

	private static synchronized Drawable findDrawable(String url)
	{
		Drawable d=null;
		try {
			while (scanning) {
				Thread.sleep(30);
			}
		} catch (InterruptedException ex) {
			System.out.println("Interrupted");
		}
		scanning=true;
		
		for (CImageHolder x:image_list)
		{
			// Only entries stored for drawable requests match, and the URL comparison ignores
			// case.
			if (x.isdrawable && x.url.equalsIgnoreCase(url))
			{
				// Refreshing lastused in the same hour units keeps an entry that is still in use
				// out of the eviction that follows.
				x.lastused=(Calendar.getInstance().getTimeInMillis()/60/1000/60);
				d=x.m_drawable;
				break;
			}
		}
		// cleanup
		cleanupImages();
		scanning=false;
		return d;
		
	}

	private static synchronized Bitmap findBitmap(String url)
	{
		Bitmap d=null;
		try {
			while (scanning) {
				Thread.sleep(30);
			}
		} catch (InterruptedException ex) {
			System.out.println("Interrupted");
		}
		scanning=true;
		
		for (CImageHolder x:image_list)
		{
			// Any entry holding a bitmap matches, including entries stored for drawable requests,
			// because those also keep the decoded bitmap.
			if (x.m_bitmap != null && x.url.equalsIgnoreCase(url))
			{
				x.lastused=(Calendar.getInstance().getTimeInMillis()/60/1000/60);
				d=x.m_bitmap;
				break;
			}
		}
		cleanupImages();
		scanning=false;
		return d;
		
	}
	 Thread t;
	 String url;
	 Drawable m_drawable;
	 Bitmap m_bitmap;
	 boolean imageLoaded;
	 Context context;
	 boolean isdrawable;
	 
	 public Drawable getDrawable()
	 {
		 return m_drawable;
	 }
	 public Bitmap getBitmape()
	 {
		 return m_bitmap;
	 }
	 public boolean isImageLoaded()
	 {
		 return imageLoaded;
	 }
	 @SuppressLint("DefaultLocale")
	CUrlImageLoaderThread(Context c,String imageurl, boolean drawable)
	       {
	           // Create a new, second thread
	           url = imageurl;
	           m_drawable=null;
	           m_bitmap=null;
	           imageLoaded=false;
	           context=c;
	           isdrawable = drawable;
	           // The thread is named after the URL and started last, so every field is set before
	           // run reads it.
	           t = new Thread(this, imageurl);
	           t.start(); // Start the thread
	       }

	       // This is the entry point for the second thread.
	       public void run() 
	       {
	    	   // A cache hit marks the image loaded and returns before any network work.
	    	   if (isdrawable)
	    	   {
	    		   m_drawable = findDrawable(url);
	    		   if (m_drawable!=null)
	    		   {
	    			   imageLoaded=true;
	    			   return;
	    		   }
	    	   }
	    	   else
	    	   {
	    		   m_bitmap = findBitmap(url);
	    		   if (m_bitmap!=null)
	    		   {
	    			   imageLoaded=true;
	    			   return;
	    		   }
	    	   }
	    	   InputStream input = null;
	    	   HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();

	                connection.setRequestProperty("User-agent", "Mozilla/4.0");
			connection.connect();
			input = connection.getInputStream();
		// decodeStream returns null for data it cannot decode; that null is still cached and the
		// image is reported as loaded.
		m_bitmap = BitmapFactory.decodeStream(input);
		if (isdrawable)
		{
		     m_drawable = new BitmapDrawable(context.getResources(), m_bitmap);
		}
		addImage(new CImageHolder(m_drawable,m_bitmap,isdrawable,url));
	
		imageLoaded=true;
	   } 
		catch (IOException e) 
		{
		 // Setting the flag on failure lets a polling caller stop waiting; the image fields stay
		 // null.
		 imageLoaded=true;
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed before the connection is disconnected, and each is released
			// only if it was opened.
			if (input != null)
			{
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	 }
		/**
		 * Cache entry; lastused starts at the creation hour and is refreshed on each cache hit.
		 */
		class CImageHolder
		{
			
			public CImageHolder(Drawable drawable,Bitmap bitmap, boolean isdrawable, String url)
			{
				m_drawable=drawable;
				m_bitmap=bitmap;
				this.isdrawable=isdrawable;
				this.url=url;
				this.lastused=(Calendar.getInstance().getTimeInMillis()/60/1000/60);
				
			}
			public Drawable m_drawable;
			public Bitmap m_bitmap;
			public boolean isdrawable;
			public String url;
			public long lastused;
		}
		 
}
