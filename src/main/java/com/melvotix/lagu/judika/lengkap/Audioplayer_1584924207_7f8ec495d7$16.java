/*
 * Receives the track load result for one AudioItem and passes it, with that item, to the activity;
 * it also keeps selected status messages as the activity's last error.
 */
package com.melvotix.lagu.judika.lengkap;

final class Audioplayer_1584924207_7f8ec495d7$16
  implements TrackLoader.Listener
{
  final Audioplayer_1584924207_7f8ec495d7 this$0;
  final AudioItem val$item;

  Audioplayer_1584924207_7f8ec495d7$16(Audioplayer_1584924207_7f8ec495d7 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onLoaded(LoadedTrack loadedTrack)
  {
    // The item was captured at construction because the callback receives only the loaded track.
    Audioplayer_1584924207_7f8ec495d7.access$3300(this$0, val$item, loadedTrack);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // only codes -3 and -1 keep their message
    if ((code == -3) || (code == -1))
      this$0.lastErrorMessage = message;
  }
}
