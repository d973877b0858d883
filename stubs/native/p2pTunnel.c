/*
 * Stand-in for the native p2p tunnel library (outside code that can't be had here).
 * The app only loads it with System.loadLibrary("p2pTunnel-jni") and calls none of its
 * functions, so it is empty. Build: gcc -shared -fPIC -o libp2pTunnel-jni.so p2pTunnel.c
 */
int p2p_tunnel_stub_version(void)
{
	return 1;
}
