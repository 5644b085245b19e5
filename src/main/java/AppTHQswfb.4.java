import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared; the key callbacks update the key bit sets under keyLock, while
 * clearKeyEdges and the readers do not take the lock.
 */
public class AppTHQswfb extends MIDlet implements Runnable
{

	public static int					frameDelay			= 60;		// target frame time in timer units
	public static MainCanvas			canvas;
	public static int					mainState;
	public static final Object			keyLock				= new Object();
	public static int					subState;
	public static int					stateTimer;
	private static int[]				workBuffer			= new int[ 72 ];
	private static final int[]			smallBuffer			= new int[ 16 ];
	private static int[]				defaultLimits		= { 0, 3, 0 };
	private static int[]				currentLimits		= { 0, 3, 0 };
	private static int[]				selectedIndices		= { -1, -1, -1 };
	private static final int[]			dataTable			= new int[ 339 ];
	public static final byte[]			dataBlob;
	private static Image[]				images;
	private static byte[]				rawBytes;
	private static boolean				ready;
	private static byte[][]				animData;
	private static short[][]			frameRects;
	private static byte[][]				frameMeta;
	private static short[][]			frameOffsets;
	private static byte[][]				fontData2;
	private static byte[][]				byteTables;
	private static short[][]			fontWidths2;
	private static Font[]				fonts;
	public static String				title;
	public static int					currentFont;		// the current font
	private static int					cheatCode;
	private static long					actionState;		// game actions held down
	/**
	 * Bits of actions released in the same frame they were pressed; clearKeyEdges removes them
	 * from actionState at the end of the frame.
	 */
	private static long					actionReleasePending;
	private static long					keyState;			// key codes 0..63 held down
	private static long					negKeyState;		// negative key codes held down
	private static long					keyReleasePending;
	private static long					negKeyReleasePending;
	private static int					keyPressTime;
	private static int					keyReleaseTime;
	private static int					keyPressFrame;
	public static int[][]				dbTables;
	public static int[]					bestScores;
	private static String				statusText;
	private static final GameObject[]	objects;
	private static char					lastChar;
	private static int					counter;
	public static int					areaWidth;
	public static int					areaHeight;
	private static Thread[]				threads;
	private static long					startTime;
	public static int					frame;				// the current frame in the game
	public static volatile int			pendingAction;
	private static final FrameTimer		timer;
	private static int[]				indexBuffer;
	private static int[]				valueBuffer;
	private static boolean				paused;
	private static GameObject			activeObject;
	private static int[]				extraBuffer;
	public static int					cursorX;
	public static int					cursorY;
	public static final int				canvasWidth;
	public static final int				canvasHeight;
	public static final StringBuffer	textBuffer;
	public static boolean				optionEnabled;
	public static byte					currentMode;
	public static int[]					primaryValues;
	public static int[]					secondaryValues;
	public static boolean				dirty;
	public static int					scrollX;
	public static int					scrollY;
	public static boolean				running;
	public static boolean				visible;
	public static byte[]				saveData;
	public static byte[]				tempData;
	public static byte[]				loadData;
	public static final int[]			constants;
	public static int[]					eventQueue;

