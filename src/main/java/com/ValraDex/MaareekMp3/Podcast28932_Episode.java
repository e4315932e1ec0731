/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio playback service and an audio cache service. onStart binds
 * both services and registers three local broadcast receivers. onStop saves the cache, unbinds the
 * services and unregisters the receivers, so the service and receiver fields are non-null only
 * between those two calls. The episode on screen is trackIndex within playlist: loadTrack fills
 * the views, and service callbacks and broadcasts keep the buttons, seek bar, status text and
 * download menu items in step. Commands reach the playback service as started intents, and reach
 * the cache service by direct call when bound or by intent when not.
 */
package com.ValraDex.MaareekMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast28932_Episode extends AndromoActivity
{
	/* Constants */
	private static final int NO_SWATCH = -1;
	/**
	 * Player type tag sent to the audio service and compared with its broadcasts; a STATE_CHANGED
	 * broadcast carrying any other type makes this screen reset its seek bar and show the play
	 * button.
	 */
	private static final int PLAYER_TYPE_PODCAST = 2;

	/**
	 * Cache index files: on each cache bind or restart the service first switches to the default
	 * file, then loads this screen's file and merges it in, in that order.
	 */
	private static final String FILENAME_DEFAULT_CACHE = "audio_cache.dat";
	private static final String FILENAME_CACHE = "Podcast28932_cache.dat";

	/**
	 * Intent actions for the playback service: START is used only to bind, while PLAY, PAUSE and
	 * STOP are sent through startService.
	 */
	private static final String ACTION_START = "com.ValraDex.MaareekMp3.audio.action.START";
	private static final String ACTION_PLAY = "com.ValraDex.MaareekMp3.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.ValraDex.MaareekMp3.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.ValraDex.MaareekMp3.audio.action.STOP";

	/**
	 * Extra keys either put on intents sent to the playback service or read back from its
	 * broadcasts.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.ValraDex.MaareekMp3.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.ValraDex.MaareekMp3.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = "com.ValraDex.MaareekMp3.extra.SEEK_TO";
	private static final String EXTRA_STATE = "com.ValraDex.MaareekMp3.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "com.ValraDex.MaareekMp3.extra.CURRENT_ITEM";
	private static final String EXTRA_FILE = "com.ValraDex.MaareekMp3.extra.FILE";
	private static final String EXTRA_SEEK_POSITION = "com.ValraDex.MaareekMp3.extra.SEEK_POSITION";

	/**
	 * Actions of the local broadcasts from the playback service; AudioServiceReceiver is
	 * registered for all five of them in onStart.
	 */
	private static final String STATE_CHANGED = "com.ValraDex.MaareekMp3.broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED = "com.ValraDex.MaareekMp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED = "com.ValraDex.MaareekMp3.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED = "com.ValraDex.MaareekMp3.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.ValraDex.MaareekMp3.broadcast.ERROR";

	// Context menu item ids
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Context menu item ids; addMenuItem skips an id already in the menu, so each entry must keep
	 * a distinct value.
	 */
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;

	/* Static    */
	private static AndromoActivity.ParentNavHelper parentChecker = new AndromoActivity.ParentNavHelper();

	/** {@inheritDoc} */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// Returning false leaves window colouring to the base class defaults; this screen colours
		// its own header and controls in onToolbarSwatchReady and applyTint.
		return false;
	}

	/* Playback controls    */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Area around the buttons; updatePlaybackControls swaps its click listener between play and
	 * pause so a tap anywhere in it matches the visible button.
	 */
	private View buttonsView;

	/* Progress view    */
	private SeekBar seekBar;
	/**
	 * Looked up lazily; it is made visible only by download progress broadcasts that report a
	 * known total size.
	 */
	private ProgressBar downloadProgress;

	/* Control/status text views    */
	private TextView currentTimeText;

	private TextView totalTimeText;
	/**
	 * Cached view references; onStop nulls statusText and seekBar so they are looked up again
	 * after a restart.
	 */
	private TextView statusText;

	/* Fields   */
	private static boolean downloadsEnabled;

	/**
	 * Connected becomes true only once the binder yields a live service. Binding is set when
	 * bindService is issued, so onStart does not bind twice and onStop still unbinds a connection
	 * whose callback has not arrived.
	 */
	private boolean audioServiceConnected;
	private boolean audioServiceBinding;
	/**
	 * Plays the same role for the cache service as audioServiceBinding, and is paired with
	 * cacheServiceBound.
	 */
	private boolean cacheServiceBinding;

	// Playlist and current track
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate reads it; it is used only to look up the activity name.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen; -1 means none. It survives recreation through
	 * the "Track" key in the saved state.
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * Starts as STREAM and is replaced from preferences on every onStart; the play button and the
	 * context menu's play entry pass it to playItem.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;

	/**
	 * Main-thread handler used to restore the status text 4.5 seconds after a cached file is
	 * deleted.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;

	// Options menu items
	private MenuItem gotoCurrentItem;
	/**
	 * Captured in onCreateOptionsMenu so their visibility can be changed later; they are null
	 * until the menu has been created.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it only
	 * when null, and onStop unregisters it and sets it back to null.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	// Click listeners
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Single shared instances, so updatePlaybackControls can attach either one to the button area
	 * without creating new objects.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/* Blinking    */
	private Blinker blinker;

	/**
	 * Flipped on each blinker tick, so the current-time text alternates between shown and hidden.
	 */
	private boolean blinkVisible;

	// Tinting/toolbar
	private int toolbarColor;

	/* Overrides    */
	/** {@inheritDoc} */
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/* Audio service and connection   */
	private AudioService audioService;
	/**
	 * Created in onCreate; bound in onStart or startAudioService and unbound in onStop.
	 */
	private ServiceConnection audioServiceConnection;

	/** Updates the seek bar while the service is playing the current track. */
	private Runnable progressUpdater = new Runnable()
	{
		// Moves the seek bar once a second. It reschedules itself only while the service is
		// playing, so a pause ends the chain and setupSeekBar starts it again; a null seekBar
		// after onStop ends it too.
		public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// Only the episode the service is actually playing moves the bar; when another
				// episode is shown, its own saved position stays on screen.
				if (isCurrentTrackPlaying())
				{
					int currentPosition = audioService.getPosition();
					// A position of 0 or below is shown as the start, 0:00.
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(FormatUtils.formatTime(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					// Posting on the seek bar's own queue runs the next tick on the UI thread.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/** {@inheritDoc} */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/** {@inheritDoc} */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28932_activity_title);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isParentReachable()
	{
		// The parent is reachable only if the helper accepts this activity for the "material"
		// style.
		return parentChecker.isReachable(this, "material");
	}

	private boolean isCurrentTrack()
	{
		// Compares against the playlist's own current index only; unlike isCurrentTrackPlaying, it
		// does not ask the service what it is playing.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isCurrentTrackPlaying()
	{
		// Needs all of these: a bound service, a local playlist matching the service's playlist,
		// and the service's track index equal to the one shown.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isCurrentFile(String currentFile)
	{
		// An empty or null name never matches, and getCurrentUri returns "" when nothing is shown,
		// so broadcasts that lack a file name are ignored.
		return (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentUri()));
	}

	private boolean isQueuedOrDownloading(String file)
	{
		// Returns false while the cache service is unbound, which hides the cancel-download
		// options.
		if (cacheService != null)
		{
			CacheItem.Status status = cacheService.getStatus(file);
			return (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING);
		}
		else
		{
			return false;
		}
	}

	private boolean isDownloadable(String file)
	{
		if (cacheService != null)
		{
			CacheItem.Status status = cacheService.getStatus(file);
			// Any status outside these four, such as NONE, CANCELLED or ERROR, allows a new
			// download; with no cache service bound, nothing is downloadable.
			return !(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING || status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING);
		}
		else
		{
			return false;
		}
	}

	private boolean isDownloading(String file)
	{
		if (cacheService != null)
		{
			CacheItem.Status status = cacheService.getStatus(file);
			// Only an active download counts; a queued file returns false here.
			return (status == CacheItem.Status.DOWNLOADING);
		}
		else
		{
			return false;
		}
	}

	private CacheItem.Status getCacheStatus(String file)
	{
		if (cacheService != null)
		{
			// With the service unbound the result is NONE, so loadTrack then hides the download
			// progress bar.
			return cacheService.getStatus(file);
		}
		return CacheItem.Status.NONE;
	}

	private boolean isServicePlayingPlaylist()
	{
		// True whenever the service holds a playlist matching ours, whatever its playback state
		// and whichever track it is on.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/* Activity lifecycle   */
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set-up order matters: the service connections and the blinker are created here before
		// onStart can bind or use them, and the controls stub is inflated before any button
		// lookup.
		super.onCreate(savedInstanceState);

		// Broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Title
		setToolbarTitle(R.string.Podcast28932_activity_title);

		/* Audio Service    */
		audioServiceConnection = new ServiceConnection()
		{
			/** {@inheritDoc} */
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// The binder hands out the service through a reference that can yield null; then
				// the callback returns early and audioServiceConnected stays false.
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceReference.get();
				if (audioService == null) return;

				audioServiceConnected = true;
				// The seek bar is synced with the service before the playlists are reconciled
				// below.
				setupSeekBar();

				if (playlist != null)
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					// If the service has no playlist, this screen's playlist is given to it and
					// tagged with the podcast player type.
					if (currentPlaylist == null || currentPlaylist.size() == 0)
					{
						// Start the selected podcast through the service
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					else
					{
						// Update local playlist
						if (playlist.matches(currentPlaylist))
						{
							// When both describe the same playlist, the service's instance is
							// adopted, so the current index and player state come from the
							// service's copy.
							playlist = currentPlaylist;
						}
						else
						{
							// Only switch to the new playlist if the old one is not
							// playing, preparing or paused.
							if (currentPlaylist.playerState != AudioService.PlaybackState.Preparing
								&& currentPlaylist.playerState != AudioService.PlaybackState.Playing
								&& currentPlaylist.playerState != AudioService.PlaybackState.Paused)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = PLAYER_TYPE_PODCAST;
							}
						}
					}

					// The go-to-current item depends on the service's playlist, so the menu is
					// rebuilt once that is known.
					supportInvalidateOptionsMenu();

					// The current track is paused in the service
					if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
						{
							stopBlink();
						}
					}
				}
				else
				{
					// Take over the service's playlist if it belongs to this activity
					Playlist currentPlaylist = audioService.getPlaylist();
					// With no local playlist, the service's playlist is taken over only if it is a
					// podcast playlist whose owner matches this class, either by exact class name
					// or by the class name containing the owner key.
					if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == PLAYER_TYPE_PODCAST)
					{
						String activityClassName = Podcast28932_Episode.this.getClass().getName();
						if (activityClassName.equals(currentPlaylist.className)
							|| activityClassName.contains(currentPlaylist.ownerKey))
						{
							playlist = currentPlaylist;

							// loadTrack is called, which in turn updates the
							// playback controls
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

			public void onServiceDisconnected(ComponentName className)
			{
				audioService = null;
				audioServiceConnected = false;
			}
		};

		/* Music Cache Service  */
		this.initializeCacheServiceConnection();

		/* Blinker */
		blinker = new Blinker(new Runnable()
		{
			// Blinker tick: shows or hides the current-time text according to blinkVisible, then
			// inverts it.
			public void run()
			{
				if (currentTimeText != null)
				{
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

		// Controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// NO_ID keeps the id declared on the root of the inflated layout, and an inflation that
		// yields no view hides the stub.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play button, the pause button or the button area opens the menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) registerForContextMenu(buttonsView);

		// Get the episode id
		if (podcastId == -1)
		{
			// The activity id is read only on the first create, while podcastId is still -1.
			this.podcastId = ActivityUtils.getActivityId(this, "com.ValraDex.MaareekMp3.Podcast28932");
		}

		if (savedInstanceState != null)
		{
			// Restore current track
			this.trackIndex = savedInstanceState.getInt("Track");

			// Restore current view
			if (playlist != null && this.trackIndex != -1)
			{
				this.loadTrack(this.trackIndex);
			}
		}
		if (playlist != null && this.trackIndex == -1)
		{
			// Initialize view from the intent.
			Intent intent = getIntent();
			if (intent != null)
			{
				// Track index
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// Get the playlist
				playlist = Podcast28932_PlaylistManager.getLastLoadedPlaylist();

				this.loadTrack(trackIndex);
			}
		}

		// Ad
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts with the toolbar theme's text colour until onToolbarSwatchReady supplies a
		// colour.
		applyTint(NO_SWATCH);
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}

	/** {@inheritDoc} */
	@Override
	public void onNewIntent(Intent intent)
	{
		// Reused for a new episode request: the playlist is replaced only if the playlist manager
		// has one, and a track is loaded only when the intent carries TRACK_INDEX.
		if (intent != null)
		{
			// Update the incoming intent (which can then be saved in
			// onSaveInstanceState)
			setIntent(intent);

			// Get current playlist
			Playlist currentPlaylist = Podcast28932_PlaylistManager.getLastLoadedPlaylist();
			if (currentPlaylist != null) playlist = currentPlaylist;

			// Get track index
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			// Load track
			if (trackIndex != -1)
			{
				this.loadTrack(trackIndex);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onStart()
	{
		super.onStart();

		// Playlist
		if (playlist == null)
		{
			// The playlist comes from the playlist manager's most recently loaded playlist; it
			// stays null if none was loaded.
			playlist = Podcast28932_PlaylistManager.getLastLoadedPlaylist();
		}

		if (playlist != null)
		{
			// Initialize view
			if (this.trackIndex != -1)
			{
				this.loadTrack(this.trackIndex);
			}
			else
			{
				// Initialize view from the intent.
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						this.loadTrack(trackIndex);
					}
				}
			}
		}

		// The play mode is reread on every start, so changes made on the preferences screen apply
		// when returning here.
		this.playbackSource = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; BIND_AUTO_CREATE creates it for the
		// lifetime of the binding, and startAudioService later starts it explicitly when playback
		// is requested.
		if (!audioServiceConnected && !audioServiceBinding)
		{
			audioServiceBinding = true;

			Intent audioIntent = new Intent(ACTION_START, null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);

			this.bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound. If it is still bound, onServiceConnected
		// will not run again, so the cache files are reselected directly in the same order the
		// connection callback uses.
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;

			Intent intent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			this.bindService(intent, cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound)
		{
			if (cacheService != null)
			{
				cacheService.switchFile(FILENAME_DEFAULT_CACHE);
				cacheService.loadAndMerge(FILENAME_CACHE);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioStateIntentFilter = new IntentFilter(STATE_CHANGED);
			audioStateIntentFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
			audioStateIntentFilter.addAction(POSITION_CHANGED);
			audioStateIntentFilter.addAction(TRACK_CHANGED);
			audioStateIntentFilter.addAction(BROADCAST_ERROR);
			// Adding the default category lets broadcasts that carry it still pass the filter.
			audioStateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver,
				audioStateIntentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			// File downloader broadcasts for progress, cancel and error; FileDownloaderReceiver
			// handles all but the downloaded action.
			IntentFilter fileDownloadedFilter = new IntentFilter("com.ValraDex.MaareekMp3.FileDownloader.broadcast.DOWNLOADED");
			fileDownloadedFilter.addAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.PROGRESS");
			fileDownloadedFilter.addAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.CANCELLED");
			fileDownloadedFilter.addAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.ERROR");
			fileDownloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver,
				fileDownloadedFilter);
		}

		if (cacheServiceReceiver == null)
		{
			// Cache service broadcasts; AudioCacheServiceReceiver handles every action added here
			// except STATUS_CHANGE ordering, which it checks last.
			IntentFilter audioDownloadedFilter = new IntentFilter("com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADED");
			audioDownloadedFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.STATUS_CHANGE");
			audioDownloadedFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioDownloadedFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.DELETED");
			audioDownloadedFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.CANCELLED");
			audioDownloadedFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.ERROR");
			audioDownloadedFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.LOADED");
			audioDownloadedFilter.addAction("com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADING");
			audioDownloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) localBroadcastManager.registerReceiver(cacheServiceReceiver,
				audioDownloadedFilter);
		}

		// Restore seek bar
		this.setupSeekBar();
	}

	/** {@inheritDoc} */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/** {@inheritDoc} */
	@Override
	public void onPause()
	{
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	public void onStop()
	{
		// The cache is saved before unbinding, because cacheService is set to null below.
		super.onStop();

		// Save the cache to a file
		AudioCacheService.saveCache(this, cacheService);

		// Unbinding also covers a binding still in progress, which cancels the pending connection.
		if (audioServiceConnected || audioServiceBinding)
		{
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Dropping these views forces fresh lookups after a restart, and the null seekBar stops
		// any pending progressUpdater tick.
		statusText = null;
		seekBar = null;
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Only the track index is saved; the playlist is fetched again from the playlist manager
		// on start.
		super.onSaveInstanceState(outState);

		// Save current track
		outState.putInt("Track", trackIndex);
	}

	/** {@inheritDoc} */
	@Override
	public void onDelayedAdLoad()
	{
		// Retries the banner in the same ad container that onCreate used.
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	/** {@inheritDoc} */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// NO_SWATCH is -1, which is also the colour int of opaque white (0xFFFFFFFF), so a white
		// swatch leaves the backgrounds unchanged.
		if (swatchColor != NO_SWATCH)
		{
			this.toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}
		// A text colour equal to -1 falls back to the theme's text colour inside applyTint.
		applyTint(textColor);
	}

	/**
	 * Default tint: white with alpha 0xdf, that is 223 of 255 or about 87% opaque.
	 */
	private int tintColor = Color.WHITE & 0xdfffffff;

	/**
	 * Applies one tint to both buttons and to the time, status, track and date texts. A NO_SWATCH
	 * request reads the toolbar theme's text colour; if the theme attribute does not resolve, the
	 * previous tintColor is kept.
	 */
	private void applyTint(int newTint)
	{
		if (newTint == NO_SWATCH)
		{
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				newTint = ThemeUtils.getTextColor(ThemeUtils.getThemeValue(this, toolbarThemeId));
				tintColor = newTint;
			}
		}
		else
		{
			tintColor = newTint;
		}

		// Buttons
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			// SRC_IN repaints the icon in the tint while keeping the icon's own shape.
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// Text
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * Starting the service before binding keeps it running after this screen unbinds in onStop. If
	 * already connected, only the seek bar is resynced.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);

		if (!audioServiceConnected)
		{
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			this.setupSeekBar();
		}
	}

	private int getSeekPosition()
	{
		// Returns the seek bar position in milliseconds, the unit of the bar's maximum, or 0 when
		// no seek bar exists.
		int seekPosition = 0;
		if (getSeekBar() != null) seekPosition = seekBar.getProgress();
		return seekPosition;
	}

	/** Show the given track in the views. */
	private void loadTrack(int newIndex)
	{
		// If the playlist yields no item for the index, nothing changes, not even trackIndex.
		if (playlist == null) return;

		AudioItem item = playlist.getItem(newIndex);
		if (item == null) return;

		this.trackIndex = newIndex;

		String title = item.title;
		String description = item.description;

		// Publication date, relative to now where it can be parsed
		String dateText = "";
		if (item.date != null && item.date.length() > 0)
		{
			// A parseable date is shown relative to now at minute granularity with abbreviations;
			// an unparseable date is shown as the raw string.
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null)
			{
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				dateText = item.date;
			}
		}

		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null)
		{
			titleView.setText(title);
		}

		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null)
		{
			// The position is shown 1-based: trackIndex 2 in a 10-item playlist passes 3 and 10 to
			// the format.
			String trackText = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(playlist.size()));
			if (trackView != null)
			{
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else if (trackView != null)
		{
			trackView.setVisibility(View.GONE);
		}

		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0)
		{
			if (dateView != null)
			{
				dateView.setText(dateText);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else if (dateView != null)
		{
			dateView.setVisibility(View.GONE);
		}

		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null)
		{
			// A null description shows the no-description text instead of leaving the previous
			// episode's text.
			descriptionView.setText(description == null ? getString(R.string.no_description) : description);
		}

		// Artist (no artist is set for this podcast)
		String artist = "";
		// Because artist is always the empty string here, the else branch runs and the heading,
		// divider and text are all hidden.
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		if (artist.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistView != null)
			{
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistView != null)
			{
				artistView.setVisibility(View.GONE);
			}
		}

		// The cache status is shown first; the download bar stays only while this file is
		// downloading, and the saved position is restored afterwards.
		updateStatus(item.url);
		if (getCacheStatus(item.url) != CacheItem.Status.DOWNLOADING)
		{
			hideDownloadProgress();
		}
		restoreProgress(item.url);

		// Duration is given in seconds
		if (item.duration > 0)
		{
			// The duration is in seconds and the bar works in milliseconds: 1800 s gives a maximum
			// of 1,800,000. A duration of zero or less leaves the previous total and maximum in
			// place.
			setTotalTime(FormatUtils.formatSeconds(item.duration));
			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}

		// The menu and controls are refreshed last, because they depend on the trackIndex set
		// above.
		updateGotoMenu();
		updateMenuItems();
		refreshPlaybackState();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityUtils.getActivityName(this, podcastId)).append(")");
	}

	/** Show or hide the 'go to current track' menu item. */
	private void updateGotoMenu()
	{
		// Shown only when the service holds this playlist but is on a different track; the menu is
		// rebuilt only when visibility actually changes.
		if (gotoCurrentItem != null)
		{
			boolean isVisible = gotoCurrentItem.isVisible();
			boolean showGoto = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack();
			if (isVisible != showGoto)
			{
				gotoCurrentItem.setVisible(showGoto);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/** Update the controls and the status text from the audio service's state. */
	private void refreshPlaybackState()
	{
		// Mirrors the state handling in AudioServiceReceiver, but reads the service's overall
		// state directly, without the player-type and item checks the receiver applies.
		if (audioService == null) return;

		updatePlaybackControls(audioService.isPlaying());

		AudioService.PlaybackState audioState = audioService.getState();
		if (audioState == AudioService.PlaybackState.Playing)
		{
			setupSeekBar();
			startBlink();
			// A non-NONE cache status wins over PLAYING, so a downloaded file shows DOWNLOADED
			// while it plays.
			showStatus(resolveCacheStatus(getCurrentUri(), CacheItem.Status.PLAYING));
		}
		else if (audioState == AudioService.PlaybackState.Paused)
		{
			stopBlink();
			showStatus(CacheItem.Status.PAUSED);
		}
		else if (audioState == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			startBlink();
			showStatus(resolveCacheStatus(getCurrentUri(), CacheItem.Status.STOPPED));
		}
		else if (audioState == AudioService.PlaybackState.Preparing)
		{
			startBlink();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				// Buffering is shown only for remote items with no cached copy, or when the cache
				// is unbound.
				if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.url)))
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/** Show either the play or the pause button. */
	private void updatePlaybackControls(boolean playing)
	{
		// Views are looked up lazily, since this can run from service callbacks before the buttons
		// have been found.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			// Exactly one of play and pause is visible, and the button area's listener always
			// matches it.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void pausePlayback()
	{
		// Does nothing unless the service is on the episode shown; otherwise the cache status is
		// set to PAUSED before the pause intent is sent.
		if (isCurrentTrackPlaying())
		{
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentUri(), CacheItem.Status.PAUSED);
			}
			startService(new Intent(ACTION_PAUSE, null, getApplicationContext(), AudioService.class));
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;

		switch (item.getItemId())
		{
		case R.id.rewind:
		{
			// Rewind seeks the service's current track to 0 and clears that item's saved progress,
			// even when another episode is shown. The bar resets only if the shown episode is the
			// one playing.
			if (isServicePlayingPlaylist())
			{
				// Reset progress
				audioService.seekTo(0);

				// Set cache count to 0 also
				if (cacheService != null && playlist != null)
				{
					AudioItem playingItem = playlist.getCurrentItem();
					if (playingItem != null)
					{
						cacheService.setProgress(playingItem.url, 0);
					}
				}

				if (this.getSeekBar() != null)
				{
					// Update the seek bar
					if (isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		}
		case R.id.share:
		{
			// Builds "title (artist, album, date) url" from the parts that are present. For
			// example, artist "A" with a parseable date gives "T (A, <date>) url", and no extras
			// gives "T url". With a playlist but no item, the text ends up empty.
			String shareText = "";
			String listeningTo = getTitle().toString();
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(this.trackIndex);
				if (currentItem != null)
				{
					String title = currentItem.title;
					String artist = currentItem.artist;
					String album = currentItem.album;
					String pubDate = currentItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = pubDate != null && pubDate.length() > 0;
					if (hasArtist || hasAlbum || hasDate)
					{
						String details = title + " (";
						if (hasArtist)
						{
							details = details + artist;
							if (hasAlbum)
							{
								details = details + ", " + album;
							}
							if (hasDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
								{
									details = details + ", "
										+ DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasAlbum)
						{
							details = details + album;
							if (hasDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
								{
									details = details + ", "
										+ DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasDate)
						{
							Date date = DateParser.parse(pubDate);
							if (date != null)
							{
								details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title = details + ")";
					}
					shareText = title + " " + currentItem.url;
				}
				listeningTo = shareText;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The composed text is wrapped in the listening_to string and shared as plain text.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
			break;
		}
		case R.id.preferences:
		{
			intent = new Intent(this, PodcastPreferences.class);
			break;
		}
		case R.id.stop:
		{
			// Check for audio service
			if (isServicePlayingPlaylist())
			{
				// Stop playback
				startService(new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class));
			}
			return true;
		}
		case R.id.goto_current_track:
		{
			// Reloads the screen on the playlist's current track; a toast explains when there is
			// no playlist or no current track.
			int errorMessage = R.string.error_no_playlist;
			if (playlist != null)
			{
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1)
				{
					// Reload interface with new track
					loadTrack(currentTrack);
					return true;
				}
				else
				{
					errorMessage = R.string.no_current_track;
				}
			}
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return true;
		}
		case R.id.download:
		{
			// Uses the bound service directly; otherwise it starts the cache service with a
			// DOWNLOAD intent carrying the URI and AUTOPLAY false.
			if (cacheService != null)
			{
				cacheService.download(this.getCurrentUri(), false);
			}
			else
			{
				Intent cacheIntent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", this.getCurrentUri());
				cacheIntent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
			return true;
		}
		case R.id.cancel_download:
		{
			// Cancelling is possible only while bound; there is no intent fallback.
			if (cacheService != null)
			{
				cacheService.cancelDownload(this.getCurrentUri());
			}
			return true;
		}
		case R.id.delete:
		{
			// Deletes through the bound service, or through a DELETE intent when unbound.
			if (cacheService != null)
			{
				cacheService.deleteCachedFile(this.getCurrentUri());
			}
			else
			{
				Intent cacheIntent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", this.getCurrentUri());
				startService(cacheIntent);
			}
			return true;
		}
		}

		// Only the share and preferences cases leave an intent to start; every other handled case
		// has already returned.
		if (intent != null)
		{
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept so updateMenuItems and onPrepareOptionsMenu can show or hide these
		// items later.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}

		}
		else
		{
			// With sharing off, the share item is removed entirely rather than hidden.
			menu.removeItem(R.id.share);
		}

		// Hands the inflater on to the base class, along with a flag it uses when building its own
		// menu entries.
		return super.onCreateOptionsMenu(mi, menu, true);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Recomputes every visibility from scratch each time the menu is prepared, unlike
		// updateMenuItems, which only applies changes.
		if (this.gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null && playlist.matches(audioService.getPlaylist()))
			{
				int position = playlist.getCurrentIndex();

				this.gotoCurrentItem.setVisible(position != -1 && position != this.trackIndex);
			}
			else
			{
				this.gotoCurrentItem.setVisible(false);
			}
		}

		// The download items are all hidden unless downloads are enabled, the cache is bound and a
		// playlist is loaded.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String currentFile = this.getCurrentUri();
			AudioItem item = playlist.getItem(this.trackIndex);
			boolean audioLink = (item != null && item.isRemote() && !cacheService.isCached(currentFile));

			if (downloadItem != null)
			{
				downloadItem.setVisible(audioLink && isDownloadable(currentFile));
			}
			if (cancelDownloadItem != null)
			{
				// Here cancel is offered for downloads that are queued as well as running.
				cancelDownloadItem.setVisible(audioLink && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(this.getCurrentUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo)
	{
		// Options depend on the item. A remote item with no cached copy gets download, cancel,
		// stream, pause and stop options. Otherwise the menu offers play, pause and stop. Rewind
		// and delete are added in both cases.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null)
			{
				AudioItem currentItem = playlist.getItem(this.trackIndex);
				if (currentItem != null && currentItem.isRemote()
					&& cacheService.isCached(this.getCurrentUri()) == false)
				{
					// Show download options
					if (downloadsEnabled && isDownloadable(this.getCurrentUri()))
					{
						// Offered only when downloads are enabled and no download is queued,
						// running or finished for this file.
						addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
					}

					// If a download is queued or in progress, show 'cancel download'
					if (isQueuedOrDownloading(this.getCurrentUri()))
					{
						addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					// If not currently streaming this file, show 'stream' option
					boolean canStream = false;
					String currentFile = this.getCurrentUri();
					if (cacheService != null)
					{
						CacheItem.Status status = cacheService.getStatus(currentFile);
						// Streaming is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream = (status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
							&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING && status != CacheItem.Status.PAUSED);
					}
					if (canStream)
					{
						addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService == null)
				{
					// With no service, isCurrentTrackPlaying is false, so this short-circuits and
					// only adds Play without touching the service.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
					}
				}

				// Add a 'Rewind' option if the seek bar shows that playback has begun
				if (this.seekBar != null && seekBar.getProgress() > 0)
				{
					// A position above 0 on the bar, whether live or restored from the cache, is
					// enough to offer Rewind.
					addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
				}

				// Add a delete option if a cached file exists
				if (cacheService.isCached(this.getCurrentUri()))
				{
					// Delete appears whenever a cached copy exists, whichever branch ran above.
					addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case CONTEXT_DOWNLOAD_AND_PLAY:
		{
			if (playlist != null)
			{
				AudioItem toPlay = playlist.getItem(this.trackIndex);
				if (toPlay != null)
				{
					// A fresh request code keeps this pending intent distinct from earlier ones,
					// since pending intents that differ only in extras would otherwise be matched
					// as the same intent.
					int requestCode = IdGenerator.next();
					PendingIntent autoplayIntent = Podcast28932.createPlayPendingIntent(this, playlist, this.trackIndex, toPlay.title, requestCode);
					if (cacheService != null)
					{
						// The pending intent is handed to the cache service as the autoplay
						// intent, both on the direct call and in the intent fallback.
						cacheService.downloadWithOptions(this.getCurrentUri(), false, true, autoplayIntent);
					}
					else
					{
						Intent cacheIntent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", this.getCurrentUri());
						cacheIntent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(cacheIntent);
					}
					this.getActivityTitleForAnalytics();
				}
			}
			return true;
		}
		case CONTEXT_DOWNLOAD:
		{
			if (cacheService != null)
			{
				cacheService.download(this.getCurrentUri(), false);
			}
			else
			{
				Intent cacheIntent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", this.getCurrentUri());
				cacheIntent.putExtra("com.ValraDex.MaareekMp3.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
			return true;
		}
		case CONTEXT_CANCEL_DOWNLOAD:
		{
			if (cacheService != null)
			{
				cacheService.cancelDownload(this.getCurrentUri());
			}
			return true;
		}
		case CONTEXT_STREAM:
		{
			// Stream forces STREAM mode whatever the user's default play mode is.
			this.playItem(PlayMode.STREAM);
			this.getActivityTitleForAnalytics();
			return true;
		}
		case CONTEXT_PLAY:
		{
			// Play uses the default play mode read from preferences in onStart.
			this.playItem(this.playbackSource);
			this.getActivityTitleForAnalytics();
			return true;
		}
		case CONTEXT_PAUSE:
		{
			if (isCurrentTrackPlaying())
			{
				pausePlayback();
			}
			return true;
		}
		case CONTEXT_STOP:
		{
			// Check for audio service
			if (isServicePlayingPlaylist())
			{
				// Stop playback
				Intent stopIntent = new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		}
		case CONTEXT_DELETE:
		{
			if (cacheService != null)
			{
				cacheService.deleteCachedFile(this.getCurrentUri());
			}
			else
			{
				Intent cacheIntent = new Intent("com.ValraDex.MaareekMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", this.getCurrentUri());
				startService(cacheIntent);
			}
			return true;
		}
		case CONTEXT_REWIND:
		{
			// Same steps as the options menu rewind.
			if (isServicePlayingPlaylist())
			{
				// Reset progress
				audioService.seekTo(0);

				// Set cache count to 0 also
				if (cacheService != null && playlist != null)
				{
					AudioItem playingItem = playlist.getCurrentItem();
					if (playingItem != null)
					{
						cacheService.setProgress(playingItem.url, 0);
					}
				}

				if (this.getSeekBar() != null)
				{
					// Update the seek bar
					if (isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		}
		}

		return super.onContextItemSelected(item);
	}

	/* Nested receivers */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to playback service broadcasts: state changes update the controls, position
		 * updates move the bar and save progress, track changes follow the service, and errors set
		 * the status.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (STATE_CHANGED.equals(action))
			{
				String state = intent.getStringExtra(EXTRA_STATE);
				// A missing player type reads as 0, which never equals the podcast type.
				int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				AudioItem audioItem = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);

				// The broadcast counts as this episode's only if all four checks pass; any
				// mismatch falls to the else branch, which resets the bar and shows the play
				// button.
				if (playerType == PLAYER_TYPE_PODCAST && playlist != null
					&& audioItem != null
					&& playlist.getCurrentIndex() == trackIndex
					&& audioItem.isSameAs(playlist.getCurrentItem()))
				{
					// A missing or unknown state name makes valueOf throw.
					AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);

					// Update playback controls
					updatePlaybackControls(audioState == AudioService.PlaybackState.Playing);

					if (audioState == AudioService.PlaybackState.Playing)
					{
						// Initialize the progress bar
						setupSeekBar();

						startBlink();

						// Update status text
						showStatus(resolveCacheStatus(getCurrentUri(), CacheItem.Status.PLAYING));
					}
					else if (audioState == AudioService.PlaybackState.Paused)
					{
						stopBlink();

						// Update status text
						showStatus(CacheItem.Status.PAUSED);
					}
					else if (audioState == AudioService.PlaybackState.Stopped)
					{
						// Reset progress indicators
						resetProgress();

						startBlink();

						// Update status text
						showStatus(resolveCacheStatus(getCurrentUri(), CacheItem.Status.STOPPED));
					}
					else if (audioState == AudioService.PlaybackState.Preparing)
					{
						startBlink();

						// Update status text
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote())
							{
								if (cacheService == null || cacheService.isCached(item.url) == false)
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The go-to-current item is updated only when playback starts.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						// Update the goto menu item
						updateGotoMenu();
					}
				}
				else
				{
					// Reset progress indicators
					resetProgress();

					// Show play button (and hide pause button)
					updatePlaybackControls(false);

					startBlink();
				}
			}
			else if (POSITION_CHANGED.equals(action))
			{
				// Ensure that we are still displaying the file which was broadcast
				String filename = intent.getStringExtra(EXTRA_FILE);
				if (isCurrentFile(filename))
				{
					// The broadcast position is shown and also stored in the cache, so it can be
					// restored after the screen or the service goes away.
					int progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

					// SeekBar
					if (getSeekBar() != null)
					{
						// Update the progress bar
						seekBar.setProgress(progress);

						// Update progress time text view
						setCurrentTime(FormatUtils.formatTime(progress));
					}

					// Save position in cache
					if (cacheService != null)
					{
						cacheService.setProgress(filename, progress);
					}
				}
			}
			else if (TRACK_CHANGED.equals(action))
			{
				// Set start index from broadcasted index
				int broadcastIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

				// Show the track which was broadcast
				if (broadcastIndex != trackIndex)
				{
					// Follows the service to the track it moved to, unless that track is already
					// shown.
					loadTrack(broadcastIndex);
				}
			}
			else if (BROADCAST_ERROR.equals(action))
			{
				// An error is shown only while the service is bound.
				if (audioService != null)
				{
					showStatus(CacheItem.Status.ERROR);
				}
			}
		}
	}

	/**
	 * Shows file download progress, cancellation and errors, but only for broadcasts whose
	 * FROM_URI equals the episode shown.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ValraDex.MaareekMp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(Podcast28932_Episode.this.getCurrentUri()))
				{
					long progressBytes = intent.getLongExtra("com.ValraDex.MaareekMp3.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.ValraDex.MaareekMp3.extra.TOTAL_BYTES", 0L);
					// With a known total, both byte counts go through the same conversion, and the
					// bar hides itself once the position reaches the maximum.
					if (totalBytes > 0)
					{
						String progressMessage = FormatUtils.formatDownloadProgress(
							context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressMessage);

						// Set up the progress bar
						int position = FormatUtils.toProgressValue(progressBytes);
						int maximum = FormatUtils.toProgressValue(totalBytes);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(maximum);
							downloadProgress.setProgress(position);
							downloadProgress.setVisibility(position < maximum ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// If the total size is unknown, only the bytes so far are shown and the
						// bar is left as it was.
						String progressMessage = FormatUtils.formatDownloadProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressMessage);
					}
					updateMenuItems();
				}
			}
			else if ("com.ValraDex.MaareekMp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(Podcast28932_Episode.this.getCurrentUri()))
				{
					showStatus(CacheItem.Status.CANCELLED);

					hideDownloadProgress();

					updateMenuItems();
				}
			}
			else if ("com.ValraDex.MaareekMp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(Podcast28932_Episode.this.getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// A download error with a message shows that message; without one, the
						// generic error label is shown.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showStatus(CacheItem.Status.ERROR);
					}

					hideDownloadProgress();

					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Prefers the cache's status and falls back to the given one: NONE with PLAYING gives PLAYING,
	 * while DOWNLOADED gives DOWNLOADED.
	 */
	private CacheItem.Status resolveCacheStatus(String currentFile, CacheItem.Status defaultIfNone)
	{
		CacheItem.Status cacheStatus = CacheItem.Status.NONE;
		if (cacheService != null)
		{
			cacheStatus = cacheService.getStatus(currentFile);
		}
		if (cacheStatus != CacheItem.Status.NONE)
		{
			return cacheStatus;
		}
		else
		{
			return defaultIfNone;
		}
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its label.
	 */
	private void showStatus(CacheItem.Status cacheStatus)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (cacheStatus == CacheItem.Status.STOPPED || cacheStatus == CacheItem.Status.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/* Nested listener classes  */
	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// Plays the shown episode in the default play mode.
			playItem(playbackSource);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Local files and assets play at once. Remote items play from the cache when a copy exists, or
	 * stream in STREAM mode; otherwise a download is started. Live streams, and items neither
	 * local nor remote, start nothing.
	 */
	private void playItem(PlayMode playMode)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex) == false) return;
		}
		else
		{
			return;
		}

		// Ensure that service still exists
		if (audioService != null)
		{
			// Start the selected podcast through the service
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setCacheEnabled(true);
		}

		// Play the selected episode. This has to be done in this activity, in
		// order to allow the use of audio caching services.
		AudioItem currentItem = playlist.getItem(trackIndex);
		int position;
		Intent startIntent;
		if (currentItem == null) return;

		// Check for local files
		if (currentItem.isFile() || currentItem.isAsset())
		{
			// For local files, tell the service to start
			startIntent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
			startIntent.putExtra(EXTRA_TRACK_INDEX, this.trackIndex);
			startIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);

			// Check the seek bar for a position
			position = getSeekPosition();
			// Playback resumes from the seek bar position in milliseconds, and the cache records
			// that position.
			startIntent.putExtra(EXTRA_SEEK_TO, position);

			if (cacheService != null)
			{
				cacheService.setProgress(currentItem.url, position);
			}

			// Update status text
			showStatus(CacheItem.Status.PLAYING);

			// Start the service
			startAudioService(startIntent);

			return;
		}

		// Check for remote audio files
		if (!currentItem.isLiveStream() && currentItem.isRemote())
		{
			if (cacheService != null)
			{
				// Check if a cached file is available
				if (cacheService.isCached(currentItem.url))
				{
					// For cached files, tell the service to start
					startIntent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
					startIntent.putExtra(EXTRA_TRACK_INDEX, this.trackIndex);
					startIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);

					// Check the seek bar for a position
					position = getSeekPosition();
					startIntent.putExtra(EXTRA_SEEK_TO, position);

					cacheService.setProgress(currentItem.url, position);

					// Update status text
					CacheItem.Status cacheStatus = CacheItem.Status.PLAYING;
					// When the service is already on this file and streaming it, the status shows
					// STREAMING instead of PLAYING.
					if (audioService != null
						&& isCurrentFile(audioService.getCurrentItem().url))
					{
						if (audioService.isStreaming())
						{
							cacheStatus = CacheItem.Status.STREAMING;
						}
					}
					showStatus(cacheStatus);

					// Start the service
					startAudioService(startIntent);

					return;
				}
				// No cached file, so check whether streaming can be used
				else if (playMode == PlayMode.STREAM)
				{
					// No cached file, but streaming is allowed, so tell the
					// service to start
					startIntent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
					startIntent.putExtra(EXTRA_TRACK_INDEX, this.trackIndex);
					startIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);

					// Check the seek bar for a position
					position = getSeekPosition();
					startIntent.putExtra(EXTRA_SEEK_TO, position);

					cacheService.setProgress(currentItem.url, position);

					// Update status text
					CacheItem.Status cacheStatus = CacheItem.Status.STREAMING;
					if (audioService != null
						&& isCurrentFile(audioService.getCurrentItem().url))
					{
						// If the service already plays this file from its cache, the status shows
						// PLAYING instead of STREAMING.
						if (audioService.isPlayingFromCache())
						{
							cacheStatus = CacheItem.Status.PLAYING;
						}
					}
					showStatus(cacheStatus);

					// Start the service
					startAudioService(startIntent);

					return;
				}
				// Tell the cache to start downloading
				else if (isDownloadable(currentItem.url))
				{
					String currentFile = currentItem.url;
					if (currentFile != null && currentFile.length() > 0)
					{
						// The download is started only with external storage available; the
						// position is saved first so it survives the download.
						if (StorageUtils.isExternalStorageAvailable())
						{
							// Save the track position when the download starts
							cacheService.setProgress(currentItem.url, getSeekPosition());

							if (cacheService.download(currentFile, true) == false)
							{
								Toast.makeText(
									this,
									R.string.error_unable_to_start_download,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(
								this,
								R.string.error_external_storage_not_available,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else
			{
				// No cache service
				Toast.makeText(
					this,
					R.string.error_unable_to_access_cache,
					Toast.LENGTH_LONG).show();
			}
		}
	}

	private void stopBlink()
	{
		// Stopping the blinker leaves the time text in its last state, visible or hidden.
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	private void startBlink()
	{
		// Does nothing until setCurrentTime has looked up the time text. The text is shown right
		// away so blinking starts from visible.
		if (blinker != null && currentTimeText != null)
		{
			blinker.start();

			// Make the progress text visible (without waiting for the first
			// blink)
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/* Options, menus and tabs  */
	static private final void addMenuItem(ContextMenu menu, int id, int title)
	{
		// Adds the item only once, with group 0 and order 0, so repeated calls for the same id are
		// harmless.
		MenuItem item = menu.findItem(id);
		if (item == null)
		{
			menu.add(0, id, 0, title);
		}
	}

	/* External audio cache service and connection  */
	private boolean cacheServiceBound;
	/**
	 * Set by cacheServiceConnection and cleared by onStop or a disconnect.
	 */
	private AudioCacheService cacheService;
	private ServiceConnection cacheServiceConnection;

	private void initializeCacheServiceConnection()
	{
		// On connect, the cache files are selected, the status is refreshed, and the saved
		// progress is restored unless the service is playing this episode; in that case
		// setupSeekBar already reflects the live position.
		cacheServiceConnection = new ServiceConnection()
		{
			/** {@inheritDoc} */
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				cacheService = (AudioCacheService) binder.serviceReference.get();
				// Bound is set true even when the reference yields no service, so onStop still
				// unbinds.
				cacheServiceBound = true;
				if (cacheService != null)
				{
					// Select the cache files
					cacheService.switchFile(FILENAME_DEFAULT_CACHE);
					cacheService.loadAndMerge(FILENAME_CACHE);

					if (playlist != null)
					{
						// Get track item
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							// Refresh status
							updateStatus(item.url);

							// Set seek bar progress
							if (audioService == null)
							{
								restoreProgress(item.url);
							}
							else
							{
								boolean isSame = false;
								if (playlist.matches(audioService.getPlaylist()))
								{
									// The service is playing this playlist, so
									// now check to see if this is the same
									// episode.
									if (audioService.currentTrackIndex == trackIndex)
									{
										isSame = true;
									}
								}

								// If we are not playing this episode now,
								// restore the progress bar from the cache file.
								if (isSame == false)
								{
									restoreProgress(item.url);
								}
							}
						}

						// Initialize menu
						updateMenuItems();
					}
				}
			}

			/** {@inheritDoc} */
			public void onServiceDisconnected(ComponentName className)
			{
				cacheServiceBound = false;
				cacheService = null;
			}
		};
	}

	/* Private methods  */
	private void updateStatus(String currentFile)
	{
		// Does nothing while the cache is unbound, so the previous status text stays.
		if (cacheService != null)
		{
			showStatus(cacheService.getStatus(currentFile));
		}
	}

	private void hideDownloadProgress()
	{
		// Looked up lazily, since a download broadcast can arrive before the first lookup.
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void restoreProgress(String currentFile)
	{
		if (cacheService == null) return;

		// Only a positive saved position is applied; 0 leaves the bar and time text as they were.
		int savedPosition = cacheService.getProgress(currentFile);
		if (savedPosition > 0 && getSeekBar() != null)
		{
			seekBar.setProgress(savedPosition);
			setCurrentTime(FormatUtils.formatTime(savedPosition));
		}
	}

	/**
	 * Computes the wanted visibility for each download item and rebuilds the menu once, only if
	 * something changed.
	 */
	private void updateMenuItems()
	{
		boolean invalidateOptionsMenuNeeded = false;

		if (cacheService != null && playlist != null)
		{
			String currentFile = this.getCurrentUri();
			AudioItem item = playlist.getItem(this.trackIndex);
			boolean audioLink = (item != null && item.isRemote() && !cacheService.isCached(currentFile));

			// Download menu item
			if (downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				boolean canDownload = (audioLink && isDownloadable(currentFile));
				if (isVisible != canDownload)
				{
					downloadItem.setVisible(canDownload);
					invalidateOptionsMenuNeeded = true;
				}
			}

			// Cancel download menu item
			if (cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
				// Cancel is offered here only for an active download, not for a queued one.
				boolean mayCancel = (audioLink && isDownloading(currentFile));
				if (isVisible != mayCancel)
				{
					cancelDownloadItem.setVisible(mayCancel);
					invalidateOptionsMenuNeeded = true;
				}
			}

			// Delete menu item
			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean canDelete = (item != null && item.isRemote() && cacheService.isCached(this.getCurrentUri()));
				if (isVisible != canDelete)
				{
					deleteItem.setVisible(canDelete);
					invalidateOptionsMenuNeeded = true;
				}
			}
		}
		else
		{
			// Download menu item
			if (downloadItem != null && downloadItem.isVisible())
			{
				// With the cache unbound or no playlist, every download item is hidden.
				downloadItem.setVisible(false);
				invalidateOptionsMenuNeeded = true;
			}

			// Cancel download menu item
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidateOptionsMenuNeeded = true;
			}

			// Delete menu item
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidateOptionsMenuNeeded = true;
			}
		}

		if (invalidateOptionsMenuNeeded)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Moves the bar and the time text back to 0:00.
	 */
	private void resetProgress()
	{
		// SeekBar
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		// Update progress time text view
		setCurrentTime("0:00");
	}

	/** Set up the progress bar. */
	private void setupSeekBar()
	{
		// Always looks the bar up again, then takes duration and position from the service if it
		// is on this episode, or the cache's saved position if not. It replaces the seek listener
		// and sets the buttons.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean audioPlaylistFound = false;
			boolean currentTrack = false;

			if (playlist != null && playlist.matches(audioService.getPlaylist()))
			{
				audioPlaylistFound = true;

				// The service is playing this playlist, so now check
				// to see if this is the same episode.
				if (audioService.currentTrackIndex == trackIndex)
				{
					currentTrack = true;
				}
			}

			// The live duration from the service replaces any maximum taken from the item's own
			// duration.
			if (audioService.hasTrack() && currentTrack)
			{

				// Initialize the progress bar
				seekBar.setMax(audioService.getDuration());

				// Update progress time text view
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(FormatUtils.formatTime(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Total time text view
				int totalTime = audioService.getDuration();
				if (totalTime > 0)
				{
					setTotalTime(FormatUtils.formatTime(totalTime));
				}
				else
				{
					setTotalTime("0:00");
				}

				if (audioService.isPlaying())
				{
					// Starts the once-a-second updater only while the service is actually playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// If the service is not on this episode, the cached position or 0 is shown; with
				// the cache unbound, only the bar is reset and the time text keeps its value.
				AudioItem toPlay = null;
				if (playlist != null) toPlay = playlist.getItem(trackIndex);
				if (cacheService != null && toPlay != null)
				{
					int savedPosition = cacheService.getProgress(toPlay.url);
					if (savedPosition > 0)
					{
						seekBar.setProgress(savedPosition);
						setCurrentTime(FormatUtils.formatTime(savedPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// Add seek listener to track progress
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					// Programmatic setProgress calls arrive with fromuser false and are ignored. A
					// user drag seeks the service only when it is on this episode; otherwise it
					// just moves the time and saved progress, which playItem later reads.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser)
					{
						if (fromuser && audioService != null)
						{
							if (isServicePlayingPlaylist() && audioService.currentTrackIndex == trackIndex)
							{
								// Update the seek position in the audio service
								audioService.seekTo(progress);
							}

							// Update the current time TextView
							setCurrentTime(FormatUtils.formatTime(progress));

							// Update the seek position in the cache file
							if (cacheService != null) cacheService.setProgress(Podcast28932_Episode.this.getCurrentUri(), progress);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});

			// Initialize the play and pause button
			updatePlaybackControls(audioService.isPlaying() && audioPlaylistFound && currentTrack);
		}
	}

	/**
	 * Writes free text to the status view, bypassing the labels of cache statuses.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/** Return the URI of the current track. */
	private String getCurrentUri()
	{
		// Returns "" when there is no playlist or no item, which never matches a broadcast file
		// name.
		String uri = "";
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				uri = audioItem.url;
			}
		}
		return uri;
	}

	private SeekBar getSeekBar()
	{
		// Lazy lookup; onStop clears the field, so the next call finds the view again.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	private void setCurrentTime(String timeString)
	{
		// Update current time text view
		if (currentTimeText == null)
		{
			// Looked up on first use; startBlink only works once this has run.
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(timeString);
		}
	}

	private void setTotalTime(String timeString)
	{
		// Update total time text view
		if (totalTimeText == null)
		{
			// Looked up on first use, like the current-time view.
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(timeString);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		/**
		 * Filters cache broadcasts to the episode shown, except LOADED, which is matched on the
		 * two cache file names, and updates the status, the download bar, the menu items and the
		 * saved progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.ValraDex.MaareekMp3.extra.FILENAME");
				// Only loads of this screen's two cache files refresh the menu.
				if (filename != null
					&& (filename.equals(FILENAME_DEFAULT_CACHE) || filename.equals(FILENAME_CACHE)))
				{
					updateMenuItems();
				}
			}
			else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Ensure that fromUri is for the current file
				String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(Podcast28932_Episode.this.getCurrentUri()))
				{
					updateMenuItems();
				}
			}
			else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.ValraDex.MaareekMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Ensure that fromUri is for the current file
				String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(Podcast28932_Episode.this.getCurrentUri()))
				{
					hideDownloadProgress();

					updateMenuItems();

					showStatus(CacheItem.Status.DOWNLOADED);

					// Save the progress bar position
					if (fromUri != null && cacheService != null
						&& playlist != null)
					{
						// -1 marks that no service position is available; then only the status is
						// set to DOWNLOADED.
						int progress = -1;
						if (audioService != null)
						{
							progress = audioService.getPosition();
						}
						if (progress != -1)
						{
							cacheService.setProgress(fromUri, progress, CacheItem.Status.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.DELETED".equals(action))
			{
				// Ensure that fromUri is for the current file being viewed
				String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(Podcast28932_Episode.this.getCurrentUri()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));

					// Shows "Deleted" for 4.5 seconds, then replaces it with the playback state or
					// the cache status of the current file.
					if (handler != null)
					{
						// After a while, replace the 'Deleted' status with the
						// current playback or cache status
						handler.postDelayed(new Runnable()
							{
								public void run()
								{
									// The podcast may have been deleted while
									// playing or paused, so check the service
									// state to determine the status to show.
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showStatus(CacheItem.Status.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showStatus(CacheItem.Status.PAUSED);
										}
										else if (cacheService != null)
										{
											showStatus(cacheService.getStatus(getCurrentUri()));
										}
									}
									else if (cacheService != null)
									{
										showStatus(cacheService.getStatus(getCurrentUri()));
									}

									updateMenuItems();
								}
							}, 4500);
					}

					Toast.makeText(Podcast28932_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Ensure that fromUri is for the current file
				String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(Podcast28932_Episode.this.getCurrentUri()))
				{
					showStatus(CacheItem.Status.CANCELLED);

					updateMenuItems();
				}
			}
			else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.ERROR".equals(action))
			{
				// Ensure that fromUri is for the current file
				String fromUri = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(Podcast28932_Episode.this.getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showStatus(CacheItem.Status.ERROR);
					}

					updateMenuItems();
				}
			}
			else if ("com.ValraDex.MaareekMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.ValraDex.MaareekMp3.extra.FILE");
				// Ensure that filename is for the current file
				if (filename != null && filename.length() > 0
					&& filename.equals(Podcast28932_Episode.this.getCurrentUri()))
				{
					String statusString = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.STATUS");
					if (statusString != null)
					{
						// A status name unknown to CacheItem.Status makes valueOf throw.
						CacheItem.Status status = CacheItem.Status.valueOf(statusString);
						showStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
}
