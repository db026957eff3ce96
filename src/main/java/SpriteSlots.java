/**
 * A node holding up to 14 object indices (into {@link GameScreen#objects}) for one tile position.
 *
 * @see GameObject
 * @see GameScreen#objects
 */
final class SpriteSlots implements TileTables {

   /** Next node in the chain. */
   SpriteSlots next;

   /**
    * Fixed-size slot array. Each element holds a {@link GameObject} index or {@code -1}.
    *
    * @see GameScreen#objects
    */
   short[] slots;

   /** X tile coordinate of this node. */
   private short posX;

   /** Y tile coordinate of this node. */
   private short posY;

   /**
    * Creates a new empty node for the given position.
    *
    * @param posX the X tile coordinate
    * @param posY the Y tile coordinate
    * @return a freshly initialized node with all 14 slots set to {@code -1}
    */
   public static SpriteSlots create(short posX, short posY) {
      SpriteSlots slot;
      (slot = new SpriteSlots()).reset(posX, posY);
      return slot;
   }

   /** Clears all slots and assigns the position. */
   public final void reset(short posX, short posY) {
      this.next = null;
      this.posX = posX;
      this.posY = posY;
      if(this.slots == null) {
         this.slots = new short[14];
      }

      int length = this.slots.length;

      while(--length >= 0) {
         this.slots[length] = -1;
      }

   }

   /**
    * Processes the object at the given slot index, dispatching on its type.
    *
    * @param index the slot index (0–13) to process; ignored if the slot is empty ({@code < 0})
    */
   public final void runSlot(int index) {
      short slot;
      if((slot = this.slots[index]) < 0) {
         return;
      }

      GameObject obj;
      switch((obj = GameScreen.objects[slot]).type) {
      case 20:
         if(GameScreen.alternatePass) {
            obj.runAtAlternate(this.posX, this.posY);
         } else {
            obj.runAt(this.posX, this.posY);
         }
         break;
      case 21:
         if(this.posX == obj.tileX && this.posY == obj.tileY) {
            if(GameScreen.alternatePass) {
               obj.stepAlternate();
            } else {
               obj.step();
            }
         }
      default:
         break;
      case 22:
         if(obj.sprite == null) {
            return;
         }

         if(this.posX == obj.tileX && this.posY == obj.tileY) {
            if(GameScreen.alternatePass) {
               obj.stepGroupAlternate();
               if(obj.childGroup != null) {
                  for(int childIndex = 0; childIndex < obj.childIndices.length; ++childIndex) {
                     if(obj.childIndices[childIndex] >= 0) {
                        GameScreen.objects[obj.childIndices[childIndex]].stepGroupAlternate();
                     }
                  }
                  return;
               }
               break;
            }

            obj.stepGroup();
            if(obj.childGroup != null) {
               for(int childIndex = 0; childIndex < obj.childIndices.length; ++childIndex) {
                  if(obj.childIndices[childIndex] >= 0) {
                     GameScreen.objects[obj.childIndices[childIndex]].stepGroup();
                  }
               }
            }

            if(obj.finishPending) {
               obj.finishStep();
               break;
            }
         }
      }

   }
}
