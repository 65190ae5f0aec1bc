package unnamed;

import javax.microedition.lcdui.Graphics;

// A part of a level: laid out by the level or the player, then run by update() during a turn
public final class Entity {

	public Entity next, prev;
	public int type;
	public int x, y, prevX, prevY, originX, originY;
	public int halfWidth, halfHeight;
	public int flags;
	public byte[] payload;
	public byte shape;
	public byte hops;
	public int mode;
	public int animState;
	public Entity linkedEntity, savedLink;
	public Animator sprite;
	public Entity leftHitbox, rightHitbox;

	// Speed (a helper's offset from its owner) and a countdown
	private int vx, vy, timer;

	// Per type: '0' stays put, '1' falls, '2' rises, '-' helper (touches nothing)
	private static final String KIND = "00-000012000002100000000000000--011-0020010-000110-";
	// Per type: sizes that key 1 steps through
	private static final String SIZES = "43-44446111111111111111111111111111111111111111111-";
	// Per ball kind: bounce in eighths
	private static final String BOUNCE = "561470";

	public Entity(int type) {
		this.type = type;
		if (type == 1) {
			leftHitbox = new Entity(98);
			rightHitbox = new Entity(99);
		}
		if (type >= 0 && type < 51 && Sprite.SPRITES[type] != null) {
			Sprite.SPRITES[type].load();
			sprite = Sprite.SPRITES[type].createAnimator();
			apply();
		}
	}

	// Leaves the level's list
	public final void remove() {
		prev.next = next;
		next.prev = prev;
	}

	// 0 lays the part out as its shape says, 1 starts a turn
	public final void setAnimState(byte state) {
		vx = vy = timer = mode = 0;
		apply();
		if (state != 0) {
			animState = state;
			if (payload != null) {
				light();
			}
		}
	}

	public final void setSize(int step) {
		shape = (byte) (shape & 3 | step << 2);
		apply();
	}

	// Shape bits: 1 mirrored, 2 upright (sequences 4 on), 4 and up the size step
	private void apply() {
		sprite.init((shape >> 2) + ((shape & 2) << 1));
		sprite.direction = (shape & 1) << 1;
		halfWidth = sprite.baseX << 7;
		halfHeight = sprite.baseY << 7;
		animState = (shape & 2) != 0 ? 3 : 0;
		if (type == 1) {
			placeHitboxes();
		}
	}

	public final boolean collidesWith(Entity o) {
		if (o.type == 1) {
			return collidesWith(o.leftHitbox) || collidesWith(o.rightHitbox);
		}
		return near(o, 0);
	}

	private boolean near(Entity o, int margin) {
		return over(o.x - o.halfWidth - margin, o.y - o.halfHeight - margin, o.x + o.halfWidth + margin, o.y + o.halfHeight + margin);
	}

	private boolean over(int l, int t, int r, int b) {
		return x - halfWidth < r && l < x + halfWidth && y - halfHeight < b && t < y + halfHeight;
	}

	// Next size
	public final void resize() {
		setSize(((shape >> 2) + 1) % (SIZES.charAt(type) - '0'));
	}

	// Upright if it can stand, else mirrored
	public final void rotate() {
		shape ^= (flags & 1) != 0 ? 2 : 1;
		apply();
	}

	// Ramp: the low half and the high half of the slope as two boxes
	public final void placeHitboxes() {
		int w = halfWidth >> 1, h = halfHeight >> 1;
		if ((shape & 1) != 0) {
			w = -w;
		}
		leftHitbox.x = x - w;
		leftHitbox.y = y + h;
		rightHitbox.x = x + w;
		rightHitbox.y = y;
		leftHitbox.halfWidth = rightHitbox.halfWidth = halfWidth >> 1;
		leftHitbox.halfHeight = h;
		rightHitbox.halfHeight = halfHeight;
	}

