package nl.welvator.nva.db;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.Serializable;

public abstract class DatabaseResultReceiver<T> extends ResultReceiver {

    private static final String TAG = ResultReceiver.class.getSimpleName();

	public DatabaseResultReceiver() {
		// new Handler() binds to the constructing thread's Looper. Create this on such a thread,
		// usually the main one, where results then arrive.
		super(new Handler());
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		Serializable serializable = resultData.getSerializable(DatabaseService.DATA);
		try {
			// The cast to T is erased. A wrong type fails inside resultReceived and is caught
			// below instead of reaching the caller; any other failure of resultReceived is not.
			resultReceived((T) serializable);
		} catch (ClassCastException e) {
			Log.d(TAG, "Error: wrong data type");
			e.printStackTrace();
		}
	}

	public abstract void resultReceived(T data);
}
