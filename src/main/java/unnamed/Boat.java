/*
 * Simulates, draws and steers one sailing boat. Each update sums sail, spinnaker and rudder slip
 * forces, adds drag and grip, integrates velocity, position and heading, and rebuilds the hull
 * corners used for contact tests. Boats of kind 1 first pick an AI state and steer by writing
 * helmAngle. The shadow drawing shares static model tables, a projection array and a rasterizer
 * across all boats: setModels must run before ensureBuffer, and dispose releases the shared buffer
 * once every user has gone. Checkpoint progress runs through setNodeIds, selectNode and
 * per-checkpoint Stopwatch objects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * x, y, resultX, resultY and the scratch array buffer are not declared here, so they come from
 * ScreenPoint. Many methods overwrite buffer, and getBowPosition returns it, so a caller must read
 * that result before the next call on the same boat.
 */
public final class Boat extends ScreenPoint {
	// model points as x, y, height triples
	private static final int[] modelVertices =
		{
			0, 0, 128, 320, 0, 128, 0, 80, 128, -320, 80, 128, -320, -80, 128, 0, -80, 128,
			0, 0, 832, 320, 0, 128, 0, 0, 128, 0, 0, 960, 0, 0, 64, 0, 0, 64
		};

	/**
	 * Five triangles given as vertex numbers. Each is multiplied by two to index projected. Vertex
	 * 0 is never used.
	 */
	private static final int[] triangleIndices =
		{
			1, 2, 5, 2, 3, 5, 3, 4, 5,
			6, 7, 8,
			9, 10, 11
		};
	/**
	 * Origin, size and user count of the shadow rasterizer, shared by every boat. ensureBuffer
	 * increments bufferUsers and dispose decrements it.
	 */
	private static int bufferOriginX = 0;
	private static int bufferOriginY = 0;
	private static int bufferWidth = 0;
	private static int bufferHeight = 0;
	private static int bufferUsers = 0;
	private static PolygonRasterizer rasterizer = null;
	static {
		// 36 model values over 3, times 2, gives 24 entries: one x, y pair per vertex. The
		// declaration that follows has no initializer, so this array is kept.
		projected = new int[modelVertices.length * 2 / 3];
	}
	private static int[] projected;
	/**
	 * One triangle's three x, y pairs in rasterizer coordinates.
	 */
	private static int[] drawPoints = new int[6];
	public boolean spunOut;
	public boolean blocked;
	public boolean finished;
	public boolean disqualified;
	public int lap;
	public long seed;
	public int checkpointIndex;
	public Stopwatch[] checkpoints;
	/**
	 * steerX and steerY hold the AI steer vector. computeSteer or followNode writes it, and
	 * steerToward reads it.
	 */
	private int steerX;
	private int steerY;
	public int velX;
	public int velY;
	/**
	 * Sail state. updateSail moves sailAngle by lateralVel and clamps it to minSail..maxSail.
	 * setWindDirection sets the bounds and sideAngle, which is the spinnaker force direction.
	 */
	private int lateralForce;
	private int lateralVel;
	private int sailAngle;
	private int minSail;
	private int maxSail;
	private int sideAngle;
	private Image warningImage;
	private RotatedSprite bodyModel;
	private RotatedSprite[] models;
	/**
	 * A full turn is 5898240 units. update wraps heading into 0..5898240, and cosHeading and
	 * sinHeading are its unit vector scaled to 1024.
	 */
	public int heading;
	public int cosHeading;
	public int sinHeading;
	private int yawRate;
	private int[] dirVec;
	/**
	 * 0 follows the computed target, 1 circles the current node, 2 reacts to the player, 3 heads
	 * for the line between leftNode and rightNode.
	 */
	private int aiState;
	public int helmAngle;
	private Smoother smoother;
	private Route smoke;
	public boolean spinnakerUp;
	private int spinnakerLevel;
	/**
	 * Force components, recomputed on every update that is not spun out and summed into
	 * totalAccelX and totalAccelY.
	 */
	private long accelX;
	private long accelY;
	private long spinnakerX;
	private long spinnakerY;
	private long dragX;
	private long dragY;
	private long gripX;
	private long gripY;
	private long slipX;
	private long slipY;
	private long totalAccelX;
	private long totalAccelY;
	private long relVelX;
	private long relVelY;
	private int yawTorque;
	public Buoy currentNode;
	private Buoy leftNode;
	private Buoy rightNode;
	/**
	 * The four hull corners in world units, in order around the rectangle. updateCorners rebuilds
	 * them after each move.
	 */
	private int[][] corners = new int[4][2];
	private boolean wasColliding;
	private int spinTimer;
	private byte[] nodeIds;
	public Stopwatch currentCheckpoint;
	/**
	 * Two rows of four bytes. pushHistory shifts each row like a queue, and selectNode zeroes both
	 * rows.
	 */
	private byte[][] history = new byte[2][4];
	/**
	 * True once a steer vector exists for the current leg. Clearing it makes steerToPoint call
	 * computeSteer again.
	 */
	private boolean wasOnTrack = false;
	private boolean turnedBefore = false;
	private long targetX;
	private long targetY;
	private boolean hadNode = false;
	/**
	 * screenCorners holds the world quad built by computeWindShadow, as pairs 0-1, 2-3, 4-5 and
	 * 6-7. drawWindShadow projects it into screenBounds.
	 */
	private int[] screenCorners = new int[8];
	private int[] screenBounds = new int[8];
	/**
	 * Two closed triangles over the screenCorners offsets (0, 2, 4) and (4, 6, 0). Each repeats
	 * its first point so the edge loop closes.
	 */
	private static final int[][] gateIndices = { {0, 2, 4, 0}, {4, 6, 0, 4}};
	/**
	 * Multiplies the vector passed to setRelativeVelocity, with 16384 meaning one.
	 */
	public int scale;
	/**
	 * Indexed by difficulty. angleTableA is used when the target lies against dirVec, angleTableB
	 * when it lies along it.
	 */
	private static final int[] angleTableA = {655360, 753664, 851968, 950272};
	private static final int[] angleTableB = {606208, 540672, 475136, 409600};
	private int difficulty;
	/**
	 * The other boat the AI watches. A kind 1 boat needs it set before update.
	 */
	public Boat player;
	private byte kind;

	/**
	 * Only kind 1 gets dirVec, so every AI path that reads dirVec must stay limited to kind 1.
	 * reset runs last because it reads smoother and smoke, and it sets checkpoints to null, so
	 * setNodeIds must follow construction.
	 */
	public Boat(byte type) {
		kind = type;
		if (kind == 1) {
			dirVec = new int[2];
		}
		smoother = new Smoother(4, 1);
		smoke = new Route();
		smoke.setParams(100, 0, 0, 0);
		int[] pos = new int[3];
		int[] vel = new int[3];
		int[] scale = new int[3];
		smoke.setInputs(pos, vel, 4, 0, 3000, scale);
		smoke.configure(491520, 30, 20, 64);
		smoke.update();
		this.reset();
	}

	public final void setFinished() {
		finished = true;
	}

	public final void setDisqualified() {
		disqualified = true;
	}

	public final void drawHull(Graphics g, PointTracker cam) {
		// While spun out, the hull is drawn only when the low byte of seed is above 127. seed is
		// never changed in this class.
		if (!spunOut || (seed & 0xFF) > 127) {
			renderBody(g);
		}
	}

