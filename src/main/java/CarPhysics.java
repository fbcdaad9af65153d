/**
 * Car physics and rendering in 16.16 fixed point.
 *
 * The car is a single rigid body with two tire contact points (front/rear)
 * that apply engine and lateral forces at their arm positions, so forces
 * produce torque as well as linear motion.
 *
 * Grip depends on the terrain under each tire, walls are resolved with
 * impulses, and the car leaves dust/skid particles and respawns on the
 * nearest path tile when it leaves the map.
 */
public final class CarPhysics {

    protected BinarySprite carSprite;
    protected Sprite[] dustSprites = new Sprite[4];
    protected Sprite particleSprite;
    protected Sprite skidSprite;
    protected LevelMap track;
    int[] scratchVec = new int[2];    // general-purpose vector temporary
    int screenX, screenY;
    int angleIndex;

    // State (16.16 fixed point)
    int[] forwardVec = new int[2]; // unit vector from angle
    public boolean simplifiedPhysics = false; // true: tires only resist sliding, no engine force
    int[] position = new int[2];
    int height; // height above ground, 0 = on ground
    public int angle;      // heading angle in radians
    int[] size = new int[2]; // car dimensions
    int mass;         // mass
    int invMass;          // 1/mass
    int invInertia;       // 1 / moment of inertia
    int[] momentum = new int[2]; // linear momentum
    int angularMomentum;          // angular momentum
    int verticalMomentum;    // vertical momentum
    int[] forceVec = new int[2];         // accumulated force per frame
    int torque;      // accumulated torque per frame
    public int cooldown; // > 0: respawn cooldown
    public int flags; // bit 0: the race clock runs, bit 1: paused meanwhile
    boolean outOfBounds = false;
	protected int steerAngle;
    // Steering controls
    public int maxSteer = steerLimits[1];
    public int steerStep = steerRates[1];
    protected int surfaceIndex;
    protected int driveMode;
    public int forwardSpeed;
    public int[] tireCurve;
    int tractionLimit;
    int frictionBase;
    int throttle;
    int curveIndex;

    // Tire grip [surfaceIndex][terrain]
    protected int[][] tyreGripTable = {
        {65536, 45875, 45875, 45875},
        {55705, 65536, 55705, 55705},
        {45875, 55705, 65536, 65536},
    };
    public static final int[][] slipTable = {
			{ 65536, 55705, 45875, 45875},
			{ 55705, 55705, 55705, 55705},
			{ 65536, 55705, 45875, 45875}};
    public static final int[] steerLimits = { 1310720, 2621440 };
	public static final int[] steerRates = { 2949120, 4587520 };
	// Tire curve gains per speed band
	public static final int[] tireCurveA = {
			248315,
			134807,
			93126,
			65536,
			47906 };
    public static final int[] tireCurveB = {
			186253, 97976, 65536,
			47906, 47906
	};
    public static final int[] slipLimits = {
			13107,
			65536 };
    public int maxSlip = slipLimits[1];
	public static final int[] boundsScale = { 116326, 301465 };
	public static final int[] penaltyTable = {
			655360,
			1310720,
			1966080 }; // deflection angle in degrees per edge tile kind

    // Wall contacts collected by checkCollision
    ShapeList contacts = new ShapeList();
    int rampAngle = 0; // deflection angle from an edge tile under the car

    // Particles
    int smokeX;	// burst effect position
	int smokeY;
	int burstTimer; // -1 = no burst, 0+ = frame index
	int burstVelX, burstVelY; // burst effect movement per frame

    int[] particleX = new int[50];
	int[] particleY = new int[50];
	int[] particleVelX = new int[50];
	int[] particleVelY = new int[50];
	int[] particleLife = new int[50];
	int[] particleFrame = new int[50];
	boolean[] particleSkid = new boolean[50]; // true = drawn with skidSprite, false = with the current dust sprite
	int particleCount = 0;
	boolean drifting;

    // Dust set tint presets: {fromFill_RGB, toFill_RGB}
    // Dust set 0 is a file; sets 1–3 are per-pixel remaps of dust set 0
    public static final int[][] dustTints = {
        {13414796, 15259583},
        {7034671, 3943189},
        {15645271, 16308380},
        {6512221, 8877675},
    };
    public static final int[] dustTintDefault = { 13294301, 16056319 }; // target colors for skidSprite

    // Temp vectors/matrices
    int[] tmpVecA = new int[2];
    int[] tmpVecB = new int[2];
    int[] tmpVecC = new int[2];
    int[] tmpVecD = new int[2];
    int[] tmpVecE = new int[2];
    int[][] wheelOffsets = new int[2][2];
    int[][] wheelVecs = new int[2][2];

    int[][] wheelDirs = new int[2][2];
    // shared temporaries
    int[] tmpA = new int[2];
    int[] tmpB = new int[2];
    int[] tmpC = new int[2];
    int[] tmpD = new int[2];
    int[] tmpE = new int[2];
    int[] tmpF = new int[2];
    int[] tmpG = new int[2];
    int[] tmpH = new int[2];
    int[] tmpI = new int[4]; // rotation matrix
    // updateParticles / resolveContacts
    int stepCounter = 0;
    int[][] spawnOffsets = new int[2][2];
    int[] tmpJ = new int[2];
    int[] tmpK = new int[4]; // rotation matrix
    int[] tmpL = new int[4]; // rotation matrix
    // drawParticles
    int dustSpriteIndex = 2;

