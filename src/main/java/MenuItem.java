import javax.microedition.lcdui.Graphics;

/**
 * One line of a Menu. type 0 is a choice the player can focus (content Object[] holds its values),
 * 1 a text line, 3 opens the Menu held in content, 8 an action. The label comes from
 * GameCanvas.strings when built from a string index.
 */
public final class MenuItem {
    public int type;
    public String label;
    public Object content;
    // font for text lines; 1 marks the focused choice
    public int style;
    public int spacing = 4;
    public int[] options;
    public int selectedIndex;
    public int helpTextIndex = -1;
    // action id handed to GameCanvas.handleMenuAction
    public int targetIndex = -1;
    public boolean blocksRightSoftKey;

    public MenuItem(int type, String label, Object content) {
        this.type = type;
        this.label = label;
        this.content = content;
    }

    public MenuItem(int type, int stringIndex, Object content) {
        this(type, GameCanvas.strings[stringIndex], content);
    }

    public final boolean isSelectable() {
        return type == 0 || type == 8;
    }

    private final String getText() {
        if (content instanceof Object[]) {
            return label + ": " + ((Object[]) content)[selectedIndex];
        }
        return label != null ? label : String.valueOf(content);
    }

    public final int getWidth() {
        return TextRenderer.stringWidth(getFont(), getText());
    }

    public final int getHeight() {
        return TextRenderer.lineHeight(getFont());
    }

    private final int getFont() {
        return type == 1 ? style : style == 1 ? 1 : 2;
    }

    public final void paint(Graphics g, int anchor) {
        TextRenderer.drawText(getFont(), getText(), 0, 0, anchor);
    }
}
