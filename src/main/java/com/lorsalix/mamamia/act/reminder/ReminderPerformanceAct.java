/*
 * Implements the reminder preferences screen: snooze length, silence-after, access time, ringtone,
 * volume and vibration, with a switch that falls back to built-in defaults. The nested
 * ReminderSettings reads and writes these values through the SettingsStore singleton, and the
 * activity's rows read them to fill their labels and write them back through picker dialogs. A
 * change that affects scheduling calls restartReminderService, and a ringtone change calls
 * updateRingtone, on a ReminderService bound in setupSettings. On creation a background thread
 * reads a remote description of ringtones, lists the ones missing from the local folder and offers
 * to download them. Once all of them are downloaded, or the offer is declined or fails, the
 * ringtone picker is rebuilt. Volume is tracked three ways, through hardware keys, a volume
 * broadcast and a layout listener, and each of them saves the current music-stream volume and
 * shows it.
 */
package com.lorsalix.mamamia.act.reminder;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.net.HttpRequest;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.sync.FileUtils;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIFadeTextView;
import com.lorsalix.mamamia.uiCustomVs.view.other.UISwitchCheckBox;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ReminderPerformanceAct extends BaseActivity2
{
    /**
     * Two hours in milliseconds (2×60×60×1000 = 7,200,000) when the access-time feature is
     * enabled, otherwise 0; used both as the stored fallback and as the "use default" value.
     */
    public static final long DEFAULT_ACCESS_TIME = AppConfig.isAccessTimeEnabled()?2*60*60*1000 : 0;
    // In test mode (a debug build) every reminder due within a day counts as upcoming.
    public static final long TEST_UPCOMING_WINDOW = 24*60*60*1000L;
    /**
     * Keeps the volume label, and the seek bar of an open volume dialog, in step with the
     * music-stream volume whenever the platform broadcasts a volume change, including changes made
     * outside this screen.
     */
    private class VolumeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Only the volume action is registered in onCreate, so the check mainly guards against
            // other actions delivered to the same receiver.
            if ( intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION") )
            {
                // Reads the live stream volume rather than the stored one, so the label shows what
                // the system actually applied.
                int volume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
                String v = String.valueOf( volume );
                UIFadeTextView volumeDesc = (UIFadeTextView) findViewById(R.id.volumeDesc);
                volumeDesc.setText( v );

                // A programmatic setProgress reports fromUser as false to the seek bar listener,
                // so this update does not call setVolume again and start a loop.
                if ( volumeDialog!= null && volumeDialog.isShowing() )
                {
                    ((SeekBar)volumeDialog.findViewById( R.id.seekBar )).setProgress( volume );
                }
            }
        }
    }

    /**
     * Static accessors over SettingsStore keys for every reminder preference. Most getters return
     * a fixed default while isUseDefault is true, so callers never need to check the flag
     * themselves. Values are durations in milliseconds, except volume (a stream level) and
     * ringtone (a file name or one of the sentinels "None" and "Internal").
     */
    public static class ReminderSettings
    {
        // Test mode shortens the ring and snooze windows; it follows the debug switch.
        public static boolean isTestMode()
        {
            return AppConfig.debugEnabled;
        }

        public static void saveVolume( int v )
        {
            SettingsStore.getInstance().setInt( "REMINDER_KEY_VOLUME", v );
        }

        public static void saveSnoozeLength( long len )
        {
            SettingsStore.getInstance().setLong( "REMINDER_KEY_SNOOZE_LENGTH", len );
        }

        public static void saveUseDefault( boolean use )
        {
            SettingsStore.getInstance().setBoolean( "REMINDER_KEY_IS_USE_DEFAULT", use );
        }
        // While it is on, the service's getters give the defaults the screen shows.
        public static boolean isUseDefault()
        {
            return SettingsStore.getInstance().getBoolean( "REMINDER_KEY_IS_USE_DEFAULT", false );
        }

        public static void saveSilenceAfter( long len )
        {
            SettingsStore.getInstance().setLong( "REMINDER_KEY_SILENCE_AFTER", len );
        }

        private static void saveRingtone(String tone )
        {
            SettingsStore.getInstance().setString( "REMINDER_KEY_RINGTONE", tone );
        }
        public static void saveVibrate( boolean isVibrate )
        {
            SettingsStore.getInstance().setBoolean( "REMINDER_KEY_IS_VIBRATE", isVibrate );
        }
        public static boolean isVibrate()
        {
            // Default mode always reports vibration on; otherwise the stored flag is used, and it
            // is true when never saved.
            return isUseDefault() || SettingsStore.getInstance().getBoolean( "REMINDER_KEY_IS_VIBRATE", true );
        }

        public static long getSnoozeLength()
        {
            // 600,000 ms is 10 minutes; it is used both for default mode and when no snooze length
            // was saved.
            return isUseDefault() ? 600000L : SettingsStore.getInstance().getLong( "REMINDER_KEY_SNOOZE_LENGTH", 600000L );
        }

        /**
         * Formats the snooze length as whole minutes plus a unit word. For example 600,000 ms
         * gives 10 and the plural word, 60,000 ms gives 1 and the singular word, and any value
         * under a minute truncates to 0 and also takes the singular word.
         */
        public static String getSnoozeText(boolean isDefault)
        {
            long len;
            // With isDefault the fixed 10-minute value is shown even if another value is stored,
            // matching what the service uses in default mode.
            if(!isDefault) len = getSnoozeLength();
            else len = 600000L;
            // Integer division drops partial minutes, e.g. 90,000 ms shows as 1.
            int mins = (int)(len/(1000*60));

            String str = "";
            str+=mins+" ";
            if( mins > 1 )
            {
                str += AppMain.getInstance().getString(R.string.time_plural_minute );
            }
            else
            {
                str += AppMain.getInstance().getString( R.string.time_minute );
            }

            return str;
        }

        public static void saveAccessTime( long len )
        {
            SettingsStore.getInstance().setLong( "REMINDER_KEY_ACCESS_TIME", len );
        }
        public static long getSilenceAfter()
        {
            // 300,000 ms is 5 minutes, the default silence time.
            return isUseDefault() ? 300000L : SettingsStore.getInstance().getLong( "REMINDER_KEY_SILENCE_AFTER", 300000L );
        }

        /**
         * Builds a human-readable access time and inserts it into the reminder_access_fmt
         * template. Values of at least an hour are split into hours and leftover minutes. For
         * example 5,400,000 ms gives hour 1 and min 30, so the text is "1", the singular hour
         * word, then "30" and the plural minute word. 7,200,000 ms has no leftover minutes and
         * gives only "2" and the plural hour word.
         */
        public static String getAccessTimeText(boolean isDefault)
        {
            long len;
            if(!isDefault) len = getAccessTime();
            else len = DEFAULT_ACCESS_TIME;

            String str = "";
            if( len>=1000*60*60 )
            {
                int hour = (int)(len/(1000*60*60));
                // Subtracts the whole hours before dividing, so min is the remainder in 0..59.
                int min = (int)((len-hour*60*60*1000)/(1000*60));
                if( min > 0 )
                {
                    str+=hour+" ";
                    if( hour > 1 )
                    {
                        str += AppMain.getInstance().getString(R.string.time_plural_hour );
                    }
                    else
                    {
                        str += AppMain.getInstance().getString( R.string.time_hour );
                    }
                    str+=" ";
                    str+=min+" ";
                    if( min > 1 )
                    {
                        str += AppMain.getInstance().getString(R.string.time_plural_minute );
                    }
                    else
                    {
                        str += AppMain.getInstance().getString( R.string.time_minute );
                    }
                }
                else
                {
                    str+=hour+" ";
                    if( hour > 1 )
                    {
                        str += AppMain.getInstance().getString(R.string.time_plural_hour );
                    }
                    else
                    {
                        str += AppMain.getInstance().getString( R.string.time_hour );
                    }
                }
            }
            else
            {
                int mins = (int)(len/(1000*60));
                str+=mins+" ";
                if( mins > 1 )
                {
                    str += AppMain.getInstance().getString(R.string.time_plural_minute );
                }
                else
                {
                    str += AppMain.getInstance().getString( R.string.time_minute );
                }
            }

            String fmt = AppMain.getInstance().getString(R.string.reminder_access_fmt );
            return String.format( fmt, str );
        }
        public static long getAccessTime()
        {
            // In default mode this is always DEFAULT_ACCESS_TIME, which is 0 when the feature is
            // disabled.
            return isUseDefault() ? DEFAULT_ACCESS_TIME : SettingsStore.getInstance().getLong( "REMINDER_KEY_ACCESS_TIME", DEFAULT_ACCESS_TIME );
        }

        public static String getSilenceText( boolean isDefault )
        {
            long len;
            if(!isDefault) len = getSilenceAfter();
            else len = 300000L;
            int mins = (int)(len/(1000*60));

            String str = "";
            str+=mins+" ";
            if( mins > 1 )
            {
                str += AppMain.getInstance().getString(R.string.time_plural_minute );
            }
            else
            {
                str += AppMain.getInstance().getString( R.string.time_minute );
            }

            return str;
        }

        public static int getVolume()
        {
            // Queried on every call so that, if no volume was ever saved, the current system level
            // acts as the fallback.
            AudioManager audioManager = (AudioManager) AppMain.getInstance().getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
            return SettingsStore.getInstance().getInt( "REMINDER_KEY_VOLUME", currentVolume );
        }

        /**
         * Calls validateRingtone first, so a stored file name that no longer exists is reset to
         * "Internal" before the name is shown. Sentinels map to localized labels, and file names
         * lose everything from the last dot, e.g. "Lullaby.mp3" shows as "Lullaby".
         */
        public static String getRingtoneName()
        {
            validateRingtone();
            String str = getRingtone();
            if( str.compareTo( "None" ) == 0 )
            {
                str = AppMain.getInstance().getString( R.string.ringtoneNameNone );
            }
            else if( str.compareTo( "Internal" ) == 0 )
            {
                str = AppMain.getInstance().getString( R.string.ringInternal );
            }
            else
            {
                str = str.substring( 0, str.lastIndexOf(".") );
            }
            return str;
        }
        public static String getRingtone()
        {
            // Default mode always uses the bundled ringtone, regardless of what is stored.
            if ( isUseDefault() )
                return "Internal";
            else
                return SettingsStore.getInstance().getString( "REMINDER_KEY_RINGTONE", "Internal" );
        }
        /**
         * Returns bare file names in the order File.listFiles gives them, which is not sorted. An
         * empty array is returned when the folder is missing or cannot be listed.
         */
        public static String[] listRingtoneFiles()
        {
            File ringtoneFolder = new File( AppConfig.RINGTONE_PATH );
            if( !ringtoneFolder.exists() )
                return new String[0];

            File[] ringtoneList = ringtoneFolder.listFiles();
            if( ringtoneList == null )
                return new String[0];
            String[] fileNames = new String[ringtoneList.length];
            for ( int i = 0; i < ringtoneList.length; ++i )
            {
                fileNames[i] = ringtoneList[i].getName();
            }
            return fileNames;
        }
        public static Uri getDefaultRingtoneUri()
        {
            // Builds an android.resource URI for the bundled raw ringtone resource, so playback
            // needs no file on storage.
            return Uri.parse("android.resource://" + AppMain.getInstance().getPackageName() + "/" + R.raw.ringinternal);
        }
        /**
         * Resolves the current ringtone to something playable: null for "None", the bundled
         * resource for "Internal", otherwise the first file in the folder whose name contains the
         * stored name. The bundled resource is the fallback when the folder is empty or unlistable
         * or no file matches.
         */
        public static Uri getRingtoneUri()
        {
            Uri uri = null;
            String ringtoneName = getRingtone();

            if ( ringtoneName.compareTo( "None" ) == 0 )
            {
                uri = null;
            }
            else if ( ringtoneName.compareTo( "Internal" ) == 0 )
            {
                uri = getDefaultRingtoneUri();
            }
            else
            {
                File ringtoneFolder = new File( AppConfig.RINGTONE_PATH );
                if ( !ringtoneFolder.exists() )
                    uri = getDefaultRingtoneUri();

                File[] ringtoneList = ringtoneFolder.listFiles();
                if ( ringtoneList == null || ringtoneList.length == 0 )
                {
                    uri = getDefaultRingtoneUri();
                }
                else
                {
                    for( File ringtone : ringtoneList )
                    {
                        // Matching is by substring, unlike validateRingtone's exact comparison, so
                        // a stored "A.mp3" would also match a file named "BA.mp3" if it is listed
                        // first.
                        if ( ringtone.getName().contains( ringtoneName ) )
                        {
                            uri = Uri.fromFile( new File(AppConfig.RINGTONE_PATH + ringtone.getName() ) );
                            break;
                        }
                    }

                    if ( uri == null )
                    {
                        uri = getDefaultRingtoneUri();
                    }
                }
            }

            return uri;
        }

        /**
         * Returns true only when the folder already existed. A folder that had to be created gives
         * false even if mkdirs succeeded. A failed mkdirs is only printed as a stack trace and
         * never thrown to the caller.
         */
        public static boolean ensureRingtoneFolder()
        {
            boolean exist = true;

            File ringtoneFolder = new File( AppConfig.RINGTONE_PATH );
            if( !ringtoneFolder.exists() )
            {
                if( !ringtoneFolder.mkdirs() )
                {
                    try {
                        throw new Exception("Create ringtone folder failed!");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                exist = false;
            }

            return exist;
        }

        /**
         * Checks that the stored ringtone still names a file in the folder by exact name. If it
         * does not, or the folder is empty, it resets the stored ringtone to "Internal" and
         * returns false; sentinels always pass. Callers use a false result to refresh the service
         * and the picker.
         */
        public static boolean validateRingtone()
        {
            boolean flag = false;
            String ringtoneName = getRingtone();
            if ( ringtoneName.compareTo( "None" ) == 0 ||
                    ringtoneName.compareTo( "Internal" ) == 0 )
            {
                return true;
            }

            // Creates the folder on demand, so listFiles below sees an existing, possibly empty
            // directory.
            ensureRingtoneFolder();

            File ringtoneFolder = new File( AppConfig.RINGTONE_PATH );
            File[] ringtoneList = ringtoneFolder.listFiles();
            // A null list (folder unreadable) is treated like an empty one.
            if ( ringtoneList == null || ringtoneList.length == 0 )
            {
                saveRingtone( "Internal" );
                return false;
            }

            for( File ringtone : ringtoneList )
            {
                if ( ringtoneName.compareTo( ringtone.getName() ) == 0 )
                {
                    flag = true;
                    break;
                }
            }

            if ( !flag )
            {
                saveRingtone( "Internal" );
            }

            return flag;
        }

    }

    /**
     * Receives, on the UI thread, the version number parsed from the remote description and the
     * description lines whose files are missing locally.
     */
    public static abstract class RingtoneListCallback
    {
        public abstract void onListLoaded( final int versionCode, final List<String> ringtoneList );
    }

    /**
     * The currently open volume dialog, if any; VolumeReceiver reads it to move the seek bar when
     * the volume changes elsewhere.
     */
    private Dialog volumeDialog;
    private AudioManager audioManager;
    /**
     * Listener on the decor view that saves and shows the volume after each layout pass; kept in a
     * field so onDestroy can remove it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private VolumeReceiver volumeReceiver;
    /**
     * Set only once onServiceConnected runs, which happens asynchronously after bindService, so it
     * is null until then.
     */
    private ReminderService reminderService;
    private ServiceConnection serviceConnection;
    /**
     * Background thread that fetches the ringtone description; onBackPressed interrupts it.
     */
    private Thread downloadThread;
    /**
     * Entry point of the ringtone update flow. It first validates the stored ringtone, then either
     * builds the picker at once (offline) or starts downloadThread to find missing files. The
     * thread ends in one of three ways on the UI thread: the picker is built when nothing is
     * missing, the callback receives the missing lines, or the picker is built after any
     * exception.
     */
    private void fetchRingtoneList( final RingtoneListCallback callback )
    {
        ReminderSettings.ensureRingtoneFolder();
        // validateRingtone may have rewritten the stored ringtone, so a bound service is told to
        // reload it; during onCreate the service is usually not bound yet and this step is
        // skipped.
        if( ReminderSettings.validateRingtone() && reminderService!= null )
        {
            reminderService.updateRingtone();
        }

        if ( !HttpRequest.isNetworkAvailable( this ) )
        {
            setupRingtonePicker();
        }
        else
        {
            downloadThread = new Thread( new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        String des = "http://files.example/product/MyBaby/res/ringtones/description.txt";
                        // Downloads the whole description into memory, and the buffer's capacity
                        // is taken as the content length; a failure here goes to the catch block
                        // and falls back to the local picker.
                        ByteBuffer buffer = AppConfig.download( des, false, null );
                        byte[] desByte = new byte[buffer.capacity()];
                        buffer.position( 0 );
                        buffer.get( desByte, 0, desByte.length );

                        ByteArrayInputStream byteInputStream=new ByteArrayInputStream( desByte );
                        BufferedReader bis = new BufferedReader( new InputStreamReader( byteInputStream ) );
                        String str = "";
                        List<String> desList = new ArrayList<String>();
                        int version = 0;
                        // Only two kinds of lines matter: one starting with "version", whose
                        // second whitespace-separated token is the version number, and lines
                        // containing "desc:", which each describe one ringtone. Any other line is
                        // ignored.
                        while ( (str = bis.readLine()) != null )
                        {
                            if ( str.startsWith( "version" ) )
                            {
                                String[] strList = str.split("\\s+");
                                version = Integer.parseInt( strList[1] );
                            }
                            else if ( str.contains( "desc:" ) )
                            {
                                desList.add( str );
                            }
                        }

                        // the local file name of each ringtone sits between the braces of its line
                        List<String> downloadList = new ArrayList<String>();
                        for( String desLine : desList )
                        {
                            int label1 = desLine.indexOf( "{" );
                            int label2 = desLine.indexOf( "}" );
                            // indexOf finds the first brace pair, so for a line like
                            // "desc:3{Lullaby.mp3}" the local name is "Lullaby.mp3".
                            String shouldDownloadFile = desLine.substring( label1 + 1, label2 );

                            String destinationPath = AppConfig.RINGTONE_PATH + shouldDownloadFile;
                            String tempPath = AppConfig.RINGTONE_PATH + desLine + ".temp";
                            // Entries whose final or temporary path would resolve outside the
                            // ringtone folder, for example a name containing "../", are skipped
                            // and never downloaded.
                            if ( !isInRingtoneFolder( destinationPath ) || !isInRingtoneFolder( tempPath ) )
                            {
                                continue;
                            }

                            File file = new File( destinationPath );
                            // Only files not already present are queued; existing files are never
                            // re-downloaded, even if the version number changed.
                            if ( !file.exists() )
                            {
                                downloadList.add(desLine);
                            }
                        }

                        // Nothing to download means no prompt at all, just the picker built from
                        // local files.
                        if ( downloadList.size() == 0 )
                        {
                            runOnUi(new RecordUtils.Task() {
                                @Override
                                public void run() {
                                    setupRingtonePicker();
                                }
                            });
                            return;
                        }

                        final int finalVersion = version;
                        final List<String> finalDownloadList = downloadList;
                        runOnUi( new RecordUtils.Task() {
                            @Override
                            public void run() {
                                // The callback runs on the UI thread, so it may show dialogs
                                // directly.
                                callback.onListLoaded( finalVersion, finalDownloadList );
                            }
                        });
                    }
                    catch ( Exception e )
                    {
                        Logger.error("MamaMiaEngine.Exception", e.toString());
                        ReminderPerformanceAct.this.runOnUi(new RecordUtils.Task() {
                            @Override
                            public void run() {
                                setupRingtonePicker();
                            }
                        });
                    }
                }
            } );
            downloadThread.start();
        }
    }

    /**
     * Canonicalizes both the ringtone folder and the path, then requires the path to start with
     * the folder plus a trailing separator. The separator keeps a sibling such as "ringtones2/x"
     * from passing as if it were inside "ringtones". The method may throw IOException, which the
     * download thread treats as a general failure.
     */
    private static boolean isInRingtoneFolder( String path ) throws IOException
    {
        String base = new File( AppConfig.RINGTONE_PATH ).getCanonicalPath();
        if ( !base.endsWith( File.separator ) )
        {
            base += File.separator;
        }
        return new File( path ).getCanonicalPath().startsWith( base );
    }

    /**
     * Steps the music stream one notch up or down, never past the maximum or below zero, then
     * stores and shows the resulting level. Any key other than volume-up is handled as
     * volume-down, so callers pass only the two volume keys.
     */
    private void adjustVolumeByKey( int keyCode )
    {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            if ( audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) < audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ) )
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        }
        else if ( audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) > 0 )
        {
            audioManager.adjustStreamVolume( AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND );
        }

        // Reads back the level the system actually applied instead of computing it, because step
        // size and limits are decided by the platform.
        ReminderSettings.saveVolume( audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) );
        String v = String.valueOf( ReminderSettings.getVolume() );
        UIFadeTextView volumeDesc = (UIFadeTextView) findViewById(R.id.volumeDesc);
        volumeDesc.setText( v );
    }
    /**
     * Applies a level chosen on the seek bar directly to the music stream, stores it as the
     * reminder volume and updates the label; FLAG_PLAY_SOUND gives audible feedback at the new
     * level.
     */
    private void setVolume( final int volume )
    {
        audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
        ReminderSettings.saveVolume( volume );
        String v = String.valueOf( volume );
        UIFadeTextView volumeDesc = (UIFadeTextView) findViewById(R.id.volumeDesc);
        volumeDesc.setText( v );
    }
    private void initCaption()
    {
        ImageView leftArrow = (ImageView)findViewById(R.id.leftIcon);
        leftArrow.setImageDrawable( ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_back) );
        findViewById( R.id.leftLayout ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Records the click in both analytics channels before navigating, so the event is
                // logged even though the activity is finishing.
                AppMain.getInstance().getStatCollector().record( "UI.Click.ReminderPerformanceAct.Back" );
                EventTracker.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_Back");
                // Goes through onBackPressed rather than finish so a running download thread is
                // interrupted as well.
                onBackPressed();
            }
        });

        // INVISIBLE rather than GONE keeps the space, so the title stays centered.
        findViewById( R.id.rightIcon ).setVisibility( View.INVISIBLE );

        TextView captionTitleText = (TextView)findViewById(R.id.captionTitle);
        captionTitleText.setText( getResources().getString(R.string.reminders_performance) );
    }

    /**
     * Shows the current ringtone name and installs the row's click handler. The handler lists the
     * files present at click time, so the list is current after downloads. It is called again
     * after each download round or validation reset, and each call replaces the previous listener.
     */
    private void setupRingtonePicker()
    {
        ViewGroup ringtoneLayout = (ViewGroup)findViewById(R.id.ringtoneLayout);
        final UIFadeTextView ringtoneDesc = (UIFadeTextView)findViewById(R.id.ringtoneDesc);
        ringtoneDesc.setText( ReminderSettings.getRingtoneName() );

        ringtoneLayout.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final UISwitchCheckBox useDefaultCheck = (UISwitchCheckBox)findViewById(R.id.useDefaultCheck);
                // The switch state is captured when the picker opens and is used later to decide
                // whether the selection leaves default mode.
                final boolean isCheck = useDefaultCheck.isChecked();

                AppMain.getInstance().getStatCollector().record( "UI.Click.ReminderPerformanceAct.AlarmName.Pop" );
                EventTracker.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_AlarmName_Pop");
                String[] ringtoneList = ReminderSettings.listRingtoneFiles();
                String presetName = getResources().getString( R.string.ringInternal );

                // If a downloaded file's name already contains the localized bundled-ringtone
                // label, that file stands in for the bundled entry, and the list gets no separate
                // entry for it.
                boolean hasPresetRingtone = false;
                for( String ringtoneName : ringtoneList )
                {
                    if ( ringtoneName.contains( presetName ) )
                    {
                        hasPresetRingtone = true;
                        break;
                    }
                }

                // The list is "None" first, then the bundled label unless a file stands in for it,
                // then each file name without its extension. For example, files "A.mp3" and
                // "B.ogg" with no matching file give four entries: none label, bundled label, "A",
                // "B".
                String[] list = null;
                if ( hasPresetRingtone )
                {
                    list = new String[ringtoneList.length + 1];
                }
                else
                {
                    list = new String[ringtoneList.length + 2];
                }
                list[0] = getResources().getString( R.string.ringtoneNameNone );
                if ( !hasPresetRingtone )
                {
                    list[1] = presetName;
                }
                for ( int i = 0; i < ringtoneList.length; ++i )
                {
                    if( hasPresetRingtone )
                        list[1+i] = ringtoneList[i].substring( 0, ringtoneList[i].lastIndexOf(".") );
                    else
                        list[2+i] = ringtoneList[i].substring( 0, ringtoneList[i].lastIndexOf(".") );
                }

                String defaultStrValue = "";
                // In default mode the picker preselects the bundled label, because that is what
                // default mode plays.
                if ( isCheck )
                {
                    defaultStrValue = presetName;
                }
                else
                {
                    defaultStrValue = ReminderSettings.getRingtoneName();
                }

                final String[] finalList = list;
                final boolean hasPreset = hasPresetRingtone;
                final String sDefault = defaultStrValue;
                DialogHelper.showStringPickerDialog( ReminderPerformanceAct.this,
                        getResources().getString(R.string.reminders_ringtone), list, defaultStrValue, new UIPickerView.StringListener() {
                    @Override
                    public void onStringSelected(String v) {
                        if (v.compareTo("Cancel") == 0) {
                            AppMain.getInstance().getStatCollector().record("UI.Click.Select.ReminderPerformanceAct.AlarmName.Pop.Cancel");
                        } else {
                            AppMain.getInstance().getStatCollector().record("UI.Click.Select.ReminderPerformanceAct.AlarmName.Pop.Apply");

                            // Re-picking the preselected entry while in default mode changes
                            // nothing and stays in default mode.
                            if ( isCheck && sDefault.compareTo( v ) == 0 )
                            {
                                // do nothing
                            }
                            else
                            {
                                String tones = null;
                                // Choosing the first entry stores the "None" sentinel, which makes
                                // getRingtoneUri return null; silence cannot be a default, so
                                // default mode is switched off.
                                if( v.compareTo( finalList[0] ) == 0 )
                                {
                                    tones = "None";
                                    useDefaultCheck.setChecked( false );
                                }
                                else if ( !hasPreset && v.compareTo( finalList[1] ) == 0 )
                                {
                                    tones = "Internal";
                                }
                                else
                                {
                                    for( String tone: ringtoneList )
                                    {
                                        // Maps the display name back to a full file name by
                                        // substring match on the list captured when the picker
                                        // opened; if no file matches, tones stays null and nothing
                                        // is saved.
                                        if( tone.contains( v ) )
                                        {
                                            tones = tone;
                                            // Default mode is left only when the chosen file
                                            // differs from the preselected entry.
                                            if ( sDefault.compareTo(v) != 0 )
                                            {
                                                useDefaultCheck.setChecked( false );
                                            }
                                            break;
                                        }
                                    }
                                }

                                if ( tones != null )
                                {
                                    ReminderSettings.saveRingtone(tones);
                                    ringtoneDesc.setText(v);

                                    // Calls the service directly, so this assumes the service
                                    // connection has completed by the time a user picks a
                                    // ringtone.
                                    reminderService.updateRingtone();
                                }
                            }
                        }
                    }
                }, new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
                    {
                        boolean flag = false;

                        // Volume keys refresh the label but return false, so the key is not
                        // consumed and the platform still changes the volume. The value read here
                        // may predate that change; the volume broadcast then updates the label to
                        // the new level.
                        switch( keyCode )
                        {
                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                            case KeyEvent.KEYCODE_VOLUME_UP:
                                refreshVolumeDisplay();
                                flag = false;
                                break;
                            default:
                                flag = false;
                        }

                        return flag;
                    }
                }, true, 0 );
            }
        } );
    }

    /**
     * Builds the whole settings list. It reads the stored values into each row's label, wires the
     * two switches and the shared click listener that opens a picker per row, and sizes the filler
     * gap. It also starts tracking the volume and binds ReminderService. onCreate must set
     * audioManager before calling it, since the volume label reads it.
     */
    private void setupSettings()
    {
        boolean isDefault = ReminderSettings.isUseDefault();

        ViewGroup useDefaultLayout = (ViewGroup)findViewById(R.id.useDefaultLayout);
        ViewGroup snoozeLenLayout = (ViewGroup)findViewById(R.id.snoozeLenLayout);
        ViewGroup silenceAfterLayout = (ViewGroup)findViewById(R.id.silenceAfterLayout);
        ViewGroup accessTimeLayout = (ViewGroup)findViewById(R.id.accessTimeLayout);
        ViewGroup ringtoneLayout = (ViewGroup)findViewById(R.id.ringtoneLayout);
        ViewGroup volumeLayout = (ViewGroup)findViewById(R.id.volumeLayout);
        ViewGroup vibrateLayout = (ViewGroup)findViewById(R.id.vibrateLayout);

        // With the feature off, the row is hidden and 0 is stored, so the service sees no access
        // time even if a value was saved earlier. Later code only touches the row while it is
        // visible.
        if(!AppConfig.isAccessTimeEnabled())
        {
            accessTimeLayout.setVisibility( View.GONE );
            ReminderSettings.saveAccessTime( 0 );
        }

        useDefaultLayout.setBackgroundDrawable( ThemeDrawables.createStateColorDrawable( ThemeDrawables.ThemeColors.getColorNinth(), 0 ) );
        snoozeLenLayout.setBackgroundDrawable( ThemeDrawables.createStateColorDrawable( ThemeDrawables.ThemeColors.getColorNinth(), 0 ) );
        silenceAfterLayout.setBackgroundDrawable( ThemeDrawables.createStateColorDrawable( ThemeDrawables.ThemeColors.getColorNinth(), 0 ) );
        if(accessTimeLayout.getVisibility()== View.VISIBLE)
            accessTimeLayout.setBackgroundDrawable( ThemeDrawables.createStateColorDrawable( ThemeDrawables.ThemeColors.getColorNinth(), 0 ) );
        ringtoneLayout.setBackgroundDrawable( ThemeDrawables.createStateColorDrawable( ThemeDrawables.ThemeColors.getColorNinth(), 0 ) );
        volumeLayout.setBackgroundDrawable( ThemeDrawables.createStateColorDrawable( ThemeDrawables.ThemeColors.getColorNinth(), 0 ) );
        vibrateLayout.setBackgroundDrawable( ThemeDrawables.createStateColorDrawable( ThemeDrawables.ThemeColors.getColorNinth(), 0 ) );

        final UISwitchCheckBox useDefaultCheck = (UISwitchCheckBox)findViewById(R.id.useDefaultCheck);
        final UISwitchCheckBox vibrateCheck = (UISwitchCheckBox)findViewById(R.id.vibrateCheck);
        // In default mode vibration always shows as on, matching isVibrate.
        useDefaultCheck.setChecked( isDefault );
        vibrateCheck.setChecked( (isDefault?true:ReminderSettings.isVibrate()) );

        final UIFadeTextView useDefaultDesc = (UIFadeTextView)findViewById(R.id.useDefaultDesc);
        final UIFadeTextView snoozeLenDesc = (UIFadeTextView)findViewById(R.id.snoozeLenDesc);
        final UIFadeTextView silenceAfterDesc = (UIFadeTextView)findViewById(R.id.silenceAfterDesc);
        final UIFadeTextView accessTimeDesc = (UIFadeTextView)findViewById(R.id.accessTimeDesc);
        final UIFadeTextView ringtoneDesc = (UIFadeTextView)findViewById(R.id.ringtoneDesc);
        final UIFadeTextView volumeDesc = (UIFadeTextView)findViewById(R.id.volumeDesc);
        final UIFadeTextView vibrateDesc = (UIFadeTextView)findViewById(R.id.vibrateDesc);

        useDefaultDesc.setText( getResources().getString( isDefault ? R.string.check_on : R.string.check_off ) );
        vibrateDesc.setText( getResources().getString( isDefault ? R.string.check_on : (ReminderSettings.isVibrate()? R.string.check_on : R.string.check_off )) );

        snoozeLenDesc.setText( ReminderSettings.getSnoozeText(isDefault) );
        silenceAfterDesc.setText( ReminderSettings.getSilenceText(isDefault) );
        if(accessTimeLayout.getVisibility()== View.VISIBLE)
            accessTimeDesc.setText( ReminderSettings.getAccessTimeText(isDefault) );

        // In default mode the label shows the live system volume rather than the stored reminder
        // volume.
        volumeDesc.setText( String.valueOf(isDefault?audioManager.getStreamVolume(AudioManager.STREAM_MUSIC):ReminderSettings.getVolume()) );

        snoozeLenDesc.setTxtGravity( Gravity.END | Gravity.CENTER_VERTICAL );
        silenceAfterDesc.setTxtGravity( Gravity.END | Gravity.CENTER_VERTICAL );
        if(accessTimeLayout.getVisibility()== View.VISIBLE)
            accessTimeDesc.setTxtGravity( Gravity.END | Gravity.CENTER_VERTICAL );
        ringtoneDesc.setTxtGravity( Gravity.END | Gravity.CENTER_VERTICAL );
        volumeDesc.setTxtGravity( Gravity.END | Gravity.CENTER_VERTICAL );

        // Flipping default mode changes what most getters return, so every label is refreshed from
        // them. The service is restarted to reschedule, and the ringtone is pushed to the service
        // only if its resolved URI changed.
        useDefaultCheck.addToggleListener(new UISwitchCheckBox.OnToggleListener() {
            @Override
            public void onToggled(boolean on) {
                // Captured before saving the flag, because getRingtone, and with it the URI,
                // depends on isUseDefault.
                Uri oldUri = ReminderSettings.getRingtoneUri();
                ReminderSettings.saveUseDefault( on );
                useDefaultDesc.setText(getResources().getString(on ? R.string.check_on : R.string.check_off));

                // restartReminderService posts its work with a 1-second delay, so the labels below
                // update first.
                restartReminderService();
                if( on )
                {
                    AppMain.getInstance().getStatCollector().record( "UI.Click.Check.ReminderPerformanceAct.DefSet" );
                    EventTracker.onEvent( ReminderPerformanceAct.this, "ReminderPerformanceAct_DefSet");

                    snoozeLenDesc.setText( ReminderSettings.getSnoozeText(on) );
                    silenceAfterDesc.setText( ReminderSettings.getSilenceText(on) );
                    if(accessTimeLayout.getVisibility()== View.VISIBLE)
                        accessTimeDesc.setText( ReminderSettings.getAccessTimeText(on) );

                    volumeDesc.setText( String.valueOf( audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) ) );
                    // Default mode implies vibration, so the switch is forced on to match.
                    vibrateCheck.setChecked( true );
                }
                else
                {
                    AppMain.getInstance().getStatCollector().record( "UI.Click.Uncheck.ReminderPerformanceAct.DefSet" );
                    EventTracker.onEvent( ReminderPerformanceAct.this, "ReminderPerformanceAct_DefSet_Uncheck");

                    snoozeLenDesc.setText( ReminderSettings.getSnoozeText(on) );
                    silenceAfterDesc.setText( ReminderSettings.getSilenceText(on) );
                    if(accessTimeLayout.getVisibility()== View.VISIBLE)
                        accessTimeDesc.setText( ReminderSettings.getAccessTimeText(on) );

                    volumeDesc.setText( String.valueOf( ReminderSettings.getVolume() ) );
                    vibrateCheck.setChecked( ReminderSettings.isVibrate() );
                }

                // For example, with "A.mp3" stored and a matching file present, turning default on
                // changes the URI from that file to the bundled resource, so updateRingtone is
                // called; turning it off changes it back.
                ringtoneDesc.setText( on?getResources().getString(R.string.ringInternal):ReminderSettings.getRingtoneName() );
                Uri newUri = ReminderSettings.getRingtoneUri();
                if( oldUri == null ? newUri != null : !oldUri.equals( newUri ) )
                {
                    reminderService.updateRingtone();
                }
            }
        });
        // Turning vibration off always stores false and leaves default mode, because default mode
        // implies vibration. Turning it on stores true only outside default mode, so the stored
        // custom preference is kept while defaults apply.
        vibrateCheck.addToggleListener(new UISwitchCheckBox.OnToggleListener() {
            @Override
            public void onToggled(boolean on) {
                vibrateDesc.setText(getResources().getString(on ? R.string.check_on : R.string.check_off));
                if ( !on ) {
                    AppMain.getInstance().getStatCollector().record( "UI.Click.Uncheck.ReminderPerformanceAct.Vibrate" );
                    EventTracker.onEvent( ReminderPerformanceAct.this, "ReminderPerformanceAct_Vibrate_Uncheck");
                    ReminderSettings.saveVibrate( false );
                    useDefaultCheck.setChecked( false );
                }
                else {
                    AppMain.getInstance().getStatCollector().record( "UI.Click.Check.ReminderPerformanceAct.Vibrate" );
                    EventTracker.onEvent( ReminderPerformanceAct.this, "ReminderPerformanceAct_Vibrate" );
                    if( !ReminderSettings.isUseDefault() )
                        ReminderSettings.saveVibrate( true );
                }
            }
        });

        // One listener serves every row; it switches on the clicked view's id. The snooze, silence
        // and access pickers share one pattern. They preselect the current value in the picker's
        // own label format, parse the chosen label back into milliseconds and save it. A changed
        // value in default mode first switches default mode off. The service is restarted only
        // when the value differs from the preselected one.
        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Read once per click and captured by the picker callbacks, so they see the mode
                // as it was when the picker opened.
                final boolean isCheck = useDefaultCheck.isChecked();
                Resources resources = getResources();
                String hour = resources.getString(R.string.time_hour);
                String phour = resources.getString(R.string.time_plural_hour);
                String minute = resources.getString(R.string.time_minute);
                String pminute = resources.getString(R.string.time_plural_minute);

                switch (v.getId())
                {
                    case R.id.useDefaultLayout:
                        // Clicking the row toggles the switch, which runs its toggle listener
                        // exactly as a direct tap would.
                        useDefaultCheck.setChecked( !useDefaultCheck.isChecked() );
                        break;

                    case R.id.snoozeLenLayout:
                    {
                        AppMain.getInstance().getStatCollector().record( "UI.Click.ReminderPerformanceAct.PauseTime.Pop" );
                        EventTracker.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_PauseTime_Pop");
                        // 10×60×1000 = 600,000 ms, the same default getSnoozeLength uses.
                        long len = isCheck?(10*60*1000):ReminderSettings.getSnoozeLength();
                        int mins = (int)(len/(1000*60));

                        final int saveMins = mins;
                        String title = getResources().getString( R.string.reminders_snoozing_length );
                        // Entries use the singular word only for 1 and the plural otherwise, the
                        // same rule used to build defaultValue, so a stored value that matches an
                        // entry is preselected. For example, 10 minutes builds "10" and the plural
                        // word, which is entry 5.
                        String[] values = new String[10];
                        values[0] = "1 "+minute;
                        values[1] = "2 "+pminute;
                        values[2] = "3 "+pminute;
                        values[3] = "4 "+pminute;
                        values[4] = "5 "+pminute;
                        values[5] = "10 "+pminute;
                        values[6] = "15 "+pminute;
                        values[7] = "20 "+pminute;
                        values[8] = "25 "+pminute;
                        values[9] = "30 "+pminute;
                        String defaultValue = ""+mins+" ";
                        if ( mins > 1 )
                        {
                            defaultValue+=pminute;
                        }
                        else
                        {
                            defaultValue+=minute;
                        }

                        DialogHelper.showStringPickerDialog( ReminderPerformanceAct.this,
                                title,
                                values,
                                defaultValue,
                                new UIPickerView.StringListener() {
                                    @Override
                                    public void onStringSelected(String v) {
                                        if (v.compareTo("Cancel") == 0) {
                                            AppMain.getInstance().getStatCollector().record("UI.Click.Select.ReminderPerformanceAct.PauseTime.Pop.Cancel");
                                            EventTracker.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_PauseTime_Pop_Cancel");
                                        } else {
                                            AppMain.getInstance().getStatCollector().record("UI.Click.Select.ReminderPerformanceAct.PauseTime.Pop.Apply");
                                            EventTracker.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_PauseTime_Pop_Apply");

                                            int mins = 0;
                                            // The plural unit is stripped first, so when the
                                            // plural word begins with the singular word no
                                            // trailing remainder is left to break Integer.valueOf.
                                            // For example, "15" with the plural word becomes "15",
                                            // which is saved as 900,000 ms.
                                            if( v.contains( " "+pminute ) )
                                            {
                                                v = v.replace( " "+pminute, "" );
                                            }
                                            if( v.contains( " "+minute ) )
                                            {
                                                v = v.replace( " "+minute, "" );
                                            }

                                            // Outside default mode the value is saved even if
                                            // unchanged; only the restart depends on a change.
                                            if( !isCheck )
                                            {
                                                mins = Integer.valueOf(v);
                                                ReminderSettings.saveSnoozeLength((long) (mins * 60 * 1000));
                                                snoozeLenDesc.setText(ReminderSettings.getSnoozeText(false));

                                                if( saveMins != Integer.valueOf(v) )
                                                {
                                                    restartReminderService();
                                                }
                                            }
                                            else
                                            {
                                                // In default mode, re-picking the default value
                                                // keeps default mode and saves nothing.
                                                if( saveMins != Integer.valueOf(v) )
                                                {
                                                    useDefaultCheck.setChecked( false );
                                                    mins = Integer.valueOf(v);
                                                    ReminderSettings.saveSnoozeLength((long) (mins * 60 * 1000));
                                                    snoozeLenDesc.setText( ReminderSettings.getSnoozeText(false) );

                                                    restartReminderService();
                                                }
                                            }
                                        }
                                    }
                                },
                                null,
                                true,
                                1 );
                    }
                    break;

                    case R.id.silenceAfterLayout:
                    {
                        AppMain.getInstance().getStatCollector().record( "UI.Click.ReminderPerformanceAct.AlarmTime.Pop" );
                        EventTracker.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_AlarmTime_Pop" );

                        // 5×60×1000 = 300,000 ms, the same default getSilenceAfter uses.
                        long len = isCheck?5*60*1000:ReminderSettings.getSilenceAfter();
                        int mins = (int)(len/(1000*60));

                        final int savedMins = mins;
                        String title = getResources().getString( R.string.reminders_silence_after );
                        String[] values = new String[10];
                        values[0] = "1 "+minute;
                        values[1] = "2 "+pminute;
                        values[2] = "3 "+pminute;
                        values[3] = "4 "+pminute;
                        values[4] = "5 "+pminute;
                        values[5] = "10 "+pminute;
                        values[6] = "15 "+pminute;
                        values[7] = "20 "+pminute;
                        values[8] = "25 "+pminute;
                        values[9] = "30 "+pminute;
                        String defaultValue = ""+mins+" ";
                        if ( mins > 1 )
                        {
                            defaultValue+=pminute;
                        }
                        else
                        {
                            defaultValue+=minute;
                        }

                        DialogHelper.showStringPickerDialog( ReminderPerformanceAct.this,
                                title,
                                values,
                                defaultValue,
                                new UIPickerView.StringListener()
                                {
                                    @Override
                                    public void onStringSelected( String v )
                                    {
                                        if ( v.compareTo( "Cancel" ) == 0 )
                                        {
                                            AppMain.getInstance().getStatCollector().record( "UI.Click.Select.ReminderPerformanceAct.AlarmTime.Pop.Cancel" );
                                        }
                                        else
                                        {
                                            AppMain.getInstance().getStatCollector().record( "UI.Click.Select.ReminderPerformanceAct.AlarmTime.Pop.Apply" );
                                            int mins = 0;
                                            if ( v.contains( " " + pminute ) )
                                            {
                                                v = v.replace( " " + pminute, "" );
                                            }
                                            if ( v.contains( " " + minute ) )
                                            {
                                                v = v.replace( " " + minute, "" );
                                            }

                                            if ( !isCheck )
                                            {
                                                mins = Integer.valueOf( v );
                                                ReminderSettings.saveSilenceAfter( (long) (mins * 60 * 1000) );
                                                silenceAfterDesc.setText( ReminderSettings.getSilenceText( false ) );

                                                if ( savedMins != Integer.valueOf( v ) )
                                                {
                                                    restartReminderService();
                                                }
                                            }
                                            else
                                            {
                                                if ( savedMins != Integer.valueOf( v ) )
                                                {
                                                    useDefaultCheck.setChecked( false );
                                                    mins = Integer.valueOf( v );
                                                    ReminderSettings.saveSilenceAfter( (long) (mins * 60 * 1000) );
                                                    silenceAfterDesc.setText( ReminderSettings.getSilenceText( false ) );

                                                    restartReminderService();
                                                }
                                            }
                                        }
                                    }
                                },
                                null,
                                true,
                                1 );
                    }
                    break;

                    case R.id.accessTimeLayout:
                    {
                        // Converts the current access time into the picker's label form so it can
                        // be preselected and later compared with the chosen label. For example,
                        // 7,200,000 ms gives mins 120 and hours 2, which builds "2" and the plural
                        // hour word, matching an entry in the list.
                        long len = isCheck?DEFAULT_ACCESS_TIME:ReminderSettings.getAccessTime();
                        long mins = (len/(1000*60));
                        String value = "";
                        if( mins >= 60 )
                        {
                            int hours = (int)(mins/60);
                            if ( len == 60*1000*mins )
                            {
                                if ( hours > 1 )
                                {
                                    value = hours+" "+phour;
                                }
                                else
                                {
                                    value = hours+" "+hour;
                                }
                            }
                            else
                            {
                                int min = (int)(mins%60);
                                if( hours > 1 )
                                {
                                    value = hours+" "+phour;
                                }
                                else
                                {
                                    value = hours+" "+hour;
                                }
                                if ( min > 1 )
                                {
                                    value +=min+" "+pminute;
                                }
                                else
                                {
                                    value +=min+" "+minute;
                                }
                            }
                        }
                        else
                        {
                            if( mins>1 )
                                value+=mins+" "+pminute;
                            else
                                value+=mins+" "+minute;
                        }
                        final String savedValue = value;
                        // Choices run from 5 minutes to 24 hours; a stored value not in this list
                        // is simply not matched as the preselected entry.
                        DialogHelper.showStringPickerDialog( ReminderPerformanceAct.this,
                                getResources().getString(R.string.reminders_access_time),
                                new String[] {
                                        "5 "+pminute,
                                        "10 "+pminute,
                                        "15 "+pminute,
                                        "30 "+pminute,
                                        "45 "+pminute,
                                        "1 "+hour,
                                        "2 "+phour,
                                        "3 "+phour,
                                        "4 "+phour,
                                        "5 "+phour,
                                        "6 "+phour,
                                        "12 "+phour,
                                        "24 "+phour,
                                },
                                value,
                                new UIPickerView.StringListener() {
                                    @Override
                                    public void onStringSelected(String v) {
                                        if (v.compareTo("Cancel") != 0) {
                                            String selected = v;
                                            long access = -1;
                                            int mins = 0;
                                            float hours = 0;
                                            // Minute labels are parsed as integers. For example,
                                            // 45 with the plural minute word gives 45×60×1000 =
                                            // 2,700,000 ms.
                                            if(v.contains(" "+pminute)||v.contains(" "+minute))
                                            {
                                                if( v.contains( " "+pminute ) )
                                                {
                                                    v = v.replace( " "+pminute, "" );
                                                }
                                                if( v.contains( " "+minute ) )
                                                {
                                                    v = v.replace( " "+minute, "" );
                                                }
                                                mins = Integer.valueOf(v);
                                                access = mins*60*1000;
                                            }
                                            else if(v.contains(" "+phour)||v.contains(" "+hour))
                                            {
                                                if( v.contains( " "+phour ) )
                                                {
                                                    v = v.replace( " "+phour, "" );
                                                }
                                                if( v.contains( " "+hour ) )
                                                {
                                                    v = v.replace( " "+hour, "" );
                                                }
                                                // Hour labels are parsed as a float and scaled. For
                                                // example, "12" with the plural hour word gives
                                                // 12×3,600,000 = 43,200,000 ms, still within int
                                                // range before the cast to long.
                                                hours = Float.valueOf(v);
                                                access = (long)(hours*60*60*1000);
                                            }

                                            if( len != -1 )
                                            {
                                                if( !isCheck )
                                                {
                                                    ReminderSettings.saveAccessTime( access );
                                                    if(accessTimeLayout.getVisibility()== View.VISIBLE)
                                                        accessTimeDesc.setText(ReminderSettings.getAccessTimeText(false));

                                                    // Change detection compares the labels themselves
                                                    // rather than milliseconds, using the label built
                                                    // from the stored value before the picker opened.
                                                    if( savedValue.compareTo(selected)!=0 )
                                                    {
                                                        restartReminderService();
                                                    }
                                                }
                                                else
                                                {
                                                    if( savedValue.compareTo(selected)!=0 )
                                                    {
                                                        useDefaultCheck.setChecked(false);
                                                        ReminderSettings.saveAccessTime( access );
                                                        if(accessTimeLayout.getVisibility()== View.VISIBLE)
                                                            accessTimeDesc.setText(ReminderSettings.getAccessTimeText(false));

                                                        restartReminderService();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                },
                                null,
                                true,
                                1 );
                    }
                    break;

                    case R.id.volumeLayout:
                    {
                        AppMain.getInstance().getStatCollector().record( "UI.Click.ReminderPerformanceAct.AlarmVolume.Pop" );
                        EventTracker.onEvent(ReminderPerformanceAct.this, "ReminderPerformanceAct_AlarmVolume_Pop" );
                        // The stored reminder volume seeds the seek bar; getVolume falls back to
                        // the live level when none was saved.
                        final int volume = ReminderSettings.getVolume();
                        int maxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );

                        // A new dialog is created on every click and replaces the field, so
                        // VolumeReceiver always updates the newest one.
                        volumeDialog = new RecordUtils.SafeDialog(ReminderPerformanceAct.this, R.style.NormalDialog);
                        final View myView = LayoutInflater.from(ReminderPerformanceAct.this).inflate(R.layout.dialog_volume, null);

                        int tintColor = ThemeDrawables.ThemeColors.getColorThird();
                        Drawable volOff = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_volume_off, tintColor);
                        Drawable volDown = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_volume_down, tintColor);
                        Drawable volUp = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_volume_up, tintColor);

                        final ImageView v1 = (ImageView)myView.findViewById(R.id.v1);
                        ImageView v2 = (ImageView)myView.findViewById(R.id.v2);

                        // The left icon shows muted at level 0 and lowered otherwise, and it
                        // changes again as the bar moves.
                        v1.setImageDrawable(volume!=0?volDown:volOff);
                        v2.setImageDrawable(volUp);

                        SeekBar seekBar = (SeekBar)myView.findViewById(R.id.seekBar);
                        // The seek bar range is 0 up to the stream's maximum, so each step is one
                        // system volume step.
                        seekBar.setMax( maxVolume );
                        seekBar.setProgress( volume );
                        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                            {
                                v1.setImageDrawable(progress!=0?volDown:volOff);
                                // Only user drags write the volume; programmatic updates from
                                // VolumeReceiver only change the icon.
                                if( fromUser )
                                    setVolume(progress);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        } );

                        volumeDialog.setContentView(myView);
                        volumeDialog.setCanceledOnTouchOutside(true);
                        volumeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                boolean flag;
                                // While the dialog is open, volume keys are consumed (true) and
                                // applied through adjustVolumeByKey, so the platform does not also
                                // apply them. onProgressChanged then receives the new level
                                // through the volume broadcast.
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_VOLUME_UP:
                                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                                        adjustVolumeByKey(keyCode);
                                        flag = true;
                                        break;
                                    default:
                                        flag = false;
                                }
                                return flag;
                            }
                        });

                        if( volumeDialog.getWindow()!=null )
                        {
                            // Makes hardware volume keys target the music stream, the stream this
                            // screen controls, while the dialog has focus.
                            volumeDialog.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
                            WindowManager.LayoutParams lp = volumeDialog.getWindow().getAttributes();
                            // Stretches the dialog to the full screen width.
                            int width = RecordUtils.getScreenWidth(ReminderPerformanceAct.this);
                            lp.width = width;
                            volumeDialog.getWindow().setAttributes( lp );
                        }

                        volumeDialog.show();
                    }
                    break;

                    case R.id.vibrateLayout:
                    {
                        vibrateCheck.setChecked( !vibrateCheck.isChecked() );
                    }
                    break;
                }
            }
        };

        // Builds the picker immediately from local files; fetchRingtoneList rebuilds it later once
        // any downloads are settled.
        setupRingtonePicker();
        useDefaultLayout.setOnClickListener( clickListener );
        snoozeLenLayout.setOnClickListener( clickListener );
        silenceAfterLayout.setOnClickListener( clickListener );
        if( accessTimeLayout.getVisibility()== View.VISIBLE)
            accessTimeLayout.setOnClickListener( clickListener );
        volumeLayout.setOnClickListener( clickListener );
        vibrateLayout.setOnClickListener( clickListener );

        final View gap = findViewById(R.id.gap);
        final View bindLayout = findViewById(R.id.bindLayout);

        // stretch the gap so the content fills the parent's height
        ViewTreeObserver viewTreeObserver = bindLayout.getViewTreeObserver();
        // Runs once after the first layout, once real heights are known, and removes itself at the
        // start of its first call. The gap takes the parent height minus the content height; for
        // example, a parent of 1920 px and content of 1500 px gives a 420 px gap, and no change is
        // made when the content fills or overflows the parent.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16; older releases need the
                // differently named method.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                {
                    bindLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    bindLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                int parentHeight = ((ViewGroup)bindLayout.getParent()).getHeight();
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)gap.getLayoutParams();
                int validParentHeight = parentHeight-bindLayout.getHeight();
                if( validParentHeight>0 )
                {
                    lp.height = validParentHeight;
                    gap.setLayoutParams( lp );
                }
            }
        });

        ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
        // Fires on every layout pass of the whole window. Each time it saves the live music volume
        // as the reminder volume and shows it, so changes made while the screen is open are
        // persisted without a key press.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                int volume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
                ReminderSettings.saveVolume( volume );

                String v = String.valueOf( ReminderSettings.getVolume() );
                volumeDesc.setText( v );
            }
        };
        vto.addOnGlobalLayoutListener(layoutListener);

        // The connection only stores the binder's service; onServiceDisconnected leaves the stale
        // reference in place.
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                ReminderService.ReminderBinder binder = (ReminderService.ReminderBinder)service;
                reminderService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(this, ReminderService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binding is released in onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Posts a restart of the reminder schedule on the UI thread after 1000 ms; calls made within
     * that time each post their own restart. It relies on reminderService being connected by the
     * time the task runs.
     */
    private void restartReminderService()
    {
        runOnUiDelayed(new RecordUtils.Task() {
            @Override
            public void run() {
                reminderService.setRunning( true );
                reminderService.reloadReminders();
            }
        }, 1000L );
    }

    /** Closes the loading dialog, tells that the ringtone update failed and leaves the screen. */
    private void showRingtoneUpdateFailed(final LoadingDialog loadingDialog)
    {
        // Posted to the UI thread so that download callbacks and the download thread can call this
        // directly.
        runOnUi(new RecordUtils.Task() {
            @Override
            public void run() {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                Toast.makeText(ReminderPerformanceAct.this, getResources().getString(R.string.update_ringtone_failed), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * ADJUST_SAME leaves the level unchanged while passing the play-sound flag; the current level
     * is then stored as the reminder volume and shown.
     */
    private void refreshVolumeDisplay()
    {
        audioManager.adjustStreamVolume( AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_PLAY_SOUND );
        ReminderSettings.saveVolume( audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) );
        String v = String.valueOf(ReminderSettings.getVolume());
        UIFadeTextView volumeDesc = (UIFadeTextView) findViewById(R.id.volumeDesc);
        volumeDesc.setText(v);
    }

    @Override
    public void onBackPressed()
    {
        // Interrupts the description download thread if one was started; finished threads ignore
        // the interrupt.
        if( downloadThread != null )
        {
            downloadThread.interrupt();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_reminder_performance);

        // Must be set before setupSettings, which reads the stream volume for the volume label.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        initCaption();
        setupSettings();

        // If files are missing, this asks whether to download them. Yes re-checks the network and
        // then downloads each file on a background thread, first to a temporary name and then
        // moved into place when complete. No, or no network, keeps the picker built from local
        // files.
        fetchRingtoneList( new RingtoneListCallback() {
            @Override
            public void onListLoaded( int versionCode, final List<String> ringtoneList )
            {
                DialogHelper.showNormalDialog( false, ReminderPerformanceAct.this, new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onPrimary() {

                        if ( !HttpRequest.isNetworkAvailable( ReminderPerformanceAct.this ) )
                        {
                            Toast.makeText( ReminderPerformanceAct.this, getString( R.string.internet_exception ), Toast.LENGTH_SHORT ).show();
                            setupRingtonePicker();
                        }
                        else
                        {
                            // Counts finished files across callbacks, so the dialog knows when
                            // every file is done.
                            final AtomicInteger downloadedCount = new AtomicInteger( 0 );
                            AppMain.getInstance().getStatCollector().record( "UI.Click.Select.ReminderPerformanceAct.UpdateRingtoneDialog.OK" );
                            final LoadingDialog loadingDialog = new LoadingDialog( ReminderPerformanceAct.this );
                            loadingDialog.show();
                            loadingDialog.setProgressText( "0%" );
                            loadingDialog.setProgressValue( 0 );

                            // Starts one downloadToFile per listed file in a loop, so completion
                            // order follows the download helper, not the list order.
                            new Thread() {
                                @Override
                                public void run() {
                                    try
                                    {
                                        String serveUri = "http://files.example/product/MyBaby/res/ringtones/";
                                        for (final String downloadFile : ringtoneList) {
                                            int label2 = downloadFile.indexOf("{");
                                            int label3 = downloadFile.indexOf("}");
                                            int label4 = downloadFile.lastIndexOf(".");

                                            // Final local file name, taken from between the
                                            // braces.
                                            final String shouldDownloadFile = downloadFile.substring(label2 + 1, label3);

                                            // remote name is "r" + the number after "desc:" + the file extension
                                            String osFile = downloadFile.substring(5, label2);
                                            // For a line "desc:3{Lullaby.mp3}" the number is 3 and
                                            // the extension runs from the last dot to the closing
                                            // brace, so the remote name is "r3.mp3". Parsing
                                            // assumes the line begins with "desc:" so that the
                                            // number starts at index 5.
                                            int fileNumber = Integer.parseInt(osFile);
                                            osFile = "r" + fileNumber + downloadFile.substring(label4, downloadFile.lastIndexOf("}"));

                                            String des = serveUri + osFile;

                                            // The temporary file name is built from the whole
                                            // description line; it is moved to the final name only
                                            // after the download reports completion.
                                            String temp = AppConfig.RINGTONE_PATH + downloadFile + ".temp";
                                            AppConfig.downloadToFile(des, false, temp, new AppConfig.DownloadListener() {
                                                @Override
                                                public void onFailed(int e) {
                                                    // Any single failed file closes the dialog, shows a
                                                    // toast and finishes the activity.
                                                    showRingtoneUpdateFailed(loadingDialog);
                                                }

                                                @Override
                                                public boolean onProgress(long finishedLen, long totalLen) {
                                                    runOnUi(new RecordUtils.Task() {
                                                        @Override
                                                        public void run() {
                                                            // Progress events for partial data are ignored; only
                                                            // the event where finishedLen equals totalLen moves
                                                            // the file and counts it.
                                                            if (finishedLen == totalLen) {
                                                                String destination = AppConfig.RINGTONE_PATH + shouldDownloadFile;
                                                                FileUtils.moveFile(temp, destination);

                                                                downloadedCount.incrementAndGet();

                                                                // The ratio of finished to total files is formatted
                                                                // with two decimals, and the two digits after the
                                                                // decimal point become the percentage. For example,
                                                                // 1 of 4 gives "0.25" and then "25%", and 1 of 20
                                                                // gives "0.05", "05%" and then "5%" once the leading
                                                                // zero is dropped below.
                                                                String percentStr = String.format("%.2f", (float) downloadedCount.get() / ringtoneList.size()).substring(2, 4) + "%";
                                                                String value = percentStr.substring(0, 1).equals("0") ? percentStr.substring(1) : percentStr;
                                                                loadingDialog.setProgressText(value);

                                                                // When every listed file has been moved, the dialog
                                                                // is closed and the picker is rebuilt to show the
                                                                // new files.
                                                                if (downloadedCount.get() == ringtoneList.size()) {
                                                                    if (loadingDialog.isShowing())
                                                                        loadingDialog.dismiss();
                                                                    setupRingtonePicker();
                                                                }
                                                            }
                                                        }
                                                    });

                                                    return true;
                                                }
                                            }, -1);
                                        }
                                    }
                                    catch ( Exception e )
                                    {
                                        Logger.error("MamaMiaEngine.Exception", e.toString());
                                        showRingtoneUpdateFailed(loadingDialog);
                                    }
                                }
                            }.start();
                        }
                    }

                    @Override
                    public void onSecondary()
                    {
                        // Declining keeps whatever files are already local.
                        AppMain.getInstance().getStatCollector().record( "UI.Click.Select.ReminderPerformanceAct.UpdateRingtoneDialog.Cancel" );
                        setupRingtonePicker();
                    }
                }, getResources().getString(R.string.update_ringtone), null );
            }
        });

        // Registered here and unregistered in onDestroy, so labels follow volume broadcasts for
        // the activity's whole lifetime.
        volumeReceiver = new VolumeReceiver();
        IntentFilter mintentfilter = new IntentFilter();
        mintentfilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver( volumeReceiver, mintentfilter );

        // Hardware volume keys on this screen adjust the music stream, the stream whose level the
        // screen stores.
        getWindow().setVolumeControlStream( AudioManager.STREAM_MUSIC );
    }

    @Override
    protected void onDestroy()
    {
        // Releases the service binding, the decor layout listener and the volume receiver; each
        // was set up during onCreate.
        super.onDestroy();
        if( serviceConnection!= null )
            unbindService( serviceConnection );
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        else
        {
            getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }

        if( volumeReceiver!=null ) unregisterReceiver( volumeReceiver );
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean flag;
        // Volume keys refresh the label but return false, so the platform's default handling still
        // changes the volume; every other key goes to the base class.
        switch( keyCode )
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                refreshVolumeDisplay();
                flag = false;
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A stored ringtone file deleted while the screen was in the background makes
        // validateRingtone reset it to "Internal". The service, if already bound, then reloads the
        // ringtone and the picker shows the new name.
        if( !ReminderSettings.validateRingtone() )
        {
            if( reminderService!= null )
                reminderService.updateRingtone();

            setupRingtonePicker();
        }
    }
}
