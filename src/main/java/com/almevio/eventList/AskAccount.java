/*
 * Builds and shows the login dialog from the constructor alone, with no other methods. The back
 * key cannot close it, so only OK or Cancel ends it. OK copies both fields into the given
 * DownloadFile before starting it.
 */
package com.almevio.eventList;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.jaltavel.sva201.DownloadFile;
import com.jaltanix.vha.R;

/**
 * Asks for the camera login when a download was refused, then runs the download again with it.
 * Cancel gives the download up.
 */
public class AskAccount {
	public AskAccount(Context context, final DownloadFile retryTask) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Oem_dialog);
		// Inflated with the builder's context so the fields take on the dialog's theme.
		View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.ask_account, null);
		final EditText user = (EditText) view.findViewById(R.id.editTextUser);
		final EditText password = (EditText) view.findViewById(R.id.editTextPassword);

		builder.setTitle(context.getString(R.string.cameraLogin));
		builder.setView(view);
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				retryTask.userName = user.getText().toString();
				retryTask.password = password.getText().toString();
				// The credentials are set before execute, so the task has them when it starts.
				retryTask.execute();
			}
		});
		// With no listener, Cancel only closes the dialog and retryTask is never executed.
		builder.setNegativeButton(context.getString(R.string.cancel), null);
		builder.create().show();
	}
}