	/**
	 * Fills the shared rasterizer with this boat's projected model and blits the part that falls
	 * inside a 240 by 320 area. Columns i and rows j cut off on the left and top are skipped by
	 * shifting the polygons left and up by the same amounts. For example, resultX 10 with
	 * bufferOriginX 30 gives x = -20, so i = 20, w shrinks by 20 and the blit starts at x 0.
	 */
	public final void drawShadow(Graphics g, PointTracker cam) {
		int x = resultX - bufferOriginX;
		int y = resultY - bufferOriginY;
		int maxX = x + bufferWidth - 1;
		int maxY = y + bufferHeight - 1;
		if (maxX >= 0 && x < 240 && maxY >= 0 && y < 320) {
			int i = 0;
			int j = 0;
			int w = bufferWidth;
			int h = bufferHeight;
			if (x < 0) {
				i = -x;
				w -= i;
				x += i;
			}
			if (y < 0) {
				j = -y;
				h -= j;
				y += j;
			}
			if (maxX >= 240) {
				w -= maxX - 239;
			}
			if (maxY >= 320) {
				h -= maxY - 319;
			}
			FixedMath.rotationVector(sailAngle, 1024, buffer);
			// Entries 33 and 34 are the x and y of the last vertex, rebuilt from sailAngle before
			// each projection. The table is static, so it holds whatever the last boat wrote.
			modelVertices[33] = 416 * buffer[0] >> 10;
			modelVertices[34] = 416 * buffer[1] >> 10;
			// The projection uses this boat's heading. cam.toGrid converts the array in place.
			rotateVertices(modelVertices, projected);
			cam.toGrid(projected, projected);
			// The rasterizer is shared, so it is cleared here and each boat rebuilds it right
			// before its own blit.
			rasterizer.clear();
			for (int t = 0; t < triangleIndices.length; t += 3) {
				for (int v = 0; v < 3; v++) {
					int idx = triangleIndices[t + v] << 1;
					drawPoints[(v << 1) + 0] = bufferOriginX - i + projected[idx + 0];
					// The y value is subtracted, so larger model y values land higher in the
					// buffer.
					drawPoints[(v << 1) + 1] = bufferOriginY - j - projected[idx + 1];
				}
				rasterizer.fillPolygon(drawPoints, 1409286144);
			}
			// The blit always reads from offset 0 with the full bufferWidth as the row stride, so
			// skipped rows and columns never show. The final true makes drawRGB use the alpha
			// channel.
			g.drawRGB(rasterizer.pixels, 0, bufferWidth, x, y, w, h, true);
		}
	}

	/**
	 * Rotates each model x, y by heading using the 1024-scaled cosine and sine, then leans it
	 * along x by 11585/16384 of its height. With cosHeading 1024 and sinHeading 0, vertex (0, 0,
	 * 960) becomes (678, 0), because 960 * 11585 >> 14 = 678.
	 */
	private void rotateVertices(int[] a, int[] b) {
		int bi = 0;
		for (int ai = 0; ai < a.length; ai += 3) {
			int drop = a[ai + 2];
			int x = a[ai] * cosHeading - a[ai + 1] * sinHeading >> 10;
			int y = a[ai] * sinHeading + a[ai + 1] * cosHeading >> 10;
			if (drop != 0) {
				b[bi] = x + (drop * 11585 >> 14);
				b[bi + 1] = y;
			} else {
				b[bi] = x;
				b[bi + 1] = y;
			}
			bi += 2;
		}
	}

	public final void drawTrail(Graphics g, PointTracker cam) {
		// The trail emitter sits 400 units behind the boat's position, against the heading.
		FixedMath.rotationVector(heading, 400, buffer);
		int gaugeX = x - buffer[0];
		int gaugeY = y - buffer[1];
		if (smoke != null) {
			smoke.screenPos[0] = gaugeX;
			smoke.screenPos[1] = gaugeY;
			RaceScreenRenderer.drawRoute(g, smoke, cam, -2035457, -2143272705);
		}
	}

	private void renderBody(Graphics g) {
		// mirror depends on which side of the heading line the relative velocity lies, taken from
		// the sign of their cross product. heading - 1474560 turns the sprite back by a quarter
		// turn, and 16384 is the sprite scale.
		boolean mirror = relVelX * sinHeading - relVelY * cosHeading < 0;
		bodyModel.paint(g, resultX, resultY, heading - 1474560, 16384, mirror);
		if (spinnakerLevel == 0) {
			// models[1] shows only while the spinnaker is fully down.
			models[1].paint(g, resultX, resultY, heading - 1474560, 16384, mirror);
		}
	}

	public final void drawSails(Graphics g) {
		if (!spunOut || (seed & 0xFF) > 127) {
			FixedMath.rotationVector(heading + sailAngle - 1474560, 16384, buffer);
			// The main sail flips once the relative velocity has a component above 1440000 along
			// its rotated direction, measured against a 16384-scaled vector.
			boolean flip = relVelX * buffer[0] + relVelY * buffer[1] > 1440000;
			models[0].paint(g, resultX, resultY, heading + sailAngle + 1474560, 16384, flip);
			if (spinnakerLevel > 0) {
				flip = relVelX * sinHeading - relVelY * cosHeading > 0;
				// The spinnaker sprite never scales below 4096, so it appears at a quarter of the
				// 16384 scale as soon as spinnakerLevel rises above 0.
				int h = spinnakerLevel > 4096 ? spinnakerLevel : 4096;
				models[2].paint(g, resultX, resultY, heading - 1474560, h, flip);
			}
		}
	}

	/**
	 * Stores the scaled input vector minus the boat's own velocity in relVelX and relVelY. For
	 * kind 1 it also stores the input's direction with length 1024 in dirVec. mag is the length
	 * divided by 32, so vx << 5 / mag = 1024 * vx / length. For rv (3000, 4000), mag = 156 and
	 * dirVec = (615, 820). A zero vector makes mag 0 and the long division throws
	 * ArithmeticException.
	 */
	public final void setRelativeVelocity(int[] rv) {
		int vx = rv[0];
		int vy = rv[1];
		int vx2 = vx * scale >> 14;
		int vy2 = vy * scale >> 14;
		relVelX = vx2 - velX;
		relVelY = vy2 - velY;
		if (kind == 1) {
			long mag = FixedMath.integerSqrt((int)(((long)vx * vx + (long)vy * vy) >> 10));
			dirVec[0] = (int)(((long)vx << 5) / mag);
			dirVec[1] = (int)(((long)vy << 5) / mag);
		}
	}

	/**
	 * dt is in milliseconds. The order is fixed: AI helm first, then forces that depend on
	 * helmAngle, then integration. The heading and its vector are refreshed before updateCorners
	 * runs. While spun out, nothing moves and only spinTimer advances; the spin ends once it
	 * passes 1500.
	 */
	public final void update(int dt) {
		if (kind == 1) {
			updateAiState();
			runAiState();
		}
		if (!spunOut) {
			// updateEngine also steps the smoke emitter, so the trail pauses while spun out.
			updateEngine(dt);
			// While the smoother is moving it overrides helmAngle. The shift by 9 undoes the
			// shift that resetPosition applied to the target.
			if (!smoother.isFinished()) {
				smoother.update(dt);
				helmAngle = smoother.getValue()[0] << 9;
			}
			updateSail(dt);
			updateSpinnaker(dt);
			updateSlip();
			totalAccelX = accelX + spinnakerX + slipX;
			totalAccelY = accelY + spinnakerY + slipY;
			// Drag is computed from the summed acceleration and cancels its part across the
			// heading. It must therefore follow the sum of sail, spinnaker and slip forces.
			updateDrag();
			updateGrip();
			totalAccelX += dragX + gripX;
			totalAccelY += dragY + gripY;
			// Acceleration is applied per second: total * dt / 1000.
			velX = (int)((long)velX + ((long)totalAccelX * dt) / 1000);
			velY = (int)((long)velY + ((long)totalAccelY * dt) / 1000);
			long dot = (long)velX * cosHeading + (long)velY * sinHeading;
			// While the spinnaker pulls, a boat that would move backwards along its heading
			// is stopped instead.
			if ((spinnakerX != 0 || spinnakerY != 0) && dot < 0) {
				velX = 0;
				velY = 0;
			}
			applyDamping();
			// The yaw torque is limited to plus or minus 3072 before it feeds yawRate.
			if (yawTorque > 3072) {
				yawTorque = 3072;
			} else if (yawTorque < -3072) {
				yawTorque = -3072;
			}
			// yawRate loses 3 percent on each call whatever dt is, so the decay depends on the
			// call rate.
			yawRate = yawRate * 97 / 100 + (yawTorque * dt / 1000);
			// Position moves by velocity / 16 per second. velX 3200 with dt 1000 gives 6400 >> 5 =
			// 200 units.
			x += ((velX * 2 * dt / 1000) >> 5);
			y += ((velY * 2 * dt / 1000) >> 5);
			long dh = ((long) yawRate * 3600000 * dt) / 62832000;
			heading += (int)(dh << 4);
			if (heading < 0) {
				heading += 5898240;
			} else if (heading >= 5898240) {
				heading -= 5898240;
			}
			FixedMath.rotationVector(heading, 1024, buffer);
			cosHeading = buffer[0];
			sinHeading = buffer[1];
			updateCorners();
		} else {
			spinTimer += dt;
			if (spinTimer > 1500) {
				spunOut = false;
			}
		}
	}

