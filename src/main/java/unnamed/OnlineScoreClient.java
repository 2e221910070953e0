/*
 * Hands form-encoded POST requests to one background PostWorker thread and exposes the result
 * through static fields. start sets fixed identity parameters and launches the worker.
 * submitRequest merges query parameters and marks a request pending. The worker fills
 * responseBuffer and moves the state on, and reset returns it to idle. All requests share one
 * parameter list, so a parameter set earlier is sent again until it is replaced.
 */
package unnamed;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class OnlineScoreClient {

    private static String endpointUrl = "https://scores.example/api.php";
    /**
     * As an int this is -1, so submitRequest refuses every call until start assigns a positive id.
     */
    private static int gameId = 0xFFFFFFFF;
    private static int channelId = 0xFFFFFFFF;
    // 1 = request pending, 2 = idle or failed, 3 = response ready
    public static int requestState = 2;
    private static String password = "";
    protected static BufferedReader responseReader = null;
    public static StringBuffer responseBuffer = new StringBuffer();
    private static Thread workerThread = null;
    /**
     * Controls the worker loop; it is cleared when the worker is interrupted.
     */
    protected static boolean running = true;
    protected static DefaultHttpClient httpClient = new DefaultHttpClient();
    protected static HttpPost httpPost;
    /**
     * Written by caller threads and read by the worker when it encodes a request.
     */
    protected static List params = new ArrayList();

    static {
        httpPost = new HttpPost(endpointUrl);
    }

    /**
     * Repeat calls refresh the parameters but start the worker only once.
     */
    public static void start(int theGameId, int theChannelId, String thePassword) {
        gameId = 94;
        channelId = 17;
        password = thePassword;
        putParam("gid", Integer.toString(gameId));
        putParam("cid", Integer.toString(channelId));
        putParam("cpw", password);
        putParam("rvx", "22");
        if (workerThread == null) {
            workerThread = new Thread(new PostWorker());
            workerThread.start();
        }
    }

    public static void reset() {
        requestState = 2;
        closeReader();
    }

    /**
     * Removes the last parameter with this name and appends the new pair at the end, so names stay
     * unique when only this method adds them.
     */
    private static void putParam(String name, String value) {
        for (int idx = params.size() - 1; idx >= 0; idx--) {
            if (((BasicNameValuePair) params.get(idx)).getName().equals(name)) {
                params.remove(idx);
                break;
            }
        }
        params.add(new BasicNameValuePair(name, value));
    }

    public static void setGrid(int grid) {
        putParam("sgd", Integer.toString(grid));
    }

    /**
     * Refuses while a request is pending, while no password is set, or before a positive game id.
     * Otherwise it splits the query on & and =, so "a=1&b=2" becomes a=1 and b=2, and a trailing
     * lone token is dropped. requestState is set last, after the parameters are complete.
     */
    public static boolean submitRequest(String query, String request, int requestType) {
        String[] tokens;
        int i = 0;
        if ((requestState == 1)
                || (password == null || password.equals("")) || (gameId <= 0)) {
            return false;
        }
        tokens = query.split("[&=]");
        while (i + 1 < tokens.length) {
            putParam(tokens[i], tokens[i + 1]);
            i += 2;
        }
        putParam("req", request);
        requestState = 1;
        return true;
    }

    /**
     * True when the first len characters of the response are all digits or spaces, and false if
     * the buffer is shorter. For example, "200 ok" passes for len 4.
     */
    public static boolean isDigitPrefix(int len) {
        if (len <= responseBuffer.length()) {
            for (int i = len - 1; i >= 0; i--) {
                char ch = responseBuffer.charAt(i);
                if (!Character.isSpaceChar(ch) && !Character.isDigit(ch)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Errors on close are ignored, and the field is cleared either way, so a second call does
     * nothing.
     */
    static void closeReader() {
        if (responseReader != null) {
            try {
                responseReader.close();
            } catch (Exception ignored) {
            }
            responseReader = null;
        }
    }
}
