// Stand-in for the tuner library's marimba.persist.PropertyList: the properties a PropertyObject
// gives and takes.
package marimba.persist;

import java.awt.Color;
import java.awt.Font;

public abstract class PropertyList {
    public abstract void setBoolean(String nm, boolean val, boolean def);
    public abstract void setInteger(String nm, int val, int def);
    public abstract void setLong(String nm, long val, long def);
    public abstract void setString(String nm, String val, String def);
    public abstract void setOption(String nm, Options opts, int val, int def);
    public abstract void setColor(String nm, Color val, Color def);
    public abstract void setFont(String nm, Font val, Font def);
    public abstract void setURL(String nm, String val, String def);
    public abstract void setObject(String nm, Object val, Object def);
    public abstract void setByteArray(String nm, byte[] val, byte[] def);
    public abstract void setObjectArray(String nm, int len, Object[] val);
    public abstract boolean getBoolean(String nm, boolean def);
    public abstract int getInteger(String nm, int def);
    public abstract long getLong(String nm, long def);
    public abstract String getString(String nm, String def);
    public abstract int getOption(String nm, Options opts, int def);
    public abstract Color getColor(String nm, Color def);
    public abstract Font getFont(String nm, Font def);
    public abstract String getURL(String nm, String def);
    public abstract Object getObject(String nm, Object def);
    public abstract byte[] getByteArray(String nm, byte[] def);
    public abstract Object[] getObjectArray(String nm, Object[] def);
}