	/**
	 * Grip acts backwards along the heading, whatever the direction of motion, and grows with
	 * speed squared. Speed 3200 gives spdSq 10000 and a force of 498.
	 */
	private void updateGrip() {
		int spdSq = (velX * velX + velY * velY) >> 10;
		int gripForce = (spdSq * 51) >> 10;
		gripX = -gripForce * cosHeading >> 10;
		gripY = -gripForce * sinHeading >> 10;
	}

	/**
	 * Feeds the smoke emitter from the current speed. speedPct = speed² / 16 * 100 / 200000, so
	 * speed 1000 gives 31 and speed 2000 gives 125. The direction points against the heading at
	 * 16384 length, and the particle scale is speed / 20.
	 */
	private void updateEngine(int dt) {
		int spdSq = velX * velX + velY * velY;
		int speedPct = (spdSq >> 4) * 100 / 200000;
		int speed = FixedMath.integerSqrt(spdSq);
		smoke.percent = speedPct;
		smoke.direction[0] = -cosHeading << 4;
		smoke.direction[1] = -sinHeading << 4;
		smoke.scale = speed / 20;
		smoke.update();
		if (smoke.ready) {
			smoke.reset();
		}
		if (smoke != null) {
			smoke.step(dt);
		}
	}

	/**
	 * vx and vy are the relative velocity times its length over 1024, so the force grows with
	 * speed squared. The component across the sail drives the sail angle as a damped spring, with
	 * lateralVel keeping 307/1024 of its value per call. The same component, at a quarter strength
	 * (256/1024), becomes accelX and accelY along the sail normal.
	 */
	private void updateSail(int dt) {
		int speed = FixedMath.integerSqrt((int)(((long)relVelX * relVelX + (long)relVelY * relVelY) >> 10));
		long vx = ((long)relVelX >> 5) * speed;
		long vy = ((long)relVelY >> 5) * speed;
		FixedMath.rotationVector(heading + sailAngle, 1024, buffer);
		int nx = -buffer[1];
		int ny = buffer[0];
		long dot = (vx * nx + vy * ny) >> 10;
		final int angleConstant = 768;
		lateralForce = (int) dot * angleConstant >> 10;
		lateralVel = (lateralVel * 307 >> 10) + (lateralForce * dt / 10);
		// The sail angle changes in the same units as heading, hence the << 4.
		sailAngle += (lateralVel * dt / 1000) << 4;
		// After reset both bounds equal 2949120, so the sail stays pinned there until
		// setWindDirection widens them.
		if (sailAngle > maxSail) {
			sailAngle = maxSail;
		} else if (sailAngle < minSail) {
			sailAngle = minSail;
		}
		final int rollStrength = 256;
		long m = (dot * rollStrength) >> 10;
		accelX = (m * nx) >> 10;
		accelY = (m * ny) >> 10;
	}

	/**
	 * Raises or lowers spinnakerLevel, then pushes the boat along sideAngle by three times
	 * (3072/1024) the speed-squared relative velocity component along that direction.
	 */
	private void updateSpinnaker(int dt) {
		// The spinnaker level moves 6 per ms, so going from 0 to 16384 takes about 2731 ms.
		if (spinnakerUp && spinnakerLevel < 16384) {
			spinnakerLevel += dt * 6;
			if (spinnakerLevel > 16384) {
				spinnakerLevel = 16384;
			}
		} else if (!spinnakerUp && spinnakerLevel > 0) {
			spinnakerLevel -= dt * 6;
			if (spinnakerLevel < 0) {
				spinnakerLevel = 0;
			}
		}
		if (spinnakerLevel > 0) {
			int mag = FixedMath.integerSqrt((int)(((long)relVelX * relVelX + (long)relVelY * relVelY) >> 10));
			long vx = ((long)relVelX >> 5) * mag;
			long vy = ((long)relVelY >> 5) * mag;
			if (mag != 0) {
				FixedMath.rotationVector(sideAngle, 1024, buffer);
				int sx = buffer[0];
				int sy = buffer[1];
				long dot = (vx * sx + vy * sy) >> 10;
				final int spinnakerForce = 3072;
				long m = (dot * spinnakerForce) >> 10;
				spinnakerX = (m * sx) >> 10;
				spinnakerY = (m * sy) >> 10;
				// the side force only acts once the spinnaker is past two thirds up
				if (spinnakerLevel > 10922) {
					// This scales the side force from 0 at 10922 to full at 16384. A spinnakerLevel
					// of 13653 gives an opT of 8192, which is half force.
					long opT = (((spinnakerLevel - 10922) * 16384) / 5462);
					spinnakerX = spinnakerX * opT / 16384;
					spinnakerY = spinnakerY * opT / 16384;
					return;
				}
			}
			// Reached when the relative speed is zero or the level is at most 10922. Either way
			// the spinnaker adds no force.
			spinnakerX = 0;
			spinnakerY = 0;
		} else {
			spinnakerX = 0;
			spinnakerY = 0;
		}
	}

	/**
	 * cross is the summed acceleration along (sinHeading, -cosHeading), and drag is its negative
	 * along the same axis. At heading 0 (cos 1024, sin 0), cross = -totalAccelY, dragX = 0 and
	 * dragY = -totalAccelY.
	 */
	private void updateDrag() {
		long cross = (totalAccelX * sinHeading - totalAccelY * cosHeading) >> 10;
		dragX = (-cross * sinHeading) >> 10;
		dragY = (cross * cosHeading) >> 10;
	}

	/**
	 * damp is 0, so velocity is replaced by its projection on the heading and all sideways speed
	 * is lost on every update. At heading 0, velocity (100, 50) becomes (100, 0).
	 */
	private void applyDamping() {
		int dot = (velX * cosHeading + velY * sinHeading) >> 10;
		int alignX = (dot * cosHeading) >> 10;
		int alignY = (dot * sinHeading) >> 10;
		int damp = 0;
		velX = alignX + (velX - alignX) * damp;
		velY = alignY + (velY - alignY) * damp;
	}