	public static final void loadFonts()
	{
		final int FONTS = 5; // number of fonts

		readResource( "/fnt" );

		// Byte 3 of the resource holds the set count, and the entries start at byte 4.
		int ofs = 3;
		final byte[] blob = dataBlob;
		ofs++;
		final byte setCount;
		frameRects = new short[ setCount = blob[ 3 ] ][];
		animData = new byte[ setCount ][];
		frameOffsets = new short[ setCount ][];
		frameMeta = new byte[ setCount ][];
		Object o = null;

		for( int i = 0; i < setCount; i++ )
		{
			// Glyphs
			ofs += 2;
			ofs = readFontGlyphs( i, animData, frameRects, ofs );
			ofs = readFontGlyphs( i, frameMeta, frameOffsets, ofs );

			final int sets = getLanguageCount();
			for( int img = 0; img < sets; img++ )
			{
				// Each entry is 4 bytes: a big-endian char, its glyph index and its shadow glyph
				// index.
				final byte chars = loadByte( dataBlob, ofs );
				ofs++;
				for( int ch = 0; ch < chars; ch++ )
				{
					// Only keep the entries of the selected set
					if( img == getSelectedIndex() )
					{
						final char c = loadChar( dataBlob, ofs );
						ofs += 2;
						final byte glyph = loadByte( dataBlob, ofs );
						ofs++;
						final byte glyphOfs = loadByte( dataBlob, ofs );
						ofs++;

						// The char must lie inside one of the set's ranges, because a -1 from
						// findRange would give a negative array index.
						final int ofs0 = findRange( frameRects[ i ], c );
						animData[ i ][ frameRects[ i ][ ofs0 * 3 + 2 ] + c - frameRects[ i ][ ofs0 * 3 + 0 ] ] = glyph;

						final int ofs1 = findRange( frameOffsets[ i ], c );
						frameMeta[ i ][ frameOffsets[ i ][ ofs1 * 3 + 2 ] + c - frameOffsets[ i ][ ofs1 * 3 + 0 ] ] = glyphOfs;
					} else
					{
						ofs += chars << 2;
					}
				}
			}
		}

		// Fonts
		final byte fontCount;
		fontWidths2 = new short[ fontCount = dataBlob[ ofs++ ] ][];
		byteTables = new byte[ fontCount ][];
		for( int i = 0; i < fontCount; i++ )
		{
			ofs += 2;
			final short len = loadShort2( dataBlob, ofs );
			ofs += 2;
			fontData2[ i ] = new byte[ len ];
			System.arraycopy( dataBlob, ofs, fontData2[ i ], 0, len );
			ofs += len;
			// Byte 0 is 1 for bitmap fonts, and byte 10 set means a per-char width table follows
			// this record.
			if( fontData2[ i ][ 0 ] == 1 && ( fontData2[ i ][ 10 ] == 1 ) )
			{ // Use glyph file for char-widths
				ofs = readFontGlyphs( i, byteTables, fontWidths2, ofs );
			}
		}

		// Native fonts
		for( int i = 0; i < FONTS; i++ )
		{
			if( fontData2[ i ][ 0 ] == 0 )
			{
				final byte style = fontData2[ i ][ 1 ];
				// The masks split one byte into the MIDP face (0, 32, 64), style bits (0..7) and
				// size (0, 8, 16).
				fonts[ i ] = Font.getFont( ( style & 0x60 ), ( style & 7 ), ( style & 0x18 ) );
			}
		}
	}

	private static final int drawString( int fontSet, Graphics g, Object s, int start, int len, int x, int y, int align )
	{
		if( len == 0 ) return 0;

		final byte[] font = fontData2[ fontSet ];
		final boolean str = s instanceof String;

		int base = y + font[ 3 ];
		final byte glyphImg = font[ 7 ];
		final byte shadowImg = font[ 9 ];
		final boolean l = font[ 8 ] != 0;
		final int gh = fontAscentAt( fontSet );
		final int iw = outfitAnchorX( glyphImg );

		final byte ry = font[ 6 ];

		// These flags match the Graphics anchors: 8 RIGHT and 1 HCENTER shift x, while 0x20
		// BOTTOM, 2 VCENTER and 0x40 BASELINE shift y. For example, HCENTER with a 40 px string
		// moves x left by 20.
		if( ( align & 8 ) > 0 )
		{
			x -= measureString( fontSet, s, start, len );
		} else if( ( align & 1 ) > 0 )
		{
			x -= ( measureString( fontSet, s, start, len ) >> 1 );
		}

		if( ( align & 0x20 ) > 0 )
		{
			base -= gh;
		} else if( ( align & 2 ) > 0 )
		{
			base -= ( gh >> 1 );
		} else if( ( align & 0x40 ) > 0 )
		{
			base -= ( gh - font[ 4 ] );
		}

		final int x0 = x;
		int ch2p = 0;
		for( int i = start; i < start + len; i++ )
		{
			// the spacing of the previous character is applied before drawing
			final int cx = x + ch2p;
			final char ch = str ? ( (String) s ).charAt( i ) : ( ( (char[]) s )[ i ] );
			final int index = findCharIndex( fontSet, ch );
			ch2p = charSpacing( fontSet, ch );

			// A stored -2 means the char is inside a range but has no glyph, so it is drawn as a
			// red box one cell wide. A -1 means it is outside every range and nothing is drawn.
			if( index == -2 )
			{
				g.setColor( 0x00ff0000 );
				drawBox( g, cx, base, iw, gh );
			} else if( index != -1 )
			{
				drawSpriteAt( g, glyphImg, cx, base, index );
				int i1;
				if( l && ( i1 = glyphShadowIndex( fontSet, ch ) ) != -1 )
				{
					drawSpriteAt( g, shadowImg, cx, base + ry, i1 );
				}
			}

			x = cx + charAdvance( fontSet, ch );
			// If the last char is outside every range, its pending spacing is added so the
			// returned width still covers it.
			if( index == -1 && i == start + len - 1 )
			{
				x += ch2p;
			}
		}
		if( len == 0 )
		{
			return 0;
		}
		return x - x0;
	}

