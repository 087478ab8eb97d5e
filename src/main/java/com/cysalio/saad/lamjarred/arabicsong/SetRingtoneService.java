package com.cysalio.saad.lamjarred.arabicsong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track of a playlist the default ringtone, notification sound or alarm sound. The track
 * (an asset of the playlist's folder, or a remote file) is copied to the shared storage of that sound
 * type, added to the MediaStore and set with RingtoneManager. RINGTONE_SET or ERROR is broadcast
 * when done.
 */
public class SetRingtoneService extends IntentService
{
    public final static String EXTRA_AUDIO_ITEM = "com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_ITEM";
    public final static String EXTRA_AUDIO_FOLDER = "com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.AUDIO_FOLDER";
    public final static String EXTRA_RINGTONE_TYPE = "com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_TYPE";

    public final static String BROADCAST_RINGTONE_SET = "com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.RINGTONE_SET";
    public final static String BROADCAST_ERROR = "com.cysalio.saad.lamjarred.arabicsong.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Stays false for a missing item, any failure or a refused insert, and ERROR is then
        // broadcast.
        boolean set = false;
        if (item != null)
        {
            try
            {
                File file = this.copyToSoundDirectory(item, folder, type);
                Uri uri = this.addToMediaStore(file, item, type);
                if (uri != null)
                {
                    // Without permission to write system settings this throws, and the catch turns
                    // that into ERROR.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            }
            catch (IOException | RuntimeException e)
            {
                // Unreadable track, no shared storage, or the MediaStore refused the entry
                e.printStackTrace();
            }
        }

        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Receivers' intent filters must list CATEGORY_DEFAULT too, or the broadcast will not
        // match them.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the shared directory of the sound type and returns the copy.
     */
    private File copyToSoundDirectory(AudioItem item, String folder, int type) throws IOException
    {
        // If the directory cannot be made, mkdirs only returns false, and the FileOutputStream
        // below then throws IOException.
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        directory.mkdirs();
        // Named after the URL's last path segment, so tracks with the same file name overwrite
        // each other's copy.
        File file = new File(directory, new File(item.url).getName());

        InputStream in = this.openTrack(item, folder);
        try
        {
            // Nested finally blocks close both streams even when the copy fails, the output before
            // the input.
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // Only count bytes are written, since a read can fill part of the buffer.
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }

        return file;
    }

    /**
     * Opens an asset track inside the playlist's folder; a remote track from its downloaded file when
     * the download cache holds it, else from its web address.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            String filename = item.url;
            if (folder != null && folder.length() > 0)
            {
                // Asset paths are relative to the asset root, so the playlist's folder is
                // prefixed.
                filename = folder + "/" + filename;
            }

            return this.getAssets().open(filename);
        }

        // When no cache map is found or it lacks this URL, the track is read from its web address.
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(item.url))
        {
            return new FileInputStream(cache.getFilePath(item.url));
        }

        // Blocking network read, which is allowed here because onHandleIntent runs on a worker
        // thread.
        return new URL(item.url).openStream();
    }

    /**
     * Adds the copied file to the MediaStore as a sound of the given type, replacing an earlier
     * entry for the same file, and returns its content URI.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type)
    {
        String path = file.getAbsolutePath();
        String title = (item.title != null && item.title.length() > 0 ? item.title : file.getName());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // Taken after the copy is closed, so it is the full size.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null && item.artist.length() > 0)
        {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Only the flag for the requested type is set, and IS_MUSIC is false, so the file is
        // listed only among sounds of that type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = this.getContentResolver();
        // Picks the internal or external volume from the path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removes an earlier row for the same path, so setting the same track again does not leave
        // two entries.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(contentUri, values);
    }

    private static String getDirectoryName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return Environment.DIRECTORY_NOTIFICATIONS;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                return Environment.DIRECTORY_ALARMS;
            }
            // Any other type falls back to the ringtones directory.
            default:
            {
                return Environment.DIRECTORY_RINGTONES;
            }
        }
    }

    private static String getMimeType(String filename)
    {
        String mimeType = null;
        int dot = filename.lastIndexOf('.');
        if (dot >= 0)
        {
            // The extension is lowercased before lookup, e.g. "song.MP3" is looked up as "mp3".
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(dot + 1).toLowerCase());
        }

        // Used for a name without an extension or with an unknown one.
        return (mimeType != null ? mimeType : "audio/*");
    }
}