    // checkCollision
    int[][] corners = new int[4][2];
    int[][][] cornerEdges = new int[4][2][2];
    int[][] cornerScreen = new int[4][2];
    int[][] boundsBox = new int[2][2];
    // collideCell
    int[][] tmpBox = new int[2][2];
    int[][] edgeTmp = new int[2][2];
    int[] tmpM = new int[]{0, 0};
    int[] tmpN = new int[]{0, 0};
    int[] tmpO = new int[2];
    int[] tmpP = new int[2];
    int[] tmpQ = new int[2];


    public CarPhysics(LevelMap track) {
        carSprite = new BinarySprite("/car.spr");
        dustSprites[0] = new Sprite("/dust.spr", 7, null, null, false);
        particleSprite = new Sprite("/particles.png", 5);
        for (int i = 1; i < 4; i++)
            dustSprites[i] = new Sprite("/dust.spr", 7, dustTints[0], dustTints[i], false);
        skidSprite = new Sprite("/dust.spr", 7, dustTints[0], dustTintDefault, false);
        particleCount = 0;
        this.track = track;
        // Must precede the inertia computation, which reads mass; size is set before halfW and
        // halfH are taken.
        setMass(1215692);
        FixedMath.copy(size, boundsScale);
        int halfW = size[0] >> 1, halfH = size[1] >> 1;
        // Moment of inertia: (1/3) * m * (halfW² + halfH²)
        int L = FixedMath.square(halfW) + FixedMath.square(halfH);
        // A rectangle about its centre has I = m(w²+h²)/12 = m(halfW²+halfH²)/3; 21845 ≈ 1/3. Here
        // halfW ≈ 0.8875, halfH = 2.3, mass ≈ 18.55.
        int inertia = FixedMath.mul3(FixedMath.join(0, 21845), mass, L);
        setInertia(inertia);
        setFriction(16384);
        tractionLimit = 268697;
        // Runs after track is assigned because reset reads track.currentSet.
        reset();
    }
    /**
     * Reset car to race start state.
     */
    public final void reset() {
        height = 0;
        verticalMomentum = 0;
        burstTimer = -1;
        cooldown = 0;
        tractionLimit = 268697;
        steerAngle = 0;
        surfaceIndex = 0;
        angularMomentum = 0;
        driveMode = 0;
        FixedMath.set(momentum, 0, 0);
        FixedMath.set(forceVec, 0, FixedMath.join(0, 0));
        tireCurve = tireCurveA;
        particleCount = 0;
        // Indexes dustSprites, so currentSet must be 0..3.
        dustSpriteIndex = this.track.currentSet;
    }

    /**
     * Convert a fixed-point world coordinate to pixels.
     * grid * 7.777 ≈ grid * 509724 / 65536.
     */
    public static final int gridToWorld(int grid) {
        // Adding 0x8000 before floor rounds to nearest: 1.0 grid is 7.777 + 0.5, giving 8 px.
        return FixedMath.floor(FixedMath.mul(grid, 509724) + 0x8000); // 7.777 FP + round
    }

    /**
     * Convert pixels to a fixed-point world coordinate.
     */
    public static final int worldToGrid(int world) {
        // world / 7.777, as a multiply by 8426 / 65536
        return FixedMath.mul(FixedMath.join(world, 0), 8426);
    }

    // ── velocity at a point ────────────────────────────────────────────
    /**
     * Velocity at arbitrary direction from center of mass.
     * velocity = linearVelocity + angularVelocity × direction
     */
    public final int[] localVelocity(int[] dir) {
        // The result is the shared tmpVecB; the next call overwrites it, so callers must use it
        // before calling again.
        FixedMath.scale(tmpVecB, momentum, invMass);
        int angularVel = FixedMath.mul(angularMomentum, invInertia);
        FixedMath.perpendicular(tmpVecA, dir);
        FixedMath.scale(scratchVec, tmpVecA, angularVel);
        FixedMath.addTo(tmpVecB, scratchVec);
        return tmpVecB;
    }

    /**
     * Apply impulse at arbitrary position relative to COM.
     * Updates both linear and angular momentum.
     */
    public final void applyImpulse(int[] contactPoint, int[] impulse) {
        FixedMath.addTo(momentum, impulse);
        angularMomentum += FixedMath.cross(contactPoint, impulse) >> 1;
    }

    // ── mutators ───────────────────────────────────────────────────────
    public final void setMass(int m) {
        mass = m;
        invMass = FixedMath.div(0x10000, m);
    }

    public final void setFriction(int fr) {
        // Stores the reciprocal: 16384 (0.25) gives frictionBase 4.0.
        frictionBase = FixedMath.div(0x10000, fr);
    }

    public final void setInertia(int inertia) {
        invInertia = FixedMath.div(0x10000, inertia);
    }

    /**
     * Update screen-space position from physics position.
     */
    public final void updateScreenPos(int[] pos) {
        position[0] = pos[0];
        position[1] = pos[1];
        screenX = gridToWorld(pos[0]) - (carSprite.cols >> 1);
        screenY = gridToWorld(pos[1]) - (carSprite.rows >> 1);
    }

    /**
     * Update angle with normalization and compute animation angle index.
     */
    public final void setAngle(int newAngle) {
        angle = newAngle;

        // keep angle within [0, 2π]
        while (angle > 411775) angle -= 411775;
        while (angle < 0) angle += 411775;

        // shift by half a frame step so each frame is centred on its angle
        int normalizedAngle;
        // 5720 is half of one frame step, 411775/72.
        if ((normalizedAngle = newAngle + 5720) < 0)
            normalizedAngle += 411775;

        // 36 animation frames, frame 0 is half a turn away from angle 0
        angleIndex = (FixedMath.floor(FixedMath.mul(FixedMath.div(normalizedAngle, 411775), FixedMath.join(36, 0))) + 18) % 36;
    }