	private static int findRange( final short[] ranges, final char c )
	{
		// Ranges are triples (first char, last char, table offset), with the triple count at index
		// 24. Indices 25 and 26 hold the lowest and highest mapped char.
		for( int j = 0; j < ranges[ 24 ]; j++ )
		{
			if( ( c >= ranges[ j * 3 + 0 ] ) && ( c <= ranges[ j * 3 + 1 ] ) )
			{
				return j;
			}
		}
		return -1;
	}

	private static final int findCharIndex( int fontSet, char c )
	{
		final int gi = fontData2[ fontSet ][ 11 ];

		int ofs;
		if( ( ofs = findRange( frameRects[ gi ], c ) ) >= 0 )
		{
			return animData[ gi ][ frameRects[ gi ][ ofs * 3 + 2 ] + ( c - frameRects[ gi ][ ofs * 3 + 0 ] ) ];
		}
		return -1;
	}

	private static final int glyphShadowIndex( final int fontSet, final char c )
	{
		final int gi = fontData2[ fontSet ][ 11 ];

		int ofs;
		if( ( ofs = findRange( frameOffsets[ gi ], c ) ) >= 0 )
		{
			return frameMeta[ gi ][ frameOffsets[ gi ][ ofs * 3 + 2 ] + ( c - frameOffsets[ gi ][ ofs * 3 + 0 ] ) ];
		}
		return -1;
	}

	private static final int charAdvance( final int fontSet, final char c )
	{
		final byte[] font = fontData2[ fontSet ];
		final short[] ranges = frameRects[ font[ 11 ] ];
		final short[] ranges2 = fontWidths2[ fontSet ];

		// Chars outside the mapped span advance 0 here and take their whole width from
		// charSpacing.
		if( ( c < ranges[ 25 ] ) || ( c > ranges[ 26 ] ) )
		{
			return 0;
		} else
		{
			if( ( font[ 10 ] != 0 ) )
			{
				int ofs;
				if( ( ofs = findRange( ranges2, c ) ) >= 0 )
				{
					// The per-char width replaces the default spacing in font[1] and keeps the
					// cell width, so charSpacing plus this equals the table width.
					return byteTables[ fontSet ][ ranges2[ ofs * 3 + 2 ] + ( c - ranges2[ ofs * 3 + 0 ] ) ] - font[ 1 ] + outfitAnchorX( font[ 7 ] );
				}
			}

			return outfitAnchorX( font[ 7 ] );
		}
	}

	private static final int charSpacing( final int fontSet, final char c )
	{
		final byte[] font = fontData2[ fontSet ];
		final short[] ranges = frameRects[ font[ 11 ] ];

		if( ( c < ranges[ 25 ] ) || ( c > ranges[ 26 ] ) )
		{
			if( font[ 2 ] < 0 )
			{
				return outfitAnchorX( font[ 7 ] );
			} else
			{
				return font[ 2 ];
			}
		} else
		{
			return font[ 1 ] - outfitAnchorX( font[ 7 ] );
		}
	}

