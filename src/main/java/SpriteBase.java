import javax.microedition.lcdui.Graphics;

/**
 * The parent of SpriteRegion: something that can be drawn at a point with a transform.
 */
public abstract class SpriteBase {

    public abstract void draw(Graphics g, int x, int y, int transform);
}