    /**
     * Apply accumulated forces/torques and integrate via Euler semi-implicit.
     */
    public final void integrate(int dt) {
        // Semi-implicit Euler: momentum is advanced first and the new momentum moves the position.
        FixedMath.scale(scratchVec, forceVec, dt);
        FixedMath.addTo(momentum, scratchVec);
        angularMomentum += FixedMath.mul(torque, dt);

        FixedMath.scale(scratchVec, momentum, invMass);
        FixedMath.scale(scratchVec, scratchVec, dt);
        FixedMath.add(scratchVec, position, scratchVec);
        updateScreenPos(scratchVec);
        int angularVel = FixedMath.mul(angularMomentum, invInertia);
        // forwardSpeed here is the field, which update assigns only after integrate returns, so
        // turning is gated by the previous frame's speed (0 right after respawn).
        if (Math.abs(forwardSpeed) > 0x10000) {
            angle += FixedMath.mul(angularVel, dt);
            setAngle(angle);
        }

        // Cleared so the next frame accumulates from zero.
        torque = 0;
        FixedMath.set(forceVec, 0, 0);
    }

    // ── tire curves ────────────────────────────────────────────────────

    /**
     * Select tire curve segment for the current speed.
     */
    public final void selectCurve(int speed) {
    	int curveLimit = 0;
        // Reversing uses the band for speed 0.
        speed = Math.max(speed, 0);
        curveLimit = FixedMath.mul(tractionLimit,frictionBase);
        int limit = 393216000;
        for (int i = 0; i < tireCurve.length; i++) {
            int value;
            // The first band whose scaled speed stays within 6000.0 (393216000) is chosen.
            if ((value = FixedMath.mul4(speed, tireCurve[i], curveLimit, 625823)) <= limit) {
                curveIndex = i;
                return;
            }
        }
        // No band fits: use the last one; both curve tables have 5 entries.
        curveIndex = 4;
    }

    /**
     * Speed curve gain based on current speed.
     */
    public final int speedCurve(int speed) {
        int speedLimit = 393216000;
        int gain = 458752;
        if (speed < speedLimit) return gain;
        // Above 6000.0 the gain of 7.0 drops to 7.0·0.9 = 6.3 (58982 ≈ 0.9).
        return FixedMath.mul(gain, 58982);
    }

