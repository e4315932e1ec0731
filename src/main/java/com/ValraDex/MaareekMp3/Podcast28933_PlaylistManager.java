package com.ValraDex.MaareekMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

//======================================================================================================================
// PlaylistManager Class: Loads, expands then saves playlists. Loaded playlists are stored in loadedPlaylist.
//======================================================================================================================
public class Podcast28933_PlaylistManager extends IntentService
{
//======================================================================================================================
   //Constants
   //Action prefix
   private final static String ACTION_PREFIX = "com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager.";

   //Prefix of intent extras
   private final static String EXTRA_PREFIX  = "com.ValraDex.MaareekMp3.PlaylistManager.";

   //Actions
   /* package */ final static String  ACTION_LOAD_PLAYLIST   = ACTION_PREFIX + "action.LOAD";
   /* package */ final static String  ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
   /* package */ final static String  ACTION_SAVE_PLAYLIST   = ACTION_PREFIX + "action.SAVE";
   /* package */ final static String  ACTION_CANCEL_LOADING  = ACTION_PREFIX + "action.CANCEL";

   //Broadcasts (actions of broadcast intents)
   /* package */ final static String BCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   /* package */ final static String BCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   /* package */ final static String BCAST_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   /* package */ final static String BCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   /* package */ final static String BCAST_PLAYLIST_ERROR     = ACTION_PREFIX + "broadcast.ERROR";

   //Action intent extras
   /* package */ final static String EXTRA_FILENAME             = EXTRA_PREFIX + "extra.FILENAME";
   /* package */ final static String EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   /* package */ final static String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "extra.FILES_RES_ID";
   /* package */ final static String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   /* package */ final static String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   /* package */ final static String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   /* package */ final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

   //Broadcast intent extras
   /* package */ final static String EXTRA_STATUS      = EXTRA_PREFIX + "extra.STATUS";
   /* package */ final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

   //Misc constants
   private final static String PREFERENCES_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
   /**
    * The preferences file is named after ACTION_PREFIX without its final dot,
    * "com.ValraDex.MaareekMp3.Podcast28933.PlaylistManager". The status is stored there under this
    * key as a PlaylistStatus name.
    */
   private final static String STATUS_PREF_KEY       = "STATUS";

//======================================================================================================================
   // Instance variables
   //Broadcasting
   private LocalBroadcastManager broadcastManager;

   //Status
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   //Loading & caching
   private static   Playlist              loadedPlaylist;
   /**
    * These fields are written on the worker thread and read or changed from onStartCommand and
    * onDestroy on the main thread, hence volatile. The static loadedPlaylist above is shared by
    * every instance and outlives the service.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Once a cancel intent sets this, nothing in this class clears it, so every later request
    * handled by this instance is treated as cancelled.
    */
   private volatile boolean               cancelled;

//======================================================================================================================
   //Constructors
   /** Creates an IntentService. Invoked by the worker thread to instantiate the service. */
   public Podcast28933_PlaylistManager()
   {
      // The name is given to the worker thread.
      super(Podcast28933_PlaylistManager.class.getSimpleName());
   }

//======================================================================================================================
   /** Returns an intent that requests the playlist manager to load a playlist file. */
   static Intent createLoadIntent(Context context, String filename)
   {
      //Invoke the playlist manager (via an intent).
      Intent managerIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast28933_PlaylistManager.class);
      managerIntent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra the
      // default is 86400000 ms, i.e. 24 hours.
      managerIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return managerIntent;
   }

