/*
 * Contract for an OCR engine attached to an Activity: open returns an Object result built from a
 * ByteBuffer with stride and flags, and recycle takes that result back.
 */
package app.ocr.bridge;

import android.app.Activity;

import com.fenlerel.ixbeto.ocr.OcrTextProcessor;

import java.nio.ByteBuffer;

public interface OcrEngine
{
	public Object open( ByteBuffer buffer, int size, int stride, int flags, long context, int channel );

	public void recycle( Object result );

	public boolean checkSupport( Activity act );

	public void setResultListener( OcrTextProcessor rl );

	public void release();

	public void attach( final Activity act );
}