	private static final int measureString( final int fontSet, final Object s, final int start,
			final int len )
	{
		if( len == 0 ) return 0;
		int width = 0;
		final boolean str = s instanceof String;

		final String str0 = str ? (String) s : null;
		final char[] char0 = str ? null : (char[]) s;
		int org = -1;

		// The walk runs backwards so the first visible char found is the last one, which gets no
		// trailing spacing.
		for( int i = len - 1; i >= 0; i-- )
		{
			final char ch = ( str ? str0.charAt( start + i ) : char0[ start + i ] );
			// '|' and {...} blocks have zero width.
			if( ch == '|' ) continue;
			// skip a {...} block
			if( ch == '}' )
			{
				char ch2;
				do
				{
					i--;
				} while( ( str ? ( ch2 = str0.charAt( start + i ) ) : ( ch2 = char0[ start + i ] ) ) != '{' && i >= 0 );

				continue;
			}

			if( org == -1 ) org = i;
			width += charAdvance( fontSet, ch );

			// no spacing after the last visible character
			if( i < org ) width += charSpacing( fontSet, ch );
		}

		return width;
	}

	public static final int fontAscent2( int fontSet )
	{
		final byte[] font = fontData2[ fontSet ];
		return outfitAnchorY( font[ 7 ] ) - font[ 6 ];
	}

	private static final int fontAscentAt( int fontSet )
	{
		final byte[] font = fontData2[ fontSet ];
		return outfitAnchorY( font[ 7 ] ) + font[ 3 ] + font[ 4 ];
	}

	private static final int fontDescentAt( int fontSet )
	{
		final byte[] font = fontData2[ fontSet ];
		return outfitAnchorY( font[ 7 ] ) + font[ 3 ] + fontData2[ fontSet ][ 5 ];
	}

	public static final void advanceFont()
	{
		currentFont++;
		// Fonts cycle through 0..4, and after the last one the title is cleared and the index
		// becomes -1.
		if( currentFont >= 5 )
		{
			currentFont = -1;
			title = null;
			markRedraw( true );
			return;
		}
		// Only bitmap fonts whose glyph and shadow images both load get a title. Other fonts are
		// skipped by the recursion, which always ends once the index reaches 5.
		if( fontData2[ currentFont ][ 0 ] == 1 && ( getImage( fontData2[ currentFont ][ 7 ], 0 ) != null && getImage( fontData2[ currentFont ][ 9 ], 0 ) != null ) )
		{
			short rects[] = frameRects[ fontData2[ currentFont ][ 11 ] ];
			StringBuffer sb = new StringBuffer();
			for( int ofs = 0; ofs < rects[ 24 ]; ofs++ )
			{
				for( int cc = rects[ ofs * 3 + 0 ]; cc <= rects[ ofs * 3 + 1 ]; cc++ )
				{
					int ofs2;
					if( ( ofs2 = findCharIndex( currentFont, (char)cc ) ) != -1 && ofs2 != -2 )
					{
						sb.append( (char)cc );
					}
				}
			}
			title = sb.toString();
			return;
		}
		advanceFont();
	}

	public static final void drawTitle( final Graphics g, int x, int y )
	{
		if( title != null )
		{
			g.setColor( 6710886 //0x666666
					);
			drawBox( g, 0, 0, x, y );
			drawWrappedText( g, 0, 0, x, y, title, currentFont, currentFont, 6 );
		}
	}

	/**
	 *  Gets the pressed keys as a directional code we are used to using
	 *
	 */
	public static final int readDirection()
	{
		if( isKeyDown( Canvas.UP ) ) return 1;
		if( isKeyDown( Canvas.DOWN ) ) return 4;
		if( isKeyDown( Canvas.LEFT ) ) return 8;
		if( isKeyDown( Canvas.RIGHT ) ) return 2;
		return 0;
	}

	public static final boolean isKeyCodeDown( int keyCode )
	{
		if( keyCode >= 0 )
		{
			// Only codes 0..63 are tracked, because larger shifts would wrap in the 64-bit set.
			return ( keyState & 1L << keyCode ) > 0L;
		}
		return ( negKeyState & 1L << -keyCode ) > 0L;
	}

	public static final boolean isKeyDown( int action )
	{
		return ( actionState & 1L << action ) > 0L;
	}

	public static final void clearActionState()
	{
		actionState = 0L;
	}

	public static final void clearKeyState()
	{
		keyState = 0L;
		negKeyState = 0L;
	}

