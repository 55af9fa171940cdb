/*
 * Shows a message that the user cannot dismiss by tapping outside or pressing back, asking them to
 * update the app. Its single OK button calls OpenPlayStore on the Main activity passed to
 * setMyActivity.
 */
package com.vellavan.wander2.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.vellavan.wander2.Activity.Main;
import com.vellavan.wander2.R;

public class DialogAppUpdate extends AlertDialog
{
	/**
	 * This is the Main activity that the OK button acts on. It stays null until setMyActivity
	 * stores it.
	 */
	Main activity;
	
	public DialogAppUpdate(Context context)
	{
		super(context);
		
		setTitle(R.string.dialog_title_message);
		setMessage(context.getString(R.string.dialog_text_update_app));
		setCancelable(false);
		setButton("OK", new DialogInterface.OnClickListener()
		{	
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				activity.OpenPlayStore();
			}
		});			
	}
	
	/**
	 * Stores the activity and registers the OK button again, so a press reaches this activity.
	 * Call it before the dialog is shown.
	 */
	public void setMyActivity(Main activity)
	{
		this.activity = activity;
		setButton("OK", new DialogInterface.OnClickListener()
		{	
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				DialogAppUpdate.this.activity.OpenPlayStore();
			}
		});			

	}
	
	
}
