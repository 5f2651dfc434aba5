package com.zebra.adc.decoder;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class BarcodeScanEngine {
	private static final String TAG = "BarcodeScanEngine";
	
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
				public void onEvent(int event, int info, byte[] data,
						BarCodeReader reader) {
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
		int scannerId = 0;
		try {
			// If counting fails, scannerId stays 0, the loop is skipped and -1 is returned.
			scannerId=BarCodeReader.getNumberOfReaders();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("getScannerIdFromCamera2","all bcr Number="+scannerId);

		BarCodeReader.Parameters expected=null;
		BarCodeReader candidate=null;
		boolean found=false;
		for (int i = scannerId - 1; i >= 0; i--) {
			try {candidate = BarCodeReader.open(i, ctx);
			} catch (Exception e) {
				e.printStackTrace();
				// The reader of the previous id is already released.
				candidate = null;
			}
			if (candidate!=null) {
				if (expected == null) {
					// The reference string is parsed once, by the first reader that opens.
					expected = candidate.getParametersFromString("picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120");
				}
				BarCodeReader.Parameters actual = candidate.getParameters();
				boolean same = expected.get("picture-size-values").equals(actual.get("picture-size-values"))
						&& expected.get("preferred-preview-size-for-video").equals(actual.get("preferred-preview-size-for-video"))
						&& expected.get("preview-size").equals(actual.get("preview-size"))
						&& expected.get("preview-size-values").equals(actual.get("preview-size-values"))
						&& expected.get("raw-size").equals(actual.get("raw-size"))
						&& expected.get("supported-live-snapshot-sizes").equals(actual.get("supported-live-snapshot-sizes"))
						&& expected.get("video-size").equals(actual.get("video-size"))
						&& expected.get("video-size-values").equals(actual.get("video-size-values"));
				// Each probed reader is released before the next one is opened or the match is
				// returned.
				candidate.release();
				if (same) {
					scannerId = i;
					found = true;
					break;
				}
			}
		}
		if (!found) {
			scannerId = -1;
		}
		Log.i("getScannerIdFromCamera2", " scannerid="+scannerId);
		return scannerId;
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
			Thread.sleep(500);
			int scannerId = getScannerIdFromCamera(ctx);
			try {
				// A result of -1 from getScannerIdFromCamera is passed on unchanged; a null or thrown
				// open makes this return false.
				reader = BarCodeReader.open(scannerId, ctx);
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
