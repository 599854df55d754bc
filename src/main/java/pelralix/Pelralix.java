/*
 * Alarm plugin that pushes an alarm to the Gmail accounts chosen in its settings and can then
 * rewrite the plugin message for later SMS sending. The constructor registers the setting widgets
 * in pluginData, and run reads them back by the same keys. run picks the sender name, stores the
 * feedback flag on the AlarmData, sends through SendMessage or SendMessageFireAlarm depending on
 * the dropdown choice and, if the SMS box is ticked, replaces the plugin message. The push is sent
 * before that rewrite, so recipients get the original message text.
 */
package pelralix;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import server.AbstractPlugin;
import server.AlarmData;
import server.guielements.Checkbox;
import server.guielements.Dropdown;
import server.guielements.GUIElement;
import server.guielements.Label;
import server.guielements.PersonSelectBox;
import server.guielements.Text;

/**
 * Plugin that pushes the alarm to pelraLix or Fire Alarm, and can afterwards rewrite the plugin
 * message into an SMS-ready form.
 */
public class Pelralix extends AbstractPlugin {

    private static final long serialVersionUID = 1719705404410478163L;


    public Pelralix() {
        
        // Each widget is stored under the key that run looks up later, so renaming a key here
        // needs the same change in run.
        pluginData.put("description",new Label("Mit diesem Plugin können Push-Notifikationen an Ihr Android-Gerät schicken.<br/> Dazu benötigen Sie die App <b>pelraLix</b>","",0));
        pluginData.put("absender", new Text("Einheitenkennung (optional)","Diese Bezeichnung wird in der App als Absender angezeigt." , 1));
        pluginData.put("sms", new Checkbox("Für SMS-Versand vorbereiten","Bereitet die Nachricht für einen späteren SMS vor",2));
        pluginData.put("feedback_overview", new Checkbox("Rückmeldeübersicht erlauben","Erlaubt die Anzeige der Rückmelde-Übersicht in pelraLix (falls vorhanden)",3));
        ((GUIElement)pluginData.get("feedback_overview")).setValue(true);
        
        List<String> dest = new ArrayList<String>();
        dest.add("pelraLix (empfohlen)");
        dest.add("Fire Alarm");
        // The choice is later tested with startsWith("pelraLix"), so the first entry must keep that
        // prefix.
        pluginData.put("dest", new Dropdown("Ziel","Auf welche App gepushed werden sollen", dest, 4));
        
        // The gmail tag matches the key run uses to read the selected people from personsToAlarm.
        pluginData.put("gmail",new PersonSelectBox("Personen","Gmail Accounts",5,"gmail"));
    }
    