	public static final int getKeyPressTime()
	{
		return keyPressTime;
	}

	public static final int getKeyReleaseTime()
	{
		return keyReleaseTime;
	}

	public static final void resetKeyTimes()
	{
		keyPressTime = 0;
		keyReleaseTime = 0;
	}

	/**
	 *  Returns the last press time, negated when it equals the given time and the key
	 *  was released since or is still within the given delay
	 */
	public static final int checkKeyPress( int time, int delay )
	{
		final int now = getTicks();
		final int pressed = getKeyPressTime();
		final int released = getKeyReleaseTime();
		// Example: with time = pressed = 100, released = 50, now = 130 and delay = 50, the press
		// is still within the delay, so -100 is returned.
		if( time == pressed && ( pressed < released || now - pressed < delay ) )
		{
			return -pressed;
		}
		return pressed;
	}

	/**
	 *  Drops the keys whose release was deferred to the end of the frame
	 */
	public static final void clearKeyEdges()
	{
		actionState &= ~actionReleasePending;
		actionReleasePending = 0L;
		keyState &= ~keyReleasePending;
		keyReleasePending = 0L;
		negKeyState &= ~negKeyReleasePending;
		negKeyReleasePending = 0L;
	}

	public static final void onKeyPressed( int keyCode )
	{
		synchronized( keyLock )
		{
			keyPressFrame = frame;
			if( keyCode == 0 )
			{
				return;
			}
			keyPressTime = getTicks();
			if( keyCode >= 0 && keyCode <= 63 )
			{
				keyState |= 1L << keyCode;
				// A new press cancels a deferred release from the same frame, so the key stays
				// down.
				keyReleasePending &= ~( 1L << keyCode );
			} else if( keyCode < 0 && keyCode >= -63 )
			{
				negKeyState |= 1L << -keyCode;
				negKeyReleasePending &= ~( 1L << -keyCode );
			}
			// Intercepted keys still update the raw key bits but produce no game action or event.
			if( isKeyIntercepted( keyCode ) )
			{
				return;
			}
			int action;
			if( ( action = toGameAction( keyCode ) ) != 0 )
			{
				actionState |= 1L << action;
				actionReleasePending &= ~( 1L << action );
			}
			handleCheatKey( keyCode );
			if( runPendingAction() )
			{
				return;
			}
			if( action != 0 && handleGameAction( action ) )
			{
				return;
			}
			// Event 61 is posted only when neither a pending action nor a game action consumed the
			// key.
			postEvent( 61 );
		}
	}

	public static final void onKeyReleased( int keyCode )
	{
		synchronized( keyLock )
		{
			if( keyCode == 0 )
			{
				return;
			}
			keyReleaseTime = getTicks();
			// A key released in the frame it was pressed stays down until clearKeyEdges()
			if( frame > keyPressFrame )
			{
				if( keyCode >= 0 && keyCode <= 63 )
				{
					keyState &= ~( 1L << keyCode );
				} else if( keyCode < 0 && keyCode >= -63 )
				{
					negKeyState &= ~( 1L << -keyCode );
				}
			} else if( keyCode >= 0 && keyCode <= 63 )
			{
				keyReleasePending |= 1L << keyCode;
			} else if( keyCode < 0 && keyCode >= -63 )
			{
				negKeyReleasePending |= 1L << -keyCode;
			}
			int action;
			if( ( action = toGameAction( keyCode ) ) != 0 )
			{
				if( frame > keyPressFrame )
				{
					actionState &= ~( 1L << action );
				} else
				{
					actionReleasePending |= 1L << action;
				}
			}
		}
	}

	public static final int toGameAction( int keyCode )
	{
		if( keyCode == 0 )
		{
			// Code 0 maps to Canvas.FIRE; the key handlers return before they reach this with 0.
			return 8;
		}
		// keys -6 and -7 map to no action
		if( keyCode == -6 )
		{
			return 0;
		}
		if( keyCode == -7 )
		{
			return 0;
		}
		return ( (Canvas) canvas ).getGameAction( keyCode );
	}

