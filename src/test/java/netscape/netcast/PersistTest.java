/*
 * Tests PersistentState: freezing a PropertyObject into a PersistentObject and thawing it back for
 * every property kind PropertyList offers. An object referenced twice must thaw as one object. An
 * unknown class name makes thaw return null and set error. Channel classes, including one defined
 * from bytes in the state, are resolved through the running channel's thread group.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.io.File;

import marimba.persist.Options;
import marimba.persist.PersistentObject;
import marimba.persist.PersistentState;
import marimba.persist.PropertyList;
import marimba.persist.PropertyObject;
import marimba.persist.URLClassLoader;

import org.junit.Test;

public class PersistTest {
    public static class Thing implements PropertyObject {
	/**
	 * Maps the names small and large to 1 and 2 for the size option.
	 */
	static Options sizes = new Options(new String[] {"small", "large"}, new int[] {1, 2});
	boolean flag;
	int count;
	long time;
	String name;
	int size = 1;
	Color color;
	Font font;
	String url;
	byte[] bytes;
	Object part;
	Object[] parts;

	public void getProperties(PropertyList list) {
	    list.setBoolean("flag", flag, false);
	    list.setInteger("count", count, 0);
	    list.setLong("time", time, 0);
	    list.setString("name", name, null);
	    list.setOption("size", sizes, size, 1);
	    list.setColor("color", color, null);
	    list.setFont("font", font, null);
	    list.setURL("url", url, null);
	    list.setByteArray("bytes", bytes, null);
	    list.setObject("part", part, null);
	    // A null array is written with count 0.
	    list.setObjectArray("parts", (parts == null) ? 0 : parts.length, parts);
	}

	public void setProperties(PropertyList list) {
	    flag = list.getBoolean("flag", false);
	    count = list.getInteger("count", 0);
	    time = list.getLong("time", 0);
	    name = list.getString("name", null);
	    size = list.getOption("size", sizes, 1);
	    color = list.getColor("color", null);
	    font = list.getFont("font", null);
	    url = list.getURL("url", null);
	    bytes = list.getByteArray("bytes", null);
	    part = list.getObject("part", null);
	    parts = list.getObjectArray("parts", null);
	}
    }

    @Test
    public void freezesAndThawsEveryKind() throws Exception {
	Thing thing = new Thing();
	Thing shared = new Thing();
	shared.name = "shared";
	thing.flag = true;
	thing.count = 7;
	// 1L << 40 is beyond int range, so the long must be kept in full.
	thing.time = 1L << 40;
	thing.name = "thing";
	thing.size = 2;
	thing.color = new Color(1, 2, 3);
	thing.font = new Font("Serif", Font.BOLD, 12);
	thing.url = "http://host/";
	thing.bytes = new byte[] {1, 2};
	thing.part = shared;
	// shared is referenced as part and as parts[0]; the array also holds a null and a default
	// Thing.
	thing.parts = new Object[] {shared, null, new Thing()};

	PersistentState ps = new PersistentState();
	PersistentObject state = ps.freeze(thing);
	// The frozen state names its class, and thaw uses that name to create the object.
	assertEquals(Thing.class.getName(), state.get("class"));
	Thing copy = (Thing)new PersistentState().thaw(state);
	assertFalse(ps.error);
	assertTrue(copy.flag);
	assertEquals(7, copy.count);
	assertEquals(1L << 40, copy.time);
	assertEquals("thing", copy.name);
	assertEquals(2, copy.size);
	assertEquals(new Color(1, 2, 3), copy.color);
	assertEquals(new Font("Serif", Font.BOLD, 12), copy.font);
	assertEquals("http://host/", copy.url);
	assertArrayEquals(new byte[] {1, 2}, copy.bytes);
	assertEquals("shared", ((Thing)copy.part).name);
	// one object frozen twice is thawed once
	assertSame(copy.part, copy.parts[0]);
	assertNull(copy.parts[1]);
	// A default Thing thaws with its null name unchanged.
	assertNull(((Thing)copy.parts[2]).name);
    }

    @Test
    public void unknownClassIsAnError() throws Exception {
	PersistentObject state = new PersistentState().freeze(new Thing());
	// Replacing the class name with one that can't be found makes thaw fail.
	state.add("class", 2, "NoSuchThing");
	PersistentState ps = new PersistentState();
	assertNull(ps.thaw(state));
	assertTrue(ps.error);
    }

    @Test
    public void channelClassesThawThroughItsThreadGroup() throws Exception {
	Tuner.start();
	// The "persist" argument sends Probe through its freeze and thaw branch. "loader true" is its
	// last record, so the earlier records are already present when it arrives.
	RunnerTest.start("probe", "persist");
	Tuner.waitForEvent("loader true");
	assertTrue(Tuner.events.contains("thawed true"));
	assertTrue(Tuner.events.contains("script Scripted true true"));
	Tuner.get("probe").stop();
	Tuner.waitFor("probe", 403);

	// outside a channel: the parent loader, then the URL
	URLClassLoader byURL = new URLClassLoader(null, new File(Tuner.channels, "probe/classes/").toURI().toURL());
	// A loader whose parent is byURL returns the parent's class, so the parent is asked before the
	// URL.
	assertSame(byURL.loadClass("Probe"), new URLClassLoader(byURL).loadClass("Probe"));
    }
}