    /**
     * Main physics update: steering, tire forces per terrain, drag,
     * particles, wall contacts, integration and jump height.
     */
    public final void update(int timeFP, int input) {
        // Handle boundaries and out of bounds
        boolean onMarker = track.isMarkerPoint(position);
        // outOfBounds is set by the clamps below and acted on at the start of the next update, so
        // the car spends one frame at the clamped position. In gameState 15 the car is clamped
        // without respawning.
        if (outOfBounds) { respawn(); outOfBounds = false; }
        drifting = false;
        int engineForceSq = 0;
		// The clamps keep the centre at least half the car size from each map edge.
		if (position[0] < size[0] >> 1) {
            position[0] = size[0] >> 1;
            if (RaceCanvas.gameState != 15) outOfBounds = true;
        }
		if (position[1] < size[1] >> 1) {
            position[1] = size[1] >> 1;
            if (RaceCanvas.gameState != 15) outOfBounds = true;
        }
		// Map edge in grid units: mapWidth tiles of 32 px.
		if (position[0] > worldToGrid(track.mapWidth * 32) - (size[0] >> 1)) {
            position[0] = worldToGrid(track.mapWidth * 32) - (size[0] >> 1);
            if (RaceCanvas.gameState != 15) outOfBounds = true;
        }
		if (position[1] > worldToGrid(track.mapHeight * 32) - (size[1] >> 1)) {
            position[1] = worldToGrid(track.mapHeight * 32) - (size[1] >> 1);
            if (RaceCanvas.gameState != 15) outOfBounds = true;
        }

        // Gradual steering with recovery when idle
		if ((input & 2) != 0)
            steerAngle += FixedMath.mul(timeFP << 2, steerStep);
		if ((input & 1) != 0)
            steerAngle -= FixedMath.mul(timeFP << 2, steerStep);
        steerAngle = Math.max(steerAngle, -maxSteer);
        steerAngle = Math.min(steerAngle, maxSteer);
		if ((input & 2 | input & 1) == 0 && steerAngle != 0) {
            // Moves toward zero by at most one step; the min keeps it from crossing zero.
            steerAngle -= Math.min(FixedMath.mul(timeFP << 2, steerStep), Math.abs(steerAngle)) * (steerAngle >= 0 ? 1 : -1);
        }
        FixedMath.setRotation(tmpI, angle);

        // Heading direction (FP 16.16)
        FixedMath.set(tmpVecD, 0, 0x10000);
        FixedMath.transform(forwardVec, tmpVecD, tmpI);

        // Steering and forwardVec still update during the respawn cooldown; forces, particles,
        // contacts and integration are skipped.
        if (cooldown > 0) { cooldown--; return; }

        FixedMath.scale(tmpC, momentum, invMass);
        // Forward speed
        int forwardSpeed = FixedMath.dot(tmpC, forwardVec);
        FixedMath.scale(tmpD, forwardVec, forwardSpeed);

        // Steering direction for tire 0 only (steerAngle is per-car, not per-tire)
        FixedMath.set(wheelOffsets[0], 0, size[1] >> 1);   // front tire offset
        FixedMath.set(wheelOffsets[1], 0, -size[1] >> 1);  // rear tire offset
        // steerAngle is in degrees (maxSteer 20.0 or 40.0); 1144 ≈ π/180 converts it.
        int steerRad = FixedMath.mul(steerAngle, 1144);
        // Tire 0 steered, tire 1 forward
        FixedMath.set(tmpVecE, FixedMath.cos(steerRad + 102944), FixedMath.sin(steerRad + 102944));
        FixedMath.copy(wheelDirs[0], tmpVecE);
        FixedMath.set(wheelDirs[1], 0, 0x10000);         // tire 1: forward

        // Compute engine force/torque contributions from each tire
        int engineLimit = 0;
        if (!simplifiedPhysics && (input & 0x04) == 0) {
            selectCurve(forwardSpeed);
            engineLimit = FixedMath.mul(speedCurve(throttle),
                    FixedMath.mul3(tireCurve[curveIndex], tractionLimit, frictionBase));
        }
        // 642908 is 9.81.
        int totalGrip = FixedMath.mul(mass, 642908); // weight: mass * 9.81

        // While airborne no tire forces apply at all.
        for (int i = 0; i < 2 && height == 0; i++) {
            // Tire direction in world (FP 16.16)
            FixedMath.transform(tmpH, wheelDirs[i], tmpI);

            // Tire position in world (relative to car center)
            FixedMath.transform(wheelVecs[i], wheelOffsets[i], tmpI);
            int[] armVec = wheelVecs[i];  // reuse: now a FP 16.16 vec2

            // Velocity at this tire
            int[] velAtTire = localVelocity(armVec);

            // Tire terrain query at world-space position
            FixedMath.add(tmpF, armVec, position);
            int terrain = track.terrainAt(tmpF);
			int tireGrip = tyreGripTable[surfaceIndex][terrain];
			// Both tables top out at 1.0. terrain must be 0..3, surfaceIndex 0..2, driveMode 0..2.
			int effectiveGrip = FixedMath.mul(slipTable[driveMode][terrain], tireGrip);
			// Halve grip where isBlockedPoint is false
			if (!track.isBlockedPoint(tmpF)) {
				effectiveGrip = FixedMath.mul(effectiveGrip, 32768);
			}

            if (!simplifiedPhysics && (input & 0x04) == 0) {
                // Normal drive: engine force along tire direction
                int engineMag = FixedMath.mul(FixedMath.join(0, 32768), Math.min(engineLimit, FixedMath.mul(totalGrip, effectiveGrip)));
                // Engine force vector: tire direction × magnitude (FP 16.16)
                FixedMath.scale(scratchVec, tmpH, engineMag);
                // Overwritten per tire, so after the loop it holds the rear tire's engine force
                // only.
                engineForceSq = FixedMath.lengthSquared(scratchVec);
                FixedMath.addTo(forceVec, scratchVec);
                // Torque from perpendicular arm × engine force
                torque += FixedMath.cross(armVec, scratchVec);
            } else {
                // No engine force: only resist movement along the tire direction
                int tireDot;
                if ((tireDot = FixedMath.dot(tmpH, tmpC)) != 0) {
                    int[] brakeDir;
                    // brakeDir is tmpH itself, not a copy, so negating it also flips tmpH, and the
                    // lateral step below works with the flipped tire direction.
                    FixedMath.copy(brakeDir = tmpH, tmpH);
                    if (tireDot < 0) FixedMath.negate(brakeDir, brakeDir);
                    int brakeForce = FixedMath.mul4(totalGrip, effectiveGrip, FixedMath.join(0, 32768), maxSlip);
                    int excess;
                    // If the momentum along the tire is smaller than what brakeForce can remove in
                    // one step of timeFP, that component is zeroed directly instead, so the tire
                    // stops the sliding rather than pushing it past zero.
                    if (Math.abs(excess = FixedMath.dot(momentum, tmpH)) > FixedMath.mul(brakeForce, timeFP)) {
                        FixedMath.scale(scratchVec, brakeDir, -brakeForce);
                        FixedMath.addTo(forceVec, scratchVec);
                        torque += FixedMath.cross(armVec, scratchVec);
                    } else {
                        FixedMath.scale(scratchVec, tmpH, excess);
                        FixedMath.negate(scratchVec, scratchVec);
                        FixedMath.addTo(momentum, scratchVec);
                    }
                }
            }

            // Lateral force at this tire (perpendicular to tire direction)
            if (FixedMath.lengthSquared(velAtTire) > FixedMath.join(0, 4)) {
                FixedMath.normalize(tmpG, velAtTire);
                int lateralCos;
                // 65531/65536 ≈ 0.99992: a tire almost aligned with its motion gets no lateral
                // force.
                if ((lateralCos = FixedMath.dot(tmpH, tmpG)) < FixedMath.join(0, 65531)) {
                    FixedMath.perpendicular(tmpVecC, tmpH);
                    // Flip sign so lateral always pushes against motion
                    if (FixedMath.dot(tmpVecC, velAtTire) > 0) {
                        FixedMath.negate(tmpVecC, tmpVecC);
                    }
                    FixedMath.copy(tmpA, tmpVecC);
                    // Amplitude: sideways share of motion × weight × grip
					FixedMath.scale(tmpVecC, tmpVecC, FixedMath.mul3(Math.abs(FixedMath.dot(tmpA, tmpG)), totalGrip, effectiveGrip));
                    FixedMath.scale(tmpE, tmpA, FixedMath.dot(tmpA, velAtTire));
					int lateralSpeedSq;
					// 655360 is 10.0, a sideways speed of about 3.16.
					if ((lateralSpeedSq = FixedMath.lengthSquared(tmpE)) > 655360) {
                        drifting = true;
                    }
                    // Under 1.0 the force is scaled by lateralSpeedSq, so it fades to zero as
                    // sideways speed nears zero.
                    if (lateralSpeedSq < 65536) {
                        FixedMath.scale(tmpVecC, tmpVecC, lateralSpeedSq);
                    }
                    torque += FixedMath.cross(armVec, tmpVecC);
                    FixedMath.addTo(forceVec, tmpVecC);
                }
            }
        }

        // ── drag ───────────────────────────────────────────────────────
        // Quadratic drag plus surface-dependent linear drag
        FixedMath.scale(scratchVec, tmpC, FixedMath.sqrt(FixedMath.lengthSquared(tmpC)));
        FixedMath.scale(scratchVec, scratchVec, 17694);
        FixedMath.copy(tmpB, scratchVec);
        // Linear coefficient ≈ 8.1; surface 2 off a marker ×4, marker ×2, surface 3 a further ×8
        // (×16 together with a marker).
        int dragCoeff = 530820;
        if (track.surfaceAtPoint(position) == 2 && !onMarker)
            dragCoeff <<= 2;
        if (onMarker) dragCoeff <<= 1;
        if(track.surfaceAtPoint(position) == 3) {
        	dragCoeff <<= 3;
        }
        FixedMath.scale(scratchVec, tmpC, dragCoeff);
        FixedMath.addTo(tmpB, scratchVec);
        FixedMath.negate(scratchVec, tmpB);
        FixedMath.addTo(forceVec, scratchVec);
		// Drifting is flagged when that force squared exceeds half the squared drag.
		if (engineForceSq > FixedMath.lengthSquared(tmpB) >> 1) {
            this.drifting = true;
        }
        // updateParticles must run before resolveContacts, which overwrites spawnOffsets;
        // integrate runs after both so contact impulses move the car this frame.
        updateParticles(tmpI);
        resolveContacts(tmpI);
        integrate(timeFP);
		if (height != 0 || verticalMomentum != 0) {
            verticalMomentum -= FixedMath.mul3(642908, mass, timeFP);
            height += FixedMath.mul3(verticalMomentum, invMass, timeFP);
            // Landed: stop at the ground and bounce back with 40% of the momentum
			if (height <= 0 && verticalMomentum < 0) {
                height = 0;
                verticalMomentum = -FixedMath.mul(verticalMomentum, 26214);
            }
        }
        this.forwardSpeed = forwardSpeed;
		if (burstTimer >= 0) {
            burstTimer++;
            smokeX += burstVelX;
            smokeY += burstVelY;
            // The burst lasts 10 updates; then the car respawns unless its centre is on a blocked
            // point and legState is not -1.
            if (burstTimer >= 10) {
                burstTimer = -1;
                if (!track.isBlockedPoint(position) || RaceCanvas.legState == -1) {
                    respawn();
                }
            }
        }
    }

