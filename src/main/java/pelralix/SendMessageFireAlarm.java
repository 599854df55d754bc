/*
 * Sends one message to one address as a form-encoded POST to the server named by the
 * pelralix.firealarm.url property, with a default, and reports success as a boolean. toRecepient
 * first builds and posts the email, text and group fields and collects the reply. It then parses
 * the reply as JSON and returns true only when the status holds the expected success text and the
 * service response does not start with Error. Encoding, URL, I/O and JSON errors are logged and
 * turned into false.
 */
package pelralix;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class SendMessageFireAlarm {

    /**
     * The server address is read once when the class loads, so changing the property later has no
     * effect.
     */
    private static final String server = System.getProperty("pelralix.firealarm.url", "https://alert.example/alert:443");

    private static Logger logger = Logger.getLogger("SendMessageFireAlarm");

    /**
     * @return true wenn keine Fehler auftraten, false wenn Fehler auftraten
     */
    public static boolean toRecepient(String message, String group, String email){

        // Filled only when the request succeeds; each failure path returns before the parsing
        // below.
        String returnMessage = "";

            // Construct data
            String data;
            OutputStreamWriter wr = null;
            BufferedReader rd = null;
            try {
                // Each key and value is URL-encoded and joined as a form body, so email " x ",
                // text Brand 1 and group W give email=x&text=Brand+1&group=W.
                data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email.trim(), "UTF-8");

                data += "&" + URLEncoder.encode("text", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");
                data += "&" + URLEncoder.encode("group", "UTF-8") + "=" + URLEncoder.encode(group, "UTF-8");

                // Send data
                logger.debug("Send To: " + server);
                // A malformed property value fails here and lands in the MalformedURLException
                // branch, which has to come before the IOException branch because it is a subclass
                // of IOException.
                URL url = new URL(server);
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                logger.debug("Send Data: " + data);
                wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();

                // Get the response
                rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                returnMessage = sb.toString();

                logger.debug(returnMessage);

            } catch (UnsupportedEncodingException e) {
                logger.error("Fehler beim Codieren der Nachricht", e);
                return false;
            } catch (MalformedURLException e) {
                logger.error("URL konnte nicht generiert werden", e);
                return false;
            } catch (IOException e) {
                logger.error("URL konnte nicht geöffnet werden", e);
                return false;
            } finally {
                try {
                    if(wr != null) wr.close();
                    if(rd != null) rd.close();
                } catch (IOException e) {
                    // Nothing left to do if closing fails.
                }
            }
        try {
            // A reply that is not a JSON object, or that lacks status or c2dm-response, throws
            // JSONException and gives false.
            JSONObject jsonObject = new JSONObject(returnMessage);
            String status = (String) jsonObject.get("status");
            String c2dmResponse = jsonObject.getString("c2dm-response");

            logger.debug("Status der Server Antwort: " + status);
            logger.debug("Antwort von C2DM Service: " + c2dmResponse);

            // Success needs both checks: the status must contain the success text, and the service
            // response must not begin with Error.
            if (!status.contains("Succesfully sent")) {
                logger.error("Fehler beim senden GAE Fehler: " + status);
                return false;
            } else if (c2dmResponse.startsWith("Error")) {
                logger.error("Fehler beim senden C2DM Fehler: " + c2dmResponse);
                return false;
            }
        } catch (JSONException e) {
            logger.error("Antwort vom Server nicht verstanden.", e);
            return false;
        }
        return true;
    }
    
}