    @Override
    public AlarmData run(AlarmData ad) throws Exception{
        
        assert ad != null;
        // Assigns the inherited logger field again on each run, using this class as the logger
        // name.
        logger = Logger.getLogger(this.getClass());
        
        String message = ad.getPluginMessage();
        logger.debug("Alarm: "+message);
        
        String group = null;
        // Sender name precedence: a non-empty absender setting, then longdescription, then
        // description, then the alarm address; for example, an empty absender, no longdescription
        // and description Brand give Brand.
        if(pluginData.containsKey("absender")) {
            Object o =((GUIElement) pluginData.get("absender")).getValue();
            if(o!=null) {
                String tmp = (String) o; 
                if(!tmp.equals(""))
                    group = tmp;
            }
        }
            
        
        if(group == null) {
            //Wir legen die Adresse als gruppe aus
            group = ad.getAddress();
            
            if(!ad.getParameter("longdescription").equals("")) {
                group = ad.getParameter("longdescription");
            } else if(!ad.getParameter("description").equals("")) {
                group = ad.getParameter("description");
            }
        } 
        
        if(pluginData.containsKey("feedback_overview")) {
         
            // The checkbox value is stored as the string 1 when ticked and 0 otherwise; without
            // the setting the flag defaults to 1.
            ad.addAdditionalInfo("feedback_overview", ((Boolean)((GUIElement)pluginData.get("feedback_overview")).getValue()).booleanValue()?"1":"0");
            
        } else {
            
            ad.addAdditionalInfo("feedback_overview", "1");
        }
        // With no "dest" setting, pelraLix is the default.
        boolean isPelraLix = true;
        if (pluginData.containsKey("dest")) {
            String d = (String) ((GUIElement) pluginData.get("dest")).getValue();
            // The test is case-sensitive, so only a value that starts with the first dropdown
            // entry's prefix uses the one-request path, and any other value, such as the second
            // entry, uses the per-address path.
            isPelraLix = d.startsWith("pelraLix");
            
        }
        
        // If the Gmail list is missing or empty, nothing is sent and only a warning is logged; the
        // SMS step below still runs.
        if(personsToAlarm.get("gmail") != null && personsToAlarm.get("gmail").size() != 0) {
            if(!isPelraLix) {
                logger.info("Versende Nachricht an Fire Alarm");
                // Fire Alarm takes one request per address, while pelraLix takes all addresses in
                // one request. A Fire Alarm failure is only logged, because its boolean result is
                // ignored.
                for(String email:personsToAlarm.get("gmail"))
                    SendMessageFireAlarm.toRecepient(message, group, email);
            } else {
                logger.info("Versende Nachricht an pelraLix");
                SendMessage.toRecepient(ad,group,personsToAlarm.get("gmail"));
            }
        } else {
            logger.warn("Android Liste enthält keine Einträge >> Niemand kann alarmiert werden");
        }
        
        // The SMS step does not depend on whether sending succeeded, and it overwrites the plugin
        // message on the AlarmData that run returns.
        if(pluginData.get("sms")!=null && ((Boolean)((GUIElement)pluginData.get("sms")).getValue())) {
            // Builds "apgr" followed by a JSON-like object with the same short keys as the push
            // (g, m, la, ln, l). Values are quoted as JSON strings.
            StringBuffer buf = new StringBuffer("apgr{");
            // JSONObject.quote adds the surrounding quotes and escapes inner ones, so group Wache
            // 1 and message Brand "Halle" give apgr{"g":"Wache 1","m":"Brand \"Halle\""}.
            buf.append(String.format("\"g\":%s,", JSONObject.quote(group)));
            buf.append(String.format("\"m\":%s", JSONObject.quote(message)));
            // Unlike the push, lat and lng are added independently here, so one coordinate can
            // appear without the other.
            if(!ad.getParameter("lat").equals(""))
                buf.append(String.format(",\"la\":%s", JSONObject.quote(ad.getParameter("lat"))));
            if(!ad.getParameter("lng").equals(""))
                buf.append(String.format(",\"ln\":%s", JSONObject.quote(ad.getParameter("lng"))));
            if(!ad.getParameter("location_dest").equals("")) {
                buf.append(String.format(",\"l\":%s", JSONObject.quote(ad.getParameter("location_dest"))));
            }
                
            buf.append("}");
            
            
            logger.debug("Nachricht für SMS gesetzt: "+buf.toString());
            ad.setPluginMessage(buf.toString());
            
        }
        
        return ad;
        
    }



    
    @Override
    public int getTimeOut() {
        return 60000;
    }

    @Override
    public String getDescription() {
        
        return "Ermöglicht das Versenden von Push Benachrichtigungen an Android Telefone.";
    }

    @Override
    public String getCurrentVersion() {
        
        return "2.2";
    }

    @Override
    public String getAuthor() {
        
        return "Beispiel Software";
    }
    
    public ImageIcon getIcon16() {
        // Both icons are loaded from the classpath root under /android/.
        return new ImageIcon(getClass().getResource("/android/android-16.png"));
    }
    
    public ImageIcon getIcon48() {
        return new ImageIcon(getClass().getResource("/android/android-48.png"));
    }
    
    @Override
    public String toString() {
        return "pelraLix (GCM)";
    }
  
}
