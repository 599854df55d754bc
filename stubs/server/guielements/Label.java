package server.guielements;

/**
 * Stand-in for the alarm server's setting element (see GUIElement). A text shown to the
 * user; its value is the text.
 */
public class Label extends GUIElement {

    private static final long serialVersionUID = 1L;

    public Label(String text, String tooltip, int order) {
        setValue(text);
    }
}
