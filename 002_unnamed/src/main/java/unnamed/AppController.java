package unnamed;

import com.sk.jclient.Main;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class AppController implements EventListener {
	public final String appDirectory;
	public final boolean showBusyDialog;
	public final String imei;
	public final String startupPage;
	public final String homeUrl;
	public final String userAgent;
	public boolean qaTest = false;
	public boolean asyncImages = true;
	public static boolean isBusy;
	public static boolean busyDialogEnabled;
	public static boolean rendering = false;
	public static byte flags;
	public static String busyMessage;
	private Stack history;
	private static final Hashtable handlers = new Hashtable();
	public Main main;
	public SyncStatus updater;
	public EventCounter bufferStats;
	public EventLog logger;
	public ScriptEngine scriptEngine;
	public String keyCallback;
	private String currentUrl;
	public static FileUtil resources;
	private ScriptCommand navigation;
	private static final ScriptCommand updateCommand = new ScriptCommand("contentserver", "doupdate", null);
	private TimerTask timerTask;
	public boolean permissionsPrompted;
	public final long updateInterval;
	public final String syncPrompt;
	public final boolean syncWithTemp;
	public final boolean copyFilesLater;
	public boolean heartbeatPushEnabled;
	public final String defaultSyncCallback;
	public final String heartbeatPushXml;
	public final String copyFilesStartupXml;
	public String fallbackPage;

	/**
	 * Reads every setting once, at construction; later changes to the settings do not reach these
	 * final fields. UseFileSystem is applied first because it decides whether file read/write
	 * permissions are checked below.
	 */
	public AppController(Main main) {
		this.timerTask = null;
		this.permissionsPrompted = false;
		String value;
		if ((value = Main.instance.getValue("UseFileSystem")) != null) {
			FileUtil.useFileSystem = UiComponent.parseBoolean(value);
		}

		int readPermission;
		String text;
		if (FileUtil.useFileSystem) {
			readPermission = Main.instance.checkPermission("javax.microedition.io.Connector.file.read");
			int writePermission = Main.instance.checkPermission("javax.microedition.io.Connector.file.write");
			// Permissions are requested only if PromptForPermissions is set and read or write
			// permission is not already granted (result other than 1).
			if ((readPermission != 1 || writePermission != 1) && (text = Main.instance.getValue("PromptForPermissions")) != null) {
				this.permissionsPrompted = UiComponent.parseBoolean(text);
				if (this.permissionsPrompted) {
					main.requestPermissions();
				}
			}
		}

		String name;
		// The file root comes from the FileSystemRoot app property, then the fileconn.dir.private
		// system property, then the filconn.dir.private property, then the first file system root.
		if ((text = Main.instance.getAppProperty("FileSystemRoot")) == null) {
			text = System.getProperty("fileconn.dir.private");
		}

		if (text == null) {
			text = System.getProperty("filconn.dir.private");
		}

		Enumeration roots;
		// The first root is used only if permissions were not prompted for.
		if (text == null && !this.permissionsPrompted && (roots = FileSystemRegistry.listRoots()).hasMoreElements()) {
			name = (String)roots.nextElement();
			text = name.startsWith("file:") ? name : "file:///" + name;
		}

		if ((name = Main.instance.getValue("AppDirectory")) == null) {
			this.appDirectory = text;
		} else {
			this.appDirectory = text + name;
		}

		if ((value = Main.instance.getValue("SyncWithTemp")) == null) {
			this.syncWithTemp = false;
		} else {
			this.syncWithTemp = UiComponent.parseBoolean(value);
		}

		if ((value = Main.instance.getValue("ShowBusyDialog")) == null) {
			this.showBusyDialog = false;
		} else {
			this.showBusyDialog = UiComponent.parseBoolean(value);
		}

		Main.instance.getValue("HttpPullFile");
		this.homeUrl = main.getHomeUrl();
		this.fallbackPage = main.getFallbackPage();
		long interval = 0L;

		// A missing UpdateTime makes Long.parseLong throw NumberFormatException, which leaves the
		// interval at 0.
		try {
			interval = Long.parseLong(Main.instance.getValue("UpdateTime"));
		} catch (NumberFormatException e) {
			;
		}

		// Intervals under one minute become 0. start only schedules updates when updateInterval >
		// 0, so this turns periodic updates off.
		if (interval < 60000L) {
			interval = 0L;
		}

		this.updateInterval = interval;
		this.userAgent = Main.instance.getValue("UserAgent");
		if ((value = Main.instance.getValue("QATest")) != null) {
			this.qaTest = UiComponent.parseBoolean(value);
		}

		if ((value = Main.instance.getValue("AsyncImages")) != null) {
			this.asyncImages = UiComponent.parseBoolean(value);
			Main.instance.fileUtil.synchronousImages = !this.asyncImages;
		}

		if ((text = main.getStartupPage()) != null && text.length() > 0) {
			this.startupPage = text;
		} else {
			this.startupPage = "/CA/startup.js";
		}

		// An empty SyncAsk leaves syncPrompt null, and start then skips the sync prompt page.
		if ((text = Main.instance.getValue("SyncAsk")).length() > 0) {
			this.syncPrompt = text;
		} else {
			this.syncPrompt = null;
		}

		if ((text = Main.instance.getValue("CopyFilesLater")) != null) {
			this.copyFilesLater = UiComponent.parseBoolean(text);
		} else {
			this.copyFilesLater = false;
		}

		if ((text = Main.instance.getValue("HeartbeatPushEnabled")) != null) {
			this.heartbeatPushEnabled = UiComponent.parseBoolean(text);
		} else {
			this.heartbeatPushEnabled = false;
		}

		String arabic;
		if ((arabic = Main.instance.getValue("SupportArabic")) != null) {
			Font.supportArabic = UiComponent.parseBoolean(arabic);
		} else {
			Font.supportArabic = false;
		}

		this.defaultSyncCallback = Main.instance.getValue("DefaultSyncCallback");
		this.heartbeatPushXml = Main.instance.getValue("HeartbeatPushXML");
		this.copyFilesStartupXml = Main.instance.getValue("CopyFilesStartupXML");
		this.imei = Main.instance.getSetting("ImeiPropertyName");
		resources = main.fileUtil;
		// This one command object is reused and changed in place for later navigation, error
		// follow-ups and exit. By default it targets homeUrl.
		this.navigation = new ScriptCommand("navigator", "next", new ScriptValue[]{new ScriptValue(this.homeUrl)});
		this.main = main;
		busyDialogEnabled = this.showBusyDialog;
		this.history = new Stack();
		this.scriptEngine = ScriptEngine.getInstance();
		this.scriptEngine.controller = this;
		this.updater = new SyncStatus(this);
	}

	/**
	 * Runs the startup script, restores the flags, handles any pending push SMS or picks the first
	 * page, then arms the update timer.
	 */
	public final void start() {
		if (resources.exists(this.startupPage)) {
			this.scriptEngine.loadScript(this.startupPage, null);
		}

		this.bufferStats = new EventCounter();
		this.bufferStats.reset();
		this.logger = new EventLog();
		EventLog.reset();

		try {
			flags = this.main.readBytes("flags")[0];
			// Bit 0 is always cleared from the stored flags. A missing or unreadable record gives
			// 0.
			flags &= -2;
		} catch (Exception e) {
			flags = 0;
		}

		try {
			long delay = this.getRemainingUpdateTime();
			boolean alarmFired = false;
			// An alarm time within the last 10 s counts as a heartbeat wake-up. An older one
			// forces the next update 5000 ms out. E.g. an alarm 3 s ago has fired, while one 20 s
			// ago gives a 5 s delay.
			if (this.heartbeatPushEnabled) {
				try {
					long alarmTime = Long.parseLong(this.main.getValue("push_alarm_time"));
					long now = System.currentTimeMillis();
					if (alarmTime < now) {
						if (alarmTime + 10000L > now) {
							alarmFired = true;
						} else {
							delay = 5000L;
						}
					}
				} catch (NumberFormatException e) {
					;
				}
			}

			// When a pushed SMS is handled, no first page is opened from here.
			if (!this.hasSmsConnection()) {
				// First page priority: sync prompt (flag bit 1), heartbeat XML, copy-files XML,
				// then the fallback page. Otherwise homeUrl, set in the constructor, is used.
				if ((flags & 2) != 0 && this.syncPrompt != null) {
					this.navigation.args[0] = new ScriptValue(this.syncPrompt);
				} else if (alarmFired && this.heartbeatPushXml.length() > 0) {
					this.navigation.args[0] = new ScriptValue(this.heartbeatPushXml);
				} else if (hasSyncFiles() && this.copyFilesStartupXml.length() > 0) {
					this.navigation.args[0] = new ScriptValue(this.copyFilesStartupXml);
				} else if (this.fallbackPage != null && !Display.getDisplay(this.main).flashBacklight(10) && System.getProperty("com.sonyericsson.java.platform") != null) {
					this.navigation.args[0] = new ScriptValue(this.fallbackPage);
				}

				this.handleCommand(this.navigation);
			}

			try {
				if (Main.timer != null && this.updateInterval > 0L) {
					// A zero or negative delay means an update is overdue. scheduleUpdate runs it
					// now and arms the next timer itself.
					if (delay <= 0L) {
						this.scheduleUpdate();
						return;
					}

					this.timerTask = new TimerTask() {
						private final AppController owner;

						{
							this.owner = AppController.this;
						}

						public final void run() {
							this.owner.scheduleUpdate();
						}
					};
					Main.timer.schedule(this.timerTask, delay);
				}
			} catch (NullPointerException e) {
				return;
			} catch (NumberFormatException e) {
				;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.navigation.target = "navigator";
			this.navigation.name = "exit";
			this.showAlert(Messages.get("error"), e.getMessage(), null, AlertType.ERROR, null, this.navigation);
			return;
		}
	}

	public final void handleCommand(ScriptCommand command) {
		try {
			// A null command (e.g. a page with no default command) only clears the busy state.
			if (command == null) {
				this.setBusy(false, null);
				return;
			}

			if (command.target.equals("navigator")) {
				if (command.name.equals("flushimagecache")) {
					if (FileUtil.imageCache == null) {
						return;
					}

					FileUtil.imageCache.clear();
				} else {
					this.handleNavigator(command);
				}
			} else {
				if (!command.target.equals("contentserver")) {
					return;
				}

				this.handleContentServer(command);
			}
		} catch (Exception e) {
			// Both rendering and isBusy are reset so the next "next" is not refused. The alert
			// then goes back if there is history, or exits otherwise.
			e.printStackTrace();
			rendering = false;
			isBusy = false;
			this.navigation.target = "navigator";
			String text;
			if (this.history != null && this.history.size() > 0) {
				text = "back";
			} else {
				text = "exit";
			}

			this.navigation.name = text;
			text = e.getMessage();
			this.showAlert(Messages.get("error"), text, null, AlertType.ERROR, null, this.navigation);
		}
	}

	/**
	 * Handlers are created by class name with a no-arg constructor and cached in the static table
	 * by name. Unknown names return null and are not cached.
	 */
	private CommandHandler createHandler(String name) throws Exception {
		CommandHandler handler;
		if ((handler = (CommandHandler)handlers.get(name)) == null) {
			if ("device".equals(name)) {
				handler = (CommandHandler)Class.forName("unnamed.CommandDispatcher").newInstance();
			} else if ("sync".equals(name)) {
				handler = (CommandHandler)Class.forName("unnamed.SyncCommandHandler").newInstance();
			} else if ("channelmanager".equals(name)) {
				handler = (CommandHandler)Class.forName("unnamed.ChannelCommands").newInstance();
			} else if ("contactsmanager".equals(name)) {
				handler = (CommandHandler)Class.forName("unnamed.ContactsCommands").newInstance();
			} else if ("multimedia".equals(name)) {
				handler = (CommandHandler)Class.forName("unnamed.MultimediaHandler").newInstance();
			} else if ("qatest".equals(name)) {
				handler = (CommandHandler)Class.forName("unnamed.QaTestCommands").newInstance();
			} else {
				if (!"apploader".equals(name)) {
					return null;
				}

				handler = (CommandHandler)Class.forName("unnamed.MidletHandler").newInstance();
			}

			registerHandler(name, handler);
		}

		return handler;
	}

	public final synchronized void exit(boolean disableAlarm) {
		// Pushing the alarm out by 315360000000 ms (3650 days) and clearing heartbeatPushEnabled
		// keeps scheduleUpdate from registering a new alarm.
		if (disableAlarm) {
			try {
				// push the wake-up alarm far into the future
				PushRegistry.registerAlarm(this.main.getClass().getName(), System.currentTimeMillis() + 315360000000L);
			} catch (Exception e) {
				;
			}

			this.heartbeatPushEnabled = false;
		}

		if (this.main != null) {
			this.main.destroyApp(true);
		} else {
			this.shutdown();
		}
	}

	public final synchronized void shutdown() {
		// Pending sync_files are copied before shutdown unless permissions were prompted for. The
		// display is hidden first.
		if (!this.permissionsPrompted && hasSyncFiles()) {
			this.hideDisplay();
			this.updater.doUpdateCopy(new ScriptCommand("contentserver", "doupdatecopy", null));
		}

		this.scriptEngine.cancelAll();
		if (this.timerTask != null) {
			this.timerTask.cancel();
		}

		// Every cached handler is stopped and removed, so handlers are created fresh after a
		// restart.
		Enumeration keys = handlers.keys();

		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			((CommandHandler)handlers.get(key)).stop();
			handlers.remove(key);
		}

		if (resources != null) {
			resources.cleanup(true);
		}

	}

	private static boolean hasSyncFiles() {
		if (resources != null && resources.exists("sync_files")) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isDisplayShown() {
		Displayable current;
		return (current = Display.getDisplay(this.main).getCurrent()) != null && current.isShown();
	}

	public final void hideDisplay() {
		this.main.shown = false;
		Display.getDisplay(this.main).setCurrent(null);
	}

	private final void scheduleTimer(ScriptCommand command) {
		// Falls back to 60000 ms when the first argument is not a number.
		long delay = 60000L;

		try {
			delay = Long.parseLong((String)command.args[0].value);
		} catch (NumberFormatException e) {
			;
		}

		Main.timer.schedule(new TimerTask() {
			public final void run() {
			}
		}, delay);
	}

	private final void handleContentServer(ScriptCommand command) {
		if (command.name.equals("timer")) {
			this.scheduleTimer(command);
		} else {
			if (command.name.equals("doupdate")) {
				this.updater.startSync(command);
				return;
			}

			if (command.name.equals("doupdatecopy")) {
				this.updater.doUpdateCopy(command);
				return;
			}
		}

	}

	private final void handleNavigator(ScriptCommand command) throws IOException {
		// Runs for every navigator command, so media and running scripts stop even on back,
		// refresh or exit.
		this.releaseMultimedia();
		if (command.name.equals("next")) {
			// Navigation requests that arrive while a page is still loading are dropped, not
			// queued.
			if (rendering) {
				System.out.println("WARNING: still rendering previous page");
				return;
			}

			resources.cleanup(false);
			// A third argument of "b" marks back and refresh navigation, which must not push the
			// page being left onto history.
			if (command.args.length != 3 || !"b".equals(command.args[2].toString())) {
				String[] entry = new String[2];
				entry[0] = this.currentUrl;

				try {
					entry[1] = PageCanvas.getInstance().getFocusedId();
				} catch (NullPointerException e) {
					;
				}

				int size = this.history.size();

				// If the page being left is already in history at position index > 0, history is
				// cut to its first index-1 entries before the push. E.g. [A,B,C,D] while leaving C
				// becomes [A], then [A,C].
				for(int index = size - 1; index >= 0; --index) {
					String[] previous = (String[])this.history.elementAt(index);
					if (entry[0].equals(previous[0]) && index > 0) {
						this.history.setSize(index - 1);
						break;
					}
				}

				if (entry[0] != null) {
					this.history.push(entry);
				}
			}

			this.currentUrl = command.args[0].toString();
			// URLs with no protocol are resolved through FileUtil.resolve before reading.
			if (FileUtil.getProtocol(this.currentUrl).equals("")) {
				this.currentUrl = FileUtil.resolve(this.currentUrl);
			}

			byte[] content;
			try {
				// rendering is set before the read. Every exit path below clears it again.
				rendering = true;
				content = resources.read(this.currentUrl);
			} catch (IllegalArgumentException e) {
				rendering = false;
				return;
			} catch (IOException e) {
				rendering = false;
				this.navigation.name = "back";
				e.printStackTrace();
				this.showAlert(Messages.get("error"), e.getMessage(), null, AlertType.ERROR, null, this.navigation);
				return;
			}

			PageCanvas.getInstance().clearPage();
			PageCanvas.getInstance().resetFocus();
			// A null result from preprocess redirects to homeUrl. rendering must be cleared first,
			// or that nested "next" would be refused.
			if ((content = this.scriptEngine.preprocess(content, this.currentUrl, true)) == null) {
				this.navigation.name = "next";
				this.navigation.args = new ScriptValue[]{new ScriptValue(this.homeUrl)};
				rendering = false;
				this.handleCommand(this.navigation);
				return;
			}

			PageCanvas.getInstance().preparePage();
			PageLoader.loadPage(content);
			Element focused;
			// The second argument is an element id to refocus, as saved in a history entry.
			if (command != null && command.args.length > 1 && command.args[1] != null && (focused = PageCanvas.getInstance().findById(command.args[1].toString())) != null) {
				focused.setAttribute("focused", ScriptValue.TRUE);
			}

			PageCanvas.getInstance().refresh();
			rendering = false;
		} else {
			if ("back".equals(command.name)) {
				if (this.history.isEmpty()) {
					return;
				}

				int count = 1;
				// A single numeric argument sets how many entries to pop. Otherwise one entry is
				// popped. Popping stops early when history runs out.
				if (command.args.length == 1) {
					try {
						count = Integer.parseInt(command.args[0].toString());
					} catch (NumberFormatException e) {
						;
					}
				}

				String[] entry = null;
				for(int index = 0; index < count && this.history.size() > 0; ++index) {
					entry = (String[])this.history.pop();
				}

				// A back to a different URL reloads it with the saved focus id and "b". A back to
				// the same URL only repaints.
				if (entry[0] != null && !this.currentUrl.equals(entry[0])) {
					this.navigation.name = "next";
					this.navigation.args = new ScriptValue[]{new ScriptValue(entry[0]), new ScriptValue(entry[1]), new ScriptValue("b")};
					this.handleCommand(this.navigation);
					return;
				}

				PageCanvas.getInstance().refresh();
				return;
			}

			if ("refresh".equals(command.name)) {
				// Reloads the current URL with "b" so history stays unchanged.
				this.handleCommand(new ScriptCommand("navigator", "next", new ScriptValue[]{new ScriptValue(this.currentUrl), null, new ScriptValue("b")}));
			} else {
				if ("exit".equals(command.name)) {
					boolean disableAlarm = false;
					if (command.args != null && command.args.length > 0) {
						disableAlarm = UiComponent.parseBoolean(command.args[0].toString());
					}

					this.exit(disableAlarm);
					return;
				}

				if ("minimize".equals(command.name)) {
					Display.getDisplay(this.main).setCurrent(null);
					return;
				}

				if ("executefocused".equals(command.name)) {
					UiComponent component;
					if ((component = PageCanvas.getInstance().getFocused()) != null && component.onClickHandler != null) {
						this.scriptEngine.execute(component.onClickHandler.cell, component);
					}

					return;
				}
			}
		}

		// Reached after a completed "next", after "refresh", and for unrecognised navigator names.
		// The page's default command then runs, and if it is null only the busy state is cleared.
		PageCanvas.getInstance().refresh();
		this.handleCommand(PageCanvas.getInstance().page.getDefaultCommand());
	}

	private final void releaseMultimedia() {
		CommandHandler handler;
		if ((handler = (CommandHandler)handlers.get("multimedia")) != null) {
			handler.stop();
		}

		this.scriptEngine.cancelAll();
	}

	public static void setMultimediaPlaying(boolean playing) {
		MultimediaHandler handler;
		if ((handler = (MultimediaHandler)handlers.get("multimedia")) != null) {
			handler.setPlaying(playing);
		}

	}

	private void processActions(Action[] actions) {
		if (actions != null) {
			for(int index = 0; index < actions.length; ++index) {
				this.scriptEngine.execute(actions[index].cell, actions[index].target);
			}
		}

	}

	public final void showDisplay() {
		if (Main.active) {
			this.main.shown = true;
			Display.getDisplay(this.main).setCurrent(PageCanvas.getInstance());
		}

	}

	public final synchronized void setBusy(boolean busy, String message) {
		if (busy) {
			isBusy = true;
			busyMessage = message;
		} else {
			isBusy = false;
			busyMessage = null;
			if (busyDialogEnabled) {
				// Sets bits 2, 4 and 8 (14) of updateFlags once busy ends, and only when the busy
				// dialog is enabled.
				PageCanvas.getInstance().updateFlags |= 14;
			}

		}
	}

	public final void onEvent(UiComponent component, byte type, Object data) {
		switch(type) {
		// Event 118 runs its action on a new thread. Event 124 runs it on the caller's thread.
		case 118:
			(new Thread() {
				private final Object action;
				private final AppController owner;

				{
					this.owner = AppController.this;
					this.action = data;
				}

				public final void run() {
					Cell cell = ((Action)this.action).cell;
					this.owner.scriptEngine.execute(cell, ((Action)this.action).target);
				}
			}).start();
			break;
		case 119:
			try {
				String scriptName = PageCanvas.getInstance().page.onResizeScript;
				Cell scriptCell = PageCanvas.getInstance().page.resizeHandler;
				// The resize script runs only when both its name and its cell are set. Any failure
				// is ignored.
				if (!scriptName.equals("") && scriptCell != null) {
					this.scriptEngine.run(scriptCell);
				}
			} catch (Exception e) {
				;
			}
			break;
		case 123:
			this.showErrorCallback((TaggedString)data);
			break;
		case 124:
			Cell cell = ((Action)data).cell;
			this.scriptEngine.execute(cell, ((Action)data).target);
		}

	}

	private void showErrorCallback(TaggedString error) {
		if (this.scriptEngine.hasFunction("errorCallback")) {
			// errorCallback receives value, kind and name, in that order.
			ScriptValue[] args = new ScriptValue[3];
			args[0] = new ScriptValue(error.value);
			args[1] = new ScriptValue(error.kind);
			args[2] = new ScriptValue(error.name);
			this.scriptEngine.callWithArgs("errorCallback", args);
		}

	}

	public final boolean onKey(int keyCode, int gameAction, int x, int y) {
		if (this.keyCallback != null) {
			if (this.scriptEngine.hasFunction(this.keyCallback)) {
				ScriptValue[] args = new ScriptValue[4];
				args[0] = new ScriptValue(keyCode);
				args[1] = new ScriptValue(gameAction);
				args[2] = new ScriptValue(x);
				args[3] = new ScriptValue(y);
				this.scriptEngine.callWithArgs(this.keyCallback, args);
			}

			// Once a key callback name is set, every key counts as handled, even if no such script
			// function exists.
			return true;
		} else {
			return false;
		}
	}

	private static synchronized void registerHandler(String name, CommandHandler handler) {
		if (handler != null && name != null) {
			handlers.put(name, handler);
		}

	}

	public static synchronized void unregisterHandler(String name) {
		handlers.remove(name);
	}

	private void showAlert(String title, String text, Image image, AlertType type, String callback, ScriptCommand followUp) {
		Alert alert;
		(alert = new Alert(title, text, image, type)).setTimeout(Alert.FOREVER);
		alert.addCommand(Alert.DISMISS_COMMAND);
		alert.setCommandListener(new CommandListener() {
			private final String callbackName;
			private final ScriptCommand pendingCommand;
			private final AppController owner;

			{
				this.owner = AppController.this;
				this.callbackName = callback;
				this.pendingCommand = followUp;
			}

			public final void commandAction(Command command, Displayable displayable) {
				if (command == Alert.DISMISS_COMMAND) {
					// Wakes any thread waiting on this listener's monitor.
					synchronized(this) {
						this.notifyAll();
					}

					// After dismissal a script callback wins, then the follow-up command. With
					// neither, the page is shown again.
					if (this.callbackName != null) {
						this.owner.scriptEngine.call(this.callbackName);
					} else if (this.pendingCommand != null) {
						this.owner.handleCommand(this.pendingCommand);
					} else {
						PageLoader.showPage();
					}

					if (displayable == null) {
						this.owner.exit(false);
					}
				}

			}
		});
		// The alert is put on screen only while the app is shown.
		if (this.main.shown) {
			Display.getDisplay(this.main).setCurrent(alert);
		}

	}

	private boolean hasSmsConnection() {
		String[] connections;
		// Only the first push connection whose name starts with "sms" (any case) is used. One
		// message is received from it. Any failure returns false, and start then opens a page as
		// usual.
		if ((connections = PushRegistry.listConnections(true)) != null && connections.length != 0) {
			for (int index = 0; index < connections.length; ++index) {
				if (connections[index].toLowerCase().startsWith("sms")) {
					MessageConnection connection = null;

					try {
						try {
							connection = (MessageConnection)Connector.open(connections[index]);
						} catch (Exception e) {
							;
						}

						this.receiveSms(connection);
						connection.close();
					} catch (Exception e) {
						return false;
					} finally {
						if (connection != null) {
							try {
								connection.close();
							} catch (Exception e) {
								;
							}
						}

					}

					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	private void receiveSms(MessageConnection connection) throws IOException {
		Message message;
		// Only text messages are handled. The payload is parsed as script and run as one action.
		if ((message = connection.receive()) instanceof TextMessage) {
			Action[] actions;
			(actions = new Action[1])[0] = new Action(Messages.get("incoming_SMS"), 8, 1, ScriptEngine.parse(((TextMessage)message).getPayloadText()), ((TextMessage)message).getPayloadText(), null);
			this.processActions(actions);
		}

	}

	/**
	 * A missing or non-numeric last_updated gives 5000 ms. Otherwise the result is last_updated +
	 * updateInterval - now, e.g. 1000000 + 3600000 - 2000000 = 2600000. A negative value means the
	 * update is overdue.
	 */
	private long getRemainingUpdateTime() {
		long lastUpdated = 0L;

		try {
			lastUpdated = Long.parseLong(this.main.getValue("last_updated"));
		} catch (NumberFormatException e) {
			return 5000L;
		}

		return lastUpdated + this.updateInterval - System.currentTimeMillis();
	}

	public final boolean scheduleUpdate() {
		// last_updated is written before the delay is computed, so the next delay comes out at
		// about updateInterval.
		byte[] data = Long.toString(System.currentTimeMillis()).getBytes();
		this.main.writeBytes("last_updated", data);
		long delay;
		long alarmTime = (delay = this.getRemainingUpdateTime()) + System.currentTimeMillis();
		this.timerTask = new TimerTask() {
			private final AppController owner;

			{
				this.owner = AppController.this;
			}

			public final void run() {
				this.owner.scheduleUpdate();
			}
		};

		try {
			Main.timer.schedule(this.timerTask, delay);
		} catch (IllegalArgumentException e) {
			return false;
		}

		// The push alarm matches the timer's due time and is saved so start can tell a heartbeat
		// wake-up apart.
		if (this.heartbeatPushEnabled) {
			try {
				PushRegistry.registerAlarm(this.main.getClass().getName(), alarmTime);
				data = Long.toString(alarmTime).getBytes();
				this.main.writeBytes("push_alarm_time", data);
			} catch (Exception e) {
				;
			}
		}

		// No new sync starts while one is already running.
		if (!SyncStatus.isUpdating()) {
			this.updater.startUpdate(updateCommand);
		}

		return true;
	}

	public static String getServerUrl() {
		// The two settings are joined with no separator added.
		return Main.instance.getValue("SKServer") + Main.instance.getValue("SKServlet");
	}

	public static String getSegment() {
		return Main.instance.getValue("SurfSyncSegment");
	}

	public final CommandHandler getHandler(String name) {
		try {
			// "log" and "skbufstat" map to the controller's own objects. Any error while creating
			// another handler gives null.
			CommandHandler handler = "log".equals(name) ? this.logger : "skbufstat".equals(name) ? this.bufferStats : this.createHandler(name);
			return handler;
		} catch (Throwable e) {
			return null;
		}
	}

	public final boolean isPreviewMode() {
		return this.main.previewMode;
	}
}
