/*
 * Builds an informational dialog that shows the given text under the message title, with an OK
 * button that hides it.
 */
package com.vellavan.wander2.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.vellavan.wander2.R;

public class DialogMessage extends AlertDialog
{	
	public DialogMessage(Context context, String message)
	{
		super(context);
		setTitle(R.string.dialog_title_message);
		setMessage(message);
		
		setButton("OK", new DialogInterface.OnClickListener()
		{	
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Hides rather than dismisses, so the same dialog object can be shown again later.
				hide();
			}
		});			
	}
}
