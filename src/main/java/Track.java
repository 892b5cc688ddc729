/*
 * Holds a ground polyline loaded from a binary stream and draws it, either directly or shifted
 * toward a viewpoint with start and finish flags and a ground shadow. load resets the point count
 * and fills points through addPoint, which stores each coordinate as value / 8 in 16.16 fixed
 * point and keeps x strictly increasing; every drawing call converts back with << 3 >> 16. scrollX
 * and viewRight pick the visible range, shadowStartX, shadowEndX and shadowY feed the shadow, and
 * lagOffset carries the smoothed shadow height from one drawAt call to the next. load and both
 * draw methods are synchronized on the track, so a reload never interleaves with a draw.
 */
import java.io.DataInputStream;

public final class Track {
    /**
     * Points at or left of scrollX are skipped by both draw methods, except the last such point,
     * so the segment crossing scrollX is still drawn.
     */
    int scrollX = 0;
    /**
     * Drawing stops after the first segment whose start lies beyond this x.
     */
    int viewRight = 0;
    int shadowStartX = 0;
    int shadowEndX = 0;
    int shadowY = 0;
    public int widthUnits;
    public int heightUnits;
    public int scale;
    /**
     * Each row is {x, y} in stored fixed point; only the first pointCount rows are valid, and the
     * array may be longer.
     */
    public int[][] points = null;
    public int startPoint = 0;
    public int finishPoint = 0;
    public int pointCount;
    /**
     * Smoothed shadow height in 16.16, kept between drawAt calls.
     */
    private int lagOffset = 0;

    public Track() {
        this.resetState();
    }

    private void resetState() {
        this.widthUnits = 0;
        this.heightUnits = 0;
        // 13107200 is 200 << 16.
        this.scale = 13107200;
        this.pointCount = 0;
    }

    /**
     * Both ends are halved.
     */
    public final void setShadowSpan(int startX, int endX) {
        this.shadowStartX = startX >> 1;
        this.shadowEndX = endX >> 1;
    }

    // Coordinates are 16.16 fixed point; "<< 3 >> 16" converts them to pixels
    public final synchronized void draw(GameCanvas canvas) {
        int index;
        for(index = 0; index < this.pointCount - 1 && this.points[index][0] <= this.scrollX; ++index) {
            ;
        }

        // With x values 0, 10 and 20 and scrollX 15, the scan stops at index 2 and steps back to
        // 1, so the 10 to 20 segment is drawn first.
        if(index > 0) {
            --index;
        }

        for(; index < this.pointCount - 1; ++index) {
            canvas.drawLine(this.points[index][0] << 3 >> 16, this.points[index][1] << 3 >> 16, this.points[index + 1][0] << 3 >> 16, this.points[index + 1][1] << 3 >> 16);
            if(this.startPoint == index) {
                canvas.drawStartFlag(this.points[this.startPoint][0] << 3 >> 16, this.points[this.startPoint][1] << 3 >> 16);
                // Sets green after each flag, so the segments after it are drawn in green.
                canvas.setColor(0, 255, 0);
            }

            if(this.finishPoint == index) {
                canvas.drawFinishFlag(this.points[this.finishPoint][0] << 3 >> 16, this.points[this.finishPoint][1] << 3 >> 16);
                canvas.setColor(0, 255, 0);
            }

            if(this.points[index][0] > this.viewRight) {
                break;
            }
        }

    }

