/*
 * Gives channel code one context object backed by a CastanetChannel and its environment. Most
 * methods first enable a named privilege target through PrivilegeManager, when both manager and
 * target exist, and then delegate to the channel. "MarimbaAppContextTarget" guards queries, files,
 * logs and profiles, and "MarimbaInternalTarget" guards restart, stop and update. Start,
 * subscribe, unsubscribe and remove are issued by constructing a TunerCommand on the channel's
 * workspace, while media, documents and status text go to the environment. The data directory path
 * and the parameter table are computed on first use and cached.
 */
package netscape.netcast;

import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetEnvironment;
import marimba.castanet.client.CastanetFile;
import marimba.channel.Updates;
import marimba.util.Props;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

//
// ApplicationContext class implements a common interface to be used
// by user code.
//

final
class ApplicationContext implements marimba.channel.ApplicationContext, CastanetConstants {

    private CastanetChannel channel;
    /**
     * Cached data directory path with a trailing separator; null until getDataDirectory is first
     * called.
     */
    private String dataDir;
    private CastanetEnvironment env;
    /**
     * Parameters read from parameters.txt; null until the first getParameter call, then kept even
     * if the file was missing or empty.
     */
    Props param;

    ApplicationContext(CastanetChannel channel) {
	this.channel = channel;
	// The environment is taken once here, so later calls always use this same environment.
	this.env = channel.getEnvironment();
    }

    public URL getBase() {
	return channel.getBase();
    }

    public URL getCodeBase() {
	// The privilege is enabled only when both the manager and the target exist; otherwise the call
	// goes on without it.
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	String codebase = channel.getChannelProperty("codebase");

	if (codebase != null) {
	    if (!codebase.endsWith("/")) {
		codebase = codebase + "/";
	    }
	    try {
		// Resolved against the base, so an absolute codebase URL replaces the base outright.
		return new URL(channel.getBase(), codebase);
	    } catch (MalformedURLException e) {
	    }
	}
	// Used when there is no codebase property or it does not form a valid URL.
	return channel.getBase();
    }

    public URL getDataBase() {
	return channel.getDataBase();
    }

    public boolean channelFileExists(String path) {
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	return channel.fileExists(path);
    }

    public String[] listChannelDirectory(String directory) 
    {
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	return channel.listDirectory(directory);
    }

    public String getDataDirectory() 
    {
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	if (dataDir == null) {
	    // Computed once; the trailing separator lets callers append a file name directly.
	    dataDir = channel.getDataDirectoryCreate().getPath() + File.separatorChar;
	}
	return dataDir;
    }

    public Updates getPendingUpdates() 
    {
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	return channel.getPendingUpdates();
    }

    public String getChannelDirectory() 
    {
	// Throws unconditionally, so no caller gets a path from it.
	throw new RuntimeException("getChannelDirectory() no longer supported");
    }

    public String getServerName() {
	// The transmitter's address; unsubscribeChannel and removeChannel also send their commands to
	// this server.
	return channel.getTransmitter().getAddress();
    }

    public String getChannelName() {
	return channel.getName();
    }

