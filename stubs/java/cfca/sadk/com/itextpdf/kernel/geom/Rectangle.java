package cfca.sadk.com.itextpdf.kernel.geom;

/*
 * STAND-IN for CFCA SADK's Rectangle (seal position): x, y of the upper-left corner (or of the centre, when the
 * appearance asks for centre coordinates), y counted down from the page's top edge as PDFController hands it to the
 * CFCA-based seals, width and height in PDF points.
 */
public class Rectangle {

    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
