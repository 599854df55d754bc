package server;

import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;

import pelralix.Pelralix;
import server.guielements.Checkbox;
import server.guielements.GUIElement;
import server.guielements.Label;

/**
 * Stand-in for the alarm server, the host program that loads plug-ins, which can't be had here.
 * It shows the plug-in as the host would and runs one alarm through it.
 * Arguments are key=value: a setting's name sets that setting (a label is no setting), gmail=a@x,b@y
 * sets the addresses to alarm, and any other key is an alarm parameter (message, address,
 * description, lat, ...).
 */
public class PluginHost {

    public static void main(String[] args) throws Exception {
        Pelralix plugin = new Pelralix();
        System.out.println(plugin + " " + plugin.getCurrentVersion() + " von " + plugin.getAuthor());
        System.out.println(plugin.getDescription());
        System.out.println("Timeout: " + plugin.getTimeOut() + " ms");
        System.out.println("Icons: " + plugin.getIcon16().getIconWidth() + "x" + plugin.getIcon16().getIconHeight()
                + ", " + plugin.getIcon48().getIconWidth() + "x" + plugin.getIcon48().getIconHeight());

        Dictionary<String, String> parameters = new Hashtable<String, String>();
        for (String arg : args) {
            String key = arg.substring(0, arg.indexOf('='));
            String value = arg.substring(arg.indexOf('=') + 1);
            GUIElement setting = plugin.pluginData.get(key);
            if (key.equals("gmail")) {
                plugin.personsToAlarm.put(key, Arrays.asList(value.split(",")));
            } else if (setting != null && !(setting instanceof Label)) {
                setting.setValue(setting instanceof Checkbox ? (Object) Boolean.valueOf(value) : value);
            } else {
                parameters.put(key, value);
            }
        }
        for (Map.Entry<String, GUIElement> setting : plugin.pluginData.entrySet()) {
            System.out.println("Einstellung " + setting.getKey() + " = " + setting.getValue().getValue());
        }

        BasicConfigurator.configure();
        AlarmData ad = plugin.run(new AlarmData(parameters, new Date()));
        System.out.println("Plugin-Nachricht: " + ad.getPluginMessage());
        System.out.println("Plugin-Fehler: " + ad.getPluginErrors());
    }
}
