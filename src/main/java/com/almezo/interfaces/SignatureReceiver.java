/*
 * Callback for handing over a signature bitmap with an extra Bundle.
 */
package com.almezo.interfaces;

import android.graphics.Bitmap;
import android.os.Bundle;

public interface SignatureReceiver {

	public void receiveSignature(Bitmap bmap, Bundle someExtra);
}
