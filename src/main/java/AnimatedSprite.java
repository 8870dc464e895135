/*
 * Holds a sprite's frames and motion sequences, advances it each tick, and draws it using the
 * shared image tables in GMIDlet. readResources fills frames and sequences from a stream, and
 * instances keeps prototypes that copyFrom, the constructors and readState clone. update runs the
 * current and pending sequences, which set the velocity and frame index, and then moves the
 * sprite. draw picks a direction with computeDirection and blits each enabled part of the current
 * frame. loadImages and unloadImages walk the same frame parts to fill or clear GMIDlet.images and
 * imageFlags.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{
	/**
	 * Each sequence has a 9-short header, with steps from index 9: [0] read position (9 when
	 * started, 0 or -1 when stopped), [1] tick countdown, [2] loops done, [3] loop limit, [4] step
	 * mode, [5] end flags.
	 */
	public short[][] sequences;
	/**
	 * Set by setSequence(index, false); pendingSequence is set by setSequence(index, true), and
	 * update runs both each tick.
	 */
	public short[] currentSequence;
	public short[] pendingSequence;

	public int frameIndex;
	public int direction;
	/**
	 * -1 lets computeDirection derive the direction from velocity; 0 or more overrides it.
	 */
	public int forcedDirection = -1;
	public int posX;
	public int posY;
	public int velocityX;
	public int velocityY;
	public int startVelocityX = 0;
	public int startVelocityY = 0;
	public int maxVelocityX = 200;
	public int maxVelocityY = 5;
	public int maxAge = -1;
	public int age = 0;
	public boolean alive = true;
	/**
	 * -1 draws unscaled; otherwise tenths of the way toward the next frame's size, e.g. width 20,
	 * target 30, scale 5 gives 20 + (50+5)/10 = 25.
	 */
	public int scale = -1;
	public short startX;
	public short startY;
	public int speed = 100;
	public boolean active = false;
	public int typeId;
	/**
	 * Byte 0 is the kind, bytes 1-4 the left, top, right and bottom bounds, then 4 bytes per part:
	 * signed x and y offsets and a big-endian part id.
	 */
	public byte[][] frames;
	public int frameVariant;
	/**
	 * Copies made from this type's prototype; on a copy it is the count at copy time.
	 */
	public int refCount;
	/**
	 * Bit k enables part k of the frame; -1 enables every part.
	 */
	public int frameBits = -1;
	public int currentSequenceIndex = -1;
	/**
	 * Optional per-frame part masks; frameMaskIndex selects one in place of frameBits.
	 */
	public int[] frameMasks[];
	public int frameMaskIndex = -1;
	static public AnimatedSprite[] instances;

	/**
	 * Loads the image behind every part of every frame, but only once a copy exists. Bits 8 and up
	 * of imageFlags mark loaded levels and the low 7 bits hold the level count; a load is skipped
	 * when the chosen bit is already set.
	 */
	public final void loadImages(int level)
	{

		// Level 1 gives bit 9, 0x200.
		short bitPos = (short) (1 << (8 + level));
		if (refCount > 0)
			for (int i = 0; i < frames.length; i++)
			{
				byte[] frame = frames[i];
				int j = 5;
				while (j < frame.length)
				{
					// skip the part offset
					j += 2;
					// Bytes are signed, so each is masked before the two are joined.
					short partId = (short) frame[j++];
					partId &= 0xFF;
					partId <<= 8;
					partId |= (short) (frame[j++] & 0xFF);
					// Part definitions in packedData are 5 bytes; the fifth is the image id.
					int partPos = partId * 5;
					int imgId = GMIDlet.packedData[partPos + 4] & 0xFF;
					short flags = GMIDlet.imageFlags[imgId];
					int frameCount = flags & 0x7F;
					int lev = level;
					short mask = 0;
					// A negative level tests every level bit at once, so loading happens only when
					// none is set, and the negative level is passed on.
					if (level < 0)
					{
						for (int k = 0; k < frameCount; k++)
						{
							mask |= 1 << (8 + k);
						}
					} else if (frameCount - 1 < level)
					{
						if (frameCount > 0)
						{
							lev = frameCount - 1;
						}
						mask = (short) (1 << (8 + lev));
					} else
					{
						mask = bitPos;
					}
					if ((GMIDlet.imageFlags[imgId] & mask) == 0)
					{

						int resourceId = imgId - GMIDlet.spriteBase;
						DataInputStream is = null;
						try
						{
							GMIDlet.loadImageFrames(
								is = new DataInputStream(getClass().getResourceAsStream("/s" + resourceId)), imgId,
								lev, true);
							// Any exception, including a missing resource, is dropped and the
							// image slot is left as it was.
							is.close();
						} catch (Exception e)
						{
						}
					}
				}
			}
	}

	/**
	 * Clears every image used by this sprite's parts, whatever refCount is. Flag 0x80 means a
	 * mirrored copy sits right after each image.
	 */
	public final void unloadImages()
	{
		for (int i = 0; i < frames.length; i++)
		{
			byte[] frame = frames[i];
			int j = 5;
			while (j < frame.length)
			{
				// skip the part offset
				j += 2;
				short partId = (short) frame[j++];
				partId &= 0xFF;
				partId <<= 8;
				partId |= (short) (frame[j++] & 0xFF);
				int partPos = partId * 5;
				int imgId = GMIDlet.packedData[partPos + 4] & 0xFF;
				short flags = GMIDlet.imageFlags[imgId];
				int frameCount = flags & 0x7F;
				if (frameCount < 2)
				{
					GMIDlet.images[imgId] = null;
					if ((flags & 0x80) != 0)
					{
						GMIDlet.images[imgId + 1] = null;
					}
				} else
				{
					// mirrored images are stored next to each frame
					int step = 1;
					if ((flags & 0x80) != 0)
					{
						step = 2;
					}
					// With mirroring, 3 levels clear slots imgId to imgId+5.
					for (int k = 0; k < frameCount; k++)
					{
						GMIDlet.images[imgId + step * k] = null;
						if ((flags & 0x80) != 0)
						{
							GMIDlet.images[imgId + step * k + 1] = null;
						}
					}
				}
				// Zeroing the flags clears the loaded bits, so a later loadImages will load this
				// image again.
				GMIDlet.imageFlags[imgId] = 0;
			}
		}
	}

	static
	{
		// Source and target regions passed to drawScaled must each fit in these 800 pixels.
		pixelBuffer = new int[32 * 25];
		scaledBuffer = new int[32 * 25];
	}

	static private int[] pixelBuffer, scaledBuffer;

	/**
	 * Skips parts that are off screen horizontally; otherwise it maps each source pixel to a
	 * target pixel, e.g. width 10 into 20 sends column 3 to column 6. When enlarging, target
	 * pixels that nothing maps to keep older buffer contents.
	 */
	static public final void drawScaled(Graphics g, Image img, int x, int y, int width, int height, int tgtWidth,
		int tgtHeight, int x0, int y0)
	{
		if (x0 + tgtWidth < 0 || x0 > GameCanvas.width)
		{
			return;
		}
		img.getRGB(pixelBuffer, 0, width, x, y, width, height);
		for (int yi = 0; yi < height; yi++)
		{
			int iy = yi * tgtHeight / height;
			int yrow = yi * width;
			int tryrow = iy * tgtWidth;
			for (int xi = 0; xi < width; xi++)
			{
				int ix = xi * tgtWidth / width;
				scaledBuffer[tryrow + ix] = pixelBuffer[yrow++];
			}
		}
		try
		{
			// Alpha is processed, and any drawing exception is dropped.
			g.drawRGB(scaledBuffer, 0, tgtWidth, x0, y0, tgtWidth, tgtHeight, true);
		} catch (Exception e)
		{
		}
	}

	/**
	 * Clones prototype i, which must already be in instances.
	 */
	public AnimatedSprite(int i)
	{
		copyFrom(instances[i]);
	}

	public AnimatedSprite()
	{
	}

	public AnimatedSprite(AnimatedSprite sprite)
	{
		copyFrom(sprite);
	}

	/**
	 * Reads a type byte, clones that prototype, then applies key/value overrides. Unknown keys
	 * consume no value bytes, and byte values are signed.
	 */
	public void readState(DataInputStream is) throws IOException
	{
		typeId = is.readByte();
		copyFrom(instances[typeId]);
		frameVariant = 0;
		short numParams = is.readShort();
		while (--numParams >= 0)
		{
			byte key = is.readByte();
			switch (key)
			{
			case 0:
				maxAge = is.readShort();
				break;
			case 1:
				startX = is.readShort();
				break;
			case 2:
				startY = is.readShort();
				break;
			case 3:
				startVelocityX = is.readByte();
				break;
			case 4:
				startVelocityY = is.readByte();
				break;
			case 5:
				alive = is.readBoolean();
				break;
			case 8:
				maxVelocityX = is.readByte();
				break;
			case 9:
				// Stored as 100 times the byte.
				speed = 100 * is.readByte();
				break;
			case 10:
				maxVelocityY = is.readByte();
				break;
			case 11:
				frameVariant = is.readByte();
				break;
			case 12:
				currentSequenceIndex = is.readByte();
				break;
			}
		}
	}

	/**
	 * Stream layout: two ignored shorts, a long whose bit 0 says frames carry part masks, the
	 * frames, then the sequences.
	 */
	public final void readResources(DataInputStream is) throws IOException
	{
		is.readShort();
		is.readShort();
		long propertyFlags = is.readLong();
		boolean hasPartMasks = (propertyFlags & 1) != 0;
		short numFrames = is.readShort();
		frames = new byte[numFrames][];
		for (int i = 0; i < numFrames; i++)
		{
			short numParts = is.readShort();
			// 5 header bytes plus 4 per part.
			byte[] frame = new byte[5 + numParts * 4];
			// Read mask, if any
			if (hasPartMasks)
			{
				// With masks, the mask count and ints sit between the header and the parts in the
				// stream.
				is.readFully(frame, 0, 5);
				short numMasks = is.readShort();
				if (numMasks > 0)
				{
					if (frameMasks == null)
					{
						// Created on first use, so frames without masks stay null.
						frameMasks = new int[numFrames][];
					}
					frameMasks[i] = new int[numMasks];
					for (int maskPos = 0; maskPos < numMasks; maskPos++)
					{
						frameMasks[i][maskPos] = is.readInt();
					}
				}
				is.readFully(frame, 5, frame.length - 5);
			} else
			{
				is.readFully(frame);
			}
			frames[i] = frame;
		}
		sequences = new short[is.readShort()][];

		for (int i = 0; i < sequences.length; ++i)
		{
			short numParams = is.readShort();
			byte seqMask = is.readByte();
			// Mode 4 steps take 2 shorts each, other modes 4; e.g. 3 steps in mode 0x10 gives 21.
			int seqLength = 9 + numParams * (seqMask == 4 ? 2 : 4);
			short[] sequence = new short[seqLength];
			sequence[4] = seqMask;
			sequence[3] = is.readByte();
			sequence[5] = is.readByte();
			// -1 at [0] keeps runSequence from running the sequence until setSequence starts it.
			sequence[0] = -1;
			sequence[1] = -1;
			for (int j = 9; j < seqLength; j++)
			{
				sequence[j] = is.readShort();
			}
			sequence[6] = 32767;
			sequences[i] = sequence;
		}
	}

	public final void activate()
	{
		active = true;
		age = 0;
	}

	public final void deactivate()
	{
		active = false;
	}

	/**
	 * Compares the position-offset bounding boxes on both axes; touching edges count as a hit.
	 */
	public final boolean collidesWith(AnimatedSprite obj)
	{
		if (posX + getRight() >= obj.posX + obj.getLeft() && posX + getLeft() <= obj.posX + obj.getRight()
			&& posY + getBottom() >= obj.posY + obj.getTop() && posY + getTop() <= obj.posY + obj.getBottom())
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns false when inactive or dead. Flip 2 means horizontally mirrored source pixels, for
	 * kind 2 facing direction 3.
	 */
	public final boolean draw(int tx, int ty)
	{
		if (!active || !alive)
		{
			return false;
		}
		int x = tx + posX;
		int y = ty + posY;
		direction = computeDirection();
		int flip = 0;
		byte[] frame = frames[frameIndex];
		byte spriteKind = frame[0];
		switch (direction)
		{
		case 1:
			if (spriteKind == 4)
			{
				flip = 270;
			}
			break;
		case 2:
			if (spriteKind == 3)
			{
				flip = 1;
			} else if (spriteKind == 4)
			{
				flip = 180;
			}
			break;
		case 3:
			if (spriteKind == 2)
			{
				flip = 2;
			} else if (spriteKind == 4)
			{
				flip = 90;
			}
			break;
		}
		int mask;
		if (frameMaskIndex >= 0 && frameMasks != null && frameMasks[frameIndex] != null)
		{
			mask = frameMasks[frameIndex][frameMaskIndex];
		} else
		{
			mask = frameBits;
		}
		// j starts past the 5-byte header; k is the mask bit of the current part.
		int j = 5;
		int k = 1;
		while (j < frame.length)
		{
			if ((mask & k) == 0)
			{
				// A disabled part still advances j by its 4 bytes.
				j += 4;
				k <<= 1;
				continue;
			}
			k <<= 1;
			int partX = frame[j++];
			int partY = frame[j++];
			short partId = (short) (frame[j++] & 0xFF);
			partId <<= 8;
			partId |= (short) (frame[j++] & 0xFF);
			int partDef = partId * 5;
			// packedData bytes are signed; adding 256 maps them to 0..255.
			int srcX = GMIDlet.packedData[partDef++];
			if (srcX < 0)
			{
				srcX += 256;
			}
			int srcY = GMIDlet.packedData[partDef++];
			if (srcY < 0)
			{
				srcY += 256;
			}
			int variant = 0;
			byte width = GMIDlet.packedData[partDef++];
			byte height = GMIDlet.packedData[partDef++];
			int packedImageId = GMIDlet.packedData[partDef];
			if (packedImageId < 0)
			{
				packedImageId += 256;
			}
			int imgMask = GMIDlet.imageFlags[packedImageId];
			// The variant applies only when below the image's level count; otherwise level 0 is
			// drawn.
			if (frameVariant < (imgMask & 127))
			{
				variant = frameVariant;
			}
			Image img = null;
			// With mirrored copies each variant takes two slots, e.g. id 10, variant 2 gives slot
			// 14, mirror at 15.
			int imageV2 = packedImageId + variant;
			if ((imgMask & 128) != 0)
			{
				imageV2 += variant;
			}
			if (flip == 2 && (imgMask & 128) != 0)
			{
				int fullImageWidth = GMIDlet.images[imageV2].getWidth();
				img = GMIDlet.images[++imageV2];
				// Mirrors the source x, e.g. image width 64, srcX 10, width 16 gives 38.
				srcX = fullImageWidth - srcX - width;
			} else
			{
				img = GMIDlet.images[imageV2];
				if (flip == 2)
				{
					srcX = img.getWidth() - srcX - width;
				}
			}
			// These kinds mirror part offsets about the origin, e.g. direction 3, partX 4, width
			// 10 gives -14.
			if (spriteKind == 2 || spriteKind == 4 || spriteKind == 8)
			{
				switch (direction)
				{
				case 2:
					partY = -partY - height;
					break;
				case 3:
					partX = -partX - width;
					break;
				}
			}
			partX += x;
			partY += y;
			// Draws the part scaled toward the size of the next frame's first part, or toward half
			// size at the last scaled frame. Growth is centered horizontally and extends upward,
			// and the method returns true after that part.
			if (scale > -1)
			{
				int origWidth, origHeight;
				// This path casts to Racer, so only a Racer may have scale set.
				if (frameIndex < ((Racer) this).frameScale - 1)
				{
					frame = frames[frameIndex + 1];
					// Bytes 7-8 are the first part's id; adding 2 skips srcX and srcY.
					partDef = ((short) ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF)) * 5;
					partDef += 2;
					origWidth = GMIDlet.packedData[partDef++];
					origHeight = GMIDlet.packedData[partDef];
				} else
				{
					origWidth = width >> 1;
					origHeight = height >> 1;
				}
				origWidth = width + ((origWidth - width) * scale + 5) / 10;
				origHeight = height + ((origHeight - height) * scale + 5) / 10;

				partX = partX - (origWidth - width) / 2;
				partY = partY - (origHeight - height);
				drawScaled(GMIDlet.graphics, img, srcX, srcY, width, height, origWidth, origHeight, partX, partY);
				return true;
			} else
			{
				GMIDlet.graphics.drawRegion(img, srcX, srcY, width, height, 0, partX, partY, Graphics.TOP | Graphics.LEFT);
			}
		}
		return false;
	}

	/**
	 * Direction 0 follows negative Y velocity, 1 positive X, 2 positive Y, 3 negative X. Kinds 1
	 * and 2 use only X, kind 3 only Y, and kind 4 the larger axis. With no velocity on that axis
	 * the previous direction is kept if valid, otherwise 3 or 0; other kinds keep it unchanged.
	 */
	public final int computeDirection()
	{
		if (forcedDirection >= 0)
		{
			return direction = forcedDirection;
		}
		int newDir = direction;
		byte spriteKind = frames[frameIndex][0];
		switch (spriteKind)
		{
		case 1:
		case 2:
			if (velocityX != 0)
			{
				if (velocityX < 0)
				{
					newDir = 3;
				} else
				{
					newDir = 1;
				}
			} else
			{
				if (newDir != 1 && newDir != 3)
				{
					newDir = 3;
				}
			}
			break;
		case 3:
			if (velocityY != 0)
			{
				if (velocityY < 0)
				{
					newDir = 0;
				} else
				{
					newDir = 2;
				}
			} else
			{
				if (newDir != 2 && newDir != 0)
				{
					newDir = 0;
				}
			}
			break;
		case 4:
			// Ties go to the vertical axis, e.g. vx 3 and vy -3 give 0.
			if (Math.abs(velocityY) < Math.abs(velocityX))
			{
				if (velocityX != 0)
				{
					if (velocityX < 0)
					{
						newDir = 3;
					} else
					{
						newDir = 1;
					}
				}
			} else if (velocityY != 0)
			{
				if (velocityY < 0)
				{
					newDir = 0;
				} else
				{
					newDir = 2;
				}
			}
			break;
		}
		return newDir;
	}

	public void update()
	{
		if (!active)
			return;
		// Sequences run before moving, so the velocity a step sets applies in the same tick.
		runSequence(currentSequence);
		runSequence(pendingSequence);
		posX = posX + velocityX;
		posY = posY + velocityY;
		age++;
		// A maxAge of 0 or less never expires.
		if (maxAge > 0 && age > maxAge)
		{
			alive = false;
			deactivate();
		}
	}

	public final void setSequence(int index, boolean forceIfCurrent)
	{
		short[] seq = sequences[index];
		// Position 9 and countdown 0 make the next runSequence read the first step at once.
		seq[0] = 9;
		seq[1] = seq[2] = 0;
		if (forceIfCurrent)
		{
			pendingSequence = seq;
		} else
		{
			currentSequence = seq;
			currentSequenceIndex = index;
		}
	}

	/**
	 * Reads the frame field of step frame, e.g. step 2 in mode 0x10 is index 9+3+8 = 20; modes
	 * without a frame field leave frameIndex unchanged.
	 */
	public final void setFrame(int sequenceIndex, int frame)
	{
		short[] seq = sequences[sequenceIndex];
		if ((seq[4] & 0x10) > 0 || seq[4] == 4)
		{
			int pos;
			if (seq[4] != 4)
			{
				pos = 3 + frame * 4;
			} else
			{
				pos = 1 + frame * 2;
			}
			frameIndex = seq[9 + pos];
		}
	}

	/**
	 * Each tick decrements the countdown and reads steps while it reaches -1, so a step lasts its
	 * duration in ticks and a 0-duration step is replaced in the same tick.
	 */
	public final void runSequence(short[] run)
	{
		if (run == null)
			return;
		if (run[0] > 0)
		{
			while (--run[1] == -1)
			{
				// Past the last step, one loop is counted. A positive limit stops the run,
				// applying end flags 2 (die), 4 (deactivate), 0x10 (stop pending) and 8 (clear
				// HUD), and zeroes the velocity. A limit of 0 loops forever.
				if (run[0] == run.length)
				{
					run[2]++;
					if (run[2] >= run[3] && run[3] > 0)
					{
						run[0] = 0;
						if ((run[5] & 2) > 0)
						{
							alive = false;
						}
						if ((run[5] & 4) > 0)
						{
							deactivate();
						}
						if ((run[5] & 0x10) > 0)
						{
							stopSequence(pendingSequence);
						}
						if ((run[5] & 8) > 0)
						{
							Garage.instance.clearHud(this);
						}
						velocityX = 0;
						velocityY = 0;
						if (run == currentSequence)
						{
							currentSequence = null;
							currentSequenceIndex = -1;
						}
						break;
					} else
					{
						run[0] = 9;
						// Other modes set the countdown to 0 so the first step is read again this
						// tick; modes 2 and 3 leave it at -1, so later decrements never reach -1
						// again.
						if (run[4] != 2 && run[4] != 3)
						{
							run[1] = 0;
						}
					}
				} else
				{
					run[1] = run[run[0]++];
					int nextVelocityX = 0, nextVelocityY = 0;
					if (run[4] != 4)
					{
						nextVelocityX = run[run[0]++];
						nextVelocityY = run[run[0]++];
					}
					if ((run[4] & 0x10) > 0 || run[4] == 4)
					{
						frameIndex = run[run[0]++];
					}
					// Kind 2 facing left mirrors the step's X velocity.
					if (frames[frameIndex][0] == 2 && computeDirection() == 3)
					{
						nextVelocityX = -nextVelocityX;
					}
					// Low nibble 0 sets the velocity, 1 adds to it, and other values leave it
					// unchanged.
					switch (run[4] & 0xF)
					{
					case 0:
						velocityX = nextVelocityX;
						velocityY = nextVelocityY;
						break;
					case 1:
						velocityX += nextVelocityX;
						velocityY += nextVelocityY;
						break;
					}
				}
			}
		}
	}

	static public final void stopSequence(short[] run)
	{
		if (run != null)
		{
			run[0] = -1;
		}
	}

	/**
	 * X is clamped to plus or minus maxVelocityX; Y is clamped to 0..maxVelocityY, so vy -2 gives
	 * 0.
	 */
	public final void setVelocity(int vx, int vy)
	{
		velocityX = vx;
		if (velocityX > maxVelocityX)
		{
			velocityX = maxVelocityX;
		} else if (velocityX < -maxVelocityX)
		{
			velocityX = -maxVelocityX;
		}
		velocityY = vy;
		if (velocityY > maxVelocityY)
		{
			velocityY = maxVelocityY;
		} else if (velocityY < 0)
		{
			velocityY = 0;
		}
	}

	public final void reset()
	{
		posX = startX;
		posY = startY;
		velocityX = startVelocityX;
		velocityY = startVelocityY;
		if (sequences != null)
		{
			for (int i = 0; i < sequences.length; i++)
			{
				short[] run = sequences[i];
				// Position 0 leaves every sequence stopped until setSequence.
				run[0] = 0;
				run[1] = 0;
			}
			currentSequenceIndex = -1;
		}
		forcedDirection = -1;
		direction = computeDirection();
	}

	public final int getLeft()
	{
		int dir;
		if (forcedDirection != -1)
		{
			dir = forcedDirection;
		} else
		{
			dir = direction;
		}
		// Facing 3 mirrors the box, e.g. left 2 and right 10 become -10 and -2.
		if (dir == 3)
		{
			return -frames[frameIndex][3];
		}
		return frames[frameIndex][1];
	}

	public final int getTop()
	{
		return frames[frameIndex][2];
	}

	public final int getRight()
	{
		int dir;
		if (forcedDirection != -1)
		{
			dir = forcedDirection;
		} else
		{
			dir = direction;
		}
		if (dir == 3)
		{
			return -frames[frameIndex][1];
		}
		return frames[frameIndex][3];
	}

	public final int getBottom()
	{
		return frames[frameIndex][4] - 1;
	}

	static public final void initInstances(int count)
	{
		instances = new AnimatedSprite[count];
	}

	/**
	 * frames and frameMasks are shared with obj. The first copy of a type also shares obj's
	 * sequence arrays, while later copies get their own arrays so their run state is separate.
	 */
	public final void copyFrom(AnimatedSprite obj)
	{
		typeId = obj.typeId;
		frameVariant = obj.frameVariant;
		frames = obj.frames;
		alive = obj.alive;
		posX = obj.posX;
		posY = obj.posY;
		velocityX = obj.velocityX;
		velocityY = obj.velocityY;
		startX = obj.startX;
		startY = obj.startY;
		startVelocityX = obj.startVelocityX;
		startVelocityY = obj.startVelocityY;
		maxVelocityX = obj.maxVelocityX;
		maxVelocityY = obj.maxVelocityY;
		speed = obj.speed;
		maxAge = obj.maxAge;
		frameMasks = obj.frameMasks;
		refCount = ++instances[typeId].refCount;
		if (refCount > 1)
		{
			sequences = new short[obj.sequences.length][];
			for (int i = 0; i < sequences.length; i++)
			{
				sequences[i] = new short[obj.sequences[i].length];
				System.arraycopy(obj.sequences[i], 0, sequences[i], 0, sequences[i].length);
			}
		} else
		{
			sequences = obj.sequences;
		}
		direction = computeDirection();
	}
}
