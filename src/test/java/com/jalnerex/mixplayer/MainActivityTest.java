package com.jalnerex.mixplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String IN_THE_MIX_1 = "https://streams.80s80s.de/mix/mp3-128/streams.80s80s.de/";

    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void watchPlayers() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void launchShowsFirstStationAndStreamsIt() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(IN_THE_MIX_1),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView name = activity.findViewById(R.id.nowPlayingTextView);
        assertEquals("80s80s In The Mix", name.getText().toString());

        ImageView background = activity.findViewById(R.id.backgroundViewA);
        Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
        try (InputStream in = activity.getAssets().open("bg-inthemix.jpg")) {
            assertTrue(BitmapFactory.decodeStream(in).sameAs(shown));
        }

        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(IN_THE_MIX_1), shadowOf(players.get(0)).getDataSource());
    }
}
