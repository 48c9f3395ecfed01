public class Sprite
{
	// centre in play-area pixels, size, and where the frame sits in images[imageId] (-1: not drawn)
	public short posX, posY;
	public int width, height;
	public int frameX, frameY;
	public int imageId = -1;
	public int type;
	public int state;
	public int energy;
	public int timer, counter, shotTimer;
	public int damage;
	public short velocity;
	public int speedX, speedY;
	public int phaseTimer, phaseDelay;
	public int hitPoints;
	public boolean vulnerable;
	public int firing;
	public int beamLength;
	public Sprite[] parts;
	public boolean removed;
	public int debugId = -1;
	public int layer;
}
