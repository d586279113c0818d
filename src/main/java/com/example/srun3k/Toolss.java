/*
 * Wraps the activity context for two jobs: keeping the settings string in a private app file, and
 * showing one notification the user cannot dismiss, under a fixed id. Write replaces the whole
 * file each time. Read returns its UTF-8 text, or a default when the file does not exist, and
 * MainActivity parses the result by its markers. setNotification cancels the previous notification
 * before optionally posting the new one.
 */
package com.example.srun3k;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class Toolss {
	private Context context;
	private NotificationManager manager;
	/**
	 * Fixed id, so each call replaces the same notification.
	 */
	private int num = 12138;

	public Toolss(Context context) {
		this.context = context;
	}

	public void Write(String FileName, String text) throws Exception {
        FileOutputStream out = context.openFileOutput(FileName, Context.MODE_PRIVATE);
        out.write(text.getBytes());
        out.close();
	}

	public String Read(String FileName, String File) throws IOException{
		// Returned when the file is missing: a host with every other field empty, but with all six
		// markers so setTC's parsing still succeeds.
		String s = "203.0.113.2/n1/n/n2/n/n3/n/n4/n/n5/n/n6/n";
		try {
            FileInputStream in = context.openFileInput(FileName);
            int length = in.available();   
            byte [] buffer = new byte[length];   
            in.read(buffer);     
            s = EncodingUtils.getString(buffer, "UTF-8");
            in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return s;
 	}
	
	public void setNotification(int drawable, String tick, String title,
			String content, long when, int statu) {
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent i = new Intent(context, MainActivity.class);
		// Tapping the notification returns to the running MainActivity instead of stacking another
		// copy when it is already on top.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i,
				0);
		Notification n = new Notification.Builder(context).setContentTitle(title)
				.setContentText(content).setContentIntent(contentIntent).build();
		n.icon = drawable;
		n.tickerText = tick;
		n.when = when;
		// The user cannot clear it; only the cancel call below removes it.
		n.flags = Notification.FLAG_NO_CLEAR;
		manager.cancel(num);
		if (statu != 0)
			manager.notify(num, n);
	}
}
