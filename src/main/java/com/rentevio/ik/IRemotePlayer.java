package com.rentevio.ik;

/**
 * Mixed into IRemoteControl: media playback start, stop (optionally by resource id), pause, seek,
 * capability checks, current ids, and registration of player state listeners.
 */
public interface IRemotePlayer {

    void setOnPlayStateListener(OnPlayStateListener listener);

    void startPlay();

    void stopPlayBack();

    void stopPlayBack(String resId);

    void pausePlay();

    boolean isPlaying();

    boolean isPlayPaused();

    boolean canPause();

    boolean canSeek();

    void seekTo(long pos);

    String getVideoId();

    String getAudioId();

    void registerOnMediaPlayerStateListener(OnMediaPlayerStateListener listener);

    void unregisterOnMediaPlayerStateListener(OnMediaPlayerStateListener listener);
}