    /**
     * Draws the track offset along each point's direction from (screenX, screenY + 50.0) in fixed
     * point, plus connector lines, and finds the segments under the shadow span.
     */
    public final synchronized void drawAt(GameCanvas canvas, int screenX, int screenY) {
        int startIndex = 0;
        int endIndex = 0;
        int index;
        for(index = 0; index < this.pointCount - 1 && this.points[index][0] <= this.scrollX; ++index) {
            ;
        }

        if(index > 0) {
            --index;
        }

        int dx = screenX - this.points[index][0];
        int dy = screenY + 3276800 - this.points[index][1];
        int length = Geometry.length(dx, dy);
        // Dividing by a quarter of length gives 4 * dx / length in 16.16; length >> 2 must be
        // nonzero or the long division throws ArithmeticException.
        int offsetX = (int)(((long)dx << 32) / (long)(length >> 1 >> 1) >> 16);
        int offsetY = (int)(((long)dy << 32) / (long)(length >> 1 >> 1) >> 16);
        canvas.setColor(0, 170, 0);

        for(; index < this.pointCount - 1; ++index) {
            // prevX and prevY keep the offset of points[index] while offsetX and offsetY are
            // recomputed for points[index + 1], so each point's offset is computed once per call.
            int prevX = offsetX;
            int prevY = offsetY;
            dx = screenX - this.points[index + 1][0];
            dy = screenY + 3276800 - this.points[index + 1][1];
            length = Geometry.length(dx, dy);
            offsetX = (int)(((long)dx << 32) / (long)(length >> 1 >> 1) >> 16);
            offsetY = (int)(((long)dy << 32) / (long)(length >> 1 >> 1) >> 16);
            canvas.drawLine(this.points[index][0] + prevX << 3 >> 16, this.points[index][1] + prevY << 3 >> 16, this.points[index + 1][0] + offsetX << 3 >> 16, this.points[index + 1][1] + offsetY << 3 >> 16);
            // Connector from each segment's start point to its offset copy.
            canvas.drawLine(this.points[index][0] << 3 >> 16, this.points[index][1] << 3 >> 16, this.points[index][0] + prevX << 3 >> 16, this.points[index][1] + prevY << 3 >> 16);
            if(index > 1) {
                // Records the segment before the first point past each shadow end, from index 2
                // on, so 0 means not found; with shadowStartX between points[4] and points[5],
                // index 5 sets startIndex to 4, the segment containing shadowStartX.
                if(this.points[index][0] > this.shadowStartX && startIndex == 0) {
                    startIndex = index - 1;
                }

                if(this.points[index][0] > this.shadowEndX && endIndex == 0) {
                    endIndex = index - 1;
                }
            }

            if(this.startPoint == index) {
                canvas.drawStartFlag(this.points[this.startPoint][0] + prevX << 3 >> 16, this.points[this.startPoint][1] + prevY << 3 >> 16);
                canvas.setColor(0, 170, 0);
            }

            if(this.finishPoint == index) {
                canvas.drawFinishFlag(this.points[this.finishPoint][0] + prevX << 3 >> 16, this.points[this.finishPoint][1] + prevY << 3 >> 16);
                canvas.setColor(0, 170, 0);
            }

            if(this.points[index][0] > this.viewRight) {
                break;
            }
        }

        // Draws a connector at the last point using the most recently computed offset.
        canvas.drawLine(this.points[this.pointCount - 1][0] << 3 >> 16, this.points[this.pointCount - 1][1] << 3 >> 16, this.points[this.pointCount - 1][0] + offsetX << 3 >> 16, this.points[this.pointCount - 1][1] + offsetY << 3 >> 16);

        if(Settings.showShadow) {
            if(endIndex <= this.pointCount - 1) {
                // Height of the shadow source above the ground, clamped and smoothed
                int depth = this.shadowY - (this.points[startIndex][1] + this.points[endIndex + 1][1] >> 1) >= 0?this.shadowY - (this.points[startIndex][1] + this.points[endIndex + 1][1] >> 1):0;
                // When shadowY is at most either endpoint's y, depth is capped at 327680, which is
                // 5 << 16.
                if(this.shadowY <= this.points[startIndex][1] || this.shadowY <= this.points[endIndex + 1][1]) {
                    depth = depth >= 327680?327680:depth;
                }

                // lagOffset becomes 0.75 * lagOffset + depth / 4 in 16.16, easing toward a steady
                // depth: from 0 with depth 4.0 it goes 1.0, 1.75, 2.3125.
                this.lagOffset = (int)((long)this.lagOffset * 49152L >> 16) + (int)((long)depth << 14 >> 16);
                // The shadow is drawn only while the smoothed height is at most 557056, which is
                // 8.5 << 16.
                if(this.lagOffset <= 557056) {
                    // The grey level is the integer part of 25 * lagOffset: 0 at zero height, 212
                    // at the 8.5 limit.
                    int shade = (int)(1638400L * (long)this.lagOffset >> 16) >> 16;
                    canvas.setColor(shade, shade, shade);
                    int startDx = this.points[startIndex][0] - this.points[startIndex + 1][0];
                    // Slope and intercept of the segment's line in 16.16; the x difference is
                    // never zero because addPoint keeps x strictly increasing, and startY is that
                    // line's y at shadowStartX.
                    int startSlope = (int)(((long)(this.points[startIndex][1] - this.points[startIndex + 1][1]) << 32) / (long)startDx >> 16);
                    int startOffset = this.points[startIndex][1] - (int)((long)this.points[startIndex][0] * (long)startSlope >> 16);
                    int startY = (int)((long)this.shadowStartX * (long)startSlope >> 16) + startOffset;
                    // The same line fit, for the segment holding shadowEndX.
                    int endDx = this.points[endIndex][0] - this.points[endIndex + 1][0];
                    int endSlope = (int)(((long)(this.points[endIndex][1] - this.points[endIndex + 1][1]) << 32) / (long)endDx >> 16);
                    int endOffset = this.points[endIndex][1] - (int)((long)this.points[endIndex][0] * (long)endSlope >> 16);
                    int endY = (int)((long)this.shadowEndX * (long)endSlope >> 16) + endOffset;
                    if(startIndex == endIndex) {
                        // Adding 65536 moves the shadow by 1.0 in stored y, which is 8 after the
                        // << 3 >> 16 conversion.
                        canvas.drawLine(this.shadowStartX << 3 >> 16, startY + 65536 << 3 >> 16, this.shadowEndX << 3 >> 16, endY + 65536 << 3 >> 16);
                        return;
                    }

                    // Across several segments the shadow follows the ground: a partial first
                    // segment, whole middle segments, then a partial last one.
                    canvas.drawLine(this.shadowStartX << 3 >> 16, startY + 65536 << 3 >> 16, this.points[startIndex + 1][0] << 3 >> 16, this.points[startIndex + 1][1] + 65536 << 3 >> 16);

                    for(int segment = startIndex + 1; segment < endIndex; ++segment) {
                        canvas.drawLine(this.points[segment][0] << 3 >> 16, this.points[segment][1] + 65536 << 3 >> 16, this.points[segment + 1][0] << 3 >> 16, this.points[segment + 1][1] + 65536 << 3 >> 16);
                    }

                    canvas.drawLine(this.points[endIndex][0] << 3 >> 16, this.points[endIndex][1] + 65536 << 3 >> 16, this.shadowEndX << 3 >> 16, endY + 65536 << 3 >> 16);
                }
            }
        }

    }

