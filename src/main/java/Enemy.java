public final class Enemy {
	/* Base frame indices of the animation sets of kinds -5, -6 and -7 */
	static byte skeletonFrameBase = 7;
	static byte dogFrameBase = 14;
	static byte attackerFrameBase = 22;

	int kind;
	boolean active = true;
	boolean isWalker;
	/* Energy; the enemy falls when it runs out */
	int energy;
	int colour = 0x66FF66;
	/* Current move direction */
	int moveDir = -2;
	/* Current pixel coordinates. */
	int pixelX;
	int pixelY;
	/* Current step movement in pixels per move */
	int stepX = 0;
	int stepY = 0;
	/* Frames left of the current move or pause */
	int framesLeft = 0;
	/* Current tile coordinates. */
	int tileX = 0;
	int tileY = 0;
	/* The tile under the actor's marker */
	int coveredTile = 0;
	
	int frameBase;

	/* Current animation frame. */
	int frame = 0;
	/* Current animation frame offset (cycle number). */
	int frameIndex = 0;

	/* Set while the animation runs. */
	boolean animating = false;

	/* Next pending sprite animation. */
	int pendingAction = -1;
	/* Frames since pendingAction was queued; -1 holds it */
	int pendingTime = 0;

	public Enemy(final int kind, final int tileX, final int tileY) {
		this.kind = kind;
		isWalker = this.kind >= -6;

		pixelX = tileX << 4;
		pixelY = tileY << 4;
		this.tileX = tileX;
		this.tileY = tileY;

		switch (this.kind) {
		case -7:
			frameBase = attackerFrameBase;
			break;
		case -6:
			frameBase = dogFrameBase;
			// This kind starts active only in the left half of the level.
			active = tileX < (Game.mapWidth >> 1);
			colour=0x6666FF;
			break;
		case -5:
			frameBase = skeletonFrameBase;
			colour= 0xFF9999;
			break;
		default:
			frameBase = 0;
			break;
		}
		// Energy grows with the magnitude of kind: kind -6 gives 128 + 48 = 176.
		energy = 128 + (-kind * 8);
		setFrame(0);
	}

	final void setFrame(final int newFrame) {
		frame = frameBase + newFrame;
		// A frame index beyond the new frame's set is reset to its start.
		if (frameIndex >= GameData.frames[frame].length)
			frameIndex = 0;
		animating = true;
	}

	final void queueAction(final int act, final boolean timed) {
		// Actions numbered 7 or above, such as the fall, are never replaced by a later request.
		if (pendingAction < 7) {
			pendingAction = act;
			pendingTime = (timed ? 1 : -1);
		}
	}

	final void startFall() {
		queueAction(7, true);
		animating = false;
		framesLeft = 0;
		energy = 0;

		int y = tileY;

		// Scans down from the current row to the first tile numbered 9 or more, or the bottom of
		// the level.
		while (y < Game.tiles[0].length
				&& Game.tiles[tileX][y] < Game.BOULDER) {
			y++;
		}

		// Pixel distance from the enemy to the row above that tile; falling 8 pixels per step, 32
		// pixels gives 4 steps.
		y = (y - 1 << 4) - pixelY;

		if (y > 0) {
			/* Drop onto the ground below */
			frame = frameBase;

			stepY = 8;
			stepX = 0;
			framesLeft = y >> 3;

		}
	}

	final void takeDamage(int strength) {
		energy += strength;
		if (energy > 0xFF)
			energy = 0xFF;
		if (energy <= 0) {
			startFall();
			if (kind == -6) {
				GameData.image = GameData.sprites[1];
			}
		}
	}

	/**
	 * 
	 * @param moveX
	 *            Horizontal move direction.
	 * @param moveY
	 *            Vertical move direction.
	 * @param shift
	 *            Step size shift.
	 */
	final void startMove(int moveX, int moveY, int shift) {
		int code = 0;

		// Shift 2 gives 4 pixels per step over 16 >> 2 = 4 steps, so one move spans one 16 pixel
		// tile.
		stepX = moveX << shift;
		stepY = moveY << shift;
		framesLeft = 0x10 >> shift;

		if (moveY != 0) {
			code = 5;
		} else if (moveX != 0) {
			if (isWalker) {
				byte blockY = (byte) (tileY + 1);
				boolean canFall = false;

				if (blockY < Game.tiles[0].length)
					canFall = Game.tiles[tileX][blockY] < Game.BOULDER
							|| Game.tiles[tileX + moveX][blockY] < Game.BOULDER;

				if (moveX > 0) {
					code = (canFall ? 4 : 2);
				} else {
					code = (canFall ? 3 : 1);
				}
			} else {
				code = (moveX < 0 ? 1 : 2);
			}
		} else {
			// With no direction the enemy waits 5 steps in place.
			framesLeft = 5;
		}
		setFrame(code);
		// Every move of a walker costs one point of energy, which can start its fall.
		if (isWalker && code>0) {
			takeDamage(-1);
		}
	}
}
