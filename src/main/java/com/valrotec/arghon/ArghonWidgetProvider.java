package com.valrotec.arghon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class ArghonWidgetProvider extends AppWidgetProvider{
	  @Override
	  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	      int[] appWidgetIds) {

	    // Get all ids
	    final int count = appWidgetIds.length;

	    for (int i=0; i<count; i++) {
	      // Get the layout for the App Widget and attach an on-click listener
	      // to the button
	      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.activity_homescreen_widget);
	      Intent openApp = new Intent(context, CommunicationActivity.class);
	      PendingIntent pIntent = PendingIntent.getActivity(context, 0, openApp, 0);
	      views.setOnClickPendingIntent(R.id.arghonicon, pIntent);
	      views.setOnClickPendingIntent(R.id.displayinfo, pIntent);
	      
	      // The microphone opens the app with the LAUNCH_VOICE extra set.
	      openApp.putExtra("LAUNCH_VOICE", "1");
	      PendingIntent launcIntent = PendingIntent.getActivity(context, 1, openApp, 0);
	      views.setOnClickPendingIntent(R.id.microphone, launcIntent);

	      appWidgetManager.updateAppWidget(appWidgetIds[i], views);
	    }
	  }
}