	public final void update() {
		if (animState != 1) {
			return;
		}
		Entity o = linkedEntity;
		switch (type) {
			case 30:
				// Boom: blasts once, then shows a while
				if (++timer > 6) {
					flags |= 0x10;
				}
				break;
			case 31:
			case 35:
			case 43:
				// Burst, flame and wick ride on their owner
				x = o.x + vx;
				y = o.y + vy;
				if ((o.flags & 0x10) != 0 || type == 43 && o.mode != 1) {
					flags |= 0x10;
				}
				break;
			case 33:
			case 40:
				// A lit fuse: dynamite blows up, a missile takes off
				if (mode == 1 && --timer == 0) {
					if (type == 33) {
						explode();
					} else {
						mode = 3;
						helper(31, true);
					}
				}
				break;
			case 48:
				// The mouse walks until it has its cheese
				vx = mode == 2 ? 0 : sprite.direction == 0 ? 512 : -512;
				break;
		}
		boolean hit = false;
		if (mode == 3) {
			x += sprite.direction == 0 ? 1024 : -1024;
			hit = x < 0 || x > GameCanvas.level.mapWidth << 8;
		} else if (KIND.charAt(type) > '0' && (type != 38 || o == null)) {
			move();
		}
		for (o = GameCanvas.level.entityList.prev; o != GameCanvas.level.entityList; o = o.prev) {
			if (o == this || (o.flags & 0x50) != 0) {
				continue;
			}
			switch (type) {
				case 7:
					// A ball inside a basket or bucket stays there
					if ((o.type == 11 || o.type == 12) && o.over(x, y, x, y)) {
						mode = o.mode = 2;
						vx = 0;
					}
					break;
				case 8:
				case 14:
					// The thumbtack pops a balloon and sets off a blimp
					if (o.type == 19 && near(o, 256)) {
						if (type == 8) {
							flags |= 0x10;
						} else {
							explode();
						}
					}
					break;
				case 30:
					if (timer == 1) {
						burn(o);
					}
					break;
				case 35:
					burn(o);
					break;
				case 37:
					// A body striking the flint makes a flame
					if (KIND.charAt(o.type) > '0' && near(o, 256)) {
						light();
					}
					break;
				case 40:
					hit |= mode == 3 && KIND.charAt(o.type) != '-' && near(o, 0);
					break;
				case 48:
					if (o.type == 47 && near(o, 256)) {
						mode = o.mode = 2;
					}
					break;
			}
		}
		if (hit) {
			explode();
		}
		sprite.step();
	}

	// One step of a body under gravity (or lift), then out of whatever it ran into
	private void move() {
		vy += KIND.charAt(type) == '1' ? 96 : -64;
		vy = vy > 1536 ? 1536 : vy < -768 ? -768 : vy;
		vx = vx > 1536 ? 1536 : vx < -1536 ? -1536 : vx;
		int fall = vy;
		x += vx;
		y += vy;
		Entity o;
		for (o = GameCanvas.level.entityList.prev; o != GameCanvas.level.entityList; o = o.prev) {
			if (o == this || (o.flags & 0x50) != 0 || KIND.charAt(o.type) == '-') {
				continue;
			}
			if (o.type == 1) {
				slope(o);
			} else if (o.type == 11 || o.type == 12) {
				// Baskets and buckets are open at the top, their rims let a ball slip in
				int l = o.x - o.halfWidth, t = o.y - o.halfHeight + 1024, r = o.x + o.halfWidth, b = o.y + o.halfHeight;
				push(o, l, t, l + 512, b);
				push(o, r - 512, t, r, b);
				push(o, l, b - 768, r, b);
			} else {
				box(o, o);
			}
		}
		// The map edges
		int w = GameCanvas.level.mapWidth << 8, h = GameCanvas.level.mapHeight << 8, m = 1 << 16;
		push(null, -m, -m, 0, h + m);
		push(null, w, -m, w + m, h + m);
		push(null, -m, -m, w + m, 0);
		push(null, -m, h, w + m, h + m);
		// Nitro goes off when it lands hard; a free hot-air balloon is away at the top
		if (type == 41 && vy < fall - 1280) {
			explode();
		}
		if (type == 38 && y <= halfHeight) {
			mode = 2;
		}
	}

	private void box(Entity o, Entity b) {
		push(o, b.x - b.halfWidth, b.y - b.halfHeight, b.x + b.halfWidth, b.y + b.halfHeight);
	}

