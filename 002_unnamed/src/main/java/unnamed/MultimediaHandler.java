/*
 * Plays audio and video for script commands. play and playvideo each build a Player on a new
 * thread, prepare and start it, then run a one-second timer that reports the position to a script
 * callback. Other commands pause, resume, stop, seek, change the volume or toggle full screen on
 * the current player. Player events reach playerUpdate and go to the callback as numbered events.
 * End of the last loop, close and stop all lead to release, which tears down the video control,
 * timer, player and any file stream. videoMode, cancelled, the file connection and the media
 * stream are static, so all instances share them.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.sk.jclient.Main;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MultimediaHandler implements CommandHandler, PlayerListener {
	/**
	 * The current player, or null; set by the worker threads before prepare and cleared by
	 * release.
	 */
	private Player player;
    /**
     * setPlaying(true) restarts playback only while this is true, so resume has no effect unless
     * pause set it.
     */
    public boolean paused;
	/**
	 * Makes the STARTED event report event 1 once per playback, since a player started again after
	 * a pause posts STARTED again.
	 */
	private boolean started = false;
	/**
	 * Obtained in prepare only in video mode; the display setters below do nothing while it is
	 * null.
	 */
	private VideoControl videoControl;
	public boolean fullScreen;
	private boolean visible = true;
	/**
	 * Degrees; prepare accepts 90, 180 and 270 and resets any other value to 0.
	 */
	public int rotation = 0;
	/**
	 * Requested video size; 0 or less on an axis means the source size for that axis.
	 */
	private int width;
	private int height;
	/**
	 * Requested video position; a negative coordinate on either axis places the video at 0,0.
	 */
	private int displayX;
	private int displayY;
	private static boolean videoMode = false;
	/**
	 * Level 0 to 100 applied by prepare; setvolume clamps it, while playvideo stores its argument
	 * as given.
	 */
	private int volume = 100;
	private static FileConnection fileConnection = null;
	private static InputStream mediaStream = null;
	/**
	 * Set by stop and cleared at the start of every execute; prepare refuses to start while it is
	 * set.
	 */
	private static boolean cancelled;
	private AppController host;
	private ScriptCommand command;
	/**
	 * Loops left, copied from the prepared loop count; -1 means endless and is never counted down.
	 */
	private int remainingLoops;
	private Timer positionTimer;
	/**
	 * Name of the script function that receives events; null means no events are sent.
	 */
	private String callback = null;
	/**
	 * Last media time reported by the timer, so an unchanged position is not reported again.
	 */
	private long lastMediaTime;
	/**
	 * When null, release also unregisters this handler from the controller.
	 */
	public VideoElement videoElement = null;

	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			// Endless looping (-1) or an already finished count ignores end of media.
			if (remainingLoops <= 0) return;
			if (remainingLoops > 0 && --remainingLoops == 0) {
				if (this.player != null) {
					// Sent before release because release sets the player to null; for example
					// with 2 loops the first end leaves 1, and the second reaches 0 and finishes.
					sendEvent(7, "0", this.player.getMediaTime(), this.player.getDuration());
				}
				release();
				started = false;
			}
		} else if ((event.equals(PlayerListener.STARTED)) && (!started)) {
			// Clears the loading indicator set by execute once playback has actually begun.
			sendEvent(1, "0", 0, 0);
			host.setBusy(false, null);
			started = true;
		} else if (event.equals(PlayerListener.CLOSED)) {
			// Players closed by release or createPlayer lose this listener first, so this branch
			// handles closes from other causes.
			release();
			started = false;
		} else if (event.equals("bufferingStarted")) {
			sendEvent(4, "0", 0, 0);
		} else if (event.equals("bufferingStopped")) {
			sendEvent(5, "0", 0, 0);
		} else if (event.equals(PlayerListener.ERROR)) {
			// The error data becomes the event's text parameter.
			sendEvent(6, eventData.toString(), 0, 0);
			started = false;
		}
	}

	/**
	 * Resumes only from PREFETCHED, the state a stopped player returns to, and only when paused is
	 * set; pauses only from STARTED. Any other combination does nothing, and MediaException from
	 * start or stop is swallowed.
	 */
	public final void setPlaying(boolean playing) {
		if (player != null) {
			try {
				int state = player.getState();
				if (playing && state == Player.PREFETCHED && paused) {
					paused = false;
					try {
						// A failing prefetch is ignored and start is still attempted.
						player.prefetch();
					} catch(Exception e) {}
					player.start();
				} else if (playing == false && state == Player.STARTED) {
					paused = true;
					player.stop();
				}
			} catch (MediaException e) {
			}
		}
	}

	// Event ids: 0 position, 1 started, 4 buffering started, 5 buffering stopped, 6 error, 7 finished
	private final void sendEvent(int eventId, String param, long mediaTime, long duration) {
		if (callback != null) {
			// Player times are in microseconds and the script receives milliseconds; an unknown
			// duration of -1 becomes 0. For example a callback onMedia with event 0, time 5000000
			// and duration 12000000 evaluates onMedia(0,"0",5000,12000);.
			mediaTime = mediaTime / 1000;
			duration = duration / 1000;
			host.scriptEngine.evaluate(callback + "(" + eventId + ",\"" + escapeScriptString(param) + "\"," + (int)mediaTime + "," + (int)duration + ");");
		}
	}

	/**
	 * Escapes text for use inside a double-quoted script string; null yields the word null, which
	 * then appears as the quoted text "null".
	 */
	private static String escapeScriptString(String s) {
		if (s == null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == 0x2028 || c == 0x2029) {
						String hex = Integer.toHexString(c);
						sb.append("\\u");
						for (int j = hex.length(); j < 4; j++) {
							sb.append('0');
						}
						sb.append(hex);
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	public final void execute(ScriptCommand request, AppController controller) {
		host = controller;
		if (request.name.equals("play") || request.name.equals("playvideo")) {
			command = request; // the playing kind, for the position timer and release
		}
		// Every command clears the flag, so a stop cancels a pending prepare only until the next
		// command arrives.
		cancelled = false;

		if (request.name.equals("play")) {
			// Runs on its own thread so realizing, prefetching and starting the player do not hold
			// the caller.
			new Thread() {
					public final void run() {
						try {
							int argCount = request.args.length;
							String url = request.args[0].toString();
							int loopCount = 1;
							String mimeType = null;
							String callback = null;

							// specify callback
							setCallback(MultimediaHandler.this, null);
							if (argCount > 1) {
								try {
									loopCount = request.args[1].toInt();

									// Any count below 1 means endless, for example 0 becomes -1; a
									// non-numeric value keeps 1.
									if (loopCount < 1) {
										loopCount = -1;
									}
								} catch(NumberFormatException e) {
									// ignore
								}

								if (argCount > 2) {
									mimeType = request.args[2].toString();

									if (argCount > 3) {
										callback = request.args[3].toString();
										setCallback(MultimediaHandler.this, callback);
									}
								}
							}

							getHost(MultimediaHandler.this).setBusy(true, Messages.get("loading_audio"));
							setPlayer(MultimediaHandler.this, callCreatePlayer(MultimediaHandler.this, url, mimeType, MultimediaHandler.this));
							
							// createPlayer returns null for a video type under play, so the busy
							// indicator is cleared and nothing plays.
							if (getPlayer(MultimediaHandler.this) == null) {
								getHost(MultimediaHandler.this).setBusy(false, null);
								return;
							}
							
							setPlayer(MultimediaHandler.this, callPrepare(MultimediaHandler.this, getPlayer(MultimediaHandler.this), loopCount));
							callStartPositionTimer(MultimediaHandler.this);
						} catch (Exception e) {
							e.printStackTrace();
							callRelease(MultimediaHandler.this);
							sendEvent(6, e.getMessage(), 0, 0);
						}
					}
				}
			.start();
		} else if (request.name.equals("playvideo")) {
			new Thread(){
				public final void run() {
					// Arguments sit at fixed positions 0 to 10: url, x, y, width, height, loops,
					// type, volume, callback, rotation and visible; fewer than eleven throws on
					// this thread.
					String url = request.args[0].toString();
					int loopCount = 1;
					String mimeType = null;
					String callback = null;

					try {
						assignDisplayX(MultimediaHandler.this, request.args[1].number);
					} catch(NumberFormatException e) {
						// ignore
					}

					try {
						assignDisplayY(MultimediaHandler.this, request.args[2].number);
					} catch(NumberFormatException e) {
						// ignore
					}
					
					try {
						setWidth(MultimediaHandler.this, request.args[3].number);
					} catch(NumberFormatException e) {
						// ignore
					}

					try {
						setHeight(MultimediaHandler.this, request.args[4].number);
					} catch(NumberFormatException e) {
						// ignore
					}

					try {
						loopCount = request.args[5].number;

						// This mapping differs from play: a negative count plays once, 0 loops
						// endlessly, and a positive count is kept; for example -3 becomes 1.
						if (loopCount < 0) {
							loopCount = 1;
						} else if (loopCount == 0) {
							loopCount = -1;
						}
					} catch(NumberFormatException e) {
						// ignore
					}

					mimeType = request.args[6].toString();

					try {
						setVolume(MultimediaHandler.this, request.args[7].number);
					} catch(NumberFormatException e) {
						// ignore
					}

					callback = request.args[8].toString();
					setCallback(MultimediaHandler.this, callback);

					try {
						setRotation(MultimediaHandler.this, request.args[9].number);
					} catch(NumberFormatException e) {
						// ignore
					}
					

					assignVisible(MultimediaHandler.this, request.args[10].toBoolean());

					try {
						getHost(MultimediaHandler.this).setBusy(true, "Loading video");
						// Set before createPlayer so prepare sets up the video display even when
						// the type is guessed as empty and createPlayer does not set the flag.
						setVideoMode(true);
						setPlayer(MultimediaHandler.this, callCreatePlayer(MultimediaHandler.this, url, mimeType, MultimediaHandler.this));
						setPlayer(MultimediaHandler.this, callPrepare(MultimediaHandler.this, getPlayer(MultimediaHandler.this), loopCount));
						setPaused(MultimediaHandler.this, false);
						callStartPositionTimer(MultimediaHandler.this);
					} catch (MediaException e) {
						// A null player from createPlayer reaches this branch too, because prepare
						// turns it into a MediaException.
						callRelease(MultimediaHandler.this);
						sendEvent(6, e.getMessage(), 0, 0);
					}
					// also set with width/height of video if not set
					if (getVideoElement(MultimediaHandler.this) != null) {
						if (!getVideoElement(MultimediaHandler.this).sizeResolved) {
							// Display sizes read as 0 when there is no video control, for example
							// after a failed start released it.
							getVideoElement(MultimediaHandler.this).setHeight(new ScriptValue(getDisplayHeight()));
						}
						if (!getVideoElement(MultimediaHandler.this).widthSpecified) {
							getVideoElement(MultimediaHandler.this).setWidth(new ScriptValue(getDisplayWidth()));
						}
					}
				}
			}.start();
		} else if (request.name.equals("fullscreen")) {
			toggleFullScreen();
		} else if (request.name.equals("setvolume")) {
			if (player == null || request.args.length < 1) return;
			
			VolumeControl vc;
			if ((vc = (VolumeControl)((Controllable) player).getControl("VolumeControl")) != null) {
				volume = request.args[0].number;

				// For example 150 is stored as 100 and -5 as 0; nothing is stored when the player
				// has no VolumeControl.
				if (volume > 100) {
					volume = 100;
				} else if (volume < 0) {
					volume = 0;
				}

				vc.setLevel(volume);
			}
		} else if (request.name.equals("getvolume")) {
			// Without a player the stored level is reported; with a player lacking a VolumeControl
			// the result is left unset.
			if (player == null) {
				request.result = new ScriptValue(volume);
				return;
			}
			
			VolumeControl vc;
			if ((vc = (VolumeControl)((Controllable) player).getControl("VolumeControl")) != null) {
				request.result = new ScriptValue(vc.getLevel());
			}
		} else if (request.name.equals("pause")) {
			if (player == null) return;
            try {
			    setPlaying(false);
            } catch (Exception e) {
                // ignore
            }
		} else if (request.name.equals("resume")) {
			if (player == null) return;
			setPlaying(true);
		} else if (request.name.equals("stop")) {
			if (player == null) return;
            try {
                player.stop();
            } catch (Exception e) {}
			// Releases the player and sets cancelled, so a prepare still running on a worker
			// thread fails.
			stop();
		} else if (request.name.equals("getduration")) {
			// A paused or not yet started player reports -1; otherwise the duration is converted
			// from microseconds to milliseconds.
			if (player == null || player.getState() != Player.STARTED) {
				request.result = new ScriptValue(-1);
				return;
			}

			request.result = new ScriptValue((int) (player.getDuration() / 1000));
		} else if (request.name.equals("setposition")) {
			if (player == null || request.args.length < 1) return;
			// Seeking applies only to a started player with a known duration and is silently
			// skipped otherwise.
			if ((player.getDuration() >= 0) && (player.getState() == Player.STARTED)) {
				try {
					// The argument is in milliseconds; with a duration of 30000000 microseconds,
					// 40000 becomes 40000000 and is rejected.
					if (player.getDuration() < (request.args[0].toInt() * 1000L)) {
						throw new MediaException("The new position is bigger than the duration.");
					}

					player.setMediaTime(request.args[0].toInt() * 1000L);
				} catch (MediaException e) {
					sendEvent(6, e.getMessage(), 0, 0);
					try {
						player.stop();
					} catch (MediaException ex) {
						ex.printStackTrace();
					}
					// After the error event and the stop, the failure is passed on to the caller
					// as an unchecked exception.
					throw new RuntimeException("Error during setposition: " + e.getMessage());
				}
			}
		} else {
			request.result = null;
		}
	}

	private void startPositionTimer() {
		if (positionTimer != null) {
			positionTimer.cancel(); // the timer of the player that was playing
		}
		// Fires at once and then every 1000 ms until release or the next call cancels it.
		positionTimer = new Timer();

		TimerTask task = new TimerTask() {
				 private final MultimediaHandler handler;
				 {
					 handler = MultimediaHandler.this;
				 }

				 public void run() {
					 long mediaTime = getPlayer(handler).getMediaTime();
					 if (mediaTime != getLastMediaTime(handler)) {
						 long duration = getPlayer(handler).getDuration();

						 // A known duration shorter than the position is raised to it, for example
						 // duration 10000000 and time 10200000 report 10200 for both.
						 if(duration != -1 && duration < mediaTime) {
							 duration = mediaTime;
						 }

						 callSendEvent(handler, 0, "0", mediaTime, duration);
						 setLastMediaTime(handler, mediaTime);
					 }
					 if (getCommand(handler).name.equals("playvideo")) {
						 // While a video command is current, each tick sets light 0 to level 100.
						 DeviceControl.setLights(0, 100);
					 }
				 }
			 };

		positionTimer.schedule(task, 0, 1000);
	}

	public final void stop() {
		release();
		cancelled = true;
		videoMode = false;
		paused = false;
	}

	/**
	 * Realizes, prefetches and sets looping, in video mode sets up the display on the page canvas,
	 * applies the volume, then starts the player and returns it. Throws if stop cancelled playback
	 * or no player was created.
	 */
	private final Player prepare(Player player, int loops) throws MediaException {
		if (cancelled) {
			throw new MediaException("Playback cancelled");
		}

		if (player == null) {
			throw new MediaException("Could not create player");
		}

		player.realize();
		player.prefetch();
		// The player loops endlessly for any count below 1, while remainingLoops keeps the raw
		// count for playerUpdate.
		player.setLoopCount(loops > 0 ? loops : -1);
		remainingLoops = loops;

		if (videoMode) {
            videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");

			if (videoControl != null) {
                try {
                    // rotated direct video display modes
                    switch (rotation) {
                        case 90:
                            videoControl.initDisplayMode(81, PageCanvas.getInstance());
                            break;
                        case 180:
                            videoControl.initDisplayMode(49, PageCanvas.getInstance());
                            break;
                        case 270:
                            videoControl.initDisplayMode(97, PageCanvas.getInstance());
                            break;
                        default:
                            rotation = 0;
                            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, PageCanvas.getInstance());
                            break;
                    }
                } catch(IllegalArgumentException e) {
                    // A device that rejects the rotated mode falls back to plain direct video with
                    // rotation 0.
                    rotation = 0;
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, PageCanvas.getInstance());
                }

				if (displayX < 0 || displayY < 0) {
					videoControl.setDisplayLocation(0, 0);
				} else {
					videoControl.setDisplayLocation(displayX, displayY);
				}

                // For example width 176 with height 0 gives 176 by the source height.
                if (width > 0 && height > 0) {
                    videoControl.setDisplaySize(width, height);
                } else if (width > 0) {
                    videoControl.setDisplaySize(width, videoControl.getSourceHeight());
                } else if (height > 0) {
                    videoControl.setDisplaySize(videoControl.getSourceWidth(), height);
                } else {
                    videoControl.setDisplaySize(videoControl.getSourceWidth(), videoControl.getSourceHeight());
                }

				videoControl.setVisible(visible);
			}
		}

		VolumeControl vc;
        // Looked up on the field, which both callers set to this same player before calling
        // prepare.
        if ((vc = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl")) != null) {
            vc.setLevel(volume);
            vc.setMute(false);
        }
		// Cleared just before start so the indicator does not stay up if starting takes time.
		host.setBusy(false, null);
		player.start();

		return player;
	}

	private final Player createPlayer(String url, String mimeType, PlayerListener listener) throws MediaException {
		Player ret = null;
		if (player != null) {
			// the media still playing ends (release would let the handler go)
			player.removePlayerListener(listener);
			player.close();
			started = false;
		}

		String scheme = "";
		String baseURL = Main.instance.baseUrl;
		// The base URL gets a trailing slash so relative paths can be appended directly.
		if (!baseURL.endsWith("/")) {
			baseURL += "/";
		}

		try {
			scheme = FileUtil.getProtocol(url);

			// A URL without a scheme is resolved by FileUtil before its path and type are read.
			if (scheme.equals("")) {
				url = FileUtil.resolve(url);
			}

			String path = FileUtil.getPath(url);

			if (mimeType == null || mimeType.trim().length() == 0 ) {
				mimeType = guessMimeType(url);
			}

			// Video is only played through playvideo; play gets null back.
			if ((mimeType.startsWith("video")) && (!command.name.equals("playvideo"))) {
				return null;
			}

			if (mimeType.startsWith("video")) {
				videoMode = true;
			}

			if (scheme.equals("http") || scheme.equals("https") || scheme.equals("rtsp")) {
				ret = Manager.createPlayer(url);
			} else if (path.startsWith("CA/") || path.startsWith("CH/")) {
				// try opening file
				ret = openPlayer(baseURL, path, url, mimeType);
			} else if (scheme.equals("file")) {
				// open local file
				if (!url.startsWith("file:///")) {
					url = url.substring(0,5) + "/" + url.substring(5);
				}

				ret = openPlayer("", url, url, mimeType);
			} else {
				throw new MediaException("Specified url is not valid: " + url);
			}
		} catch (Exception e) {
			// Every failure, including the invalid URL one, is rethrown as a MediaException
			// carrying only the message.
			e.printStackTrace();
			throw new MediaException(e.getMessage());
		} finally {
			if (ret != null) {
				// Runs on every exit path, so any created player gets the listener even when an
				// exception follows.
				ret.addPlayerListener(listener);
			}
		}

		return ret;
	}

	/**
	 * Tries one primary source and falls back to the application's resources: a file connection
	 * under baseURL when FileUtil uses the file system, otherwise bytes from the resource loader.
	 * Failures of the primary source are swallowed.
	 */
	private static Player openPlayer(String baseURL, String path, String url, String mimeType) throws MediaException {
		byte[] mediaStore = null;

		if (FileUtil.useFileSystem) {
			try {
				fileConnection = (FileConnection) Connector.open(baseURL + path);
                mediaStream = fileConnection.openDataInputStream();
				return Manager.createPlayer(mediaStream, mimeType);
			} catch (Exception e) {
			}
		} else {
			try {
				mediaStore = AppController.resources.loadBytes(url);
                return Manager.createPlayer(new ByteArrayInputStream(mediaStore), mimeType);
            } catch (Exception e) {
            }
		}

		// A missing resource gives a null stream, which makes createPlayer throw
		// IllegalArgumentException and is reported as media stream not found.
		mediaStream = path.getClass().getResourceAsStream("/" + path);

		try {
			return Manager.createPlayer(mediaStream, mimeType);
		} catch (IOException e) {
			throw new MediaException("IO Error: " + e.getMessage());
		} catch(IllegalArgumentException e) {
			throw new MediaException("Media stream not found");
		}
	}

	/**
	 * Hides the video and sends event 7 when a video control exists, cancels the timer, then
	 * detaches and closes the player. Errors are swallowed; the finally block closes the stream
	 * and connection opened through the file system.
	 */
	private final void release() {
        try {
            if (videoControl != null) {
                videoControl.setVisible(false);
                videoControl = null;
                sendEvent(7, "0", player.getMediaTime(), player.getDuration());
            }

            if (positionTimer != null) {
                positionTimer.cancel();
                positionTimer = null;
            }

            if (player != null) {
                // The listener is removed before close so the resulting CLOSED event does not call
                // release again.
                player.removePlayerListener(this);
                player.close();
                player = null;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (FileUtil.useFileSystem) {
                try {
                    if (mediaStream != null) {
                        mediaStream.close();
                        mediaStream = null;
                    }
                } catch (IOException e) {}

                try {
                    if (fileConnection != null) {
                        fileConnection.close();
                        fileConnection = null;
                    }
                } catch (IOException e) {}
            } 

            System.gc();
        }
		if (host != null) host.setBusy(false, null);
		// Checked before videoMode is reset below, so the page canvas leaves video mode first.
		if (videoMode) PageCanvas.getInstance().setVideoActive(false);
		if (command != null && command.name.equals("playvideo")) videoMode = false;
		if (host != null && videoElement == null) AppController.unregisterHandler("multimedia");
	}

	public final String toString() {
		return "multimedia";
	}

	/**
	 * Matches extensions case-sensitively, so song.MP3 yields an empty type; unknown extensions
	 * also yield an empty string.
	 */
	private static final String guessMimeType(String filename) {
		if (filename.endsWith(".mid") || filename.endsWith(".midi")) {
			return "audio/midi";
		} else if (filename.endsWith(".mp3")) {
			return"audio/mpeg";
		} else if (filename.endsWith(".wav")) {
			return "audio/x-wav";
		} else if (filename.endsWith(".3gp")) {
			return "video/3gpp";
		} else if (filename.endsWith(".mpg") || filename.endsWith(".mpeg")) {
			return "video/mpeg";
		} else {
			return "";
		}
	}

	/**
	 * Moves only the horizontal position and keeps the current vertical one; unlike prepare it
	 * does not store displayX.
	 */
	public final void setDisplayX(int x) {
		if (videoControl != null) {
			videoControl.setDisplayLocation(x, videoControl.getDisplayY());
		}
	}

	public final void setDisplayY(int y) {
		if (videoControl != null) {
			videoControl.setDisplayLocation(videoControl.getDisplayX(), y);
		}
	}

	/**
	 * The requested visibility is stored only when a video control exists.
	 */
	public final void setVisible(boolean val) {
		if (videoControl != null) {
			visible = val;
			videoControl.setVisible(val);
		}
	}

	/**
	 * A value of 0 or less restores the source width; the current height is kept and errors are
	 * printed.
	 */
	public final void setDisplayWidth(int val) {
		if (videoControl != null) {
			try {
				if (val > 0) {
					videoControl.setDisplaySize(val, videoControl.getDisplayHeight());
				} else {
					videoControl.setDisplaySize(videoControl.getSourceWidth(), videoControl.getDisplayHeight());
				}
			} catch (MediaException me) {
				System.out.println("Error changing dimensions: " + me.getMessage());
			}
		}
	}

	/**
	 * A value of 0 or less restores the source height; the current width is kept and errors are
	 * printed.
	 */
	public final void setDisplayHeight(int val) {
		if (videoControl != null) {
			try {
				if (val > 0) {
					videoControl.setDisplaySize(videoControl.getDisplayWidth(), val);
				} else {
					videoControl.setDisplaySize(videoControl.getDisplayWidth(), videoControl.getSourceHeight());
				}
			} catch (MediaException me) {
				System.out.println("Error changing dimensions: " + me.getMessage());
			}
		}
	}

	/**
	 * Returns 0 while no video is shown.
	 */
	public final int getDisplayWidth() {
		if (videoControl != null) {
			return videoControl.getDisplayWidth();
		} else {
			return 0;
		}
	}

	public final int getDisplayHeight() {
		if (videoControl != null) {
			return videoControl.getDisplayHeight();
		} else {
			return 0;
		}
	}

	public static boolean isVideoMode() {
		return videoMode;
	}

	public final VolumeControl getVolumeControl() {
		if (player != null) {
			VolumeControl vc;
			if ((vc = (VolumeControl)((Controllable) player).getControl("VolumeControl")) != null) {
				return vc;
			}
		}
		return null;
	}

	/**
	 * The flag flips only when the control accepts the change; a MediaException leaves it
	 * unchanged.
	 */
	public final void toggleFullScreen() {
		if (videoControl != null) {
			try {
				if (fullScreen == false) {
					videoControl.setDisplayFullScreen(true);
					fullScreen = true;
				} else {
					videoControl.setDisplayFullScreen(false);
					fullScreen = false;
				}
			} catch (MediaException e) {
			}
		}
	}

	// Accessors used by the inner classes

	public static Player getPlayer(MultimediaHandler handler) {
		return handler.player;
	}

	public static long getLastMediaTime(MultimediaHandler handler) {
		return handler.lastMediaTime;
	}

	public static void callSendEvent(MultimediaHandler handler, int eventId, String param, long mediaTime, long duration) {
		handler.sendEvent(eventId, param, mediaTime, duration);
	}

	/**
	 * These setters return the value they store.
	 */
	public static long setLastMediaTime(MultimediaHandler handler, long val) {
		handler.lastMediaTime = val;
		return val;
	}

	public static ScriptCommand getCommand(MultimediaHandler handler) {
		return handler.command;
	}

	public static String setCallback(MultimediaHandler handler, String val) {
		handler.callback = val;
		return val;
	}

	public static AppController getHost(MultimediaHandler handler) {
		return handler.host;
	}

	public static Player setPlayer(MultimediaHandler handler, Player val) {
		handler.player = val;
		return val;
	}

	public static Player callCreatePlayer(MultimediaHandler handler, String url, String mimeType, PlayerListener listener) throws MediaException {
		return handler.createPlayer(url, mimeType, listener);
	}

	public static Player callPrepare(MultimediaHandler handler, Player player, int loops) throws MediaException {
		return handler.prepare(player, loops);
	}

	public static void callStartPositionTimer(MultimediaHandler handler) {
		handler.startPositionTimer();
	}

	public static void callRelease(MultimediaHandler handler) {
		handler.release();
	}

	public static int assignDisplayX(MultimediaHandler handler, int val) {
		handler.displayX = val;
		return val;
	}

	public static int assignDisplayY(MultimediaHandler handler, int val) {
		handler.displayY = val;
		return val;
	}

	public static int setWidth(MultimediaHandler handler, int val) {
		handler.width = val;
		return val;
	}

	public static int setHeight(MultimediaHandler handler, int val) {
		handler.height = val;
		return val;
	}

	public static int setVolume(MultimediaHandler handler, int val) {
		handler.volume = val;
		return val;
	}

	public static int setRotation(MultimediaHandler handler, int val) {
		handler.rotation = val;
		return val;
	}

	public static boolean assignVisible(MultimediaHandler handler, boolean val) {
		handler.visible = val;
		return val;
	}

	public static boolean setVideoMode(boolean val) {
		videoMode = val;
		return val;
	}

	public static boolean setPaused(MultimediaHandler handler, boolean val) {
		handler.paused = val;
		return val;
	}

	public static VideoElement getVideoElement(MultimediaHandler handler) {
		return handler.videoElement;
	}
}
