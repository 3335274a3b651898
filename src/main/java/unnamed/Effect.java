package unnamed;

/**
 * A sprite left in the world by extended command 139. It keeps the dropping object's bounds,
 * position and sprite, and extent as its depth bias in the draw order, until the next level load.
 */
public class Effect {
    public short left;
    public short right;
    public short top;
    public short bottom;
    public short worldX;
    public short worldY;
    public short spriteId;
    public short extent;

    public Effect(short left, short right, short top, short bottom, short worldX, short worldY, short spriteId, short extent) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.worldX = worldX;
        this.worldY = worldY;
        this.spriteId = spriteId;
        this.extent = extent;
    }

    /** Queues the sprite at its world position less the view origin while its bounds meet the view. */
    public void update() {
        if (left > GameBase.viewX + GameBase.viewWidth || right < GameBase.viewX
                || top > GameBase.viewY + GameBase.viewHeight || bottom < GameBase.viewY)
            return;

        ScriptObject.layers[ScriptObject.drawLayer].addSprite(spriteId, worldX - GameBase.viewX, worldY - GameBase.viewY);
        GameBase.layerChanged = true;
    }
}
