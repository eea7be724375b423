/*
 * Plays music from the device's MediaStore through one shared MediaPlayer and reports playback
 * events over a Flutter MethodChannel. loadTracks fills the track list, which play, playTrack and
 * onCompletion index through currentIndex. playTrack prepares the player asynchronously, and
 * onPrepared starts playback. The prepared and playing flags decide whether play resumes the
 * loaded track or loads it again. When a track ends, playMode picks the next one and "newsong"
 * sends its index, while an optional Visualizer on the player's audio session sends a level value
 * as "dbpower".
 */
package com.garbemex.magicstrip;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import io.flutter.Log;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class MusicPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{

   public class Track{
         public Track(String id,String title,long duration,Uri uri){
             this.id = id;
             this.title = title;
             this.duration = duration;
             this.uri = uri;
         }
        String id;
        String title;
        long duration;
        Uri uri;
        /**
         * The uri entry holds only the path part of the content URI, such as
         * "/external/audio/media/42", not a file path.
         */
        HashMap<String,Object> toMap(){
            HashMap<String,Object> data = new HashMap<String,Object>();
            data.put("id",id);
            data.put("title",title);
            data.put("duration",duration);
            data.put("uri",uri.getPath());
            return data;
        }
    }

    private  static  MusicPlayer sInstance = null;
    private MediaPlayer mediaPlayer;
    Context context;

    private List<Track> tracks = new ArrayList<>();

    /**
     * 0 repeats the current track, 1 moves to the next one and wraps around, and any other value
     * (setPlayMode admits 2) picks a random track.
     */
    private int playMode = 0;
    private int currentIndex = 0;
    private Visualizer visualizer;
    private MethodChannel channel;
    private Random random = new Random();
    /**
     * While true, level values are held back; onPrepared sets it again, so nothing is reported for
     * a new track until a capture yields a level above 5.
     */
    private boolean awaitingAudio = true;

    private boolean prepared = false;
    private boolean playing = false;

    Handler handler = new Handler();
    private Runnable visualizerCheck =  new Runnable() {
        @Override
        public void run() {
            enableVisualizer();
        }
    };

    private MusicPlayer(Context c){
        this.context = c;
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setLooping(false);
        }
    }

    public void setChannel(MethodChannel channel){
        this.channel = channel;
    }

    public void setBackgroundMode(boolean enable){

    }

    public int setPlayMode(int mode){
        if(mode<0||mode>=3) return 1;
        this.playMode = mode;
        return 1;
    }

    /**
     * A paused player is still prepared and just resumes; otherwise the current track is loaded,
     * and playback begins in onPrepared.
     */
    public int play(){
        if(playing) return 1;
        playing = true;
        if (prepared){
            mediaPlayer.start();
            if(visualizer!= null){
                this.enableVisualizer();
            }
        }else this.playTrack(this.currentIndex);
        return 1;
    }

    public int stop(){
        if(!playing) {
            return 1;
        }
        if(visualizer!= null){
            visualizer.setEnabled(false);
        }
        mediaPlayer.stop();
        // A stopped player must be prepared again, so the next play loads the track anew.
        playing = false;
        prepared = false;
        return 1;
    }

    /**
     * Works only while playing; if the visualizer still reports disabled, the check reposts itself
     * every 100 ms until enabling takes effect or playing ends.
     */
    public void enableVisualizer(){
        if(!playing) {
            return;
        }
        if(visualizer!= null){
            visualizer.setEnabled(true);
            visualizer.setEnabled(true);
            Log.e("devtag","visualizer:"+ visualizer.getEnabled());
            if(!visualizer.getEnabled()){
                this.handler.postDelayed(visualizerCheck,100);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {

        if(playMode == 0){
            player.seekTo(0);
            player.start();
        }else {
            if(playMode == 1){
                currentIndex++;
                // With 3 tracks, index 2 becomes 3 and wraps to 0.
                currentIndex = currentIndex >= tracks.size() ? 0:currentIndex;
            }else{
                currentIndex = random.nextInt(tracks.size());
            }
            this.playTrack(currentIndex);
            // The channel gets the new index as soon as preparation is requested, before the track
            // starts.
            if(channel!= null){
                channel.invokeMethod("newsong",currentIndex);
            }
        }

    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        player.start();
        playing = true;
        if(visualizer!= null){
            awaitingAudio = true;
            this.enableVisualizer();
        }
    }

    /**
     * Returns 0 for an index past the end or a failed load, and 1 once preparation is requested;
     * currentIndex changes even if setDataSource then throws.
     */
    public int playTrack(int index){
        if(index >= tracks.size()) return 0;
        this.stop();
        // setDataSource is only valid in the Idle state, so the player is reset first, whether it
        // was prepared, stopped or still preparing.
        mediaPlayer.reset();
        prepared = false;
        Log.e("devmedia","media play id:"+ mediaPlayer.getAudioSessionId());
        try {
            currentIndex = index;
            mediaPlayer.setDataSource(context,tracks.get(index).uri);
            mediaPlayer.prepareAsync();
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
        return 1;
    }

  /**
   * prepared stays true, so the next play resumes from the paused position instead of reloading.
   */
  public int pause(){
        if(playing){
            playing = false;
            if(visualizer!= null){
                visualizer.setEnabled(false);
            }
            mediaPlayer.pause();
        }
        return 1;
  }

    /**
     * The context comes only from the first call; later calls return the existing player and
     * ignore c.
     */
    public static MusicPlayer getInstance(Context c)   {
        if (sInstance == null) {
            synchronized (MusicPlayer.class) {
                if (sInstance == null) {
                    sInstance = new MusicPlayer(c);
                }
            }
        }
        return sInstance;
    }

    /**
     * Releases the player and visualizer and clears the handler, so this object must not be used
     * afterwards; getInstance then builds a new one.
     */
    public void release(){
        if(playing) mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
        playing = false;
        if(visualizer != null){
            visualizer.release();
            visualizer = null;
        }
        sInstance = null;
        handler.removeCallbacks(this.visualizerCheck);
        handler = null;
    }

    /**
     * Returns the live list, so a caller's changes affect what playTrack and onCompletion index.
     */
    public List<Track> getTracks(){
        return this.tracks;
    }


    /**
     * Each call replaces the existing visualizer. level divides the maximum capture rate: with a
     * maximum of 20000 millihertz, level 4 gives five waveform captures a second. Values below 1
     * become 4, and only waveform data is requested, at the smallest capture size.
     */
    public int startVisualizer(int level) {
        if(visualizer != null){
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
        level = level < 1 ?4:level;
        visualizer=new Visualizer(mediaPlayer.getAudioSessionId());
        visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {

            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {

                // Samples are shifted to 0..255. Those whose signed value is below 121 are
                // averaged into variant, and the rest are counted in validCnt. If at least
                // two-thirds land in that upper group, the mean of all shifted samples is used
                // instead. For {-128, 0, 125, 127}, the low pair averages (0+128)/2 = 64, but
                // validCnt 2 reaches 4*2/3 = 2, so variant becomes 636/4 = 159.
                int variant=0;
                int sumval=0;
                int validCnt=0;

                for (int i=0;i<waveform.length;i++) {
                    int unsigned = waveform[i] + 128;
                    sumval=sumval+unsigned;
                    // compares the raw signed sample
                    if(waveform[i]<121){
                        variant=variant+unsigned;
                    }else{
                        validCnt++;
                    }
                }

                if(validCnt<waveform.length)variant = variant/(waveform.length-validCnt);
                if(validCnt>=waveform.length*2/3){
                    variant = sumval/waveform.length;
                }
                // The first capture above 5 only clears awaitingAudio and is not sent; each later
                // capture sends its value as "dbpower".
                if(awaitingAudio){
                    if(variant>5){
                        awaitingAudio = false;
                    }
                }else{
                 if(channel!=null){
                     channel.invokeMethod("dbpower",variant);
                 }
                }
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            }

        }, Visualizer.getMaxCaptureRate()/level, true, false);
        return 1;
    }

  /**
   * Keeps the old list when the query gives no cursor or no rows; otherwise the list is rebuilt in
   * the order the provider returns the rows.
   */
  public void loadTracks(ContentResolver musicResolver){

      try {
          Uri external_music_uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
          Cursor cursor = musicResolver.query(external_music_uri,
                  null,
                  MediaStore.Audio.Media.IS_MUSIC + " = 1",
                  null,
                  null);

          if(cursor == null){
              return;
              // query failed
          }else if (!cursor.moveToFirst()) {
              // no media on the device
              cursor.close();
              return;
          }
          tracks.clear();
           int titleColumn = cursor.getColumnIndex
                  (MediaStore.Audio.Media.TITLE);
           int durationCol = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

          int idColumn = cursor.getColumnIndex
                  (MediaStore.Audio.Media._ID);
          do {
              long thisId = cursor.getLong(idColumn);
              String id = "" + cursor.getLong(idColumn);
              String thisTitle = cursor.getString(titleColumn);
              Uri trackUri = ContentUris.withAppendedId(
                      android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                      thisId);
              // The duration arrives in milliseconds and is cut to whole seconds: 9999 ms gives 9
              // and is skipped, while 10000 ms gives 10 and is kept.
              long duration = cursor.getLong(durationCol)/1000;
              // In a do-while, continue jumps to the moveToNext condition, so skipping a short
              // track still advances the cursor.
              if(duration <= 9) continue;
              tracks.add(new Track(id,thisTitle, duration,trackUri));
          }
          while (cursor.moveToNext());
          cursor.close();
      }catch (Exception e){
         e.printStackTrace();
      }

  }
}
