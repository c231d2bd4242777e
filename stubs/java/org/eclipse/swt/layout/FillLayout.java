package org.eclipse.swt.layout;

/*
 * STAND-IN for SWT's FillLayout. The stand-in shells draw nothing, so there is nothing to lay out.
 */
public class FillLayout {
}
