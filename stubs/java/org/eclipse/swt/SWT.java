package org.eclipse.swt;

/*
 * STAND-IN for SWT's constants class. Only the style the project passes (SWT.NONE).
 */
public class SWT {

    public static final int NONE = 0;
}
