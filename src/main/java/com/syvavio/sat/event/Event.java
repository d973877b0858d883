/*
 * Models one recorded event from a camera device. setData reads the event's JSON and decides
 * whether it is streamed, downloaded or both, along with its status. getMrl picks a playable
 * address, and download fetches the file on a new background thread. The file comes from the
 * device's web service, a server that knows the event id, or Google Drive, and is saved into a
 * per-device dated folder. Callers normally construct the event, call setData, then download; the
 * worker thread and the caller share progress, localPath, eventStatus and the cancel flag, and
 * status changes are reported through a weakly held callback.
 */
package com.syvavio.sat.event;

import com.syvavio.google.GoogleDriveClient;
import com.syvavio.net.WebRequest;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.SatWebClient;
import com.syvavio.thirdparty.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Event {
    
    private static final Logger logger = LoggerFactory.getLogger(Event.class);
    
    /**
     * EVENT_EXIST marks an event known to have a remote source but no local file;
     * DOWNLOAD_COMPLETE is also used for pure streams that need no download.
     */
    public enum EventStatus {
        NONE,
        WAITING_FOR_DOWNLOAD,
        DOWNLOADING,
        DOWNLOAD_COMPLETE,
        EVENT_EXIST,
    }
    
    public enum EventType {
        DOWNLOAD,
        STREAMING,
        BOTH,
    }

    /**
     * Both methods are called on the download worker thread, except the first WAITING_FOR_DOWNLOAD
     * update, which runs on the thread that calls download.
     */
    public interface Callback {
        public void downloadStatusUpdate(EventStatus oldStatus, EventStatus newStatus);
        public void downloading(int progress);
    }
    
    private EventType eventType;
    private EventStatus eventStatus;
    /**
     * Volatile so a cancel set from another thread is seen by the worker's read loop, which clears
     * it again once it has acted on it.
     */
    private volatile boolean isDownloadCancel;
    
    private String uid;
    private String time;
    private String url;
    private String localPath;
    private String googleDriveUrl;
    private String fileExtension;
    
    /**
     * Read only when the JSON also has a url; when set, download goes to DownloadFromIsatServer
     * and a streaming event becomes BOTH.
     */
    private String iSatEventId;
    
    private String outputFolderPath;
    
    /**
     * 0 to 360 during HTTP downloads, -1 while a Google Drive download runs with no measurable
     * progress, and back to 0 when a download ends.
     */
    private int progress;
    
    /**
     * Held weakly so the event does not keep its listener alive; getCallback returns null once the
     * listener has been collected.
     */
    private WeakReference<Callback> callbackReference;
    
    
    /**
     * time must have at least ten characters, or substring throws StringIndexOutOfBoundsException;
     * for time "1234567890" the folder is eventDir/<mac or uid>/1234/56/78/90/.
     */
    public Event(String uid, String time) {
        this.iSatEventId = null;
        this.isDownloadCancel = false;
        this.uid = uid;
        this.time = time;
        this.fileExtension = ".avi";
        this.eventStatus = EventStatus.NONE;
        this.progress = 0;
        
        SatManager manager = SatManager.getInstance();
        SatDevice device = manager.getSatDevice(uid);
        // Uses the device's MAC address when the device is known; otherwise it falls back to the
        // uid, so the same event can map to different folders depending on whether the device is
        // registered.
        String folderName = (device != null) ? device.macAddress : uid;
        File eventDir = EventManager.getInstance().getEventDir();
        this.outputFolderPath = eventDir.getPath() + "/" + folderName + "/" + 
                                time.substring(0,4) + "/" + 
                                time.substring(4,6) + "/" + 
                                time.substring(6,8) + "/" + 
                                time.substring(8,10) + "/";
    }
    
    public EventType getEventType() {
        return this.eventType;
    }
    
    public EventStatus getEventStatus() {
        return this.eventStatus;
    }
    
    public String getUid() {
        return this.uid;
    }
    
    public String getTime() {
        return this.time;
    }
    
    /**
     * Fields absent from the JSON keep their previous values, so repeated calls merge data instead
     * of replacing it.
     */
    public void setData(JSONObject eventJSON) 
    throws JSONException, ParseException {
        if ( eventJSON.has("url") ) {
            this.url = eventJSON.getString("url");
            if ( eventJSON.has("id") ) {
                this.iSatEventId = eventJSON.getString("id");
            }
        }
        
        if ( eventJSON.has("googleDriveUrl") ) {
            this.googleDriveUrl = eventJSON.getString("googleDriveUrl");
        }
        
        // For "clip.mp4" the extension becomes ".mp4"; a name with no dot keeps the current
        // extension, initially ".avi".
        if ( eventJSON.has("filename") ) {
            String filename = eventJSON.getString("filename");
            int dotIndex = filename.lastIndexOf('.');
            if (dotIndex != -1) {
                this.fileExtension = filename.substring(dotIndex);
            }
        }
        
        // Leaves the status alone during an active download so the worker's state is not
        // overwritten; otherwise a recorded local file means DOWNLOAD_COMPLETE. No callback is
        // fired here.
        if (eventStatus != EventStatus.DOWNLOADING) {
            if (this.localPath == null) {
                this.eventStatus = EventStatus.EVENT_EXIST;
            }
            else {
                this.eventStatus = EventStatus.DOWNLOAD_COMPLETE;
            }
        }
        
        boolean isStreaming = false;
        boolean isPublic = false;
        
        // A "RVEV" purpose alone marks the event as streaming but leaves isPublic false, so the
        // local address is used.
        if ( eventJSON.has("purpose") && 
                eventJSON.getString("purpose").equals("RVEV") ) {
            isStreaming = true;
        }
        // With a stream server, "path" replaces any url read above, and the public or local
        // address is chosen by the manager's setting.
        if ( eventJSON.has("stream_server_uid") ) {
            if ( eventJSON.has("path") ) {
                this.url = eventJSON.getString("path");
            }
            isStreaming = true;
            
            SatManager manager = SatManager.getInstance();
            isPublic = manager.isUsePublicStreaming();
        }
        
        // The service address is prefixed to the path; for prefix P, host H, port 554 and url
        // "/ev/1" the result is P + "H:554/ev/1".
        if (isStreaming) {
            SatManager manager = SatManager.getInstance();
            SatDevice device = manager.getSatDevice(this.uid);
            SatService streamService = (device != null) ? device.getStreamService() : null;
            
            if (streamService == null) {
                // An unknown device, or one without a stream service, leaves the url as given.
            } else if (isPublic) {
                this.url = streamService.urlPrefix + 
                        streamService.ip + ":" + 
                        streamService.port + 
                        this.url;
            } else {
                this.url = streamService.urlPrefix + 
                        streamService.localIp + ":" + 
                        streamService.localPort + 
                        this.url;
            }
            
            // A stream with a server event id can also be downloaded. A pure stream is marked
            // DOWNLOAD_COMPLETE with no local file, so getMrl returns the stream url.
            if (this.iSatEventId != null) {
                this.eventType = EventType.BOTH;
            } else {
                this.eventType = EventType.STREAMING;
                this.eventStatus = EventStatus.DOWNLOAD_COMPLETE;
            }
        }
        else {
            this.eventType = EventType.DOWNLOAD;
        }
    }
    
    /**
     * Ignored while a download is running; it does not notify the callback.
     */
    public void setLocalPath(String localPath) {
        if (this.eventStatus != EventStatus.DOWNLOADING) {
            this.localPath = localPath;
            this.eventStatus = EventStatus.DOWNLOAD_COMPLETE;
        }
    }
    
    public int getProgress() {
        return this.progress;
    }
    
    /**
     * A completed local file takes priority over the stream url. A DOWNLOAD event with no local
     * file yields null.
     */
    public String getMrl() {
        String mrl = null;
        
        if (this.eventType == EventType.BOTH ||
                this.eventType == EventType.STREAMING) {
            mrl = this.url;
        }
        if (this.eventStatus == EventStatus.DOWNLOAD_COMPLETE && this.localPath != null) {
            mrl = "file://" + localPath;
        }
        
        return mrl;
    }
    
    public String getGoogleDriveUrl() {
        return this.googleDriveUrl;
    }
    
    public void setCallback(Callback callback) {
        this.callbackReference = new WeakReference<Callback>(callback);
    }
    
    public Callback getCallback() {
        Callback callback = null;
        
        if (this.callbackReference != null) {
            callback = this.callbackReference.get();
        }
        
        return callback;
    }
    
    /**
     * Returns false without touching state when there is no local file or the delete fails. On
     * success the status falls back to EVENT_EXIST if a url or Drive link remains, else NONE, with
     * no callback.
     */
    public boolean delete() {
        boolean result = false;
        if (this.localPath == null) {
            return false;
        }
        
        File file = new File(this.localPath);
        result = file.delete();
        
        if (result) {
            this.localPath = null;
            this.eventStatus = (url == null && googleDriveUrl == null) ? EventStatus.NONE : EventStatus.EVENT_EXIST;
        }
        
        return result;
    }
    
    /**
     * The source is chosen in order: url with a server id, url alone from the device, then the
     * Google Drive link. Each call starts a new thread, and this method returns at once.
     */
    public void download() {
        this.updateEventStatus(EventStatus.WAITING_FOR_DOWNLOAD);
        
        if (this.url != null) {
            if (this.iSatEventId != null) {
                new Thread(new DownloadFromIsatServer()).start();
            } else {
                new Thread(new DownloadFromDevice()).start();
            }
        } 
        else if (this.googleDriveUrl != null) {
            new Thread(new DownloadFromGoogle()).start();
        } 
        else {
            logger.warn("No available download url");
        }
    }
    
    /**
     * Only raises the flag; the HTTP read loops check it after each chunk, and DownloadFromGoogle
     * does not read it.
     */
    public void downloadCancel() {
        if (!this.isDownloadCancel) {
            this.isDownloadCancel = true;
        }
    }
    
    private void resetDownloadingProgress() {
        this.progress = 0;
    }
    
    /**
     * Repeated calls with the same status do nothing. The callback runs before the field changes,
     * so getEventStatus inside it still returns the old status.
     */
    private void updateEventStatus(EventStatus status) {
        if (this.eventStatus != status) {
            Callback callback = this.getCallback();
            if (callback != null) {
                callback.downloadStatusUpdate(this.eventStatus, status);
            }
            
            this.eventStatus = status;
        }
    }
    
    /**
     * mkdirs creates every missing parent folder; its result is not checked, so a failure surfaces
     * later when the file is opened.
     */
    private void createOutputFolder() {
        File folder = new File(this.outputFolderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * matters: with base "/a/b", "/a/bc/x" is rejected while "/a/b/x" is accepted. An IOException
     * counts as outside.
     */
    private boolean isInsideOutputFolder(String path) {
        try {
            String base = new File(this.outputFolderPath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * A failed delete is only logged, so callers continue either way.
     */
    private void deleteTempFile(String path) {
        File file = new File(path);
        boolean result = file.delete();
        
        if (!result) {
            logger.warn("Temp file delete fail");
        }
    }
    
    /**
     * Fetches the event over HTTP from the device's "WBSS" service. The address depends on the
     * manager's public-streaming setting, and url is the path on the device.
     */
    private class DownloadFromDevice implements Runnable {
        @Override
        public void run() {
            SatManager satManager = SatManager.getInstance();
            
            SatDevice device = satManager.getSatDevice(uid);
            String ip = "";
            int port = 0;

            // If the device or service is missing, the host stays "" and the port 0, and the
            // request fails in the catch below.
            if (device != null) {
                SatService service = device.getSatService("WBSS");
                if (service != null) {
                    if (satManager.isUsePublicStreaming()) {
                        ip = service.ip;
                        port = service.port;
                    } else {
                        ip = service.localIp;
                        port = service.localPort;
                    }
                }
            }

            String downloadUrl = "http://" + ip
                    + ":" + port
                    + url;
            logger.debug("[EventDownloadAsyncTask] downloadUrlString: {}", downloadUrl);

            createOutputFolder();
            // fileExtension comes from the server's filename, so the path is checked to stay
            // inside the event folder before anything is written.
            String outputFilePath = outputFolderPath + time + fileExtension;
            if (!isInsideOutputFolder(outputFilePath)) {
                logger.warn("Invalid event file path");
                updateEventStatus( EventStatus.EVENT_EXIST );
                return;
            }

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();

                // basic authentication with the device's default credentials
                String authText = device.defaultId + ":" + device.defaultPw;
                // NO_WRAP keeps the encoded credentials on one line, as a header value requires.
                String base64Auth = new String(Base64.encode(
                        authText.getBytes(), Base64.NO_WRAP));
                connection.setRequestProperty("Authorization",
                        "Basic " + base64Auth);
                connection.connect();

                // expect HTTP 200
                if (connection.getResponseCode()
                        != HttpURLConnection.HTTP_OK) {
                    logger.warn("[EventDownloadAsyncTask] Server returned HTTP "
                            + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // Buffering lets each read fill the 4096-byte chunk from fewer socket reads.
                input = new BufferedInputStream(input);
                output = new FileOutputStream(outputFilePath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // The read happens before the cancel check, so a chunk read just after a cancel is
                // dropped rather than written.
                while ((count = input.read(data)) != -1 && !isDownloadCancel) {
                    // Runs on every chunk, but only the first changes the status and notifies the
                    // callback.
                    updateEventStatus( EventStatus.DOWNLOADING );

                    total += count;
                    // progress is scaled to 0..360
                    progress = (int) (total * 360 / fileLength);
                    // publishing the progress....
                    if (fileLength > 0) {
                        // Progress is published only when the server reported a length.
                        Callback callback = getCallback();
                        if (callback != null) {
                            callback.downloading(progress);
                        }
                    }

                    output.write(data, 0, count);
                }
                
                // On cancel the partial file stays at outputFilePath but localPath is not set.
                // Clearing the flag lets a later download run.
                if (isDownloadCancel) {
                    updateEventStatus( EventStatus.EVENT_EXIST );
                    isDownloadCancel = false;
                    logger.debug("[EventDownloadAsyncTask] onCancelled");
                } else {
                    // localPath is set before the status update, so a callback that calls getMrl
                    // already sees the file.
                    localPath = outputFilePath;
                    updateEventStatus( EventStatus.DOWNLOAD_COMPLETE );
                    logger.debug("[DownloadAsyncTask] save downloaded file to {}", localPath);
                }
                resetDownloadingProgress();
            } 
            catch (Exception e) {
                // Any failure removes the partial file and returns the event to EVENT_EXIST.
                logger.warn("Fail to download event with error {}", e.getMessage());

                deleteTempFile(outputFilePath);
                updateEventStatus( EventStatus.EVENT_EXIST );
            } finally {
                // Close errors are ignored because the outcome has already been decided above.
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
        }
    }
    
    /**
     * Downloads the event through GoogleDriveClient into a file named after googleDriveUrl. If no
     * client is available, nothing else happens and the status stays WAITING_FOR_DOWNLOAD.
     */
    private class DownloadFromGoogle implements Runnable {
        @Override
        public void run() {
            GoogleDriveClient googleDriveClient = GoogleDriveClient.getInstance();
            if (googleDriveClient != null) {
                // -1 signals progress that cannot be measured; it is sent once before the blocking
                // download.
                progress = -1;
                updateEventStatus( EventStatus.DOWNLOADING );

                Callback callback = getCallback();
                if (callback != null) {
                    callback.downloading(progress);
                }
                
                createOutputFolder();
                // googleDriveUrl comes from the event JSON and becomes the file name, so the
                // containment check below keeps it inside the event folder.
                String outputFilePath = outputFolderPath + googleDriveUrl;
                if (!isInsideOutputFolder(outputFilePath)) {
                    logger.warn("Invalid event file path");
                    updateEventStatus( EventStatus.EVENT_EXIST );
                    resetDownloadingProgress();
                    return;
                }

                // Blocks until the client finishes and reports success as a boolean; no cancel or
                // progress happens during the call.
                boolean result = googleDriveClient.downloadFile(uid, googleDriveUrl, 
                                                                  outputFilePath);
                if (result) {
                    localPath = outputFilePath;
                    updateEventStatus( EventStatus.DOWNLOAD_COMPLETE );
                } 
                else {
                    deleteTempFile(outputFilePath);
                    updateEventStatus( EventStatus.EVENT_EXIST );
                }
                resetDownloadingProgress();
            }
        }
    }
    
    /**
     * Fetches the event from the server by its event id with a POST request, then streams the body
     * to disk the same way DownloadFromDevice does.
     */
    private class DownloadFromIsatServer implements Runnable {
        @Override
        public void run() {
            createOutputFolder();
            String outputFilePath = outputFolderPath + time + fileExtension;
            if (!isInsideOutputFolder(outputFilePath)) {
                logger.warn("Invalid event file path");
                updateEventStatus( EventStatus.EVENT_EXIST );
                return;
            }

            SatWebClient client = SatWebClient.getInstance();
            // The server supplies both the endpoint and a query template for event downloads.
            SatWebClient.QueryInfo info = client.getSatUrlFor(SatWebClient.ISAT_URL_PATH_DOWNLOAD_EVENT);
            // The template's format specifier is filled with the event id.
            String query = String.format(info.queryString, iSatEventId);

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            
            try {
                // WebRequest builds the connection for a POST to the endpoint with the query, and
                // the response code is read from that connection next.
                connection = WebRequest.create()
                        .setHttpMethod(WebRequest.HttpMethod.POST)
                        .buildHttpUrlConnection(info.url, query);

                // expect HTTP 200
                if (connection.getResponseCode()
                        != HttpURLConnection.HTTP_OK) {
                    logger.warn("[EventDownloadAsyncTask] Server returned HTTP "
                            + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                input = new BufferedInputStream(input);
                output = new FileOutputStream(outputFilePath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // As in DownloadFromDevice, the cancel check follows each read, and the first
                // chunk switches the status to DOWNLOADING.
                while ((count = input.read(data)) != -1 && !isDownloadCancel) {
                    updateEventStatus( EventStatus.DOWNLOADING );

                    total += count;
                    // progress is scaled to 0..360
                    progress = (int) (total * 360 / fileLength);
                    // publishing the progress....
                    if (fileLength > 0) {
                        Callback callback = getCallback();
                        if (callback != null) {
                            callback.downloading(progress);
                        }
                    }

                    output.write(data, 0, count);
                }
                
                // A cancelled transfer keeps its partial file but leaves localPath unset and
                // clears the flag for the next download.
                if (isDownloadCancel) {
                    updateEventStatus( EventStatus.EVENT_EXIST );
                    isDownloadCancel = false;
                    logger.debug("[EventDownloadAsyncTask] onCancelled");
                } else {
                    localPath = outputFilePath;
                    updateEventStatus( EventStatus.DOWNLOAD_COMPLETE );
                    logger.debug("[DownloadAsyncTask] save downloaded file to {}", localPath);
                }
                resetDownloadingProgress();
            } 
            catch (Exception e) {
                // Failure deletes the partial file and returns the status to EVENT_EXIST.
                logger.warn("Fail to download event with error {}", e.getMessage());

                deleteTempFile(outputFilePath);
                updateEventStatus( EventStatus.EVENT_EXIST );
            } 
            finally {
                // Streams are flushed and closed whatever the outcome, ignoring close errors, and
                // the connection is released.
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
