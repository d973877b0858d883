/*
 * Constructing this object at once starts a background task that repeats a login until the device
 * list shows a new cloud refresh id. While it runs, a non-cancelable progress dialog is shown on
 * the given activity. When the task ends, the dialog is dismissed and that activity is finished.
 * The task makes up to 10 login attempts, 3 seconds apart, and stops early once the refresh id of
 * the entry at index 1 is non-null and differs from oldToken.
 */
package com.almevio.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.GetDeviceList;

import java.io.File;

public class CheckGoogleActivate
{
    private Activity context;
    private String oldToken;

    public CheckGoogleActivate( Activity context, String oldToken )
    {
        this.context = context;
        this.oldToken = oldToken;
        // The task is started last, so context and oldToken are already set when the background
        // thread reads them.
        new UpdateDevice().execute();
    }

    class UpdateDevice extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog loadingDialog;

        @Override
        protected void onPreExecute()
        {
            loadingDialog = new ProgressDialog( context, R.style.Oem_dialog );
            loadingDialog.setTitle( context.getString( R.string.updating ) );
            loadingDialog.setMessage( context.getString( R.string.wait ) );
            loadingDialog.setIndeterminate( true );
            loadingDialog.setCancelable( false );
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground( Void... params )
        {
            checkActivate();
            return null;
        }

        @Override
        protected void onPostExecute( Void result )
        {
            loadingDialog.dismiss();
            // The activity is finished whether or not a new token was seen within the 10 attempts.
            context.finish();
        }

    }

    private void checkActivate()
    {
        context.getAssets();
        File license_fd = new File( context.getFilesDir(), "license" );
        license_fd.getAbsolutePath();

        WifiManager wifiMan = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
        
        // Log in repeatedly until the cloud refresh token differs from the old one
        for ( int count = 0; count < 10; count++ ) {
            new GetDeviceList( context, SVA200Activity.getUserName(), SVA200Activity.getPassword(), wifiMan, false, SVA200Activity.loginType ).login();

            // This check runs after each login call. A null id counts as not yet refreshed, so the
            // loop keeps trying.
            if ( ( DeviceListStructure.deviceList.get( 1 ).cloudRefreshId != null )
                && !DeviceListStructure.deviceList.get( 1 ).cloudRefreshId.equals( oldToken ) ) {
                break;
            }

            try {
                // The wait is skipped when the loop breaks, so at most about 30 seconds (10 × 3 s)
                // is spent sleeping.
                Thread.sleep( 3000 );
            } catch ( InterruptedException e ) {
                e.printStackTrace();
            }
        }
    }
}
