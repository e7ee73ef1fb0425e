import javax.microedition.lcdui.Image;

/**
 * A single bubble on the board or in flight
 */
public class Bubble {


	private Image image;
	/**
	 * BubbleShooter compares this string against "red", "yellow", "green" and "blue" for matching
	 * and scoring.
	 */
	private String color;
	private int posX,posY;
	/**
	 * attached is the visited mark of both searches and also flags the sliding group; falling
	 * marks a ball not yet held by the top row; marked records that a search reached it.
	 */
	private boolean attached,falling;
	private boolean marked;
	private final BubbleShooter game;

	public Bubble(BubbleShooter game,int posX,int posY,Image image,String color){
		this.game = game;
                // All flags start false, so a new shot is unvisited and at rest.
                attached=false;//when the bubble is first launched
                falling=false;
		marked=false;

		this.posX = posX;
		this.posY = posY;
		this.image = image;
		this.color = color;
	}

	/**
	 * Get the current x position
	 * @return
	 */
	public int getPosX() {
		return posX;
	}

	/**
	 * Get the current y position
	 * @return
	 */
	public int getPosY() {
		return posY;
	}

	/**
	 * Get the color of the current bubble
	 * @return
	 */
	public String getColor() {
		return color;
	}

	/**
	 * Get the current image to be drawn
	 * @return
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * Set the current x position
	 * @param posX
	 */
	public void setPosX(int posX) {
		this.posX = posX;
	}

	/**
	 * Set the current y position
	 * @param posY
	 */
	public void setPosY(int posY) {
		this.posY = posY;
	}

	/**
	 * Get if the bubble is attached
	 * @return
	 */
	public boolean isAttached() {
		return attached;
	}

	/**
	 * Set a state for attachment
	 * @param attached boolean
	 */
	public void setAttached(boolean attached) {
		this.attached = attached;
	}

	/**
	 * Set the falling status
	 * @param falling boolean
	 */
	public void setFalling(boolean falling) {
		this.falling = falling;
	}

	/**
	 * Get the falling status
	 * @return boolean
	 */
	public boolean isFalling() {
		return falling;
	}

	/**
	 * Mark the block as been checked
	 * @param marked boolean
	 */
	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	/**
	 * Get wether this ball was marked
	 * @return boolean
	 */
	public boolean isMarked() {
		return marked;
	}
}