	/**
	 *  '*' starts a code, digits are packed as nibbles, '#' submits it
	 */
	private static final void handleCheatKey( int keyCode )
	{
		// ASCII: 42 is '*' and 35 is '#'.
		if( keyCode == 42 )
		{
			cheatCode = 0;
			return;
		}
		if( keyCode == 35 )
		{
			onCheatCode( cheatCode );
			if( cheatCode == 2168 )
			{
				applyCheat();
			}
			if( cheatCode == 1927 && getActiveScene() != null )
			{
				applyStageCheat();
			}
			if( cheatCode == 872 )
			{
				advanceFont();
			}
			cheatCode = -1;
			return;
		}
		if( keyCode >= 48 && keyCode <= 57 )
		{
			// Each digit takes 4 bits, so the int keeps only the last 8 digits.
			cheatCode <<= 4;
			cheatCode |= keyCode - 48;
		}
	}

	public static final void loadRecord( String name )
	{
		try
		{
			RecordStore store;
			if( ( store = RecordStore.openRecordStore( name, false ) ) == null )
			{
				resetSaveData( name );
				return;
			}
			if( store.getNumRecords() == 0 )
			{
				resetSaveData( name );
				return;
			}
			// Record 1 is read into the shared dataBlob, so it must fit there. Any failure falls
			// back to resetSaveData.
			store.getRecord( 1, dataBlob, 0 );
			readSaveData( name, dataBlob, 0 );
			store.closeRecordStore();
		} catch( Exception e1 )
		{
			resetSaveData( name );
		}
	}

	public static final void saveRecord( String name )
	{
		try
		{
			int ofs = 0;
			int len = writeSaveData( name, dataBlob, 0 );
			RecordStore store;
			// The first save adds record 1, and later saves overwrite it. Errors are silently
			// dropped.
			if( ( store = RecordStore.openRecordStore( name, true ) ).getNumRecords() == 0 )
			{
				store.addRecord( dataBlob, 0, len );
			} else
			{
				store.setRecord( 1, dataBlob, 0, len );
			}
			store.closeRecordStore();
		} catch( Exception e1 )
		{
		}
	}

	public static final byte loadByte( byte[] data, int ofs )
	{
		return data[ ofs ];
	}

	public static final char loadChar( byte[] data, int ofs )
	{
		// The low byte is masked to stop sign extension. Bytes 0x01, 0xFF give 0x01FF, where
		// without the mask the result would be 0xFFFF.
		return (char) ( data[ ofs ] << 8 | data[ ofs + 1 ] & 0xff );
	}

	public static final int loadInt( byte[] data, int ofs )
	{
		// The first byte is left unmasked so the value keeps its sign.
		return data[ ofs ] << 24 | ( data[ ofs + 1 ] & 0xff ) << 16 | ( data[ ofs + 2 ] & 0xff ) << 8 | data[ ofs + 3 ] & 0xff;
	}

	public static final long loadLong( byte[] data, int ofs )
	{
		return (long) data[ ofs ] << 56 | (long) ( data[ ofs + 1 ] & 0xff ) << 48 | (long) ( data[ ofs + 2 ] & 0xff ) << 40
				| (long) ( data[ ofs + 3 ] & 0xff ) << 32 | (long) ( data[ ofs + 4 ] & 0xff ) << 24 | (long) ( data[ ofs + 5 ] & 0xff ) << 16
				| (long) ( data[ ofs + 6 ] & 0xff ) << 8 | data[ ofs + 7 ] & 0xff;
	}

	public static final short loadShort2( byte[] data, int ofs )
	{
		return (short) ( data[ ofs ] << 8 | data[ ofs + 1 ] & 0xff );
	}

	public static final int storeByte( byte[] data, int ofs, int value )
	{
		data[ ofs++ ] = (byte) value;
		return ofs;
	}

	public static final int storeInt( byte[] data, int ofs, int value )
	{
		data[ ofs++ ] = (byte) ( value >> 24 );
		data[ ofs++ ] = (byte) ( value >> 16 );
		data[ ofs++ ] = (byte) ( value >> 8 );
		data[ ofs++ ] = (byte) value;
		return ofs;
	}

