// Stand-in for the JPush SDK (outside code that can't be had here): the SDK's base activity,
// which only reports activity statistics, so here it adds nothing to Activity.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
