package org.eclipse.swt.graphics;

/*
 * STAND-IN for SWT's Point: a width/height or x/y pair passed to setSize.
 */
public class Point {

    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
