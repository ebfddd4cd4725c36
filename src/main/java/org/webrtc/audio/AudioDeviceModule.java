package org.webrtc.audio;

/**
 * Public API for Java clients to interact with the audio layer in the native backend.
 */
public interface AudioDeviceModule {
  long getNativeAudioDeviceModulePointer();
  void release();
  void setSpeakerMute(boolean mute);
  void setMicrophoneMute(boolean mute);
  /**
   * Optional capability. Implementations that cannot do it keep this default, which reports false.
   */
  default boolean setNoiseSuppressorEnabled(boolean enabled) {
    return false;
  }
  default boolean setPreferredMicrophoneFieldDimension(float fieldDimensionCm) {
    return false;
  }
}
