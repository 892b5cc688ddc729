/**
 * The bike: two wheels, a frame point and the rider's head, point masses in 16.16 fixed point held
 * together by distance constraints and riding the track's polyline under gravity. One step is 20
 * ms. Lengths are world units (1.0 is 8 pixels), speeds units per second.
 */
public final class Geometry {
    private static final int REAR = 0;
    private static final int FRONT = 1;
    private static final int BODY = 2;
    private static final int HEAD = 3;
    /** Gravity, 20.0 units/s^2, as the speed it adds in one 20 ms step. */
    private static final int GRAVITY_STEP = 26214;
    /** Speed that one lean step adds to each wheel across the frame, 0.25 units/s. */
    private static final int LEAN_STEP = 16384;
    /** Highest turning rate that leaning drives, 4.0 rad/s. */
    private static final int MAX_SPIN = 262144;
    /** Speed a braked wheel loses in one step, 1.0 units/s. */
    private static final int BRAKE_STEP = 65536;
    /** Speed the engine adds to the whole bike in one step, by vehicle; top speeds below. */
    private static final int[] ENGINE_STEP = {14418, 17039, 19661, 22282};
    /**
     * 12.0, 15.0, 18.0 and 22.0 units/s. Indexed by vehicle like ENGINE_STEP, so vehicle must be 0
     * to 3.
     */
    private static final int[] TOP_SPEED = {786432, 983040, 1179648, 1441792};
    /** Rest pose relative to the rear wheel, x forward and y up. */
    private static final int[] POSE_X = {0, 229376, 114688, 147456};
    /**
     * The front wheel is 3.5 units ahead. The frame point is at 1.75 ahead and 1.25 up, the head
     * at 2.25 ahead and 3.0 up.
     */
    private static final int[] POSE_Y = {0, 0, 81920, 196608};
    /** Head positions when leaning forward and back. */
    private static final int[] LEAN_X = {196608, 65536};
    /**
     * Index 0 is forward, at 3.0 ahead and 2.7 up. Index 1 is back, at 1.0 ahead and 2.85 up.
     */
    private static final int[] LEAN_Y = {176947, 186778};
    /**
     * Wheels are 0.875 units (7 px); the frame point and head are 0.5 units (4 px).
     */
    private static final int[] RADIUS = {57344, 57344, 32768, 32768};
    /** Inverse masses: the frame point carries the weight of bike and rider. */
    private static final int[] INV_MASS = {65536, 65536, 32768, 65536};
    /**
     * Link 0 is the wheelbase, 1 and 2 are the suspension, 3 is frame to head, and 4 and 5 are
     * wheels to head.
     */
    private static final int[][] LINKS = {{REAR, FRONT}, {REAR, BODY}, {FRONT, BODY}, {BODY, HEAD}, {REAR, HEAD}, {FRONT, HEAD}};
    /** Stiffness of each link per pass: the frame is rigid, the suspension and rider give. */
    private static final int[] STIFFNESS = {65536, 9830, 9830, 65536, 19661, 19661};

    private final Settings settings;
    private final Track track;
    private int[] x = new int[4];
    private int[] y = new int[4];
    private int[] vx = new int[4];
    private int[] vy = new int[4];
    /**
     * Measured from the pose in resetRace(). step() replaces links 4 and 5 in a copy while
     * leaning.
     */
    private int[] restLength = new int[6];
    /** Ground normal under each part, or 0,0 when it is in the air. */
    private int[] contactX = new int[4];
    /**
     * A unit normal set by collide(). The zero vector means no contact.
     */
    private int[] contactY = new int[4];
    /**
     * Controls the canvas sets: 0 accelerate, 1 brake, 2 lean forward, 3 lean back.
     */
    public boolean[] controls = new boolean[4];
    public boolean reachedFinish = false;
    private boolean crashed;
    private boolean finished;
    private boolean started;
    /**
     * Latched, so step() keeps returning the same finish status after the line.
     */
    private int finishStatus;
    private boolean demo = false;
    private int vehicle = 0;
    /**
     * -1 has every bit set.
     */
    private int skinFlags = -1;
    private boolean viewAngle = true;
    private boolean lookAhead = true;
    /** What update() hands to the canvas, in world pixels. */
    public int[] partX = new int[4];
    public int[] partY = new int[4];
    public int[] partRadius = new int[4];
    public int cameraX;
    public int cameraY;

