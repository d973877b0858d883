/*
 * Lists every gateway UID known to SatManager with a checkbox and deletes the ticked ones after a
 * confirm dialog. Ticks are kept in the adapter's checkedUids, keyed by UID. Confirming starts a
 * thread that calls deleteGateways, which deletes each UID through the web client. If all
 * deletions succeed, it stops the P2P and SAT services and logs in again, using Google or the
 * stored username and password. onLoginListener then reloads the UIDs and swaps in a new adapter
 * on the UI thread, or restarts HaMainActivity in a cleared task if the login fails.
 */
package com.syvavio.android.ha.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavio.android.ha.R;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.android.ha.ui.HaMainActivity;
import com.syvavio.android.ha.ui.LoadingView;
import com.syvavio.android.ha.ui.NoticeDialogFragment;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.user.GoogleLogin;
import com.syvavio.sat.user.LoginMethod;
import com.syvavio.sat.user.SatLogin;
import com.syvavio.sat.user.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteGatewayFragment extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(DeleteGatewayFragment.class);

    private ListView listView;
    private GatewayListAdapter gatewayListAdapter;
    private LoadingView loadingView;

    private List<String> gatewayUids;
    /**
     * Rebuilt on each Delete tap and read later by positiveListener, so it holds the selection
     * named in the last dialog shown.
     */
    private List<String> deleteGatewayUids;


    private View.OnClickListener deleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            deleteGatewayUids = new ArrayList<String>();
            int count = listView.getCount();
            String deviceNames = "";
            if (count > 0) {
                for (int index = 0; index < count; index++) {
                    // The adapter keeps the ticked UIDs, so rows scrolled off screen count too.
                    String uid = (String) listView.getItemAtPosition(index);
                    if (gatewayListAdapter.checkedUids.contains(uid)) {
                        deleteGatewayUids.add(uid);
                        // A separator goes before every name but the first: ticking "A" and "C"
                        // gives "A", "C" with each UID in quotes.
                        deviceNames += (deleteGatewayUids.size() == 1) ? "" : ", ";
                        deviceNames += "\"" + uid + "\"";
                    }
                }
                // With nothing ticked, no dialog appears and nothing is deleted.
                if (deleteGatewayUids.size() > 0) {
                    String msg = String.format(getResources().getString(R.string.delete_device_message), deviceNames);
                    NoticeDialogFragment deleteDeviceDialog = NoticeDialogFragment.newFragment(msg, positiveListener, negativeListener);
                    deleteDeviceDialog.show(getChildFragmentManager(), getTag());
                }
            }
        }
    };

    /**
     * The deletion runs on a new thread, so the network calls stay off the UI thread after the
     * dialog's positive button.
     */
    private NoticeDialogFragment.OnDialogListener positiveListener = new NoticeDialogFragment.OnDialogListener() {
        @Override
        public void onClick() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (deleteGatewayUids != null && deleteGatewayUids.size() > 0) {
                        deleteGateways(deleteGatewayUids);
                    }
                }
            }).start();
        }
    };

    private NoticeDialogFragment.OnDialogListener negativeListener = new NoticeDialogFragment.OnDialogListener() {
        @Override
        public void onClick() {
        }
    };

    public static DeleteGatewayFragment newFragment() {
        DeleteGatewayFragment fragment = new DeleteGatewayFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // UIDs are read in onCreate, before any view exists, so onCreateView can hand them
        // straight to the adapter.
        getGatewayUids();
        loadingView = new LoadingView(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_delete_gateway, container, false);
        listView = (ListView) rootView.findViewById(R.id.listview);
        Button deleteButton = (Button) rootView.findViewById(R.id.delete_button);
        gatewayListAdapter = new GatewayListAdapter(gatewayUids);
        listView.setAdapter(gatewayListAdapter);
        deleteButton.setOnClickListener(deleteListener);

        return rootView;
    }

    private void deleteGateways(List<String> deleteGatewayUids) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean result = true;
                SatWebClient satWebClient = SatWebClient.getInstance();
                // Stop deleting once one gateway fails
                for (String uid : deleteGatewayUids) {
                    // Because of short-circuit &&, later UIDs are never sent once one fails: for
                    // [A, B, C] with B failing, A is deleted, B is tried and C is skipped.
                    result = (result && satWebClient.deleteCamera(uid));
                }
                if (!result) {
                    logger.debug("some devicedelete fail");
                }
                if (result) {
                    // Restart the services through a fresh login so the gateway list is reloaded
                    SatManager satManager = SatManager.getInstance();
                    satManager.stopP2pService();
                    satManager.destroySatService();
                    // The loading view stays up until a successful login dismisses it in
                    // onLoginListener.
                    loadingView.show();
                    login();
                }
            }
        }).start();
    }

    private void getGatewayUids() {
        SatManager satManager = SatManager.getInstance();
        // Copied into a new ArrayList, so the adapter holds its own list rather than SatManager's
        // collection.
        gatewayUids = new ArrayList<String>(satManager.getAllUids());
    }

    private void login() {
        User user = User.getDefaultUser();
        user.load(getActivity());

        UserPreferences userPreferences = UserPreferences.getDefault();
        String username = (String) userPreferences.get(UserPreferences.Key.USERNAME);
        String password = (String) userPreferences.get(UserPreferences.Key.PASSWORD);

        LoginMethod loginMethod;
        // Only the Google login type uses GoogleLogin; any other value, including a missing one,
        // uses SatLogin with the stored username and password.
        if (isGoogleLogin()) {
            loginMethod = new GoogleLogin(getActivity());
        } else {
            loginMethod = new SatLogin(username, password);
        }
        user.setLoginMethod(loginMethod);
        user.setOnLoginListener(onLoginListener);
        user.login();
    }

    private User.OnLoginListener onLoginListener = new User.OnLoginListener() {

        @Override
        public void onLogin(boolean result, String message) {
            if (result) {
                loadingView.dismiss();
                Activity activity = getActivity();
                // If the fragment was detached during the login, the list is not refreshed.
                if (activity == null) return;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        getGatewayUids();
                        // A new adapter starts with an empty checkedUids, so all ticks are cleared
                        // after the reload.
                        gatewayListAdapter = new GatewayListAdapter(gatewayUids);
                        listView.setAdapter(gatewayListAdapter);
                    }
                });
            } else {
                logger.debug("Login after delete gateways fail.");
                Intent intent = new Intent(getActivity(), HaMainActivity.class);
                // NEW_TASK with CLEAR_TASK drops the whole back stack, so HaMainActivity starts as
                // the only activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };

    private boolean isGoogleLogin() {
        UserPreferences userPreferences = UserPreferences.getDefault();
        String loginType = (String) userPreferences.get(UserPreferences.Key.LOGIN_TYPE);
        // A null check comes first, so a missing login type counts as a non-Google login rather
        // than throwing.
        return loginType != null && loginType.equals(UserPreferences.LOGIN_TYPE_GOOGLE);
    }


    /**
     * Holds the list it is given rather than a copy. Item IDs are plain positions. The ticked UIDs
     * are kept here, not in the row views, which are reused for other rows.
     */
    private class GatewayListAdapter extends BaseAdapter {

        private List<String> gatewayUids;
        private Set<String> checkedUids = new HashSet<String>();

        /**
         * One listener is shared by all rows; it finds the row's gateway from the UID stored in
         * the checkbox tag.
         */
        private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkedUids.add((String) buttonView.getTag());
                } else {
                    checkedUids.remove(buttonView.getTag());
                }
            }
        };

        public GatewayListAdapter(List<String> gatewayUids) {
            this.gatewayUids = gatewayUids;
        }

        @Override
        public int getCount() {
            return gatewayUids.size();
        }

        @Override
        public Object getItem(int position) {
            return gatewayUids.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View rowView = view;
            ViewHolder viewHolder;
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // Inflated without a parent and cached in a ViewHolder, so recycled rows skip the
                // findViewById lookups.
                rowView = inflater.inflate(R.layout.row_delete_device_list, null);
                viewHolder = new ViewHolder();
                viewHolder.uid = (TextView) rowView.findViewById(R.id.uid_textview);
                viewHolder.deleteCheckBox = (CheckBox) rowView.findViewById(R.id.delete_checkbox);
                viewHolder.deleteCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            // The checkbox tag holds this row's gateway UID; set before the tick is restored.
            viewHolder.deleteCheckBox.setTag(gatewayUids.get(position));
            // setChecked also fires the shared listener, but since the tag already holds this
            // row's UID, it only adds or removes that same UID again.
            viewHolder.deleteCheckBox.setChecked(checkedUids.contains(gatewayUids.get(position)));
            viewHolder.uid.setText(gatewayUids.get(position));
            return rowView;
        }

        public class ViewHolder {
            public TextView uid;
            public CheckBox deleteCheckBox;
        }
    }
}