	// Out of the box the short way: a ball bounces, a body pushes a body it runs into, the mouse turns
	private void push(Entity o, int l, int t, int r, int b) {
		int px = l - x - halfWidth, qx = r - x + halfWidth, py = t - y - halfHeight, qy = b - y + halfHeight;
		if (px >= 0 || qx <= 0 || py >= 0 || qy <= 0) {
			return;
		}
		int dx = -px < qx ? px : qx, dy = -py < qy ? py : qy;
		int e = type == 7 ? BOUNCE.charAt(shape >> 2) - '0' : 0;
		if (Math.abs(dx) < Math.abs(dy)) {
			x += dx;
			if (dx * vx < 0) {
				if (o != null && KIND.charAt(o.type) > '0') {
					o.vx = vx;
				}
				if (type == 48) {
					sprite.direction ^= 2;
				}
				vx = -vx * e >> 3;
			}
		} else {
			y += dy;
			if (dy * vy < 0) {
				// Standing on it: a ball rolls on, the others slide to a stop
				if (dy < 0) {
					vx -= vx >> (type == 7 ? 5 : 3);
				}
				vy = vy > 384 ? -vy * e >> 3 : 0;
			}
		}
	}

	// On a ramp's slope from above a body rides up or rolls down; from below or the side the halves are boxes
	private void slope(Entity r) {
		if (!near(r, 0)) {
			return;
		}
		int w = r.halfWidth << 1, t = x - r.x + r.halfWidth, down = -1;
		if ((r.shape & 1) != 0) {
			t = w - t;
			down = 1;
		}
		t = t < 0 ? 0 : t > w ? w : t;
		int d = y + halfHeight - r.y - r.halfHeight + r.halfHeight * 2 * t / w;
		if (d <= 0) {
			return;
		}
		if (d < 2560 && y < r.y + r.halfHeight) {
			y -= d;
			if (vy > 0) {
				vx += down * vy / 4;
				vy = 0;
			}
			vx += down * 32;
		} else {
			box(r, r.leftHitbox);
			box(r, r.rightHitbox);
		}
	}

	// What a flame or a boom does to o near it
	private void burn(Entity o) {
		Entity a = o.linkedEntity;
		// Fire or a blast on a hot-air balloon's rope frees it
		if (o.type == 38 && a != null && over(Math.min(o.x, a.x) - 512, o.y, Math.max(o.x, a.x) + 512, a.y)) {
			o.linkedEntity = null;
		}
		if (!near(o, 512)) {
			return;
		}
		if (o.type == 8 || o.type == 15 && type == 30) {
			o.flags |= 0x10;
		}
		if (type == 30 && KIND.charAt(o.type) == '1') {
			o.vx += o.x < x ? -1024 : 1024;
			o.vy -= 1280;
		}
		o.light();
	}

	// Catches fire: a candle burns, the flint sparks, a fuse starts, the other explosives blow up
	private void light() {
		switch (type) {
			case 32:
			case 37:
				if (mode == 0) {
					mode = type == 32 ? 2 : 1;
					helper(35, false);
				}
				break;
			case 33:
			case 40:
				if (mode == 0) {
					mode = 1;
					timer = 12;
					if (type == 40) {
						helper(43, true);
					}
				}
				break;
			case 14:
			case 34:
			case 41:
				explode();
				break;
		}
	}

	private void explode() {
		flags |= 0x10;
		helper(30, false);
	}

	// A runtime part owned by this one: a flame on top, a burst or wick behind, or a boom in its place
	private void helper(int t, boolean behind) {
		Entity e = new Entity(t);
		if (behind) {
			e.vx = sprite.direction == 0 ? -halfWidth - e.halfWidth : halfWidth + e.halfWidth;
		} else if (t == 35) {
			e.vy = -halfHeight - e.halfHeight;
		}
		e.x = x + e.vx;
		e.y = y + e.vy;
		e.sprite.direction = sprite.direction;
		e.linkedEntity = this;
		e.animState = 1;
		GameCanvas.level.addEntityFirst(e);
	}

	public final void draw(Graphics g) {
		int sx = (x >> 8) - LevelScreen.cameraX, sy = (y >> 8) - LevelScreen.cameraY;
		// A hot-air balloon's rope
		if (type == 38 && linkedEntity != null) {
			g.setColor(0);
			g.drawLine(sx, sy, (linkedEntity.x >> 8) - LevelScreen.cameraX, (linkedEntity.y >> 8) - LevelScreen.cameraY);
		}
		sprite.paint(g, sx, sy);
	}
}
