/*
 * Converts an image named by a URI into packed 1-bit pixels and writes it into a ByteBuffer as a
 * struct with an id and its size. imageIdForUri is the entry point. URIs listed in
 * PebbleResourceMap resolve to their mapped id. Any other URI first asks ResourceRepository for an
 * existing ImageData and otherwise creates, registers and loads one. Loading reads a packaged
 * asset at once or downloads in the background. A successful decode and the error image both go
 * through setBitmap, which fills the packed bytes, sets downloaded and notifies the observer.
 */
package com.cymenex.UIStructs;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cymenex.app.CymenexApplication;
import com.cymenex.pebble.PebbleResourceMap;
import com.cymenex.server.DownloadTask;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.AWException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

public class ImageData extends SerializableStruct {

	Bitmap bitmap = null;
	/**
	 * Packed pixels from createByteBuffer; null until a bitmap has been set, so serialize and
	 * calcStructSize need setBitmap to have run.
	 */
	byte[] bytes;
	String uri;
	boolean downloaded = false;
	short padding;
	int boundsWidth;
	/**
	 * Pixel width rounded up to a multiple of 32, so each packed row holds dataWidth/8 bytes.
	 */
	int dataWidth;
	int height;
	ResourceObserver observer;
	/**
	 * Set from hashCode at construction, the CRC32 of the URI as passed in; this is the id that
	 * layers showing the image write.
	 */
	int imageId;
	
	Object downloader;
	
	public ImageData(Context c, Bitmap bitmap, String _uri) {
		uri = _uri;
		if (uri == null) Log.e("CymenexJS", "Creating ImageData with null uri");
		imageId = this.hashCode();
		setBitmap(bitmap);
	}
	
	public ImageData(Context c, String _uri) {
		uri = _uri;
		if (uri == null) Log.e("CymenexJS", "Creating ImageData with null uri");
		imageId = this.hashCode();
		load(c);
	}
	
	/**
	 * Only "home-send-sms.png" with a stored Pebble app version below 15 is excluded, so that URI
	 * is then handled like any non-preloaded image and sent as data.
	 */
	private static boolean hackExcludePreloadedImageForCurVersion(Context c, String uri) {
		if (uri != null) {
			int v = AWSettings.getCurrentPebbleAppVersion(c);		
			if (uri.equals("home-send-sms.png") && v < 15) {  
				// special condition for this image on older Pebble app versions
				return true;
			}
		}
		return false;		
	}
	
	public static boolean isImagePreloaded(Context c, String uri) {
		return PebbleResourceMap.map.containsKey(uri) && ! hackExcludePreloadedImageForCurVersion(c, uri);
	}
	
	/**
	 * A URI found in PebbleResourceMap returns its mapped id without creating anything; otherwise
	 * this call may create, register and start loading an ImageData.
	 */
	public static int imageIdForUri(Context c, String uri) {
		if(isImagePreloaded(c, uri)) {
			return PebbleResourceMap.map.get(uri);
		} else {
			return imageDataWithUri(c, uri).imageId;
		}
	}
	
	public static ImageData imageDataWithUri(Context c, String uri) {
		ImageData img = ResourceRepository.getImageWithUri(uri);
		if (img != null) {
			return img;
		}
		ImageData newImg = new ImageData(c, uri);
		ResourceRepository.registerImage(newImg);
		return newImg;
	}
	
	public void load(Context c) {
		if (uri == null) {
			Log.e("CymenexJS", "ImageLayer with null uri!");
			useErrorBitmap();
			return;
		}
		uri = uri.toLowerCase();
		if (uri.startsWith("http") || uri.startsWith("www")) {
			loadRemote(c);
		} else {
			loadLocal(c);
		}
	}
	