	public static final int storeLong( byte[] data, int ofs, long value )
	{
		data[ ofs++ ] = (byte) (int) ( value >> 56 );
		data[ ofs++ ] = (byte) (int) ( value >> 48 );
		data[ ofs++ ] = (byte) (int) ( value >> 40 );
		data[ ofs++ ] = (byte) (int) ( value >> 32 );
		data[ ofs++ ] = (byte) (int) ( value >> 24 );
		data[ ofs++ ] = (byte) (int) ( value >> 16 );
		data[ ofs++ ] = (byte) (int) ( value >> 8 );
		data[ ofs++ ] = (byte) (int) value;
		return ofs;
	}

	public static final int getDbValue( final int type, final int entry, final int parameter )
	{
		// Tables are row-major with bestScores[type] columns. With 3 columns, entry 2 and
		// parameter 1 read index 7.
		return dbTables[ type ][ ( bestScores[ type ] ) * entry + parameter ];
	}

	public static final int getDbRows( final int type )
	{
		return dbTables[ type ].length / bestScores[ type ];
	}

	public static final void loadDatabase()
	{
		readResource( "/db" );

		int ofs = 3;
		final byte[] blob = dataBlob;
		ofs++;
		final byte count;
		dbTables = new int[ count = blob[ 3 ] ][];
		bestScores = new int[ count ];
		for( int k = 0; k < count; k++ )
		{
			// byte count of every column
			final byte columns;
			byte bitdepth[] = new byte[ columns = dataBlob[ ofs++ ] ];
			for( int i = 0; i < columns; i++ )
			{
				bitdepth[ i ] = dataBlob[ ofs++ ];
			}

			// The row count is an unsigned 16-bit big-endian value.
			int l = ( ( dataBlob[ ofs++ ] & 0xff ) << 8 ) | ( dataBlob[ ofs++ ] & 0xff );
			int[] table = new int[ l * columns ];
			int n = 0;
			for( int i = 0; i < l; i++ )
			{
				for( int j = 0; j < columns; j++ )
				{
					// the first byte keeps its sign
					int result = 0;
					for( int b = 0; b < bitdepth[ j ]; b++ )
					{
						// Only the first byte is sign-extended. A 2-byte cell of 0xFF, 0x10 reads
						// as -240, and a width of 0 gives 0.
						result = ( result << 8 ) | ( dataBlob[ ofs++ ] & ( b > 0 ? 0xff : 0xffffffff ) );
					}
					table[ n++ ] = result;
				}
			}
			dbTables[ k ] = table;
			// bestScores holds each table's column count, which getDbValue and getDbRows divide
			// and multiply by.
			bestScores[ k ] = columns;
		}
	}

	public static final int fixedMul( int a, int b )
	{
		// This is 12-bit fixed point, where 4096 is 1.0. For example, fixedMul(8192, 2048) = 4096,
		// meaning 2.0 * 0.5 = 1.0.
		return (int) (((long) a * b) >> 12);
	}

	public static final int angleLookup( int a, int b )
	{
		// Gives a / b in 12-bit fixed point, so angleLookup(1, 2) = 2048. A b of 0 throws
		// ArithmeticException.
		return (int) (((long) a << 12) / b);
	}

	// Cubic polynomial approximation in 12-bit fixed point
	public static final int fixedSin( final int x )
	{
		return -( ( 65519 * ( x * ( x * x >> 12 ) >> 12 ) >> 12 ) - ( 327664 * x >> 12 ) ) >> 12;
	}

	public static final Image loadImage( String name )
	{
		try
		{
			return Image.createImage( name );
		} catch( Exception e )
		{
			return null;
		}
	}

	public static final void drawImageRegion( final Graphics g, Image i, int x, int y, int anchor, int manipulation )
	{
		DirectUtils.getDirectGraphics( g ).drawImage( i, x, y, anchor, manipulation );
	}

