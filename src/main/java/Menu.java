/*
 * Keeps an ordered Vector of MenuItem rows and shows a scrolling window of them. layoutVisible
 * fits rows from firstVisible into a height budget and sets visibleCount. moveFocus and resetFocus
 * move focusIndex and focusedItem and keep the focused row inside that window, and
 * updateSoftKeyIcons then picks the corner icons. paint draws the title, icons, scroll arrows and
 * help marquee, then the window's rows. handleKey turns key codes into focus moves, choice
 * cycling, or an action on an item, which goes to listener or opens a submenu. wrapText breaks
 * text into lines that fit a pixel width, and the add methods turn those lines into rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * run is the body of the shared static repaintThread that paint starts for animated menus.
 */
public final class Menu implements Runnable
{

	public final void add( MenuItem item ) {
		items.addElement( item );
	}

	/**
	 * Decorations are drawn first in the caller's coordinates. Then g is moved to the row origin,
	 * and each row moves it down by its own spacing plus height.
	 */
	public final void paint( Graphics g ) {
		// repaintThread is static, so one thread serves every menu. Clearing it stops that thread on
		// its next wake.
		if( animated ) {
			if( repaintThread == null ) {
				( repaintThread = new Thread( this ) ).start();
			}
		} else {
			repaintThread = null;
		}
		if( titleIndex >= 0 )
			TextRenderer.drawText( 2, GameCanvas.strings[ titleIndex ].toUpperCase(), width, GameCanvas.titleImage.getHeight(), Graphics.TOP | Graphics.RIGHT );
		int iconSize = GMIDlet.getImageHeight( 42 );
		// leftX maps screen x 1 into the current translated coordinates. Icon cells come from
		// image 42 and are square, sized by its height.
		int leftX = -g.getTranslateX() + 1;
		int rightX = g.getTranslateX() + GameCanvas.width - 1 - iconSize;
		int iconY = height - 1 - iconSize;
		if( leftIcon != -1 )
			GMIDlet.drawImageCell( 42, leftX, iconY, 8, 1, leftIcon, 0 );
		if( rightIcon != -1 )
			GMIDlet.drawImageCell( 42, rightX, iconY, 8, 1, rightIcon, 0 );
		boolean arrowBelow = hasItemsBelow();
		boolean arrowAbove = hasItemsAbove();
		if( arrowBelow || arrowAbove || upArrowHint || downArrowHint ) {
			int iw = GMIDlet.getImageWidth( 31 );
			int cx = GameCanvas.centerX - iw;
			// Arrows sit one arrow-image width above the bottom. For kind 30 they are raised by a
			// further 13 plus the height of image 41. The down arrow goes left of centre and the
			// up arrow right of it.
			int iy = ( kind != 30 ? GameCanvas.height : GameCanvas.height - 13 - GMIDlet.getImageHeight( 41 ) ) - iw;
			if( arrowBelow )
				GMIDlet.drawImageCell( 31, cx - 1, iy, 1, 2, 0, 1 );
			if( arrowAbove )
				GMIDlet.drawImageCell( 31, cx + iw + 1, iy, 1, 2, 0, 0 );
		}
		if( focusedItem != null && focusedItem.helpTextIndex != -1 ) {
			// scrolling help text for the focused item
			marqueeX -= 3;
			if( marqueeX + TextRenderer.stringWidth( 2, GameCanvas.menuTexts[ focusedItem.helpTextIndex ] ) <= 0 )
				marqueeX = width;
			int y = height - GMIDlet.getImageHeight( 42 ) - 5;
			TextRenderer.drawText( 2, GameCanvas.menuTexts[ focusedItem.helpTextIndex ], marqueeX, y, Graphics.BOTTOM | Graphics.LEFT );
		}
		g.translate( offsetX, topMargin );
		int remaining = visibleCount;
		// Draws rows from firstVisible, stopping after visibleCount of them or when items run out.
		for( int index = firstVisible; index < items.size(); index++ )
		{
			MenuItem item = (MenuItem)items.elementAt( index );
			// Only type-0 rows get a style: 1 when focused, 0 otherwise. For kind 10 the focused
			// row also gets image 31 drawn 10 px left of its centred text.
			if( item.type == 0 )
				if( index == focusIndex ) {
					if( kind == 10 ) {
						int w = item.getWidth();
						GMIDlet.drawImageAt( 31, -w / 2 - 10, 3, Graphics.TOP | Graphics.LEFT );
					}
					item.style = 1;
				} else {
					item.style = 0;
				}
			item.paint( g, anchor );
			g.translate( 0, item.spacing + item.getHeight() );
			if( --remaining == 0 )
				break;
		}

	}
    
