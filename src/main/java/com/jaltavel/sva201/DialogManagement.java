/*
 * Wraps a single AlertDialog built in the constructor from a title, a message and optional
 * positive and negative labels; showDialog and setCancelable both act on that same instance. Both
 * buttons only close the dialog, and a null label leaves that button out.
 */
package com.jaltavel.sva201;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jaltanix.vha.R;

public class DialogManagement
{
	private Context context;
	private String dialogTitle;
	private String dialogContent;
	private String dialogPositive;
	private String dialogNegative;
	private AlertDialog dialog;
	
	public DialogManagement(Context context, String title, String content, String positive, String negative)
	{
		this.context = context;
		this.dialogTitle = title;
		this.dialogContent = content;
		this.dialogPositive = positive;
		this.dialogNegative = negative;
		
		dialog = getAlertDialog();
	}
	
	private AlertDialog getAlertDialog()
	{
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.Oem_dialog);
        dialog.setTitle(dialogTitle);
        dialog.setMessage(dialogContent);
        // Starts non-cancelable; setCancelable can change that after construction.
        dialog.setCancelable(false);
        if (dialogPositive != null)
        {
	        dialog.setPositiveButton(dialogPositive, new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
				}
	        });
        }
        
        if (dialogNegative != null)
		{
	        dialog.setNegativeButton(dialogNegative, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	            }
	        });
		}
        return dialog.create();
    }
	
	public void showDialog()
	{
		dialog.show();
	}
	
	public void setCancelable(boolean isCancelable)
	{
		dialog.setCancelable(isCancelable);
	}
}
