/*
 * Command-line tool that talks to the push server directly, with three jobs chosen by its
 * arguments: with no recognised arguments it builds a sample alarm and pushes it to one address,
 * "register EMAIL TOKEN" posts an address and token pair, and "response ID" fetches the server's
 * reply for an ID. All three read the server URL from the system property pelralix.push.url and
 * fall back to a default. register and toRecepient share one send pattern: fill a map, serialise
 * it with Gson, URL-encode the whole JSON string, post it as the body and treat a reply of exactly
 * OK as success. toRecepient builds the same fields as SendMessage.toRecepient except fo, and
 * prints to the console instead of logging.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import server.AlarmData;

public class AndroidTest {

    private static final boolean local = false;
    
    public static void main(String[] args) throws Exception {
        
        // "register EMAIL TOKEN" and "response ID" start the tool's other two jobs.
        if(args.length == 3 && args[0].equals("register")) {
            register(args[1], args[2]);
            return;
        }
        if(args.length == 2 && args[0].equals("response")) {
            response(args[1]);
            return;
        }
        
        // The Hashtable holds the sample alarm fields; timestamp is the current epoch milliseconds
        // as text, and id and location_dest are keys that toRecepient looks up with getParameter.
        Dictionary<String, String> dict = new Hashtable<String, String>();
        dict.put("timestamp", System.currentTimeMillis()+"");
        // The text holds umlauts, ß and a newline; under UTF-8 URL encoding ö becomes %C3%B6 and
        // the newline becomes %0A.
        dict.put("message", "Dies MÄHHHH ist eine Testnachricht mit Umlauten: öäü?ßÖÄÜ\n und zeilenumbrüchen");
        dict.put("id", "TestAlarm2");
        dict.put("location_dest", "Musterweg 1, Beispielstadt");
        AlarmData ad = new AlarmData(dict, new Date());
        
        List<String> dest = new ArrayList<String>();
        dest.add("empfaenger@mail.example");
        
        // Pushes the sample to the single address, with TestAlarm as the sender shown.
        AndroidTest.toRecepient(ad, "TestAlarm", dest);
    }
    
    public static void response(String id) throws Exception {
        
        URL url = new URL(String.format("%s?id=%s",System.getProperty("pelralix.push.url", "https://push.example/gcm2"),id));
        System.out.println(url);
        // The reply is decoded with the platform default charset and echoed line by line; an
        // IOException while opening or reading propagates out of main.
        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

        String line;
        while ((line = reader.readLine()) != null) {
            System.out.println(line);
        }
        reader.close();
        System.out.println("done");
    }
    public static void register(String email, String token) {
        
        // Only the whole JSON string is URL-encoded here; email and token are not encoded one by
        // one as the fields in toRecepient are.
        Gson g = new Gson();
        Map<String, String> tmp = new HashMap<String, String>();
        tmp.put("email", email);
        tmp.put("token", token);
        
        String json = g.toJson(tmp);
        
        
        
        System.out.println("JSON: "+json);
        // Size is counted in bytes of the platform default charset and printed again after
        // encoding, which shows how much the encoding grows the body.
        System.out.println("Größe der Nachricht: "+json.getBytes().length);
        
        
        //Nun senden wir den Request an den Server
        
        try {
            System.out.println("Sende Nachricht an Server...");
            // Encoding the whole JSON turns braces, quotes and colons into %7B, %22 and %3A, so
            // {"a":"b"} goes out as %7B%22a%22%3A%22b%22%7D; if encoding fails, the unencoded JSON
            // is sent.
            json = URLEncoder.encode(json, "UTF-8");
            
            System.out.println(json);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        
        System.out.println("Größe der Nachricht: "+json.getBytes().length);
        
        
        
        
        OutputStreamWriter wr = null;
        BufferedReader rd = null;
        try {
            URL url = new URL(System.getProperty("pelralix.push.url", "https://push.example/gcm2"));
            
            //Verbindung herstellen      
            URLConnection conn   = url.openConnection();
            // setDoOutput has to be set before getOutputStream is called; for an HTTP URL this
            // makes the request a POST with the encoded JSON as its body.
            conn.setDoOutput(true);
            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(json);
            wr.flush();

            
            //Nun wollen wir die Antwort auslesen
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            
            
            StringBuffer buf = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                buf.append(line);
            }
            
            if(buf.toString().equals("OK")) {
                System.out.println("Nachricht erfolgreich versandt");
            } else {
                System.err.println("Versand fehlgeschlagen: "+buf.toString());
            }

        } catch (IOException e) {

            // register returns nothing, so success or failure shows only in the console output.
            e.printStackTrace();
            
        } finally {
            try {
                // Either stream is still null if the failure happened before it was created.
                if(wr != null) wr.close();
                if(rd != null) rd.close();
            } catch (IOException e) {
                // Nothing left to do if closing fails.
            }
        }
        
        
    }
    /**
     * Fehler werden auf der Konsole ausgegeben und als Plugin-Fehler im AlarmData vermerkt.
     * 
     * @param ad die Alarmierungsdaten als AlarmData Objekt
     * @param group der in der App angezeigte Absender
     * @param emails die Empfänger
     */
    public static void toRecepient(AlarmData ad, String group, List<String> emails) {
        
        Gson g = new Gson();
        // The short keys form the message format: e recipients, g sender, t time, id, m message, l
        // location, la and ln coordinates.
        Map<String, String> tmp = new HashMap<String, String>();
        
        //Wir bauen eine Email-liste (getrennt mit ;)
        StringBuffer buf = new StringBuffer();
        // Addresses are trimmed and joined with semicolons and no trailing separator, so [" x ",
        // "y "] becomes x;y; an empty list gives an empty e value.
        for(int i=0;i<emails.size();i++) {
            buf.append(emails.get(i).trim());
            if(i!=emails.size()-1)
                buf.append(";");
        }
        
        tmp.put("e",buf.toString());
        
        try {
            // g, m and l are encoded here and again with the whole JSON, so a sender of Wache 1
            // becomes Wache+1 in the map and Wache%2B1 in the body; if encoding fails, the raw
            // value is stored.
            tmp.put("g", URLEncoder.encode(group, "UTF-8"));
        } catch (UnsupportedEncodingException e3) {
            //Fallback
            tmp.put("g", group);
        }
        
        tmp.put("t", ad.getFormattedTime()+"");
        
        // id, location and coordinates are sent only when not empty, and the coordinates only as a
        // pair, so a lat without lng sends neither.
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
        
        if(!ad.getParameter("lat").equals("") && !ad.getParameter("lng").equals("")) {
            tmp.put("la", ad.getParameter("lat"));
            tmp.put("ln", ad.getParameter("lng"));
        }
        
        // Gson writes the HashMap in its iteration order, so the key order in the JSON is not
        // fixed.
        String json = g.toJson(tmp);
        System.out.println("JSON: "+json);
        System.out.println("Größe der Nachricht: "+json.getBytes().length);
        
        
        
        //Nun senden wir den Request an den Server
        
        try {
            System.out.println("Sende Nachricht an Server...");
            json = URLEncoder.encode(json, "UTF-8");
            
            System.out.println(json);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        System.out.println("Größe der Nachricht: "+json.getBytes().length);
        
        OutputStreamWriter wr = null;
        BufferedReader rd = null;
        try {
            URL url = new URL(System.getProperty("pelralix.push.url", "https://push.example/gcm2"));
            
            //Verbindung herstellen      
            URLConnection conn   = url.openConnection();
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
                System.out.println("Nachricht erfolgreich versandt");
            } else {
                System.err.println("Versand fehlgeschlagen: "+buf.toString());
                // A reply other than OK is printed and also recorded on the AlarmData as a plugin
                // error named Android.
                ad.addPluginError("Android","Versand fehlgeschlagen: "+buf.toString());
            }

        } catch (IOException e) {

            e.printStackTrace();
            // Concatenating a null localized message gives the text null in the recorded error.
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
