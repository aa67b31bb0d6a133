/*
 * Fills the activity's track info fields for one item from a metadata result, then closes dialog 3
 * and opens dialog 2.
 */
package com.melvotix.lagu.judika.lengkap;

final class Audioplayer_1584924207_7f8ec495d7$17
  implements TrackInfoListener
{
  final Audioplayer_1584924207_7f8ec495d7 this$0;
  final AudioItem val$item;

  Audioplayer_1584924207_7f8ec495d7$17(Audioplayer_1584924207_7f8ec495d7 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audioplayer_1584924207_7f8ec495d7.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;
    // A null result blanks artist, album and genre, so the dialog shows only the item's title and
    // path.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoGenre = trackInfo.genre;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoGenre = "";
    }
    // Comment is blank in both cases; the result's comment is not used.
    this$0.trackInfoComment = "";
    this$0.trackInfoPath = val$item.path;
    Audioplayer_1584924207_7f8ec495d7.access$5100(this$0);
    // Set after the fields are filled and before access$5500 and showDialog run.
    this$0.trackInfoShown = true;
    Audioplayer_1584924207_7f8ec495d7.access$5500(this$0);
    this$0.showDialog(2);
  }
}
