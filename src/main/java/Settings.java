import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The track catalogue and the two view flags. All tracks are read from /tracks.bin at start; per
 * level a byte count, then per track its name, start and finish point indices and the length and
 * bytes of its Track stream.
 */
public final class Settings {
    /**
     * Static, so shared by every instance. Geometry.init() copies perspective into its view angle.
     */
    public static boolean perspective = true;
    public static boolean showShadow = true;
    public String[][] trackNames = new String[3][];
    /**
     * The loaded track, ridden by Geometry and drawn by the canvas.
     */
    public Track track = new Track();
    private byte[][][] trackData = new byte[3][][];
    private short[][] starts = new short[3][];
    private short[][] finishes = new short[3][];

    public Settings() {
        try {
            // On any read failure the error is only printed. Levels not yet reached keep null
            // arrays, and reading them later throws NullPointerException.
            InputStream in = this.getClass().getResourceAsStream("/tracks.bin");
            DataInputStream stream = new DataInputStream(in);
            for (int level = 0; level < 3; ++level) {
                int count = stream.readByte();
                this.trackNames[level] = new String[count];
                this.trackData[level] = new byte[count][];
                this.starts[level] = new short[count];
                this.finishes[level] = new short[count];
                for (int i = 0; i < count; ++i) {
                    this.trackNames[level][i] = stream.readUTF();
                    this.starts[level][i] = stream.readShort();
                    this.finishes[level][i] = stream.readShort();
                    this.trackData[level][i] = new byte[stream.readInt()];
                    stream.readFully(this.trackData[level][i]);
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String getTrackName(int level, int track) {
        return this.trackNames[level][track];
    }

    /**
     * Reads the track into the shared Track and sets its start and finish flags.
     */
    public final void load(int level, int track) {
        // Parses again from the kept bytes into the one shared Track. Geometry keeps the reference
        // it took when built, so this object is never replaced.
        this.track.load(new DataInputStream(new ByteArrayInputStream(this.trackData[level][track])));
        this.track.startPoint = this.starts[level][track];
        this.track.finishPoint = this.finishes[level][track];
    }
}
