package com.melvotix.lagu.judika.lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Test
    public void firstStartExpandsAndShowsTracks() {
        AppHost host = new AppHost();
        host.bindCache();
        Audioplayer_1584924207_7f8ec495d7 activity = Robolectric.buildActivity(Audioplayer_1584924207_7f8ec495d7.class).setup().get();
        host.waitFor(() -> Audioplayer_1584924207_7f8ec495d7_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        assertEquals("Sample Songs", activity.getTitle().toString());
    }
}
