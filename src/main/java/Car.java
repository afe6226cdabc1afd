/*
 * Moves one car sprite through a roundabout as a small state machine and picks its sprite frame
 * and transform. The constructor fixes the base point and the entry and exit arms. Each update
 * call advances the state, sets an offset from the base point, and places the car on a circle of
 * radius scale around that offset, using a sine table indexed by phase. pathIndex steps as phase
 * crosses thresholds and picks both the animation frame and the transform. render only positions
 * and paints what the last update computed, so update must run first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Car extends Sprite {

    /**
     * Shared by all cars: 120 values scaled by 1000, filled once in the static block below;
     * entries 0 and 60 keep the array default of zero.
     */
    private static int[] sineTable = new int[120];

		static {
        // x reads the entry 30 places ahead of the one y reads, a quarter of the table, so the (x,
        // y) pair traces a circle; one full phase turn of 6282 spans all 120 entries, 3 degrees
        // each.
        sineTable[1] = 52;
        sineTable[2] = 104;
        sineTable[3] = 156;
        sineTable[4] = 207;
        sineTable[5] = 258;
        sineTable[6] = 309;
        sineTable[7] = 358;
        sineTable[8] = 406;
        sineTable[9] = 453;
        sineTable[10] = 499;
        sineTable[11] = 544;
        sineTable[12] = 587;
        sineTable[13] = 629;
        sineTable[14] = 669;
        sineTable[15] = 707;
        sineTable[16] = 743;
        sineTable[17] = 777;
        sineTable[18] = 809;
        sineTable[19] = 838;
        sineTable[20] = 866;
        sineTable[21] = 891;
        sineTable[22] = 913;
        sineTable[23] = 933;
        sineTable[24] = 951;
        sineTable[25] = 965;
        sineTable[26] = 978;
        sineTable[27] = 987;
        sineTable[28] = 994;
        sineTable[29] = 998;
        sineTable[30] = 1000;
        sineTable[31] = 998;
        sineTable[32] = 994;
        sineTable[33] = 987;
        sineTable[34] = 978;
        sineTable[35] = 965;
        sineTable[36] = 951;
        sineTable[37] = 933;
        sineTable[38] = 913;
        sineTable[39] = 891;
        sineTable[40] = 866;
        sineTable[41] = 838;
        sineTable[42] = 809;
        sineTable[43] = 777;
        sineTable[44] = 743;
        sineTable[45] = 707;
        sineTable[46] = 669;
        sineTable[47] = 629;
        sineTable[48] = 587;
        sineTable[49] = 544;
        sineTable[50] = 499;
        sineTable[51] = 453;
        sineTable[52] = 406;
        sineTable[53] = 358;
        sineTable[54] = 309;
        sineTable[55] = 258;
        sineTable[56] = 207;
        sineTable[57] = 156;
        sineTable[58] = 104;
        sineTable[59] = 52;
        sineTable[61] = -52;
        sineTable[62] = -104;
        sineTable[63] = -156;
        sineTable[64] = -207;
        sineTable[65] = -258;
        sineTable[66] = -309;
        sineTable[67] = -358;
        sineTable[68] = -406;
        sineTable[69] = -453;
        sineTable[70] = -500;
        sineTable[71] = -544;
        sineTable[72] = -587;
        sineTable[73] = -629;
        sineTable[74] = -669;
        sineTable[75] = -707;
        sineTable[76] = -743;
        sineTable[77] = -777;
        sineTable[78] = -809;
        sineTable[79] = -838;
        sineTable[80] = -866;
        sineTable[81] = -891;
        sineTable[82] = -913;
        sineTable[83] = -933;
        sineTable[84] = -951;
        sineTable[85] = -965;
        sineTable[86] = -978;
        sineTable[87] = -987;
        sineTable[88] = -994;
        sineTable[89] = -998;
        sineTable[90] = -1000;
        sineTable[91] = -998;
        sineTable[92] = -994;
        sineTable[93] = -987;
        sineTable[94] = -978;
        sineTable[95] = -965;
        sineTable[96] = -951;
        sineTable[97] = -933;
        sineTable[98] = -913;
        sineTable[99] = -891;
        sineTable[100] = -866;
        sineTable[101] = -838;
        sineTable[102] = -809;
        sineTable[103] = -777;
        sineTable[104] = -743;
        sineTable[105] = -707;
        sineTable[106] = -669;
        sineTable[107] = -629;
        sineTable[108] = -587;
        sineTable[109] = -544;
        sineTable[110] = -500;
        sineTable[111] = -453;
        sineTable[112] = -406;
        sineTable[113] = -358;
        sineTable[114] = -309;
        sineTable[115] = -258;
        sineTable[116] = -207;
        sineTable[117] = -156;
        sineTable[118] = -104;
        sineTable[119] = -52;
    }
  	/**
  	 * Table index derived from phase at the end of update; the final modulo keeps it in 0..119.
  	 */
  	private int angleIndex = 0;
    public int state = 0;       //0 = usual 1 = enter 2 = contain 3 = leave region 4 = go backward 5 = final exit 6 = pseudo update -> backward contain
    public int direction;
    private int exitLane;
    /**
     * Ticks of the straight approach and exit: state 1 counts it down from 16 to 0, and state 5
     * counts it up until it reaches 16.
     */
    public int step = 16;
    private int speed = 3;
    public int tick = 0;
    public int hits = 0;
    public boolean released = false;
    public int screenX;
    public int screenY;
    private int offsetX;
    private int offsetY;
    private int frame = 0;
    /**
     * Set to pathIndex / 3 + 1 and used to choose the sprite transform.
     */
    private int orientation = 1;
    /**
     * Position along a 0..24 path that drives frame and transform; it wraps at both ends.
     */
    private int pathIndex = 6;
    private int startX = 1;
    private int startY = 6;
    /**
     * Circle radius in pixels: 37 on the outer arms, 28 while circling backward around the center.
     */
    private int scale = 28;
    /**
     * Angle scaled so that 3141 is half a turn and 6282 a full turn.
     */
    private int phase = 6282;
    /**
     * Phase change per update; at 6282 per turn a full circle takes about 97 updates.
     */
    private int phaseStep = 65;

    /**
     * x, y is the base point that all offsets are added to. entryLane picks the entry arm (0-3),
     * exitLane the exit arm and carType the image. Signs are dropped with Math.abs.
     */
    public Car(int x, int y, int entryLane, int exitLane, int carType) {
        // Frames are 16 by 16 pixels cut from the image chosen by car type.
        super(RoundaboutCanvas.CAR_IMAGES[Math.abs(carType)], 16, 16);
        startX = x;
        startY = y;
        direction = Math.abs(entryLane);
        pathIndex = direction * 6;              //= direction is correct in spite of an extra increase due to 0
        // Worked: direction 0 gives 1570, 1 gives 3141, 2 gives 4711 and 3 gives 6282.
        phase = 3141 * (direction + 1) / 2;    //=pi*(1 + direction) / 2 = angle at which car should be tangent to the circle
        this.exitLane = Math.abs(exitLane);
    }

	/**
		Update the game mechanics
	*/
    public final void update() {
        // Usual flow: 0 waits, 2 circles at the entry corner, 4 circles backward around the
        // center, 3 circles at the exit corner, 5 drives out, and 7 stops; 1 drives in and returns
        // to 0, and 6 only steps the path back. States 0 and 7 return early and skip the position
        // and frame code after the switch.
        switch (state) {
            case 0:
                scale = 37;
                // Once released, the recursive call runs state 2 in the same tick, so the car
                // moves at once instead of one frame later.
                if (released) {
                    state = 2;
                    update();
                    return;
                }
                // tick grows only while the car waits unreleased; render uses it for blinking.
                tick++;
                return;
            case 1:
                scale = 37;
                switch (direction) {
                    case 0:
                        // Worked: with speed 3 and step 16, direction 0 starts 93 px right of the
                        // base point (45 + 48) and closes in by 3 px per tick.
                        offsetX = 45 + speed * step;
                        offsetY = -45;
                        break;
                    case 1:
                        offsetY = 45 + speed * step;
                        offsetX = 45;
                        break;
                    case 2:
                        offsetX = -45 + -speed * step;
                        offsetY = 45;
                        break;
                    case 3:
                        offsetY = -45 + -speed * step;
                        offsetX = -45;
                        break;
                    default:
						break;
                }
                // When step reaches 0 the car goes back to waiting in state 0.
                step--;
                if (step <= 0) {
                    state = 0;
                }
                break;
            case 2:
                phase += phaseStep;
                scale = 37;
                // Corner per entry arm: 0 is (45, -45), 1 is (45, 45), 2 is (-45, 45), 3 is (-45,
                // -45).
                if (direction == 0 || direction == 3) {
                    offsetY = -45;
                } else {
                    offsetY = 45;
                }
                if (direction < 2) {
                    offsetX = 45;
                } else {
                    offsetX = -45;
                }
                // (int)(260 * 0.75f) is 195, so pathIndex steps only on ticks where phase % 260 is
                // above 195.
                if (phase % 260 > (int) (260 * 0.75f)) {       //0.75f perform the right cycle
                    pathIndex++;
                    if (pathIndex > 24) {
                        pathIndex = 0;
                    }
                }
                // Worked: direction 1 starts at pathIndex 6 and turns toward the center once
                // pathIndex reaches 9.
                if (pathIndex > direction * 6 + 2) {     //when this condition comes true the position of the car is centered over the roundabout
                    state = 4;
                    pathIndex++;                        //initial position of backward section along the path
                    phase = 3141 + phase + 2 * phaseStep;  //increased PI + extra argument(angle)
                    offsetX = 0;                        //center
                    offsetY = 0;
                    scale = 28;
                }
                break;
            case 3:
                phase += phaseStep;
                scale = 37;
                // Corner per exit arm: 0 is (45, 45), 1 is (-45, 45), 2 is (-45, -45), 3 is (45,
                // -45).
                if (exitLane == 1 || exitLane == 0) {
                    offsetY = 45;
                } else {
                    offsetY = -45;
                }
                if (exitLane == 0 || exitLane == 3) {
                    offsetX = 45;
                } else {
                    offsetX = -45;
                }
                // (int)(260 * 0.77f) is 200.
                if (phase % 260 > (int) (260 * 0.77f)) {     //quick but 3. appears some times now more nicer
                    pathIndex++;
                    if (pathIndex > 24) {
                        pathIndex = 0;
                    }
                }
                // The car leaves the circle when pathIndex lands on 0, 6, 12, 18 or 24.
                if (pathIndex % 6 == 0) {
                    state = 5;
                }
                break;
            case 4:                         //go backward
                scale = 28;
                // Phase falls here and can go negative; the check after the switch then resets it
                // to 6282.
                phase -= phaseStep;
                offsetX = 0;
                offsetY = 0;
                // (int)(260 * 0.31f) is 80, so the path steps back only on ticks where phase % 260
                // is below 80.
                if (phase % 260 < (int) (260 * 0.31f)) {
                    pathIndex--;
                    // Wraps from 0 to 24, so pathIndex 0 is never kept in this state.
                    if (pathIndex <= 0) {
                        pathIndex = 24;
                    }
                }
                // Target per exit: exit 0 is 9, 1 is 15, 2 is 21, and 3 is 3 (27 % 24). The
                // recursive call runs state 3 in the same tick, after the half-turn phase shift.
                if (pathIndex == ((exitLane + 1) * 6 + 3) % 24) {
                    state = 3;
                    phase += 3141;
                    update();
                    return;
                }
                break;
            case 5:
                scale = 37;
                switch (exitLane) {
                    case 0:
                        // Mirror of state 1: the offset grows by speed px per tick while step
                        // rises.
                        offsetX = 45 + speed * step;
                        offsetY = 45;
                        break;
                    case 1:
                        offsetY = 45 + speed * step;
                        offsetX = -45;
                        break;
                    case 2:
                        offsetX = -45 + -speed * step;
                        offsetY = -45;
                        break;
                    case 3:
                        offsetY = -45 + -speed * step;
                        offsetX = 45;
                        break;
                    default:
						break;
                }
                // The check comes before the increment, so the tick that sees step 16 still draws
                // at full distance and only then stops.
                if (step >= 16) {
                    state = 7;  //dead
                }
                step++;
                break;
            case 6: // backward a bit
                // Only pathIndex changes; phase and offsets keep their last values for the shared
                // position code.
                pathIndex--;
                if (pathIndex <= 0) {
                    pathIndex = 24;
                }
                break;
            case 7: // dead
                return;
            default:
                break;
        }
        if (phase < 0) {               //error protection
            phase = 6282;
        }
        // Worked for phase 1570: 1570 * 180 / 3141 is 89, divided by 3 is 29, so y reads
        // sineTable[29] and x reads sineTable[59].
        angleIndex = ((phase % 6282) * 180) / 3141;			//sineTable entries 0-120 have a stepping of 3
        angleIndex = angleIndex / 3;
        angleIndex = angleIndex % 120;
        // With scale 37 that adds 37 * 52 / 1000 = 1 to x and 37 * 998 / 1000 = 36 to y.
        screenX = startX + offsetX - 7 + (scale * sineTable[(angleIndex + 30) % 120]) / 1000;
        screenY = startY + offsetY - 7 + (scale * sineTable[angleIndex]) / 1000;
        frame = pathIndex % 3;
        orientation = pathIndex / 3 + 1;  	//path goes clockwise by default ( ++ or -- or damn +... is driven by parser )
        // pathIndex 24 gives orientation 9, which no case matches, so the transform set earlier
        // stays.
        switch (orientation) {
            case 1:
                setTransform(TRANS_NONE);
                break;
            case 2:
                setTransform(TRANS_MIRROR_ROT270);
                break;
            case 3:
                setTransform(TRANS_ROT90);
                break;
            case 4:
                setTransform(TRANS_MIRROR);
                break;
            case 5:
                setTransform(TRANS_ROT180);
                break;
            case 6:
                setTransform(TRANS_MIRROR_ROT90);
                break;
            case 7:
                setTransform(TRANS_ROT270);
                break;
            case 8:
                setTransform(TRANS_MIRROR_ROT180);
                break;
			default:
				break;
        }
        // Worked: pathIndex 4 gives frame 1 and orientation 2, so frame becomes 2; even
        // orientations use frames 1 to 3.
        if (orientation % 2 == 0) {                //swap orientation left <--> right on even numbers
            frame = 3 - frame;
        }
        setFrame(frame);
    }

	/**
		Render the visual representation
	*/
    public final void render(Graphics g) {
        // Position comes from the last update; render never moves the car itself.
        setPosition(screenX, screenY);
        // Once tick reaches half of maxWaitTime, a waiting car is hidden on 5 of every 10 ticks.
        if (!(state == 0 && tick >= (RoundaboutCanvas.maxWaitTime >> 1) && tick % 10 <= 4)) {   //blinking indicate exit
            paint(g);
        }
    }
}
