/*
 * Runs a MIDP game. The canvas drives a fixed-rate loop that calls the current GameScene's update,
 * and it passes paint, key and visibility events to that scene. It also offers static helpers that
 * scenes use for drawing, application properties, links, vibration and saved data. setScreen must
 * run before the thread starts or any event arrives, because every forwarding method reads the
 * static scene. Saved values live in a static table of two arrays of byte slots; setters or
 * loadRecords fill it, and saveRecords writes one array out in a single record. Image loading can
 * overwrite a PNG palette, from a patch resource or by tinting it, and then recomputes the palette
 * chunk's CRC.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
   /**
    * Target length of one frame in milliseconds, set by setScreen; 83 ms gives roughly 12 frames
    * per second.
    */
   private int frameTime;
   /**
    * Static so the static helpers (properties, links, vibration) can reach the MIDlet without a
    * canvas reference.
    */
   private static GameMidlet midlet;
   private static GameScene scene;
   /**
    * Index 0 or 1 picks an array, the second index picks a slot, and each slot holds one value's
    * bytes or null; initRecords must run first.
    */
   private static byte[][][] records = null;
   /**
    * CRC-32 lookup table for PNG chunk checksums, filled once on first use and shared by all
    * tinting calls.
    */
   private static long[] crcTable = new long[256];
   private static boolean crcTableReady = false;


	GameCanvas(GameMidlet m)
	{
		midlet = m;
		// Full-screen mode gives the scene the whole display, with no title or command area.
		setFullScreenMode(true);
	}
	
	public final void setScreen(GameScene s)
	{
		scene = s;
		// The scene gets this canvas back so it can call the loader and refresh methods.
		scene.setLoader(this);
		
		frameTime = 83;
	}
	
	public final void run()
	{
		try
		{
			for(;;)
			{
				long elapsedTime = System.currentTimeMillis();
				// A scene call that throws leaves this loop through the outer catch, and the game
				// thread then ends.
				scene.update();
				
				elapsedTime = System.currentTimeMillis() - elapsedTime;
				try
				{
					// The thread sleeps for the rest of the frame, but never less than 3 ms. For
					// example, a 50 ms update sleeps 33 ms, while an 81 ms update leaves only 2 ms
					// and so sleeps 3 ms.
					if(frameTime - elapsedTime > 3L)
						Thread.sleep (frameTime - elapsedTime);
					else
						Thread.sleep (3L);
				}
				catch(InterruptedException e) { }
			}
		}
		catch(Exception e)
		{
		}
	}

	protected final void paint(Graphics g)
	{
		scene.paint(g);
	}	
	
	public final void refresh()
	{
		repaint();
		// serviceRepaints blocks until the pending paint has run, so the frame is drawn before
		// refresh returns.
		serviceRepaints();
	}

	protected final void keyPressed(int keyCode)
	{
		scene.keyPressed(keyCode);
	}
   protected final void keyReleased(int keyCode)
   {
      scene.keyReleased(keyCode);
   }
   protected final void hideNotify()
   {
      // Losing visibility suspends the scene, and regaining it resumes the scene through
      // showNotify.
      scene.suspend();
   }
   protected final void showNotify()
   {
      scene.resume();
   }

	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch(Exception e)
		{
			// A missing or unreadable image gives null instead of an exception, so callers must
			// check the result.
			return null;
		}
	}
	
	public final Image loadImageWithPatch(String path, String patchPath)
	{
		Image result = null;

		try
		{
			// A failed read or patch leaves p null or short, and createImage then throws into the
			// empty catch, so the result stays null.
			byte p[] = mergePatch(path, patchPath);
			result = Image.createImage(p, 0, p.length);
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
	
	public final Image loadTintedImage(String path, int red, int green, int blue, boolean redMask, boolean mono)
	{
		Image result = null;

		try
		{
			byte data[] = readResource(path);
			// The mono argument is not passed on; false is always sent in its place.
			result = buildTintedImage(data, red, green, blue, redMask, false);
		}
		catch(Exception e)
		{
		}
		
		return result;
	}

	public static void drawTile(Graphics g, Image im, int srcX, int srcY, int dstY)
	{
		// The 16x16 tile is drawn untransformed (0) at x 7, the help pages' left margin, and the
		// given y; anchor 20 is TOP|LEFT.
		g.drawRegion(im, srcX, srcY, 16, 16, 0, 7, dstY, 20);
	}

	public static void fillTiled(Graphics g, Image im, int x, int y, int w, int h, boolean setClip)
	{
		int height = im.getHeight();
		int width = im.getWidth();
		
		// The clip is changed only on request and is not restored afterwards, so later drawing
		// stays inside this rectangle.
		if(setClip)
			g.setClip(x, y, w, h);
		
		// Tiles start at (x, y) and step by the image size, and the last row and column may run
		// past the area. For example, a 20-pixel-wide image over w = 50 draws at x, x+20 and x+40.
		for(int fillY = y; fillY < y + h; fillY += height)
			for(int fillX = x; fillX < x + w; fillX += width)
				g.drawImage(im, fillX, fillY, 20);
	}
	

	public static void applyAlpha(int data[], int alpha)
	{
		int transparency;
		int remainingAlpha = alpha;
		
		for(int x = 0, len = data.length; x < len; x++) 
		{
			transparency = 0;
			int color = data[x] & 0x00FFFFFF;
			if( 0xFFFFFFFF == color )
				transparency = 0;
			else if( 0xFFFFFFFF == color )
				transparency = 255;
			else if( remainingAlpha > 0 )
				transparency = remainingAlpha;
			// The result keeps the pixel's RGB and puts the alpha in the top byte, so alpha 128 on
			// 0x336699 gives 0x80336699.
			data[x] = color + (transparency << 24);
		}
	}
	
	public static void drawArrow(Graphics g, int x, int y, int direction, int spread, int color)
	{
		try
		{
			int u;
			g.setColor(color);
			int halfSpread = 3;
			int thickness = 1;
			
			// direction is 0 to 3 (up, down, left, right); each pass draws a line two pixels longer,
			// which makes a five-step triangle.
			if (direction == 0) // up
			{
				// Pointing up: row y+u starts at x+3, x+2, and so on with widths 1, 3, 5, 7 and 9,
				// so the tip sits at the top and the base at y+4.
				for(u=0; u<5; u++)
				{
					g.fillRect(x+halfSpread, y+u, thickness, 1);
					thickness += 2;
					halfSpread--;
				}
			}
			else if (direction == 1) // down
			{
				// The same widening rows are drawn from y+4 upward, so the single-pixel tip is at
				// the bottom.
				for(u=4; u>=0; u--)
				{
					g.fillRect(x+halfSpread, y+u, thickness, 1);
					thickness += 2;
					halfSpread--;
				}
			}
			else if (direction == 2) // left
			{
				for(u=0; u<5; u++)
				{
					// Column x+u runs from y+halfSpread-3, with offsets 0, -1 down to -4 and
					// heights 1 to 9, so the tip is at column x and the arrow points left.
					g.fillRect(x+u, y+halfSpread-3, 1, thickness);
					thickness += 2;
					halfSpread--;
				}
			}
			else if (direction == 3) // right
			{
				for(u=5; u>0; u--)
				{
					// Columns run from x+5 back to x+1, which puts the tip at x+5 and makes the
					// arrow point right.
					g.fillRect(x+u, y+halfSpread-3, 1, thickness);
					thickness += 2;
					halfSpread--;
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public static String getMoreGamesUrl()
	{
		String url = null;
		// The lookup takes two steps: the first application property gives the name of a second
		// property, and that second property's value is the URL.
		String urlProperty = midlet.getAppProperty("CAPCOM-GMG-Name");
		
		if(urlProperty != null)
			url = midlet.getAppProperty(urlProperty);
		
		return url;
	}
	
	public static boolean openUrl(String url)
	{
		boolean result = false;

		try
		{
			midlet.platformRequest(url);
			// The method reports true whenever platformRequest does not throw, and false on any
			// exception.
			result = true;
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
	
	public static boolean isDisplayEnabled()
	{
		String property;
		boolean result = false;
		
		property = midlet.getAppProperty("CAPCOM-GMG-Display");
		
		if(property == null)
			result = false;
		else if(property.equals("true"))
			result = true;
		
		return result;
	}
	
	// ---------------------------------
	//  LOCAL STORAGE
	// ---------------------------------

	public static void initRecords()
	{
		// Two arrays only, so the array argument of the other methods must be 0 or 1.
		records = new byte[2][][];
	}
	
	public static void allocRecordSlots(int array, int size)
	{
		// This creates empty (null) slots and replaces any existing array, which drops its values.
		records[array] = new byte[size][];
	}
	
	// Stores a Boolean
	public static void setFlag(int flag, boolean enabled)
	{
		records[1][flag] = new byte[1];
		// The flag is stored as one byte, 1 or 0, always in array 1.
		records[1][flag][0] = (byte)(enabled ? 1 : 0);
	}
	
	// Stores a single Byte
	public static void setByte(int array, int flag, byte value)
	{
		records[array][flag] = new byte[1];
		records[array][flag][0] = value;
	}
	
	// Stores an Integer (big-endian)
	public static void setInt(int array, int flag, int value)
	{
		records[1][flag] = new byte[4];
		byte[] bytes = new byte[4];
		for(int i = 0; i < 4; i++)
			bytes[i] = (byte)(value >>> ((bytes.length - 1 - i) << 3));
		records[1][flag] = bytes;
	}
	
	// Retrieves a Boolean
	public static boolean getFlag(int flag)
	{
		// Any byte other than 1 reads as false. A slot that was never set or loaded throws
		// NullPointerException.
		if(records[1][flag][0] == 1)
			return true;
		else
			return false;
	}
	
	// Retrieves a single Byte
	public static byte getByte(int array, int flag)
	{
		return records[array][flag][0];
	}

	// Retrieves an Integer
	public static int getInt(int flag)
	{
		return bytesToInt(records[1][flag]);
	}
	
	// Retrieves the local storage values, to be called on the Load operation
	public static boolean loadRecords(int array, String storeId)
	{
		RecordStore recordStore = null;
		DataInputStream dis = null;
		byte[] record = null;

		// The existence check comes first because openRecordStore with create = true would
		// otherwise create an empty store.
		if(!recordStoreExists(storeId))
			return false;
		
		try
		{
			recordStore = RecordStore.openRecordStore(storeId, true);
			
			if(recordStore.getNumRecords() == 0)
				throw new Exception();
			
			// Record 1 holds the whole array: for each slot, a 4-byte length followed by that many
			// bytes, as written by saveRecords.
			record = recordStore.getRecord(1);
			dis = new DataInputStream(new ByteArrayInputStream(record));
			
			// The number of slots read comes from the current array size, so allocRecordSlots must
			// use the same size that was saved.
			for(int i = 0; i < records[array].length; i++)
			{
				int registryLength = dis.readInt();
				// A stored length of 0 stands for a slot that was null when saved, and the
				// in-memory slot is left as it is.
				if(registryLength != 0)
				{
					records[array][i] = new byte[registryLength];
					dis.readFully(records[array][i]);
				}
			}
		}
		catch(Exception e)
		{
			// An empty store or data that ends early returns false. Slots read before the failure
			// keep their newly loaded values.
			return false;
		}
		finally
		{
			try
			{
				if(dis != null)	
					dis.close();
				
				if(recordStore != null)
					recordStore.closeRecordStore();
			}
			catch(Exception e)
			{
			}
		}
		
		return true;
	}
	
	// Saves the current values into the local storage, to be called on the Save operation
	public static void saveRecords(int array, String storeId)
	{
		RecordStore recordStore = null;
		DataOutputStream dos = null;

		try
		{
			if(recordStoreExists(storeId))
				RecordStore.deleteRecordStore(storeId);
		}
		catch (Exception e)
		{
		}

		try
		{
			recordStore = RecordStore.openRecordStore(storeId, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			
			for(int i = 0; i < records[array].length; i++)
			{
				if (records[array][i] == null)
					dos.writeInt(0);
				else
				{
					dos.writeInt(records[array][i].length);
					dos.write(records[array][i]);
				}
			}
			
			byte[] data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if(dos != null)
					dos.close();
				
				if(recordStore != null)
					recordStore.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	private static boolean recordStoreExists(String storeId)
	{	
		String array[] = RecordStore.listRecordStores();
		
		// listRecordStores returns null when the MIDlet suite owns no stores.
		if(array == null)
			return false;
		
		for(int i = 0; i < array.length; i++)
		{
			if(array[i].equals(storeId))
			{
				return true;
			}
		}
		
		return false;
	}

	public static void vibrate()
	{
		try
		{
			// Vibrates for 350 ms. Devices without vibration, or failures, are ignored.
			Display.getDisplay(midlet).vibrate(350);
		}
		catch (Exception e)
		{
		}
	}

	
	// ---------------------------------
	//  RESOURCE READERS
	// ---------------------------------

	public final String readStrings(String strings[], String path, int offset, int numLangs, int arraySize, boolean utf)
	{
		InputStream in = getClass().getResourceAsStream("/" + path);
		DataInputStream dis = null;
		
		try
		{
			dis = new DataInputStream(in);
			// Skips five leading strings and then arraySize * numLangs more, then copies the next
			// arraySize strings into strings. The offset argument does not affect where reading
			// starts.
			for(int i = 0; i < 5; i++)
				dis.readUTF();
			
			for(int i = 0; i < arraySize * numLangs; i++) {
				dis.readUTF();
			}
			
			for(int i = 0; i < arraySize; i++)
			{
				// A read that fails partway leaves the remaining entries of strings unchanged.
				strings[i] = dis.readUTF();
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			try
			{
				if(dis != null) dis.close();
			}
			catch(Exception e)
			{
			}
		}
		
		// The strings are returned through the strings argument, not through this return value.
		return null;
	}
	
	public final String[] readStringArray(String path, int offset)
	{
		InputStream in = getClass().getResourceAsStream("/" + path);
		String array[] = new String[5];
		DataInputStream dis = null;
		
		try
		{
			dis = new DataInputStream(in);
			// Reads the first five UTF strings of the resource; entries after a failed read stay
			// null.
			for(int i = 0; i < 5; i++)
				array[i] = dis.readUTF();
		}
		catch(Exception e)
		{
		}
		finally
		{
			try
			{
				if(dis != null) dis.close();
			}
			catch(Exception e)
			{
			}
		}
		
		return array;
	}
	
	private byte[] readResource(String name)
	{
		byte data[] = null;
		byte buff[] = new byte[256];
		
		try
		{
			InputStream in = getClass().getResourceAsStream( name );
			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();

			int len;
			// The resource is read in 256-byte chunks. A missing resource throws on the null
			// stream, and since data is set only after the loop, any failure returns null.
			while((len = in.read(buff)) > 0)
				byteOutStream.write(buff, 0, len);
			in.close();
			
			data = byteOutStream.toByteArray();
		}
		catch(Exception e)
		{
		}
		
		return data;
	}

	private byte[] mergePatch(String path, String patchPath)
	{
		byte image[] = readResource(path);
		byte patch[] = null;
		
		try
		{
			patch = readResource(patchPath);
			
			// Patch layout: byte 0 is the offset in the image where copying starts, byte 1 is a
			// palette entry count (0 meaning 256), and the bytes from index 2 are copied over the
			// image.
			int startPalette = patch[0] & 0xFF;
			int palLength = patch[1] & 0xFF;
			if(palLength == 0) palLength = 256;
			// The copy covers count * 3 bytes plus 4 more. For example, start 33 with count 16
			// overwrites image bytes 33 to 84, 52 bytes in all, from patch bytes 2 to 53.
			int maxPalLength = startPalette + palLength * 3 + 4;
	
			int j = 2;
			for(int i = startPalette; i < maxPalLength; i++)
			{
				image[i] = patch[j++];
			}
		}
		catch(Exception e)
		{
		}
		
		return image;
	}
	
	private static Image buildTintedImage(byte[] image, int redTint, int greenTint, int blueTint, boolean redMask, boolean mono)
	{
		Image tinted = null;
		
		try
		{
			int offset = 0;
	
			// Look for 'PLTE' of PNG (0x050 0x4C 0x54 0x45)
			for(int i = 0; i < image.length; i++)
			{
				if(image[i] == 0x50 && image[i+1] == 0x4C && image[i+2] == 0x54 && image[i+3] == 0x45)
				{
					// The scan does not stop at a match, so offset ends just after the last PLTE
					// tag found and points at the palette data.
					offset = i+4;
				}
			}
			
			// Look for chunk length
			byte intBuff[] = new byte[4];
			// A PNG chunk's 4-byte big-endian length sits just before its 4-byte type, which is 8
			// bytes before the data.
			for(int i = offset - 8, j = 0; j < 4; i++, j++)
				intBuff[j] = image[i];
			
			int length = bytesToInt(intBuff);
			
	    	boolean changeMask = false;
	    	if(redTint != 0 || greenTint != 0 || blueTint != 0)
	    		changeMask = true;
	    	
	    	// Each palette entry is 3 bytes (R, G, B). When requested, it is first turned to gray
	    	// and then shifted by the tint.
	    	for(int i = offset; i < offset + length; i+=3)
	    	{
	            if(redMask)
	            {
	            	// Turn image color mask to grayscale
	            	byte gray = (byte)(((image[i] & 0xFF) + (image[i+1] & 0xFF) + (image[i+2] & 0xFF)) / 3);
	            	image[i] = gray;
	            	image[i+1] = gray;
	            	image[i+2] = gray;
	            }
	    		
	    		if(changeMask)
	    		{
		    		// Tints are added per channel and clamped. For example, (200, 100, 50) with
		    		// tint (+80, 0, -60) becomes (255, 100, 0).
		    		image[i]   = clampToByte((image[i] & 0xFF)   + redTint);
		    		image[i+1] = clampToByte((image[i+1] & 0xFF) + greenTint);
		    		image[i+2] = clampToByte((image[i+2] & 0xFF) + blueTint);
	    		}
	    	}
	    	
	    	// Update CRC
	    	final long polynomial = 0xEDB88320L;
	    	int lenPos = offset - 8;
	    	int crcPos = offset;
	    	byte[] len = new byte[4];
	    	
	    	try
	    	{
	    		for(int i = 0; i < 4; i++)
	    			len[i] = image[lenPos + i];
	    		
	    		// The length is rounded down to whole entries, so to is the end of the palette
	    		// data.
	    		int plteLength = bytesToInt(len) / 3;
	    		
	    		int to = crcPos + plteLength * 3;
	    		// The PNG CRC covers the 4-byte chunk type and the data but not the length, so it
	    		// starts 4 bytes before offset.
	    		int from = crcPos - 4;
	    		
	    		long crc = 0xFFFFFFFFL;
	
			    // The table uses the standard reflected CRC-32 polynomial; it is built only once
			    // because the flag and table are static.
			    if(!crcTableReady)
			    {
			        for( int n = 0; n < 256; n++ ) 
			        {
			            long c = n;
			            for( int k = 0; k < 8; k++ ) 
			            {
			                if( (c & 1) != 0 ) 
			                    c = polynomial ^ (c >> 1);
			                else 
			                    c >>= 1;
			            }
			            
			            crcTable[n] = c;
			        }
			        
			        crcTableReady = true;
			    }
			    
			    for(;from < to; from++)
			    	crc = crcTable[(int)((crc ^ image[from]) & 0xFF)] ^ (crc >> 8);
			    
			    // The register starts at all ones and is inverted at the end, as PNG's CRC-32
			    // requires.
			    crc ^= 0xFFFFFFFFL;
			    
			    int[] res = new int[4];
			    res[3] = (int)(crc & 0xFF);
			    res[2] = (int)((crc >> 8) & 0xFF);
			    res[1] = (int)((crc >> 16) & 0xFF);
			    res[0] = (int)((crc >> 24) & 0xFF);
			    
			    for(int i = 0; i < 4; i++)
			    	image[crcPos + plteLength * 3 + i] = (byte)res[i];
			    
	    	}
	    	catch (Exception e)
	    	{
	    	}
	    	
			// If the palette edit fails, the inner catch still lets the possibly unchanged bytes
			// be decoded. A decode failure leaves tinted null.
			tinted = Image.createImage(image, 0, image.length);
		}
		catch(Exception e)
		{
		}
		
		return tinted;
	}
	
	private static byte clampToByte(int color)
	{
		// Limits a channel to 0..255 before narrowing. For example, 300 gives 255 and -20 gives 0;
		// 255 is stored as byte -1 and reads back as 255 with & 0xFF.
		if(color > 0)
		{
			if(color > 255)
				return (byte)255;
			else
				return (byte)color;
		}
		else
			return 0;
	}
	
	private static int bytesToInt(byte[] array)
	{
		int number = 0;

		for(int i = 0; i < 4; i++)
		{
			// Big-endian: array[0] is shifted 24 bits and array[3] is not shifted. For example,
			// {0, 0, 1, 2} gives 258. Only the first four bytes are used.
			number += (array[i] & 0xFF) << ((4 - 1 - i) << 3);
		}
		
		return number;
	}

   public static GameMidlet getMidlet() {
      return midlet;
   }
}
