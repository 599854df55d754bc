package server.guielements;

import java.io.Serializable;

/**
 * Stand-in for the alarm server's setting elements: the alarm server (the host program that loads
 * plug-ins) can't be had here. Each element holds the value of one setting.
 */
public abstract class GUIElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
