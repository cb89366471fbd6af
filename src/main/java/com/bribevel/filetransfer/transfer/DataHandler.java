package com.bribevel.filetransfer.transfer;

import android.content.Context;
import android.widget.Toast;

/**
 * Processes a data object received by ConnectionListener: shows its data to the user.
 */
public class DataHandler {
    private final Context mContext;
    private final ITransferable mTransferable;

    public DataHandler(Context context, String hostName, ITransferable transferable) {
        mContext = context;
        mTransferable = transferable;
    }

    public void process() {
        Toast.makeText(mContext, mTransferable.getData(), Toast.LENGTH_LONG).show();
    }
}
