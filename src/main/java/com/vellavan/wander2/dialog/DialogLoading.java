/*
 * Shows a progress dialog with the loading title and please-wait text. Because it is not
 * cancelable, the caller must dismiss it when the work ends.
 */
package com.vellavan.wander2.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import com.vellavan.wander2.R;

public class DialogLoading extends ProgressDialog
{	
	public DialogLoading(Context context)
	{
		super(context);
		setTitle(R.string.text_loading);
		setCancelable(false);
		setMessage(context.getString(R.string.text_loading_please_wait));
	}
}
