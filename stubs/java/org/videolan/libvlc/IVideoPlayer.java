// Stand-in for libVLC (outside code that can't be had here): the view that shows the video is
// told the size of the decoded picture and its sample aspect ratio.
package org.videolan.libvlc;

public interface IVideoPlayer {
	void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
