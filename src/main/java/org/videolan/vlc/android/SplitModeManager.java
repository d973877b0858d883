/*
 * Tracks which split display mode a camera is in and derives PTZ support, channel and overlay zone
 * geometry from it. setSplitData fills a fixed table keyed "mountType_displayMode".
 * getDisplayMode, over a MySocket status request, or changeSplitMode, over an authenticated HTTP
 * call, then sets mountType and displayMode and selects the matching SplitData. getSupportPtz,
 * getChannel and setMarkZoneParam read that selected entry. The last two are indexed by ptzStatus,
 * which counts views from 1 and means no view at 0.
 */
package org.videolan.vlc.android;

import android.util.Log;
import android.view.WindowManager;

import com.jaltanix.vha.R;
import com.almevio.socket.MySocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SplitModeManager {

	/**
	 * Keys join mount type and display mode with "_", as in "ceiling_quad". Both lookups rebuild
	 * the key in this same form.
	 */
	Map<String, SplitData> splitDataMap = null;
	int ptzStatus = 0;
	String displayMode = "";
	String mountType = "";
	/**
	 * Stays null until a lookup runs. It becomes null again whenever the reported combination has
	 * no table entry.
	 */
	SplitData splitData = null;
	Pattern splitModePattern = null;

	public SplitModeManager() {
		setSplitData();
	}

	private void setSplitData() {

		// Entries without PTZ carry null channels and zones. In every PTZ entry, the channel array
		// and the zone list each have ptzMaxNum elements, one per selectable view.
		splitDataMap = new HashMap<String, SplitData>();
		splitDataMap.put("wall_broad", new SplitData("wall", "broad", R.drawable.gridview1, R.drawable.gridview1_click, false, 0, null, null));
		List<MarkZoneCoefficient> doubleMarkZoneCoefficient = new ArrayList<MarkZoneCoefficient>();
		doubleMarkZoneCoefficient.add(new MarkZoneCoefficient(0, -0.25, 0, 0, 0.5, 1));
		doubleMarkZoneCoefficient.add(new MarkZoneCoefficient(0, 0.25, 0, 0, 0.5, 1));
		splitDataMap.put("wall_double", new SplitData("wall", "double", R.drawable.gridview2, R.drawable.gridview2_click, true, 2, new int[] { 0, 1 }, doubleMarkZoneCoefficient));
		List<MarkZoneCoefficient> tripleMarkZoneCoefficient = new ArrayList<MarkZoneCoefficient>();
		tripleMarkZoneCoefficient.add(new MarkZoneCoefficient(0, -0.25, 0, 0.25, 0.5, 0.5));
		tripleMarkZoneCoefficient.add(new MarkZoneCoefficient(0, 0.25, 0, 0.25, 0.5, 0.5));
		// The wall triple view exposes only two PTZ views, and they map to channels 1 and 2 rather
		// than 0 and 1.
		splitDataMap.put("wall_triple", new SplitData("wall", "triple", R.drawable.gridview3, R.drawable.gridview3_click, true, 2, new int[] { 1, 2 }, tripleMarkZoneCoefficient));
		splitDataMap.put("wall_panorama", new SplitData("wall", "panorama", R.drawable.display_180, R.drawable.display_180_click, false, 0, null, null));
		splitDataMap.put("wall_original", new SplitData("wall", "original", R.drawable.display_original, R.drawable.display_original_click, false, 0, null, null));
		splitDataMap.put("wall_quad_source", new SplitData("wall", "quad_source", R.drawable.display_quad, R.drawable.display_quad_click, false, 0, null, null));
		List<MarkZoneCoefficient> ceilingPanoramaMarkZoneCoefficient = new ArrayList<MarkZoneCoefficient>();
		ceilingPanoramaMarkZoneCoefficient.add(new MarkZoneCoefficient(0, 0, 0, 0, 1, 2));
		splitDataMap.put("ceiling_panorama", new SplitData("ceiling", "panorama", R.drawable.display_panorama360, R.drawable.display_panorama360_click, true, 1, new int[] { 0 }, ceilingPanoramaMarkZoneCoefficient));
		splitDataMap.put("ceiling_original", new SplitData("ceiling", "original", R.drawable.display_original, R.drawable.display_original_click, false, 0, null, null));
		List<MarkZoneCoefficient> ceilingQuadMarkZoneCoefficient = new ArrayList<MarkZoneCoefficient>();
		ceilingQuadMarkZoneCoefficient.add(new MarkZoneCoefficient(0, -0.25, 0, -0.25, 0.5, 0.5));
		ceilingQuadMarkZoneCoefficient.add(new MarkZoneCoefficient(0, 0.25, 0, -0.25, 0.5, 0.5));
		ceilingQuadMarkZoneCoefficient.add(new MarkZoneCoefficient(0, -0.25, 0, 0.25, 0.5, 0.5));
		ceilingQuadMarkZoneCoefficient.add(new MarkZoneCoefficient(0, 0.25, 0, 0.25, 0.5, 0.5));
		splitDataMap.put("ceiling_quad", new SplitData("ceiling", "quad", R.drawable.display_quad, R.drawable.display_quad_click, true, 4, new int[] { 0, 1, 2, 3 }, ceilingQuadMarkZoneCoefficient));
		List<MarkZoneCoefficient> ceilingDoubleBroadMarkZoneCoefficient = new ArrayList<MarkZoneCoefficient>();
		ceilingDoubleBroadMarkZoneCoefficient.add(new MarkZoneCoefficient(0, 0, 0, -0.25, 1, 0.5));
		ceilingDoubleBroadMarkZoneCoefficient.add(new MarkZoneCoefficient(0, 0, 0, 0.25, 1, 0.5));
		splitDataMap.put("ceiling_double_broad", new SplitData("ceiling", "double_broad", R.drawable.display_double_broad, R.drawable.display_double_broad_click, true, 2, new int[] { 0, 1 }, ceilingDoubleBroadMarkZoneCoefficient));
		List<MarkZoneCoefficient> ceilingTripleMarkZoneCoefficient = new ArrayList<MarkZoneCoefficient>();
		// The top zone spans the full width and one third of the height. The two lower zones each
		// take half the width and two thirds of the height.
		ceilingTripleMarkZoneCoefficient.add(new MarkZoneCoefficient(0, 0, 0, -0.33, 1, 0.33));
		ceilingTripleMarkZoneCoefficient.add(new MarkZoneCoefficient(0, -0.25, 0, 0.17, 0.5, 0.67));
		ceilingTripleMarkZoneCoefficient.add(new MarkZoneCoefficient(0, 0.25, 0, 0.17, 0.5, 0.67));
		splitDataMap.put("ceiling_triple", new SplitData("ceiling", "triple", R.drawable.gridview3, R.drawable.gridview3_click, true, 3, new int[] { 0, 1, 2 }, ceilingTripleMarkZoneCoefficient));
	}

	public boolean getDisplayMode(MySocket socket) {

		// The reply is parsed as a JSON object. A null or empty reply, a missing "displaymode" key
		// or malformed JSON returns false before any field changes.
		String status = socket.sendMsg("status\r\n", 1);
		try {
			if (status != null && !status.equals("")) {
				JSONObject json = new JSONObject(status);
				if (!json.has("displaymode"))
					return false;
				displayMode = json.getString("displaymode");
				// Any mounttype containing "wall" counts as wall and any other value as ceiling. A
				// missing key defaults to wall.
				if (json.has("mounttype"))
					mountType = json.getString("mounttype").contains("wall") ? "wall" : "ceiling";
				else
					mountType = "wall";
				if (displayMode != null) {
					// Returns true even when the key is absent from the table, in which case
					// splitData becomes null.
					splitData = splitDataMap.get(mountType + "_" + displayMode);
					return true;
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends an HTTP GET for the display_mode change command under urlHead, with the given
	 * credentials offered for any host and port, then reads the resulting mode from the response
	 * body. Request errors are logged and a non-200 status leaves the body unread; both end in
	 * false.
	 */
	public boolean changeSplitMode(String urlHead, String user, String pwd) {

		if (splitModePattern == null)
			splitModePattern = Pattern.compile("MountType=(.*)&DisplayMode=(\\S+)&");
		String retSrc = null;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(user, pwd));
			httpClient.setCredentialsProvider(credentialsProvider);
			HttpGet httpget = new HttpGet(urlHead + "/cgi-bin/viewer/fe.cgi?action=display_mode&cmd=change");
			HttpResponse response = httpClient.execute(httpget);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				retSrc = EntityUtils.toString(response.getEntity());
		}
		catch (IllegalArgumentException e) {
			Log.e("ChangeSplitMode IllegalArgumentException", "" + e.getMessage());
			e.printStackTrace();
		}
		catch (ClientProtocolException e) {
			Log.e("ChangeSplitMode ClientProtocolException", "" + e.getMessage());
			e.printStackTrace();
		}
		catch (IOException e) {
			Log.e("ChangeSplitMode IOException", "" + e.getMessage());
			e.printStackTrace();
		}
		if (retSrc != null) {
			Matcher m = splitModePattern.matcher(retSrc);
			if (m.find()) {
				mountType = m.group(1).contains("wall") ? "wall" : "ceiling";
				displayMode = m.group(2);
				splitData = splitDataMap.get(mountType + "_" + displayMode);
				return true;
			}
		}
		return false;
	}

	public boolean getSupportPtz() {

		if (splitData == null)
			return false;
		return splitData.supportPtz;
	}

	/**
	 * Requires a non-null splitData that has PTZ channels, and a ptzStatus from 1 up to the
	 * channel count. For example, ptzStatus 1 in "wall_triple" returns "1".
	 */
	public String getChannel() {

		return String.valueOf(splitData.ptzChannel[ptzStatus - 1]);
	}

	/**
	 * One display mode's table entry: button images for the normal and clicked states, PTZ support
	 * and view count, the channel for each PTZ view, and the zone geometry for each view.
	 */
	class SplitData {

		String mountType;
		String displayMode;
		int buttonUpImage;
		int buttonDownImage;
		boolean supportPtz;
		int ptzMaxNum;
		int[] ptzChannel;
		List<MarkZoneCoefficient> markZoneCoefficient;

		public SplitData(String mountType_, String displayMode_, int buttonUpImage_, int buttonDownImage_, boolean supportPtz_, int ptzMaxNum_, int[] ptzChannel_, List<MarkZoneCoefficient> markZoneCoefficient_) {
			mountType = mountType_;
			displayMode = displayMode_;
			buttonUpImage = buttonUpImage_;
			buttonDownImage = buttonDownImage_;
			supportPtz = supportPtz_;
			ptzMaxNum = ptzMaxNum_;
			ptzChannel = ptzChannel_;
			markZoneCoefficient = markZoneCoefficient_;
		}
	}

	/**
	 * Zone geometry as fractions of the view's width and height. x and y are fixed pixel bases,
	 * zero in every table entry, to which the scaled offsets are added.
	 */
	class MarkZoneCoefficient {

		int x;
		double xOffsetCoefficient;
		int y;
		double yOffsetCoefficient;
		double widthCoefficient;
		double heightCoefficient;

		public MarkZoneCoefficient(int x_, double xOffsetCoefficient_, int y_, double yOffsetCoefficient_, double widthCoefficient_, double heightCoefficient_) {
			x = x_;
			xOffsetCoefficient = xOffsetCoefficient_;
			y = y_;
			yOffsetCoefficient = yOffsetCoefficient_;
			widthCoefficient = widthCoefficient_;
			heightCoefficient = heightCoefficient_;
		}
	}

	/**
	 * Picks the zone for view ptzStatus, scales it by width and height and truncates to int. For
	 * "ceiling_quad" with ptzStatus 1 and a 1000×800 view, this gives x -250, y -200, width 500
	 * and height 400.
	 */
	public void setMarkZoneParam(int width, int height, WindowManager.LayoutParams params) {
		if (ptzStatus > 0) {
			MarkZoneCoefficient markZoneCoefficient = splitData.markZoneCoefficient.get(ptzStatus - 1);
			params.x = (int) (markZoneCoefficient.x + width * markZoneCoefficient.xOffsetCoefficient);
			params.y = (int) (markZoneCoefficient.y + height * markZoneCoefficient.yOffsetCoefficient);
			params.width = (int) (width * markZoneCoefficient.widthCoefficient);
			params.height = (int) (height * markZoneCoefficient.heightCoefficient);
		}
	}
}
