/*
 * Shows a contact page in a WebView. LoadContactInfoAsyncTask asks the web client for the contact
 * page URL on a background thread, then loads it on the UI thread while a loading view covers the
 * wait. The WebViewClient keeps http and https links inside the WebView, passes tel: links to the
 * dialer and mailto: links to a mail app, and cancels any load that hits an SSL error.
 */
package com.syvavio.android.ha.ui.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavio.android.ha.R;
import com.syvavio.android.ha.ui.LoadingView;
import com.syvavio.sat.SatWebClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactUsFragment extends Fragment {

	private static final Logger logger = LoggerFactory.getLogger(ContactUsFragment.class);

	private WebView webView;

	public static ContactUsFragment newFragment() {
		return new ContactUsFragment();
	}

	@SuppressLint("SetJavaScriptEnabled")
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		if (container == null) {
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);
		webView = (WebView) rootView.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load web links itself.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }

                Intent intent;

                // Hand phone and mail links over to the dialer or a mail app
                if (url.startsWith("tel:")) {
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    intent = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    startActivity(intent);
                    view.reload();
                }

                // Returning true for every other scheme means the WebView never loads it; schemes
                // other than tel: and mailto: are simply dropped.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load, so a page with a certificate error is not shown.
                handler.cancel();
            }
        });

        // The task is created here, while the fragment is attached, because its constructor needs
        // getActivity() for the LoadingView.
        new LoadContactInfoAsyncTask().execute();

		return rootView;
	}

	private class LoadContactInfoAsyncTask extends AsyncTask<Void, Integer, Void> {
	    String url;
        LoadingView loadingView = null;

        public LoadContactInfoAsyncTask() {
            loadingView = new LoadingView(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.show();
        }

        @Override
        protected Void doInBackground(Void... param) {
            SatWebClient satWeb = SatWebClient.getInstance();
            // Builds the URL from a path, so the host part comes from the web client's OEM
            // settings.
            SatWebClient.QueryInfo queryInfo = satWeb.getOemUrlFor("/contact_us.php");
            url = queryInfo.getFullUrl();
            logger.info("Load contact us: {}", url);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Clears the cache before loading, so the contact page is not served from a stale
            // copy; false keeps files on disk.
            webView.clearCache(false);
            webView.loadUrl(url);
            loadingView.dismiss();
        }
	}

	/**
	 * EXTRA_EMAIL takes an array, here holding the single address, and the "message/rfc822" type
	 * limits the chooser to apps that handle e-mail.
	 */
	private Intent newEmailIntent(String address, String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_CC, cc);
		intent.setType("message/rfc822");
		return intent;
	}

}
