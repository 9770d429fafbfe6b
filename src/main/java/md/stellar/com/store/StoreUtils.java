package md.stellar.com.store;

import android.content.Context;

/**
 * Keeps the application context that store calls need.
 */
public class StoreUtils {
    private static final String TAG = "StoreUtils";

    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }
}
