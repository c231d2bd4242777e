package cfca.sadk.seal.base.bean.appearance;

/*
 * STAND-IN for CFCA SADK's seal appearance: on which page, where and with which picture a seal is drawn.
 * Only the setters ZZHLPDFService calls, and the getters cfca.sadk.seal.util.AsyncSignatureUtil reads.
 */

import cfca.sadk.com.itextpdf.kernel.geom.Rectangle;

public abstract class AbstractAppearance {

    private int pageNum;
    private String reason;
    private String location;
    private byte[] stamperSr;
    private final ImageData imageData = new ImageData();
    private Rectangle rectangle;
    private int gsBlendMode;
    private boolean centerCoordinate;
    private float transparency = 1f;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public byte[] getStamperSr() {
        return stamperSr;
    }

    /** The seal picture (PNG/JPEG/GIF/BMP bytes). */
    public void setStamperSr(byte[] stamperSr) {
        this.stamperSr = stamperSr;
    }

    public ImageData getImageData() {
        return imageData;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    public void setRectangle(Rectangle rectangle) {
        this.rectangle = rectangle;
    }

    public int getGSBlendMode() {
        return gsBlendMode;
    }

    public void setGSBlendMode(int gsBlendMode) {
        this.gsBlendMode = gsBlendMode;
    }

    public boolean isCenterCoordinate() {
        return centerCoordinate;
    }

    /** The rectangle's x, y are the seal's centre instead of its upper-left corner. */
    public void setCenterCoordinate() {
        this.centerCoordinate = true;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }
}
