/*
 * Hosts the settings screens in one fragment holder, driven by a current State and a stack of
 * earlier states. When the main list's callback fires, it either starts a separate activity (add
 * camera, version info) or pushes the current state, switches state and config, and calls launch.
 * Launch swaps in the fragment for that state, found or made under the state's tag. Back pops the
 * state stack together with the fragment back stack. The index of the shown config is saved, so a
 * recreated activity reopens that screen over the main list. onCreate also asks FirmwareManager to
 * check its update list.
 */
package com.syvavio.android.ha.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.syvavio.android.ha.FirmwareManager;
import com.syvavio.android.ha.R;
import com.syvavio.android.ha.ui.DummySectionFragment;
import com.syvavio.android.ha.ui.wizard.AddCameraActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * You're recommended to check out the following fragments:
 *
 * <ul>
 * <li>{@link SettingsListFragment} shows a list of settings / menus the user can choose.</li>
 * <li>{@link ContactUsFragment} shows contact information for user.</li>
 * </ul>
 */
public class SettingsActivity extends FragmentActivity {

    /**
     * Each id doubles as the fragment tag for its state, which lets launch find a fragment already
     * added for that state.
     */
    private static enum State {
    	STATE_MAIN_LIST("State.MainList"),
    	STATE_ADD_CAMERA("State.AddCamera"),
    	STATE_ACCOUNT("State.Account"),
        STATE_FIRMWARE("State.FirmwareUpdate"),
    	STATE_DELETE_GATEWAY("State.DeleteGateway"),
        STATE_VERSION("State.Version"),
        STATE_CONTACT_US("State.ContactUs");

    	private final String id;
    	private State(String id) { this.id = id; }
    }

    /**
     * Adds the screen's State to a row config; every entry made by initSettingConfigs is of this
     * type, which the cast in the list callback relies on.
     */
    private static class SettingStateConfig extends SettingConfig {
        public State state;
        public SettingStateConfig(int iconId, int titleId, State state) {
            super(iconId, titleId);
            this.state = state;
        }
    }

    /** The position in settingConfigs of the screen shown, -1 for the main list. */
    private static final String KEY_CONFIG = "SettingsActivity.Config";

    private Handler mainHandler;
    private State state;
    private SettingConfig currentConfig;
    private List<SettingConfig> settingConfigs;
    private Stack<State> stateStack;