	/**
	 * Models the rudder. Its point (tx, ty) lies 240 units behind the centre plus 48 units along
	 * heading + helmAngle. The point's velocity is the boat velocity, plus yaw rotation about the
	 * centre, plus a constant 2048-scaled forward term. The part of that velocity across the
	 * rudder direction is opposed with gain 51/1024, giving the slip force.
	 */
	private void updateSlip() {
		int sa = heading + helmAngle;
		FixedMath.rotationVector(sa, 1024, buffer);
		int sax = buffer[0];
		int say = buffer[1];
		int tx = -cosHeading * 240 >> 10;
		int ty = -sinHeading * 240 >> 10;
		final int trackBias = 48;
		// If the rudder direction points straight back, tx at heading 0 is -240 - 48 = -288.
		tx += (sax * trackBias) >> 10;
		ty += (say * trackBias) >> 10;
		int rax = -yawRate * ty >> 5;
		int ray = yawRate * tx >> 5;
		final int speedScale = 2048;
		int fx = (cosHeading * speedScale) >> 10;
		int fy = (sinHeading * speedScale) >> 10;
		long vx = velX + rax + fx;
		long vy = velY + ray + fy;
		int perpX = -say;
		int perpY = sax;
		long dot = (vx * perpX + vy * perpY) >> 10;
		final int grip = 51;
		long m = (-dot * grip) >> 10;
		slipX = (m * perpX) >> 10;
		slipY = (m * perpY) >> 10;
		// sax * tx + say * ty equals the cross product of the lever (tx, ty) with the
		// perpendicular (perpX, perpY), so the torque is the lever times the slip force.
		yawTorque = (int) m * (sax * tx + say * ty >> 10) >> 5;
	}

	/**
	 * diff measures how far target is from being opposite the heading: target equal to heading
	 * gives 2949120, and target opposite gives 0. The side of the fold picks sideAngle as the
	 * heading plus or minus an eighth turn (737280). The folded diff is then interpolated across
	 * four bands into the sail limits.
	 */
	public final void setWindDirection(int target) {
		int diff = (target - heading + 2949120) % 5898240;
		if (diff < 0) {
			diff += 5898240;
		}
		final int slideOffset = 737280;
		if (diff > 2949120) {
			sideAngle = heading + slideOffset;
		} else {
			sideAngle = heading - slideOffset;
		}
		if (diff > 2949120) {
			diff = 5898240 - diff;
		}
		int lo;
		int hi;
		int loA;
		int hiA;
		if (diff < 491520) {
			lo = 16384;
			hi = 131072;
			loA = 0;
			hiA = 491520;
		} else if (diff < 1474560) {
			lo = 131072;
			hi = 491520;
			loA = 491520;
			hiA = 1474560;
		} else if (diff < 2211840) {
			lo = 491520;
			hi = 983040;
			loA = 1474560;
			hiA = 2211840;
		} else {
			lo = 983040;
			hi = 1392640;
			loA = 2211840;
			hiA = 2949120;
		}
		// In the form diff - loA << 10, subtraction binds first. For diff 983040 the second band
		// applies: (491520 << 10) / 983040 = 512, and slope = 360448 * 512 >> 10 = 180224. That
		// gives maxSail 3260416 and minSail 2637824.
		int slope = (hi - lo) * ((diff - loA << 10) / (hiA - loA)) >> 10;
		// maxSail is clamped to 2949120..4341760, and minSail mirrors it around 2949120. A diff of
		// 2949120 gives the widest range, 1556480..4341760; a diff of 0 gives the narrowest,
		// 2932736..2965504.
		maxSail = lo + slope + 2949120;
		if (maxSail < 2949120) {
			maxSail = 2949120;
		} else if (maxSail > 4341760) {
			maxSail = 4341760;
		}
		minSail = 2949120 + (2949120 - maxSail);
	}

	public final void toggleSpinnaker() {
		spinnakerUp = !spinnakerUp;
	}

	/**
	 * Advances to the next checkpoint and clears the history rows. After reset, checkpointIndex is
	 * -1, so the first call selects index 0. Past the last index, or for a node id outside fleet,
	 * currentNode stays null. nodeIds and checkpoints must already be set by setNodeIds, or this
	 * throws. The new checkpoint's stopwatch is restarted from zero; the previous one is not
	 * touched here.
	 */
	public final void selectNode(Buoy[] fleet) {
		for (int i = 0; i < history.length; i++) {
			byte[] h = history[i];
			for (int j = 0; j < h.length; j++) {
				h[j] = 0;
			}
		}
		currentNode = null;
		currentCheckpoint = null;
		// A new node needs a new steer vector, or the AI keeps the last leg's course.
		wasOnTrack = false;
		++checkpointIndex;
		if (checkpointIndex >= 0 && checkpointIndex < nodeIds.length) {
			currentCheckpoint = checkpoints[checkpointIndex];
			byte nid = nodeIds[checkpointIndex];
			if (nid >= 0 && nid < fleet.length) {
				currentNode = fleet[nid];
			}
		}
		Stopwatch cp = currentCheckpoint;
		if (cp != null) {
			cp.reset();
			cp.start();
		}
	}

	/**
	 * The value is stored in helmAngle, clamped to 2949120 plus or minus 819200.
	 */
	public final void setHelmAngle(int val) {
		// The AI passes these two limits directly to hold the helm fully over to either side.
		final int lo = 2129920;
		final int hi = 3768320;
		if (val < lo) {
			val = lo;
		} else if (val > hi) {
			val = hi;
		}
		this.helmAngle = val;
	}

	public final void resetPosition() {
		// helmAngle loses its low 9 bits here; 2949120 becomes 5760, which is also the limit set
		// below.
		buffer[0] = helmAngle >> 9;
		smoother.setStart(buffer);
		buffer[0] = 5760;
		smoother.setEnd(buffer);
		// The smoother then moves helmAngle toward the limit over 750 of the dt units passed to
		// update.
		smoother.setDuration(750);
		smoother.reset();
	}

	/**
	 * The newest value goes in at index 3 and the value at index 0 is dropped.
	 */
	public final void pushHistory(int row, byte value) {
		byte[] s = history[row];
		s[0] = s[1];
		s[1] = s[2];
		s[2] = s[3];
		s[3] = value;
	}

	public final byte[] getHistory(int row) {
		return history[row];
	}

	/**
	 * Maps the current node's type to a pass code. Types 0 and 1 give 1 only at the last
	 * checkpoint. For example, with five node ids, checkpointIndex 4 gives 1. Type 6 and unlisted
	 * types give 2. currentNode must not be null.
	 */
	public final int getPassKind() {
		int nodeType = currentNode.type;
		switch (nodeType) {
			case 0:
			case 1:
				if (checkpointIndex == nodeIds.length - 1) {
					return 1;
				}
				return 0;
			case 2:
			case 3:
				return 1;
			case 4:
			case 5:
				return 3;
			case 7:
				return 4;
			case 8:
				return 5;
			default:
				return 2;
		}
	}

	/**
	 * Checkpoints of the same length are kept with their elapsed times. reset sets checkpoints to
	 * null, so the first call after a reset always creates new Stopwatch objects.
	 */
	public final void setNodeIds(byte[] ids) {
		nodeIds = ids;
		if (checkpoints == null || checkpoints.length != nodeIds.length) {
			checkpoints = new Stopwatch[nodeIds.length];
			for (int i = 0; i < nodeIds.length; i++) {
				checkpoints[i] = new Stopwatch(0);
			}
		}
	}

	public final int[] getBowPosition() {
		// A point 400 units ahead along the heading. At heading 0 it is (x + 400, y).
		this.buffer[0] = this.x + ((400 * cosHeading) >> 10);
		this.buffer[1] = this.y + ((400 * sinHeading) >> 10);
		return this.buffer;
	}

	public final void setHeading(int a) {
		// Java's % keeps the sign of its left operand, so a negative argument stays negative and
		// is wrapped only by the next update.
		this.heading = a % 5898240;
		FixedMath.rotationVector(this.heading, 1024, this.buffer);
		this.cosHeading = this.buffer[0];
		this.sinHeading = this.buffer[1];
	}

	public final int getSpeed() {
		return FixedMath.integerSqrt(this.velX * this.velX + this.velY * this.velY);
	}

	/**
	 * Adds the elapsed time of every checkpoint up to and including the current index. With
	 * checkpointIndex -1 the loop does not run and the result is 0.
	 */
	public final int getCheckpointSum() {
		int total = 0;
		for (int i = 0; i <= this.checkpointIndex && i < this.checkpoints.length; i++) {
			total += this.checkpoints[i].elapsed;
		}
		return total;
	}

