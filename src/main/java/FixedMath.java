/*
 * Provides 16.16 fixed-point arithmetic (integer part in the high 16 bits, fraction in the low 16,
 * so 65536 is 1.0), table-driven sine and cosine, two-component vector helpers over int[2] arrays,
 * and collision tests of segments against axis-aligned boxes. Most helpers write into a
 * caller-supplied dest array instead of allocating. The sine table is loaded once from a classpath
 * resource when the class initialises. The two collision tests share the static scratch vector.
 */
import java.io.InputStream;

public final class FixedMath {

    /**
     * Sine of a quarter turn, sampled at 256 evenly spaced angles from 0 up to just below PI/2, as
     * 16.16 values; sin() folds every angle into this range.
     */
    protected static int[] sinTable;

    static {
        try {
            InputStream in = FixedMath.class.getResourceAsStream("/sin.tbl");
            sinTable = new int[256];

            for (int lut = 0; lut < 256; lut++) {
                // Each entry is two bytes, low byte first; Java evaluates the left read before the
                // shifted one, and this order relies on that.
                sinTable[lut] = in.read() | (in.read() << 8);
            }

            in.close();

        } catch (Exception err) {
            // Any failure, including a missing resource (a null stream), aborts class
            // initialisation, so no method here is usable without the table.
            throw new RuntimeException("/sin.tbl: " + err);
        }
    }
    
    /**
     * Temporary vector for sweepSegment and collideSlab; each call overwrites it, so it carries
     * nothing between calls.
     */
    static int[] scratch = new int[2];

    
    // 16.16 fixed-point math

    public static final int mul(int a, int b) {
        // Widening to long keeps the 32.32 product from overflowing before the shift drops 16
        // fraction bits, and the arithmetic shift rounds toward negative infinity; mul(98304,
        // 98304), that is 1.5 * 1.5, gives 147456 (2.25).
        return (int) (((long) a * b) >> 16);
    }

    public static final int mul3(int a, int b, int c) {
        return mul(mul(a, b), c);
    }

    public static final int mul4(int a, int b, int c, int d) {
        return mul(mul3(a, b, c), d);
    }

    public static final int div(int num, int denom) {
        // The numerator is pre-shifted in long so the quotient keeps 16 fraction bits, and a zero
        // denom throws ArithmeticException; div(65536, 131072) gives 32768 (0.5).
        return (int) (((long) num << 16) / denom);
    }

    public static final int square(int a) {
        return mul(a, a);
    }

    public static final int floor(int a) {
        // Arithmetic shift, so negative values round down: -98304 (-1.5) gives -2.
        return a >> 16;
    }

    public static final int join(int signed, int fixed) {
        // fixed must be a raw fraction in 0..65535 or it spills into the integer bits; join(-1,
        // 32768) is -32768 (-0.5), because the fraction is added on top of the integer part.
        return (signed << 16) | fixed;
    }

    public static final int sqrt(int a) {
        // Zero and negative inputs return 0, which also keeps div below from seeing a zero guess.
        if (a <= 0) {
            return 0;
        }

        // The starting guess is (a + 1.0) / 2, and each Newton step averages guess and a / guess,
        // so sqrt(4.0) goes 2.5, then about 2.05, then on toward 2.0.
        int guess = (a + 65536) >> 1;

        // 8 iterations
        for (int i = 0; i < 8; i++) {
            guess = ((guess + div(a, guess)) >> 1);
        }

        return guess;
    }

    public static final int sin(int angle) {
        int negate;

        // Adjust angle to range

        while (angle >= 411775) // two PI
        {
            angle -= 411775;
        }

        // After both loops angle lies in [0, 2PI); each pass removes only one turn, so large
        // magnitudes take many passes.
        while (angle < 0) {
            angle += 411775;
        }

        negate = 1;

        // Negate?

        if (angle >= 205887) // PI
        {
            negate = -1;
            // sin(a + PI) = -sin(a), so the second half-turn reuses the first with the sign
            // flipped.
            angle -= 205887;
        }

        // Flip?

        if (angle >= 102944) // PI/2
        {
            // sin(PI - a) = sin(a) mirrors the second quarter onto the first; exactly PI/2 maps to
            // 102943, which is still inside the table.
            angle = 205887 - angle;
        }

        // Convert to index

        angle = mul(div(angle, 102944), join(256, 0)) >> 16;

        if (negate > 0) {
            return sinTable[angle];
        }

        return -sinTable[angle];
    }

