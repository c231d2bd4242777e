package org.eclipse.swt;

/*
 * STAND-IN for SWT's SWTException, thrown by the OLE stand-ins (e.g. a control that is not registered).
 */
public class SWTException extends RuntimeException {

    public SWTException(String message) {
        super(message);
    }
}