    // ── perimeter particles ────────────────────────────────────────────
    /**
     * Spawn dust behind the car's rear corners and advance live particles.
     */
    public final void updateParticles(int[] rot) {
        stepCounter++;
        // Rear corners, a quarter of the length behind the centre.
        FixedMath.set(spawnOffsets[0], -size[0] >> 1, -size[1] >> 2);
        FixedMath.set(spawnOffsets[1], size[0] >> 1, -size[1] >> 2);

        // Spawn chance
        boolean onMarker = track.isMarkerPoint(position);
		int routeCode = track.routeCodeAtPoint(position);
		if (height == 0
			&& (drifting || onMarker)
			&& ((routeCode != -1 && (RaceCanvas.randomBelow(100) > 50)) || routeCode == -1)) {
			for (int s = 0; s < 2; s++) {

				// Capped at 50 particles and a previous-frame speed of about 0.01 (655/65536).
				if (particleCount >= 50 || Math.abs(forwardSpeed) < FixedMath.join(0, 655)) {
                    continue;
                }

                FixedMath.transform(tmpJ, spawnOffsets[s], rot);
				FixedMath.add(scratchVec, tmpJ, position);
				if (onMarker || track.isClearPoint(scratchVec)) {
					// tmpK is heading+π; tmpL is heading+π/2 for side 0 and heading+3π/2 for side
					// 1; velocities use their second column.
					FixedMath.setRotation(tmpK, angle + 205887);
					FixedMath.setRotation(tmpL, angle + (s == 0 ? 102944 : 308831));
					if (onMarker) {
						if (routeCode != -1) {
							// Route code 1 suppresses side 1, code 2 suppresses side 0.
							if ((routeCode == 1 && s == 1)
								|| (routeCode == 2 && s == 0)) {
                                continue;
                            }
                            particleX[particleCount] = position[0];
                            particleY[particleCount] = position[1];
                            particleVelX[particleCount] = FixedMath.mul(-2048, tmpK[1]);
                            particleVelY[particleCount] = FixedMath.mul(-2048, tmpK[3]);
                            particleVelX[particleCount] += FixedMath.mul(8192, tmpL[1]);
                            particleVelY[particleCount] += FixedMath.mul(8192, tmpL[3]);
                            particleSkid[particleCount] = true;
                        } else {
                            particleX[particleCount] = position[0];
                            particleY[particleCount] = position[1];
                            particleVelX[particleCount] = FixedMath.mul(-8192, tmpK[1]);
							particleVelY[particleCount] = FixedMath.mul(-8192, tmpK[3]);
							particleVelX[particleCount] += FixedMath.mul(8192, tmpL[1]);
							particleVelY[particleCount] += FixedMath.mul(8192, tmpL[3]);
                            particleSkid[particleCount] = true;
                        }
                    } else {
                        particleX[particleCount] = tmpJ[0] + position[0];
                        particleY[particleCount] = tmpJ[1] + position[1];
                        // tmpI is the same matrix update passes in as rot.
                        particleVelX[particleCount] = FixedMath.mul(-8192, tmpI[1]);
						particleVelY[particleCount] = FixedMath.mul(-8192, tmpI[3]);
                        particleSkid[particleCount] = false;
                    }
                    particleLife[particleCount] = 10;
                    particleFrame[particleCount] = 0;
                    particleCount++;
                }
            }
        }

        // Update particles: advance frame and move; dead ones are replaced by the last
        for (int i = 0; i < particleCount; i++) {
			// A dead particle is replaced by the last live one, so order is not kept. Life 10
			// means 10 moves, removal on the 11th update.
			if (--particleLife[i] < 0) {
				particleX[i] = particleX[--particleCount];
				particleY[i] = particleY[particleCount];
				particleVelX[i] = particleVelX[particleCount];
				particleVelY[i] = particleVelY[particleCount];
				particleLife[i] = particleLife[particleCount];
				particleFrame[i] = particleFrame[particleCount];
				particleSkid[i] = particleSkid[particleCount];
            } else {
				// Capped at 7; drawing maps 0..7 to frames 0..6 of the 7-frame dust sprites via
				// ·7/8.
				if (++particleFrame[i] >= 8)
                    particleFrame[i] = 7;
                particleX[i] += particleVelX[i];
                particleY[i] += particleVelY[i];
            }
        }
    }

