/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.melvotix.lagu.judika.lengkap;

import android.widget.Toast;

final class Audioplayer_1584924207_7f8ec495d7$19
  implements Runnable
{
  final Audioplayer_1584924207_7f8ec495d7 this$0;

  Audioplayer_1584924207_7f8ec495d7$19(Audioplayer_1584924207_7f8ec495d7 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
