/*
 * Sets up the display and the game canvas and keeps the shared static state that drawing and audio
 * rely on. Images are read from a DataInputStream into one table, with later animation frames
 * rebuilt from the base data by byte patches and mirrored copies kept in adjacent slots. Every
 * draw helper goes through the static graphics field, which must be set before any draw call.
 * Sounds load into a 16-slot table and play one at a time through a single Player, with the low
 * two bits of soundFlags holding the volume level, where 0 means muted.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet implements PlayerListener {
   private static Display display;
   private static GMIDlet midlet;
   private static GameCanvas canvas;
   public static Graphics graphics;
   public static boolean soundEnabled = false;
   public static Image[] images;
   /**
    * Indexes at or above this value are sprite images. The default of MAX_VALUE means no index
    * counts as a sprite until allocateImages runs.
    */
   public static int spriteBase = Integer.MAX_VALUE;
   /**
    * The low bits hold an image's frame count and the sign bit marks an image that has a mirrored
    * copy. A value of -1 also makes frames take two slots each.
    */
   public static byte[] imageFlags;
   /**
    * Indexed by the volume level minus one, so levels 1, 2 and 3 give 15, 30 and 60.
    */
   public static final byte[] volumeLevels = {15, 30, 60};
   /**
    * The low two bits are the volume level from 0 to 3, and the other bits are switches set
    * through setSoundMode. The value 63 starts at level 3 with all six low bits set.
    */
   public static byte soundFlags = 63;
   public static Object[] sounds;
   /**
    * Indexed by the last byte of a sound's data and prefixed with "audio/" to form the content
    * type.
    */
   private static final String[] mimeTypes = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
   private static Player player;
   /**
    * Holds -1 whenever no player is kept.
    */
   public static int currentSound = -1;
   public static byte[] packedData;

   public final void startApp() throws MIDletStateChangeException {
      // The instance is stored again on every call so that new players register the current
      // instance as their listener.
      midlet = this;
      // The display check means only the first startApp builds and starts the canvas, and later
      // resumes leave it alone.
      if (display == null) {
         display = Display.getDisplay(this);
         canvas = new GameCanvas(this);
         canvas.setFullScreenMode(true);
         display.setCurrent(canvas);
         canvas.start();
      }

   }

   public final void pauseApp() {
      if (canvas != null) {
         canvas.hideNotify();
      }

   }

   public final void destroyApp(boolean unconditional) {
      this.reset();
   }

   public final void reset() {
      // Setting the state to -1 together with stopping the music is what destroyApp relies on for
      // shutdown.
      GameCanvas.gameState = -1;
      stopMusic();
   }

   public static final String[] readStringArray(DataInputStream in) throws IOException {
      // The count is a signed short, so a negative value throws NegativeArraySizeException before
      // any string is read.
      String[] strings = new String[in.readShort()];

      for(int i = 0; i < strings.length; ++i) {
         strings[i] = in.readUTF();
      }

      return strings;
   }

   public static final void allocateImages(int uiImages, int spriteImages) {
      // UI images take slots 0 to uiImages-1 and sprite images follow them. The flags array is
      // replaced along with the images, so it always matches their length.
      spriteBase = uiImages;
      images = new Image[uiImages + spriteImages];
      imageFlags = new byte[images.length];
   }

   public static final int getImageWidth(int index) {
      return images[index].getWidth();
   }

   public static final int getImageHeight(int index) {
      return images[index].getHeight();
   }

   public static final void loadImageFrames(DataInputStream in, int index, int frame, boolean frameSlots) throws IOException {
      readImageFrames(in, images, imageFlags, index, frame, frameSlots);
   }

   // frame < 0 loads every frame; otherwise only the given frame is built and the other patch blocks are skipped
   public static final void readImageFrames(DataInputStream in, Image[] target, byte[] flags, int index, int frame, boolean frameSlots) throws IOException {
      short frameBits = 0;
      Image image = null;
      // Format bit 2 marks a multi-frame image and bit 4 asks for a mirrored copy of each frame.
      byte format = in.readByte();
      short size = in.readShort();
      int singleFrame = 0;
      if ((format & 2) == 0) {
         singleFrame = 1;
         frame = 0;
      }

      // A zero size returns before any frame count is read, which leaves the flags and slots
      // unchanged.
      if (size == 0) {
         return;
      }

      byte[] data = new byte[size];
      in.readFully(data);
      short frameCount = 1;
      if (singleFrame == 0) {
         frameCount = in.readShort();
      }

      if (frame < 0) {
         int slot = index;
         // The base data is copied in again for each frame, so every frame's patches apply to the
         // base rather than to the previous frame.
         byte[] frameData = new byte[size];

         for(int f = 0; f < frameCount; ++f) {
            frameBits |= 1 << 8 + f;
            System.arraycopy(data, 0, frameData, 0, data.length);
            if (f > 0) {
               // each later frame is the base data with single bytes patched
               int patches;
               // A patch block starts with a count byte, and a zero byte means a short count
               // follows. Each patch is 3 bytes: a short offset and then the new byte.
               if ((patches = in.readByte() & 255) == 0) {
                  patches = in.readShort();
               }

               for(int p = 0; p < patches; ++p) {
                  frameData[in.readShort()] = in.readByte();
               }
            }

            // A slot that is already filled is kept rather than rebuilt.
            if (target[slot] == null) {
               image = Image.createImage(frameData, 0, frameData.length);
               target[slot] = image;

               try {
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
                  ;
               }
            }

            ++slot;
            if ((format & 4) != 0 && target[slot] == null) {
               // The mirrored copy sits in the slot right after its source.
               target[slot] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);

               try {
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
                  ;
               }
            }

            // With frameSlots each frame gets its own slots. For index 10 with a mirror and 3
            // frames, the frames go to 10, 12 and 14 and the mirrors to 11, 13 and 15. Without
            // frameSlots the slot returns to index, so the first image created is the one kept.
            if (((format & 4) != 0 || flags[index] == -1) && frameSlots) {
               ++slot;
            } else if (!frameSlots) {
               slot = index;
            }
         }
      } else {
         // Reads only the block for the wanted frame. For frame 3, blocks 1 and 2 are skipped at 3
         // bytes per patch, block 3 is applied, and the loop further down skips blocks 4 onward,
         // so the stream always ends after every block.
         int block = 0;
         if (frame > 0) {
            while(++block < frame) {
               int patches;
               if ((patches = in.readByte() & 255) == 0) {
                  patches = in.readShort();
               }

               in.skipBytes(patches * 3);
            }

            int patches;
            if ((patches = in.readByte() & 255) == 0) {
               patches = in.readShort();
            }

            for(int p = 0; p < patches; ++p) {
               data[in.readShort()] = in.readByte();
            }
         }

         frameBits = (short)(0 | 1 << 8 + frame);
         int stride = 1;
         // Mirrored images, or flags already holding -1, use two slots per frame.
         if ((format & 4) != 0 || flags[index] == -1) {
            stride = 2;
         }

         if (frameSlots && target[index + frame * stride] == null || !frameSlots && target[index] == null) {
            Image frameImage = Image.createImage(data, 0, data.length);

            try {
               Thread.sleep(50L);
            } catch (InterruptedException e) {
               ;
            }

            if (frameSlots) {
               target[index + frame * stride] = frameImage;
            } else {
               target[index] = frameImage;
            }

            if ((format & 4) != 0) {
               // The mirror goes in the slot right after its frame: index+frame*2+1 with
               // frameSlots, or index+1 without.
               target[(frameSlots ? index + frame * 2 : index) + 1] = Image.createImage(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), Sprite.TRANS_MIRROR);

               try {
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

         while(++block < frameCount) {
            int patches;
            if ((patches = in.readByte() & 255) == 0) {
               patches = in.readShort();
            }

            in.skipBytes(patches * 3);
         }
      }

      // Overwrites the whole flag byte with the frame count before adding the other bits.
      flags[index] = (byte)frameCount;
      flags[index] |= frameBits;
      if ((format & 4) != 0) {
         flags[index] = (byte)(flags[index] | Byte.MIN_VALUE);
      }

   }

   public static final Image loadImage(DataInputStream in, int index) throws IOException {
      Image image = null;
      if (index >= 0) {
         // The slot is cleared first, so a zero size leaves it null.
         images[index] = null;
      }

      // The format byte is read and ignored.
      in.readByte();
      short size;
      if ((size = in.readShort()) > 0) {
         byte[] data = new byte[size];
         in.readFully(data, 0, size);
         image = Image.createImage(data, 0, size);

         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
            ;
         }

         // A negative index only returns the image without storing it.
         if (index >= 0) {
            images[index] = image;
         }
      }

      return image;
   }

   public static final void drawImage(Image image, int x, int y, int anchor) {
      graphics.drawImage(image, x, y, anchor);
   }

   public static final void drawImageAt(int index, int x, int y, int anchor) {
      graphics.drawImage(images[index], x, y, anchor);
   }

   public static final void drawImageCell(int index, int x, int y, int columns, int rows, int column, int row) {
      Image image = images[index];
      // A 120-pixel-wide image split into 12 columns gives 10-pixel cells, so column 3 starts at x
      // 30.
      int cellWidth = image.getWidth() / columns;
      int cellHeight = image.getHeight() / rows;
      graphics.drawRegion(image, column * cellWidth, row * cellHeight, cellWidth, cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
   }

   // draws the digits right to left, ending at x
   public static final void drawNumber(int index, int value, int digits, int x, int y, int oneSpacing, boolean leadingZeros, boolean singleCell) {
      // The strip holds 12 cells, with cells 0 to 9 being digits. In the loop, digit 10 marks a
      // blank position that is not drawn but still takes up width.
      int digitWidth = getImageWidth(index) / 12;
      int drawX = x - digitWidth;
      int i;
      if (singleCell) {
         // In single-cell mode the value itself is the cell index, so cells 10 and 11 can be
         // reached this way.
         drawImageCell(index, drawX, y, 12, 1, value, 0);
      } else {
         for(i = 0; i < digits; ++i) {
            int digit = 10;
            // For value 205 with 5 digits and no leading zeros, the digits come out as 5, 0 and 2,
            // followed by two blanks. A negative value leaves every position blank.
            if (value > 0) {
               digit = value % 10;
            } else if (value == 0 && (leadingZeros || i == 0)) {
               digit = 0;
            }

            if (digit != 10) {
               drawImageCell(index, drawX, y, 12, 1, digit, 0);
            }

            // A drawn 1 moves the next digit by oneSpacing extra pixels.
            drawX -= digitWidth + (digit == 1 ? oneSpacing : 0);
            value /= 10;
         }

      }
   }

   public static final void drawSpriteRegion(int index, int x, int y, int srcX, int srcY, int width, int height, int transform) {
      Image image = images[index];
      // Indexes below spriteBase have no mirrored copy and keep the runtime transform.
      if (transform == Sprite.TRANS_MIRROR && index >= spriteBase) {
         // mirrored sprites use the pre-mirrored copy in the next slot
         srcX = (image = images[++index]).getWidth() - srcX - width;
         transform = 0;
      }

      graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static final void setSoundMode(int mask, int level) {
      boolean wasMuted = (soundFlags & 3) == 0;
      // For any mask other than 3, a nonzero level becomes -1, so every bit in the mask is set.
      // For example, mask 4 with level 1 sets bit 4, and level 0 clears it.
      if (mask != 3 && level != 0) {
         level = -1;
      }

      soundFlags = (byte)(~mask & soundFlags | mask & level);
      if (mask == 3) {
         if (level == 0) {
            stopMusic();
         } else {
            VolumeControl control;
            // The volume is changed only on a player that is playing.
            if (player != null && player.getState() == Player.STARTED && (control = (VolumeControl)((Controllable)player).getControl("VolumeControl")) != null) {
               control.setLevel(volumeLevels[level - 1]);
            }

            // Coming back from muted, with garage null, starts sound 0.
            if (GameCanvas.garage == null && wasMuted) {
               playSound(0);
            }

         }
      }
   }

   public static final int getSoundMode(int mask) {
      // Mask 3 returns the level from 0 to 3. Any other mask returns 1 if any of its bits is set,
      // otherwise 0.
      if (mask == 3) {
         return mask & soundFlags;
      } else {
         return (mask & soundFlags) > 0 ? 1 : 0;
      }
   }

   public static final void stopMusic() {
      // Each step has its own try, so a failing stop or deallocate still leads to close. The
      // player is cleared only when a sound id is recorded.
      if (currentSound >= 0 && player != null) {
         try {
            player.stop();
         } catch (Exception e) {
            ;
         }

         try {
            player.deallocate();
         } catch (Exception e) {
            ;
         }

         try {
            player.close();
         } catch (Exception e) {
            ;
         }

         player = null;
      }

      currentSound = -1;
   }

   public static final void playSound(int id) {
      if ((soundFlags & 3) != 0) {
         if (soundEnabled) {
            try {
               if (sounds != null && id >= 0 && id < sounds.length && sounds[id] != null) {
                  // Sounds 0 and 1 loop, so asking for the same one while it is playing leaves it
                  // running.
                  if (currentSound >= 0 && player != null && player.getState() == Player.STARTED) {
                     if (currentSound == id && (id == 0 || id == 1)) {
                        return;
                     }
                  }

                  // A player that has finished is closed too, not only one still playing.
                  stopMusic();

                  if (sounds[id] instanceof byte[]) {
                     // last byte selects the MIME subtype
                     byte[] data = (byte[])sounds[id];
                     // The stream leaves out the last byte, which is the MIME index.
                     ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length - 1);
                     Player newPlayer = null;

                     try {
                        // Ids 0 and 1 loop with count -1, which means without end. Every other
                        // sound plays once.
                        byte loopCount = 1;
                        if (id == 1 || id == 0) {
                           loopCount = -1;
                        }

                        (newPlayer = Manager.createPlayer(stream, "audio/" + mimeTypes[data[data.length - 1]])).realize();
                        newPlayer.prefetch();
                        newPlayer.addPlayerListener(midlet);
                        newPlayer.setLoopCount(loopCount);
                        VolumeControl control;
                        if ((control = (VolumeControl)((Controllable)newPlayer).getControl("VolumeControl")) != null) {
                           // The new player starts at the current volume level, which is at least
                           // 1 because of the check above.
                           control.setLevel(volumeLevels[(soundFlags & 3) - 1]);
                        }

                        newPlayer.start();
                        // The player and id are recorded only after start succeeds. On failure the
                        // new player is closed and nothing is kept.
                        currentSound = id;
                        player = newPlayer;
                     } catch (Exception e) {
                        try {
                           newPlayer.close();
                        } catch (Exception closeError) {
                           ;
                        }
                     } finally {
                        try {
                           stream.close();
                        } catch (IOException e) {
                           ;
                        }

                     }
                  } else {
                     short[] tone = (short[])sounds[id];

                     try {
                        // The three values are note, duration and volume, in the order loadSounds
                        // reads them.
                        Manager.playTone(tone[0], tone[1], tone[2]);
                     } catch (Exception e) {
                        ;
                     }
                  }

                  return;
               }

               // With no usable entry for id 1, any music that is playing is stopped.
               if (id == 1 && currentSound >= 0) {
                  stopMusic();
                  return;
               }
            } catch (Exception e) {
               ;
            }

         }
      }
   }

   public static final void loadSounds(DataInputStream in) throws IOException {
      // Every id byte must be below 16, or the store throws and the rest of that entry is dropped.
      sounds = new Object[16];
      Object sound = null;
      int remaining = in.readShort();

      while(true) {
         if (remaining-- <= 0) {
            return;
         }

         try {
            Object entry;
            // Type 4 is encoded audio whose extra last byte selects the MIME type. Type 5 is a
            // tone made of a note byte, a duration short and a volume byte. Any other type ends
            // loading.
            switch(in.readByte()) {
            case 4:
               byte[] data;
               short length = in.readShort();
               data = new byte[length + 1];
               in.readFully(data);
               entry = data;
               break;
            case 5:
               short[] tone = new short[3];
               tone[0] = (short)in.readByte();
               tone[1] = in.readShort();
               tone[2] = (short)in.readByte();
               entry = tone;
               break;
            default:
               return;
            }

            int ids = in.readShort();

            while(true) {
               if (ids-- <= 0) {
                  // After an entry's ids, one trailing short is read and discarded.
                  in.readShort();
                  break;
               }

               // Several ids can share one entry object.
               sounds[in.readByte()] = entry;
            }
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Player events are received but not handled.
    */
   public final void playerUpdate(Player source, String event, Object eventData) {
   }

   // records are 5 bytes: 4 read bytes plus the group's tag
   public static final void loadPackedData(DataInputStream in) throws IOException {
      // The buffer is sized from a total record count read ahead of the groups.
      packedData = new byte[in.readShort() * 5];
      int offset = 0;
      short groups = in.readShort();

      for(; groups > 0; --groups) {
         int records = in.readShort();
         byte tag = in.readByte();
         // The tag is stored plus 43 and wraps as a byte. Tag 2 becomes 45, and tag 100 becomes
         // -113.
         byte storedTag = (byte)(tag + 43);

         for(int i = records; i > 0; --i) {
            // The offset advances 5 per record: 4 bytes read, then the tag.
            in.readFully(packedData, offset, 4);
            offset += 4;
            packedData[offset++] = storedTag;
         }
      }

   }
}