	public final void setModels(Object[] assets) {
		// The sprite array is copied into a new array, but the sprites themselves are shared.
		// Index 0 is the main sail, 1 shows while the spinnaker is down, and 2 is the spinnaker.
		RotatedSprite[] m = (RotatedSprite[]) assets[0];
		models = new RotatedSprite[m.length];
		for (int i = 0; i < m.length; i++) {
			models[i] = m[i];
		}
		bodyModel = (RotatedSprite)assets[1];
		warningImage = (Image)assets[2];
	}

	public final void ensureBuffer(PointTracker cam) {
		// The shared buffer is sized on the first call only. setModels must come first, since
		// getHullHeight reads bodyModel. projected[18] is the x of vertex (0, 0, 960) after
		// projection.
		if (rasterizer == null) {
			// The projection uses the heading of the first boat that calls this and whatever
			// vertex 11 holds at that moment. Later boats reuse the resulting size.
			rotateVertices(modelVertices, projected);
			cam.toGrid(projected, projected);
			int oX = -(getHullHeight() - 31);
			int oY = -(getHullHeight() - 31);
			int eX = projected[18];
			int eY = getHullHeight() - 31;
			bufferOriginX = -oX;
			bufferOriginY = -oY;
			// The buffer extends getHullHeight() - 31 units on each side of the origin vertically.
			// For a hull height of 95, the origin is 64 and bufferHeight is 64 + 64 + 1 = 129.
			bufferWidth = eX - oX + 1;
			bufferHeight = eY - oY + 1;
			rasterizer = new PolygonRasterizer(bufferWidth, bufferHeight);
		}
		bufferUsers++;
	}

	/**
	 * Releases this boat's sprites. When the last user leaves, the shared rasterizer and its
	 * geometry are dropped, so the next ensureBuffer rebuilds them. A second call on the same boat
	 * throws, because models is already null.
	 */
	public final void dispose() {
		bodyModel.release();
		bodyModel = null;
		for (int i = 0; i < models.length; i++) {
			models[i].release();
			models[i] = null;
		}
		models = null;
		bufferUsers--;
		if (bufferUsers <= 0) {
			rasterizer = null;
			bufferUsers = 0;
			bufferOriginX = 0;
			bufferOriginY = 0;
			bufferWidth = 0;
			bufferHeight = 0;
		}
	}

	/**
	 * Draws the quad from computeWindShadow as ten animated bands, using the screen points from
	 * cam.toScreen. Corner coordinates are shifted into 14-bit fixed point so that each
	 * tenth-of-an-edge step keeps its fraction.
	 */
	public final void drawWindShadow(Graphics g, PointTracker cam, int vpW, int vpH) {
		cam.toScreen(screenCorners, screenBounds);
		int x0 = screenBounds[0];
		int y0 = screenBounds[1];
		int x1 = screenBounds[2];
		int y1 = screenBounds[3];
		int x2 = screenBounds[4];
		int y2 = screenBounds[5];
		int x3 = screenBounds[6];
		int y3 = screenBounds[7];
		// The quad is drawn only when its projected bounds reach into the viewport of size vpW by
		// vpH.
		if ((x2 < x1 ? x2 : x1) >= 0 && (x3 < x0 ? x3 : x0) <= vpW && (y2 < y3 ? y2 : y3) >= 0
				&& (y1 < y0 ? y1 : y0) <= vpH) {
			x0 <<= 14;
			y0 <<= 14;
			x1 <<= 14;
			y1 <<= 14;
			x3 <<= 14;
			y3 <<= 14;
			x2 <<= 14;
			y2 <<= 14;
			// ten bands scrolling from the (x1, y1)-(x0, y0) edge towards the (x2, y2)-(x3, y3) edge
			int stepX1 = (x2 - x1) / 10;
			int stepY1 = (y2 - y1) / 10;
			int stepX0 = (x3 - x0) / 10;
			int stepY0 = (y3 - y0) / 10;
			int endX1 = x2 - (stepX1 >> 1);
			int endY1 = y2 - (stepY1 >> 1);
			int endX0 = x3 - (stepX0 >> 1);
			int endY0 = y3 - (stepY0 >> 1);
			int spread = -104857;
			int spread2 = -157286;
			int spread3 = -155648;
			// The phase repeats every 512 milliseconds. Each band is half a step deep and slides
			// forward by up to one step per cycle.
			int phase = (int)(System.currentTimeMillis() & 511);
			int farX1 = x1 + (stepX1 * phase >> 9);
			int farX0 = x0 + (stepX0 * phase >> 9);
			int nearX0 = farX0 - (stepX0 >> 1);
			int nearX1 = farX1 - (stepX1 >> 1);
			int farY1 = y1 + (stepY1 * phase >> 9);
			int farY0 = y0 + (stepY0 * phase >> 9);
			int nearY0 = farY0 - (stepY0 >> 1);
			int nearY1 = farY1 - (stepY1 >> 1);
			// Colour channels in 14-bit fixed point. At phase 0, band 0 has components 64, 176 and
			// 255, and each later band darkens by the spread values.
			int r = 1048576 + (spread * phase >> 9);
			int g2 = 2883584 + (spread2 * phase >> 9);
			int b = 4177920 + (spread3 * phase >> 9);
			for (int band = 0; band < 10; band++) {
				g.setColor(r >> 14 << 16 | g2 >> 14 << 8 | b >> 14);
				// A band that would start before the first edge or end past the last one is cut
				// back to that edge.
				boolean clipNear = nearY1 < y1;
				boolean clipFar = farY0 > endY0;
				int nearAX = (clipNear ? x1 : nearX1) >> 14;
				int nearAY = (clipNear ? y1 : nearY1) >> 14;
				int nearBX = (clipNear ? x0 : nearX0) >> 14;
				int nearBY = (clipNear ? y0 : nearY0) >> 14;
				int farBX = (clipFar ? endX0 : farX0) >> 14;
				int farBY = (clipFar ? endY0 : farY0) >> 14;
				int farAX = (clipFar ? endX1 : farX1) >> 14;
				int farAY = (clipFar ? endY1 : farY1) >> 14;
				g.fillTriangle(nearAX, nearAY, nearBX, nearBY, farBX, farBY);
				g.fillTriangle(nearAX, nearAY, farBX, farBY, farAX, farAY);
				nearX1 += stepX1;
				nearX0 += stepX0;
				farX0 += stepX0;
				farX1 += stepX1;
				nearY1 += stepY1;
				nearY0 += stepY0;
				farY0 += stepY0;
				farY1 += stepY1;
				r += spread;
				g2 += spread2;
				b += spread3;
			}
		}
	}

	/**
	 * Rotates one x, y pair by the heading and ignores the height.
	 */
	private void transformPoint(int[] src, int srcIdx, int[] dst, int dstIdx) {
		dst[dstIdx] = src[srcIdx] * cosHeading - src[srcIdx + 1] * sinHeading >> 10;
		dst[dstIdx + 1] = src[srcIdx] * sinHeading + src[srcIdx + 1] * cosHeading >> 10;
	}

