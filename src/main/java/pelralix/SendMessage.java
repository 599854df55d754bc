/*
 * Sends one push request for a whole list of recipients to the server named by the
 * pelralix.push.url property, with a default, and records failures on the AlarmData. toRecepient
 * builds a map of short keys from the alarm, serialises it with Gson, URL-encodes the whole JSON,
 * posts it and reads the reply. Only a reply of exactly OK counts as success; any other reply or
 * an IOException is logged and added as a plugin error named Android. The method returns nothing
 * and lets no checked exception escape, so callers see failures only through the AlarmData.
 */
package pelralix;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import server.AlarmData;

public class SendMessage {

    private static final Logger logger = Logger.getLogger("SendMessage");

    /**
     * Fehler werden geloggt und als Plugin-Fehler im AlarmData vermerkt.
     * 
     * @param ad die Alarmierungsdaten als AlarmData Objekt
     * @param group der in der App angezeigte Absender
     * @param emails die Empfänger
     */
    public static void toRecepient(AlarmData ad, String group, List<String> emails) {
        
        Gson g = new Gson();
        Map<String, String> tmp = new HashMap<String, String>();
        
        //Wir bauen eine Email-liste (getrennt mit ;)
        StringBuffer buf = new StringBuffer();
        // Addresses are trimmed and joined with semicolons and no trailing separator, so [" x ",
        // "y "] becomes x;y.
        for(int i=0;i<emails.size();i++) {
            buf.append(emails.get(i).trim());
            if(i!=emails.size()-1)
                buf.append(";");
        }
        
        tmp.put("e",buf.toString());
        
        try {
            // g, m and l are encoded here and again with the whole JSON below, so Wache 1 becomes
            // Wache+1 in the map and Wache%2B1 in the body; if encoding fails, the raw value is
            // stored.
            tmp.put("g", URLEncoder.encode(group, "UTF-8"));
        } catch (UnsupportedEncodingException e3) {
            //Fallback
            tmp.put("g", group);
        }
        
        // The formatted alarm time is turned into text by concatenation.
        tmp.put("t", ad.getFormattedTime()+"");
        
        if(!ad.getParameter("id").equals(""))
            tmp.put("id", ad.getParameter("id"));
        
        
        try {
            tmp.put("m", URLEncoder.encode(ad.getPluginMessage(),"UTF-8"));
        } catch (UnsupportedEncodingException e3) {
            //Fallback
            tmp.put("m", ad.getPluginMessage());
        }
        
        if(!ad.getParameter("location_dest").equals("")) {
            try {
                tmp.put("l", URLEncoder.encode(ad.getParameter("location_dest"), "UTF-8"));
            } catch (UnsupportedEncodingException e3) {
                //Fallback
                tmp.put("l", ad.getParameter("location_dest"));
            }
            
        }
        
        // fo carries the feedback flag when that parameter is set; like id and the coordinates, it
        // is not encoded field by field.
        if(!ad.getParameter("feedback_overview").equals("")) {
            tmp.put("fo", ad.getParameter("feedback_overview"));
        }
        
        // Coordinates are sent only as a pair, so a lat without lng sends neither.
        if(!ad.getParameter("lat").equals("") && !ad.getParameter("lng").equals("")) {
            tmp.put("la", ad.getParameter("lat"));
            tmp.put("ln", ad.getParameter("lng"));
        }
        
        String json = g.toJson(tmp);
        logger.debug("JSON: "+json);
        
        try {
            // If encoding fails, only a warning is logged and the JSON is posted unencoded.
            json = URLEncoder.encode(json, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            logger.warn("Nachricht konnte nicht korrekt encodiert werden" , e1);
        }
        // The size is counted in the platform default charset, which is also what the
        // OutputStreamWriter below uses, since it is given no charset.
        logger.info("Größe der Nachricht: "+json.getBytes().length);
        
        OutputStreamWriter wr = null;
        BufferedReader rd = null;
        try {
            URL url = new URL(System.getProperty("pelralix.push.url", "https://push.example/gcm2"));
            
            //Verbindung herstellen      
            URLConnection conn   = url.openConnection();
            // setDoOutput has to come before getOutputStream; for HTTP this makes the request a
            // POST carrying the encoded JSON.
            conn.setDoOutput(true);
            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(json);
            wr.flush();

            
            //Nun wollen wir die Antwort auslesen
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            
            
            buf = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                buf.append(line);
            }
            
            /*
             * Der String enthält nun den vom Server gesendeten Text.
             * Dann wird geladen somit "OK" zurück kommen
             * Ansonsten wird das Problem in dem String stehen.
             */
            if(buf.toString().equals("OK")) {
                logger.info("Nachricht erfolgreich versandt");
            } else {
                logger.error("Versand fehlgeschlagen: "+buf.toString());
                // Besides the log entry, the reply text is stored as a plugin error so that the
                // host can see it on the alarm.
                ad.addPluginError("Android","Versand fehlgeschlagen: "+buf.toString());
            }

        } catch (IOException e) {

            logger.error("Versand fehlgeschlagen: "+e.getLocalizedMessage(),e);
            // A null localized message shows up as the text null in the recorded error.
            ad.addPluginError("Android","Versand fehlgeschlagen: "+e.getLocalizedMessage() );
        } finally {
            try {
                if(wr != null) wr.close();
                if(rd != null) rd.close();
            } catch (IOException e) {
                // Nothing left to do if closing fails.
            }
        }
        
    }
    
}
