/*
 * Fills the track info dialog with no metadata: title and path come from the item, and the other
 * fields are blank. Unlike $17, access$5500 runs here before the fields are filled and before
 * trackInfoShown is set.
 */
package com.melvotix.lagu.judika.lengkap;

final class Audioplayer_1584924207_7f8ec495d7$18
  implements Runnable
{
  final Audioplayer_1584924207_7f8ec495d7 this$0;
  final AudioItem val$item;

  Audioplayer_1584924207_7f8ec495d7$18(Audioplayer_1584924207_7f8ec495d7 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1584924207_7f8ec495d7.access$5300(this$0);
    Audioplayer_1584924207_7f8ec495d7.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoGenre = "";
    this$0.trackInfoComment = "";
    this$0.trackInfoPath = val$item.path;
    Audioplayer_1584924207_7f8ec495d7.access$5100(this$0);
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
