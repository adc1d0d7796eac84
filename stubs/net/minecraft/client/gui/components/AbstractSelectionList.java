/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.gui.components;

/** A scrolling list of rows. */
public abstract class AbstractSelectionList {
    /** One row: the list places it, and its content is drawn in that rectangle. */
    public abstract static class Entry {
        private int x, y, width, height;

        public void setRectangle(int width, int height, int x, int y) {
            this.width = width; this.height = height; this.x = x; this.y = y;
        }

        public int getContentX() { return x; }
        public int getContentY() { return y; }
        public int getContentWidth() { return width; }
        public int getContentHeight() { return height; }
    }
}
