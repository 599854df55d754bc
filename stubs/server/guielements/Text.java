package server.guielements;

/**
 * Stand-in for the alarm server's setting element (see GUIElement). A text field.
 */
public class Text extends GUIElement {

    private static final long serialVersionUID = 1L;

    public Text(String label, String tooltip, int order) {
    }
}