    public static final int cos(int angle) {
        // cos(a) = sin(a + PI/2), and sin() normalises the shifted angle.
        return sin(angle + 102944);
    }

    public static final int dot(int[] a, int[] b) {
        return mul(a[0], b[0]) + mul(a[1], b[1]);
    }

    public static final int cross(int[] a, int[] b) {
        return mul(a[0], b[1]) - mul(a[1], b[0]);
    }

    public static final void perpendicular(int[] dest, int[] src) {
        // dest must not be src, because dest[0] is written before src[0] is read; the result is
        // (x, y) turned a quarter turn to (-y, x).
        dest[0] = -src[1];
        dest[1] = src[0];
    }

    public static final void set(int[] dest, int x, int y) {
        dest[0] = x;
        dest[1] = y;
    }

    public static final void copy(int[] dest, int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
    }

    public static final int[] clone(int[] src) {
        return new int[]{src[0], src[1]};
    }

    public static final void scale(int[] dest, int[] src, int scale) {
        dest[0] = mul(src[0], scale);
        dest[1] = mul(src[1], scale);
    }

    public static final void add(int[] dest, int[] a, int[] b) {
        dest[0] = a[0] + b[0];
        dest[1] = a[1] + b[1];
    }

    public static final void addTo(int[] dest, int[] src) {
        dest[0] += src[0];
        dest[1] += src[1];
    }

    public static final void subtract(int[] dest, int[] a, int[] b) {
        dest[0] = a[0] - b[0];
        dest[1] = a[1] - b[1];
    }

    public static final void negate(int[] dest, int[] src) {
        dest[0] = -src[0];
        dest[1] = -src[1];
    }

    public static final int lengthSquared(int[] src) {
        return mul(src[0], src[0]) + mul(src[1], src[1]);
    }

    public static final void normalize(int[] dest, int[] src) {
        int length;

        length = lengthSquared(src);
        // A zero vector gives length 0 here, and div then throws ArithmeticException.
        length = sqrt(length);

        dest[0] = div(src[0], length);
        dest[1] = div(src[1], length);
    }

    public static final void transform(int[] dest, int[] src, int[] matrix) {
        // matrix is row-major [m00, m01, m10, m11]; dest must not be src, because dest[0] is
        // stored before src[0] is read again.
        dest[0] = mul(matrix[0], src[0]) + mul(matrix[1], src[1]);
        dest[1] = mul(matrix[2], src[0]) + mul(matrix[3], src[1]);
    }

    public static final void setRotation(int[] output, int angle) {
        int co = cos(angle), si = sin(angle);

        // | cos(a) -sin(a) |
        // | sin(a)  cos(a) |

        output[0] = co;
        output[1] = -si;
        output[2] = si;
        output[3] = co;
    }

    // Ray segment / AA box intersection
    public static final boolean sweepSegment(int[][] box, int[] sweep, int[] normal, int[][] segment) {
        // box[0] is the min corner and box[1] the max; segment[0] is the start and segment[1] a
        // direction, so the ray covers t in 0..1.0. The x faces are tried first, and the y faces
        // only if that fails; on a hit, sweep gets start + t * direction and normal gets the
        // face's outward unit normal.
        int r, s, t, miss,
                direction[], start[];

        // Marks "no valid intersection"
        miss = -65536;

        // Ray start and direction
        direction = segment[1];
        start = segment[0];

        // Intersect with vertical facing edges
        
        r = miss;

        // Moving right can only hit the min-x face and moving left only the max-x face, while zero
        // x movement leaves r at miss; start (0,0), direction (10,0) and min x 5 give t = 0.5 and
        // a hit at (5,0).
        if (direction[0] > 0) {
            t = FixedMath.div(box[0][0] - start[0], direction[0]);

            // A t outside 0..1.0 means the face lies behind the start or beyond the end of the
            // segment.
            if (!(t > 65536 || t < 0)) {
                r = t;
            }
        } else if (direction[0] < 0) {
            t = FixedMath.div(box[1][0] - start[0], direction[0]);

            if (!(t > 65536 || t < 0)) {
                r = t;
            }
        }

        // Valid point ?
        if (r != miss) {
            s = start[1] + FixedMath.mul(r, direction[1]);

            // The bounds are strict, so a ray running exactly along an edge or through a corner
            // does not count here.
            if (s > box[0][1] && s < box[1][1]) {
                FixedMath.scale(scratch, direction, r);
                FixedMath.add(sweep, start, scratch);

                // Normal to hit
                FixedMath.set(normal, direction[0] > 0 ? -65536 : 65536, 0);
                return true;
            }
        }

        // Intersect with horizontal facing edges

        r = miss;

        // The same test on the y faces, with x and y swapped.
        if (direction[1] > 0) {
            t = FixedMath.div(box[0][1] - start[1], direction[1]);

            if (!(t > 65536 || t < 0)) {
                r = t;
            }
        } else if (direction[1] < 0) {
            t = FixedMath.div(box[1][1] - start[1], direction[1]);

            if (!(t > 65536 || t < 0)) {
                r = t;
            }
        }

        // Valid point
        if (r != miss) {
            s = start[0] + FixedMath.mul(r, direction[0]);

            if (s > box[0][0] && s < box[1][0]) {
                FixedMath.scale(scratch, direction, r);
                FixedMath.add(sweep, start, scratch);

                // Normal to hit
                FixedMath.set(normal, 0, direction[1] > 0 ? -65536 : 65536);
                return true;
            }
            return false;
        }
        return false;
    }