	/**
	 * DOWN and KEY_NUM8 move down and UP and KEY_NUM2 move up, unless input is locked.
	 */
	public final void handleKey( int key ) {
		// target ends up as the item acted on, or stays null if the key only moved focus or did
		// nothing.
		MenuItem target = null;
		if( ( key == Canvas.DOWN || key == Canvas.KEY_NUM8 ) && !inputLocked ) {
			moveFocus( false );
			parentCanvas.repaint();
		} else if( ( key == Canvas.UP || key == Canvas.KEY_NUM2 ) && !inputLocked ) {
			moveFocus( true );
			parentCanvas.repaint();
		} else if( focusedItem != null && ( focusedItem.type == 0 || focusedItem.type == 8 ) ) {
			// 10, 21 and 20 are raw key codes that activate the item like KEY_NUM5.
			if( key == Canvas.LEFT || key == Canvas.RIGHT || key == 10 || key == 21 || key == 20 || key == Canvas.KEY_NUM5 ) {
				target = focusedItem;
				// LEFT steps the choice backward and the other activation keys step it forward,
				// both wrapping.
				if( focusedItem.content instanceof Object[] && focusedItem.type == 0 ) {
					if( key == Canvas.LEFT ) {
						// With three choices, LEFT from index 0 wraps to 2, and any other
						// activation key from 2 wraps to 0.
						if( --focusedItem.selectedIndex < 0 )
							focusedItem.selectedIndex = ( (Object[])focusedItem.content ).length - 1;
					} else
					if( ++focusedItem.selectedIndex == ( (Object[])focusedItem.content ).length )
						focusedItem.selectedIndex = 0;
				} else if( focusedItem.options != null && focusedItem.options.length > 1 && focusedItem.type == 0 ) {
					if( key == Canvas.LEFT ) {
						if( --focusedItem.selectedIndex < 0 )
							focusedItem.selectedIndex = focusedItem.options.length - 1;
					} else
					if( ++focusedItem.selectedIndex >= focusedItem.options.length )
						focusedItem.selectedIndex = 0;
				} else if( key == Canvas.LEFT || key == Canvas.RIGHT )
					target = null;
			}
			parentCanvas.repaint();
		}
		// KEY_NUM5 reaches the left soft item only while input is unlocked. Keys 21, 20 and 10 reach
		// it even when input is locked.
		if( target == null && ( key == 21 || key == 20 || key == 10 || !inputLocked && key == Canvas.KEY_NUM5 ) && leftSoftItem != null )
			target = leftSoftItem;
		// Key 22 selects the right soft item unless input is locked or the focused item sets
		// blocksRightSoftKey.
		if( target == null && key == 22 ) {
			if( rightSoftItem != null && !inputLocked && ( focusedItem == null || !focusedItem.blocksRightSoftKey ) )
				target = rightSoftItem;
		}
		// A type-3 target holds a Menu in content. The listener is told first and then that menu
		// is shown. Nulling target stops the second notice and sound 5 below.
		if( target != null && target.type == 3 ) {
			if( listener != null )
				listener.handleMenuAction( target, this );			
			parentCanvas.showMenu( (Menu)target.content );
			if( target == parentCanvas.confirmItem ) {
				GMIDlet.playSound( 0 );
			}
			target = null;
		}
		// Any other target goes to the listener and plays sound 5.
		if( target != null ) {
			if( listener != null )
				listener.handleMenuAction( target, this );			
			GMIDlet.playSound( 5 );
		}
	}
    
	/**
	 * Repaints about ten times a second until repaintThread is cleared. It checks again after
	 * sleeping so a cleared menu is not repainted.
	 */
	public final void run() {
		while( repaintThread != null )  {
			try {
				// An interrupt only ends the sleep early; the loop checks repaintThread again.
				Thread.sleep( 100L );
			} catch( InterruptedException _ex ) {
			}
			if( repaintThread == null )
				break;
			parentCanvas.repaint();
		}
	}