	/**
	 * Builds the shadow quad in world units. The near edge runs from the sail tip (vertex 11, 208
	 * units along sailAngle) to vertex 7. The far edge is centred 1440 units from the near edge's
	 * midpoint along dir and spans 624 units on each side of it. dir is divided by r, so when r is
	 * dir's length it becomes a 1024-length vector; r of 0 throws. For dir (r, 0), d2x is 0 and
	 * d2y is 1024 * 1248 >> 1 >> 10 = 624.
	 */
	public final void computeWindShadow(int[] dir, int r) {
		int dx = (dir[0] << 10) / r;
		int dy = (dir[1] << 10) / r;
		FixedMath.rotationVector(sailAngle, 208, buffer);
		modelVertices[33] = buffer[0];
		modelVertices[34] = buffer[1];
		FixedMath.clearArray(projected, 0);
		transformPoint(modelVertices, 33, projected, 0);
		transformPoint(modelVertices, 21, projected, 2);
		int cx = projected[2] + projected[0] >> 1;
		int cy = projected[3] + projected[1] >> 1;
		cx += dx * 1440 >> 10;
		cy += dy * 1440 >> 10;
		int l0x = x + projected[0];
		int l0y = y + projected[1];
		int l1x = x + projected[2];
		int l1y = y + projected[3];
		// The near corners are ordered so screenCorners[0] holds the smaller x.
		if (l0x > l1x) {
			int tmp = l0x;
			l0x = l1x;
			l1x = tmp;
			tmp = l0y;
			l0y = l1y;
			l1y = tmp;
		}
		screenCorners[0] = l0x;
		screenCorners[1] = l0y;
		screenCorners[2] = l1x;
		screenCorners[3] = l1y;
		int d2x = -(dy * 1248 >> 1) >> 10;
		int d2y = dx * 1248 >> 1 >> 10;
		screenCorners[4] = x + cx + d2x;
		screenCorners[5] = y + cy + d2y;
		screenCorners[6] = x + cx - d2x;
		screenCorners[7] = y + cy - d2y;
	}

	/**
	 * Returns 16384 for a point outside the quad. Inside, the value grows linearly from 3276 at
	 * the near edge's midpoint to 16384 at radius r, where r is the distance from that midpoint to
	 * corner 4. A point halfway out returns 3276 + 13108 / 2 = 9830.
	 */
	public final int shadowFactor(int px, int py) {
		int cx = screenCorners[0] + screenCorners[2] >> 1;
		int cy = screenCorners[1] + screenCorners[3] >> 1;
		int r = FixedMath.integerSqrt((screenCorners[4] - cx) * (screenCorners[4] - cx) + (screenCorners[5] - cy) * (screenCorners[5] - cy));
		int outside = 0;
		for (int si = 0; si < gateIndices.length; si++) {
			int[] s = gateIndices[si];
			for (int i = 1; i < s.length; i++) {
				int i0 = s[i - 1];
				int i1 = s[i];
				int dx = screenCorners[i1] - screenCorners[i0];
				int dy = screenCorners[i1 + 1] - screenCorners[i0 + 1];
				int rx = px - screenCorners[i0];
				int ry = py - screenCorners[i0 + 1];
				int cross = ry * dx - rx * dy;
				// A triangle is rejected as soon as any edge has the point on its positive side.
				// The point is inside when at least one triangle is not rejected.
				if (cross > 0) {
					outside++;
					break;
				}
			}
		}
		if (outside < gateIndices.length) {
			int dx = px - cx;
			int dy = py - cy;
			int dist = FixedMath.integerSqrt(dx * dx + dy * dy);
			// When r is 0 this test never passes, so the division below is never reached with r 0.
			if (dist < r) {
				int lo = 3276;
				int hi = 16384;
				return lo + (hi - lo) * dist / r;
			}
		}
		return 16384;
	}

	/**
	 * bodyModel exists only after setModels.
	 */
	public final int getHullHeight() {
		return this.bodyModel.getHeight();
	}

	private boolean isAheadOf(int[] dir) {
		int dot = this.cosHeading * dir[0] + this.sinHeading * dir[1];
		return dot > 0;
	}

	/**
	 * Decides from the headings of both boats relative to dir and from the side of dir's line the
	 * rival is on. If both face along dir, the result is true unless the rival is on the left. If
	 * only this boat does, it is true. If only the rival does, it is false. If neither does, the
	 * result is whether the rival is on the left.
	 */
	private boolean isRivalAhead(Boat r, int[] dir) {
		int perpX = -dir[1];
		int perpY = dir[0];
		int dx = r.x - this.x;
		int dy = r.y - this.y;
		boolean selfAhead = this.isAheadOf(dir);
		boolean rivalAhead = r.isAheadOf(dir);
		boolean leftOf = dx * perpX + dy * perpY < 0;
		boolean ahead = false;
		if (selfAhead && rivalAhead) {
			ahead = !leftOf;
		} else if (selfAhead && !rivalAhead) {
			ahead = true;
		} else if (!selfAhead && rivalAhead) {
			ahead = false;
		} else if (!selfAhead && !rivalAhead) {
			ahead = leftOf;
		}
		return ahead;
	}

	/**
	 * touching is sampled before any change and saved at the end, so a spin-out starts only on the
	 * first update of a contact. It needs this boat not to be spun out, the rival within 1200, and
	 * isRivalAhead to be false. While spun out, a blocking rival restarts spinTimer and so
	 * prolongs the spin. A spun-out rival leaves blocked as it was.
	 */
	public final void updateRival(Boat r, int[] dir) {
		boolean touching = isRivalClose(r);
		if (!r.spunOut) {
			boolean near = this.isWithinRange(r.x, r.y, 1200);
			if (!this.spunOut) {
				if (near) {
					boolean behind = !this.isRivalAhead(r, dir);
					this.blocked = behind;
					if (touching && behind && !this.wasColliding) {
						this.spunOut = true;
						this.spinTimer = 0;
					}
				} else {
					this.blocked = false;
				}
			} else {
				this.blocked = false;
				if (near && this.isRivalBlocking(r)) {
					this.spinTimer = 0;
				}
			}
		}
		this.wasColliding = touching;
	}

	/**
	 * True when the rival's centre is ahead along the heading and its hull crosses this boat's
	 * centre line or comes within 160 units of it. The lateral axis is scaled to 32, and the extra
	 * >> 5 turns each dot2 back into world units. A corner 100 units to the side gives a d of 100
	 * and returns true.
	 */
	private boolean isRivalBlocking(Boat r) {
		int dx = r.x - this.x;
		int dy = r.y - this.y;
		int dot = dx * this.cosHeading + dy * this.sinHeading;
		if (dot > 0) {
			int perpX = -this.sinHeading >> 5;
			int perpY = this.cosHeading >> 5;
			int[][] rc = r.corners;
			boolean pos = false;
			boolean neg = false;
			for (int c = 0; c < 4; c++) {
				int dx2 = rc[c][0] - this.x;
				int dy2 = rc[c][1] - this.y;
				int dot2 = (perpX * dx2 + perpY * dy2) >> 5;
				int d = dot2 < 0 ? -dot2 : dot2;
				if (d <= 160) {
					return true;
				}
				if (dot2 > 0) {
					if (neg) {
						return true;
					}
					pos = true;
				} else {
					if (pos) {
						return true;
					}
					neg = true;
				}
			}
		}
		return false;
	}

