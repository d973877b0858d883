/*
 * Reads and changes a camera's settings through its CGI pages over HTTP, using the device's
 * default credentials. Each getter fetches a parameter listing, finds a tag with a plain text
 * search or a regex, and writes the result into the argument object. Each setter fetches the same
 * listing, replaces the opposite value with the wanted one in the raw text, and posts the whole
 * edited text back to the matching update action. A null reply sets showConnectFail, and the
 * boolean setters invert isEnable after a failed post so the caller's flag goes back to its
 * earlier state. Time zones pass through a map, rebuilt on each call, between the camera's zone
 * strings and an index plus whole GMT hour.
 */
package com.almevio.deviceList;

import com.almevio.common.HttpQuery;
import com.almevio.common.StorageUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PixordFisheye implements OptionSettingInterface.Cgi {
	/**
	 * Prefixed directly to every path, and the paths start with "cgi-bin/", so it must end with a
	 * slash.
	 */
	String urlHead;
	/**
	 * Supplies defaultId and defaultPw for every request.
	 */
	DeviceStructure device;
	
	public PixordFisheye(String urlHead, DeviceStructure device) {
		this.urlHead = urlHead;
		this.device = device;
	}
	@Override
	public void getOsd(OptionSettingInterface.EnableArg arg) {
		// Only Stream2 is checked, and any "<Enable>on</Enable>" anywhere in that listing counts
		// as enabled.
		String url = urlHead + "cgi-bin/admin/param.cgi?action=list&Stream2";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
			return;
		}
		
		if (ret.contains("<Enable>on</Enable>")) {
			arg.isEnable = true;
		}
		else {
			arg.isEnable = false;
		}
	}
	
	@Override
	public void getMotionDetection(OptionSettingInterface.EnableArg arg) {
		String url = urlHead + "cgi-bin/admin/param.cgi?action=list&MotionDetection";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
			return;
		}
		
		if (ret.contains("<Enable>on</Enable>")) {
			arg.isEnable = true;
		}
		else {
			arg.isEnable = false;
		}
	}
	
	@Override
	public void getScheduleRecording(OptionSettingInterface.EnableArg arg) {
		
		String url = urlHead + "cgi-bin/admin/param.cgi?action=list&EvtdVideo";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
			return;
		}

		// DOTALL lets .* span lines, and the greedy .* makes group 1 the last Enable value that
		// still has a </SCH> after it.
		Pattern p = Pattern.compile("<SCH>.*<Enable>(\\S+)</Enable>.*</SCH>", Pattern.DOTALL);
		Matcher m = p.matcher(ret);
		if (m.find()) {
			if (m.group(1).equals("on")) {
				arg.isEnable = true;
			}
			else {
				arg.isEnable = false;
			}
		}
		else {
			// With no SCH block, the flag is inverted from whatever the caller held and a failure
			// is shown, even though the request succeeded.
			arg.isEnable = arg.isEnable ? false : true;
			arg.showConnectFail = true;
		}
	}
	
	@Override
	public void setOsd(OptionSettingInterface.EnableArg arg) {
		// settingStr is the wanted tag and negativeStr the opposite one, so replacing negativeStr
		// with settingStr changes every opposite value in a listing to the wanted one.
		String settingStr;
		if (arg.isEnable)
			settingStr = "<Enable>on</Enable>";
		else
			settingStr = "<Enable>off</Enable>";
		String negativeStr;
		if (arg.isEnable)
			negativeStr = "<Enable>off</Enable>";
		else
			negativeStr = "<Enable>on</Enable>";
		
		// Update streams 0 to 2
		for (int i=0 ;i<3 ;i++) {
			// Each stream is listed on its own. Only a listing that holds the opposite tag is
			// posted, so a stream already in the wanted state costs a single GET.
			String url = urlHead + "cgi-bin/admin/param.cgi?action=list&Stream" + i;
			String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
			if (ret == null) {
				arg.showConnectFail = true;
				// A failed read stops the loop, so later streams stay untouched and isEnable is
				// kept.
				break;
			}
			
			if (ret.contains(negativeStr)) {
				url = urlHead + "cgi-bin/admin/param.cgi?action=update&Stream" + i;
				ret = HttpQuery.httpPost(url, ret.replace(negativeStr, settingStr), device.defaultId, device.defaultPw);
				if (ret == null) {
					// Streams posted earlier in the loop stay changed, while isEnable is flipped
					// back.
					arg.isEnable = arg.isEnable ? false : true;
					arg.showConnectFail = true;
					break;
				}
			}
		}
	}
	
	@Override
	public void setMotionDetection(OptionSettingInterface.EnableArg arg) {
		String settingStr;
		if (arg.isEnable)
			settingStr = "<Enable>on</Enable>";
		else
			settingStr = "<Enable>off</Enable>";
		String negativeStr;
		if (arg.isEnable)
			negativeStr = "<Enable>off</Enable>";
		else
			negativeStr = "<Enable>on</Enable>";
		
		String url = urlHead + "cgi-bin/admin/param.cgi?action=list&MotionDetection";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
			return;
		}
		
		// Unlike setOsd, this posts even when the listing holds no opposite tag; the text then
		// goes back unchanged.
		url = urlHead + "cgi-bin/admin/param.cgi?action=update&MotionDetection";
		ret = HttpQuery.httpPost(url, ret.replace(negativeStr, settingStr), device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.isEnable = arg.isEnable ? false : true;
			arg.showConnectFail = true;
			return;
		}
	}
	
	@Override
	public void setScheduleRecording(OptionSettingInterface.EnableArg arg) {
		String settingStr;
		if (arg.isEnable)
			settingStr = "<Enable>on</Enable>";
		else
			settingStr = "<Enable>off</Enable>";
		String negativeStr;
		if (arg.isEnable)
			negativeStr = "<Enable>off</Enable>";
		else
			negativeStr = "<Enable>on</Enable>";
		
		String url = urlHead + "cgi-bin/admin/param.cgi?action=list&EvtdVideo";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
			return;
		}

		// Modify "<SCH>...<Enable>off</Enable>...</SCH>"
		Pattern p = Pattern.compile("<SCH>(.*)<Enable>(\\S+)</Enable>.*</SCH>", Pattern.DOTALL);
		Matcher m = p.matcher(ret);
		if (m.find()) {
			// Putting "<SCH>" and group 1 in front of both strings ties the replacement to the
			// stretch from <SCH> up to the matched Enable, so other Enable tags in EvtdVideo are
			// left as they are. For example, "<SCH><X>1</X><Enable>off</Enable>" becomes
			// "<SCH><X>1</X><Enable>on</Enable>". If the value already matches, replace changes
			// nothing and the listing is still posted.
			settingStr = "<SCH>" + m.group(1) + settingStr;
			negativeStr = "<SCH>" + m.group(1) + negativeStr;
			url = urlHead + "cgi-bin/admin/param.cgi?action=update&EvtdVideo";
			ret = HttpQuery.httpPost(url, ret.replace(negativeStr, settingStr), device.defaultId, device.defaultPw);
			if (ret == null) {
				arg.isEnable = arg.isEnable ? false : true;
				arg.showConnectFail = true;
				return;
			}
		}
		else {
			// With no SCH block, nothing is sent and the flag is flipped back.
			arg.isEnable = arg.isEnable ? false : true;
			arg.showConnectFail = true;
		}
	}
	
	@Override
	public void getDeviceSdCardInfo(OptionSettingInterface.SdCardArg arg) {
		String url = urlHead + "cgi-bin/admin/vrecord.cgi?command=sd_status";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
			return;
		}
		
		// The three sizes are read as kilobyte digits, turned into bytes by kb2byte and then
		// formatted.
		Pattern p = Pattern.compile("<total_size>(\\d+)</total_size>.*<used_size>(\\d+)</used_size>.*<free_size>(\\d+)</free_size>", Pattern.DOTALL);
		Matcher m = p.matcher(ret);
		// A total of zero means no card. In that case, or when nothing matches, the SD fields keep
		// what the caller set.
		if (m.find() && Integer.valueOf(m.group(1)) > 0) {
			arg.hasSdCard = true;
			arg.capacitySum = StorageUtil.humanReadableByteCount(StorageUtil.kb2byte(m.group(1)), false);
			// Shown as "used / free".
			arg.capacityStatus = StorageUtil.humanReadableByteCount(StorageUtil.kb2byte(m.group(2)), false)
								+ " / "
								+ StorageUtil.humanReadableByteCount(StorageUtil.kb2byte(m.group(3)), false);
		}
	}
	
	// set_time format: MMDDhhmmYYYY.ss
	@Override
	public void getDateTime(OptionSettingInterface.TimeZoneArg arg) {
		String url = urlHead + "cgi-bin/admin/system.lua";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
			return;
		}
		
		// Groups 3 to 8 split MMDDhhmmYYYY.ss into month, day, hour, minute, year and seconds.
		Pattern p = Pattern.compile("<timezone>(.*)</timezone>.*<time_mode>(.*)</time_mode>.*<set_time>(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{4})\\.(\\d{2})</set_time>", Pattern.DOTALL);
		Matcher m = p.matcher(ret);
		if (m.find()) {
			String timeZone = m.group(1);
			// A zone string not found in the map gives index 0.
			arg.timeZoneIndex = timeZone2index(timeZone);
			// isNtp is true only when time_mode is exactly "ntp".
			arg.isNtp = m.group(2).equals("ntp");
			// Reassembled as YYYY/MM/DD hh:mm:ss.
			arg.dateTime = m.group(7) + "/" + m.group(3) + "/" + m.group(4)
						+ " " + m.group(5) + ":" + m.group(6) + ":" + m.group(8);
		}
	}
	
	@Override
	public void setDateTime(OptionSettingInterface.TimeZoneArg arg) {
		// Get config
		String url = urlHead + "cgi-bin/admin/system.lua";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
			return;
		}
		
		Pattern p = Pattern.compile("<timezone>(.*)</timezone>.*<time_mode>(.*)</time_mode>", Pattern.DOTALL);
		Matcher m = p.matcher(ret);
		if (m.find()) {
			// Time Zone
			String timeZone = m.group(1);
			// When neither the index nor the gmt matches an entry, this is null, and
			// String.replace then throws NullPointerException.
			String newTimeZone = index2timeZone(arg.timeZoneIndex, arg.gmt);
			// replace swaps every occurrence of the old zone text anywhere in the config, not only
			// the one inside <timezone>.
			ret = ret.replace(timeZone, newTimeZone);
			
			// NTP
			if (arg.isNtp) {
				if (!m.group(2).equals("ntp")) {
					// Any mode other than "ntp" is replaced with "ntp". Like the zone, every
					// occurrence of that text is replaced.
					ret = ret.replace(m.group(2), "ntp");
				}
			}
			else {
				if (m.group(2).equals("ntp")) {
					// Turning NTP off writes "keep". A mode that is already not "ntp" is left as
					// it is.
					ret = ret.replace(m.group(2), "keep");
				}
			}
			
			// Set config
			url = urlHead + "cgi-bin/admin/system.lua";
			// The whole edited system.lua reply is posted back. A failure here only sets
			// showConnectFail. When the regex does not match, nothing is posted and no failure is
			// shown.
			ret = HttpQuery.httpPost(url, ret, device.defaultId, device.defaultPw);
			if (ret == null) {
				arg.showConnectFail = true;
				return;
			}
		}
	}
	
	/**
	 * Pairs a camera zone string's whole GMT hour with its list index.
	 */
	class CameraTimeZone {
		int gmt;
		int index;
		
		public CameraTimeZone(int gmt, int index) {
			this.gmt = gmt;
			this.index = index;
		}
	}
	
	/**
	 * Looks up the exact zone string in a freshly built map.
	 */
	private int timeZone2index(String timeZone) {
		Map<String, CameraTimeZone> convertMap = prepareConvertMap();
		
		if (convertMap.containsKey(timeZone))
			return convertMap.get(timeZone).index;
		
		return 0;
	}
	
	/**
	 * Returns the first zone whose index matches, in HashMap iteration order. Failing that, it
	 * returns the last zone seen with the same gmt, or null when neither matches. Several zones
	 * share an index (16 is used by both "NST3" and "ART3ARST…"), so iteration order decides which
	 * string comes back. For example, index 8 has no entry, so gmt -6 falls back to
	 * "CST6CDT,M3.2.0,M11.1.0".
	 */
	private String index2timeZone(int index, int gmt) {
		String timeZone;
		String backupTimeZone=null;
		Map<String, CameraTimeZone> convertMap = prepareConvertMap();
		
		Iterator<Map.Entry<String, CameraTimeZone>> iter = convertMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, CameraTimeZone> entry = iter.next();
			timeZone = entry.getKey();
			CameraTimeZone cameraTimeZone = entry.getValue();
			
			if (cameraTimeZone.index == index)
				return timeZone;
			
			if (cameraTimeZone.gmt == gmt)
				backupTimeZone = timeZone;
		}
		
		return backupTimeZone;
	}
	
	/**
	 * Indexes are not contiguous and some repeat. The hour in each key has the opposite sign to
	 * its gmt, and a key with a fractional offset such as "IST-5:30" keeps only the whole hour 5.
	 */
	private Map<String, CameraTimeZone> prepareConvertMap() {
		Map<String, CameraTimeZone> convertMap = new HashMap<String, CameraTimeZone>();
		convertMap.put("MHT-12"						, new CameraTimeZone(-12, 0));
		convertMap.put("SST11"						, new CameraTimeZone(-11, 1));
		convertMap.put("HST10"						, new CameraTimeZone(-10, 2));
		convertMap.put("AKST9AKDT,M3.2.0,M11.1.0"	, new CameraTimeZone(-9, 3));
		convertMap.put("PST8PDT,M3.2.0,M11.1.0"		, new CameraTimeZone(-8, 4));
		convertMap.put("MST7MDT,M3.2.0,M11.1.0"		, new CameraTimeZone(-7, 6));
		convertMap.put("MST7"						, new CameraTimeZone(-7, 5));
		convertMap.put("CST6CDT,M3.2.0,M11.1.0"		, new CameraTimeZone(-6, 7));
		convertMap.put("EST5EDT,M3.2.0,M11.1.0"		, new CameraTimeZone(-5, 11));
		convertMap.put("COT5"						, new CameraTimeZone(-5, 10));
		convertMap.put("AST4ADT"					, new CameraTimeZone(-4, 13));
		convertMap.put("NST3"						, new CameraTimeZone(-3, 16));
		convertMap.put("ART3ARST,M10.1.0/0,M3.3.0/0", new CameraTimeZone(-3, 16));
		convertMap.put("GST2"						, new CameraTimeZone(-2, 18));
		convertMap.put("AZOT1AZOST,M3.5.0/0,M10.5.0/1"	, new CameraTimeZone(-1, 19));
		convertMap.put("WET0"						, new CameraTimeZone(0, 20));
		convertMap.put("CET-1CEST,M3.5.0,M10.5.0/3"	, new CameraTimeZone(1, 22));
		convertMap.put("EEEET-2EEST,M3.5.0/3,M10.5.0/4", new CameraTimeZone(2, 26));
		convertMap.put("EET-2EEST,M3.5.0/0,M10.5.0/3"	, new CameraTimeZone(2, 29));
		convertMap.put("IST-2"						, new CameraTimeZone(2, 31));
		convertMap.put("AST-3"						, new CameraTimeZone(3, 32));
		convertMap.put("AST-3ADT,J91/3,J274/4"		, new CameraTimeZone(3, 32));
		convertMap.put("IRST-3:30"					, new CameraTimeZone(3, 32));
		convertMap.put("GST-4"						, new CameraTimeZone(4, 35));
		convertMap.put("AFT-4:30"					, new CameraTimeZone(4, 35));
		convertMap.put("PKT-5"						, new CameraTimeZone(5, 38));
		convertMap.put("IST-5:30"					, new CameraTimeZone(5, 39));
		convertMap.put("NPT-5:45"					, new CameraTimeZone(5, 39));
		convertMap.put("NOVT-6NOVST,M3.5.0,M10.5.0/3"	, new CameraTimeZone(6, 40));
		convertMap.put("MMT-6:30"					, new CameraTimeZone(6, 40));
		convertMap.put("ICT-7"						, new CameraTimeZone(7, 41));
		convertMap.put("CST-8"						, new CameraTimeZone(8, 42));
		convertMap.put("JST-9"						, new CameraTimeZone(9, 46));
		convertMap.put("CST-9:30"					, new CameraTimeZone(9, 46));
		convertMap.put("EST-10"						, new CameraTimeZone(10, 49));
		convertMap.put("MAGT-11MAGST,M3.5.0,M10.5.0/3"	, new CameraTimeZone(11, 54));
		convertMap.put("FJT-12"						, new CameraTimeZone(12, 55));
		convertMap.put("TOT-13"						, new CameraTimeZone(13, 56));
		
		return convertMap;
	}
	
	@Override
	public void getFlipStatus(OptionSettingInterface.EnableArg arg) {
		String url = urlHead + "cgi-bin/admin/param.cgi?action=list&Video";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
			return;
		}
		
		Pattern p = Pattern.compile("<MirrorFlip>([0123])</MirrorFlip>");
		Matcher m = p.matcher(ret);
		if (m.find()) {
			// The values 2 and 3 count as enabled, and 0 and 1 as disabled. If nothing matches,
			// isEnable is left as it was.
			arg.isEnable = Integer.valueOf(m.group(1)) > 1 ? true : false;
		}
	}
	
	@Override
	public void setFlipStatus(OptionSettingInterface.EnableArg arg) {
		String settingStr;
		if (arg.isEnable)
			settingStr = "<MirrorFlip>2</MirrorFlip>";
		else
			settingStr = "<MirrorFlip>0</MirrorFlip>";
		String negativeStr;
		if (arg.isEnable)
			negativeStr = "<MirrorFlip>";
		else
			negativeStr = "<MirrorFlip>";
		
		String url = urlHead + "cgi-bin/admin/param.cgi?action=list&Video";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
			return;
		}
		
		Pattern p = Pattern.compile("<MirrorFlip>([0123])</MirrorFlip>");
		Matcher m = p.matcher(ret);
		if (m.find()) {
			negativeStr += m.group(1) + "</MirrorFlip>";
			url = urlHead + "cgi-bin/admin/param.cgi?action=update&Video";
			ret = HttpQuery.httpPost(url, ret.replace(negativeStr, settingStr), device.defaultId, device.defaultPw);
			if (ret == null) {
				arg.isEnable = arg.isEnable ? false : true;
				arg.showConnectFail = true;
			}
		}
		else {
			arg.isEnable = arg.isEnable ? false : true;
			arg.showConnectFail = true;
		}
	}
	
	@Override
	public void reboot(OptionSettingInterface.EnableArg arg) {
		// The reply body is ignored, and only a null reply is reported.
		String url = urlHead + "cgi-bin/admin/reboot.lua";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
		}
	}
	
	@Override
	public void getWarningSetting(OptionSettingInterface.EnableArg arg) {
		String url = urlHead + "cgi-bin/admin/param.cgi?action=list&EvtdVideo";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
			return;
		}

		// Same greedy DOTALL match as the SCH case, applied to the MOTION block.
		Pattern p = Pattern.compile("<MOTION>.*<Enable>(\\S+)</Enable>.*</MOTION>", Pattern.DOTALL);
		Matcher m = p.matcher(ret);
		if (m.find()) {
			if (m.group(1).equals("on")) {
				arg.isEnable = true;
			}
			else {
				arg.isEnable = false;
			}
		}
		else {
			arg.isEnable = arg.isEnable ? false : true;
			arg.showConnectFail = true;
		}
	}
	
	@Override
	public void setWarningSetting(OptionSettingInterface.EnableArg arg) {
		String settingStr;
		if (arg.isEnable)
			settingStr = "<Enable>on</Enable>";
		else
			settingStr = "<Enable>off</Enable>";
		String negativeStr;
		if (arg.isEnable)
			negativeStr = "<Enable>off</Enable>";
		else
			negativeStr = "<Enable>on</Enable>";
		
		String url = urlHead + "cgi-bin/admin/param.cgi?action=list&EvtdVideo";
		String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
		if (ret == null) {
			arg.showConnectFail = true;
			return;
		}

		// Modify "<MOTION>...<Enable>off</Enable>...</MOTION>"
		Pattern p = Pattern.compile("<MOTION>(.*)<Enable>(\\S+)</Enable>.*</MOTION>", Pattern.DOTALL);
		Matcher m = p.matcher(ret);
		if (m.find()) {
			settingStr = "<MOTION>" + m.group(1) + settingStr;
			// Prefixing both strings with "<MOTION>" and group 1 limits the replacement to the
			// Enable tag matched inside the MOTION block.
			negativeStr = "<MOTION>" + m.group(1) + negativeStr;
			url = urlHead + "cgi-bin/admin/param.cgi?action=update&EvtdVideo";
			ret = HttpQuery.httpPost(url, ret.replace(negativeStr, settingStr), device.defaultId, device.defaultPw);
			if (ret == null) {
				arg.isEnable = arg.isEnable ? false : true;
				arg.showConnectFail = true;
				return;
			}
			else {
				// Only this setter sets the shared static flag, and only after a successful post.
				OptionSetting.needQueryInfo = true;
			}
		}
		else {
			arg.isEnable = arg.isEnable ? false : true;
			arg.showConnectFail = true;
		}
	}
	
}
