package stubs.activex;

/*
 * STAND-IN: the common shape of the vendors' ActiveX controls that the project reaches through Windows COM
 * (jacob or SWT OLE). On this machine each control is a plain Java class: the COM stand-ins look it up in
 * ComRegistry by ProgID/CLSID and call invoke() by method name (names are case-insensitive, as with IDispatch).
 * A control answers with the codes its callers expect for success, keeps a last-error text, and throws
 * ComError where the real control would fail the call itself.
 */

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ComControl {

    /** Last error text, read back by the callers through the control's own error method. */
    protected String lastError = "";
    /** Last error code. */
    protected int lastCode = 0;

    private final Map<String, Object> properties = new HashMap<>();

    /** The method and property names the control answers to. */
    protected abstract String[] names();

    /** Runs one method; args are plain Java values (String, Integer, Long, Float, Double, Boolean). */
    protected abstract Object call(String name, Object[] args) throws Exception;

    /** Dispatch id of a name (1-based), or -1 when the control has no such member. */
    public int idOf(String name) {
        String[] names = names();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return -1;
    }

    public String nameOf(int id) {
        String[] names = names();
        if (id < 1 || id > names.length) {
            throw new ComError(0x80020003, "Member not found: " + id);
        }
        return names[id - 1];
    }

    /** Calls a member by name; unknown names and failures come out as ComError. */
    public Object invoke(String name, Object[] args) {
        if (idOf(name) < 0) {
            throw new ComError(0x80020006, "Unknown name: " + name);
        }
        String canonical = nameOf(idOf(name));
        try {
            return call(canonical, args == null ? new Object[0] : args);
        } catch (ComError e) {
            throw e;
        } catch (Exception e) {
            fail(-1, e.getMessage() == null ? e.toString() : e.getMessage());
            throw new ComError(lastCode, lastError, e);
        }
    }

    public void setProperty(String name, Object value) {
        if (idOf(name) < 0) {
            throw new ComError(0x80020006, "Unknown name: " + name);
        }
        properties.put(name.toLowerCase(Locale.ROOT), value);
    }

    /**
     * An unknown or never-set name gives null here, where IDispatch fails the call with an
     * unknown-name error.
     */
    public Object getProperty(String name) {
        return properties.get(name.toLowerCase(Locale.ROOT));
    }

    /** Records an error; returns the code for "return fail(...)" in code-returning methods. */
    protected int fail(int code, String text) {
        lastCode = code;
        lastError = text;
        return code;
    }

    protected void ok() {
        lastCode = 0;
        lastError = "";
    }

    protected static String str(Object[] args, int i) {
        return i < args.length && args[i] != null ? String.valueOf(args[i]) : "";
    }

    protected static int num(Object[] args, int i) {
        Object v = i < args.length ? args[i] : null;
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v == null ? "" : String.valueOf(v).trim();
        return s.isEmpty() ? 0 : (int) Float.parseFloat(s);
    }

    protected static float real(Object[] args, int i) {
        Object v = i < args.length ? args[i] : null;
        if (v instanceof Number) {
            return ((Number) v).floatValue();
        }
        String s = v == null ? "" : String.valueOf(v).trim();
        return s.isEmpty() ? 0f : Float.parseFloat(s);
    }
}