    private void addPoint(int blockX, int y) {
        // Stores value / 8 in 16.16, that is value * 8192; value << 16 is exact only for inputs
        // from -32768 to 32767.
        int fixedY = y << 16 >> 3;
        int fixedX = blockX << 16 >> 3;
        if(this.points == null || this.points.length <= this.pointCount) {
            // Grows to max(100, length + 30), so an initial 100-row array becomes 130, then 160.
            int capacity = 100;
            if(this.points != null) {
                capacity = 100 >= this.points.length + 30?100:this.points.length + 30;
            }

            int[][] grown = new int[capacity][2];
            if(this.points != null) {
                System.arraycopy(this.points, 0, grown, 0, this.points.length);
            }

            this.points = grown;
        }

        // Points whose x does not exceed the previous x are dropped; the draw scans and the shadow
        // slope divisions depend on this ascending order.
        if(this.pointCount == 0 || this.points[this.pointCount - 1][0] < fixedX) {
            this.points[this.pointCount][0] = fixedX;
            this.points[this.pointCount][1] = fixedY;
            ++this.pointCount;
        }

    }

    public final synchronized void load(DataInputStream stream) {
        try {
            // resetState clears pointCount but keeps the points array for addPoint to reuse.
            this.resetState();
            // The first byte is always consumed; only when it equals 50 are the next 20 bytes
            // skipped as well.
            if(stream.readByte() == 50) {
                stream.readFully(new byte[20]);
            }

            // startPoint and finishPoint are reset to 0 and are not read from the stream here.
            this.startPoint = this.finishPoint = 0;
            this.widthUnits = stream.readInt();
            this.heightUnits = stream.readInt();
            this.scale = stream.readInt();
            // One int is read and discarded.
            stream.readInt();
            // readShort is signed; a count of 1 or less loads only the first point.
            int count = stream.readShort();
            int x = stream.readInt();
            int y = stream.readInt();
            this.addPoint(x, y);
            int i = 1;

            while(true) {
                if(i >= count) {
                    return;
                }

                int dx;
                int dy;
                // A -1 marker starts an absolute point instead of a byte delta
                if((dx = stream.readByte()) == -1) {
                    // Zeroing x and y makes the following additions store the two ints as an
                    // absolute point; since -1 is reserved, an x step of -1 needs this absolute
                    // form.
                    x = 0;
                    y = 0;
                    dx = stream.readInt();
                    dy = stream.readInt();
                } else {
                    // Otherwise dx and dy are signed byte steps from the previous point, from -128
                    // to 127.
                    dy = stream.readByte();
                }

                x += dx;
                y += dy;
                this.addPoint(x, y);
                ++i;
            }
        } catch (Exception e) {
            // Read errors are printed and swallowed; points added before the failure remain, and
            // pointCount counts them.
            e.printStackTrace();
        }
    }
}