	public final boolean hasItemsAbove() {
		if( firstVisible > 0 ) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean hasItemsBelow() {
		// Example: firstVisible 2, visibleCount 4 and 7 items gives 6 < 7, so rows remain below.
		if( firstVisible + visibleCount < items.size() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps a soft item's options[0] through SOFT_KEY_ICONS to an icon cell, so that item must have
	 * at least one option, within the table's 14 entries.
	 */
	public final void updateSoftKeyIcons() {
		// -1 means no icon, and paint skips it. rightIcon is only ever set from rightSoftItem.
		leftIcon = -1;
		rightIcon = -1;
		if( focusedItem != null ) {
			// For kind 10 the left soft item's icon wins over anything the focused item would
			// choose.
			if( leftSoftItem != null && kind == 10 ) {
				leftIcon = SOFT_KEY_ICONS[ leftSoftItem.options[ 0 ] ];
			} else if( focusedItem.type == 0 ) {
				// && binds tighter than ||. Entry 8 is used when content is neither String nor
				// MenuItem and options is null, or when targetIndex is set; otherwise entry 7 is
				// used.
				if( !( focusedItem.content instanceof String ) && !( focusedItem.content instanceof MenuItem ) && focusedItem.options == null || focusedItem.targetIndex != -1 ) {
					leftIcon = SOFT_KEY_ICONS[ 8 ];
				} else {
					leftIcon = SOFT_KEY_ICONS[ 7 ];
				}
			} else if( focusedItem.type == 8 ) {
				leftIcon = SOFT_KEY_ICONS[ 7 ];
			}
		}
		// Falls back to the left soft item when the focused item chose no icon.
		if( leftIcon == -1 && leftSoftItem != null ) {
			leftIcon = SOFT_KEY_ICONS[ leftSoftItem.options[ 0 ] ];
		}		
		if( rightIcon == -1 && rightSoftItem != null ) {
			rightIcon = SOFT_KEY_ICONS[ rightSoftItem.options[ 0 ] ];
		}
	}

	/**
	 * up true moves focus toward index 0. Focus moves at most one item past the visible
	 * window, so one press scrolls by at most one item.
	 */
	public final void moveFocus( boolean up ) {
		if( items.isEmpty() ) {
			return;
		}
		MenuItem prev = focusedItem;
		if( up ) {
			// i is the row just above the window, or 0 at the top. Focus may not go past it in one
			// press.
			int i = Math.max( 0, firstVisible - 1 );
			// bit 8 of scrollFlags disables wrap-around
			if( focusIndex == i && ( scrollFlags & 8 ) == 0 ) {
				// Wraps to the last row and shows the tail. With 10 items and visibleCount 4,
				// firstVisible becomes 6, then layoutVisible refits the window from there.
				focusIndex = items.size() - 1;
				focusedItem = (MenuItem)items.elementAt( focusIndex );
				firstVisible = items.size() - visibleCount;
				layoutVisible();
				updateSoftKeyIcons();
				return;
			}
			// Stops on the first selectable row. If there is none, focus still lands on i.
			for( ; focusIndex > i; ) {
				focusIndex--;
				if( ( (MenuItem)items.elementAt( focusIndex ) ).isSelectable() )
					break;
			}
			// Scrolls one row at a time and relayouts after each step, because rows differ in
			// height and visibleCount changes.
			for( ; focusIndex < firstVisible; ) {
				firstVisible--;
				layoutVisible();
			}
		} else {
			// i is the row just below the window, clamped to the last index.
			int i = Math.min( items.size() - 1, firstVisible + visibleCount );
			if( focusIndex == i && ( scrollFlags & 8 ) == 0 ) {
				focusIndex = 0;
				focusedItem = (MenuItem)items.elementAt( focusIndex );
				firstVisible = 0;
				layoutVisible();
				updateSoftKeyIcons();
				return;
			}
			for( ; focusIndex < i; ) {
				focusIndex++;
				if( ( (MenuItem)items.elementAt( focusIndex ) ).isSelectable() )
					break;
			}
			// Scrolls down until the focused row is inside the window, recomputing visibleCount
			// each step.
			for( ; focusIndex >= firstVisible + visibleCount; ) {
				firstVisible++;
				layoutVisible();
			}
		}
		focusedItem = (MenuItem)items.elementAt( focusIndex );
		updateSoftKeyIcons();
		// The move sound plays only when focus passes between two different selectable items.
		if( prev != null && prev.isSelectable() && focusedItem != prev && focusedItem.isSelectable() ) {
			GMIDlet.playSound( 4 );
		}
	}
    
	public final void resetFocus() {
		firstVisible = 0;
		focusIndex = -1;
		layoutVisible();
		// Focus goes to the first selectable row among those visible. If none is selectable it
		// goes to the last visible row. With no rows, count is 0, so focusIndex ends at -1 and
		// focusedItem keeps its old value.
		int count = Math.min( visibleCount, items.size() );
		while( ++focusIndex < count && !( (MenuItem)items.elementAt( focusIndex ) ).isSelectable() )
			;
		if( focusIndex == count )
			focusIndex = count - 1;
		if( focusIndex >= 0 )
			focusedItem = (MenuItem)items.elementAt( focusIndex );
		updateSoftKeyIcons();
	}

	public final int layoutVisible() {
		int usedHeight = 0;
		int i = items.size();
		// The budget is reduced by the height of image 31, which leaves room for the scroll
		// arrows.
		int availableHeight = height - topMargin;
		// A positive contentHeight replaces height - topMargin as the height budget.
		if( contentHeight > 0 ) {
			availableHeight = contentHeight;
		}
		availableHeight -= GMIDlet.getImageHeight( 31 );
		int j = firstVisible;
		if( !items.isEmpty() ) {
			// Rows are counted while their height plus spacing still fits. With a budget of 100
			// and rows of 30, three fit (90) and the fourth would reach 120, so visibleCount is 3.
			// With no items, visibleCount is 0.
			for( ; j < i; j++ ) {
				MenuItem menuitem;
				if( ( usedHeight += ( menuitem = (MenuItem)items.elementAt( j ) ).getHeight() +
							menuitem.spacing ) > availableHeight )
					break;
			}
		}
		visibleCount = j - firstVisible;
		return availableHeight;
	}

	public final MenuItem addItem( int type, Object content ) {
		// Text of type 2 becomes one type-1 row per wrapped line, in font 2 at this menu's width,
		// with spacing 1. Nothing single is returned, so the result is null. A String[] is handled
		// by recursing per element. Type 2 with null content falls through and becomes a plain
		// type-2 item.
		if( type == 2 && content != null ) {
			if( content instanceof String ) {
				String[] strings = wrapText( (String)content, width, 2 );
				for( int ii = 0; ii < strings.length; ii++ ) {
					MenuItem nextItem;
					( ( nextItem = new MenuItem( 1, null, strings[ ii ] ) ) ).spacing = 1;
					items.addElement( nextItem );
				}

			} else {
				int len = ( (String[])content ).length;
				for( int ii = 0; ii < len; ii++ )
				{
					addItem( 2, ( (String[])content )[ ii ] );
				}
			}
			return null;
		}
		MenuItem nextItem = new MenuItem( type, null, content );
		items.addElement( nextItem );
		return nextItem;
	}

	public final MenuItem addItemWithLabel( int type, int stringIndex, Object content ) {
		// Adds the content text first, then the label text from GameCanvas.strings. Label rows
		// keep the default spacing. A negative index adds an "Error!" row instead.
		if( type == 2 ) {
			if( content != null )
				addItem( type, content );
			if( stringIndex >= 0 ) {
				String[] strings = wrapText( GameCanvas.strings[ stringIndex ], width, 2 );
				for( int ii = 0; ii < strings.length; ii++ )
					items.addElement( new MenuItem( 1, null, strings[ ii ] ) );

			} else {
				addItem( 2, "Error!" );
			}
			return null;
		}
		MenuItem nextItem;
		// -1 means no label, so the other constructor is used.
		if( stringIndex != -1 )
			nextItem = new MenuItem( type, stringIndex, content );
		else
			nextItem = new MenuItem( type, null, content );
		items.addElement( nextItem );
		return nextItem;
	}
    
	public final void addText( Object text, int textFontIndex, int width, int spaceBefore ) {
		if( text != null ) {
			if( text instanceof String ) {
				String[] strings = wrapText( (String)text, width, textFontIndex );
				for( int ii = 0; ii < strings.length; ii++ ) {
					MenuItem nextItem;
					( ( nextItem = new MenuItem( 1, null, strings[ ii ] ) ) ).spacing = ( ii != 0 ? 1 : spaceBefore );
					nextItem.style = textFontIndex;
					items.addElement( nextItem );
				}
			} else {
				int len = ( (String[])text ).length;
				for( int ii = 0; ii < len; ii++ )
					addItem( 2, ( (String[])text )[ ii ] );
			}
		}
	}    
    
	public static final String[] wrapText( String text, int width, int textFontIndex ) {
		// '|' in the text acts as a line break.
		String remaining = text.replace( '|', '\n' );

		String buffer = "";
		String currentLine = "";
		int lineWidth = 0;
		int lineCount = 0;
		while( remaining != null && remaining.length() > 0 ) {
			int i = remaining.length();
			// Each pass takes the text up to and including the earliest separator as one fragment,
			// or all that remains if there is none.
			for( int ii = 0; ii < wordSeparators.length; ii++ ) {
				int index;
				if( ( index = remaining.indexOf( wordSeparators[ ii ] ) ) < i && index != -1 ) {
					i = index;
				}
			}

			String fragment;
			if( i == remaining.length() ) {
				fragment = remaining.substring( 0, i );
				remaining = "";
			} else {
				fragment = remaining.substring( 0, i + 1 );
				remaining = remaining.substring( i + 1, remaining.length() );
			}		
			int fragmentWidth;
			// Width is measured on the trimmed fragment. spaceWidth adds one space when the
			// fragment had surrounding whitespace.
			if( fragment.length() <= 1 )
				fragmentWidth = TextRenderer.stringWidth( textFontIndex, fragment );
			else
				fragmentWidth = TextRenderer.stringWidth( textFontIndex, fragment.trim() );
			int spaceWidth = 0;
			if( fragment.trim().length() != fragment.length() )
				spaceWidth = TextRenderer.stringWidth( textFontIndex, " " );

			// Example: width 50, words 30 wide and a space 4 wide. "ab " gives lineWidth 34, and
			// then 34+30 >= 49, so "ab " is flushed with a '\n' and "cd" starts a new line. The
			// result is ["ab","cd"].
			if( lineWidth + fragmentWidth + spaceWidth >= width - 1 || currentLine.indexOf('\n') != -1 )
			{
				int charIndex = 0;
				// Characters are added while they fit. On overflow, all but the last fitting
				// character stay on this line. The rest starts a new line if it fits, or the line
				// is flushed and scanning restarts on the rest from column 0.
				if( fragmentWidth > width ) {
					// fragment wider than a line: split it character by character
					for( ; charIndex < fragment.length(); )
					{
						if( lineWidth + TextRenderer.charWidth( textFontIndex, fragment.charAt( charIndex ) ) < width )
						{
							lineWidth += TextRenderer.charWidth( textFontIndex, fragment.charAt( charIndex ) );
							charIndex++;
						} else {
							if( charIndex > 1 ) {
								currentLine = currentLine + fragment.substring( 0, charIndex - 1 );
								fragment = fragment.substring( charIndex - 1, fragment.length() );
								fragmentWidth = TextRenderer.stringWidth( textFontIndex, fragment.trim() );
							}
							if( fragmentWidth < width ) {
								if( currentLine.indexOf( '\n' ) == 0 )
									lineCount++;
								buffer += currentLine;
								if( currentLine.indexOf( '\n' ) == -1 || currentLine.indexOf('\n') == 0 )
									buffer += '\n';
								currentLine = fragment;
								lineWidth = fragmentWidth + spaceWidth;
								++lineCount;
								break;
							}
							if( currentLine.indexOf( '\n' ) == 0 )
								lineCount++;
							buffer += currentLine;
							if( currentLine.indexOf( "\n" ) == -1 || currentLine.indexOf('\n') == 0 )
								buffer += '\n';
							currentLine = "";
							lineCount++;
							lineWidth = 0;
							charIndex = 0;
						}
					}
				} else {
					if( currentLine.length() > 0 ) {
						buffer += currentLine;
						if( currentLine.indexOf( '\n' ) == -1 && fragment.indexOf('\n') != 0 )
							buffer += '\n';
						if( fragment.indexOf('\n') != 0 || ( remaining.indexOf('\n') == 0 && fragment.indexOf('\n') == 0 ) || currentLine.indexOf('\n') != -1 ) {
							lineCount++;
						}
					}
					// The fragment opens the next line, and its width becomes the line's running
					// width.
					currentLine = fragment;
					lineWidth = fragmentWidth + spaceWidth;
				}
			} else {
				currentLine = currentLine + fragment;
				lineWidth += fragmentWidth + spaceWidth;
			}
			// The last fragment's line is never flushed by a break, so it is appended here.
			if( remaining.length() == 0 && fragment.length() > 0 ) {
				buffer += currentLine;
			}
		} // end while

		// lineCount counts the breaks, so there is one more line than breaks. The buffer is split
		// at each '\n' and every line is trimmed.
		String[] result = new String[ lineCount + 1 ];
		int newLineIndex = 0;
		for( int ii = 0; newLineIndex != -1 && ii < result.length; ii++ )
		{
			String line;
			if( ( newLineIndex = buffer.indexOf( "\n" ) ) == -1 ) {
				line = buffer.substring( 0, buffer.length() );			
			} else {
				line = buffer.substring( 0, newLineIndex );
			}
			result[ ii ] = line.trim();
			if( newLineIndex >= buffer.length() || newLineIndex == -1 ) {
				break;
			}
			buffer = buffer.substring( newLineIndex + 1, buffer.length() );
		}
		return result;
	}
    
	public Menu( int width, int height, int barImage, int titleIndex ) {
		inputLocked = false;
		anchor = Graphics.HCENTER | Graphics.TOP;
		// offsetX is replaced by GameCanvas.centerX below, so rows are drawn HCENTER from the
		// screen's horizontal centre.
		offsetX = -20;
		topMargin = 38;
		paddingTop = topMargin;
		items = new Vector();
		focusIndex = -1;
		// visibleCount stays -1 until layoutVisible runs, for example through resetFocus.
		visibleCount = -1;
		contentHeight = -1;
		this.titleIndex = -1;
		marqueeX = 0;
		rightIcon = -1;
		this.width = width;
		this.height = height;
		// The height of image barImage, for example a soft-key bar, is taken off the usable height.
		if( barImage >= 0 )
			this.height -= GMIDlet.getImageHeight( barImage );
		if( titleIndex >= 0 )
			this.titleIndex = titleIndex;
		offsetX = GameCanvas.centerX;
		// Help text enters from the right edge.
		marqueeX = width;
	}

	private static char wordSeparators[] = {
	  '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'
	};	
	public int anchor;
	public int topMargin;
	public int paddingTop;
	public Vector items;
	public MenuItem focusedItem;
	private int leftIcon;
	private int rightIcon;
	/**
	 * Cell numbers in image 42 for the corner icons. They are indexed by a soft item's options[0],
	 * and entries 7 and 8 are used for the focused item.
	 */
	private static final int[] SOFT_KEY_ICONS = { 0, 1, 0, 1, 3, 2, 5, 0, 6, 7, 1, 0, 1, 0 };

	public int width;
	public int height;

	public static int sharedCounter;
	public static Thread repaintThread;	
	/**
	 * One canvas, shared by all menus, is repainted and asked to show submenus.
	 */
	public static GameCanvas parentCanvas;

	public GameCanvas listener;

	public int kind;

	public boolean inputLocked;
	public MenuItem leftSoftItem;
	public MenuItem rightSoftItem;
	/**
	 * Index of focusedItem in items, or -1 when nothing is focused.
	 */
	public int focusIndex;
	/**
	 * firstVisible and visibleCount bound the window of rows that paint draws.
	 */
	private int firstVisible;
	private int visibleCount;
	public int offsetX;	
	// when positive, replaces the computed height available for items
	public int contentHeight;
	public boolean animated;
	public int titleIndex;
	public int marqueeX;
	/**
	 * The bit with value 8 turns off focus wrap-around.
	 */
	public int scrollFlags;
	public boolean upArrowHint;
	public boolean downArrowHint;
}
