/*
 * The background loop behind OnlineScoreClient. Every 100 ms it checks requestState. When a
 * request is pending, it posts the shared parameters as an ISO-8859-1 form, joins the response
 * lines into responseBuffer, strips a leading status code, and sets the state to 3, or to 2 on any
 * exception. The loop ends only when running is cleared.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;

final class PostWorker implements Runnable {

    public final void run() {
        String line;
        while (OnlineScoreClient.running) {
            switch (OnlineScoreClient.requestState) {
                case 1:
                    // Clears the previous response first, so the buffer is complete only once the
                    // state reaches 3.
                    OnlineScoreClient.responseBuffer.delete(0, OnlineScoreClient.responseBuffer.length());
                    try {
                        UrlEncodedFormEntity requestEntity = new UrlEncodedFormEntity(OnlineScoreClient.params, "ISO-8859-1");
                        OnlineScoreClient.httpPost.setEntity(requestEntity);
                        HttpResponse response = OnlineScoreClient.httpClient.execute(OnlineScoreClient.httpPost);
                        OnlineScoreClient.responseReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        // readLine drops line terminators, so a response of several lines is
                        // joined into one string.
                        while ((line = OnlineScoreClient.responseReader.readLine()) != null) {
                            OnlineScoreClient.responseBuffer.append(line);
                        }
                        if ((OnlineScoreClient.responseBuffer != null) && (OnlineScoreClient.responseBuffer.length() != 0)) {
                            // A four-character prefix of digits or spaces is stripped first;
                            // failing that, a three-character one is, so "404x" loses "404". A
                            // response with neither prefix keeps its start.
                            if (OnlineScoreClient.isDigitPrefix(4)) {
                                OnlineScoreClient.responseBuffer.delete(0, 4);
                            } else if (OnlineScoreClient.isDigitPrefix(3)) {
                                // Parsed only to validate the prefix; a blank one fails the request
                                Integer.parseInt(OnlineScoreClient.responseBuffer.substring(0, 3).trim());
                                OnlineScoreClient.responseBuffer.delete(0, 3);
                            }
                        }
                        OnlineScoreClient.requestState = 3;
                    } catch (Exception e) {
                        OnlineScoreClient.requestState = 2;
                    } finally {
                        // Closes the response stream after both success and failure.
                        OnlineScoreClient.closeReader();
                    }
                    break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the loop after this pass.
                OnlineScoreClient.running = false;
            }
        }
    }
}