    /**
     * Draw particles: skid particles with skidSprite, the others with the
     * current dust sprite set.
     */
    public final void drawParticles(Surface g2d) {
        // The current dust set's half size is used for skid particles too; both load the same file
        // with 7 frames.
        int spriteHalfW = dustSprites[dustSpriteIndex].frameWidth >> 1;
        int spriteHalfH = dustSprites[dustSpriteIndex].frameHeight >> 1;
        for (int i = 0; i < particleCount; i++) {
            int px = gridToWorld(particleX[i]), py = gridToWorld(particleY[i]);
            if (particleSkid[i]) {
                skidSprite.drawFrame(g2d, px - track.scrollX - spriteHalfW, py - track.scrollY - spriteHalfH, (particleFrame[i] * 7) / 8);
            } else {
                dustSprites[dustSpriteIndex].drawFrame(g2d, px - track.scrollX - spriteHalfW, py - track.scrollY - spriteHalfH, (particleFrame[i] * 7) / 8);
            }
        }
    }

    /**
     * Collect wall contacts of the car's outline against nearby tiles;
     * an edge tile under the car sets rampAngle.
     */
    public final boolean checkCollision(ShapeList contacts) {
        rampAngle = 0;
        int halfW = size[0] >> 1;
		int halfH = size[1] >> 1;
		FixedMath.set(corners[0], -halfW, -halfH);
		FixedMath.set(corners[1], halfW, -halfH);
		FixedMath.set(corners[2], halfW, halfH);
		FixedMath.set(corners[3], -halfW, halfH);

        FixedMath.setRotation(tmpI, angle);
        for (int i = 0; i < 4; i++) {
            // cornerScreen holds world grid coordinates.
            FixedMath.transform(cornerScreen[i], corners[i], tmpI);
            FixedMath.addTo(cornerScreen[i], position);
        }

        // World bounding box of corners
        int maxX, minX, maxY, minY;
        maxX = minX = cornerScreen[0][0];
        maxY = minY = cornerScreen[0][1];
        for (int i = 1; i < 4; i++) {
            maxX = Math.max(maxX, cornerScreen[i][0]);
            minX = Math.min(minX, cornerScreen[i][0]);
            maxY = Math.max(maxY, cornerScreen[i][1]);
            minY = Math.min(minY, cornerScreen[i][1]);
        }

        // Convert AABB to tile space
        int minTileX = gridToWorld(minX) / 32, minTileY = gridToWorld(minY) / 32, maxTileX = gridToWorld(maxX) / 32, maxTileY = gridToWorld(maxY) / 32;

        // Car outline as four edges
        for (int i = 0; i < 4; i++) {
            FixedMath.copy(cornerEdges[i][0], cornerScreen[i]);
            // Edge i runs from corner i to corner (i+1) mod 4.
            FixedMath.copy(cornerEdges[i][1], cornerScreen[i + 1 > 3 ? 0 : i + 1]);
        }

        for (int ty = minTileY; ty <= maxTileY; ty++) {
            for (int tx = minTileX; tx <= maxTileX; tx++) {
                int tile = track.surfaceAt(tx, ty);
                int edgeKind = track.edgeKindAt(tx, ty);
                // Only surface-1 tiles without an edge kind produce wall contacts; an edge-kind
                // tile only sets rampAngle.
                if (tile != 0 || edgeKind != 0) {
                    if (edgeKind == 0) {
                        if (tile == 1) {
                            collideCell(ty, tx, cornerEdges, position, contacts);
                        }
                    } else {
                        boundsBox[0][0] = worldToGrid(tx * 32);
                        boundsBox[0][1] = worldToGrid(ty * 32);
                        boundsBox[1][0] = worldToGrid(tx * 32 + 32);
                        boundsBox[1][1] = worldToGrid(ty * 32 + 32);
                        if (FixedMath.contains(boundsBox, position)) {
                            // The last edge tile whose box contains the car centre wins;
                            // penaltyTable is indexed by edgeKind-1, so edge kinds run 1..3.
                            rampAngle = penaltyTable[edgeKind - 1];
                        }
                    }
                }
            }
        }

        return (contacts.size() != 0 || rampAngle != 0);
    }

