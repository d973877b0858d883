/*
 * This activity lets the user type feedback and posts it to the server as a multipart request,
 * with device and app diagnostics and the log files found on external storage. A click starts
 * FeedbackTask. The task shows a blocking dialog, then on a background thread builds the text and
 * the attachment list in getInformation and posts them in sendFeedback. Finally it reports the
 * result in a dialog that closes the activity only on success. The fields information and fileList
 * are shared between the two steps, so getInformation must run before sendFeedback.
 */
package com.almevio.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;
import com.almevio.common.HardCode;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.common.OnOneOffClickListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Feedback extends Activity
{
    private Button feedback;
    private EditText feedbackText;
    private OnOneOffClickListener feedbackOnClickListener = new OnOneOffClickListener( 1000 )
    {
        @Override
        public void onOneClick( View v )
        {
            (new FeedbackTask()).execute();
            reset();
        }
    };
    private String information = "";
    List<File> fileList = new ArrayList<File>();

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The layout is set in onResume, so each resume rebuilds the views and refills the text
        // box with the template. Any text typed earlier is replaced.
        setContentView( R.layout.feedback );

        feedback = (Button)findViewById( R.id.buttonFeedback );
        feedback.setOnClickListener( feedbackOnClickListener );

        feedbackText = (EditText)findViewById( R.id.editTextFeedback );
        String msg = getString( R.string.feedbackContent );
        // The %APP_NAME placeholder in the resource is replaced with the app name taken from the
        // com.syvavio.android resources.
        msg = msg.replace( "%APP_NAME", getString( com.syvavio.android.R.string.app_name ) );
        feedbackText.setText( msg + "\n" );
    }

    private void getInformation()
    {
        // The user's text leads the message; a retry starts afresh.
        information = feedbackText.getText() + "\n\n";
        fileList.clear();
        TimeZone tz = TimeZone.getDefault();// 建立預設時區
        information += ( "Time Zone: " + tz.getDisplayName( false, TimeZone.LONG, Locale.ENGLISH ) );
        information += ( "\nTime Zone id: " + tz.getID() );

        // The pattern uses the default time zone, so the stamp is local time and matches the zone
        // lines written above it.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
        String currentDateandTime = sdf.format( new Date() );// get current date and time
        information += ( "\n" + currentDateandTime );

        information += ( "\n\nOS Version: " + System.getProperty( "os.version" ) + "(" + android.os.Build.VERSION.INCREMENTAL + ")" );
        information += ( "\nOS API Level: " + android.os.Build.VERSION.SDK_INT );
        information += ( "\nDevice: " + android.os.Build.DEVICE );
        information += ( "\nModel (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")" );
        information += ( "\nANDROID_ID: android_id" );
        String cpuabi2 = "none";
        // CPU_ABI2 is read by reflection, and any failure is swallowed. In that case the report
        // shows "none".
        if ( android.os.Build.VERSION.SDK_INT >= 8 )
            try {
                java.lang.reflect.Field cpuabi2theField = android.os.Build.class.getDeclaredField( "CPU_ABI2" );
                cpuabi2 = (String)cpuabi2theField.get( null );
            } catch ( Exception ex ) {
            }
        information += ( "\nCPU_ABI2: " + cpuabi2 );
        // readFile returns an empty string when the path is missing or is not a regular file, so
        // the cpuinfo section can be blank.
        information += ( "\n\ncpuinfo: \n" + readFile( "/proc/cpuinfo" ) );

        boolean isMount = Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED );
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        information += ( "\n\nMount: " + isMount );
        information += ( "\nSD card path: " + sdCardPath );

        WifiManager wifiMan = (WifiManager)getSystemService( Context.WIFI_SERVICE );
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        String macAddr = wifiInfo.getMacAddress();
        information += ( "\nMAC: " + macAddr );

        information += ( "\n\nAPP name: " + getString( com.syvavio.android.R.string.app_name ) );
        information += ( "\nAPP version: " + getString( R.string.version ) );
        information += ( "\nAPP date: " + getString( R.string.date ) );

        // Log files are collected only when external storage is mounted; otherwise no files are
        // attached.
        if ( isMount ) {
            // readAllFile always returns an empty string, so this adds no text. Its effect is to
            // fill fileList with the attachments.
            information += ( readAllFile( sdCardPath + "/Event_Backup/Log/" ) );
        }
        information += ( "\n\nend of log" );

        // This replacement is done last so that every line break becomes <br>, including those in
        // the user's text and in cpuinfo.
        information = information.replace( "\n", "<br>" );
    }

    // Collects the log files of the directory (except lock files) as attachments
    private String readAllFile( String dirPath )
    {
        String retString = "";
        File dir = new File( dirPath );
        if ( dir.exists() && dir.isDirectory() ) {
            File[] files = dir.listFiles();
            for ( int i = 0; i < files.length; i++ ) {
                // The extension is taken as the last dot-separated part of the name. For
                // "app.log.lck" it is "lck", so that file is skipped. A name with no dot, such as
                // "lck", is treated as its own extension. A name made only of dots splits to an
                // empty array and is also skipped.
                String[] filenameArray = files[i].getName().split( "\\." );
                if ( (filenameArray.length > 0) && !filenameArray[filenameArray.length - 1].equals( "lck" ) ) {
                    fileList.add( files[i] );
                }
            }
        }
        return retString;
    }

    private String readFile( String filePath )
    {
        String fileContent = "";
        File file = new File( filePath );
        if ( ( file.exists() ) && ( file.isFile() ) ) {
            try {
                // Each line is re-joined with "\n". If an IOException occurs, the lines read
                // before it are still returned.
                FileReader fileReader = new FileReader( file );
                BufferedReader br = new BufferedReader( fileReader );
                String line;
                while ( ( line = br.readLine() ) != null )
                    fileContent += ( line + "\n" );
                fileReader.close();
            } catch ( IOException e ) {
            }
        }
        return fileContent;
    }

    private boolean sendFeedback()
    {
        boolean feedbackSuccess = false;
        try {
            DefaultHttpClient client;
            HttpPost request;
            // The httpsEnable flag picks both the client and the scheme. oem_id is sent both in
            // the query string and as a form part.
            if ( SVA200Activity.httpsEnable ) {
                client = MySSLSocketFactory.createMyHttpClient();
                request = new HttpPost( "https://" + SVA200Activity.satAddr + HardCode.Variable.feedback + "?oem_id=" + SVA200Activity.oemId );
            } else {
                client = new DefaultHttpClient();
                request = new HttpPost( "http://" + SVA200Activity.satAddr + HardCode.Variable.feedback + "?oem_id=" + SVA200Activity.oemId );
            }

            MultipartEntity entity =  new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            entity.addPart("oem_id", new StringBody(SVA200Activity.oemId));
            entity.addPart("message", new StringBody(information, Charset.forName("UTF-8")));
            entity.addPart("name", new StringBody(SVA200Activity.getUserName()));
            entity.addPart("company", new StringBody( "unknown" ));
            entity.addPart("city", new StringBody( "unknown" ));
            entity.addPart("country", new StringBody( "unknown" ));
            entity.addPart("email", new StringBody( "unknown" ));
            // The server is told the attachment count. Files follow as parts named userfile0 up to
            // userfile(n-1), in fileList order.
            entity.addPart("n_attachments", new StringBody( String.valueOf(fileList.size()) ));

            for (int i = 0; i < fileList.size(); i++)
                entity.addPart("userfile"+i, new FileBody(fileList.get(i)));
            request.setEntity(entity);

            HttpResponse response = client.execute( request );
            String retSrc = EntityUtils.toString( response.getEntity() );

            // Success needs both status 200 and a body containing "success". A 200 reply without
            // that word counts as a failure.
            if ( ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) && ( retSrc != null ) && ( retSrc.contains( "success" ) ) )
                feedbackSuccess = true;

        } catch ( IllegalArgumentException e ) {
            e.printStackTrace();
        } catch ( ClientProtocolException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        
        // Any caught exception leaves the result false, and the user sees the failure dialog.
        return feedbackSuccess;
    }

    private void showResult( final boolean isSuccess )
    {
        String title, content, positiveString;
        if ( isSuccess ) {
            title = getString( R.string.message );
            content = getString( R.string.success );
            positiveString = getString( R.string.ok );
        } else {
            title = getString( R.string.message );
            content = getString( R.string.feedbackFail );
            positiveString = getString( R.string.ok );
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( this, R.style.Oem_dialog );
        builder.setTitle( title );
        builder.setMessage( content );
        builder.setPositiveButton( positiveString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // Only success closes the activity. After a failure, the dialog simply closes and
                // the typed text stays, so the user can send again.
                if ( isSuccess )
                    finish();
            }
        } );
        builder.setCancelable( false );
        builder.create().show();
    }

    class FeedbackTask extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog loadingDialog;
        /**
         * This field is written in doInBackground and read in onPostExecute, which AsyncTask runs
         * afterwards on the main thread.
         */
        boolean feedbackSuccess = false;

        @Override
        protected void onPreExecute()
        {
            loadingDialog = new ProgressDialog( Feedback.this, R.style.Oem_dialog );
            loadingDialog.setTitle( getString( R.string.sendingFeedback ) );
            loadingDialog.setMessage( getString( R.string.wait ) );
            loadingDialog.setIndeterminate( true );
            loadingDialog.setCancelable( false );
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground( Void... params )
        {
            getInformation();
            feedbackSuccess = sendFeedback();
            return null;
        }

        @Override
        protected void onPostExecute( Void result )
        {
            loadingDialog.dismiss();
            showResult( feedbackSuccess );
        }
    }
}
