/*
 * Checks the bundled track catalogue through Settings: three levels of named tracks. Loading any
 * track fills Track with points whose x rises, with start and finish lying inside the line. A last
 * test feeds Track.load a hand-built stream through DataInputStream and checks the points it
 * keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The shipped track catalogue, read into Track as the game reads it. */
public class SettingsTest {
    @Test
    public void catalogueHasThreeLevelsOfNamedTracks() {
        Settings settings = new Settings();
        assertEquals(3, settings.trackNames.length);
        for (int level = 0; level < 3; ++level) {
            assertTrue(settings.trackNames[level].length >= 2);
            for (int track = 0; track < settings.trackNames[level].length; ++track) {
                assertNotNull(settings.getTrackName(level, track));
            }
        }
        assertEquals("\u5c0f\u5c71\u4e18", settings.getTrackName(0, 1));
    }

    @Test
    public void loadReadsEachTrackWithItsStartBeforeItsFinish() {
        Settings settings = new Settings();
        for (int level = 0; level < 3; ++level) {
            for (int track = 0; track < settings.trackNames[level].length; ++track) {
                settings.load(level, track);
                Track line = settings.track;
                assertTrue(line.pointCount > 50);
                // Start and finish are strict interior indices with start first, so every track
                // has points before its start and after its finish; x must also rise strictly at
                // each step.
                assertTrue(0 < line.startPoint && line.startPoint < line.finishPoint && line.finishPoint < line.pointCount - 1);
                for (int i = 1; i < line.pointCount; ++i) {
                    assertTrue(line.points[i][0] > line.points[i - 1][0]);
                }
            }
        }
        settings.load(0, 0);
        // The first track of level 0 begins at the origin.
        assertEquals(0, settings.track.points[0][0]);
        assertEquals(0, settings.track.points[0][1]);
    }

    @Test
    public void trackStreamTakesDeltasAbsolutePointsAndDropsStepsBack() throws Exception {
        byte[] data = {0, 0, 0, 0, 1, 0, 0, 0, 1, 0, (byte) 200, 0, 0, 0, 0, 0, 0, 0, 4,
            0, 0, 0, 8, 0, 0, 0, 16,
            8, -8,
            -1, 0, 0, 0, 40, 0, 0, 0, 24,
            -8, 0};
        Track line = new Track();
        line.load(new DataInputStream(new ByteArrayInputStream(data)));
        // The stream mixes delta and absolute entries, and one entry steps back in x and is
        // dropped, leaving three points. Each coordinate is a whole number shifted left 16 bits,
        // so the point read as (5, 3) is stored as (327680, 196608).
        assertEquals(3, line.pointCount);
        assertEquals(1 << 16, line.points[0][0]);
        assertEquals(2 << 16, line.points[0][1]);
        assertEquals(2 << 16, line.points[1][0]);
        assertEquals(1 << 16, line.points[1][1]);
        assertEquals(5 << 16, line.points[2][0]);
        assertEquals(3 << 16, line.points[2][1]);
    }
}
