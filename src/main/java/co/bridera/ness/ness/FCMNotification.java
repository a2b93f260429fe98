/*
 * Builds a push-notification request as JSON and posts it to a messaging endpoint on a new
 * background thread, so the caller returns at once and never sees the outcome. The same message
 * text goes both into the notification block, with badge and sound, and into the data block beside
 * name, id and type. Any failure, including an error status from the server, is caught inside the
 * thread and only printed.
 */
package co.bridera.ness.ness;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FCMNotification {
    public static void pushFCMNotification(final List recipientTokens, final String message, final String name, final String id, final String type) throws Exception {
        // pushFCMNotification returns as soon as this thread is started and keeps no reference to
        // it, so nothing can wait for or cancel the send.
        new Thread(new Runnable() { //create a new thread to run the code
            @Override
            public void run() {
                try{
                    URL url = new URL(API_URL_FCM);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    conn.setRequestMethod("POST");
                    // The server key goes after a "key=" prefix in the Authorization header.
                    conn.setRequestProperty("Authorization","key="+AUTH_KEY_FCM);
                    conn.setRequestProperty("Content-Type","application/json");

                    JSONObject json = new JSONObject();
                    // Two or more tokens go in "registration_ids" as an array; exactly one goes in
                    // "to" as a string; an empty list fails at get(0), which the catch below
                    // prints.
                    if(recipientTokens.size()>1){
                        json.put("registration_ids", new JSONArray(recipientTokens));
                    } else {
                        json.put("to",recipientTokens.get(0).toString());
                    }

                    json.put("priority","high");
                    json.put("content_available", true);

                    JSONObject notification = new JSONObject();
                    notification.put("body", message);
                    notification.put("badge", 1);
                    notification.put("sound", "default");

                    json.put("notification",notification);

                    JSONObject data = new JSONObject();
                    data.put("message", message);
                    data.put("name", name);
                    data.put("id", id);
                    data.put("type", type);

                    json.put("data",data);

                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(json.toString());
                    wr.flush();
                    wr.close();

                    // The body has already been written above, so this call only reads the status,
                    // which is logged and not acted on.
                    int responseCode = conn.getResponseCode();
                    System.out.println("Response Code : " + responseCode);

                    // getInputStream throws an IOException for error statuses, so those responses
                    // end in the catch below.
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in .readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                }catch(Exception e){
                    e.printStackTrace();
                }
            }}).start(); //make sure you run the thread after you created it
    }

    public final static String AUTH_KEY_FCM = "YOUR_FCM_SERVER_KEY"; //From FireBase
    /**
     * Read once when the class loads: a "ness.fcm" system property set later has no effect.
     */
    public final static String API_URL_FCM = System.getProperty("ness.fcm", "https://fcm.googleapis.com/fcm/send");
}