    // Axis-aligned segment / AA box intersection

    public static final boolean collideSlab(int[][] box, int[] pos, int[] normal, int[][] segment) {
        // Here segment holds two endpoints, not a start and direction. A segment whose x extent is
        // under tolerance is tested against the box's x faces, and one whose y extent is under
        // tolerance against its y faces; pos gets the face point at the middle of the overlap.
        int overlapStart, overlapEnd, startOffset, endOffset,
                start[];

        start = segment[0];

        negate(scratch, segment[0]);
        // scratch becomes segment[1] - segment[0], the segment's extent on each axis.
        add(scratch, segment[1], scratch);

        // 3276 / 65536 is about 0.05 units.
        int tolerance = join(0, 3276);

        if (Math.abs(scratch[0]) < tolerance) {
            overlapEnd = Math.min(box[1][1], Math.max(segment[0][1], segment[1][1]));
            // This is the overlap of the segment's y span with the box's y span; if there is none,
            // false is returned without trying the horizontal case.
            overlapStart = Math.max(box[0][1], Math.min(segment[0][1], segment[1][1]));

            if (overlapEnd <= overlapStart) {
                return false;
            }

            startOffset = start[0] - box[0][0];

            // A start in the left half of the box counts as a hit on the min-x face; box
            // (0,0)-(4,4) and segment (1,1)-(1,3) give overlap 1..3 and startOffset 1 < 2, so pos
            // is (0,2) with normal (-1,0).
            if (startOffset >= 0 && startOffset < (box[1][0] - box[0][0]) >> 1) {
                normal[0] = -65536;
                normal[1] = 0;
                pos[0] = box[0][0];
                pos[1] = (overlapEnd + overlapStart) >> 1;
                return true;
            }

            endOffset = box[1][0] - start[0];

            // Otherwise a start from the middle up to the max-x edge hits that face.
            if (endOffset >= 0 && startOffset > 0) {
                normal[0] = 65536;
                normal[1] = 0;
                pos[0] = box[1][0];
                pos[1] = (overlapEnd + overlapStart) >> 1;
                return true;
            }
        }

        if (Math.abs(scratch[1]) < tolerance) {
            overlapEnd = Math.min(Math.max(segment[0][0], segment[1][0]), box[1][0]);
            overlapStart = Math.max(Math.min(segment[0][0], segment[1][0]), box[0][0]);

            if (overlapEnd <= overlapStart) {
                return false;
            }

            startOffset = start[1] - box[0][1];

            if (startOffset >= 0 && startOffset < (box[1][1] - box[0][1]) >> 1) {
                normal[0] = 0;
                normal[1] = -65536;
                pos[0] = (overlapEnd + overlapStart) >> 1;
                pos[1] = box[0][1];
                return true;
            }

            endOffset = start[1] - box[1][1];

            // The same split on y: a start in the higher half of the y range hits the max-y face.
            if (endOffset <= 0 && startOffset > 0) {
                normal[0] = 0;
                normal[1] = 65536;
                pos[0] = (overlapEnd + overlapStart) >> 1;
                pos[1] = box[1][1];
                return true;
            }
        }

        return false;
    }

    public static final boolean contains(int[][] area, int[] point) {
        // Bounds are inclusive on every side, unlike the strict tests in sweepSegment.
        if (point[0] >= area[0][0] && point[1] >= area[0][1] && point[0] <= area[1][0] && point[1] <= area[1][1]) {
            return true;
        }
        return false;
    }
}