	public final void drawWarning(Graphics g, Boat b, boolean check) {
		int w = warningImage.getWidth() >> 1;
		int h = warningImage.getHeight();
		int x = (b.resultX + resultX) - w >> 1;
		int y = (b.resultY + resultY) - h >> 1;
		// The image is centred between the two boats and clipped to half its width. With check
		// set, it moves left by w so the clip shows its right half. The clip stays set for the
		// caller.
		g.setClip(x, y, w, h);
		if (check) {
			x -= w;
		}
		g.drawImage(warningImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private boolean isWithinRange(int ox, int oy, int range) {
		int dx = ox - this.x;
		int dy = oy - this.y;
		// The squared distance is compared, so no square root is needed. A point exactly at range
		// counts as outside.
		int d = dx * dx + dy * dy;
		return d < range * range;
	}

	private boolean isRivalClose(Boat r) {
		// A cheap 800-unit distance check runs first. The separating-axis test then checks each
		// hull's own two axes, four axes in all.
		if (this.isWithinRange(r.x, r.y, 800)) {
			if (this.overlapsBody(r.corners) && r.overlapsBody(this.corners)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds an 800 by 160 rectangle centred on (x, y) and aligned with the heading. At heading 0
	 * the corners are (x+400, y-80), (x+400, y+80), (x-400, y+80) and (x-400, y-80).
	 */
	private void updateCorners() {
		int cos32 = cosHeading >> 5;
		int sin32 = sinHeading >> 5;
		int dcx = cos32 * 400 >> 5;
		int dcy = sin32 * 400 >> 5;
		int cx = x + dcx;
		int cy = y + dcy;
		int lx = x - dcx;
		int ly = y - dcy;
		int sx = -sin32 * 80 >> 5;
		int sy = cos32 * 80 >> 5;
		corners[0][0] = cx - sx;
		corners[0][1] = cy - sy;
		corners[1][0] = cx + sx;
		corners[1][1] = cy + sy;
		corners[2][0] = lx + sx;
		corners[2][1] = ly + sy;
		corners[3][0] = lx - sx;
		corners[3][1] = ly - sy;
	}

	// projects both hulls on the axis and tells whether their ranges touch
	private final boolean overlapsOnAxis(int axisX, int axisY, int[][] other) {
		boolean overlap = false;
		boolean above = false;
		boolean below = false;
		int max = -2147483647;
		int min = Integer.MAX_VALUE;
		for (int c = 0; c < 4; c++) {
			// The axis is scaled to 32, so the >> 5 gives projections in world units.
			int p = corners[c][0] * axisX + corners[c][1] * axisY >> 5;
			if (p < min) {
				min = p;
			}
			if (p > max) {
				max = p;
			}
		}
		// Also reports overlap when the other hull's corners lie on both sides of this range, one
		// below min and a later one above max, or the reverse.
		for (int c = 0; c < 4 && !overlap; c++) {
			int p = other[c][0] * axisX + other[c][1] * axisY >> 5;
			if (p >= min && p <= max) {
				overlap = true;
			} else {
				if (p >= min && below) {
					overlap = true;
				}
				if (p < min) {
					below = true;
				}
				if (p <= max && above) {
					overlap = true;
				}
				if (p > max) {
					above = true;
				}
			}
		}
		return overlap;
	}

	/**
	 * Checks along the heading and across it. Both projections must overlap.
	 */
	private final boolean overlapsBody(int[][] other) {
		int axisX = cosHeading >> 5;
		int axisY = sinHeading >> 5;
		if (overlapsOnAxis(axisX, axisY, other) && overlapsOnAxis(-axisY, axisX, other)) {
			return true;
		}
		return false;
	}

	public final void setDifficulty(int val) {
		// Only the upper end is clamped. A negative value makes the table lookup in computeSteer
		// throw.
		if (val > 3) {
			val = 3;
		}
		difficulty = val;
	}

	private void updateAiState() {
		boolean hasNode = currentNode != null;
		// hadNode becomes true the first time a node is set, and reset does not clear it.
		if (hasNode && !hadNode) {
			hadNode = true;
		}
		// Player contact has the highest priority. It needs player and dirVec, which
		// setRelativeVelocity fills.
		if (this.isWithinRange(player.x, player.y, 1200) && !isRivalAhead(player, dirVec)) {
			aiState = 2;
		} else {
			if (hasNode) {
				if ((currentNode.type == 6 || currentNode.type == 4) && this.isWithinRange(currentNode.x, currentNode.y, 600)) {
					aiState = 1;
					return;
				}
			}
			// Until the first node is seen, state 3 steers by leftNode and rightNode, so setNodes
			// must be called before that.
			if (!hadNode) {
				aiState = 3;
			} else {
				// Entering state 0 from another state clears wasOnTrack so a new steer vector is
				// built.
				if (aiState != 0) {
					wasOnTrack = false;
				}
				aiState = 0;
			}
		}
	}

	private void runAiState() {
		switch (aiState) {
			case 0:
				followTarget();
				break;
			case 1:
				followNode();
				break;
			case 2:
				avoidPlayer();
				break;
			case 3:
				steerTowardsTarget();
				break;
			default:
				return;
		}
	}

	public final void setNodes(Buoy left, Buoy right) {
		leftNode = left;
		rightNode = right;
	}

	/**
	 * Works in units scaled by 32. cross becomes the boat's distance from the line through both
	 * nodes: dividing by len, which is the node distance / 32, undoes the scaling. 35840 is 1120
	 * world units. Farther than that, the boat steers for the midpoint; closer, it holds the helm
	 * fully over. Identical nodes make len 0 and the division throws.
	 */
	private void steerTowardsTarget() {
		long lx = leftNode.x << 5;
		long ly = leftNode.y << 5;
		long rx = rightNode.x << 5;
		long ry = rightNode.y << 5;
		long dx = lx - rx;
		long dy = ly - ry;
		int len = FixedMath.integerSqrt((int)((dx * dx + dy * dy) >> 10));
		long px = (x << 5) - lx;
		long py = (y << 5) - ly;
		long cross = (py * dx - px * dy) >> 10;
		cross <<= 5;
		cross /= len;
		if (cross < 0) {
			cross = -cross;
		}
		if (cross > 35840) {
			targetX = lx + rx >> 1;
			targetY = ly + ry >> 1;
			steerToPoint(targetX, targetY);
		} else {
			this.setHelmAngle(2129920);
		}
	}

	/**
	 * With a 1024-length steer vector, dot is about 1024 times the cosine of the angle to it. A
	 * vector behind gives full helm toward its side. Otherwise the helm offset grows with 16384 -
	 * 16 * dot, and setHelmAngle clamps it. dot 1023 gives offCourse 16, r -230400 and helmAngle
	 * 2718720. dot 1020 already exceeds the clamp.
	 */
	private void steerToward(long tx, long ty) {
		long dot = (cosHeading * tx + sinHeading * ty) >> 10;
		long cross = cosHeading * ty - sinHeading * tx;
		if (dot < 0) {
			long lim = cross < 0 ? 3768320 : 2129920;
			this.setHelmAngle((int)lim);
		} else {
			long offCourse = 16384 - (dot << 4);
			long a = 80 * offCourse;
			long r = -a * 2949120 >> 14;
			if (cross < 0) {
				r = -r;
			}
			this.setHelmAngle((int)(2949120 + r));
		}
	}

	/**
	 * Looks at the absolute cosine between the target direction and dirVec, scaled by 1024. It
	 * returns true only on the call where that value first drops below 962, or 1008 in reverse. It
	 * becomes ready again once the value rises back above the threshold.
	 */
	private boolean isTurnNeeded(long dx, long dy, boolean reverse) {
		long dot = (dx * -dirVec[0] + dy * -dirVec[1]) >> 10;
		if (dot < 0) {
			dot = -dot;
		}
		boolean onHeading = dot < (reverse ? 1008 : 962);
		if (!onHeading) {
			turnedBefore = false;
		}
		if (onHeading && !turnedBefore) {
			turnedBefore = true;
			return true;
		}
		return false;
	}

	/**
	 * Rotates dirVec (reverse) or its negation by a difficulty table angle. The sign is chosen
	 * from the target's side of dirVec and flipped again in reverse. Shifting up by 4 before the
	 * 14-bit cosOf and sinOf product and down after keeps the steer vector at about 1024 length.
	 */
	private void computeSteer(long dx, long dy, boolean reverse) {
		long cx = dirVec[0];
		long cy = dirVec[1];
		long cross = dx * -cy + dy * cx;
		boolean ccw = cross > 0;
		int angle = reverse ? angleTableB[difficulty] : angleTableA[difficulty];
		if (ccw) {
			angle = -angle;
		}
		if (reverse) {
			angle = -angle;
		}
		int cosA = FixedMath.cosOf(angle);
		int sinA = FixedMath.sinOf(angle);
		if (reverse) {
			cx <<= 4;
			cy <<= 4;
			this.steerX = (int)((cx * cosA - cy * sinA) >> 14 >> 4);
			this.steerY = (int)((cx * sinA + cy * cosA) >> 14 >> 4);
		} else {
			cx = -cx << 4;
			cy = -cy << 4;
			this.steerX = (int)((cx * cosA - cy * sinA) >> 14 >> 4);
			this.steerY = (int)((cx * sinA + cy * cosA) >> 14 >> 4);
		}
	}

	/**
	 * Targets are in world units times 32, as steerToPoint expects. For a buoy pair that is not
	 * type 4 or 5, the target is the midpoint. It is moved 266 world units (8512/32) along the
	 * a-to-b perpendicular when the boat is on its non-positive side, otherwise 1600 units
	 * (51200/32) against it. Types 2 and 3 swap the ends, which flips that perpendicular. A single
	 * buoy gets a target 600 units (19200/32) beside it, across the line of sight.
	 */
	private void computeTarget() {
		if (currentNode != null) {
			int type = currentNode.type;
			int ax = currentNode.x << 5;
			int ay = currentNode.y << 5;
			Buoy b = currentNode.partner;
			if (b != null && type != 4 && type != 5) {
				int bx = b.x << 5;
				int by = b.y << 5;
				int mx = ax + bx >> 1;
				int my = ay + by >> 1;
				if (type == 2 || type == 3) {
					int tmpX = bx;
					int tmpY = by;
					bx = ax;
					by = ay;
					ax = tmpX;
					ay = tmpY;
				}
				long dx1 = bx - ax;
				long dy1 = by - ay;
				long mag = FixedMath.integerSqrt((int)((dx1 * dx1 + dy1 * dy1) >> 10));
				dx1 = (dx1 << 5) / mag;
				dy1 = (dy1 << 5) / mag;
				long perpX = -dy1;
				long perpY = dx1;
				long dot = ((x << 5) - ax) * perpX + ((y << 5) - ay) * perpY;
				boolean side = dot > 0;
				if (!side) {
					int amt = 8512;
					targetX = mx + (perpX * amt >> 10);
					targetY = my + (perpY * amt >> 10);
				} else {
					int amt = 51200;
					targetX = mx - (perpX * amt >> 10);
					targetY = my - (perpY * amt >> 10);
				}
			} else {
				long dx = ax - (x << 5);
				long dy = ay - (y << 5);
				long mag = FixedMath.integerSqrt((int)((dx * dx + dy * dy) >> 10));
				dx = (dx << 5) / mag;
				dy = (dy << 5) / mag;
				long px = -dy;
				long py = dx;
				px = 19200 * px >> 10;
				py = 19200 * py >> 10;
				// The minus side is used only for type 6, and only when the heading is not turned
				// clockwise from the line of sight by the sign of this cross product.
				if (cosHeading * dy - sinHeading * dx < 0 || currentNode.type != 6) {
					targetX = ax + px;
					targetY = ay + py;
					return;
				}
				targetX = ax - px;
				targetY = ay - py;
			}
		}
	}

	/**
	 * Normalises the direction to the target to 1024 length; a target at the boat's own position
	 * makes mag 0 and throws. isTurnNeeded runs only after a steer vector exists, because the ||
	 * skips it on a new leg. In that case its edge state is not updated.
	 */
	private void steerToPoint(long tx, long ty) {
		long dx = tx - (x << 5);
		long dy = ty - (y << 5);
		long mag = FixedMath.integerSqrt((int)((dx * dx + dy * dy) >> 10));
		dx = (dx << 5) / mag;
		dy = (dy << 5) / mag;
		long dot = dx * dirVec[0] + dy * dirVec[1];
		boolean reverse = dot > 0;
		dot = cosHeading * dirVec[0] + sinHeading * dirVec[1];
		boolean ahead = dot > 0;
		// The spinnaker goes up only when both the target and the heading point along dirVec.
		spinnakerUp = reverse && ahead;
		if (!wasOnTrack || isTurnNeeded(dx, dy, reverse)) {
			computeSteer(dx, dy, reverse);
			wasOnTrack = true;
		}
		steerToward(steerX, steerY);
	}

	/**
	 * If currentNode is null, computeTarget changes nothing and the previous target is reused.
	 */
	private void followTarget() {
		computeTarget();
		steerToPoint(targetX, targetY);
	}

	/**
	 * dot is the cross product of this heading with the player's heading. When positive, the helm
	 * goes fully over, to the side chosen by whether the last target lies ahead. Otherwise the
	 * normal target is followed.
	 */
	private void avoidPlayer() {
		long dx = targetX - (x << 5);
		long dy = targetY - (y << 5);
		long dot = dx * cosHeading + dy * sinHeading;
		boolean ahead = dot >= 0;
		dot = (-sinHeading * player.cosHeading + cosHeading * player.sinHeading);
		if (dot > 0) {
			long lim = ahead ? 2129920 : 3768320;
			this.setHelmAngle((int)lim);
		} else {
			this.followTarget();
		}
	}

	/**
	 * Steers around the node. perp has about 1024 length and is flipped to point along the
	 * heading, while the offset term is three times the raw world distance. Beyond about 341 units
	 * the pull toward the node outweighs the circling term. The sum is then quartered after the
	 * int cast.
	 */
	private void followNode() {
		if (currentNode != null) {
			final long offsetWeight = 3;
			int[] pos = currentNode.getBuffer();
			int dx = pos[0] - x;
			int dy = pos[1] - y;
			long px = dx;
			long py = dy;
			long mag = FixedMath.integerSqrt((int)(((px * px + py * py) >> 10)));
			px = (px << 5) / mag;
			py = (py << 5) / mag;
			long perpX = -py;
			long perpY = px;
			long dot = (perpX * cosHeading + perpY * sinHeading);
			if (dot < 0) {
				perpX = -perpX;
				perpY = -perpY;
			}
			int ax = (int)(perpX + offsetWeight * dx) >> 2;
			int ay = (int)(perpY + offsetWeight * dy) >> 2;
			steerX = ax;
			steerY = ay;
			steerToward(steerX, steerY);
			// The spinnaker goes up only at type 6 nodes with a heading past half a turn, and then
			// only while facing along dirVec.
			if (!(currentNode.type == 6 && currentNode.heading > 2949120)) {
				spinnakerUp = false;
			} else {
				spinnakerUp = (cosHeading * dirVec[0] + sinHeading * dirVec[1]) > 0;
			}
		}
	}

	/**
	 * Restores the starting physics, sail, spinnaker and race flags. x, y, lap, nodeIds, history
	 * and hadNode are left as they are. checkpoints is cleared, so setNodeIds must run again
	 * before selectNode.
	 */
	public final void reset() {
		if (smoke != null) {
			smoke.clear();
			smoke.reset();
		}
		// This only restarts the smoother. update keeps overriding helmAngle from it until it
		// reports finished.
		smoother.reset();
		// 2949120 is the midpoint of the setHelmAngle range.
		helmAngle = 2949120;
		maxSail = helmAngle;
		minSail = maxSail;
		sailAngle = maxSail;
		checkpointIndex = -1;
		spinnakerUp = false;
		spinnakerLevel = 0;
		blocked = false;
		spunOut = false;
		spinTimer = 0;
		finished = false;
		disqualified = false;
		relVelX = 0;
		relVelY = 0;
		totalAccelX = 0;
		totalAccelY = 0;
		velY = 0;
		velX = velY;
		dragY = 0;
		dragX = dragY;
		cosHeading = 0;
		sinHeading = 0;
		// After the zeroing above, so that the heading vector matches heading 0.
		setHeading(0);
		yawTorque = 0;
		yawRate = 0;
		lateralForce = 0;
		accelX = 0;
		accelY = 0;
		lateralVel = 0;
		spinnakerY = 0;
		spinnakerX = spinnakerY;
		gripY = 0;
		gripX = gripY;
		currentNode = null;
		currentCheckpoint = null;
		checkpoints = null;
	}


}
