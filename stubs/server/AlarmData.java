package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;

/**
 * Stand-in for the alarm server's alarm data: the alarm server (the host program that loads
 * plug-ins) can't be had here. It holds only what the plug-in uses.
 */
public class AlarmData {

    private final Dictionary<String, String> parameters;
    private final Date time;
    private String pluginMessage;
    private final List<String> pluginErrors = new ArrayList<String>();

    public AlarmData(Dictionary<String, String> parameters, Date time) {
        this.parameters = parameters;
        this.time = time;
        this.pluginMessage = getParameter("message");
    }

    /** @return der Wert des Parameters, "" wenn er nicht gesetzt ist */
    public String getParameter(String key) {
        String value = parameters.get(key);
        return value == null ? "" : value;
    }

    public String getPluginMessage() {
        return pluginMessage;
    }

    public void setPluginMessage(String pluginMessage) {
        this.pluginMessage = pluginMessage;
    }

    public String getAddress() {
        return getParameter("address");
    }

    public String getFormattedTime() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(time);
    }

    /** Stores the value as a parameter, so that getParameter reads it. */
    public void addAdditionalInfo(String key, String value) {
        parameters.put(key, value);
    }

    public void addPluginError(String plugin, String text) {
        pluginErrors.add(plugin + ": " + text);
    }

    public List<String> getPluginErrors() {
        return pluginErrors;
    }
}
