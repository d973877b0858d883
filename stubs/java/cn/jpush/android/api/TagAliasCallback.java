// Stand-in for the JPush SDK (outside code that can't be had here): result of setAliasAndTags.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	/** code 0 means success. */
	void gotResult(int code, String alias, Set<String> tags);
}
