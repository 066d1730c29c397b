package my.lan.zooty.upwithphp;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The upload's progress dialog. Its bar counts groups of buffers rather than bytes, so it shows
 * neither the count nor the percentage.
 */
public class ProgressWithoutNumbers extends ProgressDialog {

	public ProgressWithoutNumbers(Context context) {
		super(context);
		// Null formats hide the count and percentage, which would be meaningless for buffer
		// groups.
		setProgressNumberFormat(null);
		setProgressPercentFormat(null);
	}
}
