/*
 * Turns a pan-tilt-zoom action and a channel into one device command line. The line is a zoom of
 * plus or minus 100, a pan-tilt to the origin for home, or a relative move of plus or minus 100 on
 * each axis.
 */
package com.syvavio.sat.dm;

public class PtzCommands extends DeviceModuleCommand {
	public PtzCommands(Action action, String channel) {
		super(PtzCommands.class);
		
		this.action = action;
		this.channel = channel;
	}
	
	public enum Action {
		ZOOM_IN,
		ZOOM_OUT,
		GO_HOME,
		GO_UP,
		GO_DOWN,
		GO_LEFT,
		GO_RIGHT,
		GO_UPLEFT,
		GO_UPRIGHT,
		GO_DOWNLEFT,
		GO_DOWNRIGHT
	}
	
	private Action action;
	private String channel;
	
	@Override
	protected String getCommand() {
		String actionString = "";
		// The first rpt value is horizontal (positive right) and the second vertical (positive
		// up); a null action throws NullPointerException in the switch.
		switch (action) {
			case ZOOM_IN:
				actionString = "zoom,100";
				break;
			case ZOOM_OUT:
				actionString = "zoom,-100";
				break;
			case GO_HOME:
				actionString = "pt,0,0";
				break;
			case GO_UP:
				actionString = "rpt,0,100";
				break;
			case GO_DOWN:
				actionString = "rpt,0,-100";
				break;
			case GO_LEFT:
				actionString = "rpt,-100,0";
				break;
			case GO_RIGHT:
				actionString = "rpt,100,0";
				break;
			case GO_UPLEFT:
				actionString = "rpt,-100,100";
				break;
			case GO_UPRIGHT:
				actionString = "rpt,100,100";
				break;
			case GO_DOWNLEFT:
				actionString = "rpt,-100,-100";
				break;
			case GO_DOWNRIGHT:
				actionString = "rpt,100,-100";
				break;
		}
		// Example: GO_UPLEFT on channel 2 gives rpt,-100,100,2.
		return new StringBuilder(actionString).append(",").append(channel).toString();
	}

}
