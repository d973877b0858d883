/*
 * Defines argument holder types and the Cgi operations that take them. create picks a Cgi
 * implementation from the static cameraType, which setCameraType sets, so that call has to come
 * first for the fisheye choice to apply.
 */
package com.almevio.deviceList;

public class OptionSettingInterface {
	/**
	 * A single static value shared by every caller of create.
	 */
	public static CameraType cameraType;

	public static class SdCardArg {
		boolean showConnectFail = false;
		boolean hasSdCard = false;
		String capacityStatus;
		String capacitySum;
	}

	public static class TimeZoneArg {
		/**
		 * showConnectFail starts false in each holder.
		 */
		boolean showConnectFail = false;
		String dateTime;
		int gmt;
		int timeZoneIndex;
		boolean isNtp = false;
	}

	public static class EnableArg {
		boolean showConnectFail = false;
		boolean isEnable = false;
		public EnableArg(boolean isEnable){
			this.isEnable = isEnable;
		}
	}

	public enum CameraType{
		COMMON,
		FISHEYE
	}

	public interface Cgi {
		void getDeviceSdCardInfo(SdCardArg sdCardArg);
		void getFlipStatus(EnableArg enableArg);
		void setFlipStatus(EnableArg enableArg);
		void getOsd(EnableArg enableArg);
		void setOsd(EnableArg enableArg);
		void getWarningSetting(EnableArg enableArg);
		void setWarningSetting(EnableArg enableArg);
		void getMotionDetection(EnableArg enableArg);
		void setMotionDetection(EnableArg enableArg);
		void getScheduleRecording(EnableArg enableArg);
		void setScheduleRecording(EnableArg enableArg);
		void getDateTime(TimeZoneArg timeZoneArg);
		void setDateTime(TimeZoneArg timeZoneArg);
		void reboot(EnableArg enableArg);
	}
	
	public static Cgi create(String urlHead, DeviceStructure device){
		// A null or COMMON cameraType gives the non-fisheye implementation; only FISHEYE gives the
		// fisheye one.
		return cameraType==CameraType.FISHEYE ? new PixordFisheye(urlHead, device) : new SmaxOperation(urlHead, device);
	}

	public static void setCameraType(CameraType cameraType) {
		OptionSettingInterface.cameraType = cameraType;
	}
}
