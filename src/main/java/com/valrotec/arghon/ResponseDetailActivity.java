/*
 * Shows the full detail of one interaction, rebuilt from the "data" string extra: its answer text
 * as HTML and a row of thumbnails for up to three images, a map, a video and an audio clip. Each
 * thumbnail opens a viewer screen (large image, map or media player) and passes it the matching
 * URL or map data. Three share controls start a contact picker for a result. A result with code
 * CONTACT_SELECTED sends the interaction as XML to the chosen contacts on a background thread. A
 * left-to-right swipe closes the screen.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import utility.HtmlCustomImageGetter;
import utility.Intraction;
import utility.Request;

public class ResponseDetailActivity extends ArghonBaseActivity  
{

	/**
	 * The contact picker returns this result code when contacts were chosen; onActivityResult
	 * compares resultCode, not requestCode, against it.
	 */
	private static final int CONTACT_SELECTED = 10;
	Intraction interaction = new Intraction();
	/**
	 * The user's position comes from the launching intent and is passed unchanged to MapsActivity.
	 */
	String mylat,mylon,gpsAddress;
	/**
	 * Holds the contacts chosen for sharing, as the picker returns them.
	 */
	String shareIdList="";
	HtmlCustomImageGetter imagegetter;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        // A custom title must be requested before setContentView; the title layout itself is set
        // right after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_details);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.detailed_answe_window_title);        
        imagegetter = new HtmlCustomImageGetter(this);
        // Every later getter reads this deserialized interaction, so it must be filled before the
        // layout is built.
        interaction.serializeIn(getIntent().getStringExtra("data"));
        mylat = getIntent().getStringExtra("myLat");
        mylon = getIntent().getStringExtra("myLng");
        
        int imagecount=0;
    	LinearLayout layout = (LinearLayout) findViewById(R.id.lay_imagewrapper);
    	RelativeLayout share_wrapper = (RelativeLayout) findViewById(R.id.share_wrapper);
    	TextView txttext = (TextView)findViewById(R.id.txttext);
    	
    	
    	// A source counts as present only when it is longer than five characters, so empty or very
    	// short strings count as absent. The same test decides each thumbnail below. Here image 1,
    	// map, video and audio are the sources checked.
    	boolean hasImage=false;
         
        // if none of the images are there, hide the image view section from the layout.
        if (interaction.getImageSrc1().length() > 5 || 
        	interaction.getMapImageSrc().length() > 5 ||
        	interaction.getVideoUrl().length() > 5 ||
        	interaction.getAudioUrl().length() > 5)
        	hasImage=true;

        initSwipe();
        // The formatted answer wins, as the conversation row shows it (the <answer> of formatted
        // data). The plain text is used only when the formatted answer is the empty string. Both
        // are rendered as HTML, with imagegetter supplying inline images.
        if ("".equals(interaction.getFormattedAnswer()))
        	txttext.setText(Html.fromHtml(interaction.getText(),imagegetter, null));
        else
        	txttext.setText( Html.fromHtml(interaction.getAnswerForDisplay(),imagegetter,null));
        
		   ImageView imgShareConversation = (ImageView)findViewById(R.id.imgShareConversation);
	       
	       TextView txtshare_infobutton = (TextView)findViewById(R.id.txtshare_infobutton);

	       // The activity is registered as the touch listener for the whole window view, so its
	       // touch handling covers the full screen.
	       findViewById(R.id.windowview).setOnTouchListener(this);

	       // The wrapper, the icon and the info text all lead to the same share flow.
	       share_wrapper.setOnClickListener(new View.OnClickListener() 
		   {
	     	  @Override
			  public void onClick(View view) 
	     	  {
	     		 shareInformation();
			  }
		   });
	       
	       imgShareConversation.setOnClickListener(new View.OnClickListener() 
	       {
	     	  @Override
			  public void onClick(View v) 
	     	  {
	     		 shareInformation();
			  }
		   });

	       txtshare_infobutton.setOnClickListener(new View.OnClickListener() 
	       {
	     	  @Override
			  public void onClick(View v) 
	     	  {
	     		 shareInformation();
			  }
		   });

        // With nothing to show, the thumbnail row is shrunk to zero size rather than removed, and
        // requestLayout applies the new size.
        if (hasImage==false && layout != null)
        {
	       layout.getLayoutParams().height = 0;
	       layout.getLayoutParams().width = 0;
	       layout.requestLayout();
        }
        else
        {
	       ImageView imageview1 = (ImageView)layout.findViewById(R.id.item_image1);   	
	       ImageView imageview2 = (ImageView)layout.findViewById(R.id.item_image2);
		   ImageView imageview3 = (ImageView)layout.findViewById(R.id.item_image3);
		   ImageView item_map_image = (ImageView)layout.findViewById(R.id.item_map_image);
		   ImageView video_image = (ImageView)layout.findViewById(R.id.video_image);
		   ImageView audio_image = (ImageView)layout.findViewById(R.id.audio_image);

	       // Each present item adds to imagecount and loads its picture from the URL. A tap opens
	       // the full-size view, with the answer text as the caption.
	       if (interaction.getImageSrc1().length() > 5)
	       {
	    	   imagecount++;
	    	   UrlImageViewHelper.setUrlDrawable(imageview1,interaction.getImageSrc1());
		       imageview1.setOnClickListener(new View.OnClickListener() 
			   {
			     @Override
				 public void onClick(View view) 
			     {
			    	Intent i = new Intent(getApplicationContext(), LargeImageActivity.class);
	       			i.putExtra("imageUrl", interaction.getImageSrc1());
	       			i.putExtra("imageCaption", interaction.getText());
	       			startActivity(i);
				 }
			   });
		       
	       }
	       else
	       {
	    	   ((LinearLayout.LayoutParams) imageview1.getLayoutParams()).weight = 0;
	    	   // An absent item gets weight 0 and GONE, so it takes no share of the row's weight
	    	   // sum. Each slot below follows the same pattern.
	    	   imageview1.requestLayout();
	    	   imageview1.setVisibility(View.GONE);
	       }
	       
	       if (interaction.getImageSrc2().length() > 5)
	       {

	    	   imagecount++;
	    	   UrlImageViewHelper.setUrlDrawable(imageview2,interaction.getImageSrc2());
		       imageview2.setOnClickListener(new View.OnClickListener() 
			   {
			     @Override
				 public void onClick(View view) 
			     {
			    	 	Intent i = new Intent(getApplicationContext(), LargeImageActivity.class);
		       			i.putExtra("imageUrl", interaction.getImageSrc2());
		       			i.putExtra("imageCaption", interaction.getText());
			       		startActivity(i);
				 }
			   });
		       
	       }
	       else
	       {
	    	   ((LinearLayout.LayoutParams) imageview2.getLayoutParams()).weight = 0;
	    	   imageview2.requestLayout();
	    	   imageview2.setVisibility(View.GONE);
	       }
	       if (interaction.getImageSrc3().length() > 5)
	       {
	    	   imagecount++;
	    	   UrlImageViewHelper.setUrlDrawable(imageview3,interaction.getImageSrc3());
		       imageview3.setOnClickListener(new View.OnClickListener() 
			   {
			     @Override
				 public void onClick(View view) 
			     {
			    	 	Intent i = new Intent(getApplicationContext(), LargeImageActivity.class);
		       			i.putExtra("imageUrl", interaction.getImageSrc3());
		       			i.putExtra("imageCaption", interaction.getText());
			       		startActivity(i);
				 }
			   });
		       

	       }
	       else
	       {
	    	   ((LinearLayout.LayoutParams) imageview3.getLayoutParams()).weight = 0;
	    	   imageview3.requestLayout();
	    	   imageview3.setVisibility(View.GONE);
	       }
	       if (interaction.getMapImageSrc().length() > 5)
	       {
	    	   imagecount++;
	    	   UrlImageViewHelper.setUrlDrawable(item_map_image,interaction.getMapImageSrc());
		       item_map_image.setOnClickListener(new View.OnClickListener() 
			   {
			     @Override
				 public void onClick(View view) 
			      {
			    	 	// The map thumbnail opens MapsActivity with the session, the formatted answer,
			    	 	// the coordinates, the position, the scale and the user's own position.
			    	 	Intent i = new Intent(getApplicationContext(), MapsActivity.class);
			    	 	i.putExtra("sessionid", sessionid);
			    	 	i.putExtra("myLat", mylat);
			    	 	i.putExtra("myLng", mylon);
		       			i.putExtra("formatteddata", interaction.getFormattedAnswer());
		       			i.putExtra("mapcoordinates", interaction.getMapcoordinates());
		       			i.putExtra("latitude", interaction.getLat());
		       			i.putExtra("longitude", interaction.getLng());
		       			i.putExtra("mapscale",interaction.getMapScale());
		       			startActivity(i);
				      }
			   });

	       }
	       else
	       {
	    	   ((LinearLayout.LayoutParams) item_map_image.getLayoutParams()).weight = 0;
	    	   item_map_image.requestLayout();
	    	   item_map_image.setVisibility(View.GONE);
	       }
	       if (interaction.getVideoUrl().length() > 5)
	       {
	    	   imagecount++;
	    	   // The video icon is a fixed picture made visible here; a tap hands the URL to
	    	   // MediaPlayerActivity with type "video".
	    	   video_image.setVisibility(View.VISIBLE);
	    	   video_image.setOnClickListener(new View.OnClickListener() 
			   {
			     @Override
				 public void onClick(View view) 
			      {
						Intent i = new Intent(getApplicationContext(), MediaPlayerActivity.class);
		       			i.putExtra("mediaUrl", interaction.getVideoUrl());
		       			i.putExtra("mediaType", "video");
		       			startActivity(i);
				  }
			   });

	       }
	       else
	       {
	    	   ((LinearLayout.LayoutParams) video_image.getLayoutParams()).weight = 0;
	    	   video_image.requestLayout();
	    	   video_image.setVisibility(View.GONE);
	       }
	       if (interaction.getAudioUrl().length() > 5)
	       {
	    	   imagecount++;
	    	   // Works like the video slot, but with mediaType "audio".
	    	   audio_image.setVisibility(View.VISIBLE);
	    	   audio_image.setOnClickListener(new View.OnClickListener() 
			   {
			     @Override
				 public void onClick(View view) 
			      {
						Intent i = new Intent(getApplicationContext(), MediaPlayerActivity.class);
		       			i.putExtra("mediaUrl", interaction.getAudioUrl());
		       			i.putExtra("mediaType", "audio");
		       			startActivity(i);
				  }
			   });

	       }
	       else
	       {
	    	   ((LinearLayout.LayoutParams) audio_image.getLayoutParams()).weight = 0;
	    	   audio_image.requestLayout();
	    	   audio_image.setVisibility(View.GONE);

	       }
	       if (layout != null)
	       {
	    	   if (imagecount == 1)
	    		   imagecount ++; // we have to have some blank space on which sliding of the text box will work
	    	   // Each counted item adds 2 to the weight sum, plus 1 extra, so space is left beyond
	    	   // the items. Example: three items give 7, and a single item is counted as 2 and
	    	   // gives 5.
	    	   layout.setWeightSum(imagecount * 2 + 1);
				layout.invalidate();
				layout.requestLayout();
	       }
        }
    }
    
    
    /**
     * Opens the contact picker for a result with request code 0. The picker is filtered to
     * interactive contacts, returns no names and shows a message field pre-filled with the
     * question.
     */
    void shareInformation()
    {
	 	Intent i = new Intent(getApplicationContext(),ContactSelectActivity.class); 
	 	i.putExtra(ContactSelectActivity.FILTER, ContactSelectActivity.FILTER_INTERACTIVE);
	 	i.putExtra(ContactSelectActivity.RETURN_NAME,false);
	 	i.putExtra(ContactSelectActivity.CAPTION,getResources().getString(R.string.selectsharecontact));
	 	i.putExtra(ContactSelectActivity.DONE_BUTTON_CAPTION,getResources().getString(R.string.sharebutton));
	 	i.putExtra(ContactSelectActivity.MESSAGE_TEXT,interaction.getQuestion());
	 	i.putExtra(ContactSelectActivity.MESSAGE_FIELD_ACTION,ContactSelectActivity.SHOW_MESSAGE_FIELD);
		startActivityForResult(i,0);
    	
    }
    
 // This method is called when the sending activity has finished, with the
 // result it supplied.
 @Override
 protected void onActivityResult(int requestCode, int resultCode,Intent data)
 {
     super.onActivityResult(requestCode, resultCode, data);
     // Only the CONTACT_SELECTED code starts sharing; cancellation and other codes do nothing, and
     // data is read only in this case.
     if (resultCode == CONTACT_SELECTED)
     {
          	String message;
     	 	shareIdList = data.getStringExtra(ContactSelectActivity.SELECTION);
     	    message = data.getStringExtra(ContactSelectActivity.MESSAGE_TEXT);
    	 	// This later read, under the literal key "selection", is the value that the empty
    	 	// check and the request use.
    	 	shareIdList = data.getStringExtra("selection");
    	 	// An empty selection sends nothing.
    	 	if (!("".equals(shareIdList)))
          	{
		        new Thread(new Runnable() 
   				{
   					public void run() 
   					{
   						// The interaction and the user's message go out as one XML payload with
   						// the session id; errorcode "0" in the reply means the share worked.
   						String sharinginfo=interaction.getAsXML(message);
   						String xmlData = Request.shareInformation(sessionid,shareIdList, sharinginfo);
   					    String errorcode= Request.GetXMLNodeValue(xmlData, "errorcode");
   					    
   						if ("0".equals(errorcode))
   						{
   							ShowToastMessage(getResources().getString(R.string.infoshared));
   						}
   						else
   						{
   					 		ShowToastMessage(getResources().getString(R.string.unabletocompleteaction));
   						}
   						
   						
   					}
   				}).start();	
          	 }
     }
 }
    

	@Override
	public void onSwipeLeftToRight(View v) 
	{
		finish();
		// Finishes the screen, then plays the base class's right-side slide-out transition.
		slideoutOnRightSide();

	}
    

}