    public Geometry(Settings settings) {
        this.settings = settings;
        this.track = settings.track;
        for (int i = 0; i < 4; ++i) {
            // 57344 * 8 >> 16 gives 7 pixels for a wheel.
            this.partRadius[i] = RADIUS[i] << 3 >> 16;
        }
    }

    /**
     * Length of a 16.16 vector, in 16.16: the integer square root of the 32.32 sum of squares.
     */
    public static int length(int dx, int dy) {
        // The squares of 16.16 values are 32.32, so their root is 16.16 again. For example, 3.0
        // and 4.0 give 327680, which is 5.0.
        long square = (long)dx * dx + (long)dy * dy;
        long root = 0L;
        // Digit-by-digit root. bit starts at the highest power of four not above the square.
        long bit = 1L << 62;
        while (bit > square) {
            bit >>= 2;
        }
        while (bit != 0L) {
            if (square >= root + bit) {
                square -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int)root;
    }

    private static int mul(int a, int b) {
        // The product is taken in long, so two 16.16 values do not overflow before the shift. For
        // example, 98304 (1.5) times 131072 (2.0) gives 196608 (3.0).
        return (int)((long)a * b >> 16);
    }

    private static int div(int a, int b) {
        // b must be non-zero, as a zero divisor throws ArithmeticException.
        return (int)(((long)a << 16) / b);
    }

    public final void init() {
        this.viewAngle = Settings.perspective;
        // resetRace() reads track points, so the first track loads before it.
        this.settings.load(0, 0);
        this.resetRace();
    }

    /**
     * The bike at rest on the ground with its front wheel one unit before the start line.
     */
    public final void resetRace() {
        int[][] points = this.track.points;
        // The menus open, and ask for the demo, before init() has loaded the first track.
        if (points == null) {
            return;
        }
        // The rear wheel sits 1.0 + 3.5 units behind the start point, so the front wheel is 1.0
        // unit short of it.
        int rearX = points[this.track.startPoint][0] - 65536 - POSE_X[FRONT];
        int rearY = this.groundY(rearX) + RADIUS[REAR];
        int frontY = this.groundY(rearX + POSE_X[FRONT]) + RADIUS[FRONT];
        int dx = POSE_X[FRONT];
        int dy = frontY - rearY;
        // ux and uy are the cosine and sine of the slope between the two wheel heights, and the
        // pose is rotated by them.
        int len = length(dx, dy);
        int ux = div(dx, len);
        int uy = div(dy, len);
        for (int i = 0; i < 4; ++i) {
            this.x[i] = rearX + mul(POSE_X[i], ux) - mul(POSE_Y[i], uy);
            this.y[i] = rearY + mul(POSE_X[i], uy) + mul(POSE_Y[i], ux);
            this.vx[i] = 0;
            this.vy[i] = 0;
            this.contactX[i] = 0;
            this.contactY[i] = 0;
        }
        for (int i = 0; i < 6; ++i) {
            // Measured after the rotation, so each link starts at its rest length.
            this.restLength[i] = this.distance(LINKS[i][0], LINKS[i][1]);
        }
        this.crashed = false;
        this.finished = false;
        this.started = false;
        this.reachedFinish = false;
        this.demo = false;
    }

    /**
     * The demo ride: the bike rides itself from the start.
     */
    public final void reset() {
        this.resetRace();
        this.demo = true;
    }

    /**
     * Ends the demo so the player's race starts from released controls.
     */
    public final void prepare() {
        this.demo = false;
        for (int i = 0; i < 4; ++i) {
            this.controls[i] = false;
        }
    }

    public final boolean isActive() {
        return this.demo;
    }

    public final void setVehicle(int vehicle) {
        this.vehicle = vehicle;
    }

    public final int getSkinFlags() {
        return this.skinFlags;
    }

    public final void setSkinFlags(int flags) {
        this.skinFlags = flags;
    }

    public final void setViewAngle(boolean on) {
        this.viewAngle = on;
    }

    public final void setLookAhead(boolean on) {
        this.lookAhead = on;
    }

    private int distance(int a, int b) {
        return length(this.x[b] - this.x[a], this.y[b] - this.y[a]);
    }

    /**
     * Height of the track at x, or of its nearest end outside it.
     */
    private int groundY(int atX) {
        int[][] points = this.track.points;
        int last = this.track.pointCount - 1;
        if (atX <= points[0][0]) {
            return points[0][1];
        }
        for (int i = 0; i < last; ++i) {
            if (points[i + 1][0] >= atX) {
                // Linear between the two points. The long product keeps 16.16 differences from
                // overflowing. Points must run in rising x.
                return points[i][1] + (int)((long)(points[i + 1][1] - points[i][1]) * (atX - points[i][0]) / (points[i + 1][0] - points[i][0]));
            }
        }
        return points[last][1];
    }

    /**
     * One 20 ms step. Returns 0 riding, 1 finish crossed, 2 finish crossed on the rear wheel
     * alone, 3 crashed, 4 not yet past the start line, 5 out of the world.
     */
    public final int step() {
        boolean accelerate = this.controls[0];
        boolean brake = this.controls[1];
        boolean forward = this.controls[2];
        boolean back = this.controls[3];
        int fx = this.x[FRONT] - this.x[REAR];
        int fy = this.y[FRONT] - this.y[REAR];
        int len = length(fx, fy);
        // The unit normal to the frame, the frame direction turned a quarter anticlockwise.
        int nx = -div(fy, len);
        int ny = div(fx, len);
        // Turning rate of the frame, positive when the nose rises.
        int spin = div(mul(this.vx[FRONT] - this.vx[REAR], nx) + mul(this.vy[FRONT] - this.vy[REAR], ny), len);
        if (this.demo) {
            // Holds the throttle up to a steady 9.0 units/s.
            accelerate = this.vx[REAR] < 589824;
            brake = false;
            // Keeps the frame near the slope under it as it will be a quarter second on: leans
            // against a nose up or a nose down, on the ground only against a large one.
            int tilt = this.tilt(fx, fy, len) - spin / 8;
            boolean grounded = this.touching(REAR) || this.touching(FRONT);
            // tilt is the sine of the angle. On the ground it leans forward below -0.3 and back
            // above 0.5; in the air, at ±0.4.
            forward = tilt < (grounded ? -19661 : -26214);
            back = tilt > (grounded ? 32768 : 26214);
        }
        if (this.crashed || this.finished) {
            // After a crash or the finish no control acts, and the bike only coasts.
            accelerate = brake = forward = back = false;
        }
        if (forward != back) {
            // Turns the frame: the wheels are pushed apart across it, up to a highest turning rate.
            int sign = back ? 1 : -1;
            // back gives sign +1, raising the nose. Pushing stops while the frame already turns
            // 4.0 rad/s that way.
            if (spin * sign < MAX_SPIN) {
                // Equal and opposite pushes on equal masses turn the frame without adding speed to
                // the pair.
                this.vx[FRONT] += sign * mul(LEAN_STEP, nx);
                this.vy[FRONT] += sign * mul(LEAN_STEP, ny);
                this.vx[REAR] -= sign * mul(LEAN_STEP, nx);
                this.vy[REAR] -= sign * mul(LEAN_STEP, ny);
            }
        }
        for (int i = 0; i < 4; ++i) {
            // Gravity acts on every part, on the ground or not. Contact comes from the previous
            // step.
            this.vy[i] -= GRAVITY_STEP;
            if (!this.touching(i)) {
                continue;
            }
            // Along the ground, forward: the normal turned a quarter clockwise.
            int tx = this.contactY[i];
            int ty = -this.contactX[i];
            int along = mul(this.vx[i], tx) + mul(this.vy[i], ty);
            int change = 0;
            if (i >= BODY) {
                // Frame or head on the ground loses a fifth of its speed along it each step.
                change = -along / 5;
            } else if (brake) {
                // Takes up to 1.0 units/s off each wheel and stops at zero, never reversing.
                change = along > BRAKE_STEP ? -BRAKE_STEP : (along < -BRAKE_STEP ? BRAKE_STEP : -along);
            } else if (i == REAR && accelerate && along < TOP_SPEED[this.vehicle]) {
                // The push on the rear wheel moves all five mass units of bike and rider.
                change = Math.min(ENGINE_STEP[this.vehicle] * 5, TOP_SPEED[this.vehicle] - along);
            } else {
                // Rolling drag of 1/256 of the speed a step.
                change = -along >> 8;
            }
            this.vx[i] += mul(change, tx);
            this.vy[i] += mul(change, ty);
        }
        int[] oldX = new int[4];
        int[] oldY = new int[4];
        for (int i = 0; i < 4; ++i) {
            oldX[i] = this.x[i];
            oldY[i] = this.y[i];
            // One 20 ms step is a fiftieth of a second, so 10.0 units/s moves 0.2 units.
            this.x[i] += this.vx[i] / 50;
            this.y[i] += this.vy[i] / 50;
        }
        // Leaning moves the head: the rear and front wheel links to it take the leaning pose.
        int[] rest = new int[6];
        // The copy keeps the stored rest lengths, so the pose returns once the lean keys are let
        // go.
        System.arraycopy(this.restLength, 0, rest, 0, 6);
        if (forward != back) {
            int lean = forward ? 0 : 1;
            rest[4] = length(LEAN_X[lean], LEAN_Y[lean]);
            rest[5] = length(POSE_X[FRONT] - LEAN_X[lean], LEAN_Y[lean]);
        }
        // Four passes of links and then collisions. Contacts are cleared only on the first pass,
        // so a touch in any pass counts.
        for (int pass = 0; pass < 4; ++pass) {
            for (int k = 0; k < 6; ++k) {
                this.satisfy(LINKS[k][0], LINKS[k][1], rest[k], STIFFNESS[k]);
            }
            for (int i = 0; i < 4; ++i) {
                this.collide(i, pass == 0);
            }
        }
        for (int i = 0; i < 4; ++i) {
            // Speed comes from the actual movement, so link and ground corrections turn into
            // velocity.
            this.vx[i] = (this.x[i] - oldX[i]) * 50;
            this.vy[i] = (this.y[i] - oldY[i]) * 50;
        }
        // Links 0 and 3, the rigid ones, are not damped.
        for (int k = 1; k < 6; ++k) {
            if (k != 3) {
                this.damp(LINKS[k][0], LINKS[k][1]);
            }
        }
        // Latched until resetRace().
        if (this.touching(HEAD)) {
            this.crashed = true;
        }
        int[][] points = this.track.points;
        int last = this.track.pointCount - 1;
        for (int i = 0; i < 2; ++i) {
            // Tested before the crash, so out of the world wins. 131072 is 2.0 units below the
            // ground.
            if (this.x[i] < points[0][0] || this.x[i] > points[last][0] || this.y[i] < this.groundY(this.x[i]) - 131072) {
                return 5;
            }
        }
        if (this.crashed) {
            return 3;
        }
        if (!this.finished && this.x[FRONT] >= points[this.track.finishPoint][0]) {
            this.finished = true;
            boolean wheelie = !this.touching(FRONT) && this.touching(REAR);
            this.finishStatus = wheelie ? 2 : 1;
            // A finish on the rear wheel alone returns 2 and leaves reachedFinish false.
            this.reachedFinish = !wheelie;
        }
        if (this.finished) {
            return this.finishStatus;
        }
        if (!this.started && this.x[FRONT] >= points[this.track.startPoint][0]) {
            this.started = true;
        }
        return this.started ? 0 : 4;
    }

    /**
     * How far the frame is turned from the ground under it: positive nose down, negative nose up.
     */
    private int tilt(int fx, int fy, int len) {
        int gx = POSE_X[FRONT];
        int gy = this.groundY(this.x[REAR] + gx) - this.groundY(this.x[REAR]);
        // The cross product over the product of lengths is the sine of the angle between the frame
        // and the ground one wheelbase ahead of the rear wheel.
        return div(mul(fx, gy) - mul(fy, gx), mul(len, length(gx, gy)));
    }

    /**
     * Whether a part touched the ground in the last step.
     */
    private boolean touching(int i) {
        return this.contactX[i] != 0 || this.contactY[i] != 0;
    }

    /**
     * Moves two parts toward their rest distance, each by its share of the inverse masses.
     */
    private void satisfy(int a, int b, int rest, int stiffness) {
        int dx = this.x[b] - this.x[a];
        int dy = this.y[b] - this.y[a];
        int len = length(dx, dy);
        // Coincident points give no direction to push along.
        if (len == 0) {
            return;
        }
        // The correction is split by inverse mass. On the rear-to-frame link the wheel moves 2/3
        // and the frame point 1/3.
        int share = div(mul(div(len - rest, len), stiffness), INV_MASS[a] + INV_MASS[b]);
        int cx = mul(dx, share);
        int cy = mul(dy, share);
        this.x[a] += mul(cx, INV_MASS[a]);
        this.y[a] += mul(cy, INV_MASS[a]);
        this.x[b] -= mul(cx, INV_MASS[b]);
        this.y[b] -= mul(cy, INV_MASS[b]);
    }

    /**
     * The suspension's damper: takes a third of the speed at which two parts near or part.
     */
    private void damp(int a, int b) {
        int dx = this.x[b] - this.x[a];
        int dy = this.y[b] - this.y[a];
        int len = length(dx, dy);
        if (len == 0) {
            return;
        }
        int ux = div(dx, len);
        int uy = div(dy, len);
        int closing = mul(this.vx[b] - this.vx[a], ux) + mul(this.vy[b] - this.vy[a], uy);
        // Positive closing means the parts are moving apart. a gains and b loses, which slows
        // that.
        int share = div(closing / 3, INV_MASS[a] + INV_MASS[b]);
        this.vx[a] += mul(mul(share, ux), INV_MASS[a]);
        this.vy[a] += mul(mul(share, uy), INV_MASS[a]);
        this.vx[b] -= mul(mul(share, ux), INV_MASS[b]);
        this.vy[b] -= mul(mul(share, uy), INV_MASS[b]);
    }

    /**
     * Pushes a part out of the track segments it overlaps and records the ground normal.
     */
    private void collide(int i, boolean first) {
        // Only the first pass clears contacts, so later passes add to them.
        if (first) {
            this.contactX[i] = 0;
            this.contactY[i] = 0;
        }
        int[][] points = this.track.points;
        int r = RADIUS[i];
        for (int s = 0; s < this.track.pointCount - 1; ++s) {
            int ax = points[s][0];
            int ay = points[s][1];
            int dx = points[s + 1][0] - ax;
            int dy = points[s + 1][1] - ay;
            if (points[s + 1][0] < this.x[i] - r) {
                continue;
            }
            // Segments further on start beyond the part's reach, given points run in rising x.
            if (ax > this.x[i] + r) {
                break;
            }
            int len = length(dx, dy);
            int nx = -div(dy, len);
            int ny = div(dx, len);
            // The 32.32 projection lies in [0, square] only when the foot of the perpendicular
            // falls on the segment.
            long dot = (long)(this.x[i] - ax) * dx + (long)(this.y[i] - ay) * dy;
            long square = (long)dx * dx + (long)dy * dy;
            int side = mul(this.x[i] - ax, nx) + mul(this.y[i] - ay, ny);
            if (dot >= 0L && dot <= square) {
                // Over the segment: the signed height above it along its normal.
                if (side < r && side > -(r << 1)) {
                    this.x[i] += mul(r - side, nx);
                    this.y[i] += mul(r - side, ny);
                    this.contactX[i] = nx;
                    this.contactY[i] = ny;
                }
            } else if (side > 0) {
                // Beside the segment: only its end point can touch.
                int px = dot < 0L ? ax : ax + dx;
                int py = dot < 0L ? ay : ay + dy;
                int ex = this.x[i] - px;
                int ey = this.y[i] - py;
                int dist = length(ex, ey);
                // At distance 0 there is no direction, so no push.
                if (dist > 0 && dist < r) {
                    int ox = div(ex, dist);
                    int oy = div(ey, dist);
                    this.x[i] += mul(r - dist, ox);
                    this.y[i] += mul(r - dist, oy);
                    this.contactX[i] = ox;
                    this.contactY[i] = oy;
                }
            }
        }
    }

    /**
     * Once a frame: part positions in pixels, the camera target (leading the bike with look-ahead),
     * the track's drawing window and its shadow inputs.
     */
    public final void update() {
        for (int i = 0; i < 4; ++i) {
            this.partX[i] = this.x[i] << 3 >> 16;
            this.partY[i] = this.y[i] << 3 >> 16;
        }
        // + binds tighter than >>, so this is the mean of the two x values. The same holds for the
        // shifts below.
        int centreX = this.x[REAR] + this.x[FRONT] >> 1;
        int lead = 0;
        if (this.lookAhead) {
            // Half the mean speed, capped at ±10.0 units (80 px). At 12.0 units/s the lead is 6.0
            // units, or 48 px.
            lead = (this.vx[REAR] + this.vx[FRONT] >> 1) / 2;
            lead = Math.max(-655360, Math.min(655360, lead));
        }
        this.cameraX = centreX + lead << 3 >> 16;
        // With the view angle on the camera sits higher, so more of the track's depth shows.
        this.cameraY = (this.y[BODY] << 3 >> 16) + (this.viewAngle ? 24 : 8);
        // The drawing window is 32.0 units (256 px) each side of the camera target.
        this.track.scrollX = centreX + lead - 2097152;
        this.track.viewRight = centreX + lead + 2097152;
        this.track.shadowY = this.y[REAR] + this.y[FRONT] >> 1;
        this.track.setShadowSpan(this.x[REAR] << 1, this.x[FRONT] << 1);
    }
}
