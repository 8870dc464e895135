/*
 * Racer is a car on the track: the player's car only copies its position from Garage, while each
 * rival drives itself tick by tick. readState loads a rival's settings as tagged records and fills
 * gaps from the static type tables. update moves the car along the track in 4-bit fixed point,
 * chooses its target speed and lane from the player, track objects and other rivals, then places
 * the sprite on a screen row or near the horizon. Each racer placed on the road is appended to the
 * shared static drawQueue. updateAll resets that queue, updates every car, then sorts the queue by
 * track position.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Racer extends AnimatedSprite {
	public static byte bumpOffset;

    /**
     * Shared by all racers and allocated with 6 slots by the first constructor call; drawCount is
     * the number of filled slots and is reset only by updateAll.
     */
    public static Racer[] drawQueue;
	public static int drawCount = 0;
    public byte typeIndex = -1;
    public byte frameScale = 10;
    public byte[] stepValues = null;
    public int trackPos;
    public int lanePos;
    public int lapCount;
    public int lastLapIndex = -1;
    public int targetLane;
    public int segmentLabel;
    public int fuel;
    public int tolerance;
   	public int velocity;
    /**
     * Speed with 4 fraction bits; velocity is always this shifted right by 4, so an acceleration
     * of 8 gains one whole unit every two ticks.
     */
    public int velocityFixed;
    public int targetSpeed;
    public byte baseOffset;
	/**
	 * trackPos times 16 plus a fraction; per tick it advances by velocity, so a velocity of 16
	 * moves one track unit.
	 */
	public int trackPosFixed;
	public int rawOffset;
	public int acceleration = 0;
	/**
	 * While set, update steers the car toward the rangeX edge, and reaching that edge starts the
	 * cooldown.
	 */
	public boolean overtaking = false;
	/**
	 * Ticks left in a stop; while nonzero the car neither moves forward nor picks a new target
	 * speed.
	 */
	public int cooldown = 0;
	// Set by the race and never read.
	public int topSpeed;
	public int lastTick;
	public boolean pitFrozen;


    public static byte[] baseValues;
    public static byte[] defaultValues;
    public static byte[] lookupTable;
    public static int bumpSoundDelay;

	public Racer()
	{
		initialize();
	}

    private void initialize()
    {
		if (drawQueue == null)
			drawQueue = new Racer[6];
        fuel = 100;
    }

    public final void readState(DataInputStream stream) throws IOException
    {
    	// Number of records; each record starts with a tag byte and then a payload whose size
    	// depends on the tag.
    	short count = stream.readShort();

		do
		{
			// Decrementing before the test means a count of zero or less reads no records.
			if (--count < 0)
				break;

			byte state = stream.readByte();

			switch (state) {
				case 0:
					// Tag 0 writes a static on GameCanvas, not a field of this racer.
					GameCanvas.extraCount = stream.readShort();
				continue;
				case 1:
					tolerance = stream.readInt();
				continue;
				case 3:
					stepValues = new byte[stream.readShort()];
					stream.readFully(stepValues, 0, stepValues.length);

					if (stepValues != null) {
						// When the chosen car is 0, every step value is raised by three times the
						// first difficulty entry before the starting target speed is taken.
						if (GameCanvas.selectedCar == 0) {
							for (int i = 0; i < stepValues.length; i++)
								stepValues[i] += 3 * Garage.difficultyMultipliers[0];
						}

						targetSpeed = stepValues[0];
					}
				continue;
				case 5:
					frameScale = stream.readByte();
				continue;
				case 6:
					trackPos = stream.readInt(); // track position
					// Clears the fraction bits, so a position of 100 becomes 1600.
					trackPosFixed = trackPos << 4; // fixed position
				continue;
				case 7:
					rawOffset = stream.readByte();
					// The stored byte is doubled, so the lane range is -256 to 254; setting
					// targetLane too keeps the car from drifting at the start.
					rawOffset = rawOffset * 2;
					lanePos = rawOffset;
					targetLane = lanePos;
				continue;
				case 8:
					typeIndex = stream.readByte();
				continue;
				case 9:
					baseOffset = stream.readByte();
				continue;

				// Unknown tags, including 2 and 4, read nothing after the tag byte.
				default:
				continue;
			}

		} while (true);

		// Defaults are applied after the loop, so the order of the records does not matter,
		// baseOffset included. If tag 3 is missing, or tag 1 is missing or zero, typeIndex must
		// have come from a tag 8 record, because the initial -1 throws
		// ArrayIndexOutOfBoundsException.
		if (stepValues == null)
			initStepValues(baseValues[typeIndex]);

		if (tolerance == 0)
			tolerance = defaultValues[typeIndex];

		lastLapIndex = -1;
		lapCount = 0;

		// The superclass reads the rest of the stream, so this call has to come last.
		super.readState(stream);
    }
	
	/**
	 * Only lane matters: targetLane moves by the full amount and lanePos by half, so lane 10 gives
	 * -10 and -5, and the lane easing at the end of update covers the remaining 5.
	 */
	public final void shiftPosition(int lane, int track, int speed)
	{
		targetLane -= lane;
		lanePos -= lane >> 1;
	}

	public final void update()
	{
		int segmentId;

		// Inactive racers are not queued, so they are not drawn this frame.
		if ( !super.active )
			return;

		super.update();
		Racer player = Garage.playerCar;

		if ( this == player )
		{
			// The player car only mirrors Garage's state and is queued; the early return skips all
			// rival logic.
			trackPos = Garage.instance.segmentPos + 1;
			lanePos = posX - Garage.trackBaseX;
			posY = Garage.instance.rowY[1];

			drawQueue[drawCount] = this;
			drawCount++;
			return;
		}
		
		// Increase or decrease speed
		if (cooldown == 0) {
			// Speed moves toward the target by acceleration/16 per tick with no clamp, so it can
			// step past the target and come back the next tick.
			int speedDelta = targetSpeed - velocity;
			if (speedDelta > 0) {
				velocityFixed += acceleration;
				velocity = velocityFixed >> 4;
			}
			else if (speedDelta < 0) {
				velocityFixed -= acceleration;
				velocity = velocityFixed >> 4;
			}

			// Move forward
			
			trackPosFixed += velocity;
			trackPos = trackPosFixed >> 4;

			// A single subtraction wraps one lap; the reset drops the fraction bits. With
			// trackLength 1000, position 1003 becomes 3 and lapCount goes up by one.
			if (trackPos >= Garage.trackLength) {
				trackPos -= Garage.trackLength;
				trackPosFixed = trackPos << 4;
				lapCount++; // Lap complete
			}
		}
		
		if (overtaking && cooldown == 0)
		{ 
			targetLane = Garage.rangeX - getLeft() + getRight();
			
			int laneDelta = targetLane - lanePos;
			
			if (laneDelta > 0)
			{
				if (laneDelta > 3)
					lanePos += 3;
				else
					lanePos = targetLane;
			}
			else if (laneDelta < 0)
			{
				if (laneDelta < -3)
					lanePos -= 3;
				else
					lanePos = targetLane;
			}
			
			if (lanePos >= Garage.rangeX) {
				// Math.abs of nextInt % n gives 0 to n-1, so with pitTimeData[1] = 5 the stop
				// lasts 50, 60, 70, 80 or 90 ticks.
				cooldown = 50 + Math.abs(GameCanvas.random.nextInt() % Garage.pitTimeData[1]) * 10;
			}
		}
		else if (cooldown > 0)
		{
			if (--cooldown == 0)
			{
				// Recording the lap stops the trigger below from firing again on the same lap.
				lastLapIndex = lapCount;
				overtaking = false;
				velocity = 1; // Restart at the lowest velocity
				velocityFixed = velocity << 4;
				targetSpeed = stepValues[0];
			}
		}
		
		// Starts the pit run once per lap: the lap count must equal this type's levelTable entry
		// and the car must be past twice the length of pieceData[0].
		if (lastLapIndex != lapCount && trackPos > 2 * GameCanvas.pieceData[0].length && lapCount == Garage.levelTable[typeIndex])
			overtaking = true;

		if ( cooldown == 0 )
		{
			int delta = Garage.trackDistance( player.trackPos, trackPos, Garage.segmentCount >> 1 );

			if ( Math.abs( delta ) < tolerance )
			{
				// With base value 60, stepValues is 60, 50, 55, so this call gets (50, 60), the
				// delta < 0 case below gets (55, 50) and the far case gets (50, 60).
				targetSpeed = Garage.randomBetween( stepValues[1], stepValues[0] );

				// When the car overlaps the player's lane span and is at least 24 units away,
				// targetLane is set 29 plus a bound beyond the player on the car's own side.
				if  ( (delta >= 24 || delta <= -24) && player.lanePos + Garage.rightLimit > lanePos + getLeft() && player.lanePos - Garage.leftLimit < lanePos + getRight() )
				{
					if ( player.lanePos < lanePos && lanePos < Garage.rangeX - 29 )
					{
						if ( targetLane < 29 + Garage.rightBound + player.lanePos )
							targetLane = 29 + Garage.rightBound + player.lanePos;
					}
					else if ( targetLane > -29 - Garage.leftBound + player.lanePos )
						targetLane = -29 - Garage.leftBound + player.lanePos;
				}
			}
			else
			if ( delta < 0 )
				targetSpeed = Garage.randomBetween( stepValues[2], stepValues[1] );
			else
				targetSpeed = Garage.randomBetween( stepValues[1], stepValues[0] );

			// Slow down on some surface kinds
			
			segmentId = Garage.pieceIndexes[segmentLabel];

			// Every branch above assigns targetSpeed again each tick, so these cuts do not
			// compound; with 60 and piece 2, 60 - 18 = 42.
			if ( segmentId != 0 )
			{
				switch ( segmentId )
				{
						case 1:
						case 5:
						case 10:
						case 11:
						case 12:
						case 13: targetSpeed -= 25 * targetSpeed / 100; break;
						case 2:
						case 6: targetSpeed -= 30 * targetSpeed / 100; break;
						case 3:
						case 7: targetSpeed -= 35 * targetSpeed / 100; break;
						case 4:
						case 8: targetSpeed -= 40 * targetSpeed / 100; break;
				}
			}
		}

	    // Render vehicle on track or horizon

		boolean renderOnTrack = false;
	    // The window runs from segmentPos to half a segmentCount ahead. The second clause handles
	    // a wrap: with trackLength 1000, segmentPos 980 and segmentCount 80, the cutoff is 1020,
	    // so positions up to 20 are also visible.
	    int renderCutoff = Garage.instance.segmentPos + (Garage.segmentCount >> 1);

	    if ( trackPos >= Garage.instance.segmentPos && trackPos <= renderCutoff ||
	    		renderCutoff > Garage.trackLength && trackPos <= renderCutoff - Garage.trackLength )
		{
			alive = true;
			renderOnTrack = true;

			drawQueue[drawCount] = this;
			drawCount++;
			
	        segmentId = Math.abs( Garage.trackDistance( trackPos, Garage.instance.segmentPos, Garage.segmentCount >> 1 ) );
			byte row = Garage.segmentIndex[segmentId % Garage.segmentIndex.length];
			int distance;
			
			// Collision detection
			
			if (segmentId < Garage.rowCount - 24)
			for (int rowIndex = row; rowIndex < row + 24; ++rowIndex)
			{				
				int mask = Garage.instance.rowSpriteBits[rowIndex];
				int lane = 0;
				while (lane < 17)
				{
					// lane takes only the values 0 and 16, reading two 15-bit fields that store
					// object index plus one, with 0 meaning empty. The break below stops after the
					// first qualifying object in a row.
					int objectIndex = (mask >> lane & 32767) - 1;
					byte objectCategory = -1;

					if ( objectIndex >= 0 && Garage.instance.objectTypes[objectIndex] >= 0 )
					objectCategory = Garage.instance.imageType[ Garage.instance.objectTypes[objectIndex] ];
					
					// Only object types 2, 3 and 11 count
					if ( objectCategory == -1 || objectCategory != 2 && objectCategory != 11 && objectCategory != 3 )
					{
						lane += 16;
						continue;
					}

					// Collision check
					
					byte objectKind = Garage.instance.objectTypes[objectIndex];
					
					if ( Garage.instance.canHit( objectIndex, objectKind, rowIndex, this ) )
					{
						// A hit slows the car only when trackDistance(trackPos, player.trackPos)
						// is between 1 and 35, and it sets velocity to 30.
						if ( (distance = Garage.trackDistance( trackPos, player.trackPos, Garage.segmentCount >> 1 )) > 0 && distance < 36 )
						{
							// Objects other than type 3 are removed when hit
							if ( objectCategory != 3 )
								Garage.instance.objectTypes[objectIndex] = -1;
							
							velocity = 30;
							velocityFixed = 30 << 4;
						}
					}
					
					// Steer away from the side the object lies on
					
					short objectSide = Garage.instance.objectOffsets[objectIndex];

					if ( objectSide > 0 && lanePos > 0 )
					{
						// With rangeX 100 and lanePos 40, the target becomes -30, halfway to the
						// other edge.
						targetLane = (lanePos - Garage.rangeX) >> 1;
					}
					
					else if ( objectSide < 0 && lanePos < 0 )
					{
						targetLane = (lanePos + Garage.rangeX) >> 1;
					}
					
					// Keep clear of the player
					
					distance = Garage.trackDistance( player.trackPos, trackPos, Garage.segmentCount >> 1 );
					
					if ( distance > -36 && distance < 36 && !player.collidesWith( this ) )
					{
						if ( player.lanePos < lanePos )
							targetLane = player.lanePos + 29;
						else
							targetLane = player.lanePos - 29;
					}
						
					break;
				}
			}
				
			// This is taken before any pushes. A car with no pending lane change pushes the other
			// car aside; otherwise it moves over itself.
			int deltaLane = targetLane - lanePos;
			
			Racer[] objectsList = Garage.rivalCars;
	            
            Racer car2;

			for ( int otherIndex = 0; otherIndex < objectsList.length; ++otherIndex )
	        if ((car2 = objectsList[otherIndex]) != this && car2.trackPos - 12 < trackPos && trackPos < car2.trackPos + 12)
	        {
	        	// Collision check

	            if ( collidesWith( car2 ) )
	            	// If no lane change pending, push the other racer aside
	            	if (deltaLane == 0)
		                car2.shiftPosition(lanePos - car2.lanePos, Garage.trackDistance( trackPos, car2.trackPos, Garage.segmentCount >> 1 ), velocity);
		            else
		                shiftPosition(car2.lanePos - lanePos, Garage.trackDistance( car2.trackPos, trackPos, Garage.segmentCount >> 1 ), car2.velocity);
	        }

	        if ( cooldown == 0 )
	            if ( lanePos > Garage.rangeX + getLeft() ||
	                 lanePos < -Garage.rangeX + getRight() )
	            {
	                // Off the road: slow down and steer back

	                velocityFixed -= 32;
	                velocity = velocityFixed >> 4;

	                if ( velocity <= 0 )
	                	velocity = velocityFixed = 0;

	        		byte side = Garage.trackDx[ trackPos % Garage.trackDx.length ];
	        		
	        		if ( side == 0 )
		                targetLane = 0;
					else if ( side > 0 )
						targetLane = Garage.rangeX + getLeft();
					else
						targetLane = -Garage.rangeX + getRight();
	            }

			// Move to the side when no other racer and not the player is near
	        if ( cooldown == 0 )
	        {
	        	// This overrides earlier lane targets: with no rival within half a segmentCount
	        	// and the player more than an eighth away, the car follows the side given by
	        	// trackDx.
	        	boolean returnToSide = true;

		        for ( int i = 0; i < Garage.rivalCars.length; ++i )
		            if ( Garage.rivalCars[i] != this && Math.abs( Garage.trackDistance( trackPos, Garage.rivalCars[i].trackPos, Garage.segmentCount >> 1 ) ) < Garage.segmentCount >> 1 )
		            {
		                returnToSide = false;
		                break;
		            }

		            if ( Math.abs( Garage.trackDistance( player.trackPos, trackPos, Garage.segmentCount >> 1 ) ) < (Garage.segmentCount >> 3) )
		                returnToSide = false; // player close

		            if ( returnToSide )
		            {
		            	byte side = Garage.trackDx[ trackPos % Garage.trackDx.length ];

		            	if ( side == 0 )
			              targetLane = 0;
						else if ( side > 0 )
							targetLane = Garage.rangeX - getRight();
						else
							targetLane = -Garage.rangeX - getLeft();
		            }
	        }

			// Position on road
			
			posX = Garage.instance.rowShift[row] + Garage.instance.applyDrag( lanePos, row );
			
			// Interpolate between rows
			if ( row > 12 )
			{
				// For rows above 12, the car is moved between two rows in proportion. With
				// rowWidth 8, segZ 4 and 1 unit past the earlier row, laneX is 8 - 2 = 6.
				int rowWidth = Garage.instance.rowShift[row - 1] - Garage.instance.rowShift[row];
				int segZ = Garage.segmentLengths[row] - Garage.segmentLengths[row - 1];
				int laneX = rowWidth - (segmentId - Garage.segmentLengths[row - 1]) * rowWidth / segZ;
				posX += laneX;
			}
			
			posY = Garage.instance.rowY[row];
			
	        // Animation
			
			int frame = (row * this.frameScale - 1) / Garage.progressScale;
			
			if ( super.currentSequenceIndex != frame )
	        {
	            setFrame( frame, 0 );
	            setSequence( frame, false );
	        }
		}
		
		if ( !renderOnTrack )
		{
		segmentId = Garage.trackDistance( trackPos, Garage.instance.segmentPos, Garage.segmentCount >> 1 );

		if ( segmentId < 0 && segmentId > -12 )
		{
			alive = true;
			posX = Garage.instance.rowShift[0] + Garage.instance.applyDrag( lanePos, segmentId );
			// For a car 1 to 11 units behind, each unit moves it 2 pixels down from row 0; at -5
			// that is 10 pixels.
			posY = Garage.instance.rowY[0] - segmentId * 2;
			
			drawQueue[drawCount] = this;
			drawCount++;
			setFrame( 0, 0 );
			setSequence( 0, false );
			super.update();
		}
		else if (segmentId > -100 && segmentId < 0)
		{
			alive = true;

			// Maps lanePos/rangeX to ±73/3 pixels in 14-bit fixed point; lanePos equal to rangeX
			// gives 24. Cars at the horizon are not added to drawQueue.
			posX = ((((lanePos << 14) / Garage.rangeX) * 73) / 3 ) >> 14;
			posY = 19;
			posX += GameCanvas.centerX;
			
			if (currentSequenceIndex != super.sequences.length - 1)
			{
				setSequence( super.sequences.length - 1, false );
				super.update();
			}
		}
		else
			alive = false;
		}

	    // Slowly adapt to target lane
	    
	    int deltaLane = targetLane - lanePos;

	    // Lane easing applies to every rival, on screen or not, at up to 5 units per tick.
	    if ( deltaLane > 0 )
	    {
	        if ( deltaLane > 5 )
	            lanePos += 5;
	        else
	        	lanePos = targetLane;
	    }
	    else
	    if ( deltaLane < 0 )
	    {
	        if ( deltaLane < -5 )
	            lanePos -= 5;
	        else
	        	lanePos = targetLane;
	    }
	}

	// Update all racers and sort the draw queue by track position
	public static final void updateAll( Racer[] racers, boolean includePlayer )
	{
		int racersLen = racers.length;

		// The queue is rebuilt every frame, and the player is queued first when includePlayer is
		// set.
		drawCount = 0;

		if (includePlayer)
			Garage.playerCar.update(); // Player

		for ( int i = 0; i < racersLen; ++i )
			racers[i].update();
		
		// Alternates forward and backward passes until a forward pass swaps nothing, which leaves
		// the higher trackPos first.
		int swapped = 1;
		
		while (swapped != 0)
		{
			// Cocktail shaker sort, farthest first
			
			swapped = 0;
			
			for (int i = 0; i < drawCount - 1; i++)
			{
				Racer curRacer = drawQueue[i];
				Racer nextRacer = drawQueue[i + 1];
				
				if (curRacer.trackPos < nextRacer.trackPos)
				{
					swapped = 1;
					drawQueue[i] = nextRacer;
					drawQueue[i + 1] = curRacer;
				}
			}

			if (swapped != 0)
			{
				swapped = 0;
				
				for (int i = drawCount - 2; i >= 0; i--)
				{
					Racer curRacer = drawQueue[i];
					Racer nextRacer = drawQueue[i + 1];
					
					if (curRacer.trackPos < nextRacer.trackPos)
					{
						swapped = 1;
						drawQueue[i] = nextRacer;
						drawQueue[i + 1] = curRacer;
					}
				}
			}
		}
	}

	public final void initStepValues( byte baseValue )
	{
		// The addition binds before the mask, so the sum wraps within a byte. Base 60 with offset
		// 6 gives 66, then 66 - 11 = 55 and 66 - 5 = 61.
		byte value = (byte) (baseValue + baseOffset & 255);

    	if ( stepValues == null )
    		stepValues = new byte[3];

    	stepValues[0] = value;
    	stepValues[1] = (byte) (value - value / 6);
    	stepValues[2] = (byte) (value - value / 12);
	}

}
