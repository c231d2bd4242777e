package cfca.sadk.seal.base.bean.appearance;

/*
 * STAND-IN for CFCA SADK's seal image data: the resolution the seal picture is drawn at (0 = default size).
 */
public class ImageData {

    private int dpiX;
    private int dpiY;

    public void setDpi(int dpiX, int dpiY) {
        this.dpiX = dpiX;
        this.dpiY = dpiY;
    }

    public int getDpiX() {
        return dpiX;
    }

    public int getDpiY() {
        return dpiY;
    }
}