    /** Collide a world-aligned grid cell with 4 oriented wall segments. */
    public final boolean collideCell(int tY, int tX, int[][][] wallEdges, int[] carPos, ShapeList contacts) {
        int[][] wall;
        track.slotCornersAt(tmpBox, tY, tX);
        int contactCount = 0;
		int contactsBefore = contacts.size();
        for (int w = 0; w < 4; w++) {
            // edgeTmp[0] is the car's corner array itself, not a copy; edgeTmp[1] holds the edge
            // vector.
            edgeTmp[0] = wallEdges[w][0];
			FixedMath.subtract(scratchVec, wallEdges[w][1], wallEdges[w][0]);
            FixedMath.copy(edgeTmp[1], scratchVec);
            if (FixedMath.sweepSegment(tmpBox, tmpM, tmpN, edgeTmp)) {
                // Normal and point are cloned because tmpN and tmpM are reused for every test;
                // resolveContacts later rewrites c[1] in place. Entries are [0] normal, [1] world
                // point.
                wall = new int[2][];
                wall[0] = FixedMath.clone(tmpN);
                wall[1] = FixedMath.clone(tmpM);
                contacts.add(wall);
            } else {
                // Slab tests run from both ends of the edge; a hit is kept only if its normal
                // points back toward the car centre.
                if (FixedMath.collideSlab(tmpBox, tmpM, tmpN, edgeTmp)) {
                    FixedMath.subtract(scratchVec, tmpM, carPos);
                    if (FixedMath.dot(tmpN, scratchVec) < 0) {
                        wall = new int[2][];
                        wall[0] = FixedMath.clone(tmpN);
                        wall[1] = FixedMath.clone(tmpM);
                        contacts.add(wall);
                    }
                }
                edgeTmp[0] = wallEdges[w][1];
				FixedMath.subtract(scratchVec, wallEdges[w][0], wallEdges[w][1]);
                FixedMath.copy(edgeTmp[1], scratchVec);
                if (FixedMath.collideSlab(tmpBox, tmpM, tmpN, edgeTmp)) {
                    FixedMath.subtract(scratchVec, tmpM, carPos);
                    if (FixedMath.dot(tmpN, scratchVec) < 0) {
                        wall = new int[2][];
                        wall[0] = FixedMath.clone(tmpN);
                        wall[1] = FixedMath.clone(tmpM);
                        contacts.add(wall);
                    }
                }
            }
        }
        return contacts.size() != contactsBefore;
    }

    /**
     * Search outward in growing squares from the tile under p for the
     * nearest path tile and return its center.
     */
    public final int[] findNearestRoad(int[] p) {
        int[] closest = new int[2];
        int centerX = gridToWorld(p[0]) / 32, centerY = gridToWorld(p[1]) / 32;
        boolean found = false;
        int checkX = centerX - 1;
        int startY = centerY - 1;
        int endX = centerX + 1;
        int endY = centerY + 1;
        if (track.isPathTile(centerX, centerY)) found = true;

        // Each pass checks the top and bottom rows of the ring, then its left and right columns,
        // then grows the ring by one tile on each side. The first hit in scan order wins, which
        // need not be the closest by distance.
        while (!found) {
            for (centerX = checkX; centerX <= endX; centerX++) {
                if (track.isPathTile(centerX, startY)) {
                    centerY = startY;
                    found = true;
                    break;
                }
                if (track.isPathTile(centerX, endY)) {
                    centerY = endY;
                    found = true;
                    break;
                }
            }
            if (found) break;

            for (centerY = startY; centerY <= endY; centerY++) {
                if (track.isPathTile(checkX, centerY)) {
                    centerX = checkX;
                    found = true;
                    break;
                }
                if (track.isPathTile(endX, centerY)) {
                    centerX = endX;
                    found = true;
                    break;
                }
            }
            checkX--;
            startY--;
            endX++;
            endY++;
        }
        // Tile centre: 16 px into the 32 px tile.
        closest[0] = worldToGrid(centerX * 32 + 16);
        closest[1] = worldToGrid(centerY * 32 + 16);

        return closest;
    }

    /**
     * Respawn the car on the nearest path tile, facing the track direction,
     * clearing motion and particles. Retries while the object state is non-zero.
     */
    public final void respawn() {
        burstTimer = -1;
        if (RaceCanvas.legState != 0) {
            // Horizontal middle of the current leg's object, two tiles below its top.
            int legMidX = RaceCanvas.engine.objectLeft[RaceCanvas.currentLeg] + RaceCanvas.engine.objectRight[RaceCanvas.currentLeg] >> 1;
            position[0] = worldToGrid(legMidX * 32);
            position[1] = worldToGrid((RaceCanvas.engine.objectTop[RaceCanvas.currentLeg] + 2) * 32);
        }
        position = findNearestRoad(position);
        setAngle(track.angleAtPoint(position));
        FixedMath.set(momentum, 0, 0);
        angularMomentum = height = verticalMomentum = 0;
        FixedMath.set(forceVec, 0, FixedMath.join(0, 0));
        particleCount = 0;

        // Point 64 px ahead of the car
        FixedMath.scale(scratchVec, forwardVec, worldToGrid(64));
        FixedMath.add(tmpO, position, scratchVec);
        cooldown = 20;
        // Top-left pixel of the 176x208 view centred on that point
        int px = gridToWorld(tmpO[0]) - 88, py = gridToWorld(tmpO[1]) - 104;
        forwardSpeed = 0;
        updateScreenPos(position);
        this.track.setPosition(px / 32, py / 32);
        RaceCanvas.legState = track.objectStateAt(RaceCanvas.currentLeg, screenX + (carSprite.cols >> 1), screenY + (carSprite.rows >> 1));
        if (RaceCanvas.legState == 0) return;
        // Repeats until the object state at the car centre is 0.
        respawn(); // Retry while the object state is non-zero
    }

