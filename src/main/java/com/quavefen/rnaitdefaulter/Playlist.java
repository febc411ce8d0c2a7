package com.quavefen.rnaitdefaulter;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A list of tracks with a current index, a shuffle order and the play modes.
 */
public class Playlist
{

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpansionMode
    {
        AUTOMATIC
    }

    public enum AdvanceReason
    {
        MANUAL, TRACK_ENDED
    }

    public String id;
    /** The playlist's name, which is also the folder its asset tracks live in. */
    public String name;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Carried over on expansion and saved: the current index (where playback starts or resumes,
     * -1 for none), the shuffle mode the list was built or loaded with, and the position in ms in
     * the current track.
     */
    public int startIndex = -1;
    public ShuffleMode playMode;
    public int position;
    final List<AudioItem> items = new ArrayList<>();
    private List<Integer> order;

    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        for (String type : context.getResources().getStringArray(typesRes))
        {
            if (sourceOf(type) == AudioItem.Source.PLAYLIST)
                return true;
        }
        return false;
    }

    public static boolean isLoggingEnabled()
    {
        return false;
    }

    static AudioItem.Source sourceOf(String type)
    {
        return AudioItem.Source.valueOf(type.toUpperCase(Locale.US));
    }

    public int size()
    {
        return items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex()
    {
        return startIndex;
    }

    public void setCurrentIndex(int index)
    {
        startIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && index == startIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(startIndex);
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** The same logical list: the same id. other may be null. */
    public boolean isSameAs(Playlist other)
    {
        return other == this || other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same track uris in the same order. */
    public boolean matches(Playlist other)
    {
        if (!isSameAs(other) || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++)
        {
            if (!Objects.equals(getItemUri(i), other.getItemUri(i)))
                return false;
        }
        return true;
    }

    /** Makes a new shuffle order, which moveNext and movePrevious follow in SHUFFLE mode. */
    public void shuffle()
    {
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            newOrder.add(i);
        Collections.shuffle(newOrder);
        order = newOrder;
    }

    public boolean sharesShuffleOrder(Playlist other)
    {
        return other != null && order != null && order.equals(other.order);
    }

    /** The track at a place in the play order. */
    private int trackAt(int place)
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return place;
        if (order == null || order.size() != items.size())
            shuffle();
        return order.get(place);
    }

    /** The place of a track in the play order, -1 for none. */
    private int placeOf(int index)
    {
        for (int place = 0; place < items.size(); place++)
        {
            if (trackAt(place) == index)
                return place;
        }
        return -1;
    }

    /** Moves to the previous track in play order; from the first it goes to the last. */
    public void movePrevious()
    {
        if (items.isEmpty())
            return;
        int place = placeOf(startIndex) - 1;
        startIndex = trackAt(place < 0 ? items.size() - 1 : place);
    }

    /**
     * Moves to the next track in play order. When a track ended, ONE_TRACK keeps it and the end of
     * the list stops playback (returns false) unless the repeat mode is ALL_TRACKS. A manual move
     * from the last track goes to the first.
     */
    public boolean moveNext(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(startIndex))
            return true;
        int place = placeOf(startIndex) + 1;
        if (place == items.size())
        {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            place = 0;
        }
        startIndex = trackAt(place);
        return true;
    }

    /**
     * Builds a playlist from track arrays. Remote playlist entries are fetched and replaced by the
     * entries they list; this runs on a worker thread and cancel() may come from another thread.
     */
    public static class PlaylistBuilder
    {
        /** The playlist's name and asset folder. */
        public String name;
        public String id;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Carried over from an earlier list; a playMode, when set, wins over shuffleMode. */
        public int startIndex = -1;
        public ShuffleMode playMode;
        public int position;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean adding;
        private volatile boolean building;

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes), resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            adding = true;
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                AudioItem.Source source = sourceOf(trackTypes[i]);
                if (source == AudioItem.Source.PLAYLIST)
                    addRemotePlaylist(files[i], titles[i], descriptions[i]);
                else
                    items.add(new AudioItem(titles[i], null, null, null, files[i], descriptions[i], source));
            }
            adding = false;
            return this;
        }

        /**
         * Adds the entries of an M3U or PLS playlist. An entry with a known length (#EXTINF or
         * LengthN, not negative) is a remote file, any other a live stream. Entries without a title
         * take the playlist's.
         */
        private void addRemotePlaylist(String url, String title, String description)
        {
            try
            {
                HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    Map<String, String> plsValues = new HashMap<>();
                    boolean pls = false;
                    String entryTitle = null;
                    String length = null;
                    String line;
                    while ((line = reader.readLine()) != null && !cancelled)
                    {
                        line = line.trim();
                        int equals = line.indexOf('=');
                        if (line.equalsIgnoreCase("[playlist]"))
                            pls = true;
                        else if (pls && equals > 0)
                            plsValues.put(line.substring(0, equals).toLowerCase(Locale.US), line.substring(equals + 1).trim());
                        else if (!pls && line.startsWith("#EXTINF:"))
                        {
                            int comma = line.indexOf(',');
                            length = line.substring(8, comma < 0 ? line.length() : comma);
                            entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                        }
                        else if (!pls && line.length() > 0 && !line.startsWith("#"))
                        {
                            addEntry(line, entryTitle != null ? entryTitle : title, description, length);
                            entryTitle = null;
                            length = null;
                        }
                    }
                    for (int n = 1; plsValues.containsKey("file" + n) && !cancelled; n++)
                    {
                        String plsTitle = plsValues.get("title" + n);
                        addEntry(plsValues.get("file" + n), plsTitle != null ? plsTitle : title, description, plsValues.get("length" + n));
                    }
                }
                finally
                {
                    connection.disconnect();
                }
            }
            catch (IOException e)
            {
                // An unreadable playlist adds no entries; the other tracks stay.
            }
        }

        private void addEntry(String uri, String title, String description, String length)
        {
            boolean stream = length == null || length.trim().length() == 0 || length.trim().startsWith("-");
            items.add(new AudioItem(title, null, null, null, uri, description, stream ? AudioItem.Source.STREAM : AudioItem.Source.FILE));
        }

        /** Null when the builder was cancelled. */
        public Playlist build()
        {
            building = true;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = name;
            playlist.shuffleMode = playMode != null ? playMode : shuffleMode;
            playlist.playMode = playlist.shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.startIndex = startIndex;
            playlist.position = position;
            playlist.items.addAll(items);
            building = false;
            return cancelled ? null : playlist;
        }

        /** May be called from any thread. */
        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isAdding()
        {
            return adding;
        }

        public boolean isBuilding()
        {
            return building;
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's files folder. state may be set to CANCELLED
     * from another thread; a load then returns early and isCancelled() is true.
     */
    public static class PlaylistIo
    {

        public enum LoadState
        {
            IDLE, READING, PARSING, DONE, FAILED, CANCELLED
        }

        /** The save time stored in the file, epoch ms. */
        public long timestamp;
        public volatile LoadState state = LoadState.IDLE;
        private Playlist playlist;

        public PlaylistIo()
        {
        }

        public PlaylistIo(Playlist playlist)
        {
            this.playlist = playlist;
        }

        private void moveTo(LoadState next)
        {
            if (state != LoadState.CANCELLED)
                state = next;
        }

        /**
         * Throws FileNotFoundException when there is no file, and IOException (with hasFailed()
         * true) when it is not a playlist. Returns early when cancelled.
         */
        public void load(Context context, String fileName) throws IOException
        {
            moveTo(LoadState.READING);
            StringBuilder text = new StringBuilder();
            InputStream in = context.openFileInput(fileName);
            try
            {
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[4096];
                for (int count; !isCancelled() && (count = reader.read(buffer)) != -1; )
                    text.append(buffer, 0, count);
            }
            finally
            {
                in.close();
            }
            if (isCancelled())
                return;
            moveTo(LoadState.PARSING);
            try
            {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = loaded.name;
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.playMode = loaded.shuffleMode;
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.startIndex = json.getInt("startIndex");
                loaded.position = json.getInt("position");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length() && !isCancelled(); i++)
                {
                    JSONObject item = items.getJSONObject(i);
                    loaded.items.add(new AudioItem(item.optString("title", null), item.optString("artist", null), item.optString("album", null), item.optString("year", null), item.getString("uri"), item.optString("description", null), AudioItem.Source.valueOf(item.getString("source"))));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                moveTo(LoadState.DONE);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String fileName) throws IOException
        {
            String text;
            try
            {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                    items.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album).put("year", item.year).put("uri", item.uri).put("description", item.description).put("source", item.source.name()));
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name).put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name()).put("startIndex", playlist.startIndex).put("position", playlist.position).put("items", items).toString();
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try
            {
                out.write(text.getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        public boolean isReading()
        {
            return state == LoadState.READING;
        }

        public boolean isParsing()
        {
            return state == LoadState.PARSING;
        }
    }
}
