/*
 * Runs a registration screen: setFunction wires the input fields and, when the privacyCheck string
 * resource is "true", also shows a consent checkbox and a link that opens the bundled privacy
 * text. A click on apply runs the checks in a fixed order (empty fields, allowed characters,
 * matching passwords, email shape, consent) and shows the first failing message, otherwise it
 * starts the Registration task. Registration posts a form to the server address held in
 * SVA200Activity, parses the JSON reply and shows the outcome. Pressing OK on a success dialog
 * sets the static isCreateSuccess flag and closes the activity.
 */
package com.jaltavel.sva201;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltanix.vha.R;
import com.almevio.common.HttpQuery;
import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.common.OnOneOffClickListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccount extends Activity
{
	private EditText mUser;
    private EditText mPassword;
    private EditText mConfirm;
    private EditText mMail;
    private Button mApply;
	
	/**
	 * Username and password must each be 4 to 32 letters, digits, underscores or hyphens;
	 * matches() requires the whole string to fit, so "abc" (3 chars) or "ab cd" (space) fails.
	 */
	public final Pattern USER_PWD_PATTERN = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
			"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
	
	/**
	 * Filled by checkEmpty on each apply click and read later by Registration on its background
	 * thread, so they hold the values from the click that started the task.
	 */
	public static String user;
    public static String password;
    String confirm, mail;
    String language;
    boolean privacyCheck = false;
    private TextView mPrivacyLink;
    private CheckBox mPrivacyCheck;
    String privacyContent = null;
    String defaultLang = "en";
    Long tsLong = System.currentTimeMillis();
    
    /**
     * Set only when the user confirms a success dialog; being static it outlives this activity,
     * and nothing here resets it.
     */
    public static boolean isCreateSuccess = false;
    /**
     * Created in Registration.onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog loginDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account);
        setFunction();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
    }
	
	private void setFunction()
	{
		mUser = (EditText) findViewById(R.id.editTextCreateUser);
		mUser.setHint(getString(com.syvavio.android.ha.R.string.username) + " " + getString(R.string.createAccountUser));
		mPassword = (EditText) findViewById(R.id.editTextCreatePassword);
		mPassword.setTypeface(Typeface.DEFAULT);
		mPassword.setHint(getString(com.syvavio.android.ha.R.string.password) + " " + getString(R.string.createAccountPwd));
		mConfirm = (EditText) findViewById(R.id.editTextCreateConfirm);
		mConfirm.setTypeface(Typeface.DEFAULT);
		mConfirm.setHint(getString(R.string.confirmPassword));
		mMail = (EditText) findViewById(R.id.editTextCreateMail);
		mMail.setHint(getString(com.syvavio.android.ha.R.string.email) + " " + getString(R.string.createAccountEmail));
		mApply = (Button) findViewById(R.id.buttonCreateApply);
		mApply.setOnClickListener(mApplyListener);
		
		// Only the language code is kept, such as "en"; it selects the privacy asset and decides
		// whether server errors get translated.
		language = Locale.getDefault().getLanguage();
		// Enabled by a string resource equal to the exact text "true"; mPrivacyCheck and
		// mPrivacyLink are only looked up inside this branch, so they stay null when it is off.
		if (getString(R.string.privacyCheck).equals("true"))
		{
			privacyCheck = true;
			// The policy text is read once here, before the link can be clicked.
			privacyContent = getPrivacyContent();
			
			mPrivacyCheck = (CheckBox) findViewById(R.id.checkBoxPrivacy);
			mPrivacyCheck.setText(getString(R.string.privacyCheckBox));
			mPrivacyCheck.setVisibility(View.VISIBLE);
			
			mPrivacyLink = (TextView) findViewById(R.id.textViewPrivacy);
			mPrivacyLink.setText(getString(R.string.privacyLink));
			mPrivacyLink.setTextColor(Color.parseColor("#0000FF"));
			mPrivacyLink.setPaintFlags(mPrivacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			mPrivacyLink.setOnClickListener(mPrivacyLinkListener);
			mPrivacyLink.setVisibility(View.VISIBLE);
		}
	}
	
	private OnOneOffClickListener mApplyListener = new OnOneOffClickListener(1000)
	{
        public void onOneClick(View v)
        {
        	// All three checks run before any branch; checkEmpty must come first because it copies
        	// the field texts into user, password, confirm and mail, which the later checks read.
        	String emptyError = checkEmpty();
        	String userPwdError = checkUserPwd();
        	String passwordError = checkPassword();
        	if (emptyError != null)
    		{
    			showErrorDialog(emptyError);
    		}
        	else if (userPwdError != null)
        	{
        		showErrorDialog(userPwdError);
        	}
        	else if (passwordError != null)
        	{
        		showErrorDialog(passwordError);
        	}
        	else if (!checkEmail(mail))
    		{
    			LogManager.addLog("invalid email: " + mail);
    			showErrorDialog(getString(R.string.inputValidEmail));
    		}
        	else if (privacyCheck && !mPrivacyCheck.isChecked())
        	{
        		showErrorDialog(getString(R.string.need2checkPrivacy));
        	}
        	else
        	{
        		createAccount();
        	}
        	// Called after every branch, whether an error dialog was shown or the task was
        	// started.
        	reset();
        }
	};
	
	private OnOneOffClickListener mPrivacyLinkListener = new OnOneOffClickListener(1000)
	{
		public void onOneClick(View v)
        {
			AlertDialog.Builder dialog = new AlertDialog.Builder(CreateAccount.this, R.style.Oem_dialog);
	        dialog.setTitle(getString(R.string.privacyLink));
	        // The asset is rendered as HTML; a failed read leaves privacyContent empty and the
	        // dialog shows no text.
	        dialog.setMessage(Html.fromHtml(privacyContent));
	        dialog.setCancelable(false);
	        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
				}
	        });
	        AlertDialog alert = dialog.create();
	        alert.show();
	        // The message view exists only after show(), so its text size is reduced after the
	        // dialog is displayed.
	        TextView tv = (TextView)alert.findViewById(android.R.id.message);
	        tv.setTextSize(10);
        	reset();
        }
    };
	
	/**
	 * Opens privacy/<language> (or the default) and rebuilds it line by line, adding a newline
	 * after each; on an IOException it returns whatever was read so far, possibly an empty string.
	 */
	private String getPrivacyContent()
	{
		String content = "";
		String mLine = "";
		try
		{
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(getAssets().open("privacy/" + getAvailableLang(language)), "UTF-8"));
			mLine = reader.readLine();
			
			while (mLine != null) 
			{
				content += mLine + "\n";
				mLine = reader.readLine();
			}  
			reader.close();
		} 
		catch (IOException e) 
		{
		} 
		return content;
	}
	
	/**
	 * Probes for the asset by opening it; when privacy/<lang> is missing the IOException switches
	 * to defaultLang, so "de" becomes "en" if there is no privacy/de.
	 */
	private String getAvailableLang(String lang)
	{
		try
		{
			getAssets().open("privacy/" + lang);
		}
		catch (IOException e)
		{
			lang = defaultLang;
		}
		return lang;
	}
	
	/**
	 * An empty password or confirmation reports the password-mismatch message, and an empty email
	 * the valid-email message.
	 */
	private String checkEmpty()
	{
		user = mUser.getText().toString();
		password = mPassword.getText().toString();
		confirm = mConfirm.getText().toString();
		mail = mMail.getText().toString();
		
		if (user == null || user.equals(""))
		{
			return getString(R.string.inputUsername);
		}
		if (password == null || password.equals("") || confirm == null || confirm.equals(""))
		{
			return getString(R.string.passwordNotMatch);
		}
		if (mail == null || mail.equals(""))
		{
			return getString(R.string.inputValidEmail);
		}
		
		return null;
	}
	
	/**
	 * Username is tested before password, so only the first failure is reported.
	 */
	private String checkUserPwd()
	{
		if (!USER_PWD_PATTERN.matcher(user).matches())
		{
			return getString(R.string.inputValidUsername);
		}
		if (!USER_PWD_PATTERN.matcher(password).matches())
		{
			return getString(R.string.inputValidPassword);
		}
		
		return null;
	}
	
	/**
	 * Exact, case-sensitive comparison: "Pass1" and "pass1" count as different.
	 */
	private String checkPassword()
	{
		if (password == null || confirm == null || !password.equals(confirm))
		{
			return getString(R.string.passwordNotMatch);
		}
		
		return null;
	}
	
	private boolean checkEmail(String email)
	{
		if (email == null || email.equals(""))
		{
			return false;
		}
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}
	
	private void showErrorDialog(String content)
	{
		// No negative label is passed, so the dialog has only the OK button, which just closes it.
		DialogManagement errorDialog = new DialogManagement(this, getString(R.string.message), content, getString(R.string.ok), null);
		errorDialog.showDialog();
	}
	
	private void createAccount()
	{
		Registration task = new Registration();
		task.execute();
	}
	
	/**
	 * One instance per valid apply click; result is written in doInBackground and read in
	 * onPostExecute on the UI thread.
	 */
	class Registration extends AsyncTask<Void, Void, Void>
	{
		String result;
		boolean isSuccess = false;
		
		@Override
		protected void onPreExecute()
		{
			// Stored in the activity field so onPostExecute can dismiss it.
			loginDialog = new ProgressDialog(CreateAccount.this, R.style.Oem_dialog);
			loginDialog.setTitle(getString(R.string.registering));
			loginDialog.setMessage(getString(R.string.wait));
			loginDialog.setIndeterminate(true);
			loginDialog.setCancelable(false);
			loginDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void...arg0)
		{
			// The signature covers user, password and mail in that order, the same three values
			// sent in the form below.
			String md5 = getMd5();
			String account_url = "http://";
			// The scheme follows SVA200Activity.httpsEnable; the same flag chooses the HTTP client
			// in httpPost.
			if (SVA200Activity.httpsEnable)
			{
				account_url = "https://";
			}
			account_url = account_url + SVA200Activity.satAddr
					+ "/backstage_user_register.php";
			// User, password and mail are URL-encoded; the signature and oemId are inserted
			// without encoding.
			String form = "command=mobileadd&"
					+ "content=" + md5 + "&" 
					+ "name=" + HttpQuery.urlEncode(user) + "&" 
					+ "pwd=" + HttpQuery.urlEncode(password) + "&" 
					+ "oem_id=" + SVA200Activity.oemId + "&" 
					+ "platform=Android&" 
					+ "reg_email=" + HttpQuery.urlEncode(mail);
			// result is null for a non-200 status or a caught exception, and jsonDecode turns null
			// into the unknown-error text.
			result = httpPost(account_url, form);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused)
		{
			loginDialog.dismiss();
			String content;
			AlertDialog errorDialog;
			// null means success; any other value is appended to the failure message.
			String error_msg = jsonDecode(result);
			String positive = getString(R.string.ok);
			String title;
			if (error_msg == null)
			{
				title = getString(R.string.message);
				content = getString(R.string.accountCreated);
				isSuccess = true;
			}
			else
			{
				LogManager.addLog("create account failed: " + error_msg);
				title = getString(R.string.message);
				// For a reply error "Name already in use" under a non-English locale, the text
				// becomes accountCreateFail followed by the nameDuplicate string.
				content = getString(R.string.accountCreateFail) + " " + translateMessage(error_msg);
				isSuccess = false;
			}
			
			// Not cancelable, so the user must press OK, the only path to createFinish.
			errorDialog = getAlertDialog(title, content, positive);
			errorDialog.setCancelable(false);
			errorDialog.show();
		}
		
		// Signature of the registration request: user, password and mail joined with fixed salts
		private String getMd5()
		{
			String temp = user + "SALT_PART_1" + password + "SALT_PART_2" + mail;
			String rtstr = SVA200Activity.md5(temp);
			
			return rtstr;
		}
		
		/**
		 * Returns the body only for status 200; any other status returns null at once, and a
		 * caught exception leaves retSrc null as well.
		 */
		private String httpPost(String myurl, String form)
		{
			DefaultHttpClient httpclient;
			String retSrc = null;
			try
			{
				if (SVA200Activity.httpsEnable)
				{
					httpclient = MySSLSocketFactory.createMyHttpClient();
				}
				else
				{
					httpclient = new DefaultHttpClient();
				}
				HttpPost httppost = new HttpPost(myurl);
				// UTF-8 body typed as a form post, matching the key=value pairs joined by & that
				// the caller builds.
				StringEntity body = new StringEntity(form, "UTF-8");
				body.setContentType("application/x-www-form-urlencoded");
				httppost.setEntity(body);
				HttpResponse response = httpclient.execute(httppost);
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() != HttpStatus.SC_OK)
				{
					return null;
				}
				
				HttpEntity entity = response.getEntity();
				retSrc = EntityUtils.toString(entity);
			}
			catch (IllegalArgumentException e)
			{
				Log.e("CreateAccount IllegalArgumentException", "" + e.getMessage());
				e.printStackTrace();
			}
			catch (ClientProtocolException e)
			{
				Log.e("CreateAccount ClientProtocolException", "" + e.getMessage());
				e.printStackTrace();
			}
			catch (IOException e)
			{
				Log.e("CreateAccount IOException", "" + e.getMessage());
				e.printStackTrace();
			}

			return retSrc;
		}
		
		/**
		 * Both "status" and "error_msg" keys must exist, since getString throws JSONException for
		 * a missing key, which is reported as unknown error; a status containing "success", e.g.
		 * "register_success", clears error_msg so the caller treats it as success.
		 */
		private String jsonDecode(String ret)
		{
			String status;
			String error_msg;
			
			if (ret == null)
			{
				error_msg = getString(R.string.unknownError);
			}
			else
			{
				try
				{
					JSONObject result = new JSONObject(ret);
					status = result.getString("status");
					error_msg = result.getString("error_msg");
					if (status != null && status.contains("success"))
					{
						error_msg = null;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					error_msg = getString(R.string.unknownError);
					LogManager.addLog("create account, json decode failed: " + ret);
				}
			}
			return error_msg;
		}
		
		/**
		 * onPostExecute always passes a non-null label, so the OK button is always added and its
		 * click runs createFinish.
		 */
		private AlertDialog getAlertDialog(String title, String content, String positive)
		{
	        AlertDialog.Builder dialog = new AlertDialog.Builder(CreateAccount.this, R.style.Oem_dialog);
	        dialog.setTitle(title);
	        dialog.setMessage(content);
	        if (positive != null)
	        {
		        dialog.setPositiveButton(positive, new DialogInterface.OnClickListener()
		        {
					public void onClick(DialogInterface dialog, int which)
					{
						createFinish();
					}
		        });
	        }
	        return dialog.create();
	    }
		
		/**
		 * On failure OK only closes the dialog, leaving the form open for another attempt.
		 */
		private void createFinish()
		{
			if (isSuccess)
			{
				CreateAccount.isCreateSuccess = true;
				CreateAccount.this.finish();
			}
		}
		
		/**
		 * Only when the locale differs from defaultLang are the two known server phrases replaced
		 * by localized strings; other messages, and every message for "en", pass through
		 * unchanged.
		 */
		private String translateMessage(String msg)
		{
			if (!language.equals(defaultLang))
			{
				if (msg.contains("E-mail is already in use"))
				{
					msg = getString(R.string.emailDuplicate);
				}
				else if (msg.contains("Name already in use"))
				{
					msg = getString(R.string.nameDuplicate);
				}
			}
			return msg;
		}
	}
}