    /**
     * Synchronized so that concurrent first calls load parameters.txt into param only once.
     */
    public synchronized String getParameter(String nm) {
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
	Target target = null;

	if(privMgr != null) 
	    {
		target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	if (param == null) {
	    param = new Props(null, null);

	    // An absent file leaves param empty, and it is not read again, since param is no longer
	    // null.
	    CastanetFile file = channel.getFile("parameters.txt");

	    if (file != null) 
		{
		    InputStream in = file.getInputStream();
			    
		    try {
		    	// A read error is ignored and keeps whatever entries were loaded before it; the
		    	// stream is still closed.
		    	param.load(in);
		    } catch (IOException e) {
		    } finally {
			try {
		    		in.close();
			} catch (IOException e) {
			}
		    }
		}
	}
	// The parameters file takes precedence over channel properties; a name missing from both gives
	// null.
	String val = param.getProperty(nm);

	if (val != null) 
	    {
		return val;
	    }
	return channel.getChannelProperty(nm);
    }

    public void installData(String dir)
    {
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	channel.install(dir);
    }

    public boolean appendLog(byte[] data) 
    {
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	return channel.appendLog(data);
    }

    public boolean appendLog(String data) 
    {
	// Encoded as UTF-8, then passed to the byte[] overload, which enables the privilege again
	// itself.
	byte buf[] = data.getBytes(StandardCharsets.UTF_8);

	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	return appendLog(buf);
    }

    public byte[] getProfile() 
    {
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	return channel.getProfile();
    }

    public boolean setProfile(byte[] data) 
    {
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	return channel.setProfile(data);
    }

    public long publishTime() {

	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	return channel.getPublishTime();
    }

    public long updateTime() 
    {
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	return channel.getUpdateTime();
    }

    /**
     * Restart the channel.
     */
    public void restart() 
    {
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaInternalTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	channel.restart();
    }

    /**
     * Stop the channel.
     */
    public void stop() 
    {
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaInternalTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	channel.stop();
    }

    public void update() {

	// With the network off the call does nothing, not even enabling the privilege.
	if (env.networkEnabled()) {

	    PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	    if(privMgr != null) 
		{
		    Target target = Target.findTarget("MarimbaInternalTarget");

		    if(target != null) 
			{
			    privMgr.enablePrivilege(target);
			}
		}
	    channel.update();
	}
    }

    public void startChannel(String serverName, String channelName) {
	// Starts with an empty argument list; the TunerCommand object is not kept.
	new TunerCommand(channel.getWorkspace(), TunerCommand.START,
	serverName, channelName, new String[0]);
    }

    public void startChannel(String serverName, String channelName,
			    String[] argv) {
	new TunerCommand(channel.getWorkspace(), TunerCommand.START,
	serverName, channelName, argv);
    }

    public void subscribeChannel(String serverName, String channelName) {
	new TunerCommand(channel.getWorkspace(), TunerCommand.SUBSCRIBE,
	serverName, channelName);
    }

    public void unsubscribeChannel(String channelName) {
	// The channel is named on this channel's own server.
	new TunerCommand(channel.getWorkspace(), TunerCommand.UNSUBSCRIBE,
	getServerName(), channelName);
    }

    public void removeChannel(String channelName) {
	new TunerCommand(channel.getWorkspace(), TunerCommand.REMOVE,
	getServerName(), channelName);
    }

    public String[] listChannels() {

	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	// Channels are requested with the status code that getChannelStatus reports as "subscribed".
	CastanetChannel[] channels = channel.getTransmitter().getChannels(403);
	String[] names = new String[channels.length];

	// Counts down from the end, filling names in the same order as channels.
	for (int i = channels.length ; i-- > 0 ; ) {
	    names[i] = channels[i].getName();
	}
	return names;
    }

    public String getChannelStatus(String channelName) {

	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
	Target target = null;

	if(privMgr != null) 
	    {
		target = Target.findTarget("MarimbaAppContextTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	CastanetChannel ch = channel.getTransmitter().getChannel(channelName);

	// The privilege is disabled right after the lookup, so the status mapping below runs without
	// it.
	if (target != null) 
	    {
		privMgr.disablePrivilege(target);
	    }
	if (ch != null) {
	    // Codes 404 to 408 all read as "running"; any other code, or an unknown channel, gives
	    // null.
	    switch (ch.getChannelStatus()) {
	    case 401:
		return "listed";
	    case 402:
		return "unsubscribed";
	    case 403:
		return "subscribed";
	    case 404:
	    case 405:
	    case 406:
	    case 407:
	    case 408:
		return "running";
	    }
	}
	return null;
    }

    public boolean networkEnabled() {
	return env.networkEnabled();
    }

    public boolean enableNetwork() {
	return env.enableNetwork();
    }

    /** Get an AudioClip object.
     * @param url the URL of the audio file.
     */
    public AudioClip getAudioClip(URL url) {
	return env.getAudioClip(url);
    }

    /** Get an Image object.
     * @param url the URL of the image file.
     */
    public Image getImage(URL url) {
	return env.getImage(url);
    }

    /** Show a URL.
      * @param url The URL to show.
      */
    public void showDocument(URL url) {
	// The URL is passed as text with a null frame, as showDocument(String) does.
	env.showDocument(url.toExternalForm(), null);
    }

    /** Show a URL.
      * @param url The URL to show.
      * @param frame The frame to show the url in.
      */
    public void showDocument(URL url, String frame) {
	env.showDocument(url.toExternalForm(), frame);
    }

    /** Show a URL.
      * @param url The String URL to show.
      */
    public void showDocument(String url) {
	env.showDocument(url, null);
    }

    /** Show a URL.
      * @param url The String URL to show.
      * @param frame The frame to show the url in.
      */
    public void showDocument(String url, String frame) {
	env.showDocument(url, frame);
    }

    /** Set the text that should be displayed in a "status window."
      * @param msg The message to display.
      */
    public void showStatus(String msg) {
	env.showStatus(msg);
    }
}
