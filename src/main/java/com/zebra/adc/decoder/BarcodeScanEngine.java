package com.zebra.adc.decoder;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class BarcodeScanEngine {
	private static final String TAG = "a";
	
	private BarCodeReader reader = null;
	/**
	 * True when a new decode may start. It is cleared when a decode starts and set again on open,
	 * on completion and on stop.
	 */
	private AtomicBoolean canStartDecode = new AtomicBoolean(true);

	static {
		// Loaded once when the class is initialized; a missing library makes class loading fail.
		System.loadLibrary("IAL");
		System.loadLibrary("SDL");
		System.loadLibrary("barcodereader44");
	}

	private static BarcodeScanEngine instance = null;

	/**
	 * Lazily creates the one shared instance under the class lock.
	 */
	public static synchronized BarcodeScanEngine getInstance() {
		if (instance == null) {
			synchronized (BarcodeScanEngine.class) {
				if (instance == null) {
					instance = new BarcodeScanEngine();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Has no effect until a reader is open, so call it after open(Context).
	 */
	public synchronized void setDecodeListener(final DecodeListener listener) {
		if (reader != null) {
			reader.setDecodeCallback(new BarCodeReader.DecodeCallback() {

				@Override
				public void onEvent(int arg0, int arg1, byte[] arg2,
						BarCodeReader arg3) {
				}

				@Override
				public void onDecodeComplete(int symbology, int length,
						byte[] data, BarCodeReader reader) {
					// Re-arms scanning before the listener runs, so scan() can start the next decode
					// even if the listener throws.
					canStartDecode.set(true);

                    // -3 reports the multi-decode count, not a decoded barcode
                    if (length == -3) {
                        Log.i(TAG, "onDecodeComplete() DECODE_STATUS_MULTI_DEC_COUNT ");
                    } else {
						// Only a non-empty result with length over 1 triggers this extra call; the
						// listener still receives every result that is not a count.
						if ((data != null && data.length > 0) && (length > 1)) {
							com.rscja.deviceapi.b.a().e();
						}
						listener.onDecode(symbology, length, data);
                    }
				}
			});
		}
	}
	
	protected boolean opened = false;
	protected void setOpened(boolean opened) {
		this.opened = opened;
	}
	
	private BarcodeScanEngine() {
	}
	
	public boolean setParameter(int number, int value) {
		if (reader == null) {
			return false;
		}
		
		// True only when the reader accepts the parameter with status 0; false when no reader is
		// open.
		return reader.setParameter(number, value) == 0; 
	}
	
	/**
	 * Returns the id of the reader whose camera parameters match the scan engine,
	 * searching from the highest id down, or -1 if none matches.
	 */
	public static int getScannerIdFromCamera(Context ctx) {
		int all0 = 0;
		try {
			// If counting fails, all0 stays 0, the loop is skipped and -1 is returned.
			all0=BarCodeReader.getNumberOfReaders();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("getScannerIdFromCamera2","all bcr Number="+all0);

		BarCodeReader.Parameters param2=null;
		BarCodeReader bcr2=null;
		boolean getInfoFromCameraid1or0=false;
		for (int i = all0 - 1; i >= 0; i--) {
			try {bcr2 = BarCodeReader.open(i, ctx);
			} catch (Exception e) {
				e.printStackTrace();
				// The reader of the previous id is already released.
				bcr2 = null;
			}
			if (bcr2!=null) {
				if (param2 == null) {
					// The reference string is parsed once, by the first reader that opens.
					param2 = bcr2.getParametersFromString("picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120");
				}
				BarCodeReader.Parameters param22 = bcr2.getParameters();
				boolean same = param2.get("picture-size-values").equals(param22.get("picture-size-values"))
						&& param2.get("preferred-preview-size-for-video").equals(param22.get("preferred-preview-size-for-video"))
						&& param2.get("preview-size").equals(param22.get("preview-size"))
						&& param2.get("preview-size-values").equals(param22.get("preview-size-values"))
						&& param2.get("raw-size").equals(param22.get("raw-size"))
						&& param2.get("supported-live-snapshot-sizes").equals(param22.get("supported-live-snapshot-sizes"))
						&& param2.get("video-size").equals(param22.get("video-size"))
						&& param2.get("video-size-values").equals(param22.get("video-size-values"));
				// Each probed reader is released before the next one is opened or the match is
				// returned.
				bcr2.release();
				if (same) {
					all0 = i;
					getInfoFromCameraid1or0 = true;
					break;
				}
			}
		}
		if (!getInfoFromCameraid1or0) {
			all0 = -1;
		}
		Log.i("getScannerIdFromCamera2", " scannerid="+all0);
		return all0;
	}

	public synchronized boolean open(Context ctx) {
		try {
			// The reader an earlier call opened is released before the ids are probed again.
			if (reader != null) {
				reader.release();
				reader = null;
			}
			// Holds this object's lock for the 500 ms sleep, so other synchronized calls wait
			// behind it.
			Thread.currentThread().sleep(500);
			int all0 = getScannerIdFromCamera(ctx);
			try {
				// A result of -1 from getScannerIdFromCamera is passed on unchanged; a null or thrown
				// open makes this return false.
				reader = BarCodeReader.open(all0, ctx);
				if (reader == null) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		Log.i(TAG, "open() succ");
		com.rscja.deviceapi.b.a().b();
		canStartDecode.set(true);
		setOpened(true);
		
		return true;
	}

	public synchronized void scan() {
		Log.i(TAG, "scan() ok");
		if (reader != null) {
			// Ignores scan requests while a decode is still in progress.
			if (canStartDecode.get()) {
				setNoDisplayMode();
				reader.startDecode();
				canStartDecode.set(false);
			}
		}
	}
	
	public synchronized void stop() {
		if (reader != null) {
			reader.stopDecode();
			canStartDecode.set(true);
			com.rscja.deviceapi.b.a().d();

		}
	}
	
	public void setNoDisplayMode() {
		if (reader != null) {
			reader.setNoDisplayMode();
		}
	}
	
	public interface DecodeListener {
		void onDecode(int codeType, int codeLength, byte[] codeData);
	}
}