//======================================================================================================================
   // Instance methods

   //Create() method
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /** Handles start intents; a cancel intent stops the manager right away. */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Cancel is handled here, on the main thread, because IntentService runs queued intents one
      // at a time. A queued cancel would only run after the load it should stop. The flags set
      // here are checked by the worker.
      if ((intent != null) && ACTION_CANCEL_LOADING.equals(intent.getAction()))
      {  //Cancel worker thread and stop manager.
         cancelled = true;
         if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
         if (expander     != null) expander.cancel();
         stopSelf();
      }

      //Let IntentService queue the intent.
      return super.onStartCommand(intent, flags, startId);
   }

   //onHandleIntent method
   /** Handles action intents. Invoked asynchronously on a worker thread. */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      // A null intent does nothing.
      if (intent != null)
      {
         final String action = intent.getAction();
//======================================================================================================================
         //Loading
         if (ACTION_LOAD_PLAYLIST.equals(action))
         {  //Set status to loading, then request intent params.
            // The status is persisted before work starts, so isLoadingOrExpanding reports it to
            // other components.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means 24 hours (86400000 ms).
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if ((filename != null) && (! "".equals(filename)))
            {  //Load playlist from the specified file.
               // This local shadows the static field, which is only set once cancellation has been
               // ruled out.
               Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
               // A playlist that loaded but was cancelled meanwhile is discarded and reported as
               // an error.
               if (! cancelled && ((playlistFile == null) || ! playlistFile.isCancelled()) &&
                   ((expander    == null) || ! expander.isCancelled()))
               {  if (loadedPlaylist != null)
                  {  //Save the loaded playlist for subsequent requests (by audio service, UI, etc.).
                     //Then broadcast that a playlist has successfully been loaded.
                     if (loadedPlaylist != null)
                     {
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getLoadedPlaylist()
                        // get this playlist.
                        Podcast28933_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        bcastIntent.putExtra(EXTRA_FILENAME,    filename);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                     }
                  }
                  else
                  { //Failed to load a playlist. Broadcast that a playlist was not loaded.
                     final Intent bcastIntent = new Intent();
                     bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                     bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                     bcastIntent.putExtra(EXTRA_STATUS, status.name());
                     bcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(bcastIntent);
                  }
               }
               else
               {  //Loading was cancelled.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
            else
            {  //Can't load a playlist if you don't know which one.
               // Reached for a null or empty filename.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
//======================================================================================================================
         //Expanding
         else if (ACTION_EXPAND_PLAYLIST.equals(action))
         {  //Set status to expanding.
            setStatus(PlaylistStatus.EXPANDING);

            //Ensure that the playlist has been loaded.
            Playlist playlist = getLoadedPlaylist();
            if (playlist != null)
            {  //Request intent params.
               final String playlistId = playlist.id;
               // Each missing resource ID defaults to 0, which is not a valid resource, so
               // getStringArray below throws for it. Callers must supply all four.
               final int    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); //Resource ID.
               final int    titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int    descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename   = intent.getStringExtra(EXTRA_FILENAME);     //Not resource ID.
               // An empty filename turns saving off. A null one passes this test and then makes
               // savePlaylist broadcast ERROR_SAVING.
               final boolean saveAfterExpanding =
                               ! "".equals(filename) &&
                               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               //Expand the playlist by adding a track for each element in the arrays.
               Playlist newPlaylist = null;

               //Don't run if cancelled or playlist is null.
               if (cancelled)
               {  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {  //Get the resources that specify the items to expand against.
                  //If the resources can't be retrieved, no expansion takes place.
                  Resources resources = getResources();
                  if (resources != null)
                  {  //If the playlist has been loaded and the resources retrieved, expand the playlist.
                     // Kept in the field so a cancel intent or onDestroy can stop it.
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     if (expander != null)
                     { //Create arrays of items to expand against.
                        final String[] files        = resources.getStringArray(filesResId);
                        final String[] titles       = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descsResId);
                        final String[] trackTypes   = resources.getStringArray(typesResId);

                        //Copy data from the original playlist to the expander.
                        expander.description = playlist.description;
                        expander.author      = playlist.author;
                        expander.title       = playlist.title;
                        expander.link        = playlist.link;

                        newPlaylist = expander.
                                      addTracks(files, titles, descriptions, trackTypes).build();

                     }
                  }
               }

               //Broadcast result of expansion.
               if ((expander != null) && expander.isCancelled())
               {  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  // A cancel during expansion wins over a built playlist: the playlist is neither
                  // stored, broadcast nor saved.
                  broadcastError(null, playlistId);
               }
               else if (newPlaylist != null)
               {  //Set status to expanded.
                  setStatus(PlaylistStatus.EXPANDED);

                  AudioService.onPlaylistExpanded(newPlaylist);

                  //Save the new expanded playlist for subsequent requests (by audio service, UI, etc.).
                  //Then broadcast that a playlist has successfully been expanded.
                  if (newPlaylist != null)
                  {  final Intent bcastIntent = new Intent();
                     bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                     bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // As on loading, the playlist is stored before the broadcast goes out.
                     Podcast28933_PlaylistManager.loadedPlaylist = newPlaylist;
                     bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     broadcastManager.sendBroadcast(bcastIntent);
                  }

                  //Save the expanded playlist if requested.
                  if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
               }
               else
               {  //Failed to expand a playlist. Broadcast that there is an error in expanding.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {  //Can't expand a playlist if it's not loaded.
               // Nothing is loaded in this process yet, so there is no playlist ID to report.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
//======================================================================================================================
         //Saving
         else if (ACTION_SAVE_PLAYLIST.equals(action))
         {  //Set status to saving.
            setStatus(PlaylistStatus.SAVING);

            //The playlist to be saved was loaded by an earlier invocation of this manager.
            //Get the playlist and filename to save to.
            Playlist   playlist = getLoadedPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever getLoadedPlaylist() holds. A null playlist or a null or empty
            // filename ends in an ERROR_SAVING broadcast.
            savePlaylist(playlist, filename);
         }
//======================================================================================================================
         //Cancelling is handled in onStartCommand().
         else if (ACTION_CANCEL_LOADING.equals(action))
         {
         }
      }
   }
//======================================================================================================================
   //Worker methods
   /**
    * Loads a {@link Playlist}, or returns null if it is stale, not found or an error occurs.
    * Sets the status accordingly (called by onHandleIntent).
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist result = null;
      try
      {
         //Load the playlist from the file. If the playlist file is not too old, return it.
         if ((playlistFile = new Playlist.PlaylistFile()) != null)
         {  final long currentTime = System.currentTimeMillis();
            // currentTime is taken before the read, so time spent reading does not add to the age.
            playlistFile.read(this, filename);
            if (! playlistFile.isCancelled() && ! playlistFile.hasFailed())
            {  final long age = currentTime - playlistFile.lastModified;
               // Stale if maxAge > 0 and the timestamp is either in the future or older than
               // maxAge. Example: maxAge 86400000 and a file written 25 h ago gives age 90000000 >
               // maxAge, so STALE and null. A maxAge of 0 or less accepts any age.
               if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
               {   setStatus(PlaylistStatus.STALE);
               }
               else
               {  result = playlistFile.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // Called before onHandleIntent checks for cancellation, so it runs even for a
                  // load that is then reported as cancelled.
                  AudioService.onPlaylistLoaded(result);
               }
            }
            else setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      catch (FileNotFoundException e)
      {  setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {  e.printStackTrace();
         // Handles any I/O error other than a missing file. FileNotFoundException is a subclass of
         // IOException, so its catch must stay first.
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      // Null when the file is stale, missing, failed, cancelled or unreadable.
      return result;
   }

//======================================================================================================================
   //Get and set save playlist method
   /** Returns last saved value of the status preference. */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      // Reads the persisted status, not the field, so it works from any component without a
      // running service.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences sharedPrefs =
                        context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
      // An absent key gives UNKNOWN. A stored text that is not a PlaylistStatus name makes valueOf
      // throw IllegalArgumentException.
      if (sharedPrefs  != null)
      {  if (sharedPrefs.contains(STATUS_PREF_KEY))
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF_KEY,
                                                                  PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

//======================================================================================================================
   /** Saves the playlist. */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist != null) && (filename != null) && ! "".equals(filename))
      {  setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field. onDestroy leaves it alone while the status is SAVING.
         playlistFile = new Playlist.PlaylistFile(playlist);
         if (playlistFile == null) return;
         try
         {  playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Success returns here and skips the error path below.
            return;
         }
         catch (IOException e)
         { e.printStackTrace();
         }
      }

      //Nothing to save, no filename, or the save failed: broadcast an error.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
//======================================================================================================================
   /** Sets and saves the current status code. */
   private void setStatus(PlaylistStatus status)
   {  this.status = status ;
      // Persisted on every change so readStatus sees it. The stored value keeps the last status
      // set, even after the service ends. commit() writes synchronously on the calling thread.
      saveStatus(STATUS_PREF_KEY, status);
   }

   //Broadcast message methods
   /** Broadcasts that a playlist has been saved. */
   private void broadcastPlaylistSaved(String filename)
   {  final Intent intent = new Intent();
      intent.setAction(BCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   //Private methods
   /** Saves a status to the shared preferences. */
   private void saveStatus(String key, PlaylistStatus status)
   {
      SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
      if (sharedPrefs  != null)
      {  SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
         if (prefsEditor != null)
         {  prefsEditor.putString(key, status.name());
            prefsEditor.commit();
         }
      }
   }

   //Broadcast message methods, continued
   /**
    * Broadcasts an error during loading, expanding or saving, with the current status and, if given,
    * the filename and playlist ID.
    */
   private void broadcastError(String filename, String playlistId)
   {  final Intent intent = new Intent();
      intent.setAction(BCAST_PLAYLIST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sends the status at call time, so callers must set the new status before calling this.
      intent.putExtra(EXTRA_STATUS, status.name());
      // Receivers must allow for a missing filename or playlist ID.
      if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId  != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }

//======================================================================================================================
// Public static methods
   /** Gets the playlist loaded by {@link Podcast28933_PlaylistManager}. */
   static Playlist getLoadedPlaylist() {return loadedPlaylist;}

   /** Sets the playlist loaded by {@link Podcast28933_PlaylistManager}. */
   static void setLoadedPlaylist(Playlist loadedPlaylist) {Podcast28933_PlaylistManager.loadedPlaylist = loadedPlaylist;}

   /** Is the playlist manager currently expanding? */
   static boolean isExpanding(ContextWrapper context)
   {  return readStatus(context) == PlaylistStatus.EXPANDING;
   }
   /** Like {@link #isExpanding(ContextWrapper)} but also tests if playlist is loading. */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {  final PlaylistStatus status = readStatus(context);
      // Both checks read the persisted status, so they reflect the last status set even when no
      // manager is running.
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }
   /** Like {@link #isExpanding(ContextWrapper)} but also tests if playlist is saving. */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {  final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   /** Returns the playlist manager action prefix. */
   public static String getActionPrefix() {return ACTION_PREFIX;}

//======================================================================================================================
   //Inherited methods from IntentService
   /** Cancels loading and expanding work that is still going on. */
   @Override
   public void onDestroy()
   {
      // A playlist file being written is not cancelled, so a save is not cut short.
      if ((status != PlaylistStatus.SAVING) && (playlistFile != null))
      {  if (playlistFile.isReading() || playlistFile.isParsing())
         {  playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
         }
      }
      if ((expander != null) && (expander.isReading() || expander.isExpanding()))
      {  expander.cancel();
      }

      super.onDestroy();
   }

//======================================================================================================================
}