	private void loadLocal(Context c) {
		AssetManager assetManager = c.getAssets();
		Bitmap bitmap = null;
		try (InputStream inputStream = assetManager.open(uri)) {
			bitmap = BitmapFactory.decodeStream(inputStream);
			if (bitmap == null) throw new IOException("Not an image: " + uri);
			setBitmap(bitmap);
		} catch (IOException e) {
			Log.e("CymenexJS", "ASSET ERROR: Can't load asset " + uri); 
			AWException.log(e);
			useErrorBitmap();
		}
	}
	
	
	private void loadRemote(Context c) {
		// Runs asynchronously: until onPostExecute calls setBitmap, bytes stays null and
		// downloaded stays false.
		DownloadTask downloader = new DownloadTask()
		{
			@Override
	        protected void onPostExecute(File file) {
				if (file == null) {
					Log.e("CymenexJS", "Failed downloading file " + uri);
					useErrorBitmap();
					return;
				}
				
				try (InputStream inputStream = new FileInputStream(file)) {
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					if (bitmap == null) throw new IOException("Not an image: " + uri);
					setBitmap(bitmap);
				} catch (IOException e) {
					Log.e("CymenexJS", "ERROR: Can't load downloaded image " + uri); 
					AWException.log(e);
					useErrorBitmap();
				}
	        }
	    };	    
	    downloader.execute(c.getExternalFilesDir(null).getAbsolutePath(), "temp", uri);	
	    this.downloader = downloader;
	}
	
	
	/**
	 * Uses error.png through the application context, so no Context argument is needed; if that
	 * asset also fails to open, no bitmap is set.
	 */
	private void useErrorBitmap() {
		try (InputStream inputStream = CymenexApplication.getAppContext().getAssets().open("error.png")) {
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			setBitmap(bitmap);
		} catch (IOException e) {						
			Log.e("CymenexJS", "ASSET ERROR: Can't load asset " + uri);
		}
	}
	
	public boolean getDownloaded() {
		return downloaded;
	}
	
	public int getWidth() {
		return boundsWidth;
	}
	
	public int getHeight() {
		return height;
	}
	
	@Override
	public boolean equals(Object o) {
		return o.hashCode() == hashCode();
	}
	
	@Override
	public int hashCode() {
		if (uri == null) {
			return 0;
		}
		// CRC32 yields an unsigned 32-bit value in a long; the cast keeps its low 32 bits, so
		// values above 0x7FFFFFFF become negative ints.
		CRC32 crc = new CRC32();
		crc.update(uri.getBytes());
		return (int)crc.getValue();
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		
		boundsWidth = bitmap.getWidth();
		// Example: width 50 gives (50+31)/32*32 = 64, so each row takes 8 bytes; width 32 stays
		// 32.
		dataWidth = (boundsWidth + 31) / 32 * 32;
		if (dataWidth > 255) {
			System.out.println("ERROR: DataWidth > 255");
		}
		height = bitmap.getHeight();
		
		// Must come after the width and height updates, because the packing loop sizes and indexes
		// the array from them.
		createByteBuffer();
		downloaded = true;
		
		// Notified last, once bytes and sizes are ready, so the observer can serialize straight
		// away.
		if (observer != null) {
			observer.onResourceLoaded(this);
		}
	}
		
	@Override
	public void serialize(Context c, ByteBuffer buffer) {
		super.serialize(c, buffer);
		buffer.putInt(imageId);
		// Width and height are each written as one byte, keeping only their low 8 bits.
		buffer.put((byte)boundsWidth);
		buffer.put((byte)height);
		buffer.putShort(padding);
		buffer.put(bytes);	
		
		Log.v("CymenexJS", "Serialized image with id: " + imageId + " size: " + bytes.length);
	}

	@Override
	public short calcStructSize() {
		short size = super.calcStructSize();
		// 8 bytes: the int id, the two size bytes and the short padding written by serialize;
		// bytes.length adds the pixel data.
		size += 8;
		size += bytes.length;		
		return size;		
	}	
	@Override
	protected short getStructId() {
		return SerializableStruct.StructType.IMAGE_LAYER.id();
	}
	
	private void createByteBuffer() {
		// 1 bit per pixel, rows padded to dataWidth; a bit is set for bright pixels
		bytes = new byte[height*dataWidth/8];
		
		// Pixels between boundsWidth and dataWidth are never visited, so their bits stay 0.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < boundsWidth; x++) {
				int color = bitmap.getPixel(x, y);
				int r = android.graphics.Color.red(color);
				int g = android.graphics.Color.green(color);
				int b = android.graphics.Color.blue(color);
				
				// Luma with 0.299/0.587/0.114 weights: white (255,255,255) gives 255 and sets the
				// bit, while pure red gives about 76 and leaves it clear.
				double brightness = 0.299 * r + 0.587 * g + 0.114 * b;
				if (brightness >= 128) {
					// Example: dataWidth 64, x=10, y=2 gives byteIndex 8*2+1 = 17 and bit 10%8 =
					// 2, counted from the least significant bit.
					int byteIndex = (dataWidth / 8 * y) + (x / 8); 	
					int setBitInByteIndex = x % 8;
					bytes[byteIndex] = (byte)(bytes[byteIndex] | (1 << setBitInByteIndex)); 
				}
			}
		}		
	}
}