    /**
     * Resolve contact points with impulse-based collision response.
     * rot: rotation matrix of the car's heading.
     */
    public final void resolveContacts(int[] rot) {
        contacts.clear();
		if (!checkCollision(contacts)) return;

        // Edge tile: launch into the air and slow down
        if (height == 0 && rampAngle != 0) {
            // rampAngle is converted in place from degrees to radians (1144 ≈ π/180 in 16.16; 10°
            // becomes 11440 ≈ 0.1745 rad); checkCollision resets it on the next call.
            rampAngle = FixedMath.mul(rampAngle, 1144);
            // forwardSpeed is the previous frame's field. Launch momentum is mass·2·speed·sin, and
            // planar momentum keeps the cos share.
            verticalMomentum = FixedMath.mul3(mass, forwardSpeed << 1, FixedMath.sin(rampAngle));
            FixedMath.scale(momentum, momentum, FixedMath.cos(rampAngle));
            angularMomentum >>= 1;
        }

        FixedMath.setRotation(tmpI, angle);
        FixedMath.set(tmpP, tmpI[1], tmpI[3]);
        for (short i = 0; i < contacts.size(); i++) {
            int[][] c = contacts.get(i);
            FixedMath.subtract(scratchVec, c[1], position);
            FixedMath.copy(c[1], scratchVec);
            // Velocity at contact
            int[] localV = localVelocity(c[1]);
			int vn;
			// Only contacts whose point moves into the normal (vn < 0) get an impulse; separating
			// ones are left alone.
			if ((vn = FixedMath.dot(localV, c[0])) < 0) {
                // Front contact: start burst effect
                if (FixedMath.dot(tmpP, c[0]) < -32768 && burstTimer == -1) {
                    burstTimer = 0;
                    FixedMath.set(spawnOffsets[0], -size[0] >> 1, size[1] >> 2);
                    FixedMath.set(spawnOffsets[1], size[0] >> 1, size[1] >> 2);
                    // The front corner is picked by the parity of the contact index. spawnOffsets
                    // is overwritten here, which is why updateParticles resets it on every call.
                    FixedMath.transform(tmpQ, spawnOffsets[i & 1], rot);
                    smokeX = position[0] + tmpQ[0];
                    smokeY = position[1] + tmpQ[1];
                    burstVelX = FixedMath.mul(forwardSpeed >> 5, tmpI[1]);
                    burstVelY = FixedMath.mul(forwardSpeed >> 5, tmpI[3]);
                }
                // Impulse along the contact normal, at least 8
                // Effective mass: invMass + (r × n)² * invInertia
                int impulse;
				// With 131072 = 2.0 this is -2·vn divided by the effective mass, so the
				// approaching normal velocity is reversed, not just stopped.
				if ((impulse = FixedMath.div(-FixedMath.mul(131072, vn), invMass + FixedMath.mul(FixedMath.square(FixedMath.cross(c[1], c[0])), invInertia))) < 524288) {
                    impulse = 524288;
                }
                FixedMath.scale(scratchVec, c[0], impulse);
                applyImpulse(c[1], scratchVec);
            }
        }
    }

    /** Draw particles, the car's shadow and sprite, and the burst effect;
        blinks during the respawn cooldown. */
    public final void draw(Surface g2d) {
        // Drawn only when bit 1 of cooldown is set: two frames shown, two hidden.
        if (cooldown > 0 && (cooldown >> 1 & 1) == 0) return;
        g2d.getGraphics().setClip(0, 0, 176, 208);

        // Shadow offset grows with height
        int elevation, direction;
		// Elevation 60° (3932160), so shadowScale = cot 60° ≈ 0.577; direction 45°.
		int shadowScale = FixedMath.div(FixedMath.cos(elevation = FixedMath.mul(3932160, 1144)), FixedMath.sin(elevation));
		int shadowCos = FixedMath.cos(direction = FixedMath.mul(2949120, 1144));
		int shadowSin = FixedMath.sin(direction);
        // On the ground: 0.5·0.577·0.707 ≈ 0.204 grid, rounding to 2 px on each axis.
        int dX = FixedMath.mul(FixedMath.mul(32768 + height, shadowScale), shadowCos);
        int dY = FixedMath.mul(FixedMath.mul(32768 + height, shadowScale), shadowSin);
        int sX = gridToWorld(dX);
        int sY = gridToWorld(dY);
        drawParticles(g2d);

        int frame = angleIndex;
        int flip = 0;
        // Each wrap past frameCount adds a -90° flip, brought back into 0..359; a 9-frame sprite
        // at index 20 draws frame 2 with flip 180.
        while (frame >= carSprite.frameCount) { frame -= carSprite.frameCount; flip -= 90; }
        if (flip < 0) flip += 360;

        // The shadow (last argument true) is drawn first so the car covers it.
        carSprite.draw(g2d, screenX - track.scrollX - sX, screenY - track.scrollY + sY, frame, flip, true);
        carSprite.draw(g2d, screenX - track.scrollX, screenY - track.scrollY, frame, flip, false);

        // Burst effect
		if (burstTimer >= 0) {
            // burstTimer runs 0..9, giving frames 0 up to 0.9·(frameCount-1).
            particleSprite.drawFrame(g2d, gridToWorld(smokeX) - track.scrollX - (particleSprite.frameWidth >> 1), gridToWorld(smokeY) - track.scrollY - (particleSprite.frameHeight >> 1), ((particleSprite.frameCount - 1) * burstTimer) / 10);
        }
        g2d.getGraphics().setClip(0, 0, 176, 208);
    }

}