	public static final void drawTiledImage( final Graphics g,
			final int screenX, final int screenY,
			final int width, final int height,
			final Image tileSet, int index, int mode )
	{
		// Remember the original clipping area
		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();

		// Source image size
		final int imageW = tileSet.getWidth();
		final int imageH = tileSet.getHeight();

		// Find right tile
		final int tilesPerRow = imageW / width;
		// The tile width must not exceed the image width, or tilesPerRow is 0 and the modulo
		// throws. Rows past the image bottom wrap through % imageH.
		int srcX = index % tilesPerRow * width;
		int srcY = index / tilesPerRow * height % imageH;

		// Clip out the unwanted pixels
		final int clipX = max( screenX, cx );
		final int clipY = max( screenY, cy );
		// The clip becomes the intersection of the tile cell and the caller's clip, so the whole
		// sheet can be drawn and only the tile shows.
		setClipRect( g, clipX, clipY, min( screenX + width, cx + cw ) - clipX, min( screenY + height, cy + ch ) - clipY );

		boolean swap = false;
		switch( mode & 3 )
		{
			case 1:
			{
				int t = srcY;
				srcY = imageW - srcX - width;
				srcX = t;
				swap = true;
				break;
			}
			case 2:
				srcX = imageW - srcX - width;
				srcY = imageH - srcY - height;
				break;
			case 3:
			{
				int t = imageH - srcY - height;
				srcY = srcX;
				srcX = t;
				swap = true;
				break;
			}
			default:
				break;
		}

		int drawX;
		int drawY;
		switch( mode & 0xC )
		{
			case 4:
				// A flip mirrors the sheet, so the tile's offset is measured from the opposite
				// edge. With a quarter-turn rotation, the width and height swap roles.
				drawX = screenX - ( swap ? imageH - ( srcX + height ) : imageW - ( srcX + width ) );
				drawY = screenY - srcY;
				break;
			case 8:
				drawX = screenX - srcX;
				drawY = screenY - ( swap ? imageW - ( srcY + width ) : imageH - ( srcY + height ) );
				break;
			case 12:
				drawX = screenX - ( swap ? imageH - ( srcX + height ) : imageW - ( srcX + width ) );
				drawY = screenY - ( swap ? imageW - ( srcY + width ) : imageH - ( srcY + height ) );
				break;
			default:
				drawX = screenX - srcX;
				drawY = screenY - srcY;
				break;
		}

		// Nokia manipulation: rotation in degrees combined with the flip flags
		final int manipulation;
		// The rotation is in degrees, and flag 4 becomes 0x2000 (horizontal flip) while 8 becomes
		// 0x4000 (vertical flip). For example, mode 5 gives 90 | 0x2000.
		if( ( manipulation = ( mode & 3 ) * 90 | ( mode & 0xC ) << 11 ) == 0 )
		{
			g.drawImage( tileSet, drawX, drawY, Graphics.TOP | Graphics.LEFT );
		} else
		{
			drawImageRegion( g, tileSet, drawX, drawY, Graphics.TOP | Graphics.LEFT, manipulation );
		}

		// Put the clipping area back to what it was before
		setClipRect( g, cx, cy, cw, ch );
	}

	public static final Image createImage( byte[] data, int len )
	{
		Image i = null;
		i = DirectUtils.createImage( data, 0, len );

		return i;
	}

	public static void gameLoop()
	{
		while( !isOtherThread( 1 ) )
		{
			final long last = FrameTimer.now();
			incrementPauseCount();
			final long first;
			// elapsed only covers incrementPauseCount. Because the wait counts from first, the
			// refresh time falls inside the frame budget.
			final int elapsed = (int)( ( first = FrameTimer.now() ) - last );
			canvas.refresh();

			// Wait out the rest of the frame, at least 10
			final int pause = max( 10, frameDelay - elapsed );

			do
			{
				Thread.yield();
			} while( FrameTimer.now() - first < pause );
		}
	}

	public static void startWorker()
	{
		startThread( 1 );
	}

	public static void clearWorkers()
	{
		clearThread( 1 );
	}

	public static void clearWorkersAgain()
	{
		clearThread( 1 );
	}

	/** Paint Frame
	 *
	 * @param g
	 * @param w view width
	 * @param h view height
	 */
	public static void paintFrame( final Graphics g, final int w, final int h )
	{
		// clearKeyEdges runs after updateFrame, so a press and release inside one frame is seen by
		// exactly one update.
		if( !isInPlayState() )
		{
			tickClockStep();
			updateFrame();
			clearKeyEdges();
		}

		setClipRect( g, 0, 0, w, h );

		renderScene( g );

		runPendingAction();
	}
}
