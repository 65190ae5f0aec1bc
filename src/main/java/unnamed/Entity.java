package unnamed;

import javax.microedition.lcdui.Graphics;

// A part of a level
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

	public Entity(int type) {
		this.type = type;
		if (type >= 0 && Sprite.SPRITES[type] != null) {
			Sprite.SPRITES[type].load();
			sprite = Sprite.SPRITES[type].createAnimator();
		}
	}

	public final void reset() {
	}

	public final void setAnimState(byte state) {
		animState = state;
	}

	public final void setAnimStep(int step) {
	}

	public final boolean collidesWith(Entity other) {
		return false;
	}

	public final void onAction() {
	}

	public final void onSecondary() {
	}

	public final void flip() {
	}

	public final void update() {
	}

	public final void draw(Graphics g) {
	}
}