    private SettingsListFragment.Callback settingsListCallback = new SettingsListFragment.Callback() {
        @Override
        public void onSettingsListItemClick(int position) {
            // The position indexes settingConfigs directly, which holds because the main list
            // fragment is built from this same list.
            SettingStateConfig config = (SettingStateConfig) settingConfigs.get(position);
            if (config.state == State.STATE_ADD_CAMERA) {
                Intent intent = new Intent(SettingsActivity.this, AddCameraActivity.class);
                startActivity(intent);
            } else if (config.state == State.STATE_VERSION) {
                Intent intent = new Intent(SettingsActivity.this, VersionInfoActivity.class);
                startActivity(intent);
            } else {
                // Pushed before switching so back() can restore the earlier state; each push here
                // pairs with the one back-stack entry that launch adds.
                stateStack.push(state);
                state = config.state;
                currentConfig = config;
                launch();
                updateTitle();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments hold their callbacks weakly and the list its configs unsaved, so none is
        // restored; the screen shown before is opened again from the list below.
        super.onCreate(null);
        setContentView(R.layout.activity_settings);

        mainHandler = new Handler();
        state = State.STATE_MAIN_LIST;
        stateStack = new Stack<State>();
        currentConfig = null;
        initSettingConfigs();
        FirmwareManager.getInstance().checkUpdateList();
        // The -1 default covers a missing key, and a saved -1 (main list shown) also skips
        // reopening. Example: 2 saved while firmware was shown launches the main list, then item 2
        // reopens the firmware screen with the main list stacked.
        if (savedInstanceState != null && savedInstanceState.getInt(KEY_CONFIG, -1) >= 0) {
            // State is still the main list here, so the list is added first and sits under the
            // reopened screen.
            launch();
            settingsListCallback.onSettingsListItemClick(savedInstanceState.getInt(KEY_CONFIG));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // indexOf gives -1 when currentConfig is null; the add-camera and version rows never set
        // currentConfig.
        outState.putInt(KEY_CONFIG, settingConfigs.indexOf(currentConfig));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start; a fragment already present under the state's tag is left as is, so
        // restarting does not add a second copy.
        launch();
        updateTitle();
    }

    @Override
    public void onBackPressed() {
        boolean handled = back();
        if (!handled) {
            super.onBackPressed();
        }
    }

    /**
     * This order sets both the row order and the indices saved under KEY_CONFIG; reordering
     * changes which screen a saved index reopens.
     */
    private void initSettingConfigs() {
        settingConfigs = new ArrayList<SettingConfig>();
        SettingConfig addCameraConfig = new SettingStateConfig(R.drawable.ic_addcamera, R.string.add_camera, State.STATE_ADD_CAMERA);
        settingConfigs.add(addCameraConfig);
        SettingConfig accountConfig = new SettingStateConfig(R.drawable.ic_account, R.string.account, State.STATE_ACCOUNT);
        settingConfigs.add(accountConfig);
        SettingConfig firmwareConfig = new SettingStateConfig(R.drawable.ic_firmwareupdate, R.string.fireware_update, State.STATE_FIRMWARE);
        settingConfigs.add(firmwareConfig);
    	SettingConfig deleteGateway = new SettingStateConfig(R.drawable.ic_deletedevice, R.string.delete_gateway, State.STATE_DELETE_GATEWAY);
    	settingConfigs.add(deleteGateway);
        SettingConfig versionConfig = new SettingStateConfig(R.drawable.ic_versioninfo, R.string.version_info, State.STATE_VERSION);
        settingConfigs.add(versionConfig);
        SettingConfig contactUsConfig = new SettingStateConfig(R.drawable.ic_contactus, R.string.contact_us, State.STATE_CONTACT_US);
        settingConfigs.add(contactUsConfig);
    }

    private void launch() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(state.id);
        if (fragment == null) {
        	// Only the main list stays off the back stack, so popping from any other screen
        	// returns to it.
        	boolean stacked = true;
        	switch (state) {
        		case STATE_MAIN_LIST: {
                    fragment = SettingsListFragment.newFragment(settingConfigs, settingsListCallback);
                    stacked = false;
        			break;
        		}
        		case STATE_ADD_CAMERA:
                case STATE_VERSION: {
        			// The callback starts activities for these states, so they reach launch only
        			// as placeholder screens.
        			fragment = DummySectionFragment.newFragment(state.id);
        			break;
        		}
                case STATE_ACCOUNT: {
                	fragment = AccountFragment.newFragment();
                	break;
                }
                case STATE_FIRMWARE: {
                    fragment = FirmwareUpdateFragment.newFragment();
                    break;
                }
                case STATE_DELETE_GATEWAY: {
                    fragment = DeleteGatewayFragment.newFragment();
                    break;
                }
                case STATE_CONTACT_US: {
                    fragment = ContactUsFragment.newFragment();
                    break;
                }
        		default: break;
        	}
            if (fragment != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragmentHolder, fragment, state.id);
                if (stacked) {
                    fragmentTransaction.addToBackStack(null);
                }
                fragmentTransaction.commit();
            }
        }
    }

    private boolean back() {
    	boolean handled = false;
    	// An empty stack means the main list is showing, and back falls through to the activity's
    	// default handling.
    	if (stateStack.size() != 0) {
    		handled = true;
    		state = stateStack.pop();
    		if (state == State.STATE_MAIN_LIST) {
    			// Only the main list clears the config, which brings back the generic settings
    			// title.
    			currentConfig = null;
    		}
    		getSupportFragmentManager().popBackStack();
    		updateTitle();
    	}
    	return handled;
    }

    private void updateTitle() {
        // A null config means the main list, which is titled with the generic settings string.
        final int titleId = (currentConfig == null) ? R.string.action_settings : currentConfig.titleId;
        // setTitle is posted to the handler created in onCreate on the main thread, so it runs on
        // a later pass of that thread's message queue.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setTitle(titleId);
            }
        });
    }

}
